/*
 * Stand-in for the drawing library's canvas (the library is a fork no registry serves), written
 * from its callers only and under the names they use.
 */
package com.raed.drawingview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import k7.c_2;

public class DrawingView extends View {

    public interface OnDrawListener {
        void onDraw();
    }

    private final c_2 brushSettings = new c_2();

    public DrawingView(Context context, int width, int height) {
        super(context);
    }

    public void setOnDrawListener(OnDrawListener listener) { }
    public void setUndoAndRedoEnable(boolean enable) { }
    public c_2 getBrushSettings() { return brushSettings; }
    public void H() { }
    public void z0(float scale, int width, int height) { }

    public int getFrameSize() { return 0; }
    public void setCurrentFrame(int index) { }
    public void f0(int index, int code, boolean hidden) { }
    public void g0(int index, int code, boolean hidden) { }
    public void I() { }
    public void J(int index, int code) { }
    public void U(int index) { }
    public void G0(int index) { }
    public boolean Z(int index) { return true; }
    public int b0(int index) { return 255; }
    public void d0(int index, int alpha) { }
    public void e0(int index, int alpha) { }

    public Bitmap Q(int index) { return null; }
    public Bitmap P(int index) { return null; }
    public Bitmap N(int index, float alpha) { return null; }
    public Bitmap M() { return null; }
    public Bitmap O(float scale, int width, int height, int maxSide) { return null; }
    public void setBackgroundImage(Bitmap bitmap) { }
    public void setBackgroundImagefrImport(Bitmap bitmap) { }
    public void setBackgroundFromDrawable(Bitmap bitmap) { }
    public void x0(Bitmap bitmap, int index) { }
    public void V(int index) { }
    public void r0(Bitmap before, int code, int index) { }
    public void y0(Bitmap upper, int alpha) { }
    public void G() { }

    public boolean Y() { return true; }
    public boolean X() { return true; }
    public int D0() { return 0; }
    public int F0() { return 0; }
    public int k0() { return 0; }
    public int l0() { return 0; }
    public int E0() { return 0; }
    public void C0() { }
    public void j0() { }
    public void m0() { }
    public void n0() { }
    public void A(int index, int type) { }

    public boolean E(int color) { return false; }
    public void setbucketFillColor(int color) { }
    public boolean A0() { return false; }
    public void D(String text, int color) { }
    public void B(Bitmap bitmap) { }
    public void C(boolean on) { }
    public boolean u0() { return false; }
    public boolean v0() { return false; }
    public Bitmap s0() { return null; }
    public Bitmap t0() { return null; }
    public void w0(Bitmap bitmap) { }
    public void S() { }
    public boolean getGridMode() { return false; }
    public void B0(float x, float y, boolean on, float rotation, boolean round, float radius,
                   float centerX, float centerY, int length) { }

    public void a() { }
    public int h0() { return 0; }
    public void c0() { }
}
