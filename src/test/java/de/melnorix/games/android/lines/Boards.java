package de.melnorix.games.android.lines;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.stream.JsonWriter;

import de.melnorix.android.jsonmarshaller.JSONMarshaller;
import de.melnorix.games.android.lines.highscore.HighscoreEntry;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.StringWriter;
import java.util.UUID;

/** Test helper: lays out boards through the saved state that loadGameState reads, and reads the field's views. */
final class Boards {

    private Boards() {
    }

    /** an empty 9x9 field with the given balls, each {x, y, colour} */
    static int[][] field(int[]... balls) {
        // Cells are indexed [x][y], 0 means empty and colours start at 1. A later ball on the same
        // cell overwrites an earlier one.
        int[][] cells = new int[9][9];
        for (int[] ball : balls) {
            cells[ball[0]][ball[1]] = ball[2];
        }
        return cells;
    }

    /** saves a running game in the old plain preferences, which LinesActivity still loads */
    static HighscoreEntry saveGame(int[][] cells, int[] preview, long points) {
        // The game is saved as a HighscoreEntry of the given points, which the caller gets back.
        HighscoreEntry entry = new HighscoreEntry();
        entry.setPoints(points);
        entry.setName("tester");
        // A random uuid makes each saved game a distinct entry, since entries are equal by uuid.
        entry.setUuid(UUID.randomUUID().toString());
        StateStorage state = new StateStorage();
        state.setFieldState(cells);
        state.setPreviewState(preview);
        state.setCurrentScore(entry);
        state.setLatestName("tester");
        StringWriter json = new StringWriter();
        JSONMarshaller.marshall(new JsonWriter(json), state);
        Context context = RuntimeEnvironment.getApplication();
        // Preferences name and key must be the ones LinesActivity reads at start. commit() writes
        // synchronously, so the state is stored before the app is launched.
        context.getSharedPreferences("LinesActivity", Context.MODE_PRIVATE).edit()
                .putString(GameField.GAME_STATE, json.toString()).commit();
        return entry;
    }

    /** starts the app and waits for the highscore work that onResume schedules, so it cannot change lists under a test */
    static ActivityController<LinesActivity> launch() {
        // Checked exceptions become AssertionError, so tests need not declare them.
        try {
            ActivityController<LinesActivity> app = LinesHost.start();
            // Fails the test when the sync has not finished within 30 s.
            assertTrue(LinesHost.awaitHighscoreSync(app.get(), 30_000));
            return app;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** the activity of an app started as by launch() */
    static LinesActivity open() {
        return launch().get();
    }

    /** the field of the 9x9 pattern ((x + 2y) mod 6) + 1: no two neighbours share a colour */
    static int[][] pattern() {
        // Row neighbours differ by 1 mod 6, column neighbours by 2, and diagonals by 3 or 5, so no
        // cell matches a neighbour. For example, (4, 0) is 5 and (4, 1) is 2.
        int[][] cells = new int[9][9];
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                cells[x][y] = (x + 2 * y) % 6 + 1;
            }
        }
        return cells;
    }

    /** opens a game of the given points whose field is full but for (4, 1), and ends it by moving the ball at (4, 0) there */
    static LinesActivity endGame(long points) throws InterruptedException {
        int[][] cells = pattern();
        // The only empty cell.
        cells[4][1] = 0;
        saveGame(cells, new int[] {1, 2, 3}, points);
        LinesActivity activity = open();
        // The colour-5 ball lands at (4, 1), where no neighbour has colour 5, so no line forms.
        // Only (4, 0) is then free, and placing the preview fills the field.
        move(activity, 4, 0, 4, 1);
        return activity;
    }

    /** answers yes to the dialog shown last and runs what that posts */
    static void answerYes() {
        // The click only posts the handler's work, and the idle runs it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LinesHost.idle();
    }

    /** shows the pager's page and returns its list */
    static ListView page(LinesActivity activity, int page) {
        ViewPager pager = activity.findViewById(R.id.mainPager);
        pager.setCurrentItem(page, false);
        LinesHost.idle();
        // Page 1 holds the global list. Any other page is taken as the local one, which the tests
        // open as page 2.
        Class<?> adapter = page == 1 ? GlobalHighscoreAdapter.class : LocalHighscoreAdapter.class;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View view = pager.getChildAt(i);
            // The pager's children are not ordered by page, so the list is found by its adapter's
            // class.
            if (view instanceof ListView && ((ListView) view).getAdapter().getClass() == adapter) {
                return (ListView) view;
            }
        }
        throw new AssertionError("no list on page " + page);
    }

    static GameField gameField(Activity activity) {
        // The field view is the parent of the cell table.
        return (GameField) activity.findViewById(R.id.cellTable).getParent();
    }

    /** clicks the ball at (fx, fy), then the cell (tx, ty), with animations off, and runs the move to its end */
    static void move(Activity activity, int fx, int fy, int tx, int ty) throws InterruptedException {
        GameField field = gameField(activity);
        // With animations off, the move advances only through work posted to the main thread,
        // which idle() runs.
        field.setEnableAnimations(false);
        // The turn count is read before the clicks. The loop waits until it changes and no move is
        // running.
        int turns = field.activeHighscoreEntry.getTurns();
        cell(activity, fx, fy).performClick();
        cell(activity, tx, ty).performClick();
        // At most 200 rounds of 10 ms, about 2 s. A move that never counts a turn, such as a
        // walled-off ball, waits out the whole bound.
        for (int i = 0; i < 200 && (field.activeHighscoreEntry.getTurns() == turns || field.isMoving()); i++) {
            Thread.sleep(10);
            LinesHost.idle();
        }
    }

    /** the view below root that shows the given text */
    static View withText(View root, String text) {
        // contentEquals compares the text even when it is a styled CharSequence. The search is
        // depth-first and returns the first match.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static Ball cell(Activity activity, int x, int y) {
        // Cells are children in x-major order, index x * 9 + y. For example, (2, 3) is child 21.
        return (Ball) ((ViewGroup) activity.findViewById(R.id.cellTable)).getChildAt(x * 9 + y);
    }

    /** the ball's picture, or null for an empty cell */
    static Bitmap ball(Activity activity, int x, int y) {
        Drawable drawable = cell(activity, x, y).getDrawable();
        // Tests compare these bitmaps by identity, which holds while all balls of one colour share
        // one Bitmap.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    static int ballsOnField(Activity activity) {
        int balls = 0;
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                if (ball(activity, x, y) != null) {
                    balls++;
                }
            }
        }
        return balls;
    }
}
