package de.melnorix.games.android.lines;

/**
 * Hands the points of the running game to the highscore lists.
 */
public interface CurrentScoreProvider {
    /**
     * The running game's points, which the local list places among its stored entries.
     */
    long getCurrentScore();
}
