package model;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * One entry of a template list (JSON "url.large", "timestamp", "name") or of the saved projects
 * (name, slot number, thumbnail uri and bitmap). The timestamp of a template and the slot number of
 * a saved project share one field, as do the image url's names.
 */
public class AnimalImage {
    private String name;
    private String url;
    private String number;
    private Uri uri;
    private Bitmap bitmap;
    /**
     * Counts retries of a failed image load. A frame that never loads ends at 3.
     */
    private int retryCount;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    /**
     * All six url accessors read or write the one field, so setting through any of them replaces
     * what the others return.
     */
    public String getImageUrl() { return url; }
    public String getUrl() { return url; }
    public String getLarge() { return url; }
    public void setImageUrl(String url) { this.url = url; }
    public void setLargeUrl(String url) { this.url = url; }
    public void setLarge(String url) { this.url = url; }

    /**
     * A template's timestamp and a saved project's slot number are the same field and overwrite
     * each other.
     */
    public String getNumber() { return number; }
    public String getTimestamp() { return number; }
    public void setNumber(String number) { this.number = number; }
    public void setTimestamp(String timestamp) { this.number = timestamp; }

    public Uri getImageUri() { return uri; }
    public void setUri(Uri uri) { this.uri = uri; }

    public Bitmap getBitmap() { return bitmap; }
    public void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; }

    public int getRetryCount() { return retryCount; }
    public void incrementRetry() { retryCount++; }
}
