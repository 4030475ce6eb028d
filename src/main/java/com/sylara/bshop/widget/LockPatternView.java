/*
 * Records a 3x3 gesture pattern and draws it. A touch adds each cell its path passes through, in
 * the order reached. It reports the start of the gesture, each added cell, and the finished
 * pattern or a cancel to one listener. The same pattern list and selected grid drive both hit
 * testing and drawing. setPattern and setDisplayMode show a given pattern normally, in red, or
 * replayed one cell at a time.
 */
package com.sylara.bshop.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sylara.bshop.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 gesture pattern view: a touch from down to up joins the cells it passes, each once.
 */
public class LockPatternView extends View {
    /** Delay between the cells of an Animate replay. */
    private static final long ANIMATE_STEP_MS = 300;

    /** A cell of the grid. Each cell has one shared instance, so lists of cells compare with equals. */
    public static class Cell {
        /**
         * Indexed [row][column]; the loop maps i to row i / 3 and column i % 3, so i = 5 becomes
         * row 1, column 2.
         */
        private static final Cell[][] CELLS = new Cell[3][3];
        static {
            for (int i = 0; i < 9; i++) {
                CELLS[i / 3][i % 3] = new Cell(i / 3, i % 3);
            }
        }
        final int row;
        final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    /** Correct: normal, Animate: the pattern is replayed cell by cell, Wrong: drawn in red. */
    public enum DisplayMode { Correct, Animate, Wrong }

    public interface OnPatternListener {
        void onPatternStart();
        void onPatternCleared();
        void onPatternCellAdded(List<Cell> pattern);
        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * Always holds the same cells as the true entries of selected; every reset clears both.
     */
    private final List<Cell> pattern = new ArrayList<Cell>();
    private boolean[][] selected = new boolean[3][3];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DisplayMode displayMode = DisplayMode.Correct;
    private OnPatternListener listener;
    private boolean inputEnabled = true;
    private boolean inProgress;
    /**
     * The last touch point, used as the free end of the line that follows the finger.
     */
    private float touchX, touchY;
    /**
     * Start time of the current display mode, used by onDraw to pace the Animate replay.
     */
    private long animateStart;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    /**
     * resetPattern sets the mode to Correct first; setDisplayMode then applies the requested mode.
     * A cell listed twice is appended twice.
     */
    public void setPattern(DisplayMode mode, List<Cell> cells) {
        resetPattern();
        for (Cell cell : cells) {
            pattern.add(cell);
            selected[cell.row][cell.column] = true;
        }
        setDisplayMode(mode);
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        // Restarts the replay clock, so an Animate pattern replays from its first cell.
        animateStart = SystemClock.uptimeMillis();
        invalidate();
    }

    public void clearPattern() {
        resetPattern();
        invalidate();
    }

    public void enableInput() {
        inputEnabled = true;
    }

    public void disableInput() {
        inputEnabled = false;
    }

    /** The cells as digits row * 3 + column in drawing order, e.g. "0124". */
    public static String patternToString(Context context, List<Cell> pattern) {
        StringBuilder sb = new StringBuilder();
        for (Cell cell : pattern) {
            // Cells (0,0), (0,1), (0,2), (1,2) give 0, 1, 2, 5, so the result is "0125".
            sb.append(cell.row * 3 + cell.column);
        }
        return sb.toString();
    }

    private void resetPattern() {
        pattern.clear();
        // A fresh array, so no cell stays marked from the previous gesture.
        selected = new boolean[3][3];
        displayMode = DisplayMode.Correct;
    }

    /** Side of one cell: the grid is the largest square inside the padding. */
    private float cellSize() {
        // For a 300x400 view with no padding this gives min(300, 400) / 3 = 100.
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        // The middle term centres the square grid in the spare width. In a 300x400 view it is 0,
        // so column 1 is at 150. centerY's term is (400 - 300) / 2 = 50, so row 1 is at 50 + 150 =
        // 200.
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - 3 * cellSize()) / 2
                + cellSize() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - 3 * cellSize()) / 2
                + cellSize() * (row + 0.5f);
    }

    /** Adds the cell whose hit circle holds (x, y), if it is not in the pattern yet. */
    private void detectHit(float x, float y) {
        // The hit radius is 0.35 of a cell. Two neighbouring circles span 0.7 of the 1-cell
        // distance between centres, so a point can fall in at most one cell.
        float radius = cellSize() * 0.35f;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                if (!selected[r][c] && Math.hypot(x - centerX(c), y - centerY(r)) <= radius) {
                    selected[r][c] = true;
                    pattern.add(Cell.CELLS[r][c]);
                    if (listener != null) {
                        // The listener gets a copy, so it cannot change the internal list.
                        listener.onPatternCellAdded(new ArrayList<Cell>(pattern));
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on the down event means the rest of that gesture is not delivered here.
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                resetPattern();
                inProgress = true;
                if (listener != null) {
                    listener.onPatternStart();
                }
                detectHit(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // One MOVE event can batch several points. Testing each one catches cells that a
                // fast swipe crosses between events.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    detectHit(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                detectHit(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                inProgress = false;
                // An up with no cells hit sends neither a detected nor a cleared callback.
                if (!pattern.isEmpty() && listener != null) {
                    listener.onPatternDetected(new ArrayList<Cell>(pattern));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                inProgress = false;
                resetPattern();
                if (listener != null) {
                    listener.onPatternCleared();
                }
                break;
            // Other actions, such as extra pointers, are consumed without a redraw and without
            // moving the touch point.
            default:
                return true;
        }
        touchX = event.getX();
        touchY = event.getY();
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = cellSize();
        int shown = pattern.size();
        if (displayMode == DisplayMode.Animate) {
            long elapsed = SystemClock.uptimeMillis() - animateStart;
            // One more cell shows every 300 ms. At 700 ms elapsed, 1 + 700 / 300 = 3 cells show.
            shown = Math.min(shown, 1 + (int) (elapsed / ANIMATE_STEP_MS));
            if (shown < pattern.size()) {
                // Schedules the next redraw at the next step boundary: at 700 ms elapsed that is
                // 300 - 100 = 200 ms later.
                postInvalidateDelayed(ANIMATE_STEP_MS - elapsed % ANIMATE_STEP_MS);
            }
        }
        int highlight = displayMode == DisplayMode.Wrong
                ? getResources().getColor(R.color.color_e846) : Color.WHITE;
        paint.setColor(highlight);
        paint.setStrokeWidth(cell * 0.06f);
        for (int i = 1; i < shown; i++) {
            Cell a = pattern.get(i - 1), b = pattern.get(i);
            canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), paint);
        }
        // While the finger is down, a line joins the last shown cell to the touch point.
        if (inProgress && shown > 0) {
            Cell last = pattern.get(shown - 1);
            canvas.drawLine(centerX(last.column), centerY(last.row), touchX, touchY, paint);
        }
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                // indexOf works because each cell is a single shared instance. A cell is
                // highlighted only once the replay has reached its index.
                int index = pattern.indexOf(Cell.CELLS[r][c]);
                if (index >= 0 && index < shown) {
                    paint.setColor(highlight);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(centerX(c), centerY(r), cell * 0.3f, paint);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(centerX(c), centerY(r), cell * 0.12f, paint);
                } else {
                    paint.setColor(getResources().getColor(R.color.color_cc));
                    canvas.drawCircle(centerX(c), centerY(r), cell * 0.08f, paint);
                }
            }
        }
    }
}
