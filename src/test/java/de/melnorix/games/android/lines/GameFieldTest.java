/*
 * Tests the board through the app's own views. Each test lays out a 9x9 field with
 * Boards.saveGame, starts the app with Boards.open and clicks cells. It then reads the ball
 * bitmaps, and the turns and points from activeHighscoreEntry. The tests take bitmap identity as
 * colour, so balls are compared with assertSame or ==. Boards.move turns animations off and polls
 * until the turn counter changes, and most tests rely on that before asserting.
 */
package de.melnorix.games.android.lines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.melnorix.games.android.lines.highscore.HighscoreEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GameFieldTest {

    /**
     * Text of the score view, which shows the running game's points.
     */
    private static String score(LinesActivity activity) {
        return ((TextView) activity.findViewById(R.id.actualscore)).getText().toString();
    }

    /** the selected ball walks around a wall, the turn counts, the three preview colours are placed */
    @Test
    public void movesBallAroundWallAndPlacesPreview() throws Exception {
        // Red ball at (0,0). The loop builds a wall on row y=2 from x=0 to 7, so the only way down
        // is the gap at x=8.
        int[][] cells = Boards.field(new int[] {0, 0, 1});
        for (int x = 0; x < 8; x++) {
            cells[x][2] = 2 + x % 2;
        }
        // Alternating colours 2 and 3 keep the wall from forming a line. The preview colours 2, 3
        // and 4 are placed after the move.
        Boards.saveGame(cells, new int[] {2, 3, 4}, 0);
        LinesActivity activity = Boards.open();
        Bitmap red = Boards.ball(activity, 0, 0);

        Boards.move(activity, 0, 0, 0, 4);

        assertNotSame(red, Boards.ball(activity, 0, 0));
        assertSame(red, Boards.ball(activity, 0, 4));
        assertEquals(1, Boards.gameField(activity).activeHighscoreEntry.getTurns());
        // Nine balls are red plus the eight wall balls; three more are placed.
        assertEquals(9 + 3, Boards.ballsOnField(activity));
        int green = 0, blue = 0;
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                // Skips the wall cells but keeps (8,2). Only placed balls are counted against the
                // colours of wall balls (0,2), colour 2, and (1,2), colour 3.
                if (y != 2 || x == 8) {
                    green += Boards.ball(activity, x, y) == Boards.ball(activity, 0, 2) ? 1 : 0;
                    blue += Boards.ball(activity, x, y) == Boards.ball(activity, 1, 2) ? 1 : 0;
                }
            }
        }
        assertEquals(1, green);
        assertEquals(1, blue);
    }

    /** clicks that come after a move's last step but before its removal and placing have run are ignored */
    @Test
    public void clickBeforeMoveIsPlacedIsIgnored() throws Exception {
        Boards.saveGame(Boards.field(new int[] {0, 0, 1}, new int[] {8, 8, 2}), new int[] {2, 3, 4}, 0);
        LinesActivity activity = Boards.open();
        GameField field = Boards.gameField(activity);
        field.setEnableAnimations(false);
        Boards.cell(activity, 0, 0).performClick();
        Boards.cell(activity, 0, 4).performClick();
        // Waits for the turn counter without idling the main looper, so the removal and placing
        // posted there have not run yet.
        for (int i = 0; i < 200 && field.activeHighscoreEntry.getTurns() == 0; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(200);

        // This second move lands while that work is still pending.
        Boards.cell(activity, 8, 8).performClick();
        Boards.cell(activity, 8, 0).performClick();
        // Only now is the pending work run; the count must stay at one turn and the ball at (8,8)
        // must not have moved.
        Thread.sleep(200);
        LinesHost.idle();

        assertEquals(1, field.activeHighscoreEntry.getTurns());
        assertNotNull(Boards.ball(activity, 8, 8));
        assertFalse(field.isMoving());
    }

    /** path search: a ball that other balls wall off does not move */
    @Test
    public void walledOffBallDoesNotMove() throws Exception {
        // The corner ball at (0,0) is blocked by (0,1) and (1,0).
        Boards.saveGame(Boards.field(new int[] {0, 0, 1}, new int[] {0, 1, 2}, new int[] {1, 0, 3}), new int[] {1, 2, 3}, 0);
        LinesActivity activity = Boards.open();
        Bitmap red = Boards.ball(activity, 0, 0);

        // The turn never changes, so Boards.move runs all 200 polling rounds before returning.
        Boards.move(activity, 0, 0, 5, 5);

        assertSame(red, Boards.ball(activity, 0, 0));
        assertNull(Boards.ball(activity, 5, 5));
        assertEquals(3, Boards.ballsOnField(activity));
        // No turn is counted, so no preview balls are placed: the three balls remain.
        assertEquals(0, Boards.gameField(activity).activeHighscoreEntry.getTurns());
    }

    /** a move that completes a row of five removes it; five balls give 10 points and 5 balls */
    @Test
    public void moveCompletingRowRemovesItAndScores() throws Exception {
        // Four reds at x=0..3 on row y=0. The fifth, at (4,5), completes the row once it is moved
        // to (4,0).
        Boards.saveGame(Boards.field(new int[] {0, 0, 1}, new int[] {1, 0, 1}, new int[] {2, 0, 1}, new int[] {3, 0, 1},
                new int[] {4, 5, 1}), new int[] {2, 3, 4}, 0);
        LinesActivity activity = Boards.open();

        Boards.move(activity, 4, 5, 4, 0);

        // All five go and no preview balls appear after a move that removed a line.
        assertEquals(0, Boards.ballsOnField(activity));
        HighscoreEntry entry = Boards.gameField(activity).activeHighscoreEntry;
        assertEquals(10, entry.getPoints());
        assertEquals(5, entry.getBalls());
        assertEquals("10", score(activity));
    }

    /** lines in the column and both diagonals count too; four in a row are not enough */
    @Test
    public void linesInEveryDirectionAndTheirLength() throws Exception {
        // With the moved ball at (4,4), these give the column x=4 for y=0..4, the diagonal
        // (0,0)-(4,4) and the anti-diagonal (0,8)-(4,4). The last entry gives only four in a
        // column.
        int[][][] lines = {
                {{4, 0}, {4, 1}, {4, 2}, {4, 3}},
                {{0, 0}, {1, 1}, {2, 2}, {3, 3}},
                {{0, 8}, {1, 7}, {2, 6}, {3, 5}},
                {{4, 1}, {4, 2}, {4, 3}},
        };
        for (int[][] line : lines) {
            // The red ball to move sits at (8,0), off every line.
            int[][] cells = Boards.field(new int[] {8, 0, 1});
            for (int[] ball : line) {
                cells[ball[0]][ball[1]] = 1;
            }
            Boards.saveGame(cells, new int[] {2, 3, 4}, 0);
            LinesActivity activity = Boards.open();

            Boards.move(activity, 8, 0, 4, 4);

            HighscoreEntry entry = Boards.gameField(activity).activeHighscoreEntry;
            boolean five = line.length == 4;
            assertEquals(five ? 10 : 0, entry.getPoints());
            assertEquals(five ? 5 : 0, entry.getBalls());
            // Three-ball case: 3 + 1 moved + 3 placed = 7 balls and no points.
            assertEquals(five ? 0 : line.length + 1 + 3, Boards.ballsOnField(activity));
        }
    }

    /** a placed ball that completes a line is removed and scores */
    @Test
    public void placedBallCompletingLineIsRemoved() throws Exception {
        // full field but for (4, 1) and (4, 8); the move from (4, 0) leaves (4, 0) and (4, 8)
        // free, and a red ball on either completes a red row
        int[][] cells = Boards.pattern();
        // Reds at x=0..3 on rows y=0 and y=8. The ball at (4,0) keeps the pattern colour 5, so the
        // move itself completes nothing.
        for (int x = 0; x < 4; x++) {
            cells[x][0] = 1;
            cells[x][8] = 1;
        }
        cells[4][1] = 0;
        cells[4][8] = 0;
        Boards.saveGame(cells, new int[] {1, 2, 3}, 0);
        LinesActivity activity = Boards.open();

        Boards.move(activity, 4, 0, 4, 1);

        // 79 balls to start, one red placed, its row of five removed and the two other preview
        // balls placed: 77.
        assertEquals(81 - 2 + 1 - 5 + 2, Boards.ballsOnField(activity));
        assertEquals(10, Boards.gameField(activity).activeHighscoreEntry.getPoints());
        assertEquals("10", score(activity));
    }

    /** undo puts the ball back, clears the balls placed after the move and hides itself */
    @Test
    public void undoRestoresMoveAndClearsPlacedBalls() throws Exception {
        // A single red ball; after the move there are 4 balls, the red one plus three placed.
        Boards.saveGame(Boards.field(new int[] {0, 0, 1}), new int[] {2, 3, 4}, 0);
        LinesActivity activity = Boards.open();
        Bitmap red = Boards.ball(activity, 0, 0);
        Boards.move(activity, 0, 0, 6, 6);
        View undo = activity.findViewById(R.id.undoButton);
        assertEquals(View.VISIBLE, undo.getVisibility());
        assertEquals(4, Boards.ballsOnField(activity));

        undo.performClick();

        assertSame(red, Boards.ball(activity, 0, 0));
        assertNull(Boards.ball(activity, 6, 6));
        assertEquals(1, Boards.ballsOnField(activity));
        assertEquals(View.INVISIBLE, undo.getVisibility());
    }

    /** restart asks first; yes offers to save a score good enough for the local list, then starts anew */
    @Test
    public void restartAsksThenOffersSaveAndStartsNewGame() throws Exception {
        // A full pattern field with 30 points.
        Boards.saveGame(Boards.pattern(), new int[] {1, 2, 3}, 30);
        LinesActivity activity = Boards.open();

        // Finds the restart button by its text "New".
        Boards.withText(activity.findViewById(R.id.cellTable).getRootView(), "New").performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirmNewGame), shadowOf(confirm).getMessage().toString());
        assertEquals(81, Boards.ballsOnField(activity));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LinesHost.idle();

        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(save.isShowing());
        assertEquals(activity.getString(R.string.doSaveHighscoreQuestion), shadowOf(save).getMessage().toString());
        // The new game has already started under the save dialog: three balls and score 0.
        assertEquals(3, Boards.ballsOnField(activity));
        assertEquals("0", score(activity));
    }

    /** a full field ends the game; the name typed is saved, and the next start reads it back */
    @Test
    public void fullFieldEndsGameAndSavesScore() throws Exception {
        // Only (4,0) is free after the move, so the preview balls fill the field and the game
        // ends.
        LinesActivity activity = Boards.endGame(42);

        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(save);
        assertEquals(activity.getString(R.string.doSaveHighscoreQuestion), shadowOf(save).getMessage().toString());
        assertEquals(3, Boards.ballsOnField(activity));
        ((EditText) save.findViewById(R.id.username_edit)).setText("Alice");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LinesHost.idle();

        // A fresh start reads the storage again; the saved entry must come back with the typed
        // name, the points and one turn.
        Boards.open();
        HighscoreEntry saved = LinesActivity.highscoreStorage.getLocal().get(0);
        assertEquals("Alice", saved.getName());
        assertEquals(42, saved.getPoints());
        assertEquals(1, saved.getTurns());
    }
}
