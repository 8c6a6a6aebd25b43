/*
 * Runs one synchronisation pass between the local score storage and a remote client. The subclass
 * supplies the client through getClient. The pass first pushes the storage's pending entries,
 * pausing ten seconds after each. It then pulls entries newer than the latest stored global time
 * and merges them, and finally replaces the shadow entries. Push errors are logged and skipped.
 */
package de.melnorix.games.android.highscore.service;

import android.content.Context;
import android.util.Log;

import de.melnorix.games.android.highscore.BaseHighscoreEntry;
import de.melnorix.games.android.highscore.storage.HighscoreStorage;

import java.util.Collection;
import java.util.Random;

public abstract class HighscoreService {

    public final static String LOG_TAG = "highscore_service";

    private final Context context;
    private final HighscoreStorage<? extends BaseHighscoreEntry> highscoreStorage;


    /**
     * Replaced on every doUpdate call, so each pass uses a freshly acquired client.
     */
    private ClientInterface client;

    protected HighscoreService(Context context, HighscoreStorage<? extends BaseHighscoreEntry> highscoreStorage) {
        this.context = context;
        this.highscoreStorage = highscoreStorage;
    }

    public void doUpdate() {
        Log.d(LOG_TAG, "highscore service updates");

        // acquire service
        client = getClient(context);

        Log.d(LOG_TAG, "retrieve instance of storage");

        Log.d(LOG_TAG, "pushing entries");
        // accumulate entries newer than last global score
        for (BaseHighscoreEntry entry : highscoreStorage.getPendingEntries()) {
            // Each push has its own try, so a failing push or an interrupted sleep skips only that
            // entry.
            try {
                // TODO supply some level of certainty
                Log.d(LOG_TAG, "pushing entry:" + entry);
                client.push(entry);
                // TODO back off
                Thread.sleep(10000);
            } catch (Exception ex) {
                Log.e(LOG_TAG, "exception while pushing entry, ignore it", ex);
            }
        }

        // pull scores
        long lastGlobalTime = highscoreStorage.getLastGlobalTime();
        // occasionally remove everything from global scores and pull everything
        if (new Random().nextInt(10) == 0) {
            Log.d(LOG_TAG, "complete resynch");
            // The list is cleared and the time reset to zero, so the following pull requests every
            // score. nextInt(10) == 0 makes this about one pass in ten.
            highscoreStorage.getGlobal().clear();
            lastGlobalTime = 0;
        }
        // pull and shadow are not caught here, so an exception ends the pass before the later
        // storage calls run.
        Collection<? extends BaseHighscoreEntry> scores = client.pull(lastGlobalTime);

        // add scores
        highscoreStorage.addExternalEntries(scores);

        // pull shadow scores
        Collection<? extends BaseHighscoreEntry> shadowScores = client.shadow();
        highscoreStorage.addShadowEntries(shadowScores);
        Log.d(LOG_TAG, "update performed");

    }

    public abstract ClientInterface getClient(Context context);

    public abstract Class<? extends BaseHighscoreEntry> getEntryClass();
}
