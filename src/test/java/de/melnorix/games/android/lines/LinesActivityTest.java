package de.melnorix.games.android.lines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class LinesActivityTest {

    /** jobs 1 and 9: the app opens with its four pages, a new game's first balls and the help page */
    @Test
    public void opensPagerWithNewGameAndHelp() throws Exception {
        LinesActivity activity = LinesHost.start().get();

        PagerAdapter pages = ((ViewPager) activity.findViewById(R.id.mainPager)).getAdapter();
        assertEquals(4, pages.getCount());
        String[] titles = {"Lines", "Global scores", "Local scores", "Help"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], pages.getPageTitle(i).toString());
        }

        assertEquals(3, Boards.ballsOnField(activity));

        WebView help = (WebView) pages.instantiateItem(new android.widget.FrameLayout(activity), 3);
        try (InputStream in = activity.getResources().openRawResource(R.raw.help)) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(page, shadowOf(help).getLastLoadDataWithBaseURL().data);
            assertTrue(page.contains("Lines"));
        }
    }
}
