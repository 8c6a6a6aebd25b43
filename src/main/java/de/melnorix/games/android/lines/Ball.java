/*
 * An ImageView that stands for one cell of the ball grid. It keeps its grid column and row in its
 * own fields, apart from its on-screen position. It shows a ball by setting a drawable and playing
 * the emerge animation, and empties the cell by clearing the drawable. activate plays the jump
 * animation with haptic feedback, and deactivate stops it.
 */
package de.melnorix.games.android.lines;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class Ball extends ImageView {
    public static final String LOG_TAG = Ball.class.getName();

    /**
     * x position on grid
     */
    private int x;
    /**
     * y postion on grid.
     */
    private int y;


    private Animation emerge;

    private Animation wobble;

    public Ball(final Context context, int x, int y) {
        super(context);
        initDrawables(context);
        // These int overloads store the grid column and row only; they do not move the view the
        // way the inherited float setX/setY do.
        setX(x);
        setY(y);
        setHapticFeedbackEnabled(true);
    }

    public int getXPosition() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getYPosition() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }


    /**
     * Must run before appear or activate, since both start the animations loaded here; the
     * constructor calls it first.
     */
    void initDrawables(Context context) {
        // loads emerge and wobble animations
        emerge = AnimationUtils.loadAnimation(context, R.anim.emerge);
        wobble = AnimationUtils.loadAnimation(context, R.anim.jump);

    }


    void appear(Drawable drawable) {
        setImageDrawable(drawable);
        startAnimation(emerge);
    }

    void appear(Bitmap bitmap) {
        appear(new BitmapDrawable(bitmap));
    }

    void setBitmap(Bitmap bitmap) {
        setImageDrawable(new BitmapDrawable(bitmap));
    }


    void disappear() {
        // A null drawable shows an empty cell while the view itself stays in the grid.
        setImageDrawable(null);
    }

    void activate() {
        startAnimation(wobble);
        // The two flags make the vibration fire even when haptic feedback is switched off for the
        // view or in the system settings.
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

    }

    void deactivate() {
        // Stops a wobble started by activate; nothing else ends it, because the loaded animation
        // is not cleared elsewhere.
        clearAnimation();
    }

    /**
     * Because of the empty override, swapping drawables in appear, setBitmap or disappear does not
     * ask the parent grid for a new layout, so the ball keeps the bounds it was given.
     */
    @Override
    public void requestLayout() {
        // layout requests are deliberately ignored, so method is empty
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d(LOG_TAG, "ball:  requested width:" +
                MeasureSpec.toString(widthMeasureSpec) + " height:" + MeasureSpec.toString(heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.d(LOG_TAG, "selected dimenstions " +
                MeasureSpec.toString(getMeasuredWidth()) + ":" + MeasureSpec.toString(getMeasuredHeight()));
    }

}
