/*
 * Exercises the drawing screen opened from a template or a saved project. The static helpers build
 * the activity with the extras that the project lists use, then pump the main looper until the
 * loading bar is gone, because loading and saving finish on other threads. Tests share static
 * state in SharedState.images and SlideshowDialogFragment.layers, and opening another screen
 * rebuilds the layer list, as the Horse check in the first test shows. Popups are reached through
 * the application shadow's latest popup window and dialogs through ShadowDialog, so those helpers
 * must be called right after the click that shows them.
 */
package apps.one.studio.draw.animals.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import ads.AdFreePreferenceUtil;
import apps.one.studio.draw.animals.R;
import com.larswerkman.holocolorpicker.ColorPicker;
import gallery.SharedState;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import model.LayerItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideshowDialogFragmentTest {

    /**
     * Runs before every test. Without it, a project saved by one test would stay in the list and
     * shift the indices and counts the next test asserts, and an ad-free flag left on would change
     * the ad path.
     */
    @Before
    public void clearSavedList() {
        SharedState.images.clear();
        AdFreePreferenceUtil.setAdFree(false);
    }

    /** Opens the screen as the Projects grid does: 1-based template position and its name. */
    static SlideshowDialogFragment open(int position, String name) {
        return open(template(position, name));
    }

    /**
     * Sets only position and projectName; the saved-project path adds boolean and project_Number
     * on top of these, as the save test does.
     */
    static Intent template(int position, String name) {
        return new Intent(RuntimeEnvironment.getApplication(), SlideshowDialogFragment.class)
                .putExtra("position", position).putExtra("projectName", name);
    }

    static SlideshowDialogFragment open(Intent intent) {
        // The loading bar is looked up once, and the lambda re-reads its visibility on each pass
        // of waitFor.
        SlideshowDialogFragment activity = Robolectric.buildActivity(SlideshowDialogFragment.class, intent).setup().get();
        View loading = activity.findViewById(R.id.llProgressBar);
        waitFor(() -> loading.getVisibility() == View.GONE);
        return activity;
    }

    /** Runs main-looper work until the condition holds; Glide and the savers post from their own threads. */
    static void waitFor(BooleanSupplier done) {
        // Allows at most 3000 rounds with a 10 ms sleep each, about 30 seconds. The condition is
        // tested before every round, so one that already holds costs no sleep, and the sleep gives
        // background threads time to post before the next idle drains the looper.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs whatever was posted during the final sleep, so a result that arrived
        // just then still counts before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View popup() {
        // Only the most recently shown popup is returned, so an older popup cannot be reached once
        // another opens. The isShowing check fails if the click dismissed it instead.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        return window.getContentView();
    }

    static void clickInPopup(int id) {
        popup().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The setting button opens the overflow popup; line is the id of the row pressed in it.
     */
    static void menu(Activity activity, int line) {
        click(activity, R.id.setting);
        clickInPopup(line);
    }

    static String label(Activity activity) {
        return ((TextView) activity.findViewById(R.id.lbl_count)).getText().toString();
    }

    static View layerRow(Activity activity, int position) {
        // The recycler is measured and laid out by hand at 200 by 2000 px.
        // findViewHolderForAdapterPosition finds only bound holders, so without this layout pass
        // the row lookup would come back empty.
        RecyclerView recycler = activity.findViewById(R.id.recycler_vie);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 200, 2000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    static boolean hasPixels(Bitmap bitmap) {
        // Delegates to DrawActivityTest.inked and treats any positive result as pixels present.
        return DrawActivityTest.inked(bitmap) > 0;
    }

    /** Picks a font in the text dialog through the listener that its NumberPicker was given. */
    static void pickFont(AlertDialog dialog, int font) throws Exception {
        NumberPicker fonts = dialog.findViewById(R.id.font_picker);
        // NumberPicker keeps its listener in a private field with no getter. Reflection therefore
        // reads it and calls it directly, with 0 as the old value and the chosen font as the new
        // one.
        Field listener = NumberPicker.class.getDeclaredField("mOnValueChangeListener");
        listener.setAccessible(true);
        ((NumberPicker.OnValueChangeListener) listener.get(fonts)).onValueChange(fonts, 0, font);
    }

    /** Lets a picker app answer the drawing screens' image request; returns the PNG it hands back. */
    static Uri offerImage(Activity activity) {
        // Action, category and type must match the screen's own request so that the registered
        // picker resolves for it.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "picker";
        info.activityInfo.name = "Picker";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(pick, info);
        // A 20 by 20 solid green image is encoded as PNG and served as the input stream of the
        // content URI returned below.
        Bitmap image = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://test/image.png");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    @Test
    public void opensTemplatePagesAndFrameLayers() throws Exception {
        // Only create() runs here, so the layer check below sees the list before start and resume.
        ActivityController<SlideshowDialogFragment> starting = Robolectric.buildActivity(SlideshowDialogFragment.class, template(1, "Cat")).create();
        // The frame layers wait for the main thread, which owns the layer list and canvas; a worker
        // would have built them during the pause.
        Thread.sleep(100);
        assertEquals(1, SlideshowDialogFragment.layers.size());
        // The remaining lifecycle steps, together with the looper pumping in waitFor, let the
        // posted frame work run.
        SlideshowDialogFragment activity = starting.start().resume().visible().get();
        waitFor(() -> activity.findViewById(R.id.llProgressBar).getVisibility() == View.GONE);
        ViewPager pager = activity.findViewById(R.id.viewpager);

        // animal_1.json has three entries; the last one is never paged.
        assertEquals(2, pager.getAdapter().getCount());
        // The label reads the current page plus one over the page count, so 1/2 is the first of
        // two pages.
        assertEquals("1/2", label(activity));
        click(activity, R.id.next);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/2", label(activity));
        click(activity, R.id.back);
        assertEquals("1/2", label(activity));
        // background_hide toggles the reference pager between INVISIBLE and VISIBLE on each tap.
        click(activity, R.id.background_hide);
        assertEquals(View.INVISIBLE, pager.getVisibility());
        click(activity, R.id.background_hide);
        assertEquals(View.VISIBLE, pager.getVisibility());

        // The three frames of projet_animal_1.json, each in its own layer, plus the top layer to draw on.
        assertEquals(4, SlideshowDialogFragment.layers.size());
        assertEquals(4, activity.drawingView.getFrameSize());
        for (int i = 0; i < 3; i++) {
            assertNotNull(((LayerItem) SlideshowDialogFragment.layers.get(i)).getBitmap());
            assertFalse(((LayerItem) SlideshowDialogFragment.layers.get(i)).isHidden());
            assertTrue(hasPixels(activity.drawingView.P(i)));
        }
        assertFalse(hasPixels(activity.drawingView.P(3)));
        // Selection starts on index 3, the empty top layer above the three frames.
        assertEquals(3, activity.layerAdapter.selectedPosition);

        // "Horse" keeps its reference pages but gets no frame layers.
        SlideshowDialogFragment horse = open(3, "Horse");
        assertEquals("1/2", label(horse));
        assertEquals(1, SlideshowDialogFragment.layers.size());
        assertEquals(1, horse.drawingView.getFrameSize());
    }

    @Test
    public void drawingToolsWork() throws Exception {
        SlideshowDialogFragment activity = open(3, "Horse");
        // One extra idle lets anything still queued after loading run before the tools are used.
        shadowOf(Looper.getMainLooper()).idle();

        // A second tap on the checked brush opens the brush popup; a brush chosen there is checked on the bar.
        click(activity, R.id.pencil);
        clickInPopup(R.id.pen);
        assertEquals(R.id.pen, ((RadioGroup) activity.findViewById(R.id.brushes)).getCheckedRadioButtonId());
        // Picking the pen sets brush type 0 in the brush settings.
        assertEquals(0, activity.drawingView.getBrushSettings().getType());

        click(activity, R.id.imageButton14);
        ColorPicker picker = popup().findViewById(R.id.picker);
        // Calling the picker's listener directly gives the same result as dragging the wheel: the
        // brush colour follows it.
        picker.getOnColorChangedListener().onColorChanged(Color.BLUE);
        assertEquals(Color.BLUE, activity.drawingView.getBrushSettings().c());

        // Layers: add one, duplicate it from the layer menu (second tap on the selected row), undo, redo.
        click(activity, R.id.plus);
        assertEquals(2, SlideshowDialogFragment.layers.size());
        layerRow(activity, 1).findViewById(R.id.layer_image).performClick();
        // line1 in the layer popup duplicates the row, raising both the layer list and the frame
        // count from 2 to 3.
        clickInPopup(R.id.line1);
        assertEquals(3, SlideshowDialogFragment.layers.size());
        assertEquals(3, activity.drawingView.getFrameSize());
        // Undo and redo must keep the layer list and the drawing view's frame count in step, so
        // both are checked after redo.
        click(activity, R.id.undo);
        assertEquals(2, SlideshowDialogFragment.layers.size());
        click(activity, R.id.redo);
        assertEquals(3, SlideshowDialogFragment.layers.size());
        assertEquals(3, activity.drawingView.getFrameSize());

        // The bucket toggles fillMode on each tap.
        click(activity, R.id.bucket);
        assertTrue(activity.fillMode);
        click(activity, R.id.bucket);
        assertFalse(activity.fillMode);

        // Text: typed in the dialog, placed, then committed with the check button.
        click(activity, R.id.text);
        AlertDialog textDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) textDialog.findViewById(R.id.input)).setText("Hi");
        // A font picked in the dialog previews the text in it.
        pickFont(textDialog, 4);
        assertEquals(4, activity.fontIndex);
        // While the text is being placed the tool scroll is hidden. The setting button then acts
        // as the check that commits it, after which the selected layer holds ink.
        textDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scroll).getVisibility());
        click(activity, R.id.setting);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scroll).getVisibility());
        assertTrue(hasPixels(activity.drawingView.P(activity.layerAdapter.selectedPosition)));

        // Import image: the picker's result becomes a new layer placed in fullscreen mode.
        Uri uri = offerImage(activity);
        menu(activity, R.id.line2);
        // The import goes out for a result. Feeding RESULT_OK with the registered URI back through
        // the shadow delivers it to the activity, which turns the PNG into a fourth layer.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, SlideshowDialogFragment.layers.size());
        // Placement hides the layer panel; the setting press ends placement and shows it again.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.relative_layers).getVisibility());
        click(activity, R.id.setting);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relative_layers).getVisibility());
        assertNotNull(((LayerItem) SlideshowDialogFragment.layers.get(3)).getBitmap());

        click(activity, R.id.imageButton12);
        assertTrue(activity.drawingView.getGridMode());

        // imageButton9 shows the ruler area and imageButton10 the straight ruler. imageButton11
        // below then swaps it for the protractor and hides the ruler.
        click(activity, R.id.imageButton9);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ruler_view).getVisibility());
        click(activity, R.id.imageButton10);
        View ruler = activity.findViewById(R.id.im_move_zoom_rotate);
        assertEquals(View.VISIBLE, ruler.getVisibility());
        // Two fingers turning by 10 degrees three times turn the ruler by 30.
        float rotation = ruler.getRotation();
        DrawActivityTest.twoFingers(ruler, 20, 10, DrawActivityTest.turn(20, 10, 90, 100, 110, 120));
        assertEquals(rotation + 30, ruler.getRotation(), 0.5f);
        click(activity, R.id.imageButton11);
        View protractor = activity.findViewById(R.id.round_ruler);
        assertEquals(View.VISIBLE, protractor.getVisibility());
        assertEquals(View.INVISIBLE, ruler.getVisibility());
        // Fingers spread from 100 to 150 px and held there scale the protractor by 1.5.
        DrawActivityTest.twoFingers(protractor, 200, 200, new float[]{300, 200}, new float[]{350, 200}, new float[]{350, 200}, new float[]{350, 200});
        assertEquals(1.5f, protractor.getScaleX(), 0.01f);

        click(activity, R.id.imageButton13);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.selection_view).getVisibility());

        // imageButton16 hides the brush bar until setting is pressed again.
        click(activity, R.id.imageButton16);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pencils_linear).getVisibility());
        click(activity, R.id.setting);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pencils_linear).getVisibility());
    }

    @Test
    public void hiddenSelectedLayerBlocksTouchesUntilUnhidden() {
        // Index 3 is the empty top layer above the three Cat frames and is also the selected row,
        // so hiding it blocks drawing.
        SlideshowDialogFragment activity = open(1, "Cat");
        View overlay = activity.findViewById(R.id.relativeLayout1);

        layerRow(activity, 3).findViewById(R.id.hide).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((LayerItem) SlideshowDialogFragment.layers.get(3)).isHidden());
        assertFalse(activity.drawingView.Z(3));

        // A touch on the overlay while the selected layer is hidden opens a dialog instead of
        // drawing. Its positive button unhides the layer in both the list and the drawing view.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(((LayerItem) SlideshowDialogFragment.layers.get(3)).isHidden());
        assertTrue(activity.drawingView.Z(3));
        // Once the layer is shown again the overlay no longer consumes the touch, so
        // dispatchTouchEvent returns false.
        assertFalse(overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
    }

    @Test
    public void savesPictureAndProjectThenReopensAndReplacesIt() {
        SlideshowDialogFragment activity = open(1, "Cat");
        // plus adds a fifth layer next to the three frames and the top layer, which is why five
        // layers are saved below.
        click(activity, R.id.plus);

        // Save picture: a PNG of the whole drawing goes to the first new entry of the shared pictures.
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // Registering the URI with id 1 captures the bytes written for that first insert into the
        // picture stream.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), picture);
        menu(activity, R.id.line3);
        waitFor(() -> "Successfully saved in: Images".equals(ShadowToast.getTextOfLatestToast()));
        Bitmap saved = BitmapFactory.decodeByteArray(picture.toByteArray(), 0, picture.size());
        // Only the width is compared: the decoded PNG must be as wide as the drawing bitmap.
        assertEquals(activity.drawingView.M().getWidth(), saved.getWidth());

        menu(activity, R.id.line4);
        waitFor(() -> "Project successfully saved".equals(ShadowToast.getTextOfLatestToast()));
        // The save writes to the myfirst preferences. number counts projects, frames_size1 is
        // project 1's layer count (3 frames, the top layer and the added one make 5), and sizee is
        // 1 after this first save.
        SharedPreferences prefs = activity.getSharedPreferences("myfirst", Context.MODE_PRIVATE);
        assertEquals(1, SharedState.images.size());
        assertEquals("Cat", SharedState.images.get(0).getName());
        assertEquals("1", SharedState.images.get(0).getNumber());
        assertEquals(1, prefs.getInt("number", 0));
        assertEquals(5, prefs.getInt("frames_size1", 0));
        assertEquals(1, prefs.getInt("sizee", 0));

        // Reopened as the Saved Projects row does: the five saved layers come back, no template frames.
        Intent intent = new Intent(activity, SlideshowDialogFragment.class).putExtra("boolean", true)
                .putExtra("project_Number", 1).putExtra("position", 1).putExtra("projectName", "Cat");
        SlideshowDialogFragment reopened = open(intent);
        // waitFor keeps pumping the looper until all five saved layers are back.
        waitFor(() -> SlideshowDialogFragment.layers.size() == 5);
        assertEquals(5, reopened.drawingView.getFrameSize());
        // Restored layers are numbered from 0 and no frame load was counted; template frames start at 1.
        assertEquals(0, ((LayerItem) SlideshowDialogFragment.layers.get(0)).getNumber());
        assertEquals(0, reopened.drawingView.h0());
        assertTrue(hasPixels(reopened.drawingView.P(0)));
        assertEquals("1/2", label(reopened));

        // A sixth layer is added and the project saved again, which overwrites project 1: the list
        // still holds one entry numbered 1, number stays 1 and frames_size1 becomes 6.
        // ShadowToast.reset clears the earlier message, which would otherwise satisfy the wait at
        // once.
        click(reopened, R.id.plus);
        ShadowToast.reset();
        menu(reopened, R.id.line4);
        waitFor(() -> "Project successfully saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, SharedState.images.size());
        assertEquals("1", SharedState.images.get(0).getNumber());
        assertEquals(1, prefs.getInt("number", 0));
        assertEquals(6, prefs.getInt("frames_size1", 0));
    }

    @Test
    public void leavesThroughExitDialogAndGoHomeWithInterstitialRules() {
        // No ad loaded: "leave without saving" goes straight home.
        SlideshowDialogFragment activity = open(3, "Horse");
        // Back opens the exit dialog, whose message1 row leaves without saving.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog exit = ShadowDialog.getLatestDialog();
        exit.findViewById(R.id.message1).performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP must be set, so an existing home activity is brought forward
        // with everything above it cleared.
        assertNotEquals(0, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // A loaded ad is shown once the user has done more than 7 actions; going home follows its close.
        InterstitialAd.fillNextLoad();
        SlideshowDialogFragment withAd = open(3, "Horse");
        // Eight next clicks pass the threshold of more than seven actions, and line5 is the menu
        // row for going home.
        for (int i = 0; i < 8; i++) {
            click(withAd, R.id.next);
        }
        menu(withAd, R.id.line5);
        assertEquals(MainActivity.class.getName(), shadowOf(withAd).getNextStartedActivity().getComponent().getClassName());

        // "Save and go home" saves the project first.
        SlideshowDialogFragment saving = open(3, "Horse");
        saving.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // message2 saves before going home. Because the save posts back from its own thread, the
        // test waits until the home start is recorded before checking it and the saved entry.
        ShadowDialog.getLatestDialog().findViewById(R.id.message2).performClick();
        waitFor(() -> shadowOf(saving).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(saving).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Horse", SharedState.images.get(0).getName());
    }
}
