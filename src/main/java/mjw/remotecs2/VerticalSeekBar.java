/*
 * Draws a standard seek bar turned upright, with the minimum at the bottom and the maximum at the
 * top, and handles touches itself. onMeasure, onSizeChanged and onDraw swap width and height and
 * rotate the canvas so the base class lays out a horizontal bar along the view's height.
 * onTouchEvent turns the vertical touch position into progress and reports to changeListener; in
 * stepwise mode a tap off the thumb moves the value one step instead. Dragging and
 * setProgressAndThumb share lastProgress so the listener hears only changed values.
 */
package mjw.remotecs2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class VerticalSeekBar extends AppCompatSeekBar {

    /**
     * If setThumb runs inside the superclass constructor, the value survives, because this field
     * has no initializer to reset it afterwards.
     */
    Drawable thumb;
    /**
     * Kept here instead of in the base class; touch handling and setProgressAndThumb call it
     * directly, so it must be set before either is used.
     */
    private OnSeekBarChangeListener changeListener;
    private boolean stepwise = false;
    private int stepSize = 10;
    /**
     * Last value reported to the listener, so an equal value is not reported twice.
     */
    private int lastProgress = 0;
    /**
     * True from a down on the thumb (or anywhere, when not stepwise) until the matching up or
     * cancel.
     */
    private boolean tracking = false;
    /**
     * Direction of the step applied on release after a down off the thumb.
     */
    private boolean forward = false;
    private Matrix matrix = new Matrix();
    private int pendingProgress = 0;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Drawable getThumbDrawable() {
        return thumb;
    }


    protected void onDraw(Canvas c) {
        c.rotate(-90);
        // Rotating by -90 and shifting by the height maps the base's x onto the view's
        // bottom-to-top axis: x 0 lands at the bottom and x equal to the height at the top.
        c.translate(-getHeight(), 0);

        super.onDraw(c);

    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Measuring with swapped specs and then swapping the result lets the base size a
        // horizontal bar whose length is this view's height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passing the sizes swapped keeps the base's layout in the same rotated frame as
        // onMeasure.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {

            case MotionEvent.ACTION_MOVE:

                if (tracking) {
                    // Touch y runs top to bottom, so it is inverted: max 1000, height 500 and y
                    // 125 give 1000 - 250 = 750. Touches beyond the ends are clamped below.
                    int i = getMax() - (int) (getMax() * event.getY() / getHeight());
                    if (i < 0) i = 0;
                    if (i > getMax()) i = getMax();
                    setProgress(i);
                    if (i != lastProgress) {
                        lastProgress = i;
                        changeListener.onProgressChanged(this, i, true);
                    }
                    // Repeats the base size handling after the new progress so the thumb is laid
                    // out again.
                    onSizeChanged(getWidth(), getHeight(), 0, 0);
                    setPressed(true);
                    setSelected(true);
                }

                break;

            case MotionEvent.ACTION_DOWN:

                // Stepwise control
                if (stepwise) {

                    // Change tracking state
                    Rect bounds = getThumbDrawable().getBounds();
                    float w = getHeight();

                    // Rotate coordinates for test on thumb
                    float[] eventXY = new float[] {event.getX(), event.getY()};
                    // Rotating 90 degrees around (height, 0) gives x = height - y in the base's
                    // frame: height 500 and y 400 give x 100, which is then compared to the thumb
                    // bounds.
                    matrix.setRotate(90, w, 0);
                    matrix.mapPoints(eventXY);
                    float x = eventXY[0]; // Only X relevant

                    // Track only when pressed on thumb exactly, otherwise remember step direction
                    if ((x>=bounds.left) && (x<=bounds.right)) {
                        tracking = true;
                    } else {
                        tracking = false;
                        // x beyond the thumb's right edge means the touch was above the thumb, so
                        // the step goes up.
                        if (x>bounds.right) forward = true; else forward = false;
                    }

                } else tracking = true;

                // Call listeners
                if (tracking) {
                    changeListener.onStartTrackingTouch(this);
                    setPressed(true);
                    setSelected(true);
                }

                break;

            case MotionEvent.ACTION_UP:

                if (tracking) {
                    changeListener.onStopTrackingTouch(this);
                    setPressed(false);
                    setSelected(false);
                } else {
                    // stepSize is treated as a percentage of 1000. For example, 10 gives 100.
                    // setProgressAndThumb clamps the result to 0..max.
                    int step = stepSize * 1000 / 100;
                    if (forward) {
                        pendingProgress = getProgress()+step;
                    } else {
                        pendingProgress = getProgress()-step;
                    }
                    setProgressAndThumb(pendingProgress);
                }

                tracking = false;

                break;

            case MotionEvent.ACTION_CANCEL:
                // Cancel ends tracking without applying any step.
                if (tracking) changeListener.onStopTrackingTouch(this);
                setPressed(false);
                setSelected(false);
                tracking = false;
                break;
        }
        // Every event is consumed while enabled, including actions not handled above.
        return true;
    }

    public synchronized void setMaximum(int maximum) {
        setMax(maximum);
    }

    public synchronized void setProgressAndThumb(int progress) {
        setProgress(progress);
        progress = getProgress(); // as clamped to 0..max
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        if (progress != lastProgress) {
            lastProgress = progress;
            changeListener.onProgressChanged(this, progress, true);
        }
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener onSeekBarChangeListener) {
        this.changeListener = onSeekBarChangeListener;
    }

    /**
     * Enables stepwise mode of vertical seekbar
     * @param enabled Enabled?
     * @param stepSize Stepsize
     */
    public void setStepwise(boolean enabled, int stepSize) {
        this.stepwise = enabled;
        this.stepSize = stepSize;
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb (thumb);
        this.thumb = thumb;
    }
}
