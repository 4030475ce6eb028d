/*
 * Draws a scan overlay made of optional black corner brackets, an optional cyan border and an
 * animated scan-line bitmap that slides down the view. onSizeChanged scales the line bitmap to the
 * view width and sets its travel range. Each draw moves the line one hundredth of that range and
 * schedules the next redraw 10 ms later, so the animation keeps itself going until stopScan clears
 * the flag. cornersVisible and frameVisible default to false.
 */
package com.sylara.bshop.qrcode.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.sylara.bshop.R;

public class ScanFrameView extends View {

    /**
     * scanOffset is the current slide distance; bitmapOffset starts the bitmap one bitmap-height
     * above the top; scanRange is the full travel, the view height plus the bitmap height.
     */
    private int scanOffset, bitmapOffset, scanRange, viewWidth, viewHeight;
    private float density, scale;
    private Paint paint;
    private Bitmap scanBitmap;
    private boolean scanning;
    private boolean cornersVisible;
    private boolean frameVisible;
    private Matrix matrix;

    public ScanFrameView(Context context) {
        this(context, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.viewWidth = w;
        this.viewHeight = h;
        if (null == scanBitmap) {
            scale = 1f;
        } else {
            // Example: a 360-px-wide view and a 720x20 bitmap give scale 0.5; with a view height
            // of 600, bitmapOffset is -20 and scanRange is 620.
            scale = 1.0f * w / scanBitmap.getWidth();
            bitmapOffset = -scanBitmap.getHeight();
            scanRange = h - bitmapOffset;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cornersVisible) {
            // 绘制四角
            drawCorners(canvas);
        }

        if (frameVisible) {
            // 绘制边框
            drawFrame(canvas);
        }

        if (scanning) {
            // 绘制扫描线
            drawScanLine(canvas);
        }

        super.onDraw(canvas);
    }

    private void initResources(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The cast expects img_scan to be a bitmap resource; the matrix is created only when a
        // drawable is returned, and drawScanLine checks both.
        BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(R.mipmap.img_scan);
        if (null != drawable) {
            this.scanBitmap = drawable.getBitmap();
            matrix = new Matrix();
        }
    }

    public ScanFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources(context);
    }

    private int scaleDimen(int value) {
        // Converts dp to px, rounding to the nearest pixel; for example, 10 dp at density 2.75
        // gives 27.5 + 0.5, which truncates to 28 px.
        return (int) (value * density + 0.5f);
    }

    private void drawScanLine(Canvas canvas) {
        if (scanBitmap != null && matrix != null) {
            matrix.reset();
            matrix.setScale(scale,scale);
            matrix.postTranslate(0, scanOffset + bitmapOffset);
            canvas.drawBitmap(scanBitmap, matrix, null);
            scanOffset = (scanOffset + scanRange / 100) % scanRange;
            // Requesting the next frame from inside onDraw keeps the animation running; it ends at
            // the first draw where scanning is false.
            postInvalidateDelayed(10, 0, 0, canvas.getWidth(),
                    canvas.getHeight());
        }
    }

    private void drawCorners(Canvas canvas) {
        paint.setColor(Color.BLACK);
        int margin = scaleDimen(0);
        // Each corner is two overlapping bars, one horizontal and one vertical, each 10 dp long
        // and 5 dp thick, forming an L; a margin of 0 puts them flush with the view edges.
        int lineW = scaleDimen(10);
        int lineH = scaleDimen(10 / 2);
        canvas.drawRect(margin, margin, margin + lineW, margin + lineH, paint);
        canvas.drawRect(margin, margin, margin + lineH, margin + lineW, paint);
        canvas.drawRect(viewWidth - margin - lineW, margin, viewWidth - margin, margin + lineH, paint);
        canvas.drawRect(viewWidth - margin - lineH, margin, viewWidth - margin, margin + lineW, paint);
        canvas.drawRect(margin, viewHeight - margin - lineH, margin + lineW, viewHeight - margin, paint);
        canvas.drawRect(margin, viewHeight - margin - lineW, margin + lineH, viewHeight - margin, paint);
        canvas.drawRect(viewWidth - margin - lineW, viewHeight - margin - lineH, viewWidth - margin, viewHeight
                - margin, paint);
        canvas.drawRect(viewWidth - margin - lineH, viewHeight - margin - lineW, viewWidth - margin, viewHeight
                - margin, paint);
    }

    private void drawFrame(Canvas canvas) {
        int frameColor = Color.CYAN;
        paint.setColor(frameColor);
        int margin = scaleDimen(0);
        int lineW = scaleDimen(10/2);
        // Four 5 dp bars run along the top, bottom, left and right edges.
        canvas.drawRect(margin, margin, viewWidth - margin, margin + lineW, paint);
        canvas.drawRect(margin, viewHeight - margin - lineW, viewWidth - margin, viewHeight - margin, paint);
        canvas.drawRect(margin, margin, margin + lineW, viewHeight - margin, paint);
        canvas.drawRect(viewWidth - margin - lineW, margin, viewWidth - margin, viewHeight - margin, paint);
    }

    public void startScan() {
        // Restarts the line at the top and triggers the first draw, which then schedules the rest.
        scanOffset = 0;
        scanning = true;
        invalidate();
    }

    public void stopScan() {
        // No redraw is requested here; the already pending delayed invalidate draws once more
        // without the line.
        scanning = false;
    }
}
