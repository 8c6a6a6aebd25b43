package de.melnorix.games.android.lines;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The host's part of running the app under Robolectric: what Android does around LinesActivity on
 * a device (the manifest's startup provider, the main thread, drawing the window).
 */
public final class LinesHost {

    /**
     * Must equal the authority of InitializationProvider in the merged manifest, which
     * androidx.startup builds as the application id plus ".androidx-startup".
     */
    private static final String STARTUP_AUTHORITY = "de.melnorix.games.android.lines.androidx-startup";

    private LinesHost() {
    }

    /**
     * Creates the manifest's androidx.startup provider, which initialises WorkManager, as a device
     * does before the app's first activity, then starts LinesActivity as the launcher does.
     */
    public static ActivityController<LinesActivity> start() {
        // A later start in the same test finds WorkManager already set up. Running the provider
        // again would initialise it twice, which WorkManager rejects.
        if (!WorkManager.isInitialized()) {
            Robolectric.setupContentProvider(InitializationProvider.class, STARTUP_AUTHORITY);
        }
        // setup() runs create, start, resume and makes the window visible, so onResume has
        // scheduled the highscore work by now.
        ActivityController<LinesActivity> controller = Robolectric.buildActivity(LinesActivity.class).setup();
        // Runs what onCreate and onResume posted to the main thread.
        idle();
        return controller;
    }

    /** runs what is posted to the main thread */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until WorkManager has run the highscore work that onResume scheduled: its next run is
     * then a whole period away. The main thread is kept running meanwhile, as WorkManager starts
     * workers there.
     */
    public static boolean awaitHighscoreSync(Context context, long timeoutMillis) throws Exception {
        // The deadline is wall-clock time, because the worker runs on WorkManager's background
        // threads.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            idle();
            // The name must match the unique work name that LinesActivity.onResume enqueues.
            for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosForUniqueWork("highscoreWork").get()) {
                // Before the first run the next schedule time is at or near now. Afterwards it is
                // a full period ahead, at least 15 minutes or 900 000 ms for periodic work, well
                // beyond the 60 000 ms margin.
                if (info.getState() == WorkInfo.State.ENQUEUED
                        && info.getNextScheduleTimeMillis() > System.currentTimeMillis() + 60_000) {
                    // Runs what finishing the work posted to the main thread before the caller
                    // looks at the lists.
                    idle();
                    return true;
                }
            }
            // Polls every 100 ms, so a 60 000 ms timeout allows about 600 rounds.
            Thread.sleep(100);
        }
        return false;
    }

    /** draws the activity's window into a PNG file */
    public static void screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // Width and height are 0 before the window is laid out, and createBitmap throws on that.
        // Call this only after start().
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // mkdirs returns false when the directory already exists. A real failure only shows when
        // the stream opens.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
