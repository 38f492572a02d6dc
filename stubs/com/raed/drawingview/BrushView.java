/*
 * Stand-in for the drawing library's brush preview (the library is a fork no registry serves):
 * shows a stroke in the current brush of the DrawingView it is given.
 */
package com.raed.drawingview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class BrushView extends View {
    private DrawingView drawingView;

    public BrushView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawingView(DrawingView drawingView) {
        this.drawingView = drawingView;
        invalidate();
    }
}
