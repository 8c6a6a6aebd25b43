/*
 * Extends the shared highscore entry with a ball count and a turn count, and adds both to the
 * entry's hash and to its string map after the base fields.
 */
package de.melnorix.games.android.lines.highscore;

import de.melnorix.games.android.highscore.BaseHighscoreEntry;

import java.security.MessageDigest;
import java.util.Map;

public class HighscoreEntry extends BaseHighscoreEntry {

    private int balls, turns;

    public int getTurns() {
        return turns;
    }

    public void setTurns(int turns) {
        this.turns = turns;
    }

    public int getBalls() {
        return balls;
    }

    public void setBalls(int balls) {
        this.balls = balls;
    }

    @Override
    public void digest(MessageDigest digest) {
        // The base fields go in first, then balls, then turns, each as decimal text; changing this
        // order or format changes every resulting digest.
        super.digest(digest);
        digest.update(Long.toString(balls).getBytes());
        digest.update(Long.toString(turns).getBytes());
    }

    @Override
    public Map<String, String> valueMap() {
        // Adds both counters as decimal strings to the base map; a base key with the same name
        // would be overwritten.
        final Map<String, String> values = super.valueMap();
        values.put("balls", String.valueOf(getBalls()));
        values.put("turns", String.valueOf(getTurns()));
        return values;
    }

    @Override
    public String toString() {
        return "HighscoreEntry{" +
                "balls=" + balls +
                ", turns=" + turns +
                "} " + super.toString();
    }
}
