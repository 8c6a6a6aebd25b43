package de.melnorix.games.android.lines;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import com.google.gson.stream.JsonWriter;

import de.melnorix.android.jsonmarshaller.JSONMarshaller;
import de.melnorix.games.android.lines.highscore.HighscoreEntry;

import org.robolectric.RuntimeEnvironment;

import java.io.StringWriter;
import java.util.UUID;

/** Test helper: lays out boards through the saved state that loadGameState reads, and reads the field's views. */
final class Boards {

    private Boards() {
    }

    /** an empty 9x9 field with the given balls, each {x, y, colour} */
    static int[][] field(int[]... balls) {
        int[][] cells = new int[9][9];
        for (int[] ball : balls) {
            cells[ball[0]][ball[1]] = ball[2];
        }
        return cells;
    }

    /** saves a running game in the old plain preferences, which LinesActivity still loads */
    static HighscoreEntry saveGame(int[][] cells, int[] preview, long points) {
        HighscoreEntry entry = new HighscoreEntry();
        entry.setPoints(points);
        entry.setName("tester");
        entry.setUuid(UUID.randomUUID().toString());
        StateStorage state = new StateStorage();
        state.setFieldState(cells);
        state.setPreviewState(preview);
        state.setCurrentScore(entry);
        state.setLatestName("tester");
        StringWriter json = new StringWriter();
        JSONMarshaller.marshall(new JsonWriter(json), state);
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("LinesActivity", Context.MODE_PRIVATE).edit()
                .putString(GameField.GAME_STATE, json.toString()).commit();
        return entry;
    }

    static Ball cell(Activity activity, int x, int y) {
        return (Ball) ((ViewGroup) activity.findViewById(R.id.cellTable)).getChildAt(x * 9 + y);
    }

    /** the ball's picture, or null for an empty cell */
    static Bitmap ball(Activity activity, int x, int y) {
        Drawable drawable = cell(activity, x, y).getDrawable();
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
