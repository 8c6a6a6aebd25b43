/*
 * Tests HighscoreStorage and the two list pages that show it. Entries go straight into
 * LinesActivity.highscoreStorage, Boards.page brings up a page, and rows are built by calling the
 * adapter's getView. Page 2 is the local list, with the running game's score inserted as an extra
 * row; page 1 merges global and shadow entries. Further tests cover the encrypted files on disk,
 * the size limits of both lists, position and resync.
 */
package de.melnorix.games.android.lines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.stream.JsonWriter;

import de.melnorix.android.jsonmarshaller.JSONMarshaller;
import de.melnorix.games.android.highscore.storage.HighscoreStorage;
import de.melnorix.games.android.lines.highscore.HighscoreEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class HighscoreListsTest {

    /**
     * A random uuid per entry keeps entries unequal, because equality compares uuids only.
     */
    private static HighscoreEntry entry(String name, long points, long time) {
        HighscoreEntry entry = new HighscoreEntry();
        entry.setName(name);
        entry.setPoints(points);
        entry.setTime(time);
        entry.setUuid(UUID.randomUUID().toString());
        return entry;
    }

    /**
     * A null convertView makes the adapter build a fresh row, so rows can be read without being on
     * screen.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** the local page sorts by points, puts the running score in its place, highlights the game's own entry */
    @Test
    public void localPageSortsAndHighlightsGameEntry() throws Exception {
        // The app is started first so that highscoreStorage exists before entries are added.
        Boards.open();
        LinesActivity.highscoreStorage.add(entry("Bob", 10, 1));
        LinesActivity.highscoreStorage.add(entry("Eve", 100, 2));
        // endGame starts a new app; answerYes saves the 42 points under the dialog's default name.
        LinesActivity activity = Boards.endGame(42);
        Boards.answerYes();

        ListView list = Boards.page(activity, 2);

        // Three entries plus the new game's running row, which has 0 points and so comes last.
        assertEquals(4, list.getAdapter().getCount());
        String[] points = {"100", "42", "10"};
        for (int i = 0; i < points.length; i++) {
            View row = row(list, i);
            assertEquals(points[i], text(row, R.id.highscore_list_points));
            // Only the row of the game just ended, 42 points, gets the highlight background.
            assertEquals(i == 1, row.getBackground() instanceof BitmapDrawable);
        }
        assertEquals("0", text(row(list, 3), R.id.higscore_actual_score));
    }

    /** the running score's row sits above the first entry it beats, or after all entries */
    @Test
    public void currentScoreRowTakesItsPlace() throws Exception {
        // Running game at 50 points with nothing in the list, so its row comes first.
        Boards.saveGame(Boards.field(new int[] {0, 0, 1}), new int[] {1, 2, 3}, 50);
        LinesActivity activity = Boards.open();
        ListView list = Boards.page(activity, 2);
        assertEquals("50", text(row(list, 0), R.id.higscore_actual_score));

        LinesActivity.highscoreStorage.add(entry("Bob", 50, 1));
        LinesActivity.highscoreStorage.add(entry("Eve", 60, 2));
        // The page is fetched again so the rows are rebuilt from the changed storage.
        list = Boards.page(activity, 2);
        assertEquals("60", text(row(list, 0), R.id.highscore_list_points));
        // The running 50 sits after Eve's 60 but above Bob's tied 50.
        assertEquals("50", text(row(list, 1), R.id.higscore_actual_score));
        assertEquals("50", text(row(list, 2), R.id.highscore_list_points));
        // Bob's position counts the running row above him: "3." rather than "2.".
        assertEquals("3.", text(row(list, 2), R.id.highscore_list_position));
    }

    /** the global page lists global and shadow entries by points, greys shadow ones and marks own ones */
    @Test
    public void globalPageMergesShadowAndMarksOwnEntries() throws Exception {
        LinesActivity activity = Boards.open();
        HighscoreEntry own = entry("Me", 70, 3);
        // Adding own to the local list is what marks its global copy as own, since equality goes
        // by uuid.
        LinesActivity.highscoreStorage.add(own);
        LinesActivity.highscoreStorage.addExternalEntries(Arrays.asList(entry("Ann", 90, 1), own, entry("Tom", 50, 2)));
        LinesActivity.highscoreStorage.addShadowEntries(Arrays.asList(entry("Sam", 60, 4)));

        ListView list = Boards.page(activity, 1);

        // The adapter reports one row more than the four entries; only the first four are checked.
        assertEquals(5, list.getAdapter().getCount());
        String[] names = {"Ann", "Me", "Sam", "Tom"};
        for (int i = 0; i < names.length; i++) {
            View row = row(list, i);
            assertEquals(names[i], text(row, R.id.highscore_list_name));
            assertEquals(i == 1, row.getBackground() instanceof BitmapDrawable);
            // Sam's shadow row at index 2 has the grey name colour; every other row has the normal
            // colour.
            assertEquals(i == 2 ? 0xff889988 : 0xffcccccc,
                    ((TextView) row.findViewById(R.id.highscore_list_name)).getCurrentTextColor());
        }
    }

    /** both lists are kept encrypted and read back at the next start; an old plain local file moves into the encrypted one */
    @Test
    public void listsSurviveRestartEncryptedAndOldFileMigrates() throws Exception {
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        // An old unencrypted local list holding one entry named Old.
        File plain = new File(filesDir, HighscoreStorage.LOCAL_SCORES_JSON);
        try (FileWriter writer = new FileWriter(plain)) {
            JSONMarshaller.marshallArray(new JsonWriter(writer), new HighscoreEntry[] {entry("Old", 7, 1)});
        }
        ActivityController<LinesActivity> first = Boards.launch();
        assertEquals("Old", LinesActivity.highscoreStorage.getLocal().get(0).getName());
        // The first start moves the entry into the encrypted store and deletes the plain file.
        assertFalse(plain.exists());
        // The first activity is torn down fully before another is opened.
        first.pause().stop().destroy();
        Boards.open();
        // Old appears once, so the migration does not repeat.
        assertEquals(Arrays.asList("Old"), names(LinesActivity.highscoreStorage.getLocal()));

        LinesActivity.highscoreStorage.add(entry("Zed", 33, 2));
        LinesActivity.highscoreStorage.addExternalEntries(Arrays.asList(entry("Ann", 90, 5)));
        // ISO-8859-1 maps each byte to one char. Neither names nor the "points" key may show up as
        // plain text in either file.
        for (String file : new String[] {HighscoreStorage.SECURE_LOCAL_JSON, HighscoreStorage.SECURE_GLOBAL_JSON}) {
            String bytes = new String(Files.readAllBytes(new File(filesDir, file).toPath()), "ISO-8859-1");
            assertFalse(bytes.contains("Zed") || bytes.contains("Ann") || bytes.contains("points"));
        }

        Boards.open();
        // Zed with 33 points sorts ahead of Old with 7.
        assertEquals(Arrays.asList("Zed", "Old"), names(LinesActivity.highscoreStorage.getLocal()));
        assertEquals(Arrays.asList("Ann"), names(LinesActivity.highscoreStorage.getGlobal()));

        // an old file that cannot be read is kept
        assertTrue(new File(filesDir, HighscoreStorage.SECURE_LOCAL_JSON).delete());
        // Truncated JSON. With the encrypted local file gone, startup reads the plain file again,
        // fails to parse it and leaves it in place.
        Files.write(plain.toPath(), "[{\"name\":".getBytes());
        Boards.open();
        assertTrue(plain.exists());
    }

    private static List<String> names(List<HighscoreEntry> entries) {
        List<String> names = new ArrayList<>();
        for (HighscoreEntry e : entries) {
            names.add(e.getName());
        }
        return names;
    }

    /** the local list keeps its 200 best, and a score that only ties the lowest of a full list is not enough */
    @Test
    public void localListCutAndTie() throws Exception {
        // While the list has fewer than 200 entries, isEnough(0) holds.
        Boards.open();
        HighscoreStorage<HighscoreEntry> storage = LinesActivity.highscoreStorage;
        for (int points = 1; points <= 200; points++) {
            assertTrue(storage.isEnough(0));
            storage.add(entry("p" + points, points, points));
        }
        // The 201st entry pushes out the lowest, 1, so 2 becomes the smallest.
        storage.add(entry("top", 500, 0));
        assertEquals(200, storage.getLocal().size());
        assertEquals(500, storage.getLocal().get(0).getPoints());
        assertEquals(2, storage.getLocal().get(199).getPoints());
        // Tying the lowest of a full list is rejected; one point more is accepted.
        assertFalse(storage.isEnough(2));
        assertTrue(storage.isEnough(3));
    }

    /** the global list keeps 1000 by points; position, getMaxScore, resync and the timed list */
    @Test
    public void globalListCallsAndTimedList() throws Exception {
        LinesActivity activity = Boards.open();
        HighscoreStorage<HighscoreEntry> storage = LinesActivity.highscoreStorage;
        long now = System.currentTimeMillis();
        List<HighscoreEntry> pulled = new ArrayList<>();
        for (int points = 1; points <= 1001; points++) {
            // Even points get the current time, odd points a time one day back.
            pulled.add(entry("g" + points, points, points % 2 == 0 ? now : now - 86_400_000L));
        }
        storage.addExternalEntries(pulled);

        // Only 1000 are kept: the lowest, 1, is dropped, leaving 2..1001.
        assertEquals(1000, storage.getGlobal().size());
        assertEquals(1001, storage.getMaxScore());
        assertEquals(0, storage.position(2000));
        // A score goes below the entries it ties. The entries 500..1001 number 502, so 500 gets
        // position 502; likewise 2 gets 1000 and 2000 gets 0.
        assertEquals(502, storage.position(500));
        assertEquals(1000, storage.position(2));

        GlobalHighscoreAdapter adapter = (GlobalHighscoreAdapter) Boards.page(activity, 1).getAdapter();
        // The last hour keeps only the current-time entries: the even points 2..1000, which makes
        // 500.
        adapter.setTimedList(3_600_000L);
        assertEquals(500, adapter.getList().size());
        for (HighscoreEntry e : adapter.getList()) {
            assertEquals(0, e.getPoints() % 2);
        }

        // resync clears the global list, its last sync time and the maximum, so every score then
        // has position 0.
        storage.resync();
        assertTrue(storage.getGlobal().isEmpty());
        assertEquals(0, storage.getLastGlobalTime());
        assertEquals(0, storage.getMaxScore());
        assertEquals(0, storage.position(5));
    }
}
