/*
 * Holds one highscore's five fields behind plain getters and setters and offers three views of
 * them: a feed into a caller's MessageDigest, a map of strings keyed by field name, and a readable
 * string. Ordering and identity use different fields. compareTo looks only at points, while equals
 * and hashCode look only at the uuid. Two entries with equal points therefore compare as 0 yet
 * stay unequal unless their uuids match.
 */
package de.melnorix.games.android.highscore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One highscore: player name, points, time of the game's end, its duration in milliseconds and a
 * uuid. Entries are ordered by points and are equal when their uuids are.
 */
public class BaseHighscoreEntry implements Comparable<BaseHighscoreEntry> {

    private String name;
    private long points;
    private long time;
    private long duration;
    private String uuid;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getPoints() {
        return points;
    }

    public void setPoints(long points) {
        this.points = points;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Feeds the fields into the caller's digest in the fixed order name, points, time, duration,
     * uuid. Numbers go in as their decimal text, so 42 points adds the bytes of "42". A null name
     * or uuid goes in as the text "null" through String.valueOf. The caller creates the digest and
     * reads its result.
     */
    public void digest(MessageDigest digest) {
        digest.update(String.valueOf(name).getBytes(StandardCharsets.UTF_8));
        digest.update(Long.toString(points).getBytes());
        digest.update(Long.toString(time).getBytes());
        digest.update(Long.toString(duration).getBytes());
        digest.update(String.valueOf(uuid).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The numbers become decimal strings; name and uuid are put in as they are, so they can be
     * null values, which HashMap accepts.
     */
    public Map<String, String> valueMap() {
        final Map<String, String> values = new HashMap<String, String>();
        values.put("name", name);
        values.put("points", String.valueOf(points));
        values.put("time", String.valueOf(time));
        values.put("duration", String.valueOf(duration));
        values.put("uuid", uuid);
        return values;
    }

    @Override
    public int compareTo(BaseHighscoreEntry other) {
        // Ascending by points: an entry with 10 points sorts before one with 42.
        return Long.compare(points, other.points);
    }

    @Override
    public boolean equals(Object o) {
        // Objects.equals treats two null uuids as equal.
        return o instanceof BaseHighscoreEntry && Objects.equals(uuid, ((BaseHighscoreEntry) o).uuid);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: it hashes the uuid alone and gives 0 when it is null.
        return Objects.hashCode(uuid);
    }

    @Override
    public String toString() {
        return "BaseHighscoreEntry{name='" + name + "', points=" + points + ", time=" + time +
                ", duration=" + duration + ", uuid='" + uuid + "'}";
    }
}
