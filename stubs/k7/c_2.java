/*
 * Stand-in for the drawing library's brush settings, under the names its callers use (the library
 * is a fork no registry serves). i = select the brush type (0..14), e/j = read/set the current
 * type's size (a fraction 0..1), g = set a type's size, h/c = set/read the colour, whose alpha is
 * the opacity. A listener (the brush preview) hears of every change.
 */
package k7;

public class c_2 {
    private final float[] sizes = new float[15];
    private int type = 1;
    private int color = 0xFF000000;
    private Runnable listener;

    public c_2() {
        java.util.Arrays.fill(sizes, 0.1f);
    }

    public void i(int type) {
        if (type >= 0 && type < sizes.length) {
            this.type = type;
            changed();
        }
    }

    public void setOnChangeListener(Runnable listener) {
        this.listener = listener;
    }

    private void changed() {
        if (listener != null) {
            listener.run();
        }
    }

    public int getType() {
        return type;
    }

    public float e() {
        return sizes[type];
    }

    public void j(float size) {
        sizes[type] = size;
        changed();
    }

    public void g(int type, float size) {
        if (type >= 0 && type < sizes.length) {
            sizes[type] = size;
            changed();
        }
    }

    public void h(int color) {
        this.color = color;
        changed();
    }

    public int c() {
        return color;
    }
}
