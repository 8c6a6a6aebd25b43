/*
 * A ViewGroup that lays out the Ball views as a square grid and draws grid lines in the gaps
 * between them. setBalls fills frames and fieldSize, and onMeasure, onLayout and dispatchDraw all
 * rely on them. onMeasure makes the field square from the smaller side and sizes each ball exactly
 * to one cell. onLayout places the cells and stores cellWidth and cellHeight. dispatchDraw uses
 * those stored sizes to draw the lines over the children.
 */
package de.melnorix.games.android.lines;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class CellTable extends ViewGroup {

    private static final String LOG_TAG = CellTable.class.getName();
    /**
     * The pixel width of the space between cells, and also the stroke width of the lines drawn
     * into that space.
     */
    private static final int GAP = 3;
    public static final int MARGIN = 2;
    private Paint paint;

    /**
     * holds ball views laid out on the grid
     */
    private View[][] frames;
    /**
     * number of cells per side of the field
     */
    private int fieldSize;


    private int cellWidth;
    private int cellHeight;


    private void setupPaint(Context context) {
        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.foreground));
        paint.setStrokeWidth(GAP);

    }

    private CellTable(Context context) {
        super(context);
        setupPaint(context);
    }

    public CellTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupPaint(context);
    }

    public CellTable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupPaint(context);
    }

    /**
     * Must be called before the first measure, because onMeasure walks frames. The array is taken
     * as square, with its length used for both sides. An empty array leaves fieldSize zero, and
     * computeCellSize divides by it.
     */
    public void setBalls(Ball[][] balls) {
        fieldSize = balls.length;
        frames = new View[fieldSize][fieldSize];

        // One LayoutParams instance is shared by every ball.
        final LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // and drop balls onto big grid
        for (int i = 0; i < fieldSize; i++) {
            for (int j = 0; j < fieldSize; j++) {
                final Ball ball = balls[i][j];
                ball.setLayoutParams(lp);
                addView(ball);
                frames[i][j] = ball;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d(LOG_TAG, "field:  requested width:" + MeasureSpec.toString(widthMeasureSpec) + " height:" + MeasureSpec.toString(heightMeasureSpec));
        int size = Integer.MAX_VALUE;
        // Taking the smaller of the two spec sizes makes a square that fits the tighter side; for
        // example, 400 wide and 600 high gives 400x400.
        size = extractCandidateSize(widthMeasureSpec, size);
        size = extractCandidateSize(heightMeasureSpec, size);

        // A size of 0 (for example an UNSPECIFIED spec of size 0) or no limit at all falls back to
        // the default measuring.
        if (size < Integer.MAX_VALUE && size > 0) {
            Log.d(LOG_TAG, "field: setting  size:" + size);
            setMeasuredDimension(size, size);
        } else {
            Log.d(LOG_TAG, "field:  fallback to default");
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        Log.d(LOG_TAG, "selected dimenstions " +
                getMeasuredWidth() + ":" + getMeasuredHeight());

        // measure children with our size
        int childSize = Math.max(0, computeCellSize(size));


        // Every ball is measured EXACTLY at one cell size. The max(0, …) above keeps the size from
        // going negative when there is too little room for gaps and margins.
        int ms = MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY);
        Log.d(LOG_TAG, "child size:" + MeasureSpec.toString(ms));
        for (int i = 0; i < fieldSize; i++) {
            for (int j = 0; j < fieldSize; j++) {
                final View child = frames[i][j];
                measureChild(child, ms, ms);
            }
        }


    }

    /**
     * compute cell size according to available view size
     */
    private int computeCellSize(int size) {
        // With size 400 and fieldSize 9: 400 - 3*10 - 2*2*9 = 334, and integer division by 9 gives
        // 37, so a few pixels are left over.
        return (size - GAP * (fieldSize + 1) - MARGIN * 2 * fieldSize) / fieldSize;
    }

    /**
     * Both branches do the same thing, so the spec mode is ignored and the result is the smaller
     * of the spec size and the size passed in.
     */
    private int extractCandidateSize(int measureSpec, int size) {
        int t = MeasureSpec.getSize(measureSpec);
        if (MeasureSpec.getMode(measureSpec) == MeasureSpec.EXACTLY) {
            if (t < size) {
                size = t;
            }
        } else {
            if (t < size) {
                size = t;
            }
        }
        return size;
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Log.d(LOG_TAG, "layouting cells,  changed: " + changed + " l:" + left + " r:" + right + " t: " + top + " b:" + bottom);
        // Cell sizes are recomputed only when the bounds change. Until the first layout they stay
        // zero, so getCellWidth, getCellHeight and the grid lines depend on layout having run.
        if (changed) {
            // layout all children

            cellWidth = computeCellSize(right - left);
            cellHeight = computeCellSize(bottom - top);
            Log.d(LOG_TAG, "computed cell sizes:" + cellWidth + "x" + cellHeight);

            for (int i = 0; i < fieldSize; i++) {
                // Each cell takes its size plus two margins plus one gap. With cell 37, row 0
                // starts at 0+3+2=5 and row 1 at 41+6+2=49.
                int t = (cellHeight + 2 * MARGIN) * i + (i + 1) * GAP + MARGIN;
                for (int j = 0; j < fieldSize; j++) {
                    final int l = (cellWidth + 2 * MARGIN) * j + (j + 1) * GAP + MARGIN;
                    final View child = frames[i][j];
                    child.layout(l, t, l + cellWidth, t + cellHeight);
                }
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // draw the grid lines after children are drawn

        super.dispatchDraw(canvas);

        // Each line sits in the middle of the gap before row or column i: with cell 37 it is at
        // 44*i + 1.5. The line length spans fieldSize cells plus half a gap.
        final float width = (cellWidth + GAP + 2 * MARGIN) * fieldSize + 0.5f * GAP;
        // Both loops draw ten lines, which bound nine cells per side whatever fieldSize is.
        for (int i = 0; i < 10; i++) {
            float y = (cellHeight + GAP + 2 * MARGIN) * i + 0.5f * GAP;
            canvas.drawLine(0, y, width, y, paint);
        }
        float height = (cellHeight + GAP + 2 * MARGIN) * fieldSize + 0.5f * GAP;
        for (int i = 0; i < 10; i++) {
            float x = (cellWidth + GAP + 2 * MARGIN) * i + 0.5f * GAP;
            canvas.drawLine(x, 0, x, height, paint);
        }


    }


    public int getCellHeight() {
        return cellHeight;
    }

    public int getCellWidth() {
        return cellWidth;
    }

    /**
     * Logs each invalidation, then delegates to the normal repaint request.
     */
    @Override
    public void invalidate() {
        Log.d(LOG_TAG, "cell table invalidates");
        super.invalidate();
    }
}
