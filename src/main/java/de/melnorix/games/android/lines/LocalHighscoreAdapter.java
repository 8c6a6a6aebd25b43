/*
 * Shows the local highscore list, giving the row whose entry has the same UUID as the entry passed
 * at construction its own background and giving every other row the dark default.
 */
package de.melnorix.games.android.lines;

import android.content.Context;
import android.view.View;

import de.melnorix.games.android.highscore.BaseHighscoreEntry;
import de.melnorix.games.android.lines.highscore.HighscoreEntry;

import java.util.List;

public class LocalHighscoreAdapter extends HighscoreAdapter {

    // stash actual highscore entry

    private final BaseHighscoreEntry actualEntry;

    /**
     * Rows are matched by UUID rather than by object identity; a null actualEntry leaves every row
     * dark.
     */
    public LocalHighscoreAdapter(List<HighscoreEntry> highscoreEntries, final BaseHighscoreEntry actualEntry, Context context, CurrentScoreProvider provider) {
        super(highscoreEntries, context,provider);
        this.actualEntry=actualEntry;
    }


    @Override
    void configureRegularHighscoreView(int position, View convertView, HighscoreEntry e) {
        super.configureRegularHighscoreView(position, convertView, e);
        // reconfigure each element - clean stuff from active ones
        if (actualEntry != null && actualEntry.getUuid().equals(e.getUuid())) {
            convertView.setBackgroundResource(R.drawable.actual_score_background);
        } else {
            convertView.setBackgroundResource(android.R.color.background_dark);
        }


    }
}
