package de.melnorix.games.android.highscore.storage;

import android.content.Context;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.melnorix.android.jsonmarshaller.JSONMarshaller;
import de.melnorix.android.jsonmarshaller.JSONUnmarshaller;
import de.melnorix.games.android.highscore.BaseHighscoreEntry;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public abstract class HighscoreStorage<Entry extends BaseHighscoreEntry> {

    /**
     * marshall / unmarshall class
     */
    final Class<Entry> clazz;

    /**
     * gloabal max size
     */
    final int sizeGlobal;
    /**
     * local max size
     */
    final int sizeLocal;

    /**
     * list of local high scores
     */
    List<Entry> local;
    /**
     * list of global high scores
     */
    List<Entry> global;
    /**
     * shadow high scores delivered by the service
     */
    List<Entry> shadow = new ArrayList<>();
    /**
     * indicator of dirty state
     */
    boolean dirtyLocal;
    boolean dirtyGlobal;
    /**
     * globally highest timestamp
     */
    long lastEntry;

    boolean loadComplete = false;

    final Context context;


    private static final int SIZE_LOCAL_DEFAULT = 200;
    private static final int SIZE_GLOBAL_DEFAULT = 1000;
    public static final String LOG_TAG = "highscore_storage";

    public HighscoreStorage(Context context, Class<Entry> clazz) {
        this(context, clazz, SIZE_LOCAL_DEFAULT, SIZE_GLOBAL_DEFAULT);
    }

    public HighscoreStorage(Context context, Class<Entry> clazz, int sizeLocal, int sizeGlobal) {
        this.context = context;
        this.clazz = clazz;
        this.sizeLocal = sizeLocal;
        this.sizeGlobal = sizeGlobal;
        local = new ArrayList<Entry>(sizeLocal);
        global = new ArrayList<Entry>(sizeGlobal);
        dirtyLocal = false;
        dirtyGlobal = false;
        lastEntry = 0;
        // load() runs inside the constructor, so readFile in a subclass is called before that
        // subclass's own fields are set.
        load();
    }

    Entry currentScore;

    public Context getContext() {
        return context;
    }

    public Entry getCurrentScore() {
        return currentScore;
    }

    public void setCurrentScore(Entry currentScore) {
        this.currentScore = currentScore;
    }

    public long getMaxScore() {
        long result = 0;
        if (getGlobal().size() > 0) {
            // Relies on global being sorted in descending order, so index 0 holds the highest
            // score.
            Entry e = getGlobal().get(0);
            if(e != null) {
                result = e.getPoints();
            }
        }
        return result;
    }

    public final static String LOCAL_SCORES_JSON = "local_scores.json";
    public final static String SECURE_LOCAL_JSON = "secure_local.json";
    public final static String GLOBAL_SCORES_JSON = "global_scores.json";
    public final static String SECURE_GLOBAL_JSON = "secure_global.json";

    private void load() {
        // read local
        InputStream jsonIn;
        // Reads the secure file first and falls back to the legacy plain file. Entries read from
        // the legacy file are saved securely before that file is deleted; if they cannot be read
        // or saved, the legacy file is kept.
        synchronized (local) {
           jsonIn = readFile(SECURE_LOCAL_JSON);
            boolean migrate = false;
            // if no secure local file, fall back to old local file
            if (jsonIn == null) {
                try {
                    jsonIn = context.openFileInput(LOCAL_SCORES_JSON);
                    migrate = true;
                } catch (FileNotFoundException e) {
                }
            }


            // On a null stream or bad JSON the exception is printed and the list is left as it
            // was, possibly already cleared.
            if (loadJSON(jsonIn, local) && migrate) {
                try {
                    saveLocal();
                    migrate = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // delete old file
            if (!migrate) {
                context.deleteFile(LOCAL_SCORES_JSON);
            }
        }
        synchronized (global) {
            // read global
            jsonIn = readFile(SECURE_GLOBAL_JSON);

            loadJSON(jsonIn, global);
            // Sorts and caps the list right after loading, so a file written with a larger
            // sizeGlobal still gets trimmed.
            trimGlobal();
            // delete old file
            context.deleteFile(GLOBAL_SCORES_JSON);
        }
        loadComplete = true;


    }

    @SuppressWarnings("unchecked")
    boolean loadJSON(InputStream jsonIn, List<Entry> entryList) {
        Reader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(jsonIn));
            JsonReader reader = new JsonReader(bufferedReader);
            reader.setLenient(true);
            // The list is cleared only after the reader is set up, but before unmarshalling; if
            // parsing fails partway, the list is left empty.
            entryList.clear();
            entryList.addAll((Collection<? extends Entry>) JSONUnmarshaller.unmarshallArray(reader, clazz));
            Log.d(LOG_TAG, "load complete");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (bufferedReader != null) bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void saveLocal() throws InvocationTargetException, NoSuchMethodException, IllegalAccessException, IOException {
        saveJSON(local, SECURE_LOCAL_JSON);
        setDirtyLocal(false);

    }

    private void saveGlobal() throws InvocationTargetException, NoSuchMethodException, IllegalAccessException, IOException {
        saveJSON(global, SECURE_GLOBAL_JSON);
        setDirtyGlobal(false);
    }

    /**
     * Throws if the stream or the marshaller fails; callers catch the exception, and the dirty
     * flag is reset only after a successful save.
     */
    protected void saveJSON(List entryList, String file) throws IOException, InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        OutputStream stream = writeFile(file);
        try {
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(stream));
            JSONMarshaller.marshallArray(writer, entryList.toArray());
            writer.flush();
            writer.close();
        } finally {
            stream.close();
        }
        Log.d(LOG_TAG, "file save done " + file);
    }

    public void add(Entry entry) {
        Log.d(LOG_TAG, "saving new highscore entry:" + entry);
        if (entry != null) {
            synchronized (local) {
                setDirtyLocal(true);
                local.add(entry);
                // The list is re-sorted on every add so that cutting the tail drops the lowest
                // scores. With sizeLocal 200, a 201st entry removes the lowest one.
                Collections.sort(local, Collections.<Entry>reverseOrder());
                if (local.size() > sizeLocal) {
                    local.subList(sizeLocal, local.size()).clear();
                }
                try {
                    saveLocal();
                } catch (Exception e) {
                    //ignore it
                    //TODO : resort to SD card
                    e.printStackTrace();
                }
            }
        }
    }

    public List<Entry> getLocal() {
        return local;
    }

    public List<Entry> getGlobal() {
        return global;
    }

    public List<Entry> getShadow() {
        return shadow;
    }

    /**
     * checks if points are high enough to be part of local score list
     */
    public boolean isEnough(long score) {
        // The local list is kept sorted in descending order, so its last element is the lowest
        // score. A tie with that score is not enough.
        return (local.size() < sizeLocal) || (local.get(local.size() - 1).getPoints() < score);
    }

    public int position(long points) {
        for (int i = 0; i < global.size(); i++) {
            if (global.get(i).getPoints() < points) {
                return i;
            }
        }
        // Returns the list's size when no global entry scores lower: the points would go last,
        // which is outside a full list. Equal points sort below the existing entry.
        return global.size();
    }

    /**
     * check for entries we have locally but not globally since last global score
     */
    public synchronized Collection<Entry> getPendingEntries() {
        long min = getLastGlobalScore();
        // Only entries that score above that threshold and are not already in the global list are
        // pushed. This relies on equals() of the entry class.
        return local.stream().filter(e -> e.getPoints() > min).filter(e -> !global.contains(e)).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    public void addExternalEntries(Collection<? extends BaseHighscoreEntry> externals) {
        synchronized (global) {
            for (BaseHighscoreEntry entry : externals) {
                if (!global.contains(entry)) {
                    // The unchecked cast assumes the client returns entries of this storage's
                    // Entry class; a different type fails only when the entry is later used.
                    global.add((Entry) entry);
                    setDirtyGlobal(true);
                }
            }
            // resize global and save if dirty
            if (isDirtyGlobal()) {
                trimGlobal();
                try {
                    saveGlobal();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "error while saviing global scores", e);
                }
            }
        }
    }

    private void updateLastEntry(long time) {
        if (lastEntry < time) {
            lastEntry = time;
        }
    }

    private void trimGlobal() {
        // trim global scores
        Collections.sort(global, Collections.<Entry>reverseOrder());
        if (global.size() > sizeGlobal) {
            global.subList(sizeGlobal, global.size()).clear();
        }
    }

    public boolean isDirtyLocal() {
        return dirtyLocal;
    }

    public void setDirtyLocal(boolean dirtyLocal) {
        this.dirtyLocal = dirtyLocal;
    }

    public boolean isDirtyGlobal() {
        return dirtyGlobal;
    }

    public void setDirtyGlobal(boolean dirtyGlobal) {
        this.dirtyGlobal = dirtyGlobal;
    }

    public int getSizeGlobal() {
        return sizeGlobal;
    }

    public int getSizeLocal() {
        return sizeLocal;
    }

    /**
     * erase global high score list - resynch
     */
    public void resync() {
        Log.d(LOG_TAG, "highscore synchronisation requested");
        // TODO: should be handled by service
        setDirtyGlobal(true);
        // Clearing the list makes getLastGlobalTime return 0, so the next pull fetches everything.
        // The cleared list is not saved here.
        global.clear();
        // next request will be done with lastentry = 0
        Log.d(LOG_TAG, "highscore synchronisation done");
    }

    abstract protected InputStream readFile(String file);

    abstract protected OutputStream writeFile(String file);

    @SuppressWarnings("unchecked")
    public void addShadowEntries(Collection<? extends BaseHighscoreEntry> shadowScores) {
        synchronized (shadow) {
            shadow.clear();
            for (BaseHighscoreEntry entry : shadowScores) {
                shadow.add((Entry) entry);
            }
        }
    }

    public long getLastGlobalTime() {
        // maps all entries in global scores with time information
        // then picks max element
        // returns zero if not element
        return global.stream().map(e -> e.getTime()).max(Long::compareTo).orElse(0L);
    }


    public long getLastGlobalScore() {
        // Until the global list is full, every local entry counts as a candidate (threshold 0).
        // Once it is full, the threshold is the lowest global score; with sizeGlobal 1000 that is
        // the points of element 999.
        return global.size() < sizeGlobal ? 0 : global.get(global.size() - 1).getPoints();
    }
}
