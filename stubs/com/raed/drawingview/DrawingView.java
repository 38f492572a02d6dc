/*
 * Stand-in for the drawing library's canvas (the library is a fork no registry serves), written
 * from its callers only and under the names they use. It holds the project's layers as bitmaps of
 * the size given to the constructor (index 0 at the bottom), each with an alpha and a visible
 * flag, and draws them fitted into the view. Touches draw with the brush settings, or, by mode,
 * bucket-fill, select, or move and pinch-scale a floating text, image or lifted selection. Undo
 * and redo steps carry the layer index and the caller's operation code (1 add, 3 delete,
 * 4 duplicate, 5 merge, anything else a plain edit), which the activities read to keep their
 * layer list in step. Savers and loaders call in from worker threads: layers and history are
 * guarded by one lock.
 */
package com.raed.drawingview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import k7.c_2;

public class DrawingView extends View {

    public interface OnDrawListener {
        void onDraw();
    }

    private static final int ADD = 0, REMOVE = 1, CONTENT = 2;

    private static class Layer {
        Bitmap bitmap;
        int alpha = 255;
        boolean visible = true;

        Layer(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

    /** An undo or redo step: for CONTENT the pixels to swap back in, for ADD/REMOVE the layer's. */
    private static class Step {
        final int index, code, kind;
        Bitmap pixels;
        int alpha = 255;

        Step(int index, int code, int kind, Bitmap pixels) {
            this.index = index;
            this.code = code;
            this.kind = kind;
            this.pixels = pixels;
        }
    }

    private final Object lock = new Object();
    private final int width, height;
    private final ArrayList<Layer> layers = new ArrayList<>();
    private final ArrayList<Step> undo = new ArrayList<>();
    private final ArrayList<Step> redo = new ArrayList<>();
    private final c_2 brushSettings = new c_2();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int current;
    private int framesDone;
    private boolean historyEnabled = true;
    private OnDrawListener onDrawListener;

    // Project-to-view fit, recomputed when the view's size changes.
    float fitScale = 1f;
    private float fitX, fitY;

    private boolean fillMode, textMode, placing, selectionMode, selectionMove, gridMode;
    private int fillColor = Color.BLACK;
    private RectF selection;
    private float selectX, selectY;

    // Floating text, image or lifted selection, in project px, centred on (floatX, floatY).
    private Bitmap floating, floatBefore;
    private float floatX, floatY, floatScale = 1f, homeX, homeY, homeScale = 1f;
    private float lastX, lastY, pinchStart, scaleStart;
    private long lastTwoFingerDown;

    // Ruler: an edge through (rulerX, rulerY) at rulerAngle, or a circle; view px.
    private boolean ruler, roundRuler, snapping;
    private float rulerX, rulerY, rulerAngle, rulerRadius, rulerCx, rulerCy, rulerBand, snapEdge;

    private Path stroke;
    private Bitmap strokeBefore;

    public DrawingView(Context context, int width, int height) {
        super(context);
        this.width = width;
        this.height = height;
        layers.add(new Layer(blank()));
    }

    public void setOnDrawListener(OnDrawListener listener) {
        onDrawListener = listener;
    }

    public void setUndoAndRedoEnable(boolean enable) {
        historyEnabled = enable;
    }

    public c_2 getBrushSettings() {
        return brushSettings;
    }

    /** Releases the history and floating content; layers stay for a saver still reading them. */
    public void H() {
        synchronized (lock) {
            undo.clear();
            redo.clear();
            floating = floatBefore = strokeBefore = null;
            onDrawListener = null;
        }
    }

    /** The project is fitted into the view's real size (see onSizeChanged); this only redraws. */
    public void z0(float scale, int width, int height) {
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitScale = Math.min(w / (float) width, h / (float) height);
        fitX = (w - width * fitScale) / 2f;
        fitY = (h - height * fitScale) / 2f;
    }

    // ---- layers ----

    public int getFrameSize() {
        synchronized (lock) {
            return layers.size();
        }
    }

    public void setCurrentFrame(int index) {
        synchronized (lock) {
            if (index >= 0 && index < layers.size()) {
                current = index;
            }
        }
        postInvalidate();
    }

    /** Inserts a blank layer (past the end: appended) and selects it; code 0 records nothing. */
    public void f0(int index, int code, boolean hidden) {
        synchronized (lock) {
            if (index < 0 || index > layers.size()) {
                index = layers.size();
            }
            Layer layer = new Layer(blank());
            layer.visible = !hidden;
            layers.add(index, layer);
            current = index;
            if (code != 0) {
                // An imported image's layer (2012) is undone like an added one.
                push(undo, new Step(index, code == 2012 ? 1 : code, ADD, null));
            }
        }
        postInvalidate();
    }

    /** The loaders' insert: as f0, the flag meaning hidden. */
    public void g0(int index, int code, boolean hidden) {
        f0(index, code, hidden);
    }

    /** Removes every layer and the history, and resets the loaded-frames count. */
    public void I() {
        synchronized (lock) {
            layers.clear();
            undo.clear();
            redo.clear();
            current = 0;
            framesDone = 0;
        }
        postInvalidate();
    }

    /** Removes a layer and selects the one below; codes 3 (delete) and 5 (merge) record it. */
    public void J(int index, int code) {
        synchronized (lock) {
            if (index < 0 || index >= layers.size()) {
                return;
            }
            Layer layer = layers.remove(index);
            current = Math.max(0, index - 1);
            if (code != 0) {
                Step step = new Step(index, code, REMOVE, layer.bitmap);
                step.alpha = layer.alpha;
                push(undo, step);
            }
        }
        postInvalidate();
    }

    public void U(int index) {
        setVisible(index, false);
    }

    public void G0(int index) {
        setVisible(index, true);
    }

    private void setVisible(int index, boolean visible) {
        synchronized (lock) {
            Layer layer = layer(index);
            if (layer != null) {
                layer.visible = visible;
            }
        }
        postInvalidate();
    }

    /** Whether the layer is visible; out of range counts as visible. */
    public boolean Z(int index) {
        synchronized (lock) {
            Layer layer = layer(index);
            return layer == null || layer.visible;
        }
    }

    public int b0(int index) {
        synchronized (lock) {
            Layer layer = layer(index);
            return layer == null ? 255 : layer.alpha;
        }
    }

    public void d0(int index, int alpha) {
        synchronized (lock) {
            Layer layer = layer(index);
            if (layer != null) {
                layer.alpha = Math.max(0, Math.min(255, alpha));
            }
        }
        postInvalidate();
    }

    public void e0(int index, int alpha) {
        d0(index, alpha);
    }

    // ---- layer pixels in and out ----

    /** A thumbnail of the layer at a tenth of the project size. */
    public Bitmap Q(int index) {
        synchronized (lock) {
            Layer layer = layer(index);
            return layer == null ? null : Bitmap.createScaledBitmap(layer.bitmap,
                    Math.max(1, width / 10), Math.max(1, height / 10), true);
        }
    }

    /** A copy of the layer's pixels (its alpha is kept apart, see b0). */
    public Bitmap P(int index) {
        synchronized (lock) {
            Layer layer = layer(index);
            return layer == null ? null : copy(layer.bitmap);
        }
    }

    /** As P: callers apply the alpha themselves (d0 after a duplicate, y0 for a merge). */
    public Bitmap N(int index, float alpha) {
        return P(index);
    }

    /** The picture: visible layers at their alpha over white, project size. */
    public Bitmap M() {
        return flatten(width, height);
    }

    /** The picture scaled to width x height. */
    public Bitmap O(float scale, int width, int height, int maxSide) {
        return flatten(Math.max(1, width), Math.max(1, height));
    }

    private Bitmap flatten(int w, int h) {
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.WHITE);
        canvas.scale(w / (float) width, h / (float) height);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        synchronized (lock) {
            for (Layer layer : layers) {
                if (layer.visible) {
                    paint.setAlpha(layer.alpha);
                    canvas.drawBitmap(layer.bitmap, 0, 0, paint);
                }
            }
        }
        return out;
    }

    public void setBackgroundImage(Bitmap bitmap) {
        put(-1, bitmap, false);
    }

    /** The image comes scaled to fit the project and is centred on the current layer. */
    public void setBackgroundImagefrImport(Bitmap bitmap) {
        put(-1, bitmap, true);
    }

    /** A restored layer's saved picture; null leaves the layer blank. */
    public void setBackgroundFromDrawable(Bitmap bitmap) {
        if (bitmap != null) {
            put(-1, bitmap, false);
        }
    }

    /** A template frame, scaled to the layer. */
    public void x0(Bitmap bitmap, int index) {
        put(index, bitmap, false);
    }

    public void V(int index) {
        postInvalidate();
    }

    /** Replaces a layer's pixels (index -1: the current layer) without an undo step. */
    private void put(int index, Bitmap bitmap, boolean centred) {
        synchronized (lock) {
            Layer layer = layer(index < 0 ? current : index);
            if (layer == null || bitmap == null) {
                return;
            }
            layer.bitmap.eraseColor(Color.TRANSPARENT);
            Canvas canvas = new Canvas(layer.bitmap);
            if (centred) {
                canvas.drawBitmap(bitmap, (width - bitmap.getWidth()) / 2f,
                        (height - bitmap.getHeight()) / 2f, bitmapPaint);
            } else {
                canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), bitmapPaint);
            }
        }
        postInvalidate();
    }

    /** Records `before` as the undo pixels of a layer about to change (merge-down's lower layer). */
    public void r0(Bitmap before, int code, int index) {
        synchronized (lock) {
            push(undo, new Step(index, code, CONTENT, copy(before)));
        }
    }

    /** Draws the upper layer of a merge onto the current one at its alpha. */
    public void y0(Bitmap upper, int alpha) {
        synchronized (lock) {
            Layer layer = layer(current);
            if (layer != null && upper != null) {
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                paint.setAlpha(alpha);
                new Canvas(layer.bitmap).drawBitmap(upper, 0, 0, paint);
            }
        }
        postInvalidate();
    }

    /** Clears the current layer, as an undoable edit. */
    public void G() {
        synchronized (lock) {
            Layer layer = layer(current);
            if (layer == null) {
                return;
            }
            edited(copy(layer.bitmap));
            layer.bitmap.eraseColor(Color.TRANSPARENT);
        }
        postInvalidate();
    }

    // ---- history ----

    public boolean Y() {
        synchronized (lock) {
            return undo.isEmpty();
        }
    }

    public boolean X() {
        synchronized (lock) {
            return redo.isEmpty();
        }
    }

    public int D0() {
        synchronized (lock) {
            return undo.isEmpty() ? -1 : top(undo).index;
        }
    }

    public int F0() {
        synchronized (lock) {
            return undo.isEmpty() ? 0 : top(undo).code;
        }
    }

    public int k0() {
        synchronized (lock) {
            return redo.isEmpty() ? -1 : top(redo).index;
        }
    }

    public int l0() {
        synchronized (lock) {
            return redo.isEmpty() ? 0 : top(redo).code;
        }
    }

    public int E0() {
        synchronized (lock) {
            return undo.size();
        }
    }

    /** Undoes the last step and moves it to the redo list. */
    public void C0() {
        move(undo, redo, true);
    }

    /** Redoes the last undone step and moves it back to the undo list. */
    public void j0() {
        move(redo, undo, false);
    }

    /** Drops the last redo step without applying it. */
    public void m0() {
        synchronized (lock) {
            if (!redo.isEmpty()) {
                redo.remove(redo.size() - 1);
            }
        }
    }

    /** Drops the last undo step without applying it. */
    public void n0() {
        synchronized (lock) {
            if (!undo.isEmpty()) {
                undo.remove(undo.size() - 1);
            }
        }
    }

    /** Records on the redo list the adding of a layer that is about to be removed, with its pixels. */
    public void A(int index, int type) {
        synchronized (lock) {
            Layer layer = layer(index);
            if (layer != null) {
                Step step = new Step(index, type, ADD, copy(layer.bitmap));
                step.alpha = layer.alpha;
                push(redo, step);
            }
        }
    }

    /**
     * A content step swaps its pixels with the layer's. Undoing a removal (or redoing an add) puts
     * the saved pixels into the layer the caller has just re-inserted; redoing a removal (or
     * undoing an add) removes the layer, keeping its pixels in the step.
     */
    private void move(ArrayList<Step> from, ArrayList<Step> to, boolean undoing) {
        synchronized (lock) {
            if (from.isEmpty()) {
                return;
            }
            Step step = from.remove(from.size() - 1);
            Layer layer = layer(step.index);
            if (layer != null && step.kind == CONTENT) {
                Bitmap pixels = layer.bitmap;
                layer.bitmap = step.pixels;
                step.pixels = pixels;
            } else if (layer != null && (step.kind == REMOVE) == undoing) {
                if (step.pixels != null) {
                    layer.bitmap = step.pixels;
                    layer.alpha = step.alpha;
                }
                step.pixels = null;
            } else if (layer != null) {
                layers.remove(step.index);
                step.pixels = layer.bitmap;
                step.alpha = layer.alpha;
                current = Math.max(0, step.index - 1);
            }
            to.add(step);
        }
        postInvalidate();
    }

    /** Clears the history after a restore. */
    public void c0() {
        synchronized (lock) {
            undo.clear();
            redo.clear();
        }
        postInvalidate();
    }

    // ---- loaded-frames count (template loading) ----

    public void a() {
        synchronized (lock) {
            framesDone++;
        }
    }

    public int h0() {
        synchronized (lock) {
            return framesDone;
        }
    }

    // ---- tools ----

    /** Toggles bucket fill; returns whether it is on. */
    public boolean E(int color) {
        fillColor = color;
        fillMode = !fillMode;
        return fillMode;
    }

    public void setbucketFillColor(int color) {
        fillColor = color;
    }

    /** Toggles text mode; returns whether it is on. Turning it off commits pending text. */
    public boolean A0() {
        textMode = !textMode;
        if (!textMode) {
            commitFloating();
        }
        return textMode;
    }

    /** Places text on the current layer, to be moved and scaled until text mode ends. */
    public void D(String text, int color) {
        if (text == null || text.isEmpty()) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(Math.min(width, height) / 8f);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(paint.measureText(text)) + 1,
                (int) Math.ceil(metrics.bottom - metrics.top), Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(text, 0, -metrics.top, paint);
        setFloating(bitmap, width / 2f, height / 2f, 1f, null);
    }

    /** Places an image on the current layer, to be moved and scaled until C(false). */
    public void B(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        placing = true;
        setFloating(bitmap, width / 2f, height / 2f, Math.min(1f, Math.min(
                width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight())), null);
    }

    /** C(false) ends image placement and commits the image into the current layer. */
    public void C(boolean on) {
        placing = on;
        if (!on) {
            commitFloating();
        }
    }

    /** Toggles selection mode (a drag marks a rectangle); returns whether it is on. */
    public boolean u0() {
        selectionMode = !selectionMode;
        if (!selectionMode) {
            selection = null;
        }
        invalidate();
        return selectionMode;
    }

    /** Toggles moving the selection: on lifts it off the layer, off commits it. */
    public boolean v0() {
        selectionMove = !selectionMove;
        if (!selectionMove) {
            commitFloating();
            return false;
        }
        synchronized (lock) {
            Layer layer = layer(current);
            Rect rect = selectionRect();
            if (layer != null && rect != null) {
                Bitmap before = copy(layer.bitmap);
                Bitmap lifted = Bitmap.createBitmap(layer.bitmap, rect.left, rect.top, rect.width(), rect.height());
                new Canvas(layer.bitmap).drawRect(rect, clearPaint());
                setFloating(lifted, rect.exactCenterX(), rect.exactCenterY(), 1f, before);
            }
        }
        return true;
    }

    /** A copy of the selected pixels of the current layer, or null without a selection. */
    public Bitmap s0() {
        synchronized (lock) {
            Layer layer = layer(current);
            Rect rect = selectionRect();
            return layer == null || rect == null ? null
                    : Bitmap.createBitmap(layer.bitmap, rect.left, rect.top, rect.width(), rect.height());
        }
    }

    /** As s0, and clears the selection in the layer as an undoable edit. */
    public Bitmap t0() {
        Bitmap cut;
        synchronized (lock) {
            cut = s0();
            if (cut == null) {
                return null;
            }
            Layer layer = layer(current);
            edited(copy(layer.bitmap));
            new Canvas(layer.bitmap).drawRect(selectionRect(), clearPaint());
        }
        finished();
        return cut;
    }

    /** Pastes into the current layer at the selection, or centred, as an undoable edit. */
    public void w0(Bitmap bitmap) {
        synchronized (lock) {
            Layer layer = layer(current);
            if (layer == null || bitmap == null) {
                return;
            }
            edited(copy(layer.bitmap));
            Rect rect = selectionRect();
            new Canvas(layer.bitmap).drawBitmap(bitmap,
                    rect != null ? rect.left : (width - bitmap.getWidth()) / 2f,
                    rect != null ? rect.top : (height - bitmap.getHeight()) / 2f, bitmapPaint);
        }
        finished();
    }

    public void S() {
        gridMode = !gridMode;
        invalidate();
    }

    public boolean getGridMode() {
        return gridMode;
    }

    /**
     * Ruler snapping, in view px: off, a straight ruler whose edge runs from (x, y) at `rotation`
     * degrees (band length / 8 thick), or a round ruler of `radius` around (centerX, centerY).
     */
    public void B0(float x, float y, boolean on, float rotation, boolean round, float radius,
                   float centerX, float centerY, int length) {
        ruler = on;
        roundRuler = round;
        rulerX = x;
        rulerY = y;
        // In landscape the ruler image stands upright at rotation 0, its band right of the edge.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        rulerAngle = (float) Math.toRadians(rotation + (landscape ? 270 : 0));
        rulerBand = length / 8f;
        rulerRadius = radius;
        rulerCx = centerX;
        rulerCy = centerY;
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float[] point = {event.getX(), event.getY()};
        if (textMode || placing || selectionMove) {
            if (floating != null) {
                transformFloating(event, action);
            }
        } else if (selectionMode) {
            select(action, toProject(point));
        } else if (fillMode) {
            if (action == MotionEvent.ACTION_DOWN) {
                float[] p = toProject(point);
                if (fill((int) p[0], (int) p[1])) {
                    finished();
                }
            }
        } else {
            draw(action, toProject(snap(point, action == MotionEvent.ACTION_DOWN)));
        }
        invalidate();
        return true;
    }

    private void draw(int action, float[] p) {
        synchronized (lock) {
            Layer layer = layer(current);
            if (layer == null) {
                return;
            }
            if (action == MotionEvent.ACTION_DOWN) {
                strokeBefore = copy(layer.bitmap);
                stroke = new Path();
                stroke.moveTo(p[0], p[1]);
                stroke.lineTo(p[0] + 0.1f, p[1]);
            } else if (stroke != null) {
                stroke.lineTo(p[0], p[1]);
            } else {
                return;
            }
            // The whole stroke is redrawn over the layer as it was, so opacity does not build up.
            layer.bitmap.eraseColor(Color.TRANSPARENT);
            Canvas canvas = new Canvas(layer.bitmap);
            canvas.drawBitmap(strokeBefore, 0, 0, null);
            canvas.drawPath(stroke, brushPaint(1f));
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                return;
            }
            edited(strokeBefore);
            stroke = null;
            strokeBefore = null;
        }
        finished();
    }

    /** The paint of the current brush, its width times `scale`. */
    Paint brushPaint(float scale) {
        int type = brushSettings.getType();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(type == 2 ? Paint.Cap.SQUARE : Paint.Cap.ROUND);
        float size = Math.max(1f, brushSettings.e() * Math.min(width, height) / 4f) * scale;
        paint.setStrokeWidth(size);
        paint.setColor(brushSettings.c());
        if (type == 4) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else if (type == 3) {
            paint.setMaskFilter(new BlurMaskFilter(size / 2f, BlurMaskFilter.Blur.NORMAL));
        }
        return paint;
    }

    /** Flood-fills the area of the tapped colour in the current layer; false if nothing changed. */
    private boolean fill(int x, int y) {
        synchronized (lock) {
            Layer layer = layer(current);
            if (layer == null || x < 0 || y < 0 || x >= width || y >= height) {
                return false;
            }
            int[] pixels = new int[width * height];
            layer.bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            int target = pixels[y * width + x];
            if (target == fillColor) {
                return false;
            }
            Bitmap before = copy(layer.bitmap);
            // Each pixel is filled as it is pushed, so it is pushed at most once.
            int[] stack = new int[pixels.length];
            int size = 0;
            stack[size++] = y * width + x;
            pixels[y * width + x] = fillColor;
            while (size > 0) {
                int i = stack[--size];
                int[] next = {i % width > 0 ? i - 1 : -1, i % width < width - 1 ? i + 1 : -1, i - width, i + width};
                for (int j : next) {
                    if (j >= 0 && j < pixels.length && pixels[j] == target) {
                        pixels[j] = fillColor;
                        stack[size++] = j;
                    }
                }
            }
            layer.bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            edited(before);
            return true;
        }
    }

    private void select(int action, float[] p) {
        if (action == MotionEvent.ACTION_DOWN) {
            selectX = p[0];
            selectY = p[1];
        }
        RectF rect = new RectF(selectX, selectY, p[0], p[1]);
        rect.sort();
        selection = rect.intersect(0, 0, width, height) && rect.width() >= 1 && rect.height() >= 1
                ? rect : null;
    }

    /** One finger moves, two pinch-scale; a second two-finger tap within 300 ms resets. */
    private void transformFloating(MotionEvent event, int action) {
        float[] p = toProject(new float[]{event.getX(0), event.getY(0)});
        if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2) {
            if (event.getEventTime() - lastTwoFingerDown < 300) {
                floatX = homeX;
                floatY = homeY;
                floatScale = homeScale;
            }
            lastTwoFingerDown = event.getEventTime();
            pinchStart = distance(event);
            scaleStart = floatScale;
        } else if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() >= 2 && pinchStart > 0) {
            floatScale = scaleStart * distance(event) / pinchStart;
        } else if (action == MotionEvent.ACTION_MOVE && pinchStart == 0) {
            floatX += p[0] - lastX;
            floatY += p[1] - lastY;
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            pinchStart = 0;
            int other = event.getActionIndex() == 0 ? 1 : 0;
            p = toProject(new float[]{event.getX(other), event.getY(other)});
        }
        lastX = p[0];
        lastY = p[1];
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    /** Moves a view point onto the ruler when the stroke started near it. */
    private float[] snap(float[] p, boolean down) {
        if (!ruler) {
            return p;
        }
        if (roundRuler) {
            float dx = p[0] - rulerCx, dy = p[1] - rulerCy;
            float d = (float) Math.hypot(dx, dy);
            if (down) {
                snapping = d > 0 && Math.abs(d - rulerRadius) < rulerRadius / 2;
            }
            return snapping && d > 0
                    ? new float[]{rulerCx + dx * rulerRadius / d, rulerCy + dy * rulerRadius / d} : p;
        }
        // The normal into the ruler's band; the stroke keeps to the nearer of its two edges.
        float nx = (float) -Math.sin(rulerAngle), ny = (float) Math.cos(rulerAngle);
        float d = (p[0] - rulerX) * nx + (p[1] - rulerY) * ny;
        if (down) {
            snapping = d > -rulerBand && d < 2 * rulerBand;
            snapEdge = d < rulerBand / 2 ? 0 : rulerBand;
        }
        return snapping ? new float[]{p[0] - (d - snapEdge) * nx, p[1] - (d - snapEdge) * ny} : p;
    }

    private float[] toProject(float[] p) {
        return new float[]{(p[0] - fitX) / fitScale, (p[1] - fitY) / fitScale};
    }

    // ---- display ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(fitX, fitY);
        canvas.scale(fitScale, fitScale);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        synchronized (lock) {
            for (int i = 0; i < layers.size(); i++) {
                Layer layer = layers.get(i);
                if (!layer.visible) {
                    continue;
                }
                paint.setAlpha(layer.alpha);
                canvas.drawBitmap(layer.bitmap, 0, 0, paint);
                if (i == current && floating != null) {
                    drawFloating(canvas, paint);
                }
            }
        }
        Paint lines = new Paint();
        lines.setStyle(Paint.Style.STROKE);
        lines.setColor(Color.GRAY);
        if (gridMode) {
            float step = Math.min(width, height) / 8f;
            for (float x = step; x < width; x += step) canvas.drawLine(x, 0, x, height, lines);
            for (float y = step; y < height; y += step) canvas.drawLine(0, y, width, y, lines);
        }
        if (selection != null && !selectionMove) {
            lines.setPathEffect(new DashPathEffect(new float[]{8, 8}, 0));
            canvas.drawRect(selection, lines);
        }
        canvas.restore();
    }

    private void drawFloating(Canvas canvas, Paint paint) {
        canvas.save();
        canvas.translate(floatX, floatY);
        canvas.scale(floatScale, floatScale);
        canvas.drawBitmap(floating, -floating.getWidth() / 2f, -floating.getHeight() / 2f, paint);
        canvas.restore();
    }

    // ---- helpers ----

    private void setFloating(Bitmap bitmap, float x, float y, float scale, Bitmap before) {
        floating = bitmap;
        floatBefore = before;
        floatX = homeX = x;
        floatY = homeY = y;
        floatScale = homeScale = scale;
        postInvalidate();
    }

    /** Draws the floating text, image or selection into the current layer, as an undoable edit. */
    private void commitFloating() {
        synchronized (lock) {
            Layer layer = layer(current);
            if (floating == null || layer == null) {
                floating = null;
                return;
            }
            edited(floatBefore != null ? floatBefore : copy(layer.bitmap));
            drawFloating(new Canvas(layer.bitmap), bitmapPaint);
            floating = null;
            floatBefore = null;
        }
        finished();
    }

    /** Records an edit of the current layer, given its pixels before; new edits clear redo. */
    private void edited(Bitmap before) {
        push(undo, new Step(current, 0, CONTENT, before));
        redo.clear();
    }

    /** Tells the listener (main thread) that a user edit is finished. */
    private void finished() {
        postInvalidate();
        if (onDrawListener != null) {
            onDrawListener.onDraw();
        }
    }

    private void push(ArrayList<Step> list, Step step) {
        if (historyEnabled) {
            list.add(step);
        }
    }

    private static Step top(ArrayList<Step> list) {
        return list.get(list.size() - 1);
    }

    private Layer layer(int index) {
        return index >= 0 && index < layers.size() ? layers.get(index) : null;
    }

    private Rect selectionRect() {
        if (selection == null) {
            return null;
        }
        Rect rect = new Rect();
        selection.round(rect);
        return rect.intersect(0, 0, width, height) && !rect.isEmpty() ? rect : null;
    }

    private static Paint clearPaint() {
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        return paint;
    }

    private Bitmap blank() {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    private Bitmap copy(Bitmap bitmap) {
        Bitmap out = blank();
        new Canvas(out).drawBitmap(bitmap, null, new Rect(0, 0, width, height), bitmapPaint);
        return out;
    }
}
