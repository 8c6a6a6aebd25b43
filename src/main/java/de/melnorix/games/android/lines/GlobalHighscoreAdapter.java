package de.melnorix.games.android.lines;

import android.content.Context;
import android.view.View;

import de.melnorix.games.android.lines.highscore.HighscoreEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter to display global high score entries,
 * marking own entries amongst others
 */
public class GlobalHighscoreAdapter extends HighscoreAdapter {

    /**
     * list of local high score entries
     */
    private final List<HighscoreEntry> localScores;


    /**
     * shadow scores - listed together with global ones in a different color
     */
    private final List<HighscoreEntry> shadowScores;

    /**
     * actual global score list
     */
    private final List<HighscoreEntry> globalScores;


    private static final int COLOR_NORMAL = 0xFFcccccc;
    private static final int SHADOW_COLOR = 0xff889988;

    /**
     * The empty list handed to the superclass is replaced by resetList before the adapter is used.
     */
    public GlobalHighscoreAdapter(List<HighscoreEntry> global, List<HighscoreEntry> localScores, List<HighscoreEntry> shadowScores, Context context, CurrentScoreProvider currentScoreProvider) {
        super(Collections.<HighscoreEntry>emptyList(), context, currentScoreProvider);
        this.localScores = localScores;
        this.shadowScores = shadowScores;
        this.globalScores = global;
        resetList();
    }

    @Override
    void configureRegularHighscoreView(int position, View result, HighscoreEntry actual) {
        super.configureRegularHighscoreView(position, result, actual);

        final ViewHolder viewHolder = (ViewHolder) result.getTag();
        if (shadowScores.contains(actual)) {
            // shadowed entries get the shadow font color
            result.setBackgroundResource(android.R.color.background_dark);

            // Every text colour is set again in both branches because recycled rows may still
            // carry colours from an earlier entry.
            viewHolder.name.setTextColor(SHADOW_COLOR);
            viewHolder.position.setTextColor(SHADOW_COLOR);
            viewHolder.date.setTextColor(SHADOW_COLOR);
            viewHolder.points.setTextColor(SHADOW_COLOR);
            viewHolder.duration.setTextColor(SHADOW_COLOR);
        } else {
            // reset to normal values
            result.setBackgroundResource(android.R.color.background_dark);
            viewHolder.name.setTextColor(COLOR_NORMAL);
            viewHolder.position.setTextColor(COLOR_NORMAL);
            viewHolder.date.setTextColor(COLOR_NORMAL);
            viewHolder.points.setTextColor(COLOR_NORMAL);
            viewHolder.duration.setTextColor(COLOR_NORMAL);
        }
        if (localScores.contains(actual)) {
            // set special background for local entries
            result.setBackgroundResource(R.drawable.actual_score_background);
        }
    }

    /**
     * list high scores for mentioned intervall
     *
     * @param millis time period which matters
     */
    void setTimedList(final long millis) {
        // collect values fitting into time period
        final ArrayList<HighscoreEntry> list = new ArrayList<HighscoreEntry>();
        final long minTime = System.currentTimeMillis() - millis;
        for (HighscoreEntry e : globalScores) {
            if (e.getTime() > minTime) {
                list.add(e);
            }
        }

        setList(list);
        notifyDataSetChanged();
    }

    /**
     * sort highscore list according to points and display it
     */
    public void resetList() {
        // combine all the scores
        List<HighscoreEntry> resultScores = new ArrayList<HighscoreEntry>();
        // Sorting ascending and then reversing puts the highest points first, which relies on
        // HighscoreEntry ordering by points.
        resultScores.addAll(globalScores);
        resultScores.addAll(shadowScores);
        // we do sort list on points
        Collections.sort(resultScores);
        // reverse them
        Collections.reverse(resultScores);

        setList(resultScores);
        notifyDataSetChanged();
    }
}
