/*
 * Draws a square grid of dots, turns touch events into an ordered list of distinct cell indices,
 * and reports the stroke's progress to a PatternListener. A stroke starts on ACTION_DOWN, which
 * wipes the previous pattern and any pending delayed clear. It adds cells while the finger moves
 * within a radius of their centres, and ends on ACTION_UP. The caller then judges the pattern and
 * may switch to Wrong mode, disable input or schedule a clear; resetPattern undoes all three.
 * onDraw reads the same pattern list and the last touch point, so every change calls invalidate.
 */
package app.priletia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A size x size grid of dots the user joins with one stroke. Cells are numbered row by row from
 * the top left (0..8 on a 3x3 grid), and getPatternString() joins the touched cells in order with
 * "-", e.g. "0-1-2-5-8". The grid fills the view inside its padding, whatever its size.
 */
public class PatternView extends View {

    public enum DisplayMode {
        Correct, // normal colours
        Wrong // path and rings in red
    }

    /**
     * Every method has an empty body, so a listener overrides only the events it needs. On finger
     * lift the view calls onPatternComplete, then onPatternDetected. onPatternCleared follows a
     * clear made by clearPatternDelayed or a cancelled stroke. onPatternCorrect is never called
     * by the view, which does not know the right pattern.
     */
    public interface PatternListener {
        default void onPatternStart() {
        }

        default void onPatternCleared() {
        }

        default void onPatternCellAdded() {
        }

        default void onPatternComplete() {
        }

        default void onPatternDetected() {
        }

        default void onPatternCorrect() {
        }
    }

    /**
     * A no-op listener, so the view can call it without null checks until a real one is set.
     */
    private PatternListener listener = new PatternListener() {
    };
    /**
     * Cell indices in touch order; addCellAt keeps them distinct.
     */
    private final List<Integer> pattern = new ArrayList<>();
    private int size = 3;
    private Bitmap selectedBitmap;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inputEnabled = true;
    private boolean inProgress = false;
    private boolean stealthMode = false;
    private boolean errorStealthMode = false;
    private boolean tactileFeedback = false;
    /**
     * The last touch point, which onDraw uses for the line from the last cell to the finger.
     */
    private float touchX, touchY;

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF cellRect = new RectF();
    // not the view's own queue, which holds posts until the view is attached
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            clearPattern();
            listener.onPatternCleared();
        }
    };

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(Color.WHITE);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(PatternListener listener) {
        this.listener = listener;
    }

    public void setSelectedBitmap(int drawableRes) {
        selectedBitmap = BitmapFactory.decodeResource(getResources(), drawableRes);
        invalidate();
    }

    /**
     * Cell numbers depend on the size, so the pattern is wiped: cell 5 is row 1, column 2 at size
     * 3 but row 1, column 1 at size 4.
     */
    public void setSize(int size) {
        this.size = size;
        resetPattern();
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    public void setInStealthMode(boolean stealth) {
        stealthMode = stealth;
        invalidate();
    }

    public void setInErrorStealthMode(boolean stealth) {
        errorStealthMode = stealth;
        invalidate();
    }

    public void enableInput() {
        inputEnabled = true;
    }

    /**
     * This only stops new touches. The drawn cells stay until a reset or clear, and resetPattern
     * turns input back on.
     */
    public void disableInput() {
        inputEnabled = false;
    }

    /**
     * Empties the grid, goes back to Correct and takes input again.
     */
    public void resetPattern() {
        pattern.clear();
        inProgress = false;
        displayMode = DisplayMode.Correct;
        inputEnabled = true;
        invalidate();
    }

    /**
     * Like resetPattern, and drops a clear still waiting from clearPatternDelayed.
     */
    public void clearPattern() {
        handler.removeCallbacks(clearRunnable);
        resetPattern();
    }

    /**
     * A new call replaces a clear still waiting, so only the latest delay counts. A new
     * ACTION_DOWN cancels it through clearPattern, so it cannot wipe a fresh stroke.
     */
    public void clearPatternDelayed(long ms) {
        handler.removeCallbacks(clearRunnable);
        handler.postDelayed(clearRunnable, ms);
    }

    /**
     * Ends the stroke, leaving the drawn cells on screen.
     */
    public void finishPattern() {
        inProgress = false;
        invalidate();
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    public List<Integer> getPattern() {
        // A copy, so callers cannot change the view's own pattern.
        return new ArrayList<>(pattern);
    }

    public String getPatternString() {
        // An empty pattern gives an empty string.
        StringBuilder builder = new StringBuilder();
        for (int cell : pattern) {
            if (builder.length() > 0) builder.append('-');
            builder.append(cell);
        }
        return builder.toString();
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) size;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) size;
    }

    private float centerX(int cell) {
        // With a 300 px wide view, no padding and size 3, cells are 100 px wide and cell 5 (column
        // 2) is centred at x = 250; centerY gives 150 for its row 1.
        return getPaddingLeft() + cellWidth() * (cell % size + 0.5f);
    }

    private float centerY(int cell) {
        return getPaddingTop() + cellHeight() * (cell / size + 0.5f);
    }

    /**
     * The touched cell has its centre within 0.35 of a cell; a new cell is added once, in order.
     */
    private void addCellAt(float x, float y) {
        // floor is used rather than a cast, so a touch left of or above the grid gives -1 and is
        // rejected. A cast would turn -0.5 into 0 and pick column 0.
        int col = (int) Math.floor((x - getPaddingLeft()) / cellWidth());
        int row = (int) Math.floor((y - getPaddingTop()) / cellHeight());
        if (col < 0 || row < 0 || col >= size || row >= size) return;
        int cell = row * size + col;
        // With 100 px cells the radius is 35 px, so a touch near a cell's corners adds nothing.
        float radius = Math.min(cellWidth(), cellHeight()) * 0.35f;
        if (Math.hypot(x - centerX(cell), y - centerY(cell)) > radius || pattern.contains(cell)) return;
        pattern.add(cell);
        if (tactileFeedback) {
            // This vibrates even when the view's own haptic feedback setting is off.
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        }
        listener.onPatternCellAdded();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed, so after an ACTION_DOWN the view gets no
        // further events of that gesture.
        if (!inputEnabled) return false;
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Starts a fresh stroke by dropping the old cells and any pending delayed clear,
                // without calling onPatternCleared.
                clearPattern();
                inProgress = true;
                listener.onPatternStart();
                addCellAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                if (inProgress) addCellAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                // An UP with no stroke running, e.g. after resetPattern was called during the
                // stroke, reports nothing.
                if (!inProgress) break;
                inProgress = false;
                // a tap that touched no cell is no pattern
                if (!pattern.isEmpty()) {
                    listener.onPatternComplete();
                    listener.onPatternDetected();
                }
                break;
            // A cancelled stroke is dropped entirely and reported as cleared, not complete.
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                listener.onPatternCleared();
                break;
        }
        // Redraws on every event, since the line to the finger follows each move.
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Uses the smaller side of a cell, so dots stay round when the view is not square.
        float cell = Math.min(cellWidth(), cellHeight());
        boolean wrong = displayMode == DisplayMode.Wrong;
        // Stealth hides the path and the touched cells in Correct mode; error stealth does the
        // same in Wrong mode.
        boolean hidden = wrong ? errorStealthMode : stealthMode;
        int pathColor = wrong ? Color.RED : Color.WHITE;

        // the path under the dots
        if (!hidden && !pattern.isEmpty()) {
            pathPaint.setColor(pathColor);
            pathPaint.setAlpha(160);
            pathPaint.setStrokeWidth(cell * 0.06f);
            for (int i = 1; i < pattern.size(); i++) {
                canvas.drawLine(centerX(pattern.get(i - 1)), centerY(pattern.get(i - 1)),
                        centerX(pattern.get(i)), centerY(pattern.get(i)), pathPaint);
            }
            if (inProgress) {
                // The list is not empty here, so the last cell exists.
                int last = pattern.get(pattern.size() - 1);
                canvas.drawLine(centerX(last), centerY(last), touchX, touchY, pathPaint);
            }
        }

        for (int i = 0; i < size * size; i++) {
            float x = centerX(i);
            float y = centerY(i);
            // Hidden and untouched cells are drawn as small plain dots.
            if (hidden || !pattern.contains(i)) {
                canvas.drawCircle(x, y, cell * 0.08f, dotPaint);
                continue;
            }
            float half = cell * 0.25f;
            cellRect.set(x - half, y - half, x + half, y + half);
            if (selectedBitmap != null) {
                // The bitmap is scaled into a square half a cell wide around the centre.
                canvas.drawBitmap(selectedBitmap, null, cellRect, null);
            } else {
                canvas.drawCircle(x, y, half, dotPaint);
            }
            // ring around a touched cell, red when wrong
            pathPaint.setColor(pathColor);
            // The setColor just above also resets the alpha to the colour's own 255, so the ring
            // is opaque even though the path was drawn at 160.
            pathPaint.setStrokeWidth(cell * 0.03f);
            canvas.drawCircle(x, y, half + cell * 0.04f, pathPaint);
        }
    }
}
