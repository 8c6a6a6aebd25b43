package de.melnorix.games.android.lines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import de.melnorix.games.android.highscore.storage.HighscoreStorage;
import de.melnorix.games.android.lines.highscore.HighscoreEntry;
import de.melnorix.games.android.stubs.HighscoreServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HighscoreSyncTest {

    /** starts the highscore server stand-in in a process of its own, as it runs beside the app */
    private static Process startServer(File shadowFile) throws Exception {
        // The child runs on this JVM's own java binary with surefire's class path. ProcessBuilder
        // throws NullPointerException on a null argument, so running this outside surefire fails
        // here.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("surefire.test.class.path"), HighscoreServer.class.getName(), shadowFile.getPath())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String line;
        // Earlier lines are echoed until the ready line. If the server dies first, the stream
        // ends, line is null and the assert fails.
        while ((line = out.readLine()) != null && !line.contains("listening")) {
            System.out.println(line);
        }
        assertTrue("server stand-in did not start", line != null);
        return server;
    }

    /** saves a score at the game's end, then pauses the app; the next start's onResume schedules the sync */
    private static HighscoreEntry saveScoreAndPause() throws Exception {
        // The 25 points saved here are what the global list must show after the sync.
        Boards.saveGame(Boards.field(new int[] {0, 0, 1}), new int[] {1, 2, 3}, 25);
        ActivityController<LinesActivity> app = Boards.launch();
        Boards.withText(app.get().getWindow().getDecorView(), "New").performClick();
        Boards.answerYes();
        Boards.answerYes();
        app.pause();
        return LinesActivity.highscoreStorage.getLocal().get(0);
    }

    /** WorkManager's run pushes the pending local entry, pulls it back as a global one and fetches the shadow list */
    @Test
    public void workerSyncsWithServerAndGlobalPageShowsIt() throws Exception {
        File shadowFile = File.createTempFile("shadow", ".json");
        // One shadow entry worth 60 points with uuid s-1. The assertions below look for both
        // values.
        Files.write(shadowFile.toPath(), "[{\"name\":\"Sam\",\"points\":60,\"time\":5,\"uuid\":\"s-1\"}]".getBytes(StandardCharsets.UTF_8));
        Process server = startServer(shadowFile);
        try {
            HighscoreEntry local = saveScoreAndPause();

            LinesActivity activity = LinesHost.start().get();
            // Waits at most 60 seconds for the scheduled sync to finish.
            assertTrue(LinesHost.awaitHighscoreSync(activity, 60_000));

            HighscoreStorage<HighscoreEntry> storage = LinesActivity.highscoreStorage;
            assertEquals(Arrays.asList(local), storage.getGlobal());
            assertEquals(25, storage.getGlobal().get(0).getPoints());
            assertEquals("s-1", storage.getShadow().get(0).getUuid());

            ListView list = Boards.page(activity, 1);
            assertEquals(3, list.getAdapter().getCount());
            // Row 0 holds the shadow score 60, ahead of row 1 with the synced 25.
            assertEquals("60", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.highscore_list_points)).getText());
            assertEquals("25", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.highscore_list_points)).getText());
        } finally {
            // The server binds a fixed port, so it must be gone before another test starts one.
            server.destroy();
            server.waitFor();
        }
    }

    /** with no server answering the worker ends quietly and the lists stay as they were */
    @Test
    public void workerWithoutServerLeavesListsAlone() throws Exception {
        HighscoreEntry local = saveScoreAndPause();
        // The entry is put into the global list as well, so the check below shows that a failed
        // sync leaves it there.
        LinesActivity.highscoreStorage.addExternalEntries(Arrays.asList(local));

        // Opening the app resumes it, which schedules a sync that finds no server.
        Boards.open();
        assertEquals(Arrays.asList(local), LinesActivity.highscoreStorage.getLocal());
        assertTrue(LinesActivity.highscoreStorage.getShadow().isEmpty());

        // the sync may have emptied the global list in memory for a full resync; the kept lists are unchanged
        Boards.open();
        assertEquals(Arrays.asList(local), LinesActivity.highscoreStorage.getLocal());
        assertEquals(Arrays.asList(local), LinesActivity.highscoreStorage.getGlobal());
    }
}
