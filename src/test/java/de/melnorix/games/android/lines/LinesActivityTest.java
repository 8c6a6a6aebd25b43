/*
 * Robolectric tests of the main activity, run with native graphics so that drawing the screen into
 * a bitmap gives real pixels. They check three things: sharing writes one JPEG into the cache's
 * images folder and offers it through a chooser as a content URI; a game kept in the old plain
 * preferences loads, moves into encrypted storage on pause and comes back after a restart; and the
 * pager opens with four titled pages, three balls and the help page. Each test starts the activity
 * through the Boards and LinesHost helpers.
 */
package de.melnorix.games.android.lines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinesActivityTest {

    /** share saves a JPEG of the screen in cache/images and offers it through a chooser */
    @Test
    public void shareSavesScreenshotAndStartsChooser() throws Exception {
        LinesActivity activity = Boards.open();

        Boards.withText(activity.findViewById(R.id.cellTable).getRootView(), "Share").performClick();

        File[] images = new File(activity.getCacheDir(), "images").listFiles();
        assertEquals(1, images.length);
        byte[] jpeg = Files.readAllBytes(images[0].toPath());
        // A JPEG file starts with the bytes 0xFF 0xD8, and masking with 0xff turns the signed
        // bytes -1 and -40 into those values; the size above 1000 bytes rules out an almost empty
        // image.
        assertTrue(jpeg.length > 1000 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI is the provider authority, then an images path, then the file's own name, so the
        // image is handed out through a content provider rather than as a file path.
        assertEquals("content://de.melnorix.games.android.lines.provider/images/" + images[0].getName(), uri.toString());
        assertEquals(activity.getString(R.string.recommendation_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.recommendation_body), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** a game from the old plain preferences loads; on pause it goes to the encrypted ones and comes back */
    @Test
    public void pauseKeepsGameInEncryptedPreferences() throws Exception {
        Boards.saveGame(Boards.field(new int[] {2, 3, 4}, new int[] {5, 6, 1}), new int[] {4, 5, 6}, 17);
        ActivityController<LinesActivity> controller = LinesHost.start();
        // The first two numbers of each array passed to Boards.field are the cells (2,3) and
        // (5,6), the same cells checked after the restart.
        assertEquals(2, Boards.ballsOnField(controller.get()));

        controller.pause();
        // The old plain preferences are cleared here, so the restarted game can only come from the
        // encrypted file.
        RuntimeEnvironment.getApplication().getSharedPreferences("LinesActivity", 0).edit().clear().commit();
        File prefs = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs/game_state.xml");
        String stored = new String(Files.readAllBytes(prefs.toPath()), StandardCharsets.UTF_8);
        // Neither the key name nor the player's name may appear as plain text in game_state.xml.
        assertTrue(!stored.contains("fieldState") && !stored.contains("tester"));

        LinesActivity restarted = Boards.open();
        assertEquals(2, Boards.ballsOnField(restarted));
        assertTrue(Boards.ball(restarted, 2, 3) != null && Boards.ball(restarted, 5, 6) != null);
        assertEquals("17", ((TextView) restarted.findViewById(R.id.actualscore)).getText().toString());
        // The name can no longer come from the cleared plain preferences, so the active entry is
        // restored from the encrypted state.
        assertEquals("tester", Boards.gameField(restarted).activeHighscoreEntry.getName());

        // a saved game that cannot be read gives a new game
        restarted.getEncryptedPrefs().edit().putString(GameField.GAME_STATE, "no game").commit();
        LinesActivity fresh = Boards.open();
        // A state that cannot be read falls back to a new game: three starting balls and a score
        // of 0.
        assertEquals(3, Boards.ballsOnField(fresh));
        assertEquals("0", ((TextView) fresh.findViewById(R.id.actualscore)).getText().toString());
    }

    /** the app opens with its four pages, a new game's first balls and the help page */
    @Test
    public void opensPagerWithNewGameAndHelp() throws Exception {
        LinesActivity activity = Boards.open();

        PagerAdapter pages = ((ViewPager) activity.findViewById(R.id.mainPager)).getAdapter();
        assertEquals(4, pages.getCount());
        String[] titles = {"Lines", "Global scores", "Local scores", "Help"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], pages.getPageTitle(i).toString());
        }

        assertEquals(3, Boards.ballsOnField(activity));

        // Page index 3 is the help page; it is built inside a throwaway FrameLayout so its WebView
        // can be checked without showing the pager.
        WebView help = (WebView) pages.instantiateItem(new android.widget.FrameLayout(activity), 3);
        try (InputStream in = activity.getResources().openRawResource(R.raw.help)) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The shadow records the data passed to loadDataWithBaseURL, and that data must equal
            // the raw resource byte for byte.
            assertEquals(page, shadowOf(help).getLastLoadDataWithBaseURL().data);
            assertTrue(page.contains("Lines"));
        }
    }
}
