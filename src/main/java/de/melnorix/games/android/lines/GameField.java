/*
 * Runs a nine-by-nine lines game: the player selects a ball and clicks an empty cell, and if a
 * free path exists the ball walks there step by step. Then any run of five or more same-coloured
 * balls through it is cleared and scored; otherwise three preview balls drop onto random empty
 * cells. GameField keeps the board as an int grid of colour indices in step with a grid of Ball
 * views, plus a HighscoreEntry counting points, cleared balls, turns and play time. A click calls
 * tryMove, which finds the path breadth-first and hands it to a background thread running
 * animateMove; the moving flag blocks clicks until the line check and ball placement, posted back
 * to the UI thread, have run. pauseLines and loadGameState save and restore board, previews and
 * score as JSON in SharedPreferences, and a one-move undo takes back the last move.
 */
package de.melnorix.games.android.lines;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.melnorix.android.jsonmarshaller.JSONMarshaller;
import de.melnorix.android.jsonmarshaller.JSONUnmarshaller;
import de.melnorix.games.android.highscore.storage.HighscoreStorage;
import de.melnorix.games.android.lines.highscore.HighscoreEntry;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.UUID;
import java.util.Vector;

/**
 * game panel is programmatically added to this LinearLayout based on couple pictures
 */
public class GameField extends LinearLayout implements View.OnClickListener, CurrentScoreProvider {

    private static final String LOG_TAG = GameField.class.getName();

    // size of game field in both dimensions
    private static final int FIELD_SIZE = 9;

    // delay between animation steps
    private static final long STEP_DELAY = 200;

    // representation of ball elements on the field
    private int[][] cells;
    /**
     * Scratch grid for tryMove's path search, refilled from cells on every move attempt, so it
     * holds nothing between moves.
     */
    private int[][] bufcells;

    /**
     * One Ball view per cell, indexed [x][y] exactly like cells; each view also carries its own
     * coordinates, which onClick and tryMove read back.
     */
    private Ball[][] ballArray;
    /**
     * The ball the player selected and that is waiting for a destination click; null when nothing
     * is selected.
     */
    private Ball activeBall;
    /**
     * Indexed by colour value 1..6; slot 0 is never assigned and stays null, so indexing with an
     * empty cell's 0 yields null. onLayout replaces the entries with versions scaled to the cell
     * size.
     */
    private Bitmap[] ballBitmaps;

    // we scale bitmaps once !
    private boolean haveScaled = false;

    // titles for score
    private TextView scoreLabel;

    // undo button
    private ImageButton undoButton;

    // score entry of the running game
    HighscoreEntry activeHighscoreEntry;

    /**
     * Receives finished games that score high enough, and is told which entry is the running game.
     */
    private final HighscoreStorage<HighscoreEntry> highscoreStorage;

    private CellTable cellTable;

    // holder of three ball previews
    private Drawable[] previewBallDrawables;
    /**
     * Three views showing the colours that placeNext will drop next, in the same order as
     * previewCells.
     */
    private Ball[] previewBalls;
    /**
     * Colour values 1..6 of the next three balls; placeNext drops previewCells[i] as its i-th
     * ball.
     */
    private int[] previewCells;

    /**
     * Finished game waiting for the save dialog; kept apart from activeHighscoreEntry because
     * newGame replaces that entry while the dialog is still open.
     */
    private HighscoreEntry candidateHighscoreEntry;

    /**
     * Wall-clock mark from which updateGameDuration adds the next slice of play time; reset on
     * resume and after each update so no time is counted twice.
     */
    private long startTime;

    // undo saffolding
    private boolean undoPossible = false;
    /**
     * Cell the moved ball started from, used by performUndo to put it back.
     */
    private Point oldPosition;
    /**
     * Cell the moved ball ended on, emptied again by performUndo.
     */
    private Point newPosition;
    /**
     * Cells filled by the last placeNext, removed by performUndo; tryMove sets it to null before
     * the move and placeNext allocates it fresh.
     */
    private ArrayList<Point> undoableBalls;

    // thread animating move of ball on the field
    private Thread animateMoveThread;

    /**
     * Built once in initGamefield and shown by finishGame; its yes button calls submitHighscore.
     */
    private AlertDialog saveHighscoreDialog;

    /**
     * When false, animateMove skips its per-step sleep so a pending move completes at once;
     * pauseLines relies on this before joining the thread.
     */
    private boolean enableAnimations = true;

    /**
     * Name text field inside the save dialog; its text also serves as the last used player name
     * for new and restored games.
     */
    private TextView nameEntryField;

    /**
     * SharedPreferences key under which pauseLines stores and loadGameState reads the JSON game
     * state.
     */
    public static final String GAME_STATE = "json_state";

    /**
     * Builds the whole panel at once; the board is left empty until loadGameState or newGame fills
     * it.
     */
    public GameField(Context context, final HighscoreStorage<HighscoreEntry> highscoreStorage) {

        super(context);

        this.highscoreStorage = highscoreStorage;
        // The inflated panel's children are stacked top to bottom.
        setOrientation(LinearLayout.VERTICAL);

        initGamefield();
    }


    private void initGamefield() {
        // Inflates the panel layout into this view, then creates the preview views, the 81 cell
        // views and both dialogs; it populates nothing on the board.
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.game_panel, this, true);


        cellTable = findViewById(R.id.cellTable);


        //get ball bitmap for preview
        ballBitmaps = new Bitmap[7];

        // Index 0 is kept null so a colour value of 0 maps to no image, matching cells where 0
        // means empty.
        previewBallDrawables = new Drawable[7];

        previewBallDrawables[0] = null;
        previewBallDrawables[1] = getResources().getDrawable(R.drawable.red);
        previewBallDrawables[2] = getResources().getDrawable(R.drawable.green);
        previewBallDrawables[3] = getResources().getDrawable(R.drawable.blue);
        previewBallDrawables[4] = getResources().getDrawable(R.drawable.cyan);
        previewBallDrawables[5] = getResources().getDrawable(R.drawable.magenta);
        previewBallDrawables[6] = getResources().getDrawable(R.drawable.yellow);

        // Raw bitmaps taken from the drawables; they are scaled later in onLayout once the cell
        // size is known.
        ballBitmaps[1] = ((BitmapDrawable) previewBallDrawables[1]).getBitmap();
        ballBitmaps[2] = ((BitmapDrawable) previewBallDrawables[2]).getBitmap();
        ballBitmaps[3] = ((BitmapDrawable) previewBallDrawables[3]).getBitmap();
        ballBitmaps[4] = ((BitmapDrawable) previewBallDrawables[4]).getBitmap();
        ballBitmaps[5] = ((BitmapDrawable) previewBallDrawables[5]).getBitmap();
        ballBitmaps[6] = ((BitmapDrawable) previewBallDrawables[6]).getBitmap();


        // allocate previews
        previewBalls = new Ball[3];

        // Preview views take coordinates 0,0 and get no click listener, so clicks on them never
        // reach the game logic.
        previewBalls[0] = new Ball(getContext(), 0, 0);
        previewBalls[1] = new Ball(getContext(), 0, 0);
        previewBalls[2] = new Ball(getContext(), 0, 0);

        previewCells = new int[3];

        ViewGroup previewGroup = findViewById(R.id.preview);
        // Preview balls wrap their width and fill the preview strip's height, keeping their aspect
        // ratio via adjustViewBounds.
        LinearLayout.LayoutParams ballLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);

        for (Ball ball : previewBalls) {
            ball.setLayoutParams(ballLayoutParams);
            ball.setAdjustViewBounds(true);
            previewGroup.addView(ball);
        }

        // create individual fields' views
        cells = new int[FIELD_SIZE][FIELD_SIZE];
        // Allocated once here and reused by every tryMove call.
        bufcells = new int[FIELD_SIZE][FIELD_SIZE];
        ballArray = new Ball[FIELD_SIZE][FIELD_SIZE];

        // Outer index is x and inner is y; each cell view gets this GameField as its click
        // listener, so every board click arrives in onClick.
        for (int i = 0; i < FIELD_SIZE; i++) {
            for (int j = 0; j < FIELD_SIZE; j++) {
                // create new ball
                Ball ball = new Ball(getContext(), i, j);
                //  set listener
                ball.setOnClickListener(this);

                //  add to array
                ballArray[i][j] = ball;
            }
        }
        // assign ball array to cell table

        cellTable.setBalls(ballArray);


        // Text view updated by setScoreLabel with the running points.
        scoreLabel = findViewById(R.id.actualscore);
        // Shown and hidden by setUndo; performUndo is the method that acts on it.
        undoButton = findViewById(R.id.undoButton);

        // prepare highscore saving dialog
        // provide player with name field
        final View nameEntryView = LayoutInflater.from(getContext()).inflate(R.layout.highscore_entry_dialog, null);
        // Inflated without a parent because the dialog becomes its parent through setView.
        nameEntryField = nameEntryView.findViewById(R.id.username_edit);
        saveHighscoreDialog = new AlertDialog.Builder(getContext()).setMessage(R.string.doSaveHighscoreQuestion).setPositiveButton(
                android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Storing happens only on an explicit yes; on no the finished entry is simply
                // dropped.
                submitHighscore();
            }
        }
        ).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // we do nothing
            }
        }).setView(nameEntryView).create();

        // Confirmation asked before abandoning the current game; yes ends it through finishGame,
        // which may still offer the highscore save.
        newGameDialog = new AlertDialog.Builder(getContext()).setMessage(R.string.confirmNewGame).setPositiveButton(
                android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Ends the running game the same way as a full board does, including the highscore
                // check.
                finishGame();
            }
        }
        ).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // we do nothing
            }
        }).create();
    }

    /**
     * Shown from outside this class; it only triggers finishGame on yes.
     */
    AlertDialog newGameDialog;

    /**
     * exit game, saving if apropriate
     */
    private void finishGame() {
        // Stamps duration and finish time and offers the save only when storage reports the points
        // as enough; either way the board is reset by newGame right after, while the dialog keeps
        // a reference to the finished entry through candidateHighscoreEntry.
        if (highscoreStorage.isEnough(activeHighscoreEntry.getPoints())) {
            updateGameDuration();
            Log.d(LOG_TAG, "saving highscore with duration: " + activeHighscoreEntry.getDuration());
            activeHighscoreEntry.setTime(System.currentTimeMillis());
            // will save upon acknowlegment
            candidateHighscoreEntry = activeHighscoreEntry;
            saveHighscoreDialog.show();
        }

        newGame();
    }

    /**
     * update accounting for  elapsed time against current line
     */
    private void updateGameDuration() {
        // Adds the time since startTime and moves startTime to now. Example: duration 60000 ms,
        // startTime 1000, now 31000 gives duration 90000 and startTime 31000, so a second call
        // right away adds almost nothing.
        long currentTime = System.currentTimeMillis();
        activeHighscoreEntry.setDuration(activeHighscoreEntry.getDuration() + (currentTime - startTime));
        startTime = currentTime;    //  mark
        Log.d(LOG_TAG, "save,  duration set to " + activeHighscoreEntry.getDuration());
    }


    /**
     * invoked upon okay from yes/no dialog
     */
    void submitHighscore() {
        // Reads the name typed in the dialog; it is written to the finished entry and also to the
        // now running entry so the next game carries the same name.
        final String playername = nameEntryField.getText().toString();
        candidateHighscoreEntry.setName(playername);
        candidateHighscoreEntry.setTime(System.currentTimeMillis());
        activeHighscoreEntry.setName(playername);
        try {
            //     save to persistent storage
            highscoreStorage.add(candidateHighscoreEntry);
        } catch (Exception e) {
            // A storage failure is only logged; the game continues and the entry is not saved.
            Log.e(getClass().getName(), "error while saving highscore", e);
        }
    }


    /**
     * animate Movement of a particular ball, if any
     * means
     * set prev. pos. to zero - will disappear
     * set new pos. to active ball value - will appear
     * - do endless loop,  perform hit test on (newly appeared) rectangles
     */
    synchronized void animateMove(final Vector track) {
        // Runs on the thread started by tryMove; the track holds cells from the ball to the
        // destination. Each step carries the colour from the first cell to the next, clearing the
        // old cell in cells at once and posting the view changes to the UI thread, then drops the
        // first point. The last remaining point is the destination, where the line check runs.
        // Being synchronized keeps two move animations from interleaving on the shared grids.
        Log.d(LOG_TAG, "animating move");
        final Activity hostActivity = (Activity) getContext();
        // Set before any work so onClick rejects clicks for the whole animation; it is cleared
        // only in the UI runnable at the end.
        setMoving(true);
        if (track == null) {
            return; // no track no animation
        }
        // Stops when one point is left, so a track [(0,0),(0,1),(0,2)] makes two steps: (0,0) to
        // (0,1), then (0,1) to (0,2).
        while (track.size() > 1) {
            final Point point = (Point) track.firstElement();
            track.removeElementAt(0);
            // Colour is read before the cell is cleared, because the same value must appear on the
            // next cell.
            final int state = cells[point.x][point.y];

            hostActivity.runOnUiThread(new Runnable() {
                public void run() {
                    ballArray[point.x][point.y].disappear();
                }
            });
            cells[point.x][point.y] = 0;
            final Point newPoint = (Point) track.firstElement();

            hostActivity.runOnUiThread(new Runnable() {
                public void run() {
                    ballArray[newPoint.x][newPoint.y].appear(ballBitmaps[state]);
                }
            });

            // cells is updated on this thread right away, while the views catch up through the
            // posted runnables.
            cells[newPoint.x][newPoint.y] = state;

            // Skipped when animations are off, so pauseLines can join this thread without waiting
            // STEP_DELAY per step.
            if (isEnableAnimations())
                try {
                    Thread.sleep(STEP_DELAY);
                } catch (Exception ignored) {
                }
        }
        /*
        all ball has been moved  and conditions evaluated
         */
        final Point point = (Point) track.firstElement();
        // Every completed move counts as one turn, whether or not it clears a line.
        activeHighscoreEntry.setTurns(activeHighscoreEntry.getTurns() + 1);

        // Removal and placing new balls touch views and may show dialogs, so they run on the UI
        // thread after the animation. The moving flag is cleared only after them, so no click is
        // accepted before they have run.
        hostActivity.runOnUiThread(new Runnable() {           //     placing must be done on UI thread
            public void run() {
                // A move that clears a line does not drop new balls; only a move without removal
                // calls placeNext.
                if (!handleRemoval(point))
                    placeNext();
                setMoving(false);
            }
        });
    }


    /**
     * check result of move and remove lines if available
     *
     * @param point
     * @return true if lines were removed
     */
    boolean handleRemoval(Point point) {

        // Looks along the four axes through point (horizontal, vertical, both diagonals),
        // collecting on each side the unbroken run of cells holding the same colour. An axis
        // counts only if it gathers at least four such cells besides point itself, i.e. a line of
        // five or more. All qualifying axes are cleared together with point and scored; if none
        // qualify nothing changes and false is returned.
        final Vector entry2remove = new Vector();
        final Vector temp = new Vector();


        // Colour of the ball at point; callers only pass cells that were just filled, so this is a
        // colour 1..6.
        int key = cells[point.x][point.y];

        if (point.x > 0)
            for (int i = point.x - 1; i >= 0; i--) {
                // Left side of the horizontal axis: walks towards x 0 and stops at the first cell
                // of another colour or empty.
                if (key == cells[i][point.y]) {

                    temp.addElement(new Point(i, point.y));
                } else {
                    break;
                }
            }
        if (point.x < FIELD_SIZE - 1)
            for (int i = point.x + 1; i <= FIELD_SIZE - 1; i++) {
                if (key == cells[i][point.y]) {

                    temp.addElement(new Point(i, point.y));
                } else {
                    break;
                }
            }
        // Both sides together must hold four cells. Example: ball at (4,2) with the same colour at
        // (2,2), (3,2), (5,2), (6,2) gives four, so all four are queued; three would be discarded.
        if (temp.size() >= 4) {
            for (Enumeration e = temp.elements(); e.hasMoreElements(); ) {
                entry2remove.addElement(e.nextElement());
            }
        }
        // temp is reused per axis, so it must be emptied before the next axis is counted
        // separately.
        temp.removeAllElements();      //   clear fot next run

        // Vertical axis, same rule as the horizontal one with x fixed.
        if (point.y > 0) {
            for (int i = point.y - 1; i >= 0; i--) {
                if (key == cells[point.x][i]) {

                    temp.addElement(new Point(point.x, i));
                } else {
                    break;
                }
            }
        }

        if (point.y < FIELD_SIZE - 1) {
            for (int i = point.y + 1; i <= FIELD_SIZE - 1; i++) {
                if (key == cells[point.x][i]) {

                    temp.addElement(new Point(point.x, i));
                } else {
                    break;
                }
            }
        }
        if (temp.size() >= 4) {
            for (Enumeration e = temp.elements(); e.hasMoreElements(); ) {
                entry2remove.addElement(e.nextElement());
            }
        }
        temp.removeAllElements();


        // First diagonal: x and y both decrease, then both increase.
        if (point.x > 0 && point.y > 0) {              //  top-left
            int x = point.x - 1;
            int y = point.y - 1;
            while (x >= 0 && y >= 0) {
                if (key == cells[x][y]) {

                    temp.addElement(new Point(x, y));
                } else {
                    break;
                }
                x--;
                y--;
            }
        }

        if (point.x < FIELD_SIZE - 1 && point.y < FIELD_SIZE - 1) {              //  bottom-right
            int x = point.x + 1;
            int y = point.y + 1;
            while (x <= FIELD_SIZE - 1 && y <= FIELD_SIZE - 1) {
                if (key == cells[x][y]) {

                    temp.addElement(new Point(x, y));
                } else {
                    break;
                }
                x++;
                y++;
            }
        }
        if (temp.size() >= 4) {
            for (Enumeration e = temp.elements(); e.hasMoreElements(); ) {
                entry2remove.addElement(e.nextElement());
            }
        }
        temp.removeAllElements();


        // Second diagonal: x falls while y rises, then the reverse.
        if (point.x > 0 && point.y < FIELD_SIZE - 1) {              //  top-right
            int x = point.x - 1;
            int y = point.y + 1;
            while (x >= 0 && y <= FIELD_SIZE - 1) {
                if (key == cells[x][y]) {

                    temp.addElement(new Point(x, y));
                } else {
                    break;
                }
                x--;
                y++;
            }
        }

        if (point.x < FIELD_SIZE - 1 && point.y > 0) {              //  bottom-left
            int x = point.x + 1;
            int y = point.y - 1;
            while (x <= FIELD_SIZE - 1 && y >= 0) {
                if (key == cells[x][y]) {

                    temp.addElement(new Point(x, y));
                } else {
                    break;
                }
                x++;
                y--;
            }
        }

        if (temp.size() >= 4) {
            for (Enumeration e = temp.elements(); e.hasMoreElements(); ) {
                entry2remove.addElement(e.nextElement());
            }
        }
        temp.removeAllElements();      // should be unnecessary, but for just to keep

        // No axis reached five, so the board, score and undo state stay untouched.
        if (entry2remove.size() == 0)
            return false;
        /**
         * got entries, perform removal
         */
        setUndo(false);
        // The queued cells do not include point itself, hence the +1. Example: one line of five
        // queues 4 cells, adding 5 balls and 4+5+1 = 10 points; two crossing lines of five queue
        // 8, adding 9 balls and 14 points.
        activeHighscoreEntry.setBalls(activeHighscoreEntry.getBalls() + entry2remove.size() + 1);                                                                                                                                               // rescore items
        activeHighscoreEntry.setPoints(activeHighscoreEntry.getPoints() + entry2remove.size() + 5 + 1);
        setScoreLabel();

        // point is cleared separately because it was never added to entry2remove.
        ballArray[point.x][point.y].disappear();
        cells[point.x][point.y] = 0;
        // A cell lying on two qualifying axes would be listed once per axis; clearing it twice
        // leaves it empty either way.
        for (Enumeration e = entry2remove.elements(); e.hasMoreElements(); ) {
            Point coords = (Point) e.nextElement();

            ballArray[coords.x][coords.y].disappear();
            cells[coords.x][coords.y] = 0;
        }
        //  perform feedback - for the click on ball that triggered removal
        ballArray[0][0].performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

        return true;
    }


    /**
     * sets or clears undo button logic for enabling/disabling undo bottom
     *
     * @param possible
     */
    private void setUndo(boolean possible) {
        // Keeps the flag, the enabled state and the visibility of the undo button in step; the
        // button is hidden rather than just greyed out.
        undoPossible = possible;
        undoButton.setEnabled(possible);
        undoButton.setVisibility(possible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * score label on main panel
     */
    void setScoreLabel() {
        // Shows the points of the running entry, so it must be called after that entry is replaced
        // or rescored.
        scoreLabel.setText(Long.toString(activeHighscoreEntry.getPoints()));
    }

    /**
     * Generate value for next ball
     */
    void generateNext() {

        // floor(random*6)+1 gives an integer from 1 to 6, a valid colour and an index into
        // previewBallDrawables, where 0 would mean no image.
        previewCells[0] = (int) Math.floor(Math.random() * 6) + 1;
        previewBalls[0].appear(previewBallDrawables[previewCells[0]]);
        previewCells[1] = (int) Math.floor(Math.random() * 6) + 1;
        previewBalls[1].appear(previewBallDrawables[previewCells[1]]);
        previewCells[2] = (int) Math.floor(Math.random() * 6) + 1;
        previewBalls[2].appear(previewBallDrawables[previewCells[2]]);
    }

    /**
     * generate and place next  balls on the cell table, so they can be invalidated by block
     */

    void placeNext() {
        //   place one ball
        undoableBalls = new ArrayList();       // clear undo bufer
        // Drops the three preview colours one by one on random empty cells, recording each in
        // undoableBalls and running the line check on it, then draws new previews. The empty cells
        // are recounted for every ball because earlier drops and removals change them.
        for (int i = 0; i < 3; i++) {

            Vector emptyCells = new Vector();
            for (int j = 0; j < FIELD_SIZE; j++)
                for (int k = 0; k < FIELD_SIZE; k++) {
                    if (cells[j][k] == 0) emptyCells.addElement(new Point(j, k));
                }
            // With fewer than two empty cells the game ends before this ball is placed; finishGame
            // starts a new game, and the return skips generateNext here.
            if (emptyCells.size() < 2) {
                finishGame();
                return;           // no more field available to place ball on, end game
            }
            // choose random position
            final Point point = (Point) emptyCells.elementAt((int) Math.round(Math.random() * (emptyCells.size() - 1)));
            // The random index Math.round(random*(size-1)) lies in 0..size-1; with 10 empty cells
            // it ranges 0..9, the two end indices being drawn about half as often as the others.
            undoableBalls.add(point);
            // The i-th placed ball takes the i-th preview colour, so the previews shown are the
            // colours that actually arrive.
            cells[point.x][point.y] = previewCells[i];
            ballArray[point.x][point.y].appear(ballBitmaps[previewCells[i]]);

            // A dropped ball can complete a line itself; handleRemoval clears it at once and
            // switches undo off.
            if (handleRemoval(point))
                continue;
            //   no lines found, check ball placement
            emptyCells.removeAllElements();
        }
        // New previews are drawn only after all three balls have been placed from the old ones.
        generateNext();
    }


    /**
     * Clears every cell, starts a fresh score entry with a new random UUID and the last typed
     * name, registers it with storage, then draws previews and drops the first three balls.
     */
    void newGame() {

        for (int x = 0; x < FIELD_SIZE; x++)
            for (int y = 0; y < FIELD_SIZE; y++) {
                cells[x][y] = 0;
                ballArray[x][y].disappear();
            }

        // initiate panel
        activeHighscoreEntry = new HighscoreEntry();
        // Play time of the new game is counted from now.
        startTime = System.currentTimeMillis();

        setScoreLabel();
        // bring last used name to the game
        activeHighscoreEntry.setName(nameEntryField.getText().toString());
        // A fresh random UUID per game keeps separate games apart in storage.
        activeHighscoreEntry.setUuid(UUID.randomUUID().toString());
        // Storage is told about the new entry before any ball is placed.
        highscoreStorage.setCurrentScore(activeHighscoreEntry);

        generateNext();
        // generateNext must run first, because placeNext drops the colours held in previewCells.
        placeNext();
        // Called after placeNext because the first drop of a game must not be undoable.
        setUndo(false);
    }

    /**
     * request ball to move to requested destination
     *
     * @param ball
     * @param x
     * @param y
     */
    void tryMove(Ball ball, int x, int y) {

        // Breadth-first search over empty cells from the ball to the destination, moving only
        // horizontally or vertically. Each reached cell is marked with its distance plus one, then
        // the path is traced back from the destination by stepping to neighbours with smaller
        // positive marks. If the destination cannot be reached the method returns with nothing
        // changed; otherwise it enables undo and starts the animation thread.
        final Point destinationPoint = new Point(x, y);
        final Point currentPoint = new Point(ball.getXPosition(), ball.getYPosition());
        // Used first as the search queue, then reused for the traced track handed to animateMove.
        final Vector path = new Vector();

        /**
         * try to draw a way to requested position. to mark, positive values are used. for obstacles negative
         */
        for (int i = 0; i < FIELD_SIZE; i++)
            for (int j = 0; j < FIELD_SIZE; j++) {
                // Ball cells become negative colour values and empty cells 0, so only cells that
                // are still 0 can be entered by the search.
                bufcells[i][j] = -cells[i][j];
            }

        //    start from the current point
        path.addElement(currentPoint);
        // The start is marked 1 rather than 0 so the search never re-enters it and the backtrack
        // can tell it from empty cells.
        bufcells[ball.getXPosition()][ball.getYPosition()] = 1;
        boolean reached = false;

        // Cells are taken from the front and appended at the back, giving breadth-first order, so
        // each mark is the shortest distance plus one.
        while (path.size() > 0) {
            //    pick one
            final Point point = (Point) path.firstElement();
            //    get out of path
            path.removeElementAt(0);
            //       hit destination ?
            if (point.equals(destinationPoint)) {
                //       hit destination
                reached = true;
                break;
            }
            //   free cell ?
            if (point.x > 0 && bufcells[point.x - 1][point.y] == 0) {
                //    add to path
                path.addElement(new Point(point.x - 1, point.y));
                //    mark the fuckier
                bufcells[point.x - 1][point.y] = bufcells[point.x][point.y] + 1;
            }
            // Same test as above for the neighbour at y-1.
            if (point.y > 0 && bufcells[point.x][point.y - 1] == 0) {
                //    add to path
                path.addElement(new Point(point.x, point.y - 1));
                //    mark the fucker
                bufcells[point.x][point.y - 1] = bufcells[point.x][point.y] + 1;
            }
            // Neighbour at x+1.
            if (point.x < FIELD_SIZE - 1 && bufcells[point.x + 1][point.y] == 0) {
                //    add to path
                path.addElement(new Point(point.x + 1, point.y));
                //    mark the fucker
                bufcells[point.x + 1][point.y] = bufcells[point.x][point.y] + 1;
            }
            // Neighbour at y+1.
            if (point.y < FIELD_SIZE - 1 && bufcells[point.x][point.y + 1] == 0) {
                //    add to path
                path.addElement(new Point(point.x, point.y + 1));
                //    mark the fucker
                bufcells[point.x][point.y + 1] = bufcells[point.x][point.y] + 1;
            }
        }
        // Unreachable destination: no feedback and no undo, and the selection was already cleared
        // by onClick.
        if (!reached) return; //  nothing not possible to reach
        //   perform feedback - for the click on ball that triggered feedback
        ball.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        /*
        path seems to be pretty reachable, animate it !
         */
        setUndo(true);              // enable undo button
        // Recorded for performUndo, which moves the ball back from newPosition to oldPosition.
        oldPosition = currentPoint;
        newPosition = destinationPoint;
        // Balls from before this move belong to an earlier turn and are not undoable; placeNext
        // refills the list after this move.
        undoableBalls = null;       //  cannot undo balls placement

        //   trace the track back from destination to the ball

        path.removeAllElements();
        // Example: ball at (0,0), destination (0,2), free cell between: marks are (0,0)=1,
        // (0,1)=2, (0,2)=3, and the backtrack prepends (0,1) then (0,0).
        path.addElement(destinationPoint);
        while (!((Point) path.firstElement()).equals(currentPoint)) {
            final Point point = (Point) path.firstElement();
            // A smaller positive mark on a neighbour is one step closer to the start in
            // breadth-first order, so following it always reaches the start; the positive test
            // skips balls and unvisited cells.
            if (point.x > 0 && bufcells[point.x - 1][point.y] < bufcells[point.x][point.y] && bufcells[point.x - 1][point.y] > 0) {
                //    add to path
                path.insertElementAt(new Point(point.x - 1, point.y), 0);
                continue;
            }
            // Neighbour at y-1, tried only if x-1 did not qualify.
            if (point.y > 0 && bufcells[point.x][point.y - 1] < bufcells[point.x][point.y] && bufcells[point.x][point.y - 1] > 0) {
                //    add to path
                path.insertElementAt(new Point(point.x, point.y - 1), 0);
                continue;
            }
            // Neighbour at x+1.
            if (point.x < FIELD_SIZE - 1 && bufcells[point.x + 1][point.y] < bufcells[point.x][point.y] && bufcells[point.x + 1][point.y] > 0) {
                //    add to path
                path.insertElementAt(new Point(point.x + 1, point.y), 0);
                continue;
            }
            // Last choice, neighbour at y+1; the loop then checks whether the new front is the
            // start.
            if (point.y < FIELD_SIZE - 1 && bufcells[point.x][point.y + 1] < bufcells[point.x][point.y] && bufcells[point.x][point.y + 1] > 0) {
                //    add to path
                path.insertElementAt(new Point(point.x, point.y + 1), 0);
            }
        }

        // The animation runs off the UI thread so the step sleeps do not block the interface.
        animateMoveThread = new Thread() {
            public void run() {
                animateMove(path);
            }
        };
        animateMoveThread.start();
    }


    /**
     * handle click on field including click on ball
     *
     * @param view
     */
    public void onClick(View view) {
        // Handles board cell clicks only: a click on a ball selects it, and a click on an empty
        // cell with a ball selected tries to move that ball there.
        Log.d(LOG_TAG, "click received");

        // Clicks during an animation and its follow-up placement are dropped so cells cannot
        // change under the animation thread.
        if (isMoving()) return;

        if (view instanceof Ball) {
            final Ball currentBall = (Ball) view;
            // A colour above 0 means the clicked cell holds a ball; clicking another ball just
            // switches the selection.
            if (cells[currentBall.getXPosition()][currentBall.getYPosition()] > 0) {
                Log.d(LOG_TAG, "click on ball");
                if (activeBall != null) {
                    activeBall.deactivate();
                }
                currentBall.activate();
                activeBall = currentBall;
            } else {
                //   click on empty field
                if (activeBall != null) {
                    /**
                     *  invoke animator  threadi if possible
                     *  do initial path  logic and set all cells on field to negative value ,
                     */
                    Log.d(LOG_TAG, "starting move");
                    // The selection is cleared before and after the attempt, so a failed move also
                    // leaves nothing selected.
                    activeBall.deactivate();
                    tryMove(activeBall, currentBall.getXPosition(), currentBall.getYPosition());
                    activeBall = null;
                }

            }
        }
    }

    boolean isEnableAnimations() {
        return enableAnimations;
    }

    void setEnableAnimations(boolean enableAnimations) {
        this.enableAnimations = enableAnimations;
    }

    boolean isMoving() {
        return moving;
    }

    void setMoving(boolean moving) {
        this.moving = moving;
    }

    /**
     * Written from the animation thread and from the UI thread and read in onClick; volatile makes
     * each write visible to the other thread.
     */
    private volatile boolean moving;

    /**
     * Saves the game when the host goes to the background. Animations are turned off and the
     * animation thread joined so cells are final before the snapshot; then play time is added and
     * board, previews, score and last name are written as JSON under GAME_STATE.
     */
    void pauseLines(final SharedPreferences prefs) {
        setEnableAnimations(false);
        if (activeBall != null) {
            activeBall.deactivate();
            activeBall = null;
        }

        if (animateMoveThread != null && animateMoveThread.isAlive())
            try {
                animateMoveThread.join();
            } catch (InterruptedException ignored) {
            }

        // Adds the time played up to this pause so it is included in the saved entry.
        updateGameDuration();
        // save game state
        final StateStorage state = new StateStorage();
        state.setCurrentScore(activeHighscoreEntry);
        state.setFieldState(cells);
        state.setPreviewState(previewCells);
        state.setLatestName(nameEntryField.getText().toString());

        SharedPreferences.Editor editor = prefs.edit();
        try {
            StringWriter stringWriter = new StringWriter();
            JSONMarshaller.marshall(new JsonWriter(stringWriter), state);
            editor.putString(GAME_STATE, stringWriter.toString());
            // Write errors from marshalling or committing are only logged, leaving the previous
            // saved state under the key.
            editor.commit();
        } catch (Exception e) {
            Log.e(LOG_TAG, "error while saving game state", e);
        }
    }

    /**
     * resume game state if possible
     */
    void resumeLines() {
        // Re-enables animations turned off by pauseLines and restarts the time mark so time spent
        // paused is not counted.
        setEnableAnimations(true);
        startTime = System.currentTimeMillis();
        Log.d(LOG_TAG, "start time set to:" + startTime);
        Log.d(LOG_TAG, "elapsed time :" + activeHighscoreEntry.getDuration());
        // An undo from before the pause is not offered after resuming.
        setUndo(false);

    }

    /**
     * Restores a game saved by pauseLines, or starts a new one with a welcome message if nothing
     * is stored. A stored state that fails to parse is logged and replaced by a new game.
     */
    public void loadGameState(final SharedPreferences prefs) {
        final String jsonGameState = prefs.getString(GAME_STATE, null);
        if (jsonGameState != null) {
            startTime = System.currentTimeMillis();
            try {
                // Board and previews are taken from the stored state in place of the arrays built
                // in initGamefield.
                final StateStorage state = JSONUnmarshaller.unmarshall(new JsonReader(new StringReader(jsonGameState)), StateStorage.class);
                cells = state.getFieldState();
                previewCells = state.getPreviewState();

                // Each view is given the bitmap for its stored colour; empty cells get the null at
                // index 0.
                for (int x = 0; x < FIELD_SIZE; x++)
                    for (int y = 0; y < FIELD_SIZE; y++)
                        ballArray[x][y].setBitmap(ballBitmaps[cells[x][y]]);
                for (int i = 0; i < previewCells.length; i++) {
                    previewBalls[i].setImageDrawable(previewBallDrawables[previewCells[i]]);
                }
                activeHighscoreEntry = state.getCurrentScore();
                Log.d(LOG_TAG, "loaded game durations:" + activeHighscoreEntry.getDuration());


                // A missing or empty name in the restored entry is filled from the last name
                // typed.
                if (activeHighscoreEntry.getName() == null || "".equals(activeHighscoreEntry.getName()))
                    activeHighscoreEntry.setName(state.getLatestName());

                // A state lacking a UUID is given a fresh one so storage can tell this game apart
                // from others.
                if (activeHighscoreEntry.getUuid() == null) {
                    activeHighscoreEntry.setUuid(UUID.randomUUID().toString());
                }
                if (activeHighscoreEntry != null) {
                    highscoreStorage.setCurrentScore(activeHighscoreEntry);
                }

                // The last typed name is shown again so the save dialog starts with it.
                nameEntryField.setText(state.getLatestName());

            } catch (Exception e) {
                Log.e(LOG_TAG, "error while loading state", e);
                // Falls back to a fresh game so the board is never left half restored.
                newGame();
            }

        } else {
            // start a new game
            //  create empty field
            newGame();
            Toast.makeText(getContext(), R.string.welcome, Toast.LENGTH_LONG).show();
        }
        // Runs on every path, including after a fresh or fallback game.
        setScoreLabel();
    }

    /**
     * Reverses the last move: removes the balls placeNext dropped after it, moves the ball back
     * from newPosition to oldPosition, hides the undo button and draws new previews. It acts only
     * while undoPossible is set, which tryMove turns on and any line removal or new game turns
     * off.
     */
    public void performUndo() {
        if (!undoPossible) return;
        // Null when no balls were dropped after the move.
        if (undoableBalls != null) {
            for (Point point : undoableBalls) {
                cells[point.x][point.y] = 0;
                ballArray[point.x][point.y].disappear();
            }
        }
        // The colour is copied back from the destination before that cell is cleared below.
        cells[oldPosition.x][oldPosition.y] = cells[newPosition.x][newPosition.y];
        ballArray[oldPosition.x][oldPosition.y].appear(ballBitmaps[cells[oldPosition.x][oldPosition.y]]);

        cells[newPosition.x][newPosition.y] = 0;
        ballArray[newPosition.x][newPosition.y].disappear();

        setUndo(false);
        // Fresh random previews are drawn rather than restoring the ones the undone drop used.
        generateNext();
    }

    @Override
    public long getCurrentScore() {
        // Points of the running entry, which is replaced at each new game or restore.
        return activeHighscoreEntry.getPoints();
    }


    /**
     * The cell size is known only after layout, so the ball bitmaps are scaled here on the first
     * pass.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (!haveScaled) {
            // only once, prescake bitmaps
            // get bitmap size from field table, create scaled version on placement ...
            haveScaled = true;
            Log.d(LOG_TAG, "prescaling ball drawables for field:" + cellTable.getCellWidth());
            // Each bitmap is scaled to the cell size minus 4 pixels in each dimension; index 0 is
            // skipped because it is null.
            for (int i = 1; i < ballBitmaps.length; i++)
                ballBitmaps[i] = Bitmap.createScaledBitmap(ballBitmaps[i], cellTable.getCellWidth() - 4, cellTable.getCellHeight() - 4, true);
            // repaint field
            for (int x = 0; x < FIELD_SIZE; x++)
                for (int y = 0; y < FIELD_SIZE; y++)
                    ballArray[x][y].setBitmap(ballBitmaps[cells[x][y]]);
        }
    }

}
