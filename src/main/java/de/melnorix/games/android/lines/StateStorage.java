/*
 * Holds a saved game as plain fields: the board as an int grid, the preview as an int array, the
 * current score entry and the latest name.
 */
package de.melnorix.games.android.lines;

import de.melnorix.games.android.lines.highscore.HighscoreEntry;

public class StateStorage {
    private int[][] fieldState;
    private int[] previewState;
    private HighscoreEntry currentScore;
    private String latestName;
    public int[][] getFieldState() {
        return fieldState;
    }
    /**
     * Setters store the given arrays and objects as they are without copying, so later changes by
     * the caller show through the getters.
     */
    public void setFieldState(int[][] fieldState) {
        this.fieldState = fieldState;
    }
    public int[] getPreviewState() {
        return previewState;
    }
    public void setPreviewState(int[] previewState) {
        this.previewState = previewState;
    }

    public HighscoreEntry getCurrentScore() {
        return currentScore;
    }

    public void setCurrentScore(HighscoreEntry currentScore) {
        this.currentScore = currentScore;
    }

    public String getLatestName() {
        return latestName;
    }

    public void setLatestName(String latestName) {
        this.latestName = latestName;
    }
}
