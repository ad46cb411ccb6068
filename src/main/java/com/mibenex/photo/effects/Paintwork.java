/*
 * Custom view that reveals one image through another by finger strokes. strokeBitmap starts as a
 * copy of the background. Each stroke is drawn with a fully transparent DST_IN paint, which clears
 * the stroked area, and onDraw paints the processed or background bitmap underneath so that image
 * shows through the cleared areas. setBackgroundBitmap must run before touch input or the show
 * methods, since it creates strokeBitmap and drawCanvas.
 */
package com.mibenex.photo.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class Paintwork extends View {

    /**
     * Layer that strokes clear; drawCanvas draws into it.
     */
    Bitmap strokeBitmap = null;
    Bitmap processedBitmap = null;
    Bitmap backgroundBitmap = null;
    /**
     * Picks the bitmap onDraw paints under strokeBitmap: processedBitmap when true,
     * backgroundBitmap when false.
     */
    boolean showProcessed = true;
    /**
     * Scratch bitmap rebuilt by each show method, after the previous one is recycled.
     */
    Bitmap compositeBitmap = null;
    Canvas drawCanvas;
    Context context;
    private float lastX;
    private float lastY;
    Paint strokePaint;
    private final Path strokePath;

    public Paintwork(Context context, AttributeSet attrs){
        super(context, attrs);
        this.context = context;
        strokePaint = new Paint();
        // Alpha 0 with DST_IN multiplies the destination by zero alpha, so every stroke makes
        // pixels transparent instead of painting.
        strokePaint.setAlpha(0);
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setFilterBitmap(false);
        strokePaint.setStrokeWidth(dpToPx(25));
        strokePath = new Path();
    }

    /**
     * Moves under 4 px on both axes are skipped. Otherwise the curve uses the last point as its
     * control and ends at the midpoint, which smooths the line: last (10,10) and new (20,10) give
     * quadTo(10,10,15,10).
     */
    private void extendStroke(float x, float y){
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if ((dx >= 4.0F) || (dy >= 4.0F))
        {
            strokePath.quadTo(lastX, lastY, (x + lastX) / 2.0F, (y + lastY) / 2.0F);
            lastX = x;
            lastY = y;
        }
    }

    private void startStroke(float x, float y)
    {
        strokePath.reset();
        strokePath.moveTo(x, y);
        drawCanvas.drawPoint(x, y, strokePaint);
        lastX = x;
        lastY = y;
    }

    /**
     * Ends the path at the last point kept, commits it to strokeBitmap, and resets it so onDraw
     * stops drawing it live.
     */
    private void finishStroke()
    {
        strokePath.lineTo(lastX, lastY);
        drawCanvas.drawPath(strokePath, strokePaint);
        strokePath.reset();
    }

    /**
     * For example, 25 dp on a screen of density 2 gives 50 px.
     */
    public float dpToPx(float dp)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getApplicationContext().getResources().getDisplayMetrics());
    }

    /**
     * Paints the background over the stroke layer, which covers the cleared areas again, and
     * switches the underlay back to processedBitmap.
     */
    public void clearStrokes()
    {
        showProcessed = true;
        drawCanvas.drawBitmap(backgroundBitmap, 0.0F, 0.0F, null);
        invalidate();
    }

    /**
     * Fixes the current look into the stroke layer: processedBitmap with strokeBitmap on top fills
     * the cleared areas with processed pixels. The underlay then switches to backgroundBitmap, so
     * later strokes reveal the background.
     */
    public void showProcessedImage(){
        if (processedBitmap == null){
            return;
        }
        showProcessed = false;

        if ((compositeBitmap != null) && (!compositeBitmap.isRecycled())){
            compositeBitmap.recycle();
            compositeBitmap = null;
        }
        compositeBitmap = Bitmap.createBitmap(backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas compositeCanvas = new Canvas(compositeBitmap);

        compositeCanvas.drawBitmap(processedBitmap, 0.0F, 0.0F, null);
        compositeCanvas.drawBitmap(strokeBitmap,0.0F, 0.0F, null);
        drawCanvas.drawBitmap(compositeBitmap, 0.0F, 0.0F, null);
        invalidate();
    }

    /**
     * Works like showProcessedImage with the roles swapped: cleared areas are filled with
     * background pixels, and the underlay switches to processedBitmap, so later strokes reveal it.
     */
    public void showOriginalImage()
    {
        if (backgroundBitmap == null){
            return;
        }
        showProcessed = true;

        if ((compositeBitmap != null) && (!compositeBitmap.isRecycled()))
        {
            compositeBitmap.recycle();
            compositeBitmap = null;
        }
        compositeBitmap = Bitmap.createBitmap(backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas compositeCanvas = new Canvas(compositeBitmap);
        compositeCanvas.drawBitmap(backgroundBitmap, 0.0F, 0.0F, null);
        compositeCanvas.drawBitmap(strokeBitmap, 0.0F, 0.0F, null);
        drawCanvas.drawBitmap(compositeBitmap, 0.0F, 0.0F, null);
        invalidate();
    }

    /**
     * Paints the underlay, then clears the in-progress path into strokeBitmap, then draws
     * strokeBitmap on top, so a stroke takes effect while the finger is still down.
     */
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (showProcessed)
        {
            if (processedBitmap != null) {
                canvas.drawBitmap(processedBitmap, 0.0F, 0.0F, null);
            }
        }
        else if (backgroundBitmap != null) {
            canvas.drawBitmap(backgroundBitmap, 0.0F, 0.0F, null);
        }
        if (drawCanvas != null) {
            drawCanvas.drawPath(strokePath, strokePaint);
        }
        if (strokeBitmap != null) {
            canvas.drawBitmap(strokeBitmap, 0.0F, 0.0F, null);
        }
    }

    protected void onSizeChanged(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
    {
        super.onSizeChanged(paramInt1, paramInt2, paramInt3, paramInt4);
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();
        // Actions other than down, move and up return without redrawing.
        // startStroke needs drawCanvas, so setBackgroundBitmap must be called before touch input.
        switch (event.getAction())
        {
            default:
                return true;
            case MotionEvent.ACTION_DOWN:
                startStroke(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                extendStroke(x, y);
                break;
            case MotionEvent.ACTION_UP:
                finishStroke();
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Keeps the given bitmap as backgroundBitmap; the new stroke layer and drawCanvas replace any
     * earlier ones.
     */
    public void setBackgroundBitmap(Bitmap bitmap)
    {
        showProcessed = true;
        strokeBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        backgroundBitmap = bitmap;
        drawCanvas = new Canvas(strokeBitmap);
        drawCanvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
    }

    /**
     * The width is in dp and is converted with dpToPx.
     */
    protected void setBrushWidth(int width){
        strokePaint.setStrokeWidth(dpToPx(width));
    }

    /**
     * Recycles the previous processed bitmap before storing the new one, so callers must stop
     * using the old one.
     */
    public void setProcessedBitmap(Bitmap bitmap)
    {
        if ((processedBitmap != null) && (!processedBitmap.isRecycled()))
        {
            processedBitmap.recycle();
            processedBitmap = null;
        }
        processedBitmap = bitmap;
        invalidate();
    }
}
