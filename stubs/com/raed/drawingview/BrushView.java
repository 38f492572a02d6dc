/*
 * Stand-in for the drawing library's brush preview (the library is a fork no registry serves):
 * shows a stroke in the current brush of the DrawingView it is given, at its on-screen size, and
 * redraws whenever the brush settings change.
 */
package com.raed.drawingview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class BrushView extends View {
    private DrawingView drawingView;

    public BrushView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawingView(DrawingView drawingView) {
        this.drawingView = drawingView;
        drawingView.getBrushSettings().setOnChangeListener(this::postInvalidate);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawingView == null) {
            return;
        }
        Paint paint = drawingView.brushPaint(drawingView.fitScale);
        if (paint.getXfermode() != null) {
            // The eraser is shown as a light grey stroke.
            paint.setXfermode(null);
            paint.setColor(Color.LTGRAY);
        }
        float w = getWidth(), h = getHeight();
        Path path = new Path();
        path.moveTo(w * 0.15f, h * 0.6f);
        path.cubicTo(w * 0.35f, h * 0.1f, w * 0.65f, h * 0.9f, w * 0.85f, h * 0.4f);
        canvas.drawPath(path, paint);
    }
}
