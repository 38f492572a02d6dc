/*
 * An Android activity that places a drawing canvas (DrawingView) over a square ViewPager of
 * reference pictures listed in an asset JSON file. It holds a layer list, brush and color tools, a
 * movable ruler and protractor, selection copy and paste, text entry, image import, and saving or
 * exporting. onCreate reads the intent extras and per-project SharedPreferences, builds the views
 * and attaches every listener. Layer indices in the static `layers` list,
 * `layerAdapter.selectedPosition` and the frame numbers passed to `drawingView` are kept in step,
 * so any insert or removal must update all three together. An interstitial ad loaded in onCreate
 * can delay leaving the screen or saving; the `exitAfterAd` and `saveAfterAd` flags decide what
 * runs when the ad closes.
 */
package apps.one.studio.draw.animals.activity;

import android.Manifest;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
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
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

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

import app.draw.FrameLoader;
import app.draw.LayerRestorer;
import app.draw.ExportTask;
import app.draw.SaveTask;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import model.AnimalImage;
import model.LayerItem;

import network.NetworkState;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the ColorPicker listener through onColorChanged, and as the NumberPicker listener for
 * the font wheel in the text dialog through onValueChange.
 */
public class SlideshowDialogFragment extends AppCompatActivity implements ColorPicker.OnColorChangedListener,  NumberPicker.OnValueChangeListener {

    /**
     * Slot number taken from the "project_Number" extra; when a saved project is reopened it
     * replaces projectSlot as the suffix for preference keys.
     */
    public int projectNumber;

    /**
     * Set after an image is imported. The settings button's exit-fullscreen path checks it, calls
     * drawingView.C(false), refreshes the selected layer's thumbnail half a second later and then
     * clears it.
     */
    private Boolean pendingRefresh = false;

    /**
     * Holds the last value returned by drawingView.v0(); the exit-fullscreen path calls v0 again
     * only while this is true.
     */
    private Boolean selectionActive = false;


    /**
     * True after non-empty text has been placed. While it is set, the settings button leaves
     * fullscreen and calls drawingView.A0() instead of opening the menu.
     */
    private Boolean textMode = false;

    /**
     * Id of the brush radio button that was last checked. onRadioButtonClicked compares it with
     * the group's current id to tell a first tap from a repeat tap on the same brush.
     */
    public int brushId;


    /**
     * Index of the picture set. It picks the asset file "animal_N.json" and is passed to
     * FrameLoader and ExportTask; for a saved project it is replaced by the stored
     * "image_position" value.
     */
    public int imagePosition = 0;


    public int minPinchDistance = 10;


    /**
     * Thumbnail width used when an imported or duplicated bitmap is scaled down for the layer
     * list.
     */
    public int thumbWidth = 100;


    /**
     * Thumbnail height that goes with thumbWidth.
     */
    public int thumbHeight = 120;

    RadioGroup brushGroup;


    /**
     * Canvas built in onCreate at full real-screen size. Nearly every tool handler checks it for
     * null before use.
     */
    public DrawingView drawingView;

    /**
     * Thumbnail given to a new LayerItem before the layer has drawn content of its own.
     */
    Bitmap baseBitmap;

    boolean dirty = false;


    /**
     * Brush choice as stored in preferences ("radio_pens"), 0 to 14. The code given to
     * applyBrushType differs for four values: 0 uses code 1, 1 uses 0, 3 uses 4 and 4 uses 3; the
     * rest use the same number.
     */
    public int brushType = 0;

    /**
     * Current drawing color. It is also the fill color for the bucket and the text color, and it
     * is persisted as "color" per slot.
     */
    public int brushColor = Color.parseColor("#707070");

    /**
     * On-screen size slider. Its maximum follows the chosen brush (10, 50, 70 or 100) and its
     * progress mirrors brushWidth.
     */
    private SeekBar mainSeek;

    /**
     * Read from the "boolean" intent extra. When true, layers are restored from the saved slot
     * instead of being loaded by FrameLoader.
     */
    public boolean fromSavedProject = false;

    /**
     * Set to true after "save project" runs, and passed to later ExportTask calls.
     */
    public boolean isSaved = false;

    /**
     * Set to true just before the save run from the back dialog or after an ad, and handed to
     * ExportTask as a constructor value.
     */
    public boolean isExporting = false;


    public boolean gridEnabled = false;


    /**
     * Mirrors the return value of drawingView.E(brushColor); the plus button checks it so a new
     * layer is not added while the bucket is active.
     */
    public boolean fillMode = false;


    /**
     * True when the activity started in landscape. The drawing view was sized with width and
     * height swapped, so later layout code swaps them back.
     */
    public boolean landscape = false;


    /**
     * Shared raw list of LayerItem. Index 0 is the background layer added in onCreate, and higher
     * indices sit above it. It is static so other classes can reach it, and it is replaced with a
     * new list on each onCreate.
     */
    public static ArrayList layers;

    /**
     * Static list view of layers, also handed to LayerRestorer so a restore can scroll it.
     */
    public static RecyclerView layerRecycler;

    /**
     * Container that receives the drawing view; also passed to ExportTask.
     */
    public RelativeLayout parentLayout;
    RelativeLayout.LayoutParams layoutParams;

    /**
     * True while the side panels are hidden. The settings button then restores the panels instead
     * of opening its menu.
     */
    private Boolean fullscreen = false;
    View loadingView;

    String projectName;

    ImageView settingButton;


    /**
     * Adapter whose public selectedPosition is the current layer index used by drawing,
     * thumbnails, undo and redo.
     */
    LayerAdapter layerAdapter;


    /**
     * Brush opacity in percent, 0 to 100. It becomes an alpha as opacity*255/100, so 40 gives 102.
     * It is persisted as "opacity" per slot.
     */
    public int opacity = 100;

    public int defaultBrushSize = 10;


    /**
     * Maximum value for the size sliders of the current brush. It is set from brushType by
     * restoreBrush, showBrushPopup and the main brush listener.
     */
    public int brushSize = 100;

    /**
     * Real screen size in pixels, system bar areas included, read once in onCreate.
     */
    int screenWidth;
    int screenHeight;

    /**
     * Display size, refreshed on each configuration change. The ruler and protractor place
     * themselves from it.
     */
    int displayWidth;
    int displayHeight;
    /**
     * Size the drawing view was created with. It equals the screen size at creation, in the
     * orientation of that moment.
     */
    int drawingWidth;
    int drawingHeight;

    ImageView rulerImage;


    /**
     * Window position of the ruler image, read on every ruler touch and sent to drawingView.B0
     * with the ruler's rotation.
     */
    private float touchX;
    private float touchY;

    ImageView protractorImage;

    /**
     * Scrolling tool bar. It slides out to the right when the screen goes fullscreen.
     */
    HorizontalScrollView toolsScroll;

    private View pencilsPanel;

    EditText fontPreviewEdit;

    /**
     * Source of layer ids. It is incremented before each added layer, so ids start at 1, while the
     * background layer keeps id 0.
     */
    int layerCounter = 0;

    private SeekBar sizeSeek;

    private SeekBar opacitySeek;


    /**
     * Percent opacity shown in the layer popup, converted to and from the 0–255 value of
     * drawingView.b0/d0.
     */
    int layerOpacity = 100;


    /**
     * Brush width as slider progress. It is sent to the brush as brushWidth/100, so 35 becomes
     * 0.35, and it is persisted as "brush_size" per slot.
     */
    int brushWidth = 1;

    ImageView selectionIcon;


    private View toolsPanel, layersPanel, settingsPanel, rulerPanel, selectionPanel;


    private ImageButton plusButton, redoButton, undoButton, bucketButton, backButton, nextButton;

    ImageButton rulerButton, protractorButton, selectionToggle;

    private SeekBar layerOpacitySeek;

    ImagePagerAdapter adapter;
    private ViewPager viewPager;

    ReviewInfo reviewInfo;
    private TextView lblCount;
    private ArrayList photos;
    private int currentPage = 0;
    public int frameOffset = 0;

    private AlertDialog dialog;
    private AlertDialog backDialog;
    private AlertDialog permissionDialog;


    /**
     * Copy of the intent's "position" extra, taken before a saved project can override
     * imagePosition. It is passed to ExportTask separately from imagePosition.
     */
    public int projectIndex;


    public int maxLayers = 9;


    /**
     * Preference-key suffix that keeps one project's settings apart from another's. It is read
     * from "number" and replaced by projectNumber for saved projects.
     */
    public int projectSlot = 0;

    /**
     * Ruler length in pixels, equal to the short or long display side depending on orientation.
     * The ruler passes it to B0; the protractor passes 0.
     */
    public int rulerLength;

    /**
     * Loaded ad, or null while none is ready. It is cleared when shown, dismissed or failed, so it
     * is shown at most once per load.
     */
    private InterstitialAd interstitialAd;
    /**
     * Index where the last layer with a positive id was inserted, one above the selection.
     */
    public int targetLayer = 0;
    private int touchMode = 0;  // 0=no touch, 1=drag, 2=pinch
    /**
     * Pinch state shared by the ruler and protractor touch listeners. Each pointer-down resets it,
     * so only one tool should be in a gesture at a time.
     */
    private float startPinchDistance = 1, startPinchAngle = 0f, pinchAngle = 0f;
    private float rotationOffset = 0f;
    /**
     * Protractor radius argument for B0. It starts at 170 and becomes 170 times the pinch scale,
     * so scale 1.5 gives 255.
     */
    private float rulerScale = 200f;
    /**
     * Protractor center in screen pixels, kept at the image's margins plus 200 (half of its
     * 400-pixel box).
     */
    private float rulerX;
    private float rulerY;

    RelativeLayout touchOverlay;
    /**
     * Selection index before the latest layer tap. If it equals the tapped index, the tap was a
     * repeat and opens the layer menu.
     */
    int previousFrame;
    /**
     * Count of strokes and page turns. More than 7 is needed before leaving or saving shows an
     * interstitial.
     */
    int actionCount = 0;

    private AlertDialog textDialog;
    /**
     * Immersive flags applied to dialog windows so that showing the text or back dialog does not
     * bring the system bars back.
     */
    static int systemUiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

    /**
     * Launcher registered at the end of onCreate. The settings menu's "insert picture" row uses
     * it, and onImagePicked receives the result.
     */
    private ActivityResultLauncher<Intent> imagePicker;

    /**
     * Asset paths for the text fonts. The font picker value is used directly as the index, so the
     * picker's maximum is length - 1 = 8.
     */
    String[] fontNames = {"fonts/bolobolu.ttf", "fonts/Dressed.ttf", "fonts/DrippingMarker.ttf", "fonts/Extracalories.ttf", "fonts/graffonti3d.ttf", "fonts/punk.ttf", "fonts/sho-card-caps.ttf", "fonts/soychango.ttf", "fonts/ZitGraffiti.ttf"};

    /**
     * Bitmap returned by the copy (s0) or cut (t0) button, kept until replaced. Paste hands it to
     * w0 only when it is not null.
     */
    Bitmap clipboard = null;
    int fontIndex = 1;


    /**
     * Number of times this screen was opened, kept in activity-private preferences. More than 7
     * triggers the in-app review request after a save.
     */
    int launchCount;
    /**
     * Set just before an interstitial is shown from an exit action. The ad callbacks then start
     * MainActivity when the ad closes or fails to show.
     */
    private Boolean exitAfterAd = false;

    /**
     * Set just before an interstitial is shown from the back dialog's save button. The ad
     * callbacks then run ExportTask afterwards.
     */
    private Boolean saveAfterAd = false;

    /**
     * Keeps the page label current and attaches the back button handler. It is registered in
     * onCreate after the adapter is set.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        // Runs only when the selected page actually changes, so the back button gets its listener
        // once the first page change happens.
        @Override
        public void onPageSelected(int position) {
            updatePageLabel(position);


            // A new back listener is attached on every selection. It reads the pager's live
            // current item instead of the captured position, so an old listener would still behave
            // correctly.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionCount++;
                    int currentItem = viewPager.getCurrentItem();
                    int nextPosition = currentItem - 1;
                    // Moving back from page 0 gives -1, which is reset to 0, so the pager stays on
                    // the first page.
                    if (nextPosition < 0) {
                        nextPosition = currentItem;
                    }
                    scrollToPage(nextPosition);
                }
            });
        }

    };

    /**
     * Writes the "page/total" label and attaches a next-page listener that captures this page
     * number. With 5 photos and page 2 the label reads "3/4", because both the label total and the
     * adapter count use photos.size() - 1.
     */
    private void updatePageLabel(int currentPage){
        int maxPages = photos.size() - 1;
        int pageToDisplay = currentPage + 1;
        lblCount.setText(pageToDisplay + "/" + maxPages);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionCount++;
                // The captured page plus one, for example 2 → 3. A target past the last page is
                // passed to ViewPager.setCurrentItem, which clamps it to the adapter's range.
                int nextPosition = currentPage + 1;
                // check if next page is available or not
                if (nextPosition > photos.size()) {
                    nextPosition = currentPage;
                }
                scrollToPage(nextPosition);
            }
        });
    }

    /**
     * Opens a 200×320 dp popup under the brush button that repeats the brush list with size and
     * opacity sliders. Its radio changes are pushed back into the main brushGroup so both lists
     * agree. The popup is not focusable and closes on an outside touch.
     */
    private void showBrushPopup(View anchorView) {

        LayoutInflater inflater = LayoutInflater.from(this);
        View popupView = inflater.inflate(R.layout.layout_draw_attribs, null);

        // Converted from dp so the popup has the same physical size at every screen density.
        int width = dpToPx(200);
        int height = dpToPx(320);

        final PopupWindow popUp = new PopupWindow(popupView, width, height, false);

        popUp.setBackgroundDrawable(ResourcesCompat.getDrawable(anchorView.getResources(), R.drawable.curve_gray, null));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popUp.setElevation(15.0f);
        }
        // With a background drawable set, an outside touch closes this non-focusable popup.
        popUp.setOutsideTouchable(true);
        popUp.showAsDropDown(anchorView);

        RadioGroup group = popupView.findViewById(R.id.brushes);

        final ImageView erase = popupView.findViewById(R.id.eraser_1);
        final ImageView pencil7 = popupView.findViewById(R.id.pencil_7_2);
        final ImageView pencil1 = popupView.findViewById(R.id.pencil__3);
        final ImageView pencil11 = popupView.findViewById(R.id.pencil_11_4);
        final ImageView caligraaphy = popupView.findViewById(R.id.calligraphy_5);
        final ImageView pencil6 = popupView.findViewById(R.id.pencil_6_6);
        final ImageView pencil2 = popupView.findViewById(R.id.pencil_2_7);
        final ImageView pencil3 = popupView.findViewById(R.id.pencil_3_8);
        final ImageView pencil10 = popupView.findViewById(R.id.pencil_10_9);
        final ImageView pencil9 = popupView.findViewById(R.id.pen_10);
        final ImageView pencil15 = popupView.findViewById(R.id.air_brush_11);
        final ImageView pencil4 = popupView.findViewById(R.id.pencil_4_12);
        final ImageView pencil5 = popupView.findViewById(R.id.pencil_5_13);
        final ImageView pencil12 = popupView.findViewById(R.id.pencil_8_14);
        final ImageView pencil13 = popupView.findViewById(R.id.pencil_9_15);
        // Fills brush icons with center crop, a 30-second timeout and automatic disk caching, and
        // shows ic_brush if a load fails.
        final RequestOptions options = new RequestOptions().centerCrop().timeout(30000).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).error(R.drawable.ic_brush);

        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.erase).apply(options).into(erase);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.pencil_22).apply(options).into(pencil7);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.pencil).apply(options).into(pencil1);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.pencil_33).apply(options).into(pencil11);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.caligraph).apply(options).into(caligraaphy);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.marker_3).apply(options).into(pencil6);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.marker_2).apply(options).into(pencil2);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.marker_1).apply(options).into(pencil3);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.airbrush).apply(options).into(pencil10);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.pen).apply(options).into(pencil9);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.brush2).apply(options).into(pencil15);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.brush1).apply(options).into(pencil4);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.brush3).apply(options).into(pencil5);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.charcoal_2).apply(options).into(pencil12);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.charcoal).apply(options).into(pencil13);
        // Checks the popup's radio for the current brush before the listener is attached, so no
        // change callback runs here. It also sets brushSize to that brush's slider maximum.
        switch(this.brushType) {
            case 0:
                group.check(R.id.pencil);
                this.brushSize = 10;
                break;
            case 1:
                group.check(R.id.pen);
                this.brushSize = 100;
                break;
            case 2:
                group.check(R.id.calligraphy);
                this.brushSize = 100;
                break;
            case 3:
                group.check(R.id.eraser);
                this.brushSize = 100;
                break;
            case 4:
                group.check(R.id.air_brush);
                this.brushSize = 50;
                break;
            case 5:
                group.check(R.id.pencil_2);
                this.brushSize = 70;
                break;
            case 6:
                group.check(R.id.pencil_3);
                this.brushSize = 100;
                break;
            case 7:
                group.check(R.id.pencil_4);
                this.brushSize = 70;
                break;
            case 8:
                group.check(R.id.pencil_5);
                this.brushSize = 100;
                break;
            case 9:
                group.check(R.id.pencil_6);
                this.brushSize = 50;
                break;
            case 10:
                group.check(R.id.pencil_7);
                this.brushSize = 10;
                break;
            case 11:
                group.check(R.id.pencil_8);
                this.brushSize = 100;
                break;
            case 12:
                group.check(R.id.pencil_9);
                this.brushSize = 100;
                break;
            case 13:
                group.check(R.id.pencil_10);
                this.brushSize = 100;
                break;
            case 14:
                group.check(R.id.pencil_11);
                this.brushSize = 10;
                break;
        }
        // On a new choice, applies the brush code, records brushType and sets both sliders'
        // maximum. It then checks the same id in the main group; when that id differs there, this
        // also runs the main group's listener, which resets opacity to 100 and sets brushSize.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch(checkedId) {
                    case R.id.air_brush:
                        applyBrushType(3);
                        brushType = 4;
                        // Lowering the maximum below the current progress clamps the progress, so
                        // a width of 80 drops to 50 for this brush.
                        sizeSeek.setMax(50);
                        sizeSeek.setProgress(brushWidth);
                        mainSeek.setMax(50);
                        mainSeek.setProgress(brushWidth);
                        // Keeps the main radio group on the same brush as the popup.
                        brushGroup.check(checkedId);
                        break;
                    case R.id.calligraphy:
                        applyBrushType(2);
                        brushType = 2;
                        sizeSeek.setMax(100);
                        sizeSeek.setProgress(brushWidth);
                        mainSeek.setMax(100);
                        mainSeek.setProgress(brushWidth);
                        brushGroup.check(checkedId);
                        break;
                    case R.id.eraser:
                        applyBrushType(4);
                        brushType = 3;
                        sizeSeek.setMax(100);
                        sizeSeek.setProgress(brushWidth);
                        mainSeek.setMax(100);
                        mainSeek.setProgress(brushWidth);
                        brushGroup.check(checkedId);
                        break;
                    case R.id.pen:
                        applyBrushType(0);
                        brushType = 1;
                        sizeSeek.setMax(100);
                        sizeSeek.setProgress(brushWidth);
                        mainSeek.setMax(100);
                        mainSeek.setProgress(brushWidth);
                        brushGroup.check(checkedId);
                        break;
                    case R.id.pencil:
                        applyBrushType(1);
                        brushType = 0;
                        sizeSeek.setMax(10);
                        sizeSeek.setProgress(brushWidth);
                        mainSeek.setMax(10);
                        mainSeek.setProgress(brushWidth);
                        brushGroup.check(checkedId);
                        break;
                    case R.id.pencil_10:
                        applyBrushType(13);
                        brushType = 13;
                        sizeSeek.setMax(100);
                        sizeSeek.setProgress(brushWidth);
                        mainSeek.setMax(100);
                        mainSeek.setProgress(brushWidth);
                        brushGroup.check(checkedId);
                        break;
                    case R.id.pencil_11:
                        applyBrushType(14);
                        brushType = 14;
                        sizeSeek.setMax(10);
                        sizeSeek.setProgress(brushWidth);
                        mainSeek.setMax(10);
                        mainSeek.setProgress(brushWidth);
                        brushGroup.check(checkedId);
                        break;
                    case R.id.pencil_2:
                        applyBrushType(5);
                        brushType = 5;
                        sizeSeek.setMax(70);
                        sizeSeek.setProgress(brushWidth);
                        mainSeek.setMax(70);
                        mainSeek.setProgress(brushWidth);
                        brushGroup.check(checkedId);
                        break;
                    case R.id.pencil_3:
                        applyBrushType(6);
                        brushType = 6;
                        sizeSeek.setMax(100);
                        sizeSeek.setProgress(brushWidth);
                        mainSeek.setMax(100);
                        mainSeek.setProgress(brushWidth);
                        brushGroup.check(checkedId);
                        break;
                    case R.id.pencil_4:
                        applyBrushType(7);
                        brushType = 7;
                        sizeSeek.setMax(70);
                        sizeSeek.setProgress(brushWidth);
                        mainSeek.setMax(70);
                        mainSeek.setProgress(brushWidth);
                        brushGroup.check(checkedId);
                        break;
                    case R.id.pencil_5:
                        applyBrushType(8);
                        brushType = 8;
                        sizeSeek.setMax(100);
                        sizeSeek.setProgress(brushWidth);
                        mainSeek.setMax(100);
                        mainSeek.setProgress(brushWidth);
                        brushGroup.check(checkedId);
                        break;
                    case R.id.pencil_6:
                        applyBrushType(9);
                        brushType = 9;
                        sizeSeek.setMax(50);
                        sizeSeek.setProgress(brushWidth);
                        mainSeek.setMax(50);
                        mainSeek.setProgress(brushWidth);
                        brushGroup.check(checkedId);
                        break;
                    case R.id.pencil_7:
                        applyBrushType(10);
                        brushType = 10;
                        sizeSeek.setMax(10);
                        sizeSeek.setProgress(SlideshowDialogFragment.this.brushWidth);
                        mainSeek.setMax(10);
                        mainSeek.setProgress(SlideshowDialogFragment.this.brushWidth);
                        SlideshowDialogFragment.this.brushGroup.check(checkedId);
                        break;
                    case R.id.pencil_8:
                        applyBrushType(11);
                        brushType = 11;
                        sizeSeek.setMax(100);
                        sizeSeek.setProgress(brushWidth);
                        mainSeek.setMax(100);
                        mainSeek.setProgress(brushWidth);
                        brushGroup.check(checkedId);
                        break;
                    case R.id.pencil_9:
                        applyBrushType(12);
                        brushType = 12;
                        sizeSeek.setMax(100);
                        sizeSeek.setProgress(brushWidth);
                        mainSeek.setMax(100);
                        mainSeek.setProgress(brushWidth);
                        brushGroup.check(checkedId);
                        break;
                }

            }
        });
        // Labels start at the current width and opacity, and the slider listeners below keep them
        // updated.
        TextView textView = popupView.findViewById(R.id.textView2);
        textView.setText(String.valueOf(brushWidth));
        TextView textView1 = popupView.findViewById(R.id.textView4);
        textView1.setText(String.valueOf(opacity));
        sizeSeek = popupView.findViewById(R.id.size_seek);
        sizeSeek.setMax(100);
        sizeSeek.setProgress(brushWidth);
        // Dragging size updates the brush through j(i/100), stores brushWidth and mirrors the
        // value to mainSeek. mainSeek's own listener then sends the same value again.
        sizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The width is stored even without a canvas, so it is applied once the brush is
                // next set up.
                if (drawingView != null) {
                    k7.c_2 brush = SlideshowDialogFragment.this.drawingView.getBrushSettings();
                    brush.j((float)i / 100.0F);
                }

                SlideshowDialogFragment.this.brushWidth = i;
                textView.setText(String.valueOf(i));
                SlideshowDialogFragment.this.mainSeek.setProgress(SlideshowDialogFragment.this.brushWidth);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        opacitySeek = popupView.findViewById(R.id.opacity_seek);
        opacitySeek.setMax(100);
        opacitySeek.setProgress(opacity);
        // Opacity changes only the alpha of the color read from brush.c(), so hue is kept. For
        // example, 60% gives (60*255)/100 = 153 by integer division.
        opacitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (drawingView != null) {
                    k7.c_2 brush = drawingView.getBrushSettings();
                    opacity = i;
                    // Integer math: 1% gives 2 and 100% gives 255.
                    int alpha = (i*255)/100;
                    brush.h(ColorUtils.setAlphaComponent(brush.c(),alpha));
                }

                textView1.setText(String.valueOf(i));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Connects the preview widget to the canvas only when both exist.
        BrushView brushView = popupView.findViewById(R.id.brush_v);
        if (drawingView != null && brushView != null) {
            brushView.setDrawingView(drawingView);
        }
    }

    /**
     * Refreshes one layer's list thumbnail from drawingView.Q(frame). Q is called before the
     * bounds check, and only an in-range index updates the list and adapter.
     */
    void saveLayerThumbnail(int frame){
        if (drawingView != null) {
            // Read before the range check, so Q is called even for an index the list does not
            // have.
            final Bitmap thum = drawingView.Q(frame);
            if (layers.size() > frame && frame >= 0) {
                ((LayerItem) layers.get(frame)).setThumbnail(thum);
                layerAdapter.notifyItemChanged(frame);
            }
        }

    }

    /**
     * Installs SlideshowHiddenLayerTouchListener on the overlay for this frame. addLayer and the
     * unhide paths set the overlay listener back to null.
     */
    void setLayerTouchListener(View overlay, int currentFrame){
        overlay.setOnTouchListener(new SlideshowHiddenLayerTouchListener(this, currentFrame));
    }


    /**
     * Imports a picked image as a new layer. A null uri or unreadable stream shows "Unable to Add
     * Image"; otherwise it adds a layer, goes fullscreen so the image can be moved and scaled, and
     * hands the bitmap to drawingView.B.
     */
    private void loadImageFromUri(Uri uri) {
        if (uri == null) {
            Toast.makeText(this, "Unable to Add Image", Toast.LENGTH_LONG).show();
            return;
        }

        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (bitmap != null) {
            // Id 2012 gets past the layer limit in addLayer, so an import is never refused for
            // count. The new layer goes one above the selection.
            addLayer(layerAdapter.selectedPosition, 2012, true, true, false);
            // A view set INVISIBLE right after startAnimation is still drawn by its parent while
            // the animation runs, so each panel visibly slides away before it disappears.
            Animation animate = new TranslateAnimation(0, layersPanel.getWidth(), 0, 0);
            animate.setDuration(500);
            layersPanel.startAnimation(animate);
            layersPanel.setVisibility(View.INVISIBLE);
            Animation animate1 = new TranslateAnimation(0, -pencilsPanel.getWidth(), 0, 0);
            animate1.setDuration(500);
            pencilsPanel.startAnimation(animate1);
            pencilsPanel.setVisibility(View.INVISIBLE);
            Animation animate2 = new TranslateAnimation(0, toolsScroll.getWidth(), 0, 0);
            animate2.setDuration(1500);
            toolsScroll.startAnimation(animate2);
            toolsScroll.setVisibility(View.INVISIBLE);
            settingButton.setImageResource(R.drawable.ic_check);
            // fullscreen makes the settings button show the check icon and act as "done".
            // pendingRefresh tells that path to refresh the thumbnail afterwards.
            fullscreen = true;
            pendingRefresh = true;
            Toast.makeText(this, "Tap-drag with one finger to move\n  Pinch with two fingers to scale", Toast.LENGTH_LONG).show();
            drawingView.B(bitmap);
        } else {
            Toast.makeText(this, "Unable to Add Image", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Applies the stored brushType to the canvas brush and sets brushSize, using the same code
     * table as the radio listeners: 0→1, 1→0, 3→4, 4→3, others unchanged. A value outside 0–14
     * leaves brush and size as they were.
     */
    private void restoreBrush() {
        switch(this.brushType) {
            case 0:
                this.applyBrushType(1);
                this.brushSize = 10;
                break;
            case 1:
                this.applyBrushType(0);
                this.brushSize = 100;
                break;
            case 2:
                this.applyBrushType(2);
                this.brushSize = 100;
                break;
            case 3:
                this.applyBrushType(4);
                this.brushSize = 100;
                break;
            case 4:
                this.applyBrushType(3);
                this.brushSize = 50;
                break;
            case 5:
                this.applyBrushType(5);
                this.brushSize = 70;
                break;
            case 6:
                this.applyBrushType(6);
                this.brushSize = 100;
                break;
            case 7:
                this.applyBrushType(7);
                this.brushSize = 70;
                break;
            case 8:
                this.applyBrushType(8);
                this.brushSize = 100;
                break;
            case 9:
                this.applyBrushType(9);
                this.brushSize = 50;
                break;
            case 10:
                this.applyBrushType(10);
                this.brushSize = 10;
                break;
            case 11:
                this.applyBrushType(11);
                this.brushSize = 100;
                break;
            case 12:
                this.applyBrushType(12);
                this.brushSize = 100;
                break;
            case 13:
                this.applyBrushType(13);
                this.brushSize = 100;
                break;
            case 14:
                this.applyBrushType(14);
                this.brushSize = 10;
        }

    }


    /**
     * Pre-5.1 callback. When the fullscreen bit is cleared, meaning the bars came back, the hide
     * flags and keep-screen-on flag are applied again.
     */
    private void onSystemUiChanged(int flags) {
        if ((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Sets the immersive-sticky and hide flags again so the bars stay hidden.
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

    }

    /**
     * Inset listener for 5.1 and newer. If the status or navigation bar is reported visible, all
     * system bars are hidden again, then the insets get the default handling.
     */
    private static WindowInsetsCompat applyInsets(WindowInsetsControllerCompat windowInsetsControllerCompat, View view, WindowInsetsCompat windowInsets) {
        if (windowInsets.isVisible(WindowInsetsCompat.Type.navigationBars()) || windowInsets.isVisible(WindowInsetsCompat.Type.statusBars())) {
            windowInsetsControllerCompat.hide(WindowInsetsCompat.Type.systemBars());
        }

        // Returns the default handling so the view's own inset behavior is kept.
        return ViewCompat.onApplyWindowInsets(view, windowInsets);
    }

    /**
     * A result with no Intent does nothing. An Intent with a non-OK code shows the failure toast,
     * and an OK result goes to loadImageFromUri.
     */
    private void onImagePicked(ActivityResult result) {
        if (result.getData() != null) {
            if (result.getResultCode() == RESULT_OK) {
                Uri uri = result.getData().getData();
                loadImageFromUri(uri);
            } else {
                Toast.makeText(this, "Unable to Add Image", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fills photos from the asset JSON, which has an "all" array whose items hold url.large,
     * timestamp and name. A missing file gives null and leaves the list untouched. A JSONException
     * stops the loop, keeps entries added so far and skips the adapter refresh.
     */
    private void loadPhotoList() {

        try {
            String jsonStr = this.loadJsonText();
            if (jsonStr != null) {
                JSONObject jsonObject = new JSONObject(jsonStr);
                JSONArray imageList = jsonObject.getJSONArray("all");
                // Cleared only after the "all" array was found, so a file without it leaves the
                // previous list as it was.
                this.photos.clear();
                if (imageList != null) {
                    for(int i = 0; i < imageList.length(); ++i) {
                        JSONObject obj = imageList.getJSONObject(i);
                        AnimalImage image = new AnimalImage();
                        JSONObject url = obj.getJSONObject("url");
                        String large = url.getString("large");
                        image.setLarge(large);
                        image.setTimestamp(obj.getString("timestamp"));
                        image.setName(obj.getString("name"));
                        this.photos.add(image);
                    }
                }

                // Both calls need the adapter, lblCount and nextButton to be set, which onCreate
                // does before calling this method.
                this.adapter.notifyDataSetChanged();
                this.updatePageLabel(this.currentPage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets up the main brush radio group: Glide icons, the radio for the current brushType, and
     * the listeners for the group and mainSeek. onCreate calls it after saved brush settings are
     * restored so the checked radio matches them.
     */
    private void setupBrushes() {
        this.brushGroup = this.findViewById(R.id.brushes);
        final ImageView erase = this.findViewById(R.id.eraser_1);
        final ImageView pencil7 = this.findViewById(R.id.pencil_7_2);
        final ImageView pencil1 = this.findViewById(R.id.pencil__3);
        final ImageView pencil11 = this.findViewById(R.id.pencil_11_4);
        final ImageView caligraaphy = this.findViewById(R.id.calligraphy_5);
        final ImageView pencil6 = this.findViewById(R.id.pencil_6_6);
        final ImageView pencil2 = this.findViewById(R.id.pencil_2_7);
        final ImageView pencil3 = this.findViewById(R.id.pencil_3_8);
        final ImageView pencil10 = this.findViewById(R.id.pencil_10_9);
        final ImageView pencil9 = this.findViewById(R.id.pen_10);
        final ImageView pencil15 = this.findViewById(R.id.air_brush_11);
        final ImageView pencil4 = this.findViewById(R.id.pencil_4_12);
        final ImageView pencil5 = this.findViewById(R.id.pencil_5_13);
        final ImageView pencil12 = this.findViewById(R.id.pencil_8_14);
        final ImageView pencil13 = this.findViewById(R.id.pencil_9_15);

        // Same icon options as the popup: center crop, 30-second timeout, automatic disk cache,
        // ic_brush on error.
        final RequestOptions options = new RequestOptions().centerCrop().timeout(30000).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).error(R.drawable.ic_brush);

        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.erase).apply(options).into(erase);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.pencil_22).apply(options).into(pencil7);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.pencil).apply(options).into(pencil1);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.pencil_33).apply(options).into(pencil11);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.caligraph).apply(options).into(caligraaphy);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.marker_3).apply(options).into(pencil6);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.marker_2).apply(options).into(pencil2);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.marker_1).apply(options).into(pencil3);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.airbrush).apply(options).into(pencil10);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.pen).apply(options).into(pencil9);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.brush2).apply(options).into(pencil15);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.brush1).apply(options).into(pencil4);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.brush3).apply(options).into(pencil5);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.charcoal_2).apply(options).into(pencil12);
        Glide.with(getApplicationContext()).asDrawable().load(R.drawable.charcoal).apply(options).into(pencil13);
        // Checks the radio before the listener is attached, so restoring the selection fires no
        // callback and does not reset opacity.
        switch(this.brushType) {
            case 0:
                this.brushGroup.check(R.id.pencil);
                break;
            case 1:
                this.brushGroup.check(R.id.pen);
                break;
            case 2:
                this.brushGroup.check(R.id.calligraphy);
                break;
            case 3:
                this.brushGroup.check(R.id.eraser);
                break;
            case 4:
                this.brushGroup.check(R.id.air_brush);
                break;
            case 5:
                this.brushGroup.check(R.id.pencil_2);
                break;
            case 6:
                this.brushGroup.check(R.id.pencil_3);
                break;
            case 7:
                this.brushGroup.check(R.id.pencil_4);
                break;
            case 8:
                this.brushGroup.check(R.id.pencil_5);
                break;
            case 9:
                this.brushGroup.check(R.id.pencil_6);
                break;
            case 10:
                this.brushGroup.check(R.id.pencil_7);
                break;
            case 11:
                this.brushGroup.check(R.id.pencil_8);
                break;
            case 12:
                this.brushGroup.check(R.id.pencil_9);
                break;
            case 13:
                this.brushGroup.check(R.id.pencil_10);
                break;
            case 14:
                this.brushGroup.check(R.id.pencil_11);
        }

        // Each brush change resets opacity to 100 (also on the popup slider if it was ever built),
        // applies the brush code, and sets brushSize and mainSeek's maximum, then shows brushWidth
        // clamped to that maximum.
        this.brushGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Choosing another brush clears any custom opacity. opacitySeek is null until the
                // popup has been opened once.
                opacity = 100;
                if(opacitySeek != null) {
                    opacitySeek.setProgress(opacity);
                }
                switch(checkedId) {
                    case R.id.air_brush:
                        applyBrushType(3);
                        brushType = 4;
                        mainSeek.setMax(50);
                        brushSize = 50;
                        mainSeek.setProgress(brushWidth);

                        break;
                    case R.id.calligraphy:
                        applyBrushType(2);
                        brushType = 2;
                        mainSeek.setMax(100);
                        brushSize = 100;
                        mainSeek.setProgress(brushWidth);

                        break;
                    case R.id.eraser:
                        applyBrushType(4);
                        brushType = 3;
                        mainSeek.setMax(100);
                        brushSize = 100;
                        mainSeek.setProgress(brushWidth);

                        break;
                    case R.id.pen:
                        applyBrushType(0);
                        brushType = 1;
                        mainSeek.setMax(100);
                        brushSize = 100;
                        mainSeek.setProgress(brushWidth);
                        break;
                    case R.id.pencil:
                        applyBrushType(1);
                        brushType = 0;
                        mainSeek.setMax(10);
                        brushSize = 10;
                        mainSeek.setProgress(brushWidth);

                        break;
                    case R.id.pencil_10:
                        applyBrushType(13);
                        brushType = 13;
                        mainSeek.setMax(100);
                        brushSize = 100;
                        mainSeek.setProgress(brushWidth);
                        break;
                    case R.id.pencil_11:
                        applyBrushType(14);
                        brushType = 14;
                        mainSeek.setMax(10);
                        brushSize = 10;
                        mainSeek.setProgress(brushWidth);
                        break;
                    case R.id.pencil_2:
                        applyBrushType(5);
                        brushType = 5;
                        mainSeek.setMax(70);
                        brushSize = 70;
                        mainSeek.setProgress(brushWidth);

                        break;
                    case R.id.pencil_3:
                        applyBrushType(6);
                        brushType = 6;
                        mainSeek.setMax(100);
                        brushSize = 100;
                        mainSeek.setProgress(brushWidth);

                        break;
                    case R.id.pencil_4:
                        applyBrushType(7);
                        brushType = 7;
                        mainSeek.setMax(70);
                        brushSize = 70;
                        mainSeek.setProgress(brushWidth);

                        break;
                    case R.id.pencil_5:
                        applyBrushType(8);
                        brushType = 8;
                        mainSeek.setMax(100);
                        brushSize = 100;
                        mainSeek.setProgress(brushWidth);

                        break;
                    case R.id.pencil_6:
                        applyBrushType(9);
                        brushType = 9;
                        mainSeek.setMax(50);
                        brushSize = 50;
                        mainSeek.setProgress(brushWidth);

                        break;
                    case R.id.pencil_7:
                        applyBrushType(10);
                        brushType = 10;
                        mainSeek.setMax(10);
                        brushSize = 10;
                        mainSeek.setProgress(brushWidth);

                        break;
                    case R.id.pencil_8:
                        applyBrushType(11);
                        brushType = 11;
                        mainSeek.setMax(100);
                        brushSize = 100;
                        mainSeek.setProgress(brushWidth);

                        break;
                    case R.id.pencil_9:
                        applyBrushType(12);
                        brushType = 12;
                        mainSeek.setMax(100);
                        brushSize = 100;
                        mainSeek.setProgress(brushWidth);
                }

            }
        });
        // The main slider is the on-screen width control. It sends progress/100 to the brush and
        // stores brushWidth; it does not touch the popup slider.
        mainSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                if (drawingView != null) {
                    k7.c_2 brush = drawingView.getBrushSettings();
                    brush.j((float)progress / 100.0F);
                }

                brushWidth = progress;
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
     * Returns whether a touch lands on a non-transparent pixel of the view's drawing cache, which
     * setDrawingCache must have built. Only ACTION_DOWN is tested; every other action returns
     * true, so a gesture that began on an opaque pixel keeps its moves.
     */
    public boolean hitTestPixel(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Copies the cache so the copy can be recycled without touching the view's own cache.
            Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
            if (event.getX() < (float)bitmap.getWidth() && event.getY() < (float)bitmap.getHeight()) {
                int pixel = bitmap.getPixel((int)event.getX(), (int)event.getY());
                bitmap.recycle();
                // A pixel value of 0 is fully transparent black, which counts as a miss.
                return pixel != 0;
            } else {
                return false;
            }
        } else {
            // Non-down events are let through so drag and pinch keep working.
            return true;
        }
    }

    /**
     * Asks for write access with request code 1; onRequestPermissionsResult handles the answer.
     * Below API 23 the permission is granted at install and nothing is requested.
     */
    public void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

    }

    /**
     * Fits src inside maxWidth×maxHeight while keeping its aspect ratio. For 4000×3000 (ratio
     * 1.333) into 1080×1920, 1080/1920 = 0.5625 is not above 1.333, so height = 1080/1.333 = 810,
     * giving 1080×810. A zero or negative box returns src unscaled.
     */
    private static Bitmap scaleBitmap(Bitmap src, int maxWidth, int maxHeight) {
        if (maxHeight > 0 && maxWidth > 0) {
            float ratio = (float)src.getWidth() / (float)src.getHeight();
            int width = maxWidth;
            int height = maxHeight;
            // If the box is relatively wider than the image, height is the limit and width is cut;
            // otherwise width is the limit and height is cut.
            if ((float)maxWidth / (float)maxHeight > ratio) {
                width = (int)((float)maxHeight * ratio);
            } else {
                height = (int)((float)maxWidth / ratio);
            }

            return Bitmap.createScaledBitmap(src, width, height, true);
        } else {
            return src;
        }
    }

    /**
     * Rounds dp times density to the nearest pixel, so 220 dp at density 2.75 gives 605 px.
     */
    public int dpToPx(int dp) {
        float density = this.getResources().getDisplayMetrics().density;
        return Math.round((float)dp * density);
    }

    /**
     * Reads the whole "animal_<imagePosition>.json" asset as UTF-8 text, sizing the buffer from
     * available(). Returns null if the asset cannot be opened or read.
     */
    public String loadJsonText() {
        try {
            // imagePosition 3 opens "animal_3.json".
            InputStream inputStream = this.getAssets().open("animal_" + this.imagePosition + ".json");
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            return new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Jumps without a smooth scroll; setCurrentItem clamps the position to the adapter's range.
     */
    private void scrollToPage(int position){
        viewPager.setCurrentItem(position,false);
    }

    /**
     * Distance between the first two pointers; points (0,0) and (30,40) give 50. The event must
     * have at least two pointers.
     */
    private float pinchDistance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Angle in degrees from pointer 1 to pointer 0, between -180 and 180. dx = -10, dy = 10 gives
     * 135. The ruler uses the difference between two readings to rotate.
     */
    private float rotationAngle(MotionEvent event){
        double deltaX = event.getX(0) - event.getX(1);
        double deltaY = event.getY(0) - event.getY(1);
        double radians = Math.atan2(deltaY, deltaX);
        return (float) Math.toDegrees(radians);
    }

    /**
     * Sets brush code `type` on the canvas brush through i, then moves the popup size slider to
     * brush.e() times 100. If the popup was built, that slider's listener overwrites brushWidth
     * with the value, which the later j call then applies. Finally it applies brushColor through
     * h.
     */
    private void applyBrushType(int type) {
        if (this.drawingView != null) {
            k7.c_2 brush = this.drawingView.getBrushSettings();
            brush.i(type);
            // Read after i(type), so the value belongs to the newly chosen brush.
            float minSize = brush.e();
            int brushSize = (int) (minSize * 100.0F);
            if (this.sizeSeek != null) {
                this.sizeSeek.setProgress(brushSize);
            }
            // If sizeSeek's listener ran above, brushWidth already holds the value just set;
            // otherwise the earlier width is kept.
            brush.j((float) this.brushWidth / 100.0F);
            brush.h(this.brushColor);
        }

    }



    /**
     * Picker callback. The color becomes the brush color and the bucket fill color, and is stored
     * in brushColor. Without a canvas nothing is stored.
     */
    @Override
    public void onColorChanged(int i) {
        // pure black is replaced by an almost identical color
        if (i == Color.BLACK) {
            i = Color.parseColor("#000001");
        }
        // brushColor is assigned only inside this check, so a color picked before the canvas
        // exists is dropped.
        if (this.drawingView != null) {
            this.drawingView.getBrushSettings().h(i);
            this.brushColor = i;
            this.drawingView.setbucketFillColor(i);
        }

    }


    /**
     * Dismisses any open dialog before the window goes away, then calls H on the canvas, then lets
     * the superclass finish.
     */
    @Override
    public void onDestroy() {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }

        if (this.backDialog != null && this.backDialog.isShowing()) {
            this.backDialog.dismiss();
        }

        if (this.textDialog != null && this.textDialog.isShowing()) {
            this.textDialog.dismiss();
        }

        if (this.drawingView != null) {
            // Called before super.onDestroy so the canvas is still attached.
            this.drawingView.H();
        }

        super.onDestroy();
    }


    /**
     * Same task as saveLayerThumbnail, but the range check comes first, so Q is never called for
     * an index outside the list.
     */
    void updateLayerThumb(int frame){
        if (layers.size() > frame && frame >= 0) {
            LayerItem layer = (LayerItem) layers.get(frame);
            if (drawingView != null)
                layer.setThumbnail(drawingView.Q(frame));
            layerAdapter.notifyItemChanged(frame);
        }
    }


    /**
     * Click handler for the brush radio buttons. A radio button updates its group's checked id
     * before its click handler runs, so a new brush only records its id, while a second tap on the
     * same brush opens the brush popup.
     */
    public void onRadioButtonClicked(View view) {
        if (this.brushId == this.brushGroup.getCheckedRadioButtonId()) {
            this.showBrushPopup(view);
        } else {
            this.brushId = this.brushGroup.getCheckedRadioButtonId();
        }

    }

    /**
     * Handles request code 10: decodes the chosen image, adds a layer (id 2012, past the limit)
     * and sets the image scaled to the drawing size on it. The thumbnail is scaled separately to
     * thumbWidth×thumbHeight. The layer is added even if decoding fails.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (resultCode == RESULT_OK && reqCode == 10) {
            Uri imgUri = data.getData();
            Bitmap bm = null;

            try {
                bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imgUri);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Added first so selectedPosition already points to the new layer when its thumbnail
            // is set below.
            this.addLayer(layerAdapter.selectedPosition, 2012, true, true, false);
            if (bm != null) {
                this.drawingView.setBackgroundImagefrImport(scaleBitmap(bm, this.drawingWidth, this.drawingHeight));
                if (layers.size() > layerAdapter.selectedPosition) {
                    ((LayerItem) layers.get(layerAdapter.selectedPosition)).setThumbnail(scaleBitmap(bm, this.thumbWidth, this.thumbHeight));
                }

                layerAdapter.notifyItemChanged(layerAdapter.selectedPosition);
            }
        }

    }


    /**
     * Answer to the storage request. The request code is not checked. A grant runs SaveTask at
     * once; a denial shows a toast. In both cases an open permissionDialog is closed while the
     * activity is not finishing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 0 is PackageManager.PERMISSION_GRANTED; only the first result is read, matching the
        // single permission requested.
        if (grantResults.length > 0 && grantResults[0] == 0) {
            (new SaveTask(this, this.drawingView, loadingView)).save();
            if (!this.isFinishing() && permissionDialog != null && permissionDialog.isShowing()) {
                permissionDialog.dismiss();
            }
        } else {
            if (!this.isFinishing() && permissionDialog != null && permissionDialog.isShowing()) {
                permissionDialog.dismiss();
            }

            Toast.makeText(this, "Permission denied: Could not save", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Font wheel callback. It stores the index and shows the chosen typeface, loaded from assets
     * on each change, in the text field. fontPreviewEdit must already be set, which the text
     * dialog does before attaching this listener.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        Log.e("font value", this.fontNames[newVal]);
        this.fontIndex = newVal;
        Typeface typeface = Typeface.createFromAsset(this.getAssets(), this.fontNames[newVal]);
        this.fontPreviewEdit.setTypeface(typeface);
    }

    /**
     * Re-reads the display size and sets the drawing view's layout size for the new orientation,
     * swapping width and height when the current orientation differs from the one the canvas was
     * created in. Example: created in portrait at 1080×2400, then landscape gives 2400×1080. It
     * also closes the ruler and protractor and turns the pager against the display rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration overrideConfiguration) {
        super.onConfigurationChanged(overrideConfiguration);
        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getRealMetrics(outMetrics);
        int displayWidth = outMetrics.widthPixels;
        int displayHeight = outMetrics.heightPixels;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;

        // landscape refers to the starting orientation and overrideConfiguration to the current
        // one. The params are swapped when the two disagree.
        if (overrideConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (this.landscape) {
                this.layoutParams = new RelativeLayout.LayoutParams(this.drawingWidth, this.drawingHeight);
            } else {
                this.layoutParams = new RelativeLayout.LayoutParams(this.drawingHeight, this.drawingWidth);
            }
            this.layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            this.drawingView.setLayoutParams(this.layoutParams);
        } else {
            if (this.landscape) {
                this.layoutParams = new RelativeLayout.LayoutParams(this.drawingHeight, this.drawingWidth);
            } else {
                this.layoutParams = new RelativeLayout.LayoutParams(this.drawingWidth, this.drawingHeight);
            }
            this.layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            this.drawingView.setLayoutParams(this.layoutParams);
        }

        // Rotation makes the ruler's position meaningless, so the panel slides up, both tools are
        // hidden and their buttons greyed.
        Animation animate = new TranslateAnimation(0, 0, 0, -this.rulerPanel.getHeight());
        animate.setDuration(400);
        this.rulerPanel.startAnimation(animate);
        this.rulerPanel.setVisibility(View.INVISIBLE);
        this.protractorImage.setVisibility(View.INVISIBLE);
        ImageViewCompat.setImageTintList(this.rulerButton, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.Light_gray)));
        ImageViewCompat.setImageTintList(this.protractorButton, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.Light_gray)));
        if (this.rulerImage.getVisibility() == View.VISIBLE) {
            this.rulerImage.setVisibility(View.INVISIBLE);
        } else if (this.protractorImage.getVisibility() == View.VISIBLE) {
            this.protractorImage.setVisibility(View.INVISIBLE);
        }

        // Same B0 arguments as closing the ruler panel, so the canvas drops its ruler state too.
        if (this.drawingView != null) {
            this.drawingView.B0(0.0f, 0.0f, false, 0.0f, true, 400.0f, 600.0f, 600.0f, 0);
        }

        // Turns the pager against the display rotation: 90 gives 270 and 270 gives 90, while 0 and
        // 180 give 0.
        int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
        switch(rotation) {
            case Surface.ROTATION_0:
                this.viewPager.setRotation(0.0f);
                break;
            case Surface.ROTATION_90:
                this.viewPager.setRotation(270.0f);
                break;
            case Surface.ROTATION_180:
                this.viewPager.setRotation(0.0f);
                break;
            case Surface.ROTATION_270:
                this.viewPager.setRotation(90.0f);
                break;
            default:
                this.viewPager.setRotation(0.0f);

        }

    }

    /**
     * Inserts a layer in the list and on the canvas. A positive id puts it one above the selection
     * and selects it; id 0 or below puts it at `frame`. With at most 10 list entries (background
     * plus 9) a plain add is allowed; ids 0 and 2012, and ad-free users, are not limited. A
     * refused add disables the plus button.
     */
    void addLayer(int frame, int id, boolean fromButton, boolean updateButtons, boolean hidden) {
        // undo/redo (id 0) and imported images (id 2012) are not limited
        if ((layers.size() - 1) < 9 || id == 0 || AdFreePreferenceUtil.isAdFree() || id == 2012) {
            // Ids come from the counter, so new layers get 1, 2, 3… regardless of position.
            ++this.layerCounter;
            LayerItem item = new LayerItem();
            item.setId(this.layerCounter);
            item.setThumbnail(this.baseBitmap);
            item.setHidden(hidden);
            int targetFrame;
            // Example: selection 2 with 4 entries gives targetLayer 3; the item is inserted at 3,
            // then selection becomes 3 and the canvas gets f0(3, id, hidden).
            if (id > 0) {
                this.targetLayer = this.layerAdapter.selectedPosition + 1;
                if (layers.size() >= this.targetLayer && this.targetLayer >= 0) {
                    layers.add(this.targetLayer, item);
                } else {
                    layers.add(item);
                }

                // Incremented, not set, so it equals targetLayer only when the insert went to
                // selection + 1.
                this.layerAdapter.selectedPosition++;
                this.layerAdapter.notifyDataSetChanged();
                layerRecycler.scrollToPosition(this.targetLayer);
                targetFrame = this.targetLayer;
                if (this.drawingView != null) {
                    this.drawingView.f0(targetFrame, id, hidden);
                }
            } else {
                // Used by undo and redo to put a layer back at the index it came from; an index
                // past the end appends instead.
                if (layers.size() >= frame && frame >= 0) {
                    layers.add(frame, item);
                } else {
                    layers.add(item);
                }

                // The restored layer becomes the selection.
                this.layerAdapter.selectedPosition = frame;
                this.layerAdapter.notifyDataSetChanged();
                layerRecycler.scrollToPosition(frame);
                if (this.drawingView != null) {
                    if (fromButton) {
                        this.drawingView.f0(frame, 0, hidden);
                    } else {
                        this.drawingView.f0(frame, 1, hidden);
                    }
                }
            }

            // Once a layer is added, undo is possible; redo is enabled only if the canvas's X()
            // reports false.
            if (fromButton && updateButtons) {
                this.undoButton.setEnabled(true);
                this.undoButton.setImageResource(R.drawable.ic_action_content_undo);
                this.redoButton.setEnabled(!this.drawingView.X());
                if (this.drawingView.X()) {
                    this.redoButton.setImageResource(R.drawable.ic_action_content_redo_disabled);
                }
            }

            // The new or restored layer is treated as visible, so the hidden-layer touch handler
            // is removed.
            touchOverlay.setOnTouchListener(null);
        } else {
            // Stays disabled until a delete, merge or undo calls setEnabled(true) again.
            plusButton.setEnabled(false);
            ViewCompat.setElevation(plusButton, 0.0f);
            Toast.makeText(this, "You have reached the maximum number of layers", Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Raises the panels and buttons one after another; later calls end on top. onCreate and layer
     * taps call this after raising the touch overlay so controls stay above it.
     */
    public void bringControlsToFront() {
        this.layersPanel.bringToFront();
        this.plusButton.bringToFront();
        this.rulerPanel.bringToFront();
        this.selectionPanel.bringToFront();
        this.settingsPanel.bringToFront();
        this.toolsPanel.bringToFront();
        this.toolsScroll.bringToFront();
        this.pencilsPanel.bringToFront();
        this.settingButton.bringToFront();
        this.mainSeek.bringToFront();
    }

    /**
     * Builds a drawing cache at the view's natural size for hitTestPixel. makeMeasureSpec(0, 0) is
     * an UNSPECIFIED spec, so the view measures to its content, and it is laid out at (0,0) with
     * that size.
     */
    public void setDrawingCache(View view) {
        view.setDrawingCacheEnabled(true);
        // Measuring with no limit gives the image's intrinsic size instead of a parent-imposed
        // one.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache(true);
    }

    /**
     * Hides the system bars. Below API 22 it uses the legacy visibility flags and a listener that
     * applies them again; from 22 up it uses WindowInsetsControllerCompat with swipe-to-show
     * transient bars, and applyInsets hides them again when they appear.
     */
    public void configureWindow() {
        // LOLLIPOP_MR1 is API 22, so this branch covers API 21 and lower.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            final View decorView = this.getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                public void onSystemUiVisibilityChange(int flags) {
                    SlideshowDialogFragment.this.onSystemUiChanged(flags);
                }
            });
        } else {
            // If no controller can be obtained, the bars are left as they are.
            Window window = this.getWindow();
            WindowInsetsControllerCompat windowInsetsControllerCompat = WindowCompat.getInsetsController(window, window.getDecorView());
            if (windowInsetsControllerCompat == null) {
                return;
            }

            windowInsetsControllerCompat.hide(WindowInsetsCompat.Type.systemBars());
            windowInsetsControllerCompat.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            ViewCompat.setOnApplyWindowInsetsListener(this.getWindow().getDecorView(), 
                    (view, windowInsets) -> SlideshowDialogFragment.applyInsets(windowInsetsControllerCompat, view, windowInsets)
            );
        }

    }

    /**
     * Builds the whole screen. It sets the window up, loads the ad, reads the intent and
     * preferences, loads the pictures, creates the canvas and layer list, restores or loads
     * drawings, and then attaches every tool listener. The steps that depend on earlier ones are
     * noted at each step.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // EdgeToEdge.enable(this) runs before super.onCreate, as the first statement of onCreate.
        EdgeToEdge.enable(this);
        // The layout must be set before configureWindow and the findViewById calls below.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.fragment_image_slider);
        // Keeps the display on while drawing.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.configureWindow();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

            // Count how often this screen has been opened
            SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);

            // Stored in getPreferences, which is private to this activity and separate from the
            // "myfirst" file used for projects.
            SharedPreferences.Editor editor = sharedPref.edit();
            launchCount = sharedPref.getInt("counter", 0);
            launchCount++;
            editor.putInt("counter", launchCount);
            editor.apply();
            Log.e("Count: ", "Number of Lunch " + launchCount);

        // Load the interstitial ad for non-premium users
        if (!AdFreePreferenceUtil.isAdFree()) {
            // Asynchronous. Until onAdLoaded runs, interstitialAd is null and the exit and save
            // actions go ahead without an ad.
            InterstitialAd.load(
                    this,
                    "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                    new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            interstitialAd = null;
                        }

                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            onInterstitialLoaded(ad);
                        }

                        public void onInterstitialLoaded(InterstitialAd ad) {
                            interstitialAd = ad;
                            interstitialAd.setFullScreenContentCallback(
                                    new FullScreenContentCallback() {
                                        // When the ad closes, the action deferred by the flag set
                                        // before show() runs: either return to MainActivity or
                                        // export the project.
                                        @Override
                                        public void onAdDismissedFullScreenContent() {

                                            interstitialAd = null;
                                            if(exitAfterAd) {
                                                Intent intent = new Intent(SlideshowDialogFragment.this, MainActivity.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);

                                            }else if(saveAfterAd){
                                                isExporting = true;
                                                // isExporting is set to true just before it is passed to
                                                // the saver.
                                                ExportTask saver = new ExportTask(SlideshowDialogFragment.this, drawingView, parentLayout, fromSavedProject, projectIndex, projectSlot, brushType, brushColor, brushWidth, imagePosition, layerAdapter.selectedPosition,isSaved, isExporting, opacity, projectName, loadingView);
                                                saver.save();
                                            }

                                        }

                                        // If the ad cannot be shown, the same deferred action runs
                                        // so the user's request is not lost.
                                        @Override
                                        public void onAdFailedToShowFullScreenContent(AdError adError) {

                                            interstitialAd = null;
                                            if(exitAfterAd) {
                                                Intent intent = new Intent(SlideshowDialogFragment.this, MainActivity.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);

                                            }else if(saveAfterAd){
                                                isExporting = true;
                                                ExportTask saver = new ExportTask(SlideshowDialogFragment.this, drawingView, parentLayout, fromSavedProject, projectIndex, projectSlot, brushType, brushColor, brushWidth, imagePosition, layerAdapter.selectedPosition, isSaved, isExporting, opacity,  projectName, loadingView);
                                                saver.save();
                                            }
                                        }

                                        // Cleared once the ad appears so the same ad cannot be
                                        // shown again.
                                        @Override
                                        public void onAdShowedFullScreenContent() {

                                            interstitialAd = null;
                                        }
                                    });
                        }
                    });
        }


        // Ruler and protractor start hidden. The protractor's drawing cache is built now because
        // hitTestPixel reads it on the first touch.
        loadingView = findViewById(R.id.llProgressBar);
        rulerImage = findViewById(R.id.im_move_zoom_rotate);
        rulerImage.setVisibility(View.INVISIBLE);
        protractorImage = findViewById(R.id.round_ruler);
        // Must run while the image has content and before its first touch.
        setDrawingCache(protractorImage);
        protractorImage.setVisibility(View.INVISIBLE);

        // Without an intent the method stops here, and the views and listeners below are never set
        // up.
        Intent i = getIntent();
        if (i == null) {
            return;
        }
        this.imagePosition = i.getIntExtra("position", 0);
        this.projectNumber = i.getIntExtra("project_Number", 0);
        fromSavedProject = i.getBooleanExtra("boolean", false);
        projectName = i.getStringExtra("projectName");
        // Taken from the intent before preferences can replace imagePosition.
        projectIndex = this.imagePosition;


        viewPager =  findViewById(R.id.viewpager);
        lblCount = findViewById(R.id.lbl_count);
        LinearLayout navigationLayout = findViewById(R.id.linear_background);

        ViewCompat.setElevation(navigationLayout, 6);

        backButton = findViewById(R.id.back);
        nextButton = findViewById(R.id.next);
        plusButton = findViewById(R.id.plus);
        ViewCompat.setElevation(plusButton, 4);
        ViewCompat.setElevation(nextButton, 4);
        ViewCompat.setElevation(backButton, 4);
        // Project data lives in "myfirst". The presence of "number" shows a project was saved
        // before and controls whether slot-specific values are read.
        SharedPreferences prefs = getSharedPreferences("myfirst", MODE_PRIVATE);
        if (prefs.contains("number")) {
            this.projectSlot = prefs.getInt("number", this.projectSlot);
            // A reopened project uses the number from the intent as its slot and restores that
            // slot's picture set.
            if (this.fromSavedProject) {
                this.projectSlot = this.projectNumber;
                this.imagePosition = prefs.getInt("image_position" + this.projectSlot, this.imagePosition);
            }
        }

        // The adapter and list must exist before loadPhotoList, which changes the list and
        // refreshes the adapter and label.
        this.adapter = new ImagePagerAdapter();
        this.photos = new ArrayList();
        this.loadPhotoList();

        // Page 0 is already current, so this scroll does not call onPageSelected.
        viewPager.setAdapter(this.adapter);
        viewPager.addOnPageChangeListener(this.pageChangeListener);
        scrollToPage(this.currentPage);



        parentLayout = findViewById(R.id.parent);
        touchOverlay =  findViewById(R.id.relativeLayout1);
        layerRecycler = findViewById(R.id.recycler_vie);
        settingsPanel = findViewById(R.id.relative_setting);
        layersPanel = findViewById(R.id.relative_layers);
        toolsPanel = findViewById(R.id.relative_tools);
        settingButton = findViewById(R.id.setting);
        pencilsPanel = findViewById(R.id.pencils_linear);
        View pencilLayout = findViewById(R.id.pencils_relative_first);
        mainSeek = findViewById(R.id.main_seek);
        toolsScroll = findViewById(R.id.scroll);
        ViewCompat.setElevation(layersPanel, 6.0f);
        ViewCompat.setElevation(toolsPanel, 6.0f);

        ViewCompat.setElevation(settingsPanel, 6.0f);
        ViewCompat.setElevation(toolsScroll, 6.0f);
        ViewCompat.setElevation(pencilLayout, 6.0f);
        ViewCompat.setElevation(this.settingButton, 8.0f);
        ViewCompat.setElevation(mainSeek, 6.0f);

        ViewCompat.setElevation(loadingView, 10f);
        // Shows or hides the reference picture pager and swaps the icon. A GONE pager matches
        // neither branch and is left as it is.
        final ImageButton hideBack = findViewById(R.id.background_hide);
        hideBack.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View view) {
                hideBack.setSelected(!hideBack.isSelected());
                if (viewPager.getVisibility() == View.VISIBLE) {
                    hideBack.setImageResource(R.drawable.hide_di);
                    viewPager.setVisibility(View.INVISIBLE);
                } else if (viewPager.getVisibility() == View.INVISIBLE) {
                    hideBack.setImageResource(R.drawable.hide_ac);
                    viewPager.setVisibility(View.VISIBLE);
                }
            }
        });

        // A new list each time, then the background entry is added further down; the adapter
        // shares this list object.
        layers = new ArrayList();

        layerAdapter = new LayerAdapter(this.getApplicationContext(), layers);
        // One column, orientation 1 (vertical) and reverse layout, so index 0 (background) is
        // drawn at the bottom and higher layers appear above it.
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(this.getApplicationContext(), 1, 1, true);
        layerRecycler.setLayoutManager(gridLayoutManager);
        layerRecycler.setItemAnimator(new DefaultItemAnimator());
        layerRecycler.setAdapter(layerAdapter);

        // Layer list callbacks: the eye icon toggles visibility, and a tap selects a layer or,
        // when repeated, opens the layer menu.
        layerAdapter.setLayerClickListener(new LayerAdapter.OnLayerClickListener() {


            // Flips the hidden flag and tells the canvas (U to hide, G0 to show). Hiding the
            // selected layer routes touches to the overlay's hidden-layer handler; showing a layer
            // removes that handler.
            @Override
            public void onHideClick(View view, int frame) {
                // An out-of-range frame only causes the adapter refresh below.
                if (layers.size() > frame && frame >= 0) {
                    LayerItem layer = (LayerItem) layers.get(frame);
                    layer.setHidden(!layer.isHidden());
                    layer.refresh();
                    if (layer.isHidden()) {
                        if (drawingView != null) {
                            drawingView.U(frame);
                        }

                        // Only the selected layer needs the overlay, because drawing targets the
                        // selection.
                        if (layerAdapter.selectedPosition == frame) {
                            touchOverlay.bringToFront();
                            setLayerTouchListener(touchOverlay, frame);
                        }
                    } else {
                        // Once the layer is visible, touches go back to the canvas.
                        if (drawingView != null) {
                            drawingView.G0(frame);
                        }

                        touchOverlay.setOnTouchListener(null);
                    }
                }

                layerAdapter.notifyDataSetChanged();
            }

            // Selects the tapped layer on the list and canvas. A hidden layer gets the touch
            // overlay and the controls are raised above it.
            @Override
            public void onLayerClick(View view, final int currentFrame, ImageView thumb) {
                // Saved before the change so a repeat tap can be detected below.
                previousFrame = layerAdapter.selectedPosition;
                layerAdapter.selectedPosition = currentFrame;
                layerAdapter.notifyDataSetChanged();
                if (drawingView != null) {
                    drawingView.setCurrentFrame(layerAdapter.selectedPosition);
                }

                // Compared with itself after the assignment above, so the inner check is always
                // true when reached.
                if (layers.size() > layerAdapter.selectedPosition) {
                    if (((LayerItem) layers.get(layerAdapter.selectedPosition)).isHidden()) {
                        if (layerAdapter.selectedPosition == currentFrame) {
                            touchOverlay.bringToFront();
                            bringControlsToFront();
                            setLayerTouchListener(touchOverlay, currentFrame);
                        }
                    } else {
                        touchOverlay.setOnTouchListener(null);
                    }
                }

                // a second tap on the selected layer opens its menu
                if (previousFrame == currentFrame) {
                    // Popup with wrap-content size, drawn just below the tapped row at its screen
                    // position; gravity 0 means the coordinates are used as given.
                    LayoutInflater inflater = (LayoutInflater)view.getContext().getSystemService("layout_inflater");
                    View popupView = inflater.inflate(R.layout.popup_window, null);
                    final int width = -2;
                    int height = -2;
                    final PopupWindow popUp = new PopupWindow(popupView, width, height, false);
                    popUp.setBackgroundDrawable(ResourcesCompat.getDrawable(SlideshowDialogFragment.this.getResources(), R.drawable.curve, null));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        popUp.setElevation(10.0F);
                    }

                    popUp.setOutsideTouchable(true);
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    // The y offset of the row height puts the menu under the row instead of over
                    // it.
                    popUp.showAtLocation(view, 0, location[0], location[1] + view.getHeight());
                    LinearLayout duplicate = (LinearLayout)popupView.findViewById(R.id.line1);
                    // Duplicate copies the current layer's bitmap and opacity into a new layer one
                    // above. It needs more than 30,000,000 bytes of heap headroom.
                    duplicate.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view) {
                            // Headroom = max - total + free. Example: 256 MB max, 200 MB
                            // allocated, 10 MB free gives about 69.2 million bytes, which is
                            // enough.
                            if (((Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()) + Runtime.getRuntime().freeMemory()) > 30000000) {
                                if (drawingView != null) {
                                    int opacity = drawingView.b0(currentFrame);
                                    Bitmap bitmap = drawingView.N(layerAdapter.selectedPosition, opacity);
                                    // Id 4 inserts above the selection and selects the new layer,
                                    // so the next two calls act on the copy.
                                    SlideshowDialogFragment.this.addLayer(layerAdapter.selectedPosition, 4, true, true, false);
                                    drawingView.setBackgroundImage(bitmap);
                                    drawingView.d0(layerAdapter.selectedPosition, opacity);
                                    Bitmap thum = null;
                                    if (bitmap != null) {
                                        // Scaled without filtering to the thumbnail box, ignoring
                                        // the aspect ratio.
                                        thum = Bitmap.createScaledBitmap(bitmap, SlideshowDialogFragment.this.thumbWidth, SlideshowDialogFragment.this.thumbHeight, false);
                                    }

                                    // currentFrame equals the selection before the insert, so
                                    // currentFrame + 1 is the copy's index.
                                    if (layers.size() > currentFrame + 1) {
                                        ((LayerItem)layers.get(currentFrame + 1)).setThumbnail(thum);
                                    }

                                    layerAdapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(SlideshowDialogFragment.this, "Not enough memory available!", Toast.LENGTH_LONG).show();
                            }

                            popUp.dismiss();
                        }
                    });
                    LinearLayout merge = (LinearLayout)popupView.findViewById(R.id.line2);
                    // Merge takes the current layer's bitmap and opacity before calling
                    // J(currentFrame, 5), removes the list entry, selects the layer below, and
                    // passes that layer's bitmap and the merged bitmap to r0 and y0. Code 5 is the
                    // value the undo handler's F0() branch looks for.
                    merge.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (drawingView != null) {
                                int opacity = drawingView.b0(currentFrame);
                                // Read before J and the list removal, while the layer still exists
                                // at this index.
                                Bitmap bitmap = drawingView.N(layerAdapter.selectedPosition, opacity);
                                drawingView.J(currentFrame, 5);
                                if (layers.size() > currentFrame && currentFrame >= 0) {
                                    layers.remove(currentFrame);
                                }

                                // The layer below becomes selected, so merging layer 3 selects 2.
                                layerAdapter.selectedPosition--;
                                layerAdapter.notifyItemRemoved(currentFrame);
                                layerAdapter.notifyItemRangeChanged(currentFrame, layers.size());
                                plusButton.setEnabled(true);
                                ViewCompat.setElevation(plusButton, 4.0f);
                                drawingView.setCurrentFrame(layerAdapter.selectedPosition);
                                // Opacity and bitmap of the layer below, read after the selection
                                // moved to it.
                                float opacityBelow = drawingView.b0(currentFrame - 1);
                                Bitmap layerBelow = drawingView.N(currentFrame - 1, opacityBelow);
                                drawingView.r0(layerBelow, 5, currentFrame - 1);
                                drawingView.y0(bitmap, opacity);
                                saveLayerThumbnail(currentFrame - 1);
                                popUp.dismiss();
                            }

                        }
                    });
                    // Clears through G, then leaves undo enabled and redo disabled as after a new
                    // stroke, and refreshes the thumbnail.
                    LinearLayout clearRow = popupView.findViewById(R.id.line3);
                    clearRow.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (drawingView != null) {
                                drawingView.G();
                                undoButton.setEnabled(true);
                                redoButton.setEnabled(false);
                                undoButton.setImageResource(R.drawable.ic_action_content_undo);
                                redoButton.setImageResource(R.drawable.ic_action_content_redo_disabled);
                                saveLayerThumbnail(currentFrame);
                                popUp.dismiss();
                            }

                        }
                    });
                    LinearLayout deleteRow = popupView.findViewById(R.id.line4);
                    final ImageView deleteIcon = popupView.findViewById(R.id.imageView4);
                    final TextView deleteLabel = popupView.findViewById(R.id.textView4);
                    final ImageView mergeIcon = popupView.findViewById(R.id.imageView2);
                    final TextView mergeLabel = popupView.findViewById(R.id.textView2);
                    // Index 0 is the background; it cannot be deleted or merged, so both rows are
                    // disabled and greyed. A disabled view does not fire its click listener.
                    if (layerAdapter.selectedPosition == 0) {
                        deleteRow.setEnabled(false);
                        ImageViewCompat.setImageTintList(deleteIcon, ColorStateList.valueOf(ContextCompat.getColor(SlideshowDialogFragment.this, R.color.Light_gray)));
                        deleteLabel.setTextColor(ContextCompat.getColor(SlideshowDialogFragment.this, R.color.Light_gray));
                        merge.setEnabled(false);
                        ImageViewCompat.setImageTintList(mergeIcon, ColorStateList.valueOf(ContextCompat.getColor(SlideshowDialogFragment.this, R.color.Light_gray)));
                        mergeLabel.setTextColor(ContextCompat.getColor(SlideshowDialogFragment.this, R.color.Light_gray));
                    }

                    // Delete calls J(currentFrame, 3), removes the entry and selects the layer
                    // below. It re-enables the plus button because the count dropped below the
                    // limit.
                    deleteRow.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (drawingView != null) {
                                drawingView.J(currentFrame, 3);
                                if (layers.size() > currentFrame && currentFrame >= 0) {
                                    layers.remove(currentFrame);
                                }

                                // With the background undeletable, the selection after a delete is
                                // at least 0.
                                layerAdapter.selectedPosition--;
                                SlideshowDialogFragment.this.saveLayerThumbnail(layerAdapter.selectedPosition);
                                SlideshowDialogFragment.this.frameOffset--;
                                layerAdapter.notifyDataSetChanged();
                                plusButton.setEnabled(true);
                                ViewCompat.setElevation(plusButton, 4.0f);
                                popUp.dismiss();
                            }

                        }
                    });
                    // b0 gives 0–255 and is shown as a percent. For example 128 → 50.2 → 50.
                    float percentage = 0.0F;
                    if (drawingView != null) {
                        percentage = drawingView.b0(layerAdapter.selectedPosition) * 100.0F / 255.0F;
                    }

                    // Rounded to a whole percent for the slider.
                    layerOpacity = Math.round(percentage);
                    layerOpacitySeek = popupView.findViewById(R.id.SeekBar);
                    layerOpacitySeek.setProgress(layerOpacity);
                    final TextView layerOpacityLabel = popupView.findViewById(R.id.textView6);
                    layerOpacityLabel.setText(String.valueOf(layerOpacity));
                    layerOpacitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            layerOpacity = progress;
                            layerOpacityLabel.setText(String.valueOf(progress));
                            // Percent back to 0–255: 50 → 127.5 → 128, so an unchanged slider
                            // round-trips 128 to 128.
                            int newOpacity = Math.round((float)layerOpacity / 100.0F * 255.0F);
                            if (drawingView != null) {
                                drawingView.d0(layerAdapter.selectedPosition, newOpacity);
                            }

                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                    // A touch inside the popup that no row handles closes it.
                    popupView.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View view, MotionEvent event) {
                            popUp.dismiss();
                            return true;
                        }
                    });
                }
            }
        });
        // getRealMetrics includes the bar areas, so the canvas covers the full physical screen in
        // fullscreen mode.
        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getRealMetrics(outMetrics);
        this.screenWidth = outMetrics.widthPixels;
        this.screenHeight = outMetrics.heightPixels;
        // The canvas starts at the screen's current width and height; onConfigurationChanged swaps
        // them for layout when the orientation differs.
        this.drawingWidth = this.screenWidth;
        this.drawingHeight = this.screenHeight;
        this.displayWidth = this.screenWidth;
        this.displayHeight = this.screenHeight;
        // The background is the first list entry, with id 0 and visible; layer ids counted by
        // layerCounter start above it.
        LayerItem background = new LayerItem();
        background.setId(0);
        background.setThumbnail(this.baseBitmap);
        background.setHidden(false);
        layers.add(background);
        // Records the starting orientation; onConfigurationChanged compares against it.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.landscape = true;
        }

        // The canvas must exist before its brush is set up and before the undo, redo and draw
        // listeners are attached.
        this.drawingView = new DrawingView(this, this.drawingWidth, this.drawingHeight);
        this.drawingView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));




        // Starts with code 1, which brushType 0 maps to, at the current width and color. The main
        // slider maximum of 10 matches that brush.
        k7.c_2 brush = this.drawingView.getBrushSettings();
        brush.i(1);
        brush.j((float)this.brushWidth / 100.0F);
        brush.h(this.brushColor);
        // Ten is the pencil maximum set through brushSize below.
        mainSeek.setMax(10);
        mainSeek.setProgress(brushWidth);

        Drawable customThumb = getResources().getDrawable(R.drawable.test_slider);
        mainSeek.setThumb(customThumb);
        this.brushSize = 10;
        this.brushId = R.id.pencil;
        if (this.drawingView.getParent() != null) {
            ((ViewGroup)this.drawingView.getParent()).removeView(this.drawingView);
        }

        this.drawingView.setUndoAndRedoEnable(true);
        this.parentLayout.addView(this.drawingView);
        // In landscape the size arguments to z0 are passed swapped, matching the swapped layout
        // params.
        if (this.landscape) {
            this.drawingView.z0(1.0f, this.drawingHeight, this.drawingWidth);
        } else {
            this.drawingView.z0(1.0f, this.drawingWidth, this.drawingHeight);
        }

        // The pager is a square whose side is the shorter screen side: screen height in landscape,
        // width in portrait.
        int pagerSize;
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            pagerSize = this.screenHeight;
        } else {
            pagerSize = this.screenWidth;
        }
        RelativeLayout.LayoutParams pagerParams = new RelativeLayout.LayoutParams(pagerSize, pagerSize);
        pagerParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
        this.viewPager.setLayoutParams(pagerParams);



        // Same counter-rotation as onConfigurationChanged: 90 → 270, 270 → 90, others 0.
        int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
        switch(rotation) {
            case Surface.ROTATION_0:
                this.viewPager.setRotation(0.0f);

                break;
            case Surface.ROTATION_90:
                this.viewPager.setRotation(270.0f);

                break;
            case Surface.ROTATION_180:
                this.viewPager.setRotation(0.0f);

                break;
            case Surface.ROTATION_270:
                this.viewPager.setRotation(90.0f);

                break;
            default:
                this.viewPager.setRotation(0.0f);
        }

        // Passes a fixed value to g for 14 brush codes, one call per code. Code 2 gets no call
        // here.
        if (this.drawingView != null) {
            k7.c_2 brushSettings = this.drawingView.getBrushSettings();
            brushSettings.g(1, 0.03f);
            brushSettings.g(0, 0.2f);
            brushSettings.g(14, 0.03f);
            brushSettings.g(10, 0.03f);
            brushSettings.g(3, 0.2f);
            brushSettings.g(13, 0.1f);
            brushSettings.g(5, 0.3f);
            brushSettings.g(6, 0.4f);
            brushSettings.g(9, 0.1f);
            brushSettings.g(7, 0.3f);
            brushSettings.g(8, 0.1f);
            brushSettings.g(4, 0.2f);
            brushSettings.g(11, 0.2f);
            brushSettings.g(12, 0.2f);
        }

        // With a saved slot present, the brush type, width, color and opacity for that slot are
        // read before the brush is rebuilt from them.
        if (prefs.contains("number")) {
            this.brushType = prefs.getInt("radio_pens" + this.projectSlot, this.brushType);
            this.brushWidth = prefs.getInt("brush_size" + this.projectSlot, this.brushWidth);
            this.brushColor = prefs.getInt("color" + this.projectSlot, this.brushColor);
            this.opacity = prefs.getInt("opacity" + this.projectSlot, this.opacity);
            // For reopened projects the saved layers are rebuilt by LayerRestorer using the same
            // list, adapter and overlay as this screen.
            if (this.fromSavedProject) {
                (new LayerRestorer(this, this.drawingView, touchOverlay, layers, layerAdapter, this.projectSlot, layerRecycler, this.loadingView)).startRestore();
            }

            // restoreBrush sets brushSize first, so the slider maximum below matches the restored
            // brush. The opacity percent then becomes the color's alpha.
            if (this.drawingView != null) {
                this.restoreBrush();
                k7.c_2 currBrush = this.drawingView.getBrushSettings();
                currBrush.j((float)this.brushWidth / 100.0F);
                this.mainSeek.setMax(this.brushSize);
                this.mainSeek.setProgress(this.brushWidth);
                int alpha = this.opacity * 255 / 100;
                currBrush.h(ColorUtils.setAlphaComponent(this.brushColor, alpha));
            }
        }

        // Runs after the restore so the checked radio matches brushType. brushId is then set so
        // the first tap on that radio counts as a repeat and opens the popup.
        this.setupBrushes();
        this.brushId = this.brushGroup.getCheckedRadioButtonId();
        // New projects load their starting frames with FrameLoader, except the named projects
        // "Wolf" and "Horse". Being offline only shows a warning; loading still starts.
        if (!this.fromSavedProject && !"Wolf".equalsIgnoreCase(this.projectName) && !"Horse".equalsIgnoreCase(this.projectName)) {
            if (!NetworkState.from(this).isConnected()) {
                Toast.makeText(this, "No Internet Connection!", Toast.LENGTH_LONG).show();
            }

            Log.e("Load", "Exemplesi name : " + this.imagePosition);
            // FrameLoader fills the same layers list and adapter that this screen uses.
            FrameLoader loader = new FrameLoader(this, this.drawingView, layers, layerAdapter, this.imagePosition, this.loadingView);
            loader.startLoading();
        }

        if (this.drawingView != null) {
            this.drawingView.bringToFront();
        }

        // Stacking: canvas, then touch overlay, then bringControlsToFront at the end of onCreate
        // puts the controls above both.
        touchOverlay.bringToFront();
        // Adds a layer above the selection when enough heap is free. An active bucket is handed to
        // E again first and its tint cleared.
        plusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // E returns the new bucket state and that value is stored, so fillMode follows the
                // canvas.
                if (fillMode) {
                    fillMode = drawingView.E(brushColor);
                    ImageViewCompat.setImageTintList(bucketButton, null);
                }

                // Same 30,000,000-byte headroom rule as duplicate.
                if (((Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()) + Runtime.getRuntime().freeMemory()) > 30000000) {
                    addLayer(layerAdapter.selectedPosition, 1, true, true, false);
                } else {
                    Toast.makeText(SlideshowDialogFragment.this, "Not enough memory available!", Toast.LENGTH_LONG).show();
                }

            }
        });
        this.undoButton = this.findViewById(R.id.undo);
        // Undo reads the affected frame from D0 and the step code from F0, then keeps the layer
        // list matching the canvas: code 3 puts a layer back at frame, code 5 puts one back above
        // frame, codes 1 and 4 remove one, and any other code only calls C0 and refreshes the
        // thumbnail.
        this.undoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Y() true disables undo, so nothing runs.
                if (drawingView != null && !drawingView.Y()) {
                    int frame = SlideshowDialogFragment.this.drawingView.D0();
                    // Code 3 is the value the delete row passes to J; a layer entry is put back at
                    // frame with id 0, which bypasses the limit, before C0 runs.
                    if (SlideshowDialogFragment.this.drawingView.F0() == 3) {
                        addLayer(frame, 0, true, true, false);
                        SlideshowDialogFragment.this.drawingView.C0();
                        updateLayerThumb(frame);
                    } else if (SlideshowDialogFragment.this.drawingView.F0() == 5) {
                        // Code 5 comes from merge. C0 is called twice around putting back the
                        // upper layer at frame + 1, and both affected thumbnails are refreshed.
                        SlideshowDialogFragment.this.drawingView.C0();
                        addLayer(frame + 1, 0, true, true, false);
                        SlideshowDialogFragment.this.drawingView.C0();
                        updateLayerThumb(frame + 1);
                        updateLayerThumb(frame);
                    } else if (SlideshowDialogFragment.this.drawingView.F0() != 4 && SlideshowDialogFragment.this.drawingView.F0() != 1) {
                        // Codes other than 1, 3, 4 and 5 change pixels only, so the list stays as
                        // it is.
                        SlideshowDialogFragment.this.drawingView.C0();
                        updateLayerThumb(frame);
                    } else {
                        // Codes 1 and 4 match the ids passed to addLayer by the plus button and
                        // duplicate. A and J(frame, 0) go to the canvas and the list entry is
                        // removed.
                        SlideshowDialogFragment.this.drawingView.A(frame, SlideshowDialogFragment.this.drawingView.F0());
                        SlideshowDialogFragment.this.drawingView.J(frame, 0);
                        if (layers.size() > frame && frame >= 0) {
                            layers.remove(frame);
                        }

                        // If the removed layer was selected the selection moves down one (3 → 2);
                        // otherwise it is set to the layer below the removed one.
                        if (layerAdapter.selectedPosition == frame) {
                            layerAdapter.selectedPosition--;
                        } else {
                            layerAdapter.selectedPosition = frame - 1;
                        }

                        layerAdapter.notifyItemRemoved(frame);
                        layerAdapter.notifyItemRangeChanged(layerAdapter.selectedPosition, layers.size());
                        plusButton.setEnabled(true);
                        ViewCompat.setElevation(plusButton, 4.0F);
                        // n0 is called only when E0() is positive.
                        if (SlideshowDialogFragment.this.drawingView.E0() > 0) {
                            SlideshowDialogFragment.this.drawingView.n0();
                        }
                    }

                    // Button states follow the canvas: undo enabled unless Y(), redo unless X();
                    // the undo icon turns grey only when no undo remains.
                    undoButton.setEnabled(!drawingView.Y());
                    redoButton.setEnabled(!drawingView.X());
                    redoButton.setImageResource(R.drawable.ic_action_content_redo);
                    if (drawingView.Y()) {
                        undoButton.setImageResource(R.drawable.ic_action_content_undo_disabled);
                    }
                }

            }
        });
        this.redoButton = this.findViewById(R.id.redo);
        // Redo mirrors undo using k0 for the frame and l0 for the code. Afterwards, if Z(frame) is
        // false, the layer at frame is marked hidden and, if selected, gets the overlay touch
        // handler.
        this.redoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (drawingView != null && !drawingView.X()) {
                    // Read once; code 3 lowers it so the visibility check below looks at the layer
                    // under the removed one.
                    int frame = drawingView.k0();
                    // Code 1 puts a layer back at frame with id 0 and fromButton false, so
                    // addLayer passes 1 as the id to f0.
                    if (SlideshowDialogFragment.this.drawingView.l0() == 1) {
                        addLayer(frame, 0, false, true, false);
                        updateLayerThumb(frame);
                        drawingView.m0();
                    } else if (SlideshowDialogFragment.this.drawingView.l0() == 5) {
                        // Code 5 calls j0 twice around the list removal, then refreshes the layer
                        // below and selects it on the canvas.
                        drawingView.j0();
                        if (layers.size() > frame && frame >= 0) {
                            layers.remove(frame);
                        }

                        if (layerAdapter.selectedPosition == frame) {
                            layerAdapter.selectedPosition--;
                        }

                        layerAdapter.notifyItemRemoved(frame);
                        layerAdapter.notifyItemRangeChanged(layerAdapter.selectedPosition, layers.size());
                        plusButton.setEnabled(true);
                        ViewCompat.setElevation(plusButton, 4.0F);
                        drawingView.j0();
                        updateLayerThumb(frame - 1);
                        drawingView.setCurrentFrame(layerAdapter.selectedPosition);
                    } else if (SlideshowDialogFragment.this.drawingView.l0() == 4) {
                        // Code 4 puts the duplicate's entry back, calls n0 when E0() is positive,
                        // then j0.
                        addLayer(frame, 0, false, true, false);
                        if (drawingView.E0() > 0) {
                            drawingView.n0();
                        }

                        drawingView.j0();
                        updateLayerThumb(frame);
                    } else if (SlideshowDialogFragment.this.drawingView.l0() == 3) {
                        // Code 3 repeats the delete: J with code 3 and the entry is removed.
                        drawingView.J(frame, 3);
                        if (layers.size() > frame && frame >= 0) {
                            layers.remove(frame);
                        }

                        if (layerAdapter.selectedPosition == frame) {
                            layerAdapter.selectedPosition--;
                        }

                        layerAdapter.notifyItemRemoved(frame);
                        layerAdapter.notifyItemRangeChanged(layerAdapter.selectedPosition, layers.size());
                        // The removed layer is gone, so later checks use the one below it.
                        frame--;
                        plusButton.setEnabled(true);
                        ViewCompat.setElevation(plusButton, 4.0F);
                        drawingView.m0();
                    } else {
                        drawingView.j0();
                        updateLayerThumb(frame);
                    }

                    // Keeps the list's hidden flag matching the canvas after the step.
                    if (!drawingView.Z(frame)) {
                        if (layers.size() > frame) {
                            ((LayerItem)layers.get(frame)).setHidden(true);
                        }

                        drawingView.U(frame);
                        if (layerAdapter.selectedPosition == frame) {
                            touchOverlay.bringToFront();
                            setLayerTouchListener(touchOverlay, frame);
                        }
                    }

                    undoButton.setEnabled(!drawingView.Y());
                    redoButton.setEnabled(!drawingView.X());
                    undoButton.setImageResource(R.drawable.ic_action_content_undo);
                    if (drawingView.X()) {
                        redoButton.setImageResource(R.drawable.ic_action_content_redo_disabled);
                    }
                }

            }
        });
        // Runs after each stroke. It counts the action toward the ad threshold, refreshes the
        // selected layer's thumbnail, enables undo and disables redo, because a new stroke ends
        // the redo chain.
        this.drawingView.setOnDrawListener(new DrawingView.OnDrawListener() {
            @Override
            public void onDraw() {
                if (drawingView != null) {
                    // Strokes add to actionCount, which must exceed 7 before exiting or saving can
                    // show an ad.
                    actionCount++;
                    Bitmap thum = drawingView.Q(layerAdapter.selectedPosition);
                    if (layers.size() > layerAdapter.selectedPosition) {
                        ((LayerItem)layers.get(layerAdapter.selectedPosition)).setThumbnail(thum);
                    }
                }

                layerAdapter.notifyItemChanged(layerAdapter.selectedPosition);
                undoButton.setEnabled(true);
                redoButton.setEnabled(false);
                undoButton.setImageResource(R.drawable.ic_action_content_undo);
                redoButton.setImageResource(R.drawable.ic_action_content_redo_disabled);
            }
        });

        final ImageButton button1 = findViewById(R.id.imageButton3);
        // Slides the brush panel out to the left or back in, swapping the icon. A GONE panel
        // matches neither branch.
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(pencilsPanel.getVisibility() == View.VISIBLE){

                    button1.setImageResource(R.drawable.ic_pencil_off);
                    Animation animate = new TranslateAnimation(0 ,-pencilsPanel.getWidth(), 0 , 0);
                    animate.setDuration(500);
                    pencilsPanel.startAnimation(animate);
                    pencilsPanel.setVisibility(View.INVISIBLE);

                }else if(pencilsPanel.getVisibility() == View.INVISIBLE){
                    button1.setImageResource(R.drawable.ic_pencil);
                    pencilsPanel.setVisibility(View.VISIBLE);
                    Animation animate = new TranslateAnimation(-pencilsPanel.getWidth(), 0, 0 , 0);
                    animate.setDuration(500);
                    pencilsPanel.startAnimation(animate);
                }

            }
        });

        this.bucketButton = findViewById(R.id.bucket);
        // Toggles the bucket through E and tints the button with the accent color while it is
        // active.
        this.bucketButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The canvas decides the state; the button only shows the result.
                fillMode = drawingView.E(brushColor);
                if (!fillMode) {
                    ImageViewCompat.setImageTintList(bucketButton, null);
                } else {
                    ImageViewCompat.setImageTintList(bucketButton, ColorStateList.valueOf(ContextCompat.getColor(SlideshowDialogFragment.this, R.color.colorAccent)));
                }

            }
        });

        final ImageButton textButton = findViewById(R.id.text);
        // Toggles text placement through A0. When it turns on, a dialog asks for the text and
        // font; when it turns off, the tint is cleared.
        textButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The returned value says whether text mode is now on.
                boolean textActive = drawingView.A0();
                if (!textActive) {
                    ImageViewCompat.setImageTintList(textButton, null);
                } else {
                    ImageViewCompat.setImageTintList(textButton, ColorStateList.valueOf(ContextCompat.getColor(SlideshowDialogFragment.this, R.color.colorAccent)));
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(SlideshowDialogFragment.this, R.style.CustomAlertDialog);
                    LayoutInflater inflater = getLayoutInflater();
                    View view1 = inflater.inflate(R.layout.add_text, null);
                    builder1.setView(view1);
                    final EditText text = (EditText)view1.findViewById(R.id.input);
                    fontPreviewEdit = text;
                    NumberPicker fontPicker = view1.findViewById(R.id.font_picker);
                    // The minimum is left at its default of 0, so the picker covers indices 0–8 of
                    // fontNames.
                    fontPicker.setMaxValue(fontNames.length - 1);
                    fontPicker.setOnValueChangedListener(SlideshowDialogFragment.this);
                    // OK with empty text still calls D, then A0 to turn text mode off and clears
                    // the tint. Non-empty text is placed, and the screen goes fullscreen so it can
                    // be moved and scaled.
                    builder1.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String textTyped = text.getText().toString();
                            // Both branches call D; only the empty case also turns text mode off.
                            if (textTyped.equals("")) {
                                drawingView.D(textTyped, brushColor);
                                drawingView.A0();
                                ImageViewCompat.setImageTintList(textButton, null);
                            } else {
                                drawingView.D(textTyped, brushColor);
                            }

                            Animation animate = new TranslateAnimation(0, layersPanel.getWidth(), 0, 0);
                            animate.setDuration(500);
                            layersPanel.startAnimation(animate);
                            layersPanel.setVisibility(View.INVISIBLE);
                            Animation animate1 = new TranslateAnimation(0, -pencilsPanel.getWidth(), 0, 0);
                            animate1.setDuration(500);
                            pencilsPanel.startAnimation(animate1);
                            pencilsPanel.setVisibility(View.INVISIBLE);
                            Animation animate2 = new TranslateAnimation(0, toolsScroll.getWidth(), 0, 0);
                            animate2.setDuration(1000);
                            toolsScroll.startAnimation(animate2);
                            toolsScroll.setVisibility(View.INVISIBLE);
                            settingButton.setImageResource(R.drawable.ic_check);
                            fullscreen = true;
                            // textMode makes the settings button's next tap finish placement by
                            // calling A0.
                            textMode = !textTyped.equals("");
                            Toast.makeText(SlideshowDialogFragment.this, "Tap-drag with one finger to move\nPinch with two fingers to scale", Toast.LENGTH_LONG).show();
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            drawingView.A0();
                            ImageViewCompat.setImageTintList(textButton, null);
                        }
                    });
                    // The window is made non-focusable while it is shown, so the system bars stay
                    // hidden, and is made focusable again afterwards so the text field can receive
                    // the keyboard.
                    textDialog = builder1.create();
                    textDialog.setCanceledOnTouchOutside(false);
                    // Set before show and cleared after, with the immersive flags applied to the
                    // decor view in between.
                    textDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    textDialog.getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
                    textDialog.show();
                    textDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }

            }
        });
        // In normal mode it opens the menu (insert picture, save picture, save project, home). In
        // fullscreen or text mode it brings the panels back and finishes text, selection or import
        // placement.
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu opens only when neither fullscreen nor text placement is active.
                if (fullscreen == false && textMode == false) {
                    LayoutInflater inflater = (LayoutInflater)view.getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                    View popupView = inflater.inflate(R.layout.popup_setting, null);
                    final int width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    int height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    final PopupWindow popUp = new PopupWindow(popupView, width, height, false);
                    popUp.setBackgroundDrawable(ResourcesCompat.getDrawable(view.getResources(), R.drawable.curve, null));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        popUp.setElevation(20.0f);
                    }
                    popUp.setOutsideTouchable(true);
                    popUp.showAsDropDown(view);
                    LinearLayout insertPic = (LinearLayout)popupView.findViewById(R.id.line2);
                    // Opens a picker for any openable image through imagePicker; if no app handles
                    // the intent, a toast is shown instead.
                    insertPic.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("image/*");
                            // resolveActivity checks that a handler exists before launch, which
                            // would otherwise throw.
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                imagePicker.launch(Intent.createChooser(intent, "Select Image"));
                            } else {
                                Toast.makeText(SlideshowDialogFragment.this, "No app found to pick images", Toast.LENGTH_SHORT).show();
                            }

                            popUp.dismiss();
                        }
                    });
                    LinearLayout savePictureRow = popupView.findViewById(R.id.line3);
                    savePictureRow.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            popUp.dismiss();
                            // Permission is asked only below API 29 (Q) and only when not granted;
                            // otherwise the picture is saved at once.
                            if (ContextCompat.checkSelfPermission(SlideshowDialogFragment.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                requestStoragePermission();
                            } else {
                                SaveTask saver = new SaveTask(SlideshowDialogFragment.this, drawingView, loadingView);
                                saver.save();
                                // After more than 7 launches the Play in-app review flow is
                                // requested; the result of launching it is ignored.
                                if (launchCount > 7) {
                                    ReviewManager manager = ReviewManagerFactory.create(SlideshowDialogFragment.this);
                                    Task<ReviewInfo> request = manager.requestReviewFlow();
                                    request.addOnCompleteListener(task -> {
                                        if (task.isSuccessful()) {
                                            reviewInfo = task.getResult();
                                            Task<Void> flow = manager.launchReviewFlow(SlideshowDialogFragment.this, reviewInfo);
                                            flow.addOnCompleteListener(resultTask -> {
                                                // Nothing needed here
                                            });
                                        }
                                    });
                                }
                            }
                        }
                    });
                    LinearLayout saveProjectRow = popupView.findViewById(R.id.line4);
                    saveProjectRow.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            popUp.dismiss();
                            // ExportTask receives isSaved and isExporting as values now, so
                            // isSaved = true below affects only later saves.
                            ExportTask saver = new ExportTask(SlideshowDialogFragment.this, drawingView, parentLayout, fromSavedProject, projectIndex, projectSlot, brushType, brushColor, brushWidth, imagePosition, layerAdapter.selectedPosition, isSaved, isExporting, opacity, projectName, loadingView);
                            saver.save();
                            // Marks the project as saved once; later ExportTask calls receive
                            // true.
                            isSaved = true;
                            if (launchCount > 7) {
                                ReviewManager manager = ReviewManagerFactory.create(SlideshowDialogFragment.this);
                                Task<ReviewInfo> request = manager.requestReviewFlow();
                                request.addOnCompleteListener(task -> {
                                    if (task.isSuccessful()) {
                                        reviewInfo = task.getResult();
                                        Task<Void> flow = manager.launchReviewFlow(SlideshowDialogFragment.this, reviewInfo);
                                        flow.addOnCompleteListener(resultTask -> {
                                            // Nothing needed here
                                        });
                                    }
                                });
                            }
                        }
                    });
                    LinearLayout homeRow = popupView.findViewById(R.id.line5);
                    homeRow.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            popUp.dismiss();
                            // An ad is shown only when one is loaded, the user has done more than
                            // 7 actions and is not ad-free; exitAfterAd makes its callback open
                            // MainActivity. Otherwise MainActivity opens at once.
                            if (interstitialAd != null && actionCount > 7 && !AdFreePreferenceUtil.isAdFree()) {
                                exitAfterAd = true;
                                interstitialAd.show(SlideshowDialogFragment.this);
                            } else {
                                Log.d("TAG", "The interstitial wasn't loaded yet.");
                                Intent intent = new Intent(SlideshowDialogFragment.this, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }

                        }
                    });
                } else {
                    // Leaves fullscreen by sliding the three panels back in and restoring the menu
                    // icon.
                    Log.d("EXIT", "exit fullscreen");
                    settingButton.setImageResource(R.drawable.menu_lines);
                    pencilsPanel.setVisibility(View.VISIBLE);
                    Animation animate = new TranslateAnimation(-pencilsPanel.getWidth(), 0, 0 , 0);
                    animate.setDuration(500);
                    pencilsPanel.startAnimation(animate);
                    layersPanel.setVisibility(View.VISIBLE);
                    Animation animate1 = new TranslateAnimation(layersPanel.getWidth(), 0, 0, 0);
                    animate1.setDuration(500);
                    layersPanel.startAnimation(animate1);
                    toolsScroll.setVisibility(View.VISIBLE);
                    Animation animate2 = new TranslateAnimation(toolsScroll.getWidth(), 0 , 0 , 0);
                    animate2.setDuration(1000);
                    toolsScroll.startAnimation(animate2);
                    fullscreen = false;
                    // Finishes text placement by calling A0 and clearing the text button's tint.
                    if (textMode) {
                        drawingView.A0();
                        ImageViewCompat.setImageTintList(textButton, null);
                        textMode = false;
                    }

                    // Finishes a selection move by calling v0 again, clearing the icon tint if the
                    // result is off, and resetting the toggle icon when u0 reports false.
                    if (selectionActive) {
                        selectionActive = drawingView.v0();
                        if (!selectionActive) {
                            ImageViewCompat.setImageTintList(selectionIcon, null);
                        }

                        if (!drawingView.u0()) {
                            selectionToggle.setImageResource(R.drawable.ic_selection_off);
                        }
                    }

                    // After an import, C(false) is called and the thumbnail is refreshed 500 ms
                    // later. The flag is cleared right away so this runs once.
                    if (pendingRefresh) {
                        drawingView.C(false);
                        Handler handler = new Handler();
                        // The Handler uses the main looper, so the refresh runs on the UI thread.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                Bitmap thum = drawingView.Q(layerAdapter.selectedPosition);
                                if (layers.size() > layerAdapter.selectedPosition) {
                                    ((LayerItem)layers.get(layerAdapter.selectedPosition)).setThumbnail(thum);
                                }

                                layerAdapter.notifyItemChanged(layerAdapter.selectedPosition);
                            }
                        }, 500L);
                        pendingRefresh = false;
                    }
                }

            }
        });






        // Slides the layer panel out to the right or back in, swapping the icon.
        final ImageButton vis = findViewById(R.id.imageButton5);
        vis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(layersPanel.getVisibility() == View.VISIBLE){
                    vis.setImageResource(R.drawable.layers_off);
                    Animation animate = new TranslateAnimation(0 ,layersPanel.getWidth(), 0 , 0);
                    animate.setDuration(500);
                    layersPanel.startAnimation(animate);

                    layersPanel.setVisibility(View.INVISIBLE);

                }else if(layersPanel.getVisibility() == View.INVISIBLE){
                    vis.setImageResource(R.drawable.layers);
                    layersPanel.setVisibility(View.VISIBLE);

                    Animation animate = new TranslateAnimation(layersPanel.getWidth(), 0, 0 , 0);
                    animate.setDuration(500);
                    layersPanel.startAnimation(animate);

                }

            }
        });

        // Heap headroom sampled once during onCreate; the grid button compares against this value,
        // not the headroom at click time.
        long availMem = ((Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()) + Runtime.getRuntime().freeMemory());
        final ImageButton grid = findViewById(R.id.imageButton12);
        grid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawingView != null) {
                    if (drawingView.getGridMode()) {
                        grid.setImageResource(R.drawable.grid_off);
                        drawingView.S();
                    } else {
                        // Turning the grid on needs more than 20,000,000 bytes of that sample;
                        // turning it off has no check.
                        if (availMem > 20000000) {
                            grid.setImageResource(R.drawable.grid);
                            drawingView.S();
                        } else {
                            Toast.makeText(SlideshowDialogFragment.this, "Not enough memory available!", Toast.LENGTH_LONG).show();
                        }
                    }
                }

            }
        });
        // Copy, cut, paste and move-selection buttons live in this panel, which starts hidden.
        selectionPanel = findViewById(R.id.selection_view);
        ViewCompat.setElevation(selectionPanel, 3.0f);
        selectionPanel.setVisibility(View.INVISIBLE);
        selectionToggle = findViewById(R.id.imageButton13);
        // Updates the toggle icon from u0 and slides the selection panel down or up.
        selectionToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!drawingView.u0()) {
                    selectionToggle.setImageResource(R.drawable.ic_selection_off);
                    ImageViewCompat.setImageTintList(selectionIcon, null);
                } else {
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

        ImageView imageButton = findViewById(R.id.imageButton20);
        ImageView imageButton1 = findViewById(R.id.imageButton21);
        ImageView imageButton2 = findViewById(R.id.imageButton22);
        selectionIcon = findViewById(R.id.imageButton23);


        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copy keeps the bitmap returned by s0 for a later paste.
                clipboard = drawingView.s0();
                Toast.makeText(SlideshowDialogFragment.this, "Copied", Toast.LENGTH_LONG).show();
            }
        });


        imageButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cut keeps the bitmap returned by t0 for a later paste.
                clipboard = drawingView.t0();
                Toast.makeText(SlideshowDialogFragment.this, "Cut", Toast.LENGTH_LONG).show();
            }
        });

        // Pastes only when something was copied or cut.
        imageButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clipboard != null) {
                    drawingView.w0(clipboard);
                }

                Toast.makeText(SlideshowDialogFragment.this, "Pasted", Toast.LENGTH_LONG).show();
            }
        });


        // Turns selection moving on or off through v0. When on, it closes the selection panel,
        // hides the other panels and goes fullscreen, and the settings button's exit path calls v0
        // again to finish.
        selectionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The canvas returns the new state, which the exit-fullscreen path checks.
                selectionActive = drawingView.v0();
                if (!selectionActive) {
                    ImageViewCompat.setImageTintList(selectionIcon, null);
                } else {
                    ImageViewCompat.setImageTintList(selectionIcon, ColorStateList.valueOf(ContextCompat.getColor(SlideshowDialogFragment.this, R.color.colorAccent)));
                    Animation animate = new TranslateAnimation(0, 0, 0, -selectionPanel.getHeight());
                    animate.setDuration(200);
                    selectionPanel.startAnimation(animate);
                    selectionPanel.setVisibility(View.INVISIBLE);
                    Animation animate1 = new TranslateAnimation(0, layersPanel.getWidth(), 0, 0);
                    animate1.setDuration(500);
                    layersPanel.startAnimation(animate1);
                    layersPanel.setVisibility(View.INVISIBLE);
                    Animation animate2 = new TranslateAnimation(0, -pencilsPanel.getWidth(), 0, 0);
                    animate2.setDuration(500);
                    pencilsPanel.startAnimation(animate2);
                    pencilsPanel.setVisibility(View.INVISIBLE);
                    Animation animate3 = new TranslateAnimation(0, toolsScroll.getWidth(), 0, 0);
                    animate3.setDuration(1500);
                    toolsScroll.startAnimation(animate3);
                    toolsScroll.setVisibility(View.INVISIBLE);
                    settingButton.setImageResource(R.drawable.ic_check);
                    fullscreen = true;
                    Toast.makeText(SlideshowDialogFragment.this, "Tap-drag with one finger to move\n  Pinch with two fingers to scale\nTwo fingers Double Tap to reset", Toast.LENGTH_LONG).show();
                }

            }
        });

        ImageButton colorBtn = findViewById(R.id.imageButton14);
        // Opens a 220×290 dp color wheel with saturation and value bars, starting at brushColor.
        // Changes arrive through onColorChanged.
        colorBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LayoutInflater inflater = (LayoutInflater)v.getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                View popupView = inflater.inflate(R.layout.popup_color, null);
                int width = dpToPx(220);
                int height = dpToPx(290);
                final PopupWindow popUp = new PopupWindow(popupView, width, height, false);
                popUp.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.curve_gray, null));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    popUp.setElevation(10.0f);
                }
                popUp.setOutsideTouchable(true);
                popUp.showAsDropDown(v);
                ColorPicker picker = popupView.findViewById(R.id.picker);
                SaturationBar saturationBar = popupView.findViewById(R.id.saturationbar);
                ValueBar valueBar = popupView.findViewById(R.id.valuebar);
                picker.addSaturationBar(saturationBar);
                picker.addValueBar(valueBar);

                // The old and new center colors both start as the current color, so the user can
                // compare.
                picker.setOldCenterColor(brushColor);
                picker.setShowOldCenterColor(true);
                picker.setNewCenterColor(brushColor);
                picker.setColor(brushColor);
                picker.setOnColorChangedListener(SlideshowDialogFragment.this);
                // Applies the picker's color at once; setColor can adjust the value, so the brush
                // gets exactly what the picker reports.
                if (drawingView != null) {
                    drawingView.getBrushSettings().h(picker.getColor());
                }

                SlideshowDialogFragment.this.brushColor = picker.getColor();
            }
        });
        rulerPanel = findViewById(R.id.ruler_view);
        ViewCompat.setElevation(rulerPanel, 3f);
        rulerPanel.setVisibility(View.INVISIBLE);

        ImageButton ruler = findViewById(R.id.imageButton9);
        // Shows or hides the ruler tool panel. Hiding also removes the ruler and protractor and
        // sends B0 the same arguments as a rotation change.
        ruler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rulerPanel.getVisibility() == View.VISIBLE) {
                    Animation animate = new TranslateAnimation(0, 0, 0, -rulerPanel.getHeight());
                    animate.setDuration(400);
                    rulerPanel.startAnimation(animate);
                    rulerPanel.setVisibility(View.INVISIBLE);

                    if (drawingView != null) {
                        // Same B0 arguments as onConfigurationChanged, so the canvas drops the
                        // ruler too.
                        drawingView.B0(0.0F, 0.0F, false, 0.0F, true, 400.0F, 600.0F, 600.0F, 0);
                    }

                    rulerImage.setVisibility(View.INVISIBLE);
                    protractorImage.setVisibility(View.INVISIBLE);
                    ImageViewCompat.setImageTintList(rulerButton, ColorStateList.valueOf(ContextCompat.getColor(SlideshowDialogFragment.this, R.color.Light_gray)));
                    ImageViewCompat.setImageTintList(protractorButton, ColorStateList.valueOf(ContextCompat.getColor(SlideshowDialogFragment.this, R.color.Light_gray)));
                } else {
                    rulerPanel.setVisibility(View.VISIBLE);
                    Animation animate = new TranslateAnimation(0, 0, -rulerPanel.getHeight(), 0);
                    animate.setDuration(500);
                    rulerPanel.startAnimation(animate);
                }

            }
        });
        rulerButton = findViewById(R.id.imageButton10);
        // Places the straight ruler at its starting position and sends B0 its pivot and length. In
        // portrait it lies across the screen at half height; in landscape it stands upright at
        // half width. It also attaches drag and two-finger rotation.
        rulerButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View view) {
                ImageViewCompat.setImageTintList(protractorButton, ColorStateList.valueOf(ContextCompat.getColor(SlideshowDialogFragment.this, R.color.Light_gray)));
                ImageViewCompat.setImageTintList(rulerButton, null);
                // Looked up again so the field points at the layout's ruler view.
                rulerImage = findViewById(R.id.im_move_zoom_rotate);
                protractorImage.setVisibility(View.INVISIBLE);
                final int[] location = new int[2];
                final float pivotX;
                final float pivotY;
                RelativeLayout.LayoutParams rulerParams;
                // Landscape uses the display height as length, an upright image 1/8 of that wide,
                // and a left margin of half the length. Example: height 1080 gives 135×1080 at
                // left 540.
                if (SlideshowDialogFragment.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    rulerLength = displayHeight;
                    pivotX = rulerLength / 2;
                    rulerImage.setImageResource(R.drawable.ic_straight_ruler_land_270);
                    // Width is one eighth of the length, so the ruler's thickness grows with the
                    // screen.
                    rulerParams = new RelativeLayout.LayoutParams(rulerLength / 8, rulerLength);
                    rulerParams.leftMargin = rulerLength / 2;
                    rulerParams.topMargin = 0;
                    rulerParams.bottomMargin = 0;
                    rulerParams.rightMargin = 0;
                    rulerImage.setRotation(0f);
                    pivotY = 0f;
                } else {
                    rulerLength = displayWidth;
                    pivotY = rulerLength / 2;
                    rulerImage.setImageResource(R.drawable.ic_straight_ruler);
                    // Portrait: width 1080 gives a 1080×135 ruler at top 540, with pivotY 540 and
                    // pivotX 0.
                    rulerParams = new RelativeLayout.LayoutParams(rulerLength, rulerLength / 8);
                    rulerParams.leftMargin = 0;
                    rulerParams.topMargin = rulerLength / 2;
                    rulerParams.bottomMargin = 0;
                    rulerParams.rightMargin = 0;
                    rulerImage.setRotation(0f);
                    pivotX = 0f;
                }
                if (drawingView != null) {
                    // Sends the pivot, rotation 0 and length before any touch, so the canvas knows
                    // the ruler's start position.
                    drawingView.B0(pivotX, pivotY, true, 0.0f, false, 0.0f, 0.0f, 0.0f, rulerLength);
                }

                rulerImage.setVisibility(View.VISIBLE);
                rulerImage.bringToFront();
                rulerImage.setLayoutParams(rulerParams);
                // On every event the ruler's window position and rotation are sent to B0 first,
                // then the action is handled: one finger drags, two fingers more than 10 px apart
                // rotate. The returned true keeps the whole gesture here.
                rulerImage.setOnTouchListener(new View.OnTouchListener() {
                    int startWidth, startHeight;
                    float dx = 0, dy = 0, px = 0, py = 0;
                    float rotation = 0;
                    RelativeLayout.LayoutParams parms;

                    @Override
                    public boolean onTouch(View av, MotionEvent e) {
                        ImageView view = (ImageView) av;
                        // Position is read before the move is applied, so B0 gets the previous
                        // frame's position.
                        view.getLocationInWindow(location);
                        touchX = location[0];
                        touchY = location[1];
                        rotationOffset = view.getRotation();

                        if (drawingView != null) {
                            drawingView.B0(touchX, touchY, true, rotationOffset, false, 0f, 0f, 0f, rulerLength);
                        }
                        int action = e.getAction();
                        switch (action & MotionEvent.ACTION_MASK) {
                            // Records where in the ruler the finger landed so the drag keeps that
                            // offset.
                            case MotionEvent.ACTION_DOWN:

                                parms = (RelativeLayout.LayoutParams) view.getLayoutParams();
                                if (parms != null) {
                                    startWidth = parms.width;
                                    startHeight = parms.height;
                                    // Example: a down at raw (300, 700) with margins (0, 540)
                                    // gives dx 300 and dy 160.
                                    dx = e.getRawX() - parms.leftMargin;
                                    dy = e.getRawY() - parms.topMargin;
                                    touchMode = 1;
                                }
                                break;

                            case MotionEvent.ACTION_MOVE:

                                // Continuing the example, a move to (350, 760) gives left 50 and
                                // top 600.
                                if (touchMode == 1) {  //drag

                                    px = e.getRawX();
                                    py = e.getRawY();
                                    if (parms != null) {
                                        // Margins follow the finger minus the offset from the down
                                        // event.
                                        parms.leftMargin = (int) (px - dx);
                                        parms.topMargin = (int) (py - dy);
                                        parms.rightMargin = 0;
                                        parms.bottomMargin = 0;
                                        parms.rightMargin = parms.leftMargin + (15 * parms.width);
                                        parms.bottomMargin = parms.topMargin + (15 * parms.height);

                                        view.setLayoutParams(parms);
                                    }

                                } else if (touchMode == 2 && e.getPointerCount() == 2) {

                                    //Rotate
                                    pinchAngle = rotationAngle(e);
                                    // rotationBy adds the turn since the last move event, whose
                                    // angle then becomes the start of the next turn.
                                    rotation = pinchAngle - startPinchAngle;
                                    startPinchAngle = pinchAngle;
                                    px = e.getRawX();
                                    py = e.getRawY();
                                    view.animate().rotationBy(rotation)
                                            .setDuration(0)
                                            .setInterpolator(new LinearInterpolator())
                                            .start();

                                }
                                break;

                            case MotionEvent.ACTION_POINTER_DOWN:

                                // Two fingers closer than 10 px stay in drag mode; the start angle
                                // is recorded anyway.
                                startPinchDistance = pinchDistance(e);
                                if (startPinchDistance > 10f) {
                                    touchMode = 2;
                                }
                                // Starting angle for the first rotation step; each move then
                                // rotates by the difference from the previous angle.
                                startPinchAngle = rotationAngle(e);
                                break;

                            case MotionEvent.ACTION_POINTER_UP:
                                // Lifting either finger ends the gesture; dragging resumes only
                                // after a new down.
                                touchMode = 0;
                                break;
                        }
                        return true;
                    }
                });


            }


        });
        protractorButton = findViewById(R.id.imageButton11);
        // Shows the 400×400 protractor and sends its center and radius to B0: center at the
        // image's margins plus 200, radius 170 times its scale. One finger drags it; two fingers
        // scale it. Touches on transparent pixels pass through to the views below.
        protractorButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                ImageViewCompat.setImageTintList(rulerButton, ColorStateList.valueOf(ContextCompat.getColor(SlideshowDialogFragment.this, R.color.Light_gray)));
                ImageViewCompat.setImageTintList(protractorButton, null);
                rulerImage.setVisibility(View.INVISIBLE);
                protractorImage.setVisibility(View.VISIBLE);
                protractorImage.bringToFront();
                RelativeLayout.LayoutParams protractorParms;

                // Landscape puts the box at left = height/2 and top = height/2 - 200, which
                // centers it vertically.
                if (SlideshowDialogFragment.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    rulerLength = displayHeight;
                    rulerScale = 170.0F;
                    rulerX = (displayHeight / 2) + 200.0F;
                    rulerY = displayHeight / 2;
                    if (drawingView != null) {
                        drawingView.B0(0.0F, 0.0F, true, 0.0F, true, rulerScale, rulerX, rulerY, 0);
                    }

                    // Fixed 400 px box; centers are computed as margin + 200 to match it.
                    protractorParms = new RelativeLayout.LayoutParams(400, 400);
                    protractorParms.leftMargin = displayHeight / 2;
                    protractorParms.topMargin = displayHeight / 2 - 200;
                    protractorParms.bottomMargin = 0;
                    protractorParms.rightMargin = 0;
                } else {
                    // Portrait with width 1080: left 270 and top 340, so the center is (470, 540),
                    // the same rulerX and rulerY as computed above.
                    rulerLength = displayWidth;
                    rulerScale = 170.0F;
                    rulerX = (displayWidth / 4) + 200.0F;
                    rulerY = displayWidth / 2;
                    if (drawingView != null) {
                        drawingView.B0(0.0F, 0.0F, true, 0.0F, true, rulerScale, rulerX, rulerY, 0);
                    }

                    protractorParms = new RelativeLayout.LayoutParams(400, 400);
                    protractorParms.leftMargin = displayWidth / 4;
                    protractorParms.topMargin = displayWidth / 2 - 200;
                    protractorParms.bottomMargin = 0;
                    protractorParms.rightMargin = 0;
                }

                // Scale is reset to 1, matching rulerScale 170 set above.
                protractorImage.setLayoutParams(protractorParms);
                protractorImage.setScaleX(1.0F);
                protractorImage.setScaleY(1.0F);
                // Touches count only when they start on an opaque pixel of the protractor
                // (hitTestPixel). A drag or pinch then moves or scales it and sends the new center
                // and radius to B0.
                protractorImage.setOnTouchListener(new View.OnTouchListener() {
                    RelativeLayout.LayoutParams parms;
                    int startWidth;
                    int startHeight;
                    float scale;
                    float dx = 0.0F;
                    float dy = 0.0F;
                    float px = 0.0F;
                    float py = 0.0F;

                    public boolean onTouch(View av, MotionEvent e) {
                        ImageView view = (ImageView)av;
                        // only touches on opaque pixels of the protractor are handled
                        if (SlideshowDialogFragment.this.hitTestPixel(view, e)) {
                            // Reached for down events on opaque pixels and for every later event
                            // of the gesture.
                            int action = e.getAction();
                            switch(action & MotionEvent.ACTION_MASK) {
                                // Same offset capture as the ruler: raw touch minus the current
                                // margins.
                                case MotionEvent.ACTION_DOWN:
                                    this.parms = (RelativeLayout.LayoutParams)view.getLayoutParams();
                                    this.startWidth = this.parms.width;
                                    this.startHeight = this.parms.height;
                                    this.dx = e.getRawX() - (float)this.parms.leftMargin;
                                    this.dy = e.getRawY() - (float)this.parms.topMargin;
                                    SlideshowDialogFragment.this.touchMode = 1;
                                    break;
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL:
                                case MotionEvent.ACTION_OUTSIDE:
                                default:
                                    break;
                                // A drag updates the margins and the center (margin + 200), then
                                // sends B0 before applying the layout.
                                case MotionEvent.ACTION_MOVE:
                                    if (SlideshowDialogFragment.this.touchMode == 1) {
                                        if (SlideshowDialogFragment.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                            if (this.parms != null) {
                                                this.px = e.getRawX();
                                                this.py = e.getRawY();
                                                this.parms.leftMargin = (int)(this.px - this.dx);
                                                this.parms.topMargin = (int)(this.py - this.dy);
                                                // The center follows the top-left corner plus half
                                                // the 400 px box.
                                                SlideshowDialogFragment.this.rulerX = this.parms.leftMargin + 200;
                                                SlideshowDialogFragment.this.rulerY = this.parms.topMargin + 200;
                                                this.parms.rightMargin = 0;
                                                this.parms.bottomMargin = 0;
                                                this.parms.rightMargin = this.parms.leftMargin + this.parms.width * 10;
                                                this.parms.bottomMargin = this.parms.topMargin + this.parms.height * 15;
                                            }
                                        } else if (this.parms != null) {
                                            this.px = e.getRawX();
                                            this.py = e.getRawY();
                                            this.parms.leftMargin = (int)(this.px - this.dx);
                                            this.parms.topMargin = (int)(this.py - this.dy);
                                            SlideshowDialogFragment.this.rulerX = this.parms.leftMargin + 200;
                                            SlideshowDialogFragment.this.rulerY = this.parms.topMargin + 200;
                                            this.parms.rightMargin = 0;
                                            this.parms.bottomMargin = 0;
                                            this.parms.rightMargin = this.parms.leftMargin + this.parms.width * 5;
                                            this.parms.bottomMargin = this.parms.topMargin + this.parms.height * 10;
                                        }

                                        // The canvas gets the new center before the view is moved.
                                        if (drawingView != null) {
                                            drawingView.B0(0.0F, 0.0F, true, 0.0F, true, rulerScale, rulerX, rulerY, 0);
                                        }

                                        if (this.parms != null) {
                                            view.setLayoutParams(this.parms);
                                        }
                                    } else if (SlideshowDialogFragment.this.touchMode == 2 && e.getPointerCount() == 2) {
                                        // Scaling needs the fingers more than 10 px apart; the
                                        // center is then recomputed and the radius set to scale ×
                                        // 170.
                                        float pDist = SlideshowDialogFragment.this.pinchDistance(e);
                                        if (pDist > 10.0F) {
                                            // The new scale is the finger-distance ratio since
                                            // the last applied move multiplied by the current
                                            // scale. For example, fingers that were 100 px apart
                                            // and are now 150 px apart, at scale 1.2, give 1.8.
                                            // Scales of 0.1 or below are ignored.
                                            float scale = pDist / SlideshowDialogFragment.this.startPinchDistance * view.getScaleX();
                                            if (scale > 0.1D) {
                                                SlideshowDialogFragment.this.startPinchDistance = pDist;
                                                this.scale = scale;
                                                view.setScaleX(scale);
                                                view.setScaleY(scale);
                                            }
                                        }

                                        // After scaling, the margins add the scale value as
                                        // pixels, and the radius is rescaled.
                                        if (SlideshowDialogFragment.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                            if (this.parms != null) {
                                                this.px = e.getRawX();
                                                this.py = e.getRawY();
                                                this.parms.leftMargin = (int)(this.px - this.dx + this.scale);
                                                this.parms.topMargin = (int)(this.py - this.dy + this.scale);
                                                this.parms.rightMargin = 0;
                                                this.parms.bottomMargin = 0;
                                                this.parms.rightMargin = this.parms.leftMargin + this.parms.width * 5;
                                                this.parms.bottomMargin = this.parms.topMargin + this.parms.height * 10;
                                                view.setLayoutParams(this.parms);
                                                SlideshowDialogFragment.this.rulerX = this.parms.leftMargin + 200;
                                                SlideshowDialogFragment.this.rulerY = this.parms.topMargin + 200;
                                                // Example: scale 1.5 gives rulerScale 255.
                                                SlideshowDialogFragment.this.rulerScale = this.scale * 170.0F;
                                            }
                                        } else if (this.parms != null) {
                                            this.px = e.getRawX();
                                            this.py = e.getRawY();
                                            this.parms.leftMargin = (int)(this.px - this.dx + this.scale);
                                            this.parms.topMargin = (int)(this.py - this.dy + this.scale);
                                            this.parms.rightMargin = 0;
                                            this.parms.bottomMargin = 0;
                                            this.parms.rightMargin = this.parms.leftMargin + this.parms.width * 5;
                                            this.parms.bottomMargin = this.parms.topMargin + this.parms.height * 10;
                                            view.setLayoutParams(this.parms);
                                            SlideshowDialogFragment.this.rulerX = this.parms.leftMargin + 200;
                                            SlideshowDialogFragment.this.rulerY = this.parms.topMargin + 200;
                                            SlideshowDialogFragment.this.rulerScale = this.scale * 170.0F;
                                        }

                                        if (drawingView != null) {
                                            drawingView.B0(0.0F, 0.0F, true, 0.0F, true, rulerScale, rulerX, rulerY, 0);
                                        }
                                    }
                                    break;
                                // Starting distance for the pinch ratio; pinch mode needs more
                                // than 10 px.
                                case MotionEvent.ACTION_POINTER_DOWN:
                                    SlideshowDialogFragment.this.startPinchDistance = SlideshowDialogFragment.this.pinchDistance(e);
                                    if (SlideshowDialogFragment.this.startPinchDistance > 10.0F) {
                                        SlideshowDialogFragment.this.touchMode = 2;
                                    }
                                    break;
                                // Lifting a finger ends the gesture until a new down.
                                case MotionEvent.ACTION_POINTER_UP:
                                    SlideshowDialogFragment.this.touchMode = 0;
                            }

                            return true;
                        } else {
                            // Here the down event was on a transparent pixel, so false is returned
                            // and the touch goes to the views underneath.
                            return SlideshowDialogFragment.this.hitTestPixel(view, e);
                        }
                    }
                });
            }
        });
        // Hides the three panels for distraction-free drawing and shows the exit icon; the
        // settings button brings them back.
        ImageButton toolsHide = findViewById(R.id.imageButton16);
        toolsHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation animate = new TranslateAnimation(0, layersPanel.getWidth(), 0, 0);
                animate.setDuration(500);
                layersPanel.startAnimation(animate);
                layersPanel.setVisibility(View.INVISIBLE);
                Animation animate1 = new TranslateAnimation(0, -pencilsPanel.getWidth(), 0, 0);
                animate1.setDuration(500);
                pencilsPanel.startAnimation(animate1);
                pencilsPanel.setVisibility(View.INVISIBLE);
                Animation animate2 = new TranslateAnimation(0, toolsScroll.getWidth(), 0, 0);
                animate2.setDuration(1500);
                toolsScroll.startAnimation(animate2);
                toolsScroll.setVisibility(View.INVISIBLE);
                settingButton.setImageResource(R.drawable.ic_exit_fullscreen);
                fullscreen = true;
            }

        });
        // Registered during onCreate; the result API requires registration before the activity
        // starts. Results go to onImagePicked.
        this.imagePicker = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            onImagePicked(result);
        });

        // Runs after every control exists and after the touch overlay was raised, so the controls
        // end on top.
        this.bringControlsToFront();

        // Back shows a three-button dialog (leave, save, cancel) instead of closing the activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(SlideshowDialogFragment.this, R.style.CustomAlertDialog);
                LayoutInflater inflater = LayoutInflater.from(SlideshowDialogFragment.this);
                View view1 = inflater.inflate(R.layout.alert_dialog, null);
                builder1.setView(view1);
                TextView title = view1.findViewById(R.id.title);
                Button leaveButton = view1.findViewById(R.id.message1);
                Button saveButton = view1.findViewById(R.id.message2);
                Button cancelButton = view1.findViewById(R.id.message3);
                // Kept in a field so onDestroy can close it if it is still open.
                backDialog = builder1.create();
                backDialog.setCanceledOnTouchOutside(false);
                // Same focus handling as the text dialog, so the bars stay hidden while it
                // appears.
                backDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                backDialog.getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
                backDialog.show();
                backDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                leaveButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        // leaveButton leaves without saving. The ad, if shown, carries out the exit when
                        // it closes.
                        if (interstitialAd != null && !AdFreePreferenceUtil.isAdFree() && actionCount > 7) {
                            exitAfterAd = true;
                            interstitialAd.show(SlideshowDialogFragment.this);
                        } else {
                            Intent intent = new Intent(SlideshowDialogFragment.this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }

                    }
                });
                saveButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // saveButton saves the project, after the ad when one is shown.
                        if (interstitialAd != null && actionCount > 7 && !AdFreePreferenceUtil.isAdFree()) {
                            // The ad's callback sees saveAfterAd and runs ExportTask with
                            // isExporting true.
                            saveAfterAd = true;
                            interstitialAd.show(SlideshowDialogFragment.this);
                        } else {
                            isExporting = true;
                            ExportTask saver = new ExportTask(SlideshowDialogFragment.this, drawingView, parentLayout, fromSavedProject, projectIndex, projectSlot, brushType, brushColor, brushWidth, imagePosition, layerAdapter.selectedPosition, isSaved, isExporting, opacity, projectName, loadingView);
                            saver.save();
                        }

                    }
                });
                // Cancel only closes the dialog; the back press is consumed.
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        backDialog.dismiss();
                    }
                });

            }
        });

    }

    /**
     * Supplies pager pages from photos, one view per position holding that entry's large image.
     * The count is photos.size() - 1, so with 5 entries the pages are 0–3.
     */
    public class ImagePagerAdapter extends PagerAdapter {

        private ImagePagerAdapter() {
        }

        /**
         * Inflates a preview page, loads the image URL with a 60-second timeout and automatic disk
         * cache, and returns the view itself as the page key.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater layoutInflater = LayoutInflater.from(SlideshowDialogFragment.this);
            View view = layoutInflater.inflate(R.layout.image_fullscreen_preview, container, false);


            ImageView imageViewPreview = view.findViewById(R.id.image_preview);

            // Entries come from loadPhotoList and must be AnimalImage objects.
            final AnimalImage image = (AnimalImage) photos.get(position);
            RequestOptions options = new RequestOptions().timeout(60000).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
            Glide.with(SlideshowDialogFragment.this).load(image.getLarge()).apply(options).into(imageViewPreview);
            container.addView(view);
            view.setTag("ew" + position);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * One less than the list size; an empty list gives -1.
         */
        @Override
        public int getCount() {
            return photos.size() - 1;
        }

        /**
         * The key returned by instantiateItem is the view, so a plain identity check matches them.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }

    }


}
