package de.melnorix.games.android.lines;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app under Robolectric, its host here, as the launcher would: writes the first screen
 * to target/lines-start.png, lets WorkManager run the highscore sync that onResume schedules, then
 * shows the global list and writes it to target/lines-global.png.
 * Run with: mvn test -Dtest=LinesStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinesStart {

    @Test
    public void start() throws Exception {
        // start() has resumed and laid out the window, so the screenshot has a size.
        LinesActivity activity = LinesHost.start().get();
        File first = new File("target/lines-start.png");
        LinesHost.screenshot(activity, first);
        System.out.println("first screen: " + first.getAbsolutePath());

        // The result is only printed, not asserted. A sync that does not finish within 60 s still
        // yields the second picture.
        boolean synced = LinesHost.awaitHighscoreSync(activity, 60_000);
        ViewPager pager = activity.findViewById(R.id.mainPager);
        // Page 1 is the global list. Passing false skips the scroll, so one idle leaves the page
        // in place for the picture.
        pager.setCurrentItem(1, false);
        LinesHost.idle();
        File global = new File("target/lines-global.png");
        LinesHost.screenshot(activity, global);
        // The sizes come from the static storage that the worker filled.
        System.out.println("highscore sync " + (synced ? "ran" : "did not finish") + "; global list: "
                + LinesActivity.highscoreStorage.getGlobal().size() + " entries, shadow list: "
                + LinesActivity.highscoreStorage.getShadow().size() + " entries: " + global.getAbsolutePath());
    }
}
