/*
 * Draws an optional Drawable over an image view, sized to the whole view and kept in step with its
 * state. The drawable comes from the first attribute of the ForegroundImageView styleable in XML,
 * or later from setForeground or setForegroundResource. draw paints it after the image, and the
 * measure and size hooks stretch its bounds to the view. The state, jump and verify overrides let
 * it react to presses and animate like the view's own drawables.
 */
package app.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import inno.messagelocker.R;

/**
 * An ImageView that can show a Drawable on top of the image it's displaying.
 */
public class ForegroundImageView extends AppCompatImageView {
    private Drawable foregroundDrawable;

    public ForegroundImageView(Context context) {
        this(context, null);
    }

    public ForegroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs,  R.styleable.ForegroundImageView);
        // Index 0 is the first attribute in the ForegroundImageView styleable; the array is
        // recycled once it has been read.
        Drawable drawable = array.getDrawable(0);
        if (drawable != null) setForeground(drawable);
        array.recycle();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Painted after super.draw, so it sits above the image and background.
        if (foregroundDrawable != null) foregroundDrawable.draw(canvas);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Pushes the view's pressed or focused state into the foreground so a selector drawable
        // can change with it.
        if (foregroundDrawable != null && foregroundDrawable.isStateful()) foregroundDrawable.setState(getDrawableState());
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (foregroundDrawable != null) foregroundDrawable.jumpToCurrentState();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (foregroundDrawable != null) {
            // Bounds are set to the full measured size so the foreground covers the whole view.
            foregroundDrawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (foregroundDrawable != null) {
            foregroundDrawable.setBounds(0, 0, w, h);
            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepting the foreground here lets its invalidations and scheduled frames reach this
        // view, which animated or stateful drawables need.
        return super.verifyDrawable(who) || (who == foregroundDrawable);
    }

    @Override
    public void setForeground(Drawable foregroundDrawable) {
        // Setting the same drawable again does nothing. Otherwise the old drawable is detached
        // from this view before the new one takes the callback and the current state.
        if (this.foregroundDrawable != foregroundDrawable) {
            if (this.foregroundDrawable != null) {
                this.foregroundDrawable.setCallback(null);
                unscheduleDrawable(this.foregroundDrawable);
            }

            this.foregroundDrawable = foregroundDrawable;

            if (foregroundDrawable != null) {
                foregroundDrawable.setCallback(this);
                if (foregroundDrawable.isStateful()) foregroundDrawable.setState(getDrawableState());
            }

            // A layout pass follows, so onMeasure gives the new drawable its bounds.
            requestLayout();
            invalidate();
        }
    }

    public void setForegroundResource(int resId) {
        // The resource is resolved through the context's resources on each call and passed to
        // setForeground.
        setForeground(getContext().getResources().getDrawable(resId));
    }
}
