package model;

import android.graphics.Bitmap;

/**
 * One row of the layer panel: its number, thumbnail and hidden state.
 */
public class LayerItem {
    private int number;
    private Bitmap bitmap;
    private boolean hidden;

    public int getNumber() { return number; }
    public void setNumber(int number) { this.number = number; }
    /**
     * Writes the same field as setNumber. A layer added after a restore continues the restored
     * numbering.
     */
    public void setId(int id) { this.number = id; }

    public Bitmap getBitmap() { return bitmap; }
    public void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; }
    /**
     * Same field as setBitmap.
     */
    public void setThumbnail(Bitmap bitmap) { this.bitmap = bitmap; }

    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }

    /** The panel is notified by the caller's adapter; nothing to do on the item itself. */
    public void refresh() { }
}
