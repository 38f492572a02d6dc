/*
 * Runs a layered drawing screen. A DrawingView canvas sits in parentLayout, side panels offer
 * brushes, layers, rulers, selection tools, text, image import and color, and a RecyclerView shows
 * one LayerItem thumbnail per canvas layer. onCreate reads the intent extras and the "myfirst"
 * preferences, scales the project's pixel size to fit the display and builds the canvas. It then
 * restores brush settings and, for an opened project, saved layers, and attaches the button
 * handlers. layerList and the canvas layers are kept index-aligned by hand, and
 * layerAdapter.selectedPosition is the shared current-layer index that list taps, undo, redo and
 * addLayer all move. Saving runs through SaveTask and ProjectSaver; leaving or exporting may first
 * show an interstitial, whose dismissal callback finishes the step recorded in pendingHome or
 * pendingExport.
 */
package apps.one.studio.draw.animals.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;
import com.raed.drawingview.BrushView;
import com.raed.drawingview.DrawingView;

import apps.one.studio.draw.animals.R;

import com.google.android.gms.ads.FullScreenContentCallback;
import ads.AdFreePreferenceUtil;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdError;

import gallery.LayerAdapter;
import model.LayerItem;
import app.draw.LayerRestorer;
import app.draw.SaveTask;
import app.draw.ProjectSaver;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.IOException;
import java.util.ArrayList;


/**
 * The two listener interfaces let the color picker popup call onColorChanged and the text dialog's
 * font NumberPicker call onValueChange on this activity. Brush color and font choice are then kept
 * in this activity's own fields.
 */
public class DrawActivity extends AppCompatActivity implements ColorPicker.OnColorChangedListener, NumberPicker.OnValueChangeListener {

    /**
     * Read from the "number" key of the "myfirst" preferences and replaced by projectNumber when a
     * saved project is opened. It is appended to every per-project key read in onCreate, so slot 3
     * reads "brush_size3", "color3" and so on. ProjectSaver also receives it.
     */
    public int projectSlot = 0;// slot of the current project in the saved preferences
    /**
     * Main brush radio group. The brush popup's own group forwards its choice here through
     * check(id), which also runs this group's listener.
     */
    RadioGroup brushGroup;
    /**
     * Written only in addLayer's branch for a positive code, as selectedPosition + 1. When that
     * index is past the list end the item is appended instead, but the field still holds the
     * computed index.
     */
    public int insertIndex = 0;// index at which the last new layer was inserted
    /**
     * Gallery position from the intent's "position" extra. It is replaced by "image_position"+slot
     * when a saved project is opened and is passed to ProjectSaver; initialPosition keeps the
     * intent's value.
     */
    public  int imagePosition=0;

    public int frameCount  = 0;
    public int maxLayers = 9;
    /**
     * Starts at the same almost-black that onColorChanged substitutes for pure black, so the
     * default and a picker-chosen black end up as one value. Opacity is applied on top of it with
     * ColorUtils.setAlphaComponent when the brush is configured.
     */
    public  int brushColor = Color.parseColor("#000001");

    /**
     * Progress view handed to SaveTask, ProjectSaver and LayerRestorer. It gets the highest
     * elevation set in onCreate (10), so it draws above the panels.
     */
    View progressBar;
    /**
     * Overlay layout that is raised and given a HiddenLayerTouchListener while the selected layer
     * is hidden. Its listener is set back to null when a visible layer is selected, when a layer
     * is shown again, or after addLayer succeeds.
     */
    RelativeLayout drawLayer;
    /**
     * Holds the DrawingView as a child and is passed to ProjectSaver along with it.
     */
    public RelativeLayout parentLayout;
    /**
     * rulerLength is set when a ruler is placed: the screen height in landscape, the screen width
     * in portrait. It is the last argument of B0 for the straight ruler. projectNumber is the
     * "project_Number" extra, which becomes projectSlot when loadFromSaved is true.
     */
    public int rulerLength,projectNumber;
    /**
     * Built in onCreate with the project's pixel size, while its layout params carry the smaller
     * on-screen size. Layer calls on it take the same index as layerList.
     */
    public DrawingView drawingView;
    /**
     * onDestroy dismisses whichever of these is still showing, so no dialog window outlives the
     * activity.
     */
    private AlertDialog saveDialog, exitDialog, progressDialog,textDialog;

    /**
     * EditText of the most recent text dialog. onValueChange changes its typeface, so it has to be
     * assigned before the font picker can report a change.
     */
    EditText textInput;
    /**
     * loadFromSaved comes from the "boolean" extra and decides whether LayerRestorer runs. isSaved
     * turns true after the menu's project save. isExporting is set true right before an
     * exit-dialog save builds its ProjectSaver. bucketFillActive keeps the last value returned by
     * E.
     */
    public boolean loadFromSaved = false,isSaved = false, isExporting = false, needsRefresh =  false,lockedFlag = false, bucketFillActive =  false;
    /**
     * Brush opacity as a percentage from 0 to 100. It becomes an alpha through opacity * 255 / 100
     * in integer math, so 50 gives 127 and 100 gives 255. Each change of brush in the main group
     * puts it back to 100.
     */
    public int opacity = 100;
    /**
     * One tenth of projectWidth, as thumbHeight is one tenth of projectHeight. The duplicate
     * action scales its bitmap to this size for the new list item; a 1080 x 1920 project gives 108
     * x 192.
     */
    public int thumbWidth;
    /**
     * True when the activity was created in landscape. canvasWidth and canvasHeight are measured
     * in the creation orientation, so later code swaps them when the current orientation differs.
     */
    boolean isLandscape = false;

    /**
     * Radio button id checked before the current tap. onRadioButtonClicked opens the brush popup
     * when a tap lands on this same id again.
     */
    int selectedBrushId;
    /**
     * Upper bound of both size sliders for the current brush: 10, 50, 70 or 100, depending on
     * brushIndex. It follows the tables in the brush listeners and in applyBrushIndex.
     */
    int brushMaxSize = 100;
    /**
     * Number given to the next new LayerItem. addLayer raises it to at least the current list
     * size, so numbers keep growing after deletions instead of repeating.
     */
    int layerCounter = 0;
    /**
     * Layer opacity percentage shown by the layer popup's slider; it is converted to a 0–255 alpha
     * for d0.
     */
    int layerOpacity = 100;

    /**
     * Canvas layout params: the on-screen width and height plus CENTER_IN_PARENT.
     * onConfigurationChanged rebuilds them, with the pair swapped when the orientation differs
     * from creation.
     */
    RelativeLayout.LayoutParams canvasLayoutParams;
    /**
     * Straight ruler's window position minus the canvas margins, giving its top-left in canvas
     * pixels. It is recomputed on each touch event on the ruler and passed to B0.
     */
    private float rulerOffsetX, rulerOffsetY;
    /**
     * Immersive-mode flags copied onto the decor views of the text and exit dialogs before they
     * are shown, so opening them does not bring the system bars back.
     */
    static int systemUiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

    /**
     * On-screen canvas size, computed in onCreate by fitting the project's aspect ratio into the
     * display. The ruler code subtracts it from the screen size to find the canvas margins.
     */
    int canvasWidth, canvasHeight;
    // 0 = idle, 1 = one-finger drag, 2 = two-finger gesture on a ruler
    private int touchMode = 0;
    /**
     * Finger distance at the round ruler's last accepted pinch step. ACTION_POINTER_DOWN resets it
     * to the current distance, and each applied scale moves it forward, so scale comes from the
     * change since that step.
     */
    private float pinchStartDistance = 1.f;
    /**
     * Angles in degrees from pinchAngle. rotateStartAngle is refreshed after each rotate step, so
     * a step applies only the change since the previous move.
     */
    private float rotateStartAngle = 0f, rotateCurrentAngle = 0f;
    /**
     * Current rotation of the straight ruler view, sent to B0 with its offset.
     */
    private float rotationValue = 0f;
    /**
     * scaleAnchor is 170 when the round ruler is placed and 170 times its scale after a pinch.
     * roundAnchorX and roundAnchorY are the ruler centre in canvas pixels: its left or top margin
     * plus 200 (half the 400 px view), minus the canvas margin.
     */
    private float scaleAnchor = 200f,roundAnchorX, roundAnchorY;

    /**
     * Adapter over layerList. Its public selectedPosition field is the current layer index that
     * the canvas, undo, redo and addLayer read and change.
     */
    LayerAdapter layerAdapter;

    /**
     * Static so other classes can reach the panel; cleared when this activity is destroyed.
     */
    public static RecyclerView layerRecycler;

    /**
     * Selection before the latest layer tap. When it equals the tapped position, the same layer
     * was tapped twice and the layer options popup opens.
     */
    int previousFrame;
    public int thumbHeight;

    /**
     * Boxed flags read through auto-unboxing. pendingHome and pendingExport tell the ad callbacks
     * which step to finish. moveMode means the panels are hidden and the settings button acts as a
     * done button. textMode, hasSelectionLayer and hasPendingImage record which placement that
     * done tap has to finish.
     */
    private Boolean pendingHome = false,pendingExport = false, moveMode = false,textMode= false,hasSelectionLayer = false, hasPendingImage = false;
    /**
     * Bitmap returned by s0 on copy or t0 on cut. Paste hands it to w0 and skips that call while
     * it is still null.
     */
    Bitmap clipboardBitmap = null;
    /**
     * Launched from the settings popup's insert-image row; its results arrive in onImagePicked.
     */
    private ActivityResultLauncher<Intent> imagePickerLauncher;
    /**
     * Asset paths offered by the font picker. The picker's max value is fontPaths.length - 1, so
     * each value it reports indexes this array.
     */
    String[] fontPaths= { "fonts/bolobolu.ttf", "fonts/Dressed.ttf", "fonts/DrippingMarker.ttf","fonts/Extracalories.ttf", "fonts/graffonti3d.ttf","fonts/punk.ttf", "fonts/sho-card-caps.ttf",
            "fonts/soychango.ttf", "fonts/ZitGraffiti.ttf"};
    /**
     * Index last chosen in the font picker, written by onValueChange.
     */
    int fontIndex = 1;
    /**
     * Brush choice from 0 to 14, stored per project as "radio_pens"+slot. The type passed to
     * setBrushType equals it except for the first five, where 0→1, 1→0, 2→2, 3→4 and 4→3.
     */
    public int brushIndex = 0;
    boolean hasStarted = false;
    public int brushWidth = 10;
    /**
     * Size slider value. The brush gets brushSize / 100, so 10 becomes 0.1 and 70 becomes 0.7.
     */
    public int brushSize = 1;
    /**
     * screenWidth and screenHeight come from getRealMetrics, which includes the space under the
     * system bars. drawCount counts onDraw callbacks and must pass 7 before an interstitial is
     * shown on leaving.
     */
    int defaultBrushWidth = 10,screenWidth,screenHeight,drawCount = 0;
    /**
     * Number of times this activity has been created, stored under "counter" in its own
     * preferences. Above 7, the save actions also ask Play for the rating prompt.
     */
    int launchCount;
    private ImageButton bucketButton, undoButton, redoButton, addLayerButton;
    private View layersPanel, toolsPanel,rulerPanel, pencilsPanel, settingsPanel, selectionPanel;
    /**
     * opacitySeek and sizeSeek live in the brush popup and are reassigned each time it opens, so
     * they stay null until the first popup. brushSizeSeek is the main on-screen slider;
     * layerOpacitySeek belongs to the layer popup.
     */
    private SeekBar opacitySeek, brushSizeSeek,layerOpacitySeek, sizeSeek;
    /**
     * Null until a load succeeds, and set back to null once the ad is shown, dismissed or fails to
     * show. A loaded ad is therefore shown at most once, and later exits go straight on.
     */
    private InterstitialAd interstitialAd;
    /**
     * Intent "position" value kept before the preferences can overwrite imagePosition;
     * ProjectSaver receives both.
     */
    public int initialPosition;
    /**
     * Bitmap placed in each new LayerItem until its thumbnail is first refreshed from the canvas.
     */
    Bitmap baseBitmap;
    String projectName;

    /**
     * Static raw list of LayerItem, one per canvas layer in the same order; index 0 is the bottom
     * layer created in onCreate. Elements are cast back to LayerItem on each get. Each onCreate
     * replaces it with a new list.
     */
    public static ArrayList layerList;
    /**
     * Project size in pixels. It comes from the "Project_size_1" and "Project_size_2" extras,
     * defaulting to the screen size, and then from the per-slot resolution keys when a saved
     * project is opened.
     */
    int projectWidth, projectHeight;
    ImageButton rulerToggle, roundRulerToggle, selectionToggle;
    ImageView rulerView,roundRulerView,selectionIcon;
    ImageView settingsButton;
    HorizontalScrollView toolScroll;

    /**
     * Result of the rating-flow request, kept while the flow is launched.
     */
    ReviewInfo reviewInfo;

    /**
     * Called by the color picker as the user moves it. The chosen color goes to h on the brush
     * settings, to the bucket fill color and to brushColor, which the next fill, text or project
     * save reads. Nothing changes before drawingView exists.
     */
    @Override
    public void onColorChanged(int color) {
        if(color == Color.BLACK){ // pure black is replaced by an almost black color
            color = Color.parseColor("#000001");
        }

        if(drawingView != null){
                k7.c_2 brushSettings = drawingView.getBrushSettings();
                brushSettings.h(color);
                drawingView.setbucketFillColor(color);
                this.brushColor = color;
        }
    }


    /**
     * Receives the picker result registered in onCreate. If the result carries no data, nothing
     * happens, so a cancelled picker that returns no Intent stays silent. Data with a non-OK code
     * shows the failure toast; an OK result is decoded by loadImageFromUri.
     */
    private void onImagePicked (ActivityResult result) {
      // Result from the image picker
        if(result.getData()!=null) {
            if (result.getResultCode() == RESULT_OK ){
                Uri imageUri = result.getData().getData();
                loadImageFromUri(imageUri);

            } else {
                Toast.makeText(this, "Unable to Add Image", Toast.LENGTH_LONG).show();

            }
        }
    }

    /**
     * Decodes the picked image and starts placement mode. An IOException is logged and leaves
     * bitmap null, which ends in the same toast as a null Uri. On success a layer is inserted
     * above the current one with code 2012, which addLayer lets through even at the layer limit.
     * The panels slide away, and moveMode with hasPendingImage makes the next settings tap finish
     * the placement. B receives the bitmap after the new layer has become the selected one.
     */
    private void  loadImageFromUri (Uri imageUri){

        Bitmap bitmap = null;

        if (imageUri != null) {

            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (bitmap != null) {

                addLayer(layerAdapter.selectedPosition, 2012, true, true, false);

                Animation animate;
                // startAnimation comes before INVISIBLE so the slide still plays. A
                // TranslateAnimation moves only the drawing, not the layout position, so the panel
                // is back in place, invisible, when it ends. Right-side panels slide right by
                // their width; the pencils panel slides left.
                animate = new TranslateAnimation(0, layersPanel.getWidth(), 0, 0);
                animate.setDuration(500);
                layersPanel.startAnimation(animate);
                layersPanel.setVisibility(View.INVISIBLE);

                animate = new TranslateAnimation(0, -pencilsPanel.getWidth(), 0, 0);
                animate.setDuration(500);
                pencilsPanel.startAnimation(animate);
                pencilsPanel.setVisibility(View.INVISIBLE);

                animate = new TranslateAnimation(0, toolScroll.getWidth(), 0, 0);
                animate.setDuration(1500);
                toolScroll.startAnimation(animate);
                toolScroll.setVisibility(View.INVISIBLE);

                // The check icon shows that the settings button now ends the placement instead of
                // opening the menu.
                settingsButton.setImageResource(R.drawable.ic_check);
                moveMode = true;
                hasPendingImage = true;
                Toast.makeText(DrawActivity.this, "Tap-drag with one finger to move\n  Pinch with two fingers to scale", Toast.LENGTH_LONG).show();
                drawingView.B(bitmap);
            } else {
                Toast.makeText(this, "Unable to Add Image", Toast.LENGTH_LONG).show();

            }
        } else {
            Toast.makeText(this, "Unable to Add Image", Toast.LENGTH_LONG).show();

        }
    }


    /**
     * Older result path for request code 10, doing the same placement as loadImageFromUri. Here
     * the layer is added before the bitmap is checked, so a failed decode still inserts an empty
     * layer and shows no toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Bitmap bitmap = null;

        if(resultCode == RESULT_OK && requestCode == 10){
            Uri imageUri = data.getData();

            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
            } catch (IOException e) {
                e.printStackTrace();
            }

            addLayer(layerAdapter.selectedPosition, 2012, true, true, false);

            if(bitmap != null){

                Animation animate;
                animate = new TranslateAnimation(0, layersPanel.getWidth(), 0, 0);
                animate.setDuration(500);
                layersPanel.startAnimation(animate);
                layersPanel.setVisibility(View.INVISIBLE);

                animate = new TranslateAnimation(0, -pencilsPanel.getWidth(), 0, 0);
                animate.setDuration(500);
                pencilsPanel.startAnimation(animate);
                pencilsPanel.setVisibility(View.INVISIBLE);

                animate = new TranslateAnimation(0, toolScroll.getWidth(), 0, 0);
                animate.setDuration(1500);
                toolScroll.startAnimation(animate);
                toolScroll.setVisibility(View.INVISIBLE);

                settingsButton.setImageResource(R.drawable.ic_check);
                moveMode = true;
                hasPendingImage = true;
                Toast.makeText(DrawActivity.this, "Tap-drag with one finger to move\n  Pinch with two fingers to scale", Toast.LENGTH_LONG).show();
                drawingView.B(bitmap);
            }
        }
    }


    /**
     * A RadioButton changes its group's checked id before its click handler runs. A tap on a new
     * brush therefore already differs from selectedBrushId and is simply recorded. A tap on the
     * brush that was already checked matches and opens the popup below it.
     */
    public void onRadioButtonClicked(View view) {

        if (selectedBrushId == brushGroup.getCheckedRadioButtonId()) {
            showBrushPopup(view);
        } else {
            selectedBrushId = brushGroup.getCheckedRadioButtonId();
        }
    }

    /**
     * Loads the fifteen brush icons, checks the button matching brushIndex and attaches the group
     * and slider listeners. The check happens before the group listener is attached, so restoring
     * the saved brush neither resets opacity nor re-runs setBrushType.
     */
    private void setBrushGroupSetup() {
        brushGroup = (RadioGroup) findViewById(R.id.brushes);
        ImageView erase = (ImageView) findViewById(R.id.eraser_1);
        ImageView pencil_2 = (ImageView) findViewById(R.id.pencil_7_2);
        ImageView pencil1 = (ImageView) findViewById(R.id.pencil__3);
        ImageView calligraph = (ImageView) findViewById(R.id.calligraphy_5);
        ImageView pencil3 = (ImageView) findViewById(R.id.pencil_11_4);
        ImageView marker = (ImageView) findViewById(R.id.pencil_6_6);
        ImageView marker1 = (ImageView) findViewById(R.id.pencil_2_7);
        ImageView marker_1 = (ImageView) findViewById(R.id.pencil_3_8);
        ImageView artbrush_1 = (ImageView) findViewById(R.id.pencil_10_9);
        ImageView pen = (ImageView) findViewById(R.id.pen_10);
        ImageView brush_2 = (ImageView) findViewById(R.id.air_brush_11);
        ImageView brush_1 = (ImageView) findViewById(R.id.pencil_4_12);
        ImageView brush = (ImageView) findViewById(R.id.pencil_5_13);
        ImageView charcoal = (ImageView) findViewById(R.id.pencil_8_14);
        ImageView charcoal1 = (ImageView) findViewById(R.id.pencil_9_15);

        // One option set shared by the icon loads: center crop, a 30 s timeout, automatic disk
        // caching, and ic_brush shown when a load fails. The requests use the application context,
        // so they follow the app's lifetime rather than this activity's.
        RequestOptions imageOptions = new RequestOptions().centerCrop().timeout(30000).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).error(R.drawable.ic_brush);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.erase).apply(imageOptions).into(erase);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.pencil_22).apply(imageOptions).into(pencil_2);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.pencil).apply(imageOptions).into(pencil1);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.pencil_33).apply(imageOptions).into(pencil3);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.caligraph).apply(imageOptions).into(calligraph);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.marker_3).apply(imageOptions).into(marker);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.marker_2).apply(imageOptions).into(marker1);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.marker_1).apply(imageOptions).into(marker_1);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.airbrush).apply(imageOptions).into(artbrush_1);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.pen).apply(imageOptions).into(pen);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.brush2).apply(imageOptions).into(brush_2);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.brush1).apply(imageOptions).into(brush_1);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.brush3).apply(imageOptions).into(brush);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.charcoal_2).apply(imageOptions).into(charcoal);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.charcoal).apply(imageOptions).into(charcoal1);

        // brushIndex picks which radio id is checked; an index outside 0–14 leaves the group as
        // the layout defined it.
        switch (brushIndex) {

            case 0:
                brushGroup.check(R.id.pencil);
                break;
            case 1:
                brushGroup.check(R.id.pen);
                break;
            case 2:
                brushGroup.check(R.id.calligraphy);
                break;
            case 3:
                brushGroup.check(R.id.eraser);
                break;
            case 4:
                brushGroup.check(R.id.air_brush);
                break;
            case 5:
                brushGroup.check(R.id.pencil_2);
                break;
            case 6:
                brushGroup.check(R.id.pencil_3);
                break;
            case 7:
                brushGroup.check(R.id.pencil_4);
                break;
            case 8:
                brushGroup.check(R.id.pencil_5);
                break;
            case 9:
                brushGroup.check(R.id.pencil_6);
                break;
            case 10:
                brushGroup.check(R.id.pencil_7);
                break;
            case 11:
                brushGroup.check(R.id.pencil_8);
                break;
            case 12:
                brushGroup.check(R.id.pencil_9);
                break;
            case 13:
                brushGroup.check(R.id.pencil_10);
                break;
            case 14:
                brushGroup.check(R.id.pencil_11);
                break;

        }


        brushGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {

                // Each brush change in the main group starts at full opacity, and the popup's
                // slider, when one exists, is moved to 100 as well.
                opacity = 100;
                if (opacitySeek != null) {
                    opacitySeek.setProgress(opacity);
                }
                switch (id) {

                    // Each case sets the brush type, records brushIndex, then sets the size
                    // slider's max before its progress. setMax clamps a larger progress and fires
                    // the size listener, so with brushSize 50, choosing the pencil leaves
                    // brushSize 10 and the brush at 0.1.
                    case R.id.pencil:
                        setBrushType(1);
                        brushIndex = 0;
                        brushSizeSeek.setMax(10);
                        brushMaxSize = 10;
                        brushSizeSeek.setProgress(brushSize);
                        break;

                    case R.id.pen:
                        setBrushType(0);
                        brushIndex = 1;
                        brushSizeSeek.setMax(100);
                        brushMaxSize = 100;
                        brushSizeSeek.setProgress(brushSize);
                        break;

                    case R.id.calligraphy:
                        setBrushType(2);
                        brushIndex = 2;
                        brushSizeSeek.setMax(100);
                        brushMaxSize = 100;
                        brushSizeSeek.setProgress(brushSize);
                        break;

                    case R.id.eraser:
                        setBrushType(4);
                        brushIndex = 3;
                        brushSizeSeek.setMax(100);
                        brushMaxSize = 100;
                        brushSizeSeek.setProgress(brushSize);
                        break;

                    case R.id.air_brush:
                        setBrushType(3);
                        brushIndex = 4;
                        brushSizeSeek.setMax(50);
                        brushMaxSize = 50;
                        brushSizeSeek.setProgress(brushSize);
                        break;

                    case R.id.pencil_2:
                        setBrushType(5);
                        brushIndex = 5;
                        brushSizeSeek.setMax(70);
                        brushMaxSize = 70;
                        brushSizeSeek.setProgress(brushSize);
                        break;

                    case R.id.pencil_3:
                        setBrushType(6);
                        brushIndex = 6;
                        brushSizeSeek.setMax(100);
                        brushMaxSize = 100;
                        brushSizeSeek.setProgress(brushSize);
                        break;

                    case R.id.pencil_4:
                        setBrushType(7);
                        brushIndex = 7;
                        brushSizeSeek.setMax(70);
                        brushMaxSize = 70;
                        brushSizeSeek.setProgress(brushSize);
                        break;

                    case R.id.pencil_5:
                        setBrushType(8);
                        brushIndex = 8;
                        brushSizeSeek.setMax(100);
                        brushMaxSize = 100;
                        brushSizeSeek.setProgress(brushSize);
                        break;

                    case R.id.pencil_6:
                        setBrushType(9);
                        brushIndex = 9;
                        brushSizeSeek.setMax(50);
                        brushMaxSize = 50;
                        brushSizeSeek.setProgress(brushSize);
                        break;

                    case R.id.pencil_7:
                        setBrushType(10);
                        brushIndex = 10;
                        brushSizeSeek.setMax(10);
                        brushMaxSize = 10;
                        brushSizeSeek.setProgress(brushSize);
                        break;

                    case R.id.pencil_8:
                        setBrushType(11);
                        brushIndex = 11;
                        brushSizeSeek.setMax(100);
                        brushMaxSize = 100;
                        brushSizeSeek.setProgress(brushSize);
                        break;

                    case R.id.pencil_9:
                        setBrushType(12);
                        brushIndex = 12;
                        brushSizeSeek.setMax(100);
                        brushMaxSize = 100;
                        brushSizeSeek.setProgress(brushSize);
                        break;

                    case R.id.pencil_10:
                        setBrushType(13);
                        brushIndex = 13;
                        brushSizeSeek.setMax(100);
                        brushMaxSize = 100;
                        brushSizeSeek.setProgress(brushSize);
                        break;

                    case R.id.pencil_11:
                        setBrushType(14);
                        brushIndex = 14;
                        brushSizeSeek.setMax(10);
                        brushMaxSize = 10;
                        brushSizeSeek.setProgress(brushSize);
                        break;
                }

            }
        });

        // Main size slider: the brush receives progress / 100 and brushSize follows it, so a drag
        // to 25 sets 0.25.
        brushSizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(drawingView != null){
                    k7.c_2 brushSettings = drawingView.getBrushSettings();
                    brushSettings.j(progress/100.0f);
                }

                brushSize = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Applies a brush type, then re-applies the activity's size and color. If the popup's size
     * slider exists and its value changes, setProgress fires its listener. That listener copies
     * e() times 100, clamped to the slider's max, into brushSize and the main slider before j
     * reads brushSize. Without the popup, brushSize keeps its previous value.
     */
    private void setBrushType(int type){

        if(drawingView != null){
                k7.c_2 brushSettings = drawingView.getBrushSettings();
                brushSettings.i(type);

                // keep the popup size slider in sync with the selected brush
                int progress = (int) (brushSettings.e() * 100);
                if( sizeSeek != null){
                    sizeSeek.setProgress(progress);
                }
                brushSettings.j(brushSize/100.0f);
                brushSettings.h(brushColor);

        }
    }

    /**
     * Opens a non-focusable 200 x 320 dp popup under the tapped brush. It holds its own brush
     * group, opacity and size sliders, and a live BrushView preview. Choices made here are
     * mirrored into the main group and main slider. The popup's sliders are kept in opacitySeek
     * and sizeSeek so later code can update them.
     */
    private void showBrushPopup(View view) {

        View popupView = LayoutInflater.from(this).inflate(R.layout.layout_draw_attribs, null);

        int width = dpToPx(200);
        int height = dpToPx(320);

        boolean focusable = false;
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height, focusable);
        // A background drawable together with setOutsideTouchable(true) lets a tap outside close
        // the popup; setElevation exists only from Lollipop on.
        popupWindow.setBackgroundDrawable(ResourcesCompat.getDrawable(view.getResources(), R.drawable.curve_gray, null));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(15);
        }
        popupWindow.setOutsideTouchable(true);

        popupWindow.showAsDropDown(view);

        RadioGroup popupBrushGroup = (RadioGroup) popupView.findViewById(R.id.brushes);

        ImageView erase = (ImageView) popupView.findViewById(R.id.eraser_1);
        ImageView pencil_2 = (ImageView) popupView.findViewById(R.id.pencil_7_2);
        ImageView pencil1 = (ImageView) popupView.findViewById(R.id.pencil__3);
        ImageView calligraph = (ImageView) popupView.findViewById(R.id.calligraphy_5);
        ImageView pencil3 = (ImageView) popupView.findViewById(R.id.pencil_11_4);
        ImageView marker = (ImageView) popupView.findViewById(R.id.pencil_6_6);
        ImageView marker1 = (ImageView) popupView.findViewById(R.id.pencil_2_7);
        ImageView marker_1 = (ImageView) popupView.findViewById(R.id.pencil_3_8);
        ImageView artbrush_1 = (ImageView) popupView.findViewById(R.id.pencil_10_9);
        ImageView pen = (ImageView) popupView.findViewById(R.id.pen_10);
        ImageView brush_2 = (ImageView) popupView.findViewById(R.id.air_brush_11);
        ImageView brush_1 = (ImageView) popupView.findViewById(R.id.pencil_4_12);
        ImageView brush = (ImageView) popupView.findViewById(R.id.pencil_5_13);
        ImageView charcoal = (ImageView) popupView.findViewById(R.id.pencil_8_14);
        ImageView charcoal1 = (ImageView) popupView.findViewById(R.id.pencil_9_15);


        RequestOptions imageOptions = new RequestOptions().centerCrop().timeout(30000).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).error(R.drawable.ic_brush);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.erase).apply(imageOptions).into(erase);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.pencil_22).apply(imageOptions).into(pencil_2);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.pencil).apply(imageOptions).into(pencil1);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.pencil_33).apply(imageOptions).into(pencil3);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.caligraph).apply(imageOptions).into(calligraph);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.marker_3).apply(imageOptions).into(marker);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.marker_2).apply(imageOptions).into(marker1);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.marker_1).apply(imageOptions).into(marker_1);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.airbrush).apply(imageOptions).into(artbrush_1);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.pen).apply(imageOptions).into(pen);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.brush2).apply(imageOptions).into(brush_2);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.brush1).apply(imageOptions).into(brush_1);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.brush3).apply(imageOptions).into(brush);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.charcoal_2).apply(imageOptions).into(charcoal);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.charcoal).apply(imageOptions).into(charcoal1);

        // Sets brushMaxSize from the same index table before sizeSeek is created, so the popup
        // slider opens with the current brush's range. The check runs before the popup group's
        // listener is attached.
        switch (brushIndex) {
            case 0:
                popupBrushGroup.check(R.id.pencil);
                brushMaxSize = 10;
                break;
            case 1:
                popupBrushGroup.check(R.id.pen);
                brushMaxSize = 100;
                break;
            case 2:
                popupBrushGroup.check(R.id.calligraphy);
                brushMaxSize = 100;
                break;
            case 3:
                popupBrushGroup.check(R.id.eraser);
                brushMaxSize = 100;
                break;
            case 4:
                popupBrushGroup.check(R.id.air_brush);
                brushMaxSize = 50;
                break;

            case 5:
                popupBrushGroup.check(R.id.pencil_2);
                brushMaxSize = 70;
                break;

            case 6:
                popupBrushGroup.check(R.id.pencil_3);
                brushMaxSize = 100;
                break;

            case 7:
                popupBrushGroup.check(R.id.pencil_4);
                brushMaxSize = 70;
                break;

            case 8:
                popupBrushGroup.check(R.id.pencil_5);
                brushMaxSize = 100;
                break;

            case 9:
                popupBrushGroup.check(R.id.pencil_6);
                brushMaxSize = 50;
                break;

            case 10:
                popupBrushGroup.check(R.id.pencil_7);
                brushMaxSize = 10;
                break;

            case 11:
                popupBrushGroup.check(R.id.pencil_8);
                brushMaxSize = 100;
                break;

            case 12:
                popupBrushGroup.check(R.id.pencil_9);
                brushMaxSize = 100;
                break;

            case 13:
                popupBrushGroup.check(R.id.pencil_10);
                brushMaxSize = 100;
                break;

            case 14:
                popupBrushGroup.check(R.id.pencil_11);
                brushMaxSize = 10;
                break;
        }

        final TextView tv2 = (TextView) popupView.findViewById(R.id.textView2);

        tv2.setText(String.valueOf(brushSize));

        popupBrushGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // Each case copies the main listener's table into both sliders and then checks the
                // same id in brushGroup. That check runs the main listener as well, which resets
                // opacity to 100 and calls setBrushType a second time.
                switch (id) {

                    case R.id.pencil:
                        setBrushType(1);
                        brushIndex = 0;
                        sizeSeek.setMax(10);
                        sizeSeek.setProgress(brushSize);
                        brushSizeSeek.setMax(10);
                        brushSizeSeek.setProgress(brushSize);
                        brushGroup.check(id);
                        break;

                    case R.id.pen:
                        setBrushType(0);
                        brushIndex = 1;
                        sizeSeek.setMax(100);
                        sizeSeek.setProgress(brushSize);
                        brushSizeSeek.setMax(100);
                        brushSizeSeek.setProgress(brushSize);
                        brushGroup.check(id);
                        break;

                    case R.id.calligraphy:
                        setBrushType(2);
                        brushIndex = 2;
                        sizeSeek.setMax(100);
                        sizeSeek.setProgress(brushSize);
                        brushSizeSeek.setMax(100);
                        brushSizeSeek.setProgress(brushSize);
                        brushGroup.check(id);
                        break;

                    case R.id.eraser:
                        setBrushType(4);
                        brushIndex = 3;
                        sizeSeek.setMax(100);
                        sizeSeek.setProgress(brushSize);
                        brushSizeSeek.setMax(100);
                        brushSizeSeek.setProgress(brushSize);
                        brushGroup.check(id);
                        break;

                    case R.id.air_brush:
                        setBrushType(3);
                        brushIndex = 4;
                        sizeSeek.setMax(50);
                        sizeSeek.setProgress(brushSize);
                        brushSizeSeek.setMax(50);
                        brushSizeSeek.setProgress(brushSize);
                        brushGroup.check(id);
                        break;

                    case R.id.pencil_2:
                        setBrushType(5);
                        brushIndex = 5;
                        sizeSeek.setMax(70);
                        sizeSeek.setProgress(brushSize);
                        brushSizeSeek.setMax(70);
                        brushSizeSeek.setProgress(brushSize);
                        brushGroup.check(id);
                        break;

                    case R.id.pencil_3:
                        setBrushType(6);
                        brushIndex = 6;
                        sizeSeek.setMax(100);
                        sizeSeek.setProgress(brushSize);
                        brushSizeSeek.setMax(100);
                        brushSizeSeek.setProgress(brushSize);
                        brushGroup.check(id);
                        break;

                    case R.id.pencil_4:
                        setBrushType(7);
                        brushIndex = 7;
                        sizeSeek.setMax(70);
                        sizeSeek.setProgress(brushSize);
                        brushSizeSeek.setMax(70);
                        brushSizeSeek.setProgress(brushSize);
                        brushGroup.check(id);
                        break;

                    case R.id.pencil_5:
                        setBrushType(8);
                        brushIndex = 8;
                        sizeSeek.setMax(100);
                        sizeSeek.setProgress(brushSize);
                        brushSizeSeek.setMax(100);
                        brushSizeSeek.setProgress(brushSize);
                        brushGroup.check(id);
                        break;

                    case R.id.pencil_6:
                        setBrushType(9);
                        brushIndex = 9;
                        sizeSeek.setMax(50);
                        sizeSeek.setProgress(brushSize);
                        brushSizeSeek.setMax(50);
                        brushSizeSeek.setProgress(brushSize);
                        brushGroup.check(id);
                        break;

                    case R.id.pencil_7:
                        setBrushType(10);
                        brushIndex = 10;
                        sizeSeek.setMax(10);
                        sizeSeek.setProgress(brushSize);
                        brushSizeSeek.setMax(10);
                        brushSizeSeek.setProgress(brushSize);
                        brushGroup.check(id);
                        break;

                    case R.id.pencil_8:
                        setBrushType(11);
                        brushIndex = 11;
                        sizeSeek.setMax(100);
                        sizeSeek.setProgress(brushSize);
                        brushSizeSeek.setMax(100);
                        brushSizeSeek.setProgress(brushSize);
                        brushGroup.check(id);
                        break;

                    case R.id.pencil_9:
                        setBrushType(12);
                        brushIndex = 12;
                        sizeSeek.setMax(100);
                        sizeSeek.setProgress(brushSize);
                        brushSizeSeek.setMax(100);
                        brushSizeSeek.setProgress(brushSize);
                        brushGroup.check(id);
                        break;

                    case R.id.pencil_10:
                        setBrushType(13);
                        brushIndex = 13;
                        sizeSeek.setMax(100);
                        sizeSeek.setProgress(brushSize);
                        brushSizeSeek.setMax(100);
                        brushSizeSeek.setProgress(brushSize);
                        brushGroup.check(id);
                        break;

                    case R.id.pencil_11:
                        setBrushType(14);
                        brushIndex = 14;
                        sizeSeek.setMax(10);
                        sizeSeek.setProgress(brushSize);
                        brushSizeSeek.setMax(10);
                        brushSizeSeek.setProgress(brushSize);
                        brushGroup.check(id);
                        break;

                }

            }
        });

        opacitySeek = (SeekBar) popupView.findViewById(R.id.opacity_seek);

        final TextView tv4 = (TextView) popupView.findViewById(R.id.textView4);

        tv4.setText(String.valueOf(opacity));

        // This slider changes only the alpha of the value c() returns and keeps its RGB part; 40
        // gives (40 * 255) / 100 = 102.
        opacitySeek.setMax(100);
        opacitySeek.setProgress(opacity);
        opacitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (drawingView != null) {
                        k7.c_2 brushSettings = drawingView.getBrushSettings();

                    opacity = progress;
                    int alpha = (progress * 255) / 100;
                    brushSettings.h(ColorUtils.setAlphaComponent(brushSettings.c(), alpha));
                }

                tv4.setText(String.valueOf(progress));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        // sizeSeek starts with brushMaxSize as its max. Moving it updates brushSize, the label and
        // the main slider, whose own listener passes the same progress / 100 again.
        sizeSeek = (SeekBar) popupView.findViewById(R.id.size_seek);

        sizeSeek.setMax(brushMaxSize);
        sizeSeek.setProgress(brushSize);
        sizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(drawingView != null){
                        k7.c_2 brushSettings = drawingView.getBrushSettings();
                        brushSettings.j(progress/100.0f);
                }

                brushSize = progress;
                tv2.setText(String.valueOf(progress));
                brushSizeSeek.setProgress(brushSize);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The preview is connected only when both the canvas and the preview view exist.
        BrushView brushPreview = popupView.findViewById(R.id.brush_v);
        if( drawingView != null && brushPreview != null){
            brushPreview.setDrawingView(drawingView);
        }
    }

    /**
     * Rounds dp times the display density: 200 dp at density 2.625 is 525 px, and at 3.0 is 600
     * px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = Math.round(dp * displayMetrics.density);
        return px;
    }

    /**
     * Reads a layer's bitmap with Q, stores it as that list item's thumbnail and redraws only that
     * row. Q is called before the range check, but the item is written only for 0 <= layerIndex <
     * layerList.size().
     */
    void refreshLayerPreview(int layerIndex) {

        if (drawingView != null) {
            Bitmap layerBitmap = drawingView.Q(layerIndex);

            if (layerList.size() > layerIndex && layerIndex >= 0) {

                LayerItem item = (LayerItem) layerList.get(layerIndex);
                item.setBitmap(layerBitmap);
                layerAdapter.notifyItemChanged(layerIndex);
            }
        }
    }

    /**
     * Installs a new HiddenLayerTouchListener for the given layer on target, replacing any
     * listener it had; callers remove it by setting the listener to null.
     */
    void attachLayerTouch(View target, int frameIndex) {
        target.setOnTouchListener(new HiddenLayerTouchListener(this, frameIndex));
    }

    /**
     * Euclidean distance between pointers 0 and 1, so two pointers have to be down; fingers at
     * (100, 100) and (130, 140) give 50.
     */
    private float pinchDistance(MotionEvent event) {
        float xSpan = event.getX(0) - event.getX(1);
        float ySpan = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(xSpan * xSpan + ySpan * ySpan);
    }

    /**
     * Angle in degrees of the line between pointers 0 and 1, from atan2, in the range -180 to 180.
     * Pointer 0 lying 10 px right of and 10 px below pointer 1 gives 45.
     */
    private float pinchAngle(MotionEvent event) {
        double deltaX = (event.getX(0) - event.getX(1));
        double deltaY = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(deltaY, deltaX);
        return (float) Math.toDegrees(radians);
    }

    /**
     * On ACTION_DOWN, tests the pixel under the finger in the view's drawing cache and returns
     * whether it differs from Color.TRANSPARENT, which is 0. Touches outside the cached bitmap
     * count as transparent. Later actions return true, so a gesture that began on an opaque pixel
     * keeps going. The cache has to exist, which setDrawingCache arranges for the round ruler.
     */
    public boolean isPixelOpaque(View v, MotionEvent event){
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            // createBitmap copies the cache, so recycling the copy below leaves the view's own
            // cache usable for the next touch.
            Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
            if(event.getX() < bitmap.getWidth() && event.getY() < bitmap.getHeight()){
                int pixel = bitmap.getPixel((int)event.getX(),(int)event.getY());
                bitmap.recycle();
                if(pixel != Color.TRANSPARENT){
                    return true;
                }else{
                    return false;
                }
            }else{
                return false;
            }
        }
        return true;
    }


    /**
     * Asks for write access with request code 1 on Marshmallow and later;
     * onRequestPermissionsResult acts on the answer without checking the code.
     */
    public void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(DrawActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    /**
     * A grant runs the picture save at once. On either answer, an open progressDialog is dismissed
     * unless the activity is finishing, and a refusal shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            new SaveTask(DrawActivity.this,drawingView,progressBar).save();
            if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } else {
            if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(DrawActivity.this, "Permission denied: Could not save", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Stores the layer's current bitmap in its list item and redraws that row. Unlike
     * refreshLayerPreview, nothing is read for an index outside the list, and the row is redrawn
     * even without a canvas.
     */
    void saveFrameBitmap(int frameIndex) {
        if (layerList.size() > frameIndex && frameIndex >= 0) {
            LayerItem item = (LayerItem) layerList.get(frameIndex);
            if( drawingView != null){
                item.setBitmap(drawingView.Q(frameIndex));
            }

            layerAdapter.notifyItemChanged(frameIndex);
        }
    }

    /**
     * Android calls this instead of recreating the activity for the configuration changes the
     * activity declares it handles, so the canvas is resized in place. Width and height were
     * measured in the creation orientation. Created in portrait with a 1080 x 1620 canvas and now
     * landscape, the params become 1620 wide and 1080 tall; back in portrait they return to 1080 x
     * 1620.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


        Display display = getWindowManager().getDefaultDisplay();

        // Store the device dimensions
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getRealMetrics(outMetrics);
        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;
        screenWidth = width;
        screenHeight = height;

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            if (isLandscape) {
                canvasLayoutParams = new RelativeLayout.LayoutParams(canvasWidth, canvasHeight);
            } else {

                canvasLayoutParams = new RelativeLayout.LayoutParams(canvasHeight, canvasWidth);
            }

            // -1 is RelativeLayout.TRUE, so the canvas stays centered.
            canvasLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

            drawingView.setLayoutParams(canvasLayoutParams);

        } else {

            if (isLandscape) {
                canvasLayoutParams = new RelativeLayout.LayoutParams(canvasHeight, canvasWidth);
            } else {
                canvasLayoutParams = new RelativeLayout.LayoutParams(canvasWidth,
                        canvasHeight);
            }

            canvasLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

            drawingView.setLayoutParams(canvasLayoutParams);

        }

        // Ruler positions were computed for the old screen, so a rotation closes the ruler panel,
        // hides both rulers and greys both toggles. It also sends B0 the same values the ruler
        // panel's close button sends.
        Animation animate = new TranslateAnimation(0, 0, 0, -rulerPanel.getHeight());
        animate.setDuration(400);
        rulerPanel.startAnimation(animate);

        rulerPanel.setVisibility(View.INVISIBLE);
        roundRulerView.setVisibility(View.INVISIBLE);

        ImageViewCompat.setImageTintList(this.rulerToggle, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.Light_gray)));
        ImageViewCompat.setImageTintList(this.roundRulerToggle, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.Light_gray)));
        if(this.rulerView.getVisibility() == View.VISIBLE){
            this.rulerView.setVisibility(View.INVISIBLE);
            }else if(this.roundRulerView.getVisibility() == View.VISIBLE){
            this.roundRulerView.setVisibility(View.INVISIBLE);
        }

            if(this.drawingView != null){
                this.drawingView.B0(0.0f, 0.0f, false, 0.0f, true, 400f, 600f, 600f, 0);
            }

    }

    /**
     * Sets up the screen in a required order. EdgeToEdge goes before super.onCreate, and the
     * canvas is sized and created before any brush settings are applied. Saved settings are
     * restored before setBrushGroupSetup checks a brush, and the panels are raised last so they
     * draw above the canvas and drawLayer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.only_drawing_activity);
        // Keeps the display awake while drawing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setupFullscreen();

        // getPreferences opens a file private to this activity class, separate from the "myfirst"
        // file that holds project data.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int counter = prefs.getInt("counter", 0); // Get the number of app launches, 0 is the default
        counter = counter+1; // Increment
        editor.putInt("counter", counter); // Increment and write new value to prefs
        editor.apply(); // Apply changes
        // launchCount gates the rating prompt in both save actions once it passes 7, that is, from
        // the eighth creation on.
        launchCount = counter;
        Log.d("Count: ", "Number of Lunch " + launchCount);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // One interstitial load starts per creation unless the user is ad-free. A failed load just
        // leaves interstitialAd null, and the exit paths then navigate without an ad.
        if (!AdFreePreferenceUtil.isAdFree()) {
            InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    interstitialAd = null;
                }

                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    onInterstitialLoaded(ad);
                }
                // Stores the loaded ad and its callbacks. Dismissal and show failure both clear
                // the ad and finish what was requested before showing it: going home with
                // CLEAR_TOP when pendingHome is set, otherwise an export through ProjectSaver when
                // pendingExport is set. Clearing it on show as well keeps the same ad object from
                // being shown twice.
                public void onInterstitialLoaded(final InterstitialAd interstitialAd) {
                    DrawActivity.this.interstitialAd = interstitialAd;
                    DrawActivity.this.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            DrawActivity.this.interstitialAd = null;
                            if(pendingHome){
                                Intent homeIntent = new Intent(DrawActivity.this, MainActivity.class);
                                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(homeIntent);
                            }else if (pendingExport){
                                // isExporting is set before the ProjectSaver is built, because its
                                // constructor takes each field's value at that moment.
                                isExporting = true;
                                ProjectSaver projectSaver = new ProjectSaver(DrawActivity.this,drawingView,parentLayout,loadFromSaved,initialPosition,projectSlot,
                                        brushIndex,brushColor,brushSize,imagePosition,layerAdapter.selectedPosition,isSaved,isExporting,opacity,projectName,projectWidth,
                                        projectHeight,progressBar);
                                projectSaver.execute();
                            }
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            DrawActivity.this.interstitialAd = null;
                            if(pendingHome){
                                Intent homeIntent = new Intent(DrawActivity.this, MainActivity.class);
                                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(homeIntent);
                            }else if (pendingExport){
                                isExporting = true;
                                ProjectSaver projectSaver = new ProjectSaver(DrawActivity.this,drawingView,parentLayout,loadFromSaved,initialPosition,projectSlot,
                                        brushIndex,brushColor,brushSize,imagePosition,layerAdapter.selectedPosition,isSaved,isExporting,opacity,projectName,projectWidth,
                                        projectHeight,progressBar);
                                projectSaver.execute();
                            }
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            DrawActivity.this.interstitialAd = null;
                        }
                    });
                }
            });
        }

        // getRealMetrics includes the area under the system bars, matching the full-screen layout.
        // These values become the default project size and the space the canvas has to fit into.
        Display display = getWindowManager().getDefaultDisplay();

        // Store the device dimensions
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getRealMetrics(outMetrics);

        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;
        screenWidth = width;
        screenHeight = height;

        progressBar =  findViewById(R.id.llProgressBar);

        rulerView = (ImageView) findViewById(R.id.im_move_zoom_rotate);
        rulerView.setVisibility(View.INVISIBLE);
        roundRulerView = (ImageView) findViewById(R.id.round_ruler);
        // Builds the round ruler's drawing cache up front, so isPixelOpaque has a bitmap to sample
        // on the first touch.
        this.setDrawingCache(roundRulerView);
        roundRulerView.setVisibility(View.INVISIBLE);

        Intent lastIntent = getIntent();

        if (lastIntent != null) {

            // Missing extras fall back to position 0, project 0, a new project, and the screen
            // size for the project's dimensions.
            imagePosition = lastIntent.getIntExtra("position",0);
            projectNumber = lastIntent.getIntExtra("project_Number",0);
            loadFromSaved = lastIntent.getBooleanExtra("boolean",false);
            projectName =   lastIntent.getStringExtra("Project_name_input");
            projectWidth =  lastIntent.getIntExtra("Project_size_1",width);
            projectHeight = lastIntent.getIntExtra("Project_size_2",height);
            initialPosition = imagePosition;

            addLayerButton = (ImageButton) findViewById(R.id.plus);
            ViewCompat.setElevation(addLayerButton, 4.0f);
            SharedPreferences sharedPreferences = getSharedPreferences("myfirst", Context.MODE_PRIVATE);

            // The per-slot values are read only when the "number" key exists. The key strings,
            // spelling included, must match those the project was stored under; otherwise the
            // stored values are out of reach. Opening project 2 reads "image_position2",
            // "resolution_width2" and "resolution_hight2".
            if (sharedPreferences.contains("number")) {

                projectSlot = sharedPreferences.getInt("number", projectSlot);

                if(loadFromSaved){

                    projectSlot = projectNumber;

                  imagePosition = sharedPreferences.getInt("image_position"+projectSlot, imagePosition);
                    projectWidth = sharedPreferences.getInt("resolution_width"+projectSlot, projectWidth);
                    projectHeight = sharedPreferences.getInt("resolution_hight"+projectSlot, projectHeight);

                }
            }

            parentLayout = (RelativeLayout) findViewById(R.id.parent);

            drawLayer = (RelativeLayout) findViewById(R.id.relativeLayout1);

            layerRecycler = (RecyclerView) findViewById(R.id.recycler_vie);

            settingsPanel = findViewById(R.id.relative_setting);
            layersPanel =  findViewById(R.id.relative_layers);
            toolsPanel = findViewById(R.id.relative_tools);
            settingsButton = (ImageView) findViewById(R.id.setting);
            pencilsPanel = findViewById(R.id.pencils_linear);
            View pencilsPanel1 =  findViewById(R.id.pencils_relative_first);
            brushSizeSeek = (SeekBar) findViewById(R.id.main_seek);
            toolScroll = (HorizontalScrollView) findViewById(R.id.scroll);

            // Among siblings, elevation also sets drawing order from Lollipop on. The panels get
            // 6, the settings button 8 and the progress view 10.
            ViewCompat.setElevation(layersPanel, 6.0f);
            ViewCompat.setElevation(toolsPanel, 6.0f);
            ViewCompat.setElevation(settingsPanel, 6.0f);
            ViewCompat.setElevation(toolScroll, 6.0f);

            ViewCompat.setElevation(pencilsPanel1, 6.0f);
            ViewCompat.setElevation(settingsButton, 8.0f);

            ViewCompat.setElevation(brushSizeSeek, 6.0f);
            ViewCompat.setElevation(progressBar, 10.0f);

            // A fresh static list each creation; the adapter and LayerRestorer work on this same
            // list object.
            layerList = new ArrayList<LayerItem>();
            layerAdapter = new LayerAdapter(getApplicationContext(),layerList);
            // One column with reverseLayout true puts index 0 at the bottom of the panel, so the
            // list runs in the same order as the stacked layers.
            GridLayoutManager layerLayoutManager = new GridLayoutManager(getApplicationContext(), 1, GridLayoutManager.VERTICAL, true);
            layerRecycler.setLayoutManager(layerLayoutManager);
            layerRecycler.setItemAnimator(new DefaultItemAnimator());
            layerRecycler.setAdapter(layerAdapter);

            layerAdapter.setLayerClickListener(new LayerAdapter.OnLayerClickListener() {
                // Toggles the tapped layer's hidden flag and informs the canvas: U when hiding, G0
                // when showing. When the hidden layer is the selected one, drawLayer is raised and
                // given that layer's touch listener, so touches meant for the invisible layer
                // reach that listener. Showing a layer removes drawLayer's listener.
                @Override
                public void onHideClick(View view, int position) {

                    if (layerList.size() > position) {

                        LayerItem item = (LayerItem) layerList.get(position);

                        boolean state = !item.isHidden();
                        item.setHidden(state);

                        if (state) {

                            drawingView.U(position);

                            if (layerAdapter.selectedPosition == position) {

                                drawLayer.bringToFront();
                                attachLayerTouch(drawLayer, position);
                            }

                        } else {
                            drawingView.G0(position);

                            drawLayer.setOnTouchListener(null);
                        }

                    }

                    layerAdapter.notifyDataSetChanged();

                }

                // Selects the tapped layer in both the list and the canvas. A hidden layer's
                // touches are routed through drawLayer as in onHideClick, and the panels are
                // raised again so they stay above it. A second tap on the layer that was already
                // selected opens the layer options popup just below the tapped row.
                @Override
                public void onLayerClick(final View view, final int position, ImageView imageView) {

                    previousFrame = layerAdapter.selectedPosition;
                    layerAdapter.selectedPosition = position;
                    layerAdapter.notifyDataSetChanged();

                    if (drawingView != null) {

                        drawingView.setCurrentFrame(layerAdapter.selectedPosition);
                    }

                    if (layerList.size() > layerAdapter.selectedPosition) {

                        LayerItem item = (LayerItem) layerList.get(layerAdapter.selectedPosition);

                        if (item.isHidden()) {

                            if (layerAdapter.selectedPosition == position) {
                                drawLayer.bringToFront();
                                bringPanelsToFront();
                                attachLayerTouch(drawLayer, position);
                            }
                        } else {

                            drawLayer.setOnTouchListener(null);
                        }
                    }

                    if (previousFrame == position) {

                        LayoutInflater inflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View popupView = inflater.inflate(R.layout.popup_window, null);
                        boolean focusable = false;
                        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, focusable);
                        popupWindow.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.curve, null));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            popupWindow.setElevation(10);
                        }
                        popupWindow.setOutsideTouchable(true);
                        int location[] = new int[2];

                        // Get the x, y location and store it in the location[] array
                        view.getLocationOnScreen(location);

                        // getLocationOnScreen gives the row's top-left corner, so adding its
                        // height places the popup directly under the row.
                        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0], location[1] + view.getHeight());

                        LinearLayout duplicateRow = popupView.findViewById(R.id.line1);
                        duplicateRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Head-room estimate: maxMemory - totalMemory + freeMemory is the
                                // heap still free plus what it may still grow, in bytes, and
                                // 30,000,000 is required before a layer is added. With a 256 MB
                                // limit, 100 MB allocated and 20 MB of that free, 176 MB is
                                // available.
                                if (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory() > 30000000) {

                                    if (drawingView != null) {
                                        // The popup opens only on a second tap, so position and
                                        // selectedPosition are the same layer here. Its alpha and
                                        // the bitmap from N are read first. addLayer then inserts
                                        // a layer above with code 4 and moves the selection up
                                        // one, so setBackgroundImage and d0 act on the new layer,
                                        // and its thumbnail goes to item position + 1.
                                        int layerAlpha = drawingView.b0(position);
                                        Bitmap layerCopy = drawingView.N(layerAdapter.selectedPosition, layerAlpha);
                                        addLayer(layerAdapter.selectedPosition, 4, true, true, false);
                                        drawingView.setBackgroundImage(layerCopy);
                                        drawingView.d0(layerAdapter.selectedPosition, layerAlpha);

                                        Bitmap thumb = null;
                                        if (layerCopy != null) {
                                            thumb = Bitmap.createScaledBitmap(layerCopy, thumbWidth, thumbHeight,
                                                    false);
                                        }

                                        if (layerList.size() > position + 1) {
                                            LayerItem item = (LayerItem) layerList.get(position + 1);
                                            item.setBitmap(thumb);
                                        }

                                        layerAdapter.notifyDataSetChanged();
                                    }
                                }else{
                                    Toast.makeText(DrawActivity.this, "Not enough memory available!", Toast.LENGTH_LONG).show();
                                }
                                popupWindow.dismiss();
                            }
                        });

                        final LinearLayout mergeRow = popupView.findViewById(R.id.line2);
                        mergeRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Merges the selected layer into the one below. The upper layer's
                                // bitmap and alpha are kept, J removes it with code 5, the list
                                // row goes too, and the selection drops by one. The lower layer's
                                // bitmap from N goes to r0 with code 5, then y0 receives the kept
                                // upper bitmap and alpha before the lower thumbnail is refreshed.
                                // Code 5 is what undo tests in F0 and redo in l0.
                                if (drawingView != null) {
                                    int layerAlpha = drawingView.b0(position);
                                    Bitmap upperBitmap = drawingView.N(layerAdapter.selectedPosition, layerAlpha);
                                    drawingView.J(position, 5);

                                    if (layerList.size() > position && position >= 0) {
                                        layerList.remove(position);
                                    }
                                    layerAdapter.selectedPosition = layerAdapter.selectedPosition - 1;
                                    layerAdapter.notifyItemRemoved(position);

                                    layerAdapter.notifyItemRangeChanged(position, layerList.size());
                                    // Removing a layer brings the count back under the limit, so
                                    // the add button is enabled and raised again.
                                    addLayerButton.setEnabled(true);
                                    ViewCompat.setElevation(addLayerButton, 4.0f);
                                    drawingView.setCurrentFrame(layerAdapter.selectedPosition);
                                    float alphaValue = drawingView.b0(position - 1);
                                    Bitmap refreshedBitmap = drawingView.N(position - 1, alphaValue);
                                    drawingView.r0(refreshedBitmap, 5, position - 1);

                                    drawingView.y0(upperBitmap, layerAlpha);

                                    refreshLayerPreview(position - 1);

                                    popupWindow.dismiss();
                                }
                            }
                        });

                        LinearLayout clearRow = popupView.findViewById(R.id.line3);
                        clearRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Clearing counts as a new edit: undo is enabled and redo disabled
                                // with matching icons, then the thumbnail is refreshed.
                                if (drawingView != null) {
                                    drawingView.G();
                                    undoButton.setEnabled(true);
                                    redoButton.setEnabled(false);
                                    undoButton.setImageResource(R.drawable.ic_action_content_undo);
                                    redoButton.setImageResource(R.drawable.ic_action_content_redo_disabled);
                                    refreshLayerPreview(position);

                                    popupWindow.dismiss();
                                }
                            }
                        });

                        final LinearLayout deleteRow = popupView.findViewById(R.id.line4);

                        final ImageView deleteIcon = popupView.findViewById(R.id.imageView4);
                        final TextView deleteLabel = popupView.findViewById(R.id.textView4);
                        final ImageView mergeIcon = popupView.findViewById(R.id.imageView2);
                        final TextView mergeLabel = popupView.findViewById(R.id.textView2);

                        // Layer 0 is the base layer, so its delete and merge rows are disabled and
                        // greyed. A disabled view does not perform clicks, so the listeners
                        // attached to these rows do not fire for it.
                        if(layerAdapter.selectedPosition == 0 ){
                            deleteRow.setEnabled(false);
                            ImageViewCompat.setImageTintList(deleteIcon, ColorStateList.valueOf(ContextCompat.getColor(DrawActivity.this, R.color.Light_gray)));
                            deleteLabel.setTextColor(ContextCompat.getColor(DrawActivity.this, R.color.Light_gray));
                            mergeRow.setEnabled(false);
                            ImageViewCompat.setImageTintList(mergeIcon, ColorStateList.valueOf(ContextCompat.getColor(DrawActivity.this, R.color.Light_gray)));
                            mergeLabel.setTextColor(ContextCompat.getColor(DrawActivity.this, R.color.Light_gray));

                        }

                        deleteRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (drawingView != null) {
                                    // Code 3 tags the removal, so undo (F0() == 3) can put the
                                    // layer back and redo (l0() == 3) can remove it again.
                                    drawingView.J(position, 3);

                                    if (layerList.size() > position && position >= 0) {
                                        layerList.remove(position);
                                    }

                                    layerAdapter.selectedPosition = layerAdapter.selectedPosition - 1;

                                    refreshLayerPreview(layerAdapter.selectedPosition);


                                    frameCount--;
                                    layerAdapter.notifyDataSetChanged();
                                    addLayerButton.setEnabled(true);
                                    ViewCompat.setElevation(addLayerButton, 4.0f);

                                    popupWindow.dismiss();
                                }
                            }
                        });

                        // b0 gives the layer's alpha from 0 to 255, shown as a rounded percentage:
                        // 191 * 100 / 255 = 74.9 becomes 75. The slider's 75 goes back as
                        // round(0.75 * 255) = 191, so an untouched value round-trips. With no
                        // canvas, the slider starts at 0.
                        float alphaF = 0;
                        if (drawingView != null) {
                            alphaF = drawingView.b0(layerAdapter.selectedPosition);
                        }
                        alphaF = alphaF * 100 / 255;
                        layerOpacity = Math.round(alphaF);
                        layerOpacitySeek = (SeekBar) popupView.findViewById(R.id.SeekBar);
                        layerOpacitySeek.setProgress(layerOpacity);
                        final TextView layerOpacityLabel = popupView.findViewById(R.id.textView6);
                        layerOpacityLabel.setText(String.valueOf(layerOpacity));
                        layerOpacitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                                layerOpacity = progress;
                                layerOpacityLabel.setText(String.valueOf(progress));
                                int alpha = Math.round((((float) layerOpacity) / 100) * 255);

                                if (drawingView != null) {
                                    drawingView.d0(layerAdapter.selectedPosition, alpha);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });

                        // A touch on the popup's background that no row consumes closes it.
                        popupView.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View arg0, MotionEvent arg1) {
                                popupWindow.dismiss();
                                return true;
                            }
                        });
                    } //end if (previousFrame == position)

                }


            });


            // The base layer item, number 0 and visible, is added before any other, so it sits at
            // index 0.
            LayerItem item = new LayerItem();
            item.setNumber(0);
            item.setBitmap(baseBitmap);
            item.setHidden(false);
            layerList.add(item);

            // Fits the project into the screen while keeping its aspect ratio. Tall projects first
            // fill the screen width and wide ones first fill the height; if the other side then
            // overflows, that side is filled instead. For a 1080 x 2340 screen and a 1920 x 1080
            // project, scale 2340 / 1080 = 2.17 gives width 4160, which is too wide. Width becomes
            // 1080, scale 1080 / 1920 = 0.5625 and height 607.
            canvasWidth = width;
            canvasHeight = height;

            thumbHeight =  projectHeight/10;
            thumbWidth =  projectWidth/10;

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                isLandscape = true; //if the device display is landscape
            }


            float scaleValue;
            if (projectHeight >= projectWidth) {

                scaleValue = (float) width / projectWidth;
                canvasHeight = (int) (projectHeight * scaleValue);

                if (canvasHeight > height) {

                    canvasHeight = height;
                    scaleValue = (float) height / projectHeight;
                    canvasWidth = (int) (projectWidth * scaleValue);
                }
            } else {

                scaleValue = (float) height / projectHeight;
                canvasWidth = (int) (projectWidth * scaleValue);

                if (canvasWidth > width) {

                    canvasWidth = width;
                    scaleValue = (float) width / projectWidth;
                    canvasHeight = (int) (projectHeight * scaleValue);
                }
            }

            canvasLayoutParams = new RelativeLayout.LayoutParams(canvasWidth, canvasHeight);
            canvasLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

            // The canvas gets the project's own pixel size, while the layout params give it the
            // smaller on-screen size and z0 receives the scale between the two.
            drawingView = new DrawingView(DrawActivity.this, projectWidth, projectHeight);
            drawingView.setLayoutParams(canvasLayoutParams);
                k7.c_2 brushSettings = drawingView.getBrushSettings();
                brushSettings.i(1); // default brush
                brushSettings.j(brushSize / 100.0f); // default brush size
                brushSettings.h(brushColor);

            // Matches the default brush type 1, the pencil at brushIndex 0, whose size range is
            // 0–10.
            brushSizeSeek.setMax(10);
            brushSizeSeek.setProgress(brushSize);
            Drawable bm = getResources().getDrawable(R.drawable.test_slider);
            brushSizeSeek.setThumb(bm);
            brushMaxSize = 10;

            selectedBrushId = R.id.pencil;
            drawingView.setUndoAndRedoEnable(true);


            // addView throws if a view already has a parent, so any existing parent is detached
            // first.
            if(drawingView.getParent() != null){
                ((ViewGroup)drawingView.getParent()).removeView(drawingView);
            }

            parentLayout.addView(drawingView);
            // Width and height go to z0 in the creation orientation's order, swapped when the
            // activity started in landscape.
            if (isLandscape) {
                drawingView.z0(scaleValue, canvasHeight, canvasWidth);
            } else {
                drawingView.z0(scaleValue, canvasWidth,
                        canvasHeight);
            }

            drawingView.setBackgroundColor(Color.WHITE);

            // Per-type values are handed to g for fourteen brush types; type 2 gets no call here.
            if(drawingView != null){
                    k7.c_2 brushSettings2 = drawingView.getBrushSettings();

                    brushSettings2.g(1, 0.03f);
                    brushSettings2.g(0, 0.2f);
                    brushSettings2.g(14, 0.03f);
                    brushSettings2.g(10, 0.03f);
                    brushSettings2.g(3, 0.2f);
                    brushSettings2.g(13, 0.1f);
                    brushSettings2.g(5, 0.3f);
                    brushSettings2.g(6, 0.4f);
                    brushSettings2.g(9, 0.1f);
                    brushSettings2.g(7, 0.3f);
                    brushSettings2.g(8, 0.1f);
                    brushSettings2.g(4, 0.2f);
                    brushSettings2.g(11, 0.2f);
                    brushSettings2.g(12, 0.2f);
            }

            // Saved brush index, size, color and opacity are read only when "number" exists, and
            // layers are restored for an opened project. applyBrushIndex runs setBrushType, which
            // passes the plain brushColor to h. h is then called again with the opacity alpha
            // (opacity 40 gives 102), so the restored opacity is the one that stays.
            if (sharedPreferences.contains("number")) {

                brushIndex = sharedPreferences.getInt("radio_pens"+projectSlot, brushIndex);
                brushSize = sharedPreferences.getInt("brush_size"+projectSlot, brushSize);
                brushColor = sharedPreferences.getInt("color"+projectSlot, brushColor);
                opacity = sharedPreferences.getInt("opacity"+projectSlot, opacity);


                if(loadFromSaved){
                    new LayerRestorer(DrawActivity.this, drawingView, drawLayer,layerList, layerAdapter, projectSlot, layerRecycler, progressBar).startRestore();

                }

                if(drawingView != null){
                    applyBrushIndex();

                        k7.c_2 brushSettings1 = drawingView.getBrushSettings();
                        brushSettings1.j(brushSize/100.0f);
                        brushSizeSeek.setMax(brushMaxSize);
                        brushSizeSeek.setProgress(brushSize);
                        int alpha = (opacity * 255) / 100;
                        brushSettings1.h(ColorUtils.setAlphaComponent(brushColor, alpha));
                }
            }



            // Runs after brushIndex is restored, so the right button is checked; recording its id
            // lets the first tap on that same button open the popup.
            setBrushGroupSetup();
            selectedBrushId = brushGroup.getCheckedRadioButtonId();

            if(drawingView != null){
                // Later bringToFront calls end up higher: the canvas first, drawLayer above it,
                // and the panels on top through bringPanelsToFront at the end of onCreate.
                drawingView.bringToFront();
            }

            drawLayer.bringToFront();

            addLayerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With bucket fill on, E is called again with the brush color and the bucket
                    // tint is cleared before the layer is added. Adding a layer needs about 30 MB
                    // of head-room, compared with 20 MB for undo and redo. Code 1 marks a
                    // user-added layer for the undo history.
                    if(bucketFillActive){
                        bucketFillActive = drawingView.E(brushColor);
                        ImageViewCompat.setImageTintList(bucketButton,null);
                    }
                    if (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory() > 30000000) {
                        addLayer(layerAdapter.selectedPosition, 1, true, true, false);
                    }else{
                        Toast.makeText(DrawActivity.this, "Not enough memory available!", Toast.LENGTH_LONG).show();
                    }
                }
            });

            undoButton = (ImageButton) findViewById(R.id.undo);
            undoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Y() returning false means there is something to undo. D0 gives the layer
                    // index of the step and F0 its code, matching the codes the delete row (3),
                    // merge row (5), duplicate (4) and add button (1) pass on. For 3 a layer is
                    // inserted at the index; for 5 one is inserted above it between two C0 calls;
                    // for 4 and 1 the layer at the index is taken out. Any other code runs C0 and
                    // refreshes the thumbnail.
                    if (drawingView != null) {

                        if (!drawingView.Y()) {

                            int frameIndex = drawingView.D0();

                            if (drawingView.F0() == 3) { // if the last item removed a layer

                                if (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory() > 20000000) {

                                    // addLayer with code 0 inserts at frameIndex itself and skips
                                    // the layer limit, so a layer can be restored even when ten
                                    // exist.
                                    addLayer(frameIndex, 0, true, true, false);
                                    drawingView.C0();

                                    saveFrameBitmap(frameIndex);
                                }else{
                                    Toast.makeText(DrawActivity.this, "Not enough memory available!", Toast.LENGTH_LONG).show();
                                }

                            } else if (drawingView.F0() == 5) { // if the last item  removed frame

                                if (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory() > 20000000) {

                                    // For code 5, C0 runs first, a layer is inserted one above
                                    // frameIndex, and C0 runs again. Both the inserted layer's
                                    // thumbnail and the one below are then refreshed.
                                    drawingView.C0();
                                    frameIndex++;
                                    addLayer(frameIndex, 0, true, true, false);
                                    drawingView.C0();

                                    saveFrameBitmap(frameIndex);
                                    saveFrameBitmap(frameIndex - 1);
                                }else{
                                    Toast.makeText(DrawActivity.this, "Not enough memory available!", Toast.LENGTH_LONG).show();
                                }

                            } else if (drawingView.F0() == 4 || drawingView.F0() == 1) {

                                // For codes 4 and 1, A and then J with code 0 take the layer out
                                // of the canvas and its list row is removed. The selection moves
                                // to the layer below, and n0 runs when E0 reports more than zero.
                                drawingView.A(frameIndex, drawingView.F0());

                                drawingView.J(frameIndex, 0);

                                if (layerList.size() > frameIndex && frameIndex >= 0) {
                                    layerList.remove(frameIndex);

                                }

                                if (layerAdapter.selectedPosition == frameIndex) {

                                    layerAdapter.selectedPosition = layerAdapter.selectedPosition - 1;

                                } else {

                                    layerAdapter.selectedPosition = frameIndex - 1;
                                }

                                layerAdapter.notifyItemRemoved(frameIndex);
                                layerAdapter.notifyItemRangeChanged(layerAdapter.selectedPosition, layerList.size());
                                addLayerButton.setEnabled(true);
                                ViewCompat.setElevation(addLayerButton, 4.0f);

                                if (drawingView.E0() > 0) {

                                    drawingView.n0();
                                }

                            } else {

                                drawingView.C0();
                                saveFrameBitmap(frameIndex);
                            }

                            // The buttons follow Y and X afterwards. The redo icon switches to its
                            // enabled image, and the undo icon turns grey only when nothing is
                            // left to undo.
                            undoButton.setEnabled(!drawingView.Y());
                            redoButton.setEnabled(!drawingView.X());

                            redoButton.setImageResource(R.drawable.ic_action_content_redo);

                            if(drawingView.Y()){
                                undoButton.setImageResource(R.drawable.ic_action_content_undo_disabled);
                            }

                        }
                    }
                }
            });

            redoButton  = (ImageButton) findViewById(R.id.redo);
            redoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (drawingView != null) {


                        // X() returning false means there is something to redo. k0 gives the layer
                        // index and l0 the code. For 1 and 4 a layer is inserted at the index
                        // again; for 5 and 3 the list row at the index is removed. Other codes run
                        // j0 and refresh the thumbnail.
                        if (!drawingView.X()) {

                            int  frameIndex = drawingView.k0();

                            if (drawingView.l0() == 1) { // if last operation was add

                                if (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory() > 20000000) {

                                    // Passing undoAvailable false makes addLayer send code 1 to f0
                                    // instead of 0.
                                    addLayer(frameIndex, 0, false, true, false);

                                    saveFrameBitmap(frameIndex);
                                    drawingView.m0();
                                }else{
                                    Toast.makeText(DrawActivity.this, "Not enough memory available!", Toast.LENGTH_LONG).show();
                                }

                            } else if (drawingView.l0() == 5) {

                                drawingView.j0();

                                if (layerList.size() > frameIndex && frameIndex >= 0) {
                                    layerList.remove(frameIndex);

                                }

                                if (layerAdapter.selectedPosition == frameIndex) {

                                    layerAdapter.selectedPosition = layerAdapter.selectedPosition - 1;
                                }

                                layerAdapter.notifyItemRemoved(frameIndex);
                                layerAdapter.notifyItemRangeChanged(layerAdapter.selectedPosition, layerList.size());
                                addLayerButton.setEnabled(true);
                                ViewCompat.setElevation(addLayerButton, 4.0f);

                                drawingView.j0();
                                saveFrameBitmap(frameIndex - 1);
                                drawingView.setCurrentFrame(layerAdapter.selectedPosition);

                            } else if (drawingView.l0() == 4) {
                                if (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory() > 20000000) {

                                    addLayer(frameIndex, 0, false, true, false);

                                    if (drawingView.E0() > 0) {
                                        drawingView.n0();
                                    }

                                    drawingView.j0();
                                    saveFrameBitmap(frameIndex);
                                }else{
                                    Toast.makeText(DrawActivity.this, "Not enough memory available!", Toast.LENGTH_LONG).show();
                                }

                            } else if (drawingView.l0() == 3) {

                                drawingView.J(frameIndex, 3);

                                if (layerList.size() > frameIndex && frameIndex >= 0) {
                                    layerList.remove(frameIndex);

                                }

                                if (layerAdapter.selectedPosition == frameIndex) {

                                    layerAdapter.selectedPosition = layerAdapter.selectedPosition - 1;
                                }

                                layerAdapter.notifyItemRemoved(frameIndex);
                                layerAdapter.notifyItemRangeChanged(layerAdapter.selectedPosition, layerList.size());
                                // frameIndex drops with the removal, so the visibility check below
                                // reads the layer that is now current.
                                frameIndex--;
                                addLayerButton.setEnabled(true);
                                ViewCompat.setElevation(addLayerButton, 4.0f);

                                drawingView.m0();
                            } else {

                                drawingView.j0();
                                saveFrameBitmap(frameIndex);
                            }

                            // After a redo, a layer that Z reports as not visible is marked hidden
                            // in the list, hidden with U, and routed through drawLayer if it is
                            // selected, so the list matches the canvas.
                            if (!drawingView.Z(frameIndex)) {

                                if(layerList.size() > frameIndex){
                                    LayerItem item = (LayerItem) layerList.get(frameIndex);
                                    item.setHidden(true);
                                }

                                drawingView.U(frameIndex);

                                if (layerAdapter.selectedPosition == frameIndex) {
                                    drawLayer.bringToFront();
                                    attachLayerTouch(drawLayer, frameIndex);
                                }

                            }

                            undoButton.setEnabled(!drawingView.Y());
                            redoButton.setEnabled(!drawingView.X());

                            undoButton.setImageResource(R.drawable.ic_action_content_undo);

                            if(drawingView.X()){
                                redoButton.setImageResource(R.drawable.ic_action_content_redo_disabled);
                            }

                        }
                    }
                }
            });

            // Called by the canvas after a drawing step. The count used by the interstitial gate
            // goes up, the current layer's thumbnail is refreshed, and undo and redo are set as
            // after a new edit.
            drawingView.setOnDrawListener( new DrawingView.OnDrawListener() {
                @Override
                public void onDraw() {


                    if (drawingView != null) {
                        drawCount++;
                        Bitmap currentBitmap = drawingView.Q(layerAdapter.selectedPosition);

                        if(layerList.size() > layerAdapter.selectedPosition){
                            LayerItem item = (LayerItem) layerList.get(layerAdapter.selectedPosition);
                            item.setBitmap(currentBitmap);
                        }
                    }

                    layerAdapter.notifyItemChanged(layerAdapter.selectedPosition);

                    undoButton.setEnabled(true);
                    redoButton.setEnabled(false);

                    undoButton.setImageResource(R.drawable.ic_action_content_undo);
                    redoButton.setImageResource(R.drawable.ic_action_content_redo_disabled);
                }
            });

            final ImageButton pencilsToggle = (ImageButton) findViewById(R.id.imageButton3);
            pencilsToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The pencils panel slides left out of view or back in from the left. A GONE
                    // panel matches neither branch, so the tap then does nothing.
                    if (pencilsPanel.getVisibility() == View.VISIBLE) {
                        pencilsToggle.setImageResource(R.drawable.ic_pencil_off);
                        Animation animate;
                        animate = new TranslateAnimation(0, -pencilsPanel.getWidth(), 0, 0);
                        animate.setDuration(500);
                        pencilsPanel.startAnimation(animate);
                        pencilsPanel.setVisibility(View.INVISIBLE);
                    } else if (pencilsPanel.getVisibility() == View.INVISIBLE) {
                        pencilsToggle.setImageResource(R.drawable.ic_pencil);
                        pencilsPanel.setVisibility(View.VISIBLE);
                        Animation animate;
                        animate = new TranslateAnimation(-pencilsPanel.getWidth(), 0, 0, 0);
                        animate.setDuration(500);
                        pencilsPanel.startAnimation(animate);
                    }

                }
            });

            bucketButton = (ImageButton) findViewById(R.id.bucket);
            bucketButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // E's return value decides the tint: the accent color while bucket fill is on,
                    // no tint otherwise.
                    bucketFillActive = drawingView.E(brushColor);
                    if(!bucketFillActive){
                        ImageViewCompat.setImageTintList(bucketButton,null);
                    }else {
                    ImageViewCompat.setImageTintList(bucketButton, ColorStateList.valueOf(ContextCompat.getColor(DrawActivity.this, R.color.colorAccent)));
                    }
                }
            });

            final ImageButton textButton = (ImageButton) findViewById(R.id.text);
            textButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // A0's return value decides whether text entry starts. When it returns true, a
                    // dialog asks for the text and font; when it returns false, the button is left
                    // untinted.
                    if (!drawingView.A0()) {
                        ImageViewCompat.setImageTintList(textButton,null);
                    } else {
                        ImageViewCompat.setImageTintList(textButton, ColorStateList.valueOf(ContextCompat.getColor(DrawActivity.this, R.color.colorAccent)));

                        AlertDialog.Builder builder = new AlertDialog.Builder(DrawActivity.this, R.style.CustomAlertDialog);
                        LayoutInflater inflater = getLayoutInflater();
                        View dialoglayout = inflater.inflate(R.layout.add_text, null);
                        builder.setView(dialoglayout);
                        final EditText text = (EditText) dialoglayout.findViewById(R.id.input);
                        textInput = text;
                        NumberPicker fontPicker = dialoglayout.findViewById(R.id.font_picker);
                        // The picker's minimum stays at the default 0, so its values cover the
                        // indices of fontPaths.
                        fontPicker.setMaxValue(fontPaths.length - 1);
                        fontPicker.setOnValueChangedListener(DrawActivity.this);

                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                String text1 = text.getText().toString();

                                // An empty entry still goes to D, but A0 is then called and the
                                // button untinted. The panels still hide with moveMode set, while
                                // textMode stays false, so the next settings tap brings the panels
                                // back without calling A0. Non-empty text sets textMode, and that
                                // tap then calls A0 to finish it.
                                if (text1.equals("")) {
                                    drawingView.D(text1, brushColor);

                                    drawingView.A0();
                                    ImageViewCompat.setImageTintList(textButton,null);

                                } else {

                                    drawingView.D(text1, brushColor);

                                }
                                    Animation animate;
                                    animate = new TranslateAnimation(0, layersPanel.getWidth(), 0, 0);
                                    animate.setDuration(500);
                                    layersPanel.startAnimation(animate);
                                    layersPanel.setVisibility(View.INVISIBLE);

                                    animate = new TranslateAnimation(0, -pencilsPanel.getWidth(), 0, 0);
                                    animate.setDuration(500);
                                    pencilsPanel.startAnimation(animate);
                                    pencilsPanel.setVisibility(View.INVISIBLE);

                                    animate = new TranslateAnimation(0, toolScroll.getWidth(), 0, 0);
                                    animate.setDuration(1000);
                                    toolScroll.startAnimation(animate);
                                    toolScroll.setVisibility(View.INVISIBLE);
                                    settingsButton.setImageResource(R.drawable.ic_check);
                                    moveMode = true;
                                    textMode = !text1.equals("");
                                    Toast.makeText(DrawActivity.this, "Tap-drag with one finger to move\nPinch with two fingers to scale", Toast.LENGTH_LONG).show();

                            }
                        });

                        // Cancel calls A0 and clears the text tint.
                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                drawingView.A0();
                                ImageViewCompat.setImageTintList(textButton,null);
                            }
                        });
                        textDialog = builder.create();
                        textDialog.setCanceledOnTouchOutside(false);
                        // A window shown while not focusable does not take focus from the
                        // immersive activity, so the system bars stay hidden. Clearing the flag
                        // after show lets the EditText get focus and the keyboard.
                        textDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                        textDialog.getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
                        textDialog.show();
                        textDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    }

                }
            });

            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // In normal mode the button opens the menu. While moveMode or textMode is set,
                    // it ends the current placement, brings the panels back and restores the menu
                    // icon.
                    if (!moveMode && !textMode) {

                        LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View popupView = inflater.inflate(R.layout.popup_setting, null);
                        final boolean focusable = false;
                        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, focusable);
                        popupWindow.setBackgroundDrawable(ResourcesCompat.getDrawable(v.getResources(), R.drawable.curve, null));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            popupWindow.setElevation(20);
                        }
                        popupWindow.setOutsideTouchable(true);
                        popupWindow.showAsDropDown(v);

                        LinearLayout insertImageRow = popupView.findViewById(R.id.line2);
                        insertImageRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent imageIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                imageIntent.addCategory(Intent.CATEGORY_OPENABLE);
                                imageIntent.setType("image/*");

                                // When no app answers ACTION_GET_CONTENT for images, a toast is
                                // shown instead of launching the chooser.
                                if (imageIntent.resolveActivity(getPackageManager()) != null) {
                                    imagePickerLauncher.launch(Intent.createChooser(imageIntent, "Select Image"));
                                } else {
                                    Toast.makeText(DrawActivity.this, "No app found to pick images", Toast.LENGTH_SHORT).show();
                                }


                                popupWindow.dismiss();
                            }
                        });


                        LinearLayout savePictureRow = popupView.findViewById(R.id.line3);
                        savePictureRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popupWindow.dismiss();

                                // The picture is saved when write permission is held, or on
                                // Android 10 and later without asking. Otherwise the permission
                                // request runs, and onRequestPermissionsResult starts the save on
                                // a grant.
                                if (ContextCompat.checkSelfPermission(DrawActivity.this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                                    new SaveTask(DrawActivity.this,drawingView,progressBar).save();


                                    // From the eighth creation on, a save also requests Play's
                                    // rating flow and launches it when the request succeeds; Play
                                    // decides whether anything appears.
                                    if(launchCount>7){
                                        final ReviewManager manager = ReviewManagerFactory.create(DrawActivity.this);
                                        Task<ReviewInfo> request = manager.requestReviewFlow();
                                        request.addOnCompleteListener(task -> {
                                            if (task.isSuccessful()) {
                                                // We can get the ReviewInfo object
                                                reviewInfo = task.getResult();
                                                Task<Void> flow = manager.launchReviewFlow(DrawActivity.this, reviewInfo);
                                                flow.addOnCompleteListener(nextTask -> {
                                                    // nothing to do once the review flow ends
                                                });
                                            }
                                        });



                                    }

                                } else {

                                    requestStoragePermission();

                                }

                            }
                        });

                        LinearLayout saveProjectRow = popupView.findViewById(R.id.line4);
                        saveProjectRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popupWindow.dismiss();
                                // The saver takes the fields' values at construction, so isSaved
                                // is false on the first menu save and true on later ones.
                                ProjectSaver projectSaver = new ProjectSaver(DrawActivity.this,drawingView,parentLayout,loadFromSaved,initialPosition,projectSlot,
                                        brushIndex,brushColor,brushSize,imagePosition,layerAdapter.selectedPosition,isSaved,isExporting,opacity,projectName,projectWidth,
                                        projectHeight,progressBar);
                                projectSaver.execute();
                                isSaved = true;

                                if(launchCount>7){
                                    final ReviewManager manager = ReviewManagerFactory.create(DrawActivity.this);
                                    Task<ReviewInfo> request = manager.requestReviewFlow();
                                    request.addOnCompleteListener(task -> {
                                        if (task.isSuccessful()) {
                                            // We can get the ReviewInfo object
                                            reviewInfo = task.getResult();
                                            Task<Void> flow = manager.launchReviewFlow(DrawActivity.this, reviewInfo);
                                            flow.addOnCompleteListener(nextTask -> {
                                                // nothing to do once the review flow ends
                                            });
                                        }
                                    });

                                    }


                            }
                        });

                        LinearLayout homeRow = popupView.findViewById(R.id.line5);
                        homeRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popupWindow.dismiss();
                                // The ad is shown only when it is loaded, the user is not ad-free
                                // and more than 7 drawing steps happened; pendingHome then lets
                                // the ad callback open MainActivity. Otherwise MainActivity starts
                                // at once, with CLEAR_TOP closing any activities above an existing
                                // MainActivity in the task.
                                if (interstitialAd != null && !AdFreePreferenceUtil.isAdFree() && drawCount >7) {
                                    pendingHome = true;
                                    interstitialAd.show(DrawActivity.this);

                                } else {
                                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                                    Intent homeIntent = new Intent(DrawActivity.this, MainActivity.class);
                                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(homeIntent);
                                }

                            }
                        });
                    } else {
                        Log.d("EXIT", "exit fullscreen");
                        settingsButton.setImageResource(R.drawable.menu_lines);

                        pencilsPanel.setVisibility(View.VISIBLE);
                        Animation animate;
                        animate = new TranslateAnimation(-pencilsPanel.getWidth(), 0, 0, 0);
                        animate.setDuration(500);
                        pencilsPanel.startAnimation(animate);

                        layersPanel.setVisibility(View.VISIBLE);
                        animate = new TranslateAnimation(layersPanel.getWidth(), 0, 0, 0);
                        animate.setDuration(500);
                        layersPanel.startAnimation(animate);

                        toolScroll.setVisibility(View.VISIBLE);
                        animate = new TranslateAnimation(toolScroll.getWidth(), 0, 0, 0);
                        animate.setDuration(1000);
                        toolScroll.startAnimation(animate);
                        moveMode = false;
                        if (textMode) {
                            drawingView.A0();
                            ImageViewCompat.setImageTintList(textButton,null);
                            textMode = false;
                        }

                        // Ending a selection move: v0's return is stored. When it is false the
                        // selection icon's tint is cleared, and when u0 returns false the
                        // selection toggle shows its off icon.
                        if (hasSelectionLayer) {
                            hasSelectionLayer = drawingView.v0();
                            if(!hasSelectionLayer){
                                ImageViewCompat.setImageTintList(selectionIcon,null);
                            }
                            if(!drawingView.u0()){
                                selectionToggle.setImageResource(R.drawable.ic_selection_off);
                            }
                        }

                        // For an inserted image, C(false) runs at once. The thumbnail is read from
                        // Q 500 ms later through a Handler on the main thread, using whichever
                        // layer is selected at that time.
                        if (hasPendingImage) {
                            drawingView.C(false);

                            Handler handler = new Handler();

                            handler.postDelayed(new Runnable() {
                                public void run() {

                                        Bitmap layerBitmap = drawingView.Q(layerAdapter.selectedPosition);

                                        if (layerList.size() > layerAdapter.selectedPosition) {
                                            LayerItem  item = (LayerItem) layerList.get(layerAdapter.selectedPosition);
                                            item.setBitmap(layerBitmap);
                                        }

                                        layerAdapter.notifyItemChanged(layerAdapter.selectedPosition);
                                }
                            }, 500);

                            hasPendingImage = false;
                        }
                    }
                }
            });

            final ImageButton layersToggle = (ImageButton) findViewById(R.id.imageButton5);
            layersToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same sliding toggle as the pencils panel, but toward the right edge.
                    if (layersPanel.getVisibility() == View.VISIBLE) {
                        layersToggle.setImageResource(R.drawable.layers_off);
                        Animation animate;
                        animate = new TranslateAnimation(0, layersPanel.getWidth(), 0, 0);
                        animate.setDuration(500);
                        layersPanel.startAnimation(animate);
                        layersPanel.setVisibility(View.INVISIBLE);
                    } else if (layersPanel.getVisibility() == View.INVISIBLE) {
                        layersToggle.setImageResource(R.drawable.layers);
                        layersPanel.setVisibility(View.VISIBLE);
                        Animation animate;
                        animate = new TranslateAnimation(layersPanel.getWidth(), 0, 0, 0);
                        animate.setDuration(500);
                        layersPanel.startAnimation(animate);
                    }
                }
            });

            // Measured once here and captured by the grid listener, which compares against this
            // creation-time value rather than a fresh reading.
            long availableMemory  = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
            final ImageButton gridToggle = (ImageButton) findViewById(R.id.imageButton12);
            gridToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(drawingView != null) {
                        // getGridMode decides the direction. Turning the grid off needs no memory
                        // check; turning it on needs 20 MB in the value above. S is called in both
                        // cases.
                        if (drawingView.getGridMode()) {
                            gridToggle.setImageResource(R.drawable.grid_off);
                            drawingView.S();
                        } else {
                            if(availableMemory>20000000){
                                gridToggle.setImageResource(R.drawable.grid);
                                drawingView.S();
                            }else{
                                Toast.makeText(DrawActivity.this, "Not enough memory available!", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            });

            selectionPanel = findViewById(R.id.selection_view);
            ViewCompat.setElevation(selectionPanel, 2.0f);

            selectionPanel.setVisibility(View.INVISIBLE);

            selectionToggle = (ImageButton) findViewById(R.id.imageButton13);
            selectionToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // u0's return value picks the toggle icon, and false also clears the selection
                    // icon's tint. The panel then slides in from the top or out upward.
                    if(!drawingView.u0()){
                        selectionToggle.setImageResource(R.drawable.ic_selection_off);
                        ImageViewCompat.setImageTintList(selectionIcon,null);

                    }else{
                        selectionToggle.setImageResource(R.drawable.ic_selection);
                    }

                    if (selectionPanel.getVisibility() == View.VISIBLE) {
                        Animation animate = new TranslateAnimation(0, 0, 0, -selectionPanel.getHeight());
                        animate.setDuration(400);
                        selectionPanel.startAnimation(animate);
                        selectionPanel.setVisibility(View.INVISIBLE);
                    } else {
                        selectionPanel.setVisibility(View.VISIBLE);
                        Animation animate = new TranslateAnimation(0, 0, -selectionPanel.getHeight(), 0);
                        animate.setDuration(500);
                        selectionPanel.startAnimation(animate);
                    }
                }
            });



            ImageView copyButton = (ImageView) findViewById(R.id.imageButton20);
            copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Copy and cut keep the bitmap they return; paste shows "Pasted" even when
                    // nothing was copied.
                    clipboardBitmap = drawingView.s0();
                    Toast.makeText(DrawActivity.this, "Copied", Toast.LENGTH_LONG).show();
                }
            });

            ImageView cutButton = (ImageView) findViewById(R.id.imageButton21);
            cutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    clipboardBitmap = drawingView.t0();
                    Toast.makeText(DrawActivity.this, "Cut", Toast.LENGTH_LONG).show();

                }
            });

            ImageView pasteButton = (ImageView) findViewById(R.id.imageButton22);
            pasteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (clipboardBitmap != null) {
                        drawingView.w0(clipboardBitmap);

                    }

                    Toast.makeText(DrawActivity.this, "Pasted", Toast.LENGTH_LONG).show();

                }
            });

            selectionIcon = (ImageView) findViewById(R.id.imageButton23);
            selectionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // v0's result becomes hasSelectionLayer. True tints the icon and hides the
                    // selection panel along with the other panels, so the next settings tap ends
                    // the selection move through the hasSelectionLayer branch.
                    hasSelectionLayer = drawingView.v0();

                    if (!hasSelectionLayer) {
                        ImageViewCompat.setImageTintList(selectionIcon,null);
                    } else {
                        ImageViewCompat.setImageTintList(selectionIcon, ColorStateList.valueOf(ContextCompat.getColor(DrawActivity.this, R.color.colorAccent)));

                        Animation animate = new TranslateAnimation(0, 0, 0, -selectionPanel.getHeight());
                        animate.setDuration(200);
                        selectionPanel.startAnimation(animate);
                        selectionPanel.setVisibility(View.INVISIBLE);

                        animate = new TranslateAnimation(0, layersPanel.getWidth(), 0, 0);
                        animate.setDuration(500);
                        layersPanel.startAnimation(animate);
                        layersPanel.setVisibility(View.INVISIBLE);

                        animate = new TranslateAnimation(0, -pencilsPanel.getWidth(), 0, 0);
                        animate.setDuration(500);
                        pencilsPanel.startAnimation(animate);
                        pencilsPanel.setVisibility(View.INVISIBLE);

                        animate = new TranslateAnimation(0, toolScroll.getWidth(), 0, 0);
                        animate.setDuration(1500);
                        toolScroll.startAnimation(animate);
                        toolScroll.setVisibility(View.INVISIBLE);

                        settingsButton.setImageResource(R.drawable.ic_check);
                        moveMode = true;
                        Toast.makeText(DrawActivity.this, "Tap-drag with one finger to move\n  Pinch with two fingers to scale\n" +
                                "Two fingers Double Tap to reset", Toast.LENGTH_LONG).show();
                    }
                }
            });

            final ImageButton colorButton = (ImageButton) findViewById(R.id.imageButton14);
            colorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    // Opens a 220 x 290 dp color popup whose picker shows brushColor as both the
                    // old and the new centre, so the starting color sits beside the new one. Live
                    // changes come through onColorChanged, and the color set into the picker is
                    // applied once when the popup opens.
                    LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View popupView = inflater.inflate(R.layout.popup_color, null);

                    int popupWidth = dpToPx(220);
                    int popupHeight = dpToPx(290);

                    boolean focusable = false;
                    final PopupWindow popupWindow = new PopupWindow(popupView, popupWidth, popupHeight, focusable);
                    popupWindow.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.curve_gray, null));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        popupWindow.setElevation(10);
                    }
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.showAsDropDown(v);

                    ColorPicker picker = (ColorPicker) popupView.findViewById(R.id.picker);
                    SaturationBar saturationBar = (SaturationBar) popupView.findViewById(R.id.saturationbar);
                    ValueBar valueBar = (ValueBar) popupView.findViewById(R.id.valuebar);

                    // Linking the bars makes saturation and value edits act on the picker's
                    // current color.
                    picker.addSaturationBar(saturationBar);
                    picker.addValueBar(valueBar);

                    picker.setOldCenterColor(brushColor);
                    picker.setShowOldCenterColor(true);
                    picker.setNewCenterColor(brushColor);
                    picker.setColor(brushColor);

                    picker.setOnColorChangedListener(DrawActivity.this); // color change event added

                    if (drawingView != null) {
                        k7.c_2 brushSettings = drawingView.getBrushSettings();
                        brushSettings.h(picker.getColor());
                    }
                    brushColor = picker.getColor();
                }
            });

            rulerPanel = findViewById(R.id.ruler_view);
            ViewCompat.setElevation(rulerPanel, 3.0f);

            rulerPanel.setVisibility(View.INVISIBLE);

            ImageButton rulerPanelToggle = (ImageButton) findViewById(R.id.imageButton9);
            rulerPanelToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Closing the ruler panel also hides both rulers and greys both toggles. It
                    // sends B0 false as the third argument with fixed values, the same call
                    // onConfigurationChanged makes.
                    if (rulerPanel.getVisibility() == View.VISIBLE) {
                        Animation animate = new TranslateAnimation(0, 0, 0, -rulerPanel.getHeight());
                        animate.setDuration(400);
                        rulerPanel.startAnimation(animate);
                        rulerPanel.setVisibility(View.INVISIBLE);

                        if(drawingView != null){
                            drawingView.B0(0.0f, 0.0f, false, 0.0f, true, 400f, 600f, 600f, 0);
                        }

                        rulerView.setVisibility(View.INVISIBLE);
                        roundRulerView.setVisibility(View.INVISIBLE);
                        ImageViewCompat.setImageTintList(rulerToggle, ColorStateList.valueOf(ContextCompat.getColor(DrawActivity.this, R.color.Light_gray)));
                        ImageViewCompat.setImageTintList(roundRulerToggle, ColorStateList.valueOf(ContextCompat.getColor(DrawActivity.this, R.color.Light_gray)));

                    } else {
                        rulerPanel.setVisibility(View.VISIBLE);
                        Animation animate = new TranslateAnimation(0, 0, -rulerPanel.getHeight(), 0);
                        animate.setDuration(500);
                        rulerPanel.startAnimation(animate);
                    }

                }
            });

            // Places the straight ruler across the middle of the screen. deltaX and deltaY are the
            // gaps between the screen and the centered canvas, with canvas width and height
            // swapped when the current orientation differs from creation; rulerX and rulerY turn
            // the ruler's screen position into canvas coordinates. Portrait example: a 1080 x 2340
            // screen and a 1080 x 1920 canvas give gaps 0 and 210, a 1080 x 135 ruler at top
            // margin 540, and rulerY = 540 - 210 = 330.
            rulerToggle = (ImageButton) findViewById(R.id.imageButton10);
            rulerToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ImageViewCompat.setImageTintList(roundRulerToggle, ColorStateList.valueOf(ContextCompat.getColor(DrawActivity.this, R.color.Light_gray)));
                    ImageViewCompat.setImageTintList(rulerToggle,null);

                    rulerView = (ImageView) findViewById(R.id.im_move_zoom_rotate);

                    roundRulerView.setVisibility(View.INVISIBLE);
                    float deltaX;
                    float deltaY;
                    float rulerX;
                    float rulerY;
                    RelativeLayout.LayoutParams layoutParams;

                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                        // Landscape uses a vertical strip one eighth of the screen height wide and
                        // as tall as the screen, with its left edge at half the screen height;
                        // screenHeight / 2 is integer division before the float subtraction.
                        rulerLength = screenHeight;
                        if (isLandscape) {
                            deltaX = (screenWidth - canvasWidth) / 2.0f;
                            deltaY = (rulerLength - canvasHeight) / 2.0f;
                        } else {
                            deltaX = (screenWidth - canvasHeight) / 2.0f;
                            deltaY = (rulerLength - canvasWidth) / 2.0f;
                        }
                        rulerX = screenHeight / 2 - deltaX;
                        rulerY = 0.0f - deltaY;
                        // store image which will be used as ruler with image view
                        rulerView.setImageResource(R.drawable.ic_straight_ruler_land_270);
                        layoutParams = new RelativeLayout.LayoutParams(rulerLength / 8, rulerLength);
                        layoutParams.leftMargin = rulerLength / 2;
                        layoutParams.topMargin = 0;
                        layoutParams.bottomMargin = 0;
                        layoutParams.rightMargin = 0;
                        rulerView.setRotation(0f);

                    } else {

                        rulerLength = screenWidth;
                        if (isLandscape) {
                            deltaX = (screenWidth - canvasHeight) / 2.0f;
                            deltaY = (screenHeight - canvasWidth) / 2.0f;
                        } else {
                            deltaX = (screenWidth - canvasWidth) / 2.0f;
                            deltaY = (screenHeight - canvasHeight) / 2.0f;
                        }
                        rulerX = 0.0f - deltaX;
                        rulerY = screenWidth / 2 - deltaY;
                        // store image as ruler
                        rulerView.setImageResource(R.drawable.ic_straight_ruler);
                        layoutParams = new RelativeLayout.LayoutParams(rulerLength, rulerLength / 8);
                        layoutParams.leftMargin = 0;
                        layoutParams.topMargin = rulerLength / 2;
                        layoutParams.bottomMargin = 0;
                        layoutParams.rightMargin = 0;
                        rulerView.setRotation(0f);
                    }

                    rulerView.setLayoutParams(layoutParams);
                    rulerView.setVisibility(View.VISIBLE);
                    rulerView.bringToFront();
                    // B0 receives the ruler's position, true as the third argument, rotation 0,
                    // false as the fifth and the ruler length.
                    if(drawingView != null){
                        drawingView.B0(rulerX, rulerY, true, 0f, false, 0f, 0f,
                                0f, rulerLength);
                    }

                    final float finalDeltaX = deltaX;
                    final float finalDeltaY = deltaY;

                    rulerView.setOnTouchListener(new View.OnTouchListener() {

                        RelativeLayout.LayoutParams params;
                        int wid, hei;
                        float _xDelta = 0, _yDelta = 0;
                        float x1 = 0, y1 = 0;
                        float rotationNext = 0;

                        // Variable to store Image x-y
                        int[] coordinates = new int[2];

                        @Override
                        public boolean onTouch(View view, MotionEvent event) {

                            // Runs before the event is handled, so the offset and rotation sent to
                            // B0 come from the layout as it was before this event.
                            ImageView eventView = (ImageView) view;
                            // Getting Image x-y
                            eventView.getLocationInWindow(coordinates);
                            rulerOffsetX = (float) coordinates[0] - finalDeltaX;
                            rulerOffsetY = (float) coordinates[1] - finalDeltaY;
                            rotationValue = eventView.getRotation();
                            if(drawingView != null){
                                drawingView.B0(rulerOffsetX, rulerOffsetY, true, rotationValue, false, 0f, 0f,
                                        0f, rulerLength);
                            }

                            switch (event.getAction() & MotionEvent.ACTION_MASK) {

                                // The finger's offset from the margins is stored at ACTION_DOWN,
                                // so moves keep the same grip point under the finger.
                                case MotionEvent.ACTION_DOWN:
                                    params = (RelativeLayout.LayoutParams) eventView
                                            .getLayoutParams();
                                    if (params != null) {
                                        // Get scaled width and height
                                        wid = params.width;
                                        hei = params.height;

                                        // Cursor original position
                                        _xDelta = event.getRawX() - params.leftMargin;
                                        _yDelta = event.getRawY() - params.topMargin;

                                        touchMode = 1;
                                    }

                                    break;

                                // A second finger switches to rotation when the fingers are more
                                // than 10 px apart. Lifting either finger drops to mode 0, so
                                // dragging stops until the next ACTION_DOWN.
                                case MotionEvent.ACTION_POINTER_DOWN:
                                    pinchStartDistance = pinchDistance(event);
                                    if (pinchStartDistance > 10f) {
                                        touchMode = 2;
                                    }
                                    rotateStartAngle = pinchAngle(event);
                                    break;

                                case MotionEvent.ACTION_POINTER_UP:
                                    touchMode = 0;
                                    break;

                                case MotionEvent.ACTION_MOVE:

                                    if (touchMode == 1) { // Drag mode
                                        x1 = event.getRawX();
                                        y1 = event.getRawY();
                                        if (params != null) {

                                            // Assign new top and left margins
                                            params.leftMargin = (int) (x1 - _xDelta);
                                            params.topMargin = (int) (y1 - _yDelta);
                                            params.rightMargin = 0;
                                            params.bottomMargin = 0;
                                            params.rightMargin = params.leftMargin + (params.width * 15);
                                            params.bottomMargin = params.topMargin + (params.height * 15);

                                            // Update ImageView
                                            eventView.setLayoutParams(params);
                                        }
                                    } else if (touchMode == 2) {

                                        if (event.getPointerCount() == 2) { // rotate mode
                                            rotateCurrentAngle = pinchAngle(event);
                                            // Adds the change since the last move to the current
                                            // rotation; that move's angle starts the next change.
                                            rotationNext = rotateCurrentAngle - rotateStartAngle;
                                            rotateStartAngle = rotateCurrentAngle;
                                            x1 = event.getRawX();
                                            y1 = event.getRawY();

                                            // A zero-duration ViewPropertyAnimator applies the
                                            // rotation step at once; rotationBy adds to the view's
                                            // current rotation.
                                            eventView.animate().rotationBy(rotationNext)
                                                    .setDuration(0)
                                                    .setInterpolator(new LinearInterpolator()).start();

                                        }
                                    }

                                    break;
                            }

                            // Consuming each event keeps touches that land on the ruler from
                            // reaching the canvas below.
                            return true;
                        }
                    });

                }
            });

            roundRulerToggle = (ImageButton) findViewById(R.id.imageButton11);
            // Places the 400 x 400 px round ruler and keeps the canvas informed of its centre and
            // scale. The code sets no pivot, so scaling happens around the view's centre, which
            // stays at margin + 200. Portrait example: a 1080-wide screen gives left 270 and top
            // 340, so the centre is at (470, 540); with gaps 0 and 210 the anchor is (470, 330).
            roundRulerToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ImageViewCompat.setImageTintList(rulerToggle, ColorStateList.valueOf(ContextCompat.getColor(DrawActivity.this, R.color.Light_gray)));
                    ImageViewCompat.setImageTintList(roundRulerToggle,null);
                    rulerView.setVisibility(View.INVISIBLE);
                    roundRulerView.setVisibility(View.VISIBLE);
                    roundRulerView.bringToFront();
                    float deltaX;
                    float deltaY;
                    RelativeLayout.LayoutParams layoutParams;

                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                        rulerLength = screenHeight;
                        if (isLandscape) {
                            deltaX = (screenWidth - canvasWidth) / 2.0f;
                            deltaY = (rulerLength - canvasHeight) / 2.0f;
                        } else {
                            deltaX = (screenWidth - canvasHeight) / 2.0f;
                            deltaY = (rulerLength - canvasWidth) / 2.0f;
                        }
                        scaleAnchor = 170;
                        roundAnchorX = screenHeight / 2 + 200f - deltaX;
                        roundAnchorY = screenHeight / 2 - deltaY;

                        if (drawingView != null) {
                            drawingView.B0(0, 0, true, 0, true, scaleAnchor, roundAnchorX,
                                    roundAnchorY, 0);
                        }
                        // Sizes here are raw pixels, not dp, so the ruler's on-screen size varies
                        // with density, and the 200 in the anchor formulas is half of this 400.
                        layoutParams = new RelativeLayout.LayoutParams(400, 400);
                        layoutParams.leftMargin = screenHeight / 2;
                        layoutParams.topMargin = screenHeight / 2 - 200;
                        layoutParams.bottomMargin = 0;
                        layoutParams.rightMargin = 0;

                    } else {

                        rulerLength = screenWidth;
                        if (isLandscape) {
                            deltaX = (screenWidth - canvasHeight) / 2.0f;
                            deltaY = (screenHeight - canvasWidth) / 2.0f;
                        } else {
                            deltaX = (screenWidth - canvasWidth) / 2.0f;
                            deltaY = (screenHeight - canvasHeight) / 2.0f;
                        }
                        scaleAnchor = 170;
                        roundAnchorX = screenWidth / 4 + 200f - deltaX;
                        roundAnchorY = screenWidth / 2 - deltaY;

                        if (drawingView != null) {
                            drawingView.B0(0, 0, true, 0, true, scaleAnchor, roundAnchorX,
                                    roundAnchorY, 0);
                        }
                        layoutParams = new RelativeLayout.LayoutParams(400, 400);
                        layoutParams.leftMargin = screenWidth / 4;
                        layoutParams.topMargin = screenWidth / 2 - 200;
                        layoutParams.bottomMargin = 0;
                        layoutParams.rightMargin = 0;
                    }

                    roundRulerView.setLayoutParams(layoutParams);
                    roundRulerView.setScaleX(1f);
                    roundRulerView.setScaleY(1f);

                    final float finalDeltaX = deltaX;
                    final float finalDeltaY = deltaY;

                    roundRulerView.setOnTouchListener(new View.OnTouchListener() {

                        RelativeLayout.LayoutParams params;
                        int wid, hei;
                        float lastScale;
                        float _xDelta = 0, _yDelta = 0;
                        float x1 = 0, y1 = 0;

                        @Override
                        public boolean onTouch(View view, MotionEvent event) {

                            boolean touchAccept = false;
                            ImageView eventView = (ImageView) view;

                            // A touch that starts on a transparent pixel of the ruler image
                            // returns false, so the event falls through to the views below.
                            if (isPixelOpaque(eventView, event)) {

                                touchAccept = true;

                                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                                    case MotionEvent.ACTION_DOWN:
                                        params = (RelativeLayout.LayoutParams) eventView
                                                .getLayoutParams();
                                        // Get scaled width and height
                                        wid = params.width;
                                        hei = params.height;

                                        // Cursor original position
                                        _xDelta = event.getRawX() - params.leftMargin;
                                        _yDelta = event.getRawY() - params.topMargin;

                                        touchMode = 1;

                                        break;

                                    case MotionEvent.ACTION_POINTER_DOWN:
                                        pinchStartDistance = pinchDistance(event);
                                        if (pinchStartDistance > 10f) {
                                            touchMode = 2;
                                        }
                                        break;

                                    case MotionEvent.ACTION_POINTER_UP:
                                        touchMode = 0;
                                        break;

                                    case MotionEvent.ACTION_MOVE:

                                        // Dragging moves the margins with the finger and
                                        // recomputes the anchor. The far right and bottom margins
                                        // differ by orientation, but the anchor formula is the
                                        // same.
                                        if (touchMode == 1) { // Drag mode

                                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                                if (params != null) {

                                                    x1 = event.getRawX();
                                                    y1 = event.getRawY();
                                                    // Assign new top and left margins
                                                    params.leftMargin = (int) (x1 - _xDelta);
                                                    params.topMargin = (int) (y1 - _yDelta);

                                                    roundAnchorX = params.leftMargin + 200 - finalDeltaX;
                                                    roundAnchorY = params.topMargin + 200 - finalDeltaY;

                                                    params.rightMargin = 0;
                                                    params.bottomMargin = 0;
                                                    params.rightMargin = params.leftMargin + (params.width * 10);
                                                    params.bottomMargin = params.topMargin + (params.height * 15);
                                                }
                                            } else {

                                                if (params != null) {

                                                    x1 = event.getRawX();
                                                    y1 = event.getRawY();
                                                    // Assign new top and left margins
                                                    params.leftMargin = (int) (x1 - _xDelta);
                                                    params.topMargin = (int) (y1 - _yDelta);

                                                    roundAnchorX = params.leftMargin + 200 - finalDeltaX;
                                                    roundAnchorY = params.topMargin + 200 - finalDeltaY;

                                                    params.rightMargin = 0;
                                                    params.bottomMargin = 0;
                                                    params.rightMargin = params.leftMargin + (params.width * 5);
                                                    params.bottomMargin = params.topMargin + (params.height * 10);
                                                }

                                            }

                                            if (drawingView != null) {
                                                drawingView.B0(0, 0, true, 0, true, scaleAnchor, (roundAnchorX),
                                                        (roundAnchorY), 0);
                                            }

                                            if (params != null) {
                                                // Update ImageView
                                                eventView.setLayoutParams(params);
                                            }

                                        } else if (touchMode == 2) {

                                            if (event.getPointerCount() == 2) { // pinch to zoom mode

                                                // Scale grows by the ratio of the finger distance to
                                                // the last accepted distance. Fingers 100 px apart
                                                // moving to 150 at scale 1 give 1.5, and then 165
                                                // gives 1.5 * 1.1 = 1.65. Distances of 10 px or less
                                                // are ignored.
                                                float scale = pinchDistance(event);

                                                if (scale > 10f) {
                                                    float newScale = scale / pinchStartDistance
                                                            * eventView.getScaleX();
                                                    // The change since the last applied move is
                                                    // multiplied onto the current scale. A lower bound
                                                    // of 0.1 stops the ruler from shrinking to nothing.
                                                    if (newScale > 0.1) {
                                                        pinchStartDistance = scale;
                                                        lastScale = newScale;
                                                        eventView.setScaleX(newScale);
                                                        eventView.setScaleY(newScale);
                                                    }
                                                }


                                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                                if (params != null) {

                                                    x1 = event.getRawX();
                                                    y1 = event.getRawY();
                                                    // Assign new top and left margins
                                                    params.leftMargin = (int) ((x1 - _xDelta) + lastScale);
                                                    params.topMargin = (int) ((y1 - _yDelta) + lastScale);

                                                    // Assign new ImageView position
                                                    params.rightMargin = 0;
                                                    params.bottomMargin = 0;
                                                    params.rightMargin = params.leftMargin + (params.width * 5);
                                                    params.bottomMargin = params.topMargin
                                                            + (params.height * 10);

                                                    // Update ImageView
                                                    eventView.setLayoutParams(params);

                                                    roundAnchorX = params.leftMargin + 200 - finalDeltaX;
                                                    roundAnchorY = params.topMargin + 200 - finalDeltaY;
                                                    scaleAnchor = (lastScale * 170);

                                                }

                                            } else {

                                                if (params != null) {

                                                    x1 = event.getRawX();
                                                    y1 = event.getRawY();
                                                    // Assign new top and left margins
                                                    params.leftMargin = (int) ((x1 - _xDelta) + lastScale);
                                                    params.topMargin = (int) ((y1 - _yDelta) + lastScale);

                                                    // Assign new ImageView position
                                                    params.rightMargin = 0;
                                                    params.bottomMargin = 0;
                                                    params.rightMargin = params.leftMargin + (params.width * 5);
                                                    params.bottomMargin = params.topMargin
                                                            + (params.height * 10);

                                                    // Update ImageView
                                                    eventView.setLayoutParams(params);

                                                    roundAnchorX = params.leftMargin + 200 - finalDeltaX;
                                                    roundAnchorY = params.topMargin + 200 - finalDeltaY;
                                                    scaleAnchor = lastScale * 170;
                                                }
                                            }
                                            if (drawingView != null) {
                                                drawingView.B0(0, 0, true, 0, true, scaleAnchor, roundAnchorX,
                                                        (roundAnchorY), 0);
                                            }

                                        }
                                    }
                                        break;
                                }

                            } else {
                                // For a touch that was not accepted, the pixel test runs again and
                                // its false result is returned.
                                touchAccept = isPixelOpaque(eventView, event);
                            }

                            return touchAccept;
                        }
                    });

                }
            });

            ImageButton fullscreenButton  = (ImageButton) findViewById(R.id.imageButton16);
            // Hides the panels for a full-screen canvas. Meanwhile the icon shows exit-fullscreen,
            // and moveMode makes the next settings tap bring the panels back.
            fullscreenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    Animation animate;
                    animate = new TranslateAnimation(0, layersPanel.getWidth(), 0, 0);
                    animate.setDuration(500);
                    layersPanel.startAnimation(animate);
                    layersPanel.setVisibility(View.INVISIBLE);

                    animate = new TranslateAnimation(0, -pencilsPanel.getWidth(), 0, 0);
                    animate.setDuration(500);
                    pencilsPanel.startAnimation(animate);
                    pencilsPanel.setVisibility(View.INVISIBLE);

                    animate = new TranslateAnimation(0, toolScroll.getWidth(), 0, 0);
                    animate.setDuration(1500);
                    toolScroll.startAnimation(animate);
                    toolScroll.setVisibility(View.INVISIBLE);

                    settingsButton.setImageResource(R.drawable.ic_exit_fullscreen);
                    moveMode = true;
                }

            });

            // Activity-result launchers must be registered before the activity starts, which is
            // why this happens in onCreate; the lambda forwards each result to onImagePicked.
            imagePickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onImagePicked(result));
            bringPanelsToFront();

            // Back opens a three-button dialog: leave, save or cancel. The callback stays enabled,
            // so the system back action does not close the screen by itself.
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {

                    AlertDialog.Builder builder = new AlertDialog.Builder(DrawActivity.this, R.style.CustomAlertDialog);

                    LayoutInflater inflater = LayoutInflater.from(DrawActivity.this);
                    View dialoglayout = inflater.inflate(R.layout.alert_dialog, null);
                    builder.setView(dialoglayout);

                    TextView titleText = (TextView) dialoglayout.findViewById(R.id.title);
                    Button leaveButton = dialoglayout.findViewById(R.id.message1);
                    Button saveButton = dialoglayout.findViewById(R.id.message2);
                    Button cancelButton = dialoglayout.findViewById(R.id.message3);

                    exitDialog = builder.create();
                    exitDialog.setCanceledOnTouchOutside(false);

                    exitDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    exitDialog.getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
                    exitDialog.show();
                    exitDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                    leaveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Leaving follows the same rule as the menu's home row: an ad only for
                            // a user who is not ad-free, after more than 7 drawing steps.
                            if (interstitialAd != null && !AdFreePreferenceUtil.isAdFree() && drawCount >7) {
                                pendingHome = true;
                                interstitialAd.show(DrawActivity.this);

                            } else {
                                Intent homeIntent = new Intent(DrawActivity.this, MainActivity.class);
                                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(homeIntent);
                            }

                        }
                    });
                    saveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Saving from this dialog exports with isExporting true, either at
                            // once or, through pendingExport, from the ad callback; the dialog
                            // stays open meanwhile.
                            if (interstitialAd != null && !AdFreePreferenceUtil.isAdFree() && drawCount >7) {
                                pendingExport = true;
                                interstitialAd.show(DrawActivity.this);

                            } else {

                                    isExporting = true;
                                    ProjectSaver projectSaver = new ProjectSaver(DrawActivity.this,drawingView,parentLayout,loadFromSaved,initialPosition,projectSlot,
                                            brushIndex,brushColor,brushSize,imagePosition,layerAdapter.selectedPosition,isSaved,isExporting,opacity,projectName,projectWidth,
                                            projectHeight,progressBar);
                                    projectSaver.execute();
                            }
                        }
                    });

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exitDialog.dismiss();
                        }
                    });
                }
            });
        }
    }

    /**
     * Re-applies the saved brush using the same index-to-type table as the brush listeners, plus
     * brushMaxSize; an index outside 0–14 changes neither.
     */
    private void applyBrushIndex(){
        switch (brushIndex) {

            case 0:
                setBrushType(1);
                brushMaxSize = 10;
                break;

            case 1:
                setBrushType(0);
                brushMaxSize = 100;
                break;

            case 2:
                setBrushType(2);
                brushMaxSize = 100;
                break;

            case 3:
                setBrushType(4);
                brushMaxSize = 100;
                break;

            case 4:
                setBrushType(3);
                brushMaxSize = 50;
                break;

            case 5:
                setBrushType(5);
                brushMaxSize = 70;
                break;

            case 6:
                setBrushType(6);
                brushMaxSize = 100;
                break;

            case 7:
                setBrushType(7);
                brushMaxSize = 70;
                break;

            case 8:
                setBrushType(8);
                brushMaxSize = 100;
                break;

            case 9:
                setBrushType(9);
                brushMaxSize = 50;
                break;

            case 10:
                setBrushType(10);
                brushMaxSize = 10;
                break;

            case 11:
                setBrushType(11);
                brushMaxSize = 100;
                break;

            case 12:
                setBrushType(12);
                brushMaxSize = 100;
                break;

            case 13:
                setBrushType(13);
                brushMaxSize = 100;
                break;

            case 14:
                setBrushType(14);
                brushMaxSize = 10;
                break;
        }
    }


    /**
     * Font picker callback: newVal indexes fontPaths, and the typeface loaded from assets goes to
     * textInput so the field shows the chosen font. createFromAsset throws when the asset path
     * does not exist.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        Log.e("font value",fontPaths[newVal]);
        fontIndex = newVal;
        Typeface font = Typeface.createFromAsset(getAssets(),fontPaths[newVal ]);
        textInput.setTypeface(font);
    }

    /**
     * Enables and builds the drawing cache before the view has been laid out. Measuring with
     * UNSPECIFIED gives the view its content size, and layout at 0, 0 gives it the bounds that
     * buildDrawingCache needs.
     */
    public void setDrawingCache(View v) {
        v.setDrawingCacheEnabled(true);
        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.buildDrawingCache(true);
    }

    /**
     * Walks a view tree and drops its drawables: background callbacks are detached, ImageView
     * bitmaps cleared and children removed. AdapterView is skipped for removal because its
     * removeAllViews throws. Exceptions are only logged.
     */
    public void unbindDrawables(View view) {
        try {
            if (view.getBackground() != null)
                view.getBackground().setCallback(null);
            if (view instanceof ImageView) {
                ((ImageView) view).setImageBitmap(null);
            } else if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    unbindDrawables(viewGroup.getChildAt(i));
                }
                if (!(view instanceof AdapterView)) {
                    viewGroup.removeAllViews();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts a LayerItem and a canvas layer at the same index. The limit check allows a new layer
     * while the list has at most 9 items, or for code 0 (undo and redo restores), ad-free users,
     * or code 2012 (inserted images). With 10 items and code 1, the add button is disabled instead
     * and a toast is shown. A positive code inserts above the selection and passes the code to f0;
     * code 0 inserts at lastLayerPosition and passes 0, or 1 when undoAvailable is false.
     */
    void addLayer(int lastLayerPosition, int undo, boolean undoAvailable, boolean enableButton, boolean hidden) {

        if((layerList.size() - 1 < 9) || undo == 0 || AdFreePreferenceUtil.isAdFree() || undo == 2012) {

            // With 3 items and layerCounter 2, the new number is max(2, 2) + 1 = 3. After
            // deletions the counter stays ahead of the list size, so numbers are not reused.
            layerCounter = Math.max(layerCounter, layerList.size() - 1) + 1;

            LayerItem item = new LayerItem();
            item.setNumber(layerCounter);
            item.setBitmap(baseBitmap);
            item.setHidden(hidden);

            if(undo>0){
                insertIndex = layerAdapter.selectedPosition + 1;
                // An insert index past the end falls back to appending, while the selection and f0
                // still use the computed index.
                if ( layerList.size() >= insertIndex && insertIndex >= 0) {
                    layerList.add(insertIndex, item);

                }else{
                    layerList.add(item);
                }

                layerAdapter.selectedPosition = layerAdapter.selectedPosition + 1;
                layerAdapter.notifyDataSetChanged();
                layerRecycler.scrollToPosition(insertIndex);
                if (drawingView != null){
                    drawingView.f0(insertIndex, undo,hidden);
                }
                } else {

                // Code 0 puts the item exactly at lastLayerPosition, which becomes the selection;
                // a position past the end appends.
                if ( layerList.size() >= lastLayerPosition  && lastLayerPosition >= 0) {
                    layerList.add(lastLayerPosition, item);

                }else{
                    layerList.add(item);
                }

            layerAdapter.selectedPosition = lastLayerPosition;
            layerAdapter.notifyDataSetChanged();
            layerRecycler.scrollToPosition(lastLayerPosition);

            if (drawingView != null) {
                if (undoAvailable) {
                    drawingView.f0(lastLayerPosition, 0, hidden);

                } else {
                    drawingView.f0(lastLayerPosition, 1, hidden);
                }
            }
        }

        // Undo and redo buttons are updated only when both flags ask for it; redo follows X.
        if (undoAvailable && enableButton) {

            undoButton.setEnabled(true);
            undoButton.setImageResource(R.drawable.ic_action_content_undo);
            redoButton.setEnabled(!drawingView.X());

            if(drawingView.X()){
                redoButton.setImageResource(R.drawable.ic_action_content_redo_disabled);
            }
        }

        // After a successful add, drawLayer's touch listener is removed, ending any routing set up
        // for a hidden layer.
        drawLayer.setOnTouchListener(null);
        }else{

                // Reached only when the limit check fails: the add button is disabled and
                // flattened until a layer removal enables it again.
                addLayerButton.setEnabled(false);
                ViewCompat.setElevation(addLayerButton, 0.0f);
                Toast.makeText(DrawActivity.this, "You have reached the maximum number of layers",
                        Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dismisses any dialog still showing, since a dialog window left open at destroy leaks. H is
     * called on the canvas, and the static layerRecycler is cleared so it stops keeping this
     * activity's views reachable; super runs last.
     */
    @Override
    public void onDestroy() {

        if (saveDialog != null && saveDialog.isShowing()) {
            saveDialog.dismiss();
        }

        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
        if (textDialog != null && textDialog.isShowing()) {
            textDialog.dismiss();
        }

        if( drawingView != null){
            drawingView.H();
        }
        layerRecycler = null;

        super.onDestroy();
    }

    /**
     * Each call raises its panel above the previous one, so brushSizeSeek ends highest and
     * selectionPanel lowest of these. It is called after drawLayer is raised, so the panels stay
     * above it.
     */
    public void bringPanelsToFront() {

        selectionPanel.bringToFront();
        layersPanel.bringToFront();
        addLayerButton.bringToFront();
        rulerPanel.bringToFront();
        settingsPanel.bringToFront();
        toolsPanel.bringToFront();
        toolScroll.bringToFront();
        pencilsPanel.bringToFront();
        settingsButton.bringToFront();
        brushSizeSeek.bringToFront();
    }


    /**
     * Legacy listener for devices below Android 5.1: when the FULLSCREEN bit is cleared because
     * the bars came back, the flags are set again to hide them.
     */
    @SuppressWarnings("deprecation")
    private void applyFullscreenFlags(final int visibility) {
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Hides the status and navigation bars. Below Android 5.1 the old system-UI flags are set,
     * with a listener that re-applies them. From 5.1 on, the insets controller hides the bars and
     * lets a swipe show them briefly, and the insets listener hides them again when either bar
     * becomes visible. A null controller leaves the bars as they are.
     */
    @SuppressWarnings("deprecation")
    private void setupFullscreen() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            decorView.setOnSystemUiVisibilityChangeListener(this::applyFullscreenFlags);
        } else {
            final Window window = getWindow();
            final WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
            if (controller == null) return;
            controller.hide(WindowInsetsCompat.Type.systemBars());
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(),
                    (view, insets) -> applyWindowInsets(controller, view, insets));
        }
    }

    /**
     * Static helper for that insets listener: it hides the bars if the navigation or status bar is
     * visible, then passes the insets on to the view's default handling.
     */
    private static WindowInsetsCompat applyWindowInsets(WindowInsetsControllerCompat controller, View view, WindowInsetsCompat insets) {
        if (insets.isVisible(WindowInsetsCompat.Type.navigationBars())
                || insets.isVisible(WindowInsetsCompat.Type.statusBars())) {
            controller.hide(WindowInsetsCompat.Type.systemBars());
        }
        return ViewCompat.onApplyWindowInsets(view, insets);
    }

}
