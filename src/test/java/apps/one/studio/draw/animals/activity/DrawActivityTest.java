/*
 * End-to-end Robolectric tests of the drawing screen, driven as a user would: touch events through
 * the window, clicks on toolbar ids, taps on layer rows and popups, and dialog buttons, each
 * followed by draining the main looper. Helpers measure ink by counting non-transparent pixels,
 * reach layer rows through the static layer recycler, and build the intent that a Saved Projects
 * row starts. The tests share static state: the ad-free flag, SharedState's list and recycler,
 * DrawActivity's layer list and the "myfirst" preferences. So tearDown resets the flag and the
 * recycler, and the saved-project tests empty the image list first.
 */
package apps.one.studio.draw.animals.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.larswerkman.holocolorpicker.ValueBar;
import com.raed.drawingview.BrushView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import ads.AdFreePreferenceUtil;
import apps.one.studio.draw.animals.R;
import gallery.SharedState;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import model.LayerItem;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawActivityTest {
    /**
     * The screen under test; start replaces it, and the reopening tests overwrite it with the new
     * activity.
     */
    DrawActivity activity;

    @After
    public void tearDown() {
        // The flag is static and outlives an activity, so a test that turns on ad-free would
        // otherwise change the layer cap and the ad checks of the next test.
        AdFreePreferenceUtil.setAdFree(false);
        // The static recycler would keep pointing at a finished test's fragment view; savedRow
        // reads it after a fresh fragment sets it.
        SharedState.recyclerView = null;
    }

    /**
     * A new project named "Cat", with the canvas size in pixels under the two size extras; the
     * tests mostly use 300 by 400.
     */
    static Intent newProject(int width, int height) {
        return new Intent(RuntimeEnvironment.getApplication(), DrawActivity.class)
                .putExtra("Project_name_input", "Cat")
                .putExtra("Project_size_1", width).putExtra("Project_size_2", height);
    }

    DrawActivity start(Intent intent) {
        // setup runs create, start, resume and visible in that order.
        activity = Robolectric.buildActivity(DrawActivity.class, intent).setup().get();
        // Drains work the screen posted while starting, so that it has run before any assertion.
        idle();
        return activity;
    }

    static void idle() {
        // Runs everything due on the main looper, so the posted effects of clicks and touches land
        // before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        // performClick returns false when no listener is set, so the assert also proves the button
        // is wired.
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    void touch(int action, float x, float y) {
        // A single-pointer event at window coordinates, with down time 0 and no meta state.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        // Dispatched from the decor view, it reaches whatever view is on top at that point, as a
        // real touch would.
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger stroke in screen px, through the window like a user's. */
    void stroke(float x1, float y1, float x2, float y2) {
        // For stroke(100, 200, 200, 250) the events are down at (100, 200), moves at (150, 225)
        // and (200, 250), and up at (200, 250); equal ends give a tap-like stroke.
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        touch(MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
        touch(MotionEvent.ACTION_MOVE, x2, y2);
        touch(MotionEvent.ACTION_UP, x2, y2);
        // Drains only after the up, so the whole gesture reaches the view before the drawing is
        // read.
        idle();
    }

    static int inked(Bitmap bitmap) {
        // Color.TRANSPARENT is 0, so this counts every pixel whose ARGB int is not 0; a fresh
        // layer is all 0, so the result is the number of drawn pixels.
        return count(bitmap, Color.TRANSPARENT);
    }

    /**
     * Compares whole ARGB ints, so a pixel that differs from the background only in alpha still
     * counts; the PNG export is measured against white with it.
     */
    static int count(Bitmap bitmap, int background) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int count = 0;
        for (int pixel : pixels) {
            if (pixel != background) count++;
        }
        return count;
    }

    static View popup() {
        // The content view of the most recent popup window the app showed, such as the brush
        // settings, the layer menu or the main menu.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    static View row(int position, int id) {
        // The holder is null for a row that is not laid out, which would throw on the next line,
        // so callers pass visible positions.
        RecyclerView.ViewHolder holder = DrawActivity.layerRecycler.findViewHolderForAdapterPosition(position);
        return holder.itemView.findViewById(id);
    }

    static LayerItem item(int position) {
        // Casts the list entry to LayerItem to read its number and hidden state.
        return (LayerItem) DrawActivity.layerList.get(position);
    }

    int icon(int id) {
        // The resource id Robolectric recorded when the button's drawable was created, so a test
        // can tell which icon is showing (enabled, disabled, check, menu).
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps a layer row; on the selected row this opens the layer menu. */
    View layerMenu(int position) {
        // The image is the row's tap target; the popup read afterwards is only the layer menu when
        // the row was already selected.
        row(position, R.id.layer_image).performClick();
        idle();
        return popup();
    }

    @Test
    public void newProjectIsFittedAndBringsBackTheSlotsBrush() {
        Context app = RuntimeEnvironment.getApplication();
        // Primes slot 2: "number" is 2, and the brush keys ending in 2 hold pen 5, size 20, red
        // and opacity 40, which the new project should restore.
        app.getSharedPreferences("myfirst", Context.MODE_PRIVATE).edit().putInt("number", 2)
                .putInt("radio_pens2", 5).putInt("brush_size2", 20).putInt("color2", Color.RED)
                .putInt("opacity2", 40).commit();
        start(newProject(300, 400));
        int screenWidth = app.getResources().getDisplayMetrics().widthPixels;
        // The canvas fills the screen width and keeps the 300:400 aspect; on a 320 px wide screen
        // the height is (int) (400 * 320 / 300) = 426.
        assertEquals(screenWidth, activity.drawingView.getLayoutParams().width);
        assertEquals((int) (400 * (float) screenWidth / 300), activity.drawingView.getLayoutParams().height);
        stroke(100, 200, 200, 250);
        assertEquals(300, activity.drawingView.P(0).getWidth());
        assertTrue(inked(activity.drawingView.P(0)) > 0);

        assertEquals(R.id.pencil_2, ((RadioGroup) activity.findViewById(R.id.brushes)).getCheckedRadioButtonId());
        SeekBar size = activity.findViewById(R.id.main_seek);
        // The slider's range depends on the checked brush: 70 here, and 100 for the pen in the
        // next test.
        assertEquals(70, size.getMax());
        assertEquals(20, size.getProgress());
        click(R.id.pencil_2);
        click(R.id.pencil_2);
        // The saved opacity 40 shows again in the popup's slider.
        assertEquals(40, ((SeekBar) popup().findViewById(R.id.opacity_seek)).getProgress());
        // Alpha 102 follows from 40 on a 0 to 100 slider: 255 * 40 / 100 = 102, applied to the
        // saved red.
        assertEquals(Color.argb(102, 255, 0, 0), activity.drawingView.getBrushSettings().c());

        // Without a size the project takes the screen's.
        start(new Intent(app, DrawActivity.class));
        assertEquals(screenWidth, activity.drawingView.P(0).getWidth());
    }

    @Test
    public void brushPopupKeepsInStepWithTheMainGroupAndSlider() {
        start(newProject(300, 400));
        // One click selects the pen and moves the slider's max to 100; a second click on the now
        // checked pen is what opens the popup read below.
        click(R.id.pen);
        SeekBar mainSeek = activity.findViewById(R.id.main_seek);
        assertEquals(100, mainSeek.getMax());
        click(R.id.pen);
        View popup = popup();
        assertTrue(popup.findViewById(R.id.brush_v) instanceof BrushView);
        assertEquals(R.id.pen, ((RadioGroup) popup.findViewById(R.id.brushes)).getCheckedRadioButtonId());

        // Changes in the popup are mirrored back: the main brush group checks the eraser and the
        // main slider follows the size.
        popup.findViewById(R.id.eraser).performClick();
        assertEquals(R.id.eraser, ((RadioGroup) activity.findViewById(R.id.brushes)).getCheckedRadioButtonId());
        ((SeekBar) popup.findViewById(R.id.size_seek)).setProgress(30);
        assertEquals(30, mainSeek.getProgress());
        // The size label in the popup shows the slider value as text.
        assertEquals("30", ((TextView) popup.findViewById(R.id.textView2)).getText().toString());
        ((SeekBar) popup.findViewById(R.id.opacity_seek)).setProgress(50);
        // Opacity 50 gives alpha 127: 255 * 50 / 100 = 127.5, cut to 127.
        assertEquals(127, Color.alpha(activity.drawingView.getBrushSettings().c()));
    }

    @Test
    public void pickingPureBlackGivesAlmostBlack() {
        start(newProject(300, 400));
        // imageButton14 opens the colour picker popup; a value bar at 0 means full black.
        click(R.id.imageButton14);
        ValueBar valueBar = popup().findViewById(R.id.valuebar);
        valueBar.setValue(0f);
        // The screen stores #000001 instead of pure black, in both brushColor and the brush
        // settings.
        assertEquals(Color.parseColor("#000001"), activity.brushColor);
        assertEquals(Color.parseColor("#000001"), activity.drawingView.getBrushSettings().c());
    }

    @Test
    public void layersAreCappedUnlessAdFree() {
        // Ad-free first, so ten more layers fit: the list, the drawing view's frames and the
        // adapter all reach 11, one per layer.
        AdFreePreferenceUtil.setAdFree(true);
        start(newProject(300, 400));
        for (int i = 0; i < 10; i++) click(R.id.plus);
        assertEquals(11, DrawActivity.layerList.size());
        assertEquals(11, activity.drawingView.getFrameSize());
        assertEquals(11, DrawActivity.layerRecycler.getAdapter().getItemCount());

        // With ad-free off, the eleven layers are already at or past the cap, so plus adds
        // nothing, disables itself and shows the toast.
        AdFreePreferenceUtil.setAdFree(false);
        click(R.id.plus);
        assertEquals(11, DrawActivity.layerList.size());
        assertFalse(activity.findViewById(R.id.plus).isEnabled());
        assertEquals("You have reached the maximum number of layers", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hiddenLayerAsksToUnhideOnTouch() {
        start(newProject(300, 400));
        // A second layer, hidden through its row's eye button; the row's icon switches to hide_di.
        click(R.id.plus);
        row(1, R.id.hide).performClick();
        idle();
        assertTrue(item(1).isHidden());
        assertFalse(activity.drawingView.Z(1));
        assertEquals(R.drawable.hide_di, shadowOf(((ImageView) row(1, R.id.hide)).getDrawable()).getCreatedFromResId());

        // Drawing on the hidden layer leaves it blank and opens a dialog asking to unhide.
        stroke(100, 200, 200, 250);
        assertEquals(0, inked(activity.drawingView.P(1)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button only closes the dialog; the layer stays hidden.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        stroke(100, 200, 200, 250);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button unhides the layer, and after it the next stroke inks it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(item(1).isHidden());
        assertTrue(activity.drawingView.Z(1));
        stroke(100, 200, 200, 250);
        assertTrue(inked(activity.drawingView.P(1)) > 0);
    }

    @Test
    public void layerMenuDuplicatesMergesClearsDeletesAndSetsOpacity() {
        start(newProject(300, 400));
        // Each layer's ink is counted before any menu action, so the duplicated and merged layers
        // can be compared exactly.
        stroke(60, 150, 120, 150);
        int bottomInk = inked(activity.drawingView.P(0));
        click(R.id.plus);
        stroke(60, 300, 120, 300);
        int topInk = inked(activity.drawingView.P(1));

        ((SeekBar) layerMenu(1).findViewById(R.id.SeekBar)).setProgress(50);
        // 50 on this slider ends at 128, where the brush path ends at 127 for the same 50.
        assertEquals(128, activity.drawingView.b0(1));
        layerMenu(1).findViewById(R.id.line1).performClick();
        idle();
        // The copy lands above the original at position 2, becomes selected and keeps both its ink
        // and its opacity.
        assertEquals(3, DrawActivity.layerList.size());
        assertEquals(2, activity.layerAdapter.selectedPosition);
        assertEquals(topInk, inked(activity.drawingView.P(2)));
        assertEquals(128, activity.drawingView.b0(2));

        layerMenu(2).findViewById(R.id.line4).performClick();
        idle();
        assertEquals(2, DrawActivity.layerList.size());
        // Deleting the selected top layer moves the selection down to position 1.
        assertEquals(1, activity.layerAdapter.selectedPosition);
        layerMenu(1).findViewById(R.id.line2).performClick();
        idle();
        assertEquals(1, DrawActivity.layerList.size());
        assertEquals(1, activity.drawingView.getFrameSize());
        // The pixel counts add exactly because the two strokes, at y 150 and y 300 on the screen,
        // do not overlap.
        assertEquals(bottomInk + topInk, inked(activity.drawingView.P(0)));

        View menu = layerMenu(0);
        // With one layer left, merge and delete are disabled, while clear still empties it.
        assertFalse(menu.findViewById(R.id.line2).isEnabled());
        assertFalse(menu.findViewById(R.id.line4).isEnabled());
        menu.findViewById(R.id.line3).performClick();
        idle();
        assertEquals(0, inked(activity.drawingView.P(0)));
    }

    @Test
    public void undoAndRedoFollowStrokesAndLayerSteps() {
        start(newProject(300, 400));
        stroke(60, 150, 120, 150);
        // A stroke enables undo and leaves redo on its disabled icon.
        assertEquals(R.drawable.ic_action_content_undo, icon(R.id.undo));
        assertEquals(R.drawable.ic_action_content_redo_disabled, icon(R.id.redo));
        click(R.id.undo);
        // Undo empties the layer and swaps both buttons' state and icons; redo brings the ink back
        // and disables itself again.
        assertEquals(0, inked(activity.drawingView.P(0)));
        assertFalse(activity.findViewById(R.id.undo).isEnabled());
        assertEquals(R.drawable.ic_action_content_undo_disabled, icon(R.id.undo));
        assertEquals(R.drawable.ic_action_content_redo, icon(R.id.redo));
        click(R.id.redo);
        assertTrue(inked(activity.drawingView.P(0)) > 0);
        assertFalse(activity.findViewById(R.id.redo).isEnabled());
        assertEquals(R.drawable.ic_action_content_redo_disabled, icon(R.id.redo));

        // Adding a layer and drawing on it are two history steps: two undos remove the stroke and
        // then the layer, and two redos restore both with the same ink.
        click(R.id.plus);
        stroke(60, 300, 120, 300);
        int topInk = inked(activity.drawingView.P(1));
        click(R.id.undo);
        click(R.id.undo);
        assertEquals(1, DrawActivity.layerList.size());
        assertEquals(1, activity.drawingView.getFrameSize());
        click(R.id.redo);
        click(R.id.redo);
        assertEquals(2, DrawActivity.layerList.size());
        assertEquals(topInk, inked(activity.drawingView.P(1)));

        layerMenu(1).findViewById(R.id.line2).performClick();
        idle();
        assertEquals(1, DrawActivity.layerList.size());
        // A merge down is one step: one undo splits it back, with the top layer's ink intact.
        click(R.id.undo);
        assertEquals(2, DrawActivity.layerList.size());
        assertEquals(topInk, inked(activity.drawingView.P(1)));
        click(R.id.redo);
        assertEquals(1, DrawActivity.layerList.size());

        // This tap on row 0 selects it; the returned popup is not used.
        layerMenu(0);
        click(R.id.plus);
        // A delete is undoable too; after redo the drawing view is back to one frame as well.
        layerMenu(1).findViewById(R.id.line4).performClick();
        idle();
        click(R.id.undo);
        assertEquals(2, DrawActivity.layerList.size());
        click(R.id.redo);
        assertEquals(1, DrawActivity.layerList.size());
        assertEquals(1, activity.drawingView.getFrameSize());
    }

    @Test
    public void bucketFillAndText() throws Exception {
        start(newProject(300, 400));
        // Bucket mode tints its button; a tap (a stroke with equal ends) floods the blank 300 by
        // 400 layer, so all 120000 pixels take the brush colour.
        click(R.id.bucket);
        assertNotNull(((ImageView) activity.findViewById(R.id.bucket)).getImageTintList());
        stroke(150, 200, 150, 200);
        assertEquals(300 * 400, inked(activity.drawingView.P(0)));
        assertEquals(activity.brushColor, activity.drawingView.P(0).getPixel(10, 10));
        // A second click leaves bucket mode and removes the tint.
        click(R.id.bucket);
        assertNull(((ImageView) activity.findViewById(R.id.bucket)).getImageTintList());

        click(R.id.plus);
        // Text goes on a fresh second layer; after OK the setting button becomes a check and the
        // pencils row hides until the check places the text.
        click(R.id.text);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText("Hi");
        // A font picked in the dialog previews the text in it.
        SlideshowDialogFragmentTest.pickFont(dialog, 4);
        assertEquals(4, activity.fontIndex);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(R.drawable.ic_check, icon(R.id.setting));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pencils_linear).getVisibility());
        click(R.id.setting);
        assertTrue(inked(activity.drawingView.P(1)) > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pencils_linear).getVisibility());
        // Placing the text also leaves text mode, removing the text button's tint.
        assertNull(((ImageView) activity.findViewById(R.id.text)).getImageTintList());

        // Empty text leaves text mode at once: the next stroke draws.
        click(R.id.plus);
        click(R.id.text);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(((ImageView) activity.findViewById(R.id.text)).getImageTintList());
        stroke(60, 150, 120, 150);
        assertTrue(inked(activity.drawingView.P(2)) > 0);
    }

    /** Runs posted work until a saver's worker has finished and hidden the progress view. */
    void waitForSaver() throws InterruptedException {
        View progress = activity.findViewById(R.id.llProgressBar);
        // Up to 500 rounds of a 10 ms real sleep, about 5 s, for the worker thread, draining the
        // looper each round so what it posts to the main thread runs.
        for (int i = 0; i < 500 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(View.GONE, progress.getVisibility());
    }

    static int topInkRow(Bitmap bitmap) {
        // Scans top down and returns the first row with any non-zero alpha, or -1 when nothing is
        // drawn.
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) return y;
            }
        }
        return -1;
    }

    @Test
    public void importedImageIsPlacedOnANewLayer() throws Exception {
        start(newProject(300, 400));
        // offerImage, from the slideshow tests, gives a uri for the picker result to return.
        Uri uri = SlideshowDialogFragmentTest.offerImage(activity);
        click(R.id.setting);
        // Menu entry line2 starts a picker for a result; answering with the uri adds a layer,
        // selects it, hides the layer panel and shows the check for placement.
        popup().findViewById(R.id.line2).performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        assertEquals(2, DrawActivity.layerList.size());
        assertEquals(R.drawable.ic_check, icon(R.id.setting));
        assertEquals(1, activity.layerAdapter.selectedPosition);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.relative_layers).getVisibility());
        // Confirming places the image (Robolectric decodes it blank); undo takes it off, then the layer.
        click(R.id.setting);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relative_layers).getVisibility());
        click(R.id.undo);
        assertEquals(2, DrawActivity.layerList.size());
        click(R.id.undo);
        assertEquals(1, DrawActivity.layerList.size());
        assertEquals(1, activity.drawingView.getFrameSize());

        // A cancelled pick shows a toast and adds no layer.
        click(R.id.setting);
        popup().findViewById(R.id.line2).performClick();
        idle();
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, new Intent());
        idle();
        assertEquals("Unable to Add Image", ShadowToast.getTextOfLatestToast());
        assertEquals(1, DrawActivity.layerList.size());
    }

    /** One finger held at (x, y) on the view and a second one put down and moved through the given points. */
    static void twoFingers(View view, float x, float y, float[]... second) {
        long time = SystemClock.uptimeMillis();
        // The first finger goes down as a plain ACTION_DOWN; each later event carries both
        // pointers, with the first one fixed at (x, y).
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        for (int i = 0; i < second.length; i++) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = x;
            at[0].y = y;
            at[1].x = second[i][0];
            at[1].y = second[i][1];
            // The first point is a pointer-down for pointer index 1, with the index shifted into
            // the action's high bits; the other points are moves.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_MOVE;
            // Two pointers, no meta or button state, precision 1 on both axes, and zero device,
            // edge flags, source and flags.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
            // The next frame runs the ruler's rotation animation.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The second finger 100 px from (x, y), at the given angles in degrees. */
    static float[][] turn(float x, float y, int... degrees) {
        float[][] points = new float[degrees.length][];
        for (int i = 0; i < degrees.length; i++) {
            // For turn(20, 10, 90, 100) the points are about (20, 110) and (20 + 100 cos 100°, 10
            // + 100 sin 100°) ≈ (2.6, 108.5).
            points[i] = new float[]{x + 100 * (float) Math.cos(Math.toRadians(degrees[i])), y + 100 * (float) Math.sin(Math.toRadians(degrees[i]))};
        }
        return points;
    }

    @Test
    public void gridRulersAndFullscreen() {
        start(newProject(300, 400));
        // imageButton12 toggles grid mode and its icon.
        click(R.id.imageButton12);
        assertTrue(activity.drawingView.getGridMode());
        assertEquals(R.drawable.grid, icon(R.id.imageButton12));
        click(R.id.imageButton12);
        assertFalse(activity.drawingView.getGridMode());

        // imageButton9 shows the ruler panel, and imageButton10 its straight ruler.
        click(R.id.imageButton9);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ruler_view).getVisibility());
        click(R.id.imageButton10);
        View ruler = activity.findViewById(R.id.im_move_zoom_rotate);
        assertEquals(View.VISIBLE, ruler.getVisibility());
        // A stroke begun just above the straight ruler runs along its edge.
        int[] at = new int[2];
        ruler.getLocationInWindow(at);
        int[] canvas = new int[2];
        activity.drawingView.getLocationInWindow(canvas);
        // The stroke starts 10 px above the ruler's top and ends 20 px above it, yet its ink's top
        // row sits at the ruler's top edge.
        stroke(100, at[1] - 10, 200, at[1] - 20);
        Bitmap layer = activity.drawingView.P(0);
        // Window pixels become layer rows by dividing by width / 300, since the 300 px layer is
        // shown across the view's width.
        float scale = activity.drawingView.getWidth() / 300f;
        assertEquals((at[1] - canvas[1]) / scale, topInkRow(layer), 1.5f);
        // Two fingers turning by 10 degrees three times turn the ruler by 30.
        float rotation = ruler.getRotation();
        // The 90° point is the pointer-down and only sets the start angle; the moves to 100, 110
        // and 120 do the turning.
        twoFingers(ruler, 20, 10, turn(20, 10, 90, 100, 110, 120));
        assertEquals(rotation + 30, ruler.getRotation(), 0.5f);
        // imageButton11 switches to the round ruler and hides the straight one.
        click(R.id.imageButton11);
        View round = activity.findViewById(R.id.round_ruler);
        assertEquals(View.VISIBLE, round.getVisibility());
        assertEquals(View.INVISIBLE, ruler.getVisibility());
        // Fingers spread from 100 to 150 px and held there scale the round ruler by 1.5.
        twoFingers(round, 200, 200, new float[]{300, 200}, new float[]{350, 200}, new float[]{350, 200}, new float[]{350, 200});
        assertEquals(1.5f, round.getScaleX(), 0.01f);
        // Turning the ruler panel off also hides the round ruler.
        click(R.id.imageButton9);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.round_ruler).getVisibility());

        // imageButton16 enters fullscreen: the three panels hide and the setting button shows the
        // exit icon, which restores them.
        click(R.id.imageButton16);
        for (int id : new int[]{R.id.relative_layers, R.id.pencils_linear, R.id.scroll}) {
            assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(R.drawable.ic_exit_fullscreen, icon(R.id.setting));
        click(R.id.setting);
        for (int id : new int[]{R.id.relative_layers, R.id.pencils_linear, R.id.scroll}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(R.drawable.menu_lines, icon(R.id.setting));
    }

    @Test
    public void selectionCopiesCutsPastesAndMoves() {
        start(newProject(300, 400));
        stroke(100, 200, 200, 200);
        int ink = inked(activity.drawingView.P(0));
        int top = topInkRow(activity.drawingView.P(0));
        // imageButton13 turns selection on, shows the selection view and changes its icon.
        click(R.id.imageButton13);
        assertEquals(R.drawable.ic_selection, icon(R.id.imageButton13));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.selection_view).getVisibility());
        // The drag marks a rectangle from (90, 180) to (210, 220) around the ink.
        stroke(90, 180, 210, 220);
        // Going by the ink checks, imageButton20 copies (ink unchanged), 21 cuts (layer empty) and
        // 22 pastes (at least the old ink back).
        click(R.id.imageButton20);
        assertEquals(ink, inked(activity.drawingView.P(0)));
        click(R.id.imageButton21);
        assertEquals(0, inked(activity.drawingView.P(0)));
        click(R.id.imageButton22);
        assertTrue(inked(activity.drawingView.P(0)) >= ink);

        // imageButton23 starts moving the selection; a drag 100 px down and then the check commit
        // it, ending selection mode.
        click(R.id.imageButton23);
        assertEquals(R.drawable.ic_check, icon(R.id.setting));
        stroke(150, 200, 150, 300);
        click(R.id.setting);
        // The top ink row must end more than 50 layer rows below where it started.
        assertTrue(topInkRow(activity.drawingView.P(0)) > top + 50);
        assertEquals(R.drawable.ic_selection_off, icon(R.id.imageButton13));
    }

    void saveFromMenu(int line) {
        // Opens the main menu and taps an entry: going by the tests, line3 saves a picture, line4
        // the project and line5 leaves.
        click(R.id.setting);
        popup().findViewById(line).performClick();
        idle();
    }

    @Test
    public void savePictureWritesTheFlattenedPng() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The eighth launch also asks for a review, which Play answers unsuccessfully here.
        app.getSharedPreferences("activity.DrawActivity", Context.MODE_PRIVATE).edit().putInt("counter", 7).commit();
        start(newProject(300, 400));
        // Starting the screen raises the launch counter from 7 to 8.
        assertEquals(8, app.getSharedPreferences("activity.DrawActivity", Context.MODE_PRIVATE).getInt("counter", 0));
        stroke(100, 200, 200, 250);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The probe insert shows the next row id; the saver's own insert is expected to get probe
        // + 1, so the PNG stream is registered for that uri before saving.
        Uri probe = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        shadowOf(activity.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentUris.parseId(probe) + 1), png);
        saveFromMenu(R.id.line3);
        waitForSaver();
        assertEquals("Successfully saved in: Images", ShadowToast.getTextOfLatestToast());
        Bitmap saved = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        assertEquals(300, saved.getWidth());
        // Non-white pixels of the flattened export must match the layer's ink to within 20 pixels.
        assertEquals(inked(activity.drawingView.P(0)), count(saved, Color.WHITE), 20);
        // A write that fails is told as such.
        shadowOf(activity.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentUris.parseId(probe) + 2), new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        });
        saveFromMenu(R.id.line3);
        waitForSaver();
        assertEquals("Could not save", ShadowToast.getTextOfLatestToast());

        // Below Android 10 the storage permission is asked first, and the file goes to Pictures.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            saveFromMenu(R.id.line3);
            String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
            // Request code 1: a denial only shows the toast, and a grant runs the save.
            activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals("Permission denied: Could not save", ShadowToast.getTextOfLatestToast());
            activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
            waitForSaver();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // The granted save is the only file in public Pictures, and it keeps the project's 400 px
        // height.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, files.length);
        try (FileInputStream in = new FileInputStream(files[0])) {
            assertEquals(400, BitmapFactory.decodeStream(in).getHeight());
        }
    }

    @Test
    public void savedProjectIsListedAndReopensWithItsLayers() throws Exception {
        // images is static and shared across tests, so it is emptied first.
        SharedState.images.clear();
        start(newProject(300, 400));
        stroke(100, 200, 200, 250);
        int bottomInk = inked(activity.drawingView.P(0));
        // Three layers: the second at half opacity and the third hidden, so the restore has
        // opacity and hidden state to bring back.
        click(R.id.plus);
        ((SeekBar) layerMenu(1).findViewById(R.id.SeekBar)).setProgress(50);
        click(R.id.plus);
        row(2, R.id.hide).performClick();
        idle();
        saveFromMenu(R.id.line4);
        waitForSaver();
        assertEquals("Project successfully saved", ShadowToast.getTextOfLatestToast());
        assertEquals(1, SharedState.images.size());
        assertEquals("Cat", SharedState.images.get(0).getName());
        assertNotNull(SharedState.images.get(0).getBitmap());
        // Saving the same project again replaces its entry instead of adding one, and the entry
        // keeps slot number 1.
        saveFromMenu(R.id.line4);
        waitForSaver();
        assertEquals(1, SharedState.images.size());
        assertEquals("1", SharedState.images.get(0).getNumber());

        // Reopened from its row in the Saved Projects tab. The restore waits for the main thread,
        // which owns the layer list and canvas (the screen's first layer until then); a worker
        // would have filled them during the pause.
        ActivityController<DrawActivity> reopening = Robolectric.buildActivity(DrawActivity.class, savedRow(0)).create();
        Thread.sleep(100);
        assertEquals(1, DrawActivity.layerList.size());
        activity = reopening.start().resume().visible().get();
        idle();
        // After start and a drain the restore has finished: progress hidden, three layers, the
        // bottom layer's ink, half opacity on layer 1 and the hidden flags as saved.
        assertEquals(View.GONE, activity.findViewById(R.id.llProgressBar).getVisibility());
        assertEquals(3, DrawActivity.layerList.size());
        assertEquals(bottomInk, inked(activity.drawingView.P(0)));
        assertEquals(128, activity.drawingView.b0(1));
        assertFalse(item(1).isHidden());
        assertTrue(item(2).isHidden());
        assertFalse(activity.drawingView.Z(2));
        // A layer added after the restore is numbered after the restored ones.
        click(R.id.plus);
        // Layer numbers start at 0, so with restored layers 0 to 2 the new one is 3.
        assertEquals(3, item(3).getNumber());
    }

    /** What a tap on a row of the Saved Projects tab starts. */
    static Intent savedRow(int row) {
        // A bare FragmentActivity hosts the Saved Projects fragment, whose view sets the static
        // recycler; the row click is then read back as the started intent.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SharedState()).commitNow();
        idle();
        SharedState.recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void layerOfProject2AndLayerOf12KeepTheirOwnOpacity() throws Exception {
        SharedState.images.clear();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("myfirst", Context.MODE_PRIVATE);
        // Ad-free, so twelve layers fit past the cap.
        AdFreePreferenceUtil.setAdFree(true);
        // Project 2 with twelve layers, then project 12 (after nine more saves) with layer 1 at half opacity.
        prefs.edit().putInt("number", 1).commit();
        start(newProject(300, 400));
        for (int i = 0; i < 11; i++) {
            click(R.id.plus);
        }
        saveFromMenu(R.id.line4);
        waitForSaver();
        prefs.edit().putInt("number", 11).commit();
        start(newProject(300, 400));
        click(R.id.plus);
        ((SeekBar) layerMenu(1).findViewById(R.id.SeekBar)).setProgress(50);
        saveFromMenu(R.id.line4);
        waitForSaver();

        start(savedRow(0));
        assertEquals(12, DrawActivity.layerList.size());
        // Layer 11 of the first project stays fully opaque at 255, while layer 1 of the second
        // keeps its 128.
        assertEquals(255, activity.drawingView.b0(11));
        start(savedRow(1));
        assertEquals(128, activity.drawingView.b0(1));
    }

    @Test
    public void exitDialogLeavesSavesOrStays() throws Exception {
        SharedState.images.clear();
        start(newProject(300, 400));
        // Back opens the exit dialog: message3 only closes it and starts nothing.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.message3).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        // message1 goes home to MainActivity with FLAG_ACTIVITY_CLEAR_TOP as its only flag, since
        // flags are compared exactly.
        ShadowDialog.getLatestDialog().findViewById(R.id.message1).performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());

        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        // message2 saves the project into the list first and then goes to MainActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.message2).performClick();
        waitForSaver();
        assertEquals(1, SharedState.images.size());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void interstitialOnlyWhenLoadedNotAdFreeAndAfterEightStrokes() {
        // After fillNextLoad, the test checks whether the screen still holds its loaded ad after
        // each exit through line5.
        InterstitialAd.fillNextLoad();
        start(newProject(300, 400));
        for (int i = 0; i < 8; i++) {
            if (i == 7) {
                // At i == 7 only seven strokes are done, so the exit keeps the ad.
                saveFromMenu(R.id.line5);
                assertNotNull(ReflectionHelpers.getField(activity, "interstitialAd"));
            }
            stroke(100, 150 + 10 * i, 200, 150 + 10 * i);
        }
        AdFreePreferenceUtil.setAdFree(true);
        saveFromMenu(R.id.line5);
        // After eight strokes but ad-free, the exit still keeps the ad.
        assertNotNull(ReflectionHelpers.getField(activity, "interstitialAd"));
        AdFreePreferenceUtil.setAdFree(false);
        // Clears the intents from the earlier exits, so the next check sees only the last one.
        shadowOf(activity).clearNextStartedActivities();
        saveFromMenu(R.id.line5);
        // Not ad-free and past eight strokes: the ad is used and cleared, and the screen still
        // goes to MainActivity.
        assertNull(ReflectionHelpers.getField(activity, "interstitialAd"));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
