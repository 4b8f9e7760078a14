/*
 * Runs a single photo editing screen. The launching intent must carry a crop path, and that image
 * becomes the movable main picture. On top of it the user can stack sticker, tattoo and text
 * layers, set a background and a border, apply filters and paint with brushes. Toolbar taps close
 * any open panel and leave layer edit mode, then open a child screen or fragment; results return
 * through onActivityResult by request code and end in one of the bitmap setters or addLayer. The
 * hasEdits flag decides whether back asks before leaving, and it is cleared only after SaveTask
 * has written the composed image.
 */
package com.welralio.tattoodesigns;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.magicBrushView.BrushResources;
import com.android.magicBrushView.MagicBrushView;
import com.android.multitouch.MultiTouchListener;
import com.android.multitouch.TouchCallback;
import com.android.objects.MetaDataCategory;
import com.android.progressview.ProgressDialogThread;
import com.welralio.tattoodesigns.adapters.FilterListAdapter;
import com.welralio.tattoodesigns.adapters.ThumbnailListAdapter;
import com.welralio.tattoodesigns.colorpicker.ColorPickerBuilder;
import com.welralio.tattoodesigns.dialogs.DialogHelper;
import com.welralio.tattoodesigns.dialogs.LayerColorDialog;
import com.welralio.tattoodesigns.dialogs.LayerDialogCallback;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.google.gson.Gson;
import com.welralio.tattoodesigns.layers.StickerView;
import com.welralio.tattoodesigns.pickerview.PickerStyle;
import com.google.gson.reflect.TypeToken;
import com.welralio.tattoodesigns.stickers.BackgroundFragment;
import com.welralio.tattoodesigns.stickers.BorderFragment;
import com.welralio.tattoodesigns.stickers.StickerFragment;
import com.welralio.tattoodesigns.stickers.TattoosFragment;
import com.welralio.tattoodesigns.utils.AppConstants;
import com.welralio.tattoodesigns.utils.AppUtils;
import com.welralio.tattoodesigns.utils.BitmapFileLoader;
import com.welralio.tattoodesigns.utils.FilePathHelper;
import com.welralio.tattoodesigns.utils.Logger;

import net.alhazmy13.imagefilter.ImageFilter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The activity keeps the editing state in fields shared by its listeners, loaders and background
 * tasks. All of them touch views, so every path except the doInBackground bodies runs on the main
 * thread.
 */
public class MainActivity extends LocalBaseActivity {
    /**
     * Request codes for startActivityForResult. Each is matched by a branch in onActivityResult,
     * so the values must stay distinct from each other and from the storage permission code.
     */
    private static final int REQUEST_TEXT = 214;
    private static final int REQUEST_FILE_CHOOSER = 333;
    private static final int REQUEST_GALLERY = 314;
    private static final int REQUEST_CROP = 218;
    private static final int REQUEST_ERASER = 219;
    private static final int REQUEST_SHARE = 216;
    private static final int REQUEST_BORDER = 312;
    private static final int REQUEST_BACKGROUND = 313;
    private static final int REQUEST_STICKER = 311;
    private static final int REQUEST_TATTOO = 211;
    private static final int REQUEST_STATUS_TEXT = 318;
    /**
     * Log tag for every debug line in this screen. Nested listeners and tasks read it through the
     * outer instance.
     */
    private String tag = this.getClass().getSimpleName();
    /**
     * Set from the system picker result and read by onImagePicked. It is reset to null at the
     * start of each picker result, so an old choice never carries over.
     */
    File selectedFile;
    DialogHelper messageHelper = new DialogHelper();
    /**
     * Matches what touchListener currently allows. True means rotate, translate and scale are on,
     * which is also the listener's starting state.
     */
    boolean zoomEnabled = true;
    /**
     * Lazy-load guard for the filter list. It is set only after loadFiltersJson returns without
     * throwing, so a failed load is retried on the next tab tap.
     */
    boolean filtersLoaded = false;
    /**
     * Same lazy-load guard for the brush thumbnails. If loadBrushAssets throws, the flag stays
     * false and the next toggle tries again.
     */
    private boolean brushAssetsLoaded = false;
    /**
     * Marks unsaved work. Almost every edit path sets it, SaveTask clears it after a successful
     * write, and onBackPressed reads it to choose between the exit dialog and a plain exit.
     */
    boolean hasEdits = false;
    private LinearLayout filtersPanel;
    private ImageLoader imageLoader;
    private String responseJson;
    private Type filterType;
    /**
     * Filter entries read once from filters.json. The adapter shows this list, and a tapped
     * position goes to FilterTask unchanged as the filter index, so entry 0 must be the unfiltered
     * choice.
     */
    private ArrayList<String> filterNames = new ArrayList<>();
    private ImageView mainImage;
    private ImageView backgroundImage;
    private LinearLayout brushPanel;
    private MagicBrushView brushView;
    private TextView brushToggle;
    private TextView filtersTab;
    private ImageView filtersCloseButton;
    private RecyclerView filterList;
    private FilterListAdapter filterAdapter;
    private ImageView brushResetButton;
    private ImageView brushApplyButton;
    private ImageView brushCloseButton;
    private RecyclerView brushList;
    private ThumbnailListAdapter brushAdapter;
    private BrushResources brushResProvider;
    /**
     * Brush thumbnail URIs in display order. A tapped position is passed unchanged to the brush
     * provider, so this order and the provider's brush order must agree.
     */
    private ArrayList<String> brushAssetPaths = new ArrayList<>();
    private FrameLayout fragmentContainer;
    private FrameLayout foregroundLayer;
    /**
     * Layers in the order they were added. The colour dialog reports a layer by its index in this
     * list, so every removal must also update layerContainer to keep the two in step.
     */
    private ArrayList<View> layerViews = new ArrayList<>();
    /**
     * The layer currently in edit mode. It stays null until the first layer is added, and
     * clearActiveLayerEdit leaves the reference in place while turning edit mode off.
     */
    private StickerView activeLayer;
    private RelativeLayout layerContainer;
    private ImageView zoomLockButton;
    private ImageView saveButton;
    LayerColorDialog layerColorDialog;
    private ProgressDialogThread progressDialog;
    /**
     * Unfiltered source for every filter. Each filter is computed from this bitmap, so filters
     * replace one another instead of stacking.
     */
    private Bitmap originalBitmap;
    /**
     * The bitmap most recently produced by FilterTask. Right after a new image loads it is the
     * same object as originalBitmap.
     */
    private Bitmap filteredBitmap;
    /**
     * Created on the first successful setMainBitmap and reused for later images, so the zoom-lock
     * state survives a new image. Before that it is null.
     */
    private MultiTouchListener touchListener;
    /**
     * Path of the uncropped image. It is passed to the crop and eraser screens and to the
     * background fragment, and child results can replace it.
     */
    private String imagePath;
    /**
     * Path of the image that is actually shown. It is read by loadImageFromPaths and must be
     * non-empty for the screen to start.
     */
    private String cropPath;
    /**
     * Built once per activity instance from the time in whole seconds. For example, 1234567 ms
     * gives "Tattoo on MyPic_1234", and every save on this screen reuses that name.
     */
    private String shareFileName = "Tattoo on MyPic_" + (System.currentTimeMillis() / 1000L);
    /**
     * Start colour for both colour pickers. Whichever picker is confirmed last overwrites it.
     */
    private int textColor = -2130728849;
    /**
     * The exit dialog currently on screen, or null. dismissExitDialog clears it before a new one
     * is built.
     */
    private AlertDialog exitDialog;

    /**
     * Each toolbar action follows the same order: close the panels, drop layer edit mode, then
     * hand the work to runAction from the base class. Taps pass 1 there, while the path callbacks
     * further down pass 2.
     */
    View.OnClickListener borderClickListener = view -> {
        hideAllViews(null);
        clearActiveLayerEdit();
        runAction(
                () -> openBorderFragment()
                , 1);
    };

    /**
     * showFragment puts the fragment in the container and on the back stack under the fragment's
     * own name. Back then removes it through onBackPressed.
     */
    private void openBorderFragment() {
        BorderFragment fragment = new BorderFragment();
        showFragment(fragment, BorderFragment.getFragmentName());
    }

    View.OnClickListener backgroundClickListener = view -> {
        hideAllViews(null);
        clearActiveLayerEdit();
        runAction(() -> {
                    openBackgroundFragment();
                }
                , 1);
    };

    /**
     * Each path is put into the arguments only when it is non-empty. The fragment therefore sees a
     * missing key rather than an empty string.
     */
    private void openBackgroundFragment() {
        BackgroundFragment fragment = new BackgroundFragment();
        Bundle bundle = new Bundle();
        if (imagePath != null && imagePath.length() != 0) {
            bundle.putString("image_path", imagePath);
        }
        if (cropPath != null && cropPath.length() != 0) {
            bundle.putString("crop_path", cropPath);
        }
        fragment.setArguments(bundle);
        showFragment(fragment, BackgroundFragment.getFragmentName());
    }

    /**
     * Chooses the text screen from stored metadata. An empty "meta_data" value opens the text
     * picker. JSON with a non-null shayari_category opens the status picker, and any other JSON
     * opens the text picker. A parse error is logged and falls back to the text picker. hasEdits
     * is set on the tap itself, even if the user then cancels.
     */
    View.OnClickListener textSelectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                hasEdits = true;
                hideAllViews(null);
                clearActiveLayerEdit();

                String metaData = AppUtils.getString(getActivity(), "meta_data", "");

                // AppUtils.getString is given "" as the default, so a missing preference takes
                // this branch's else path rather than failing in the JSON parser.
                if (metaData.length() != 0) {
                    String shayari_gallery = AppUtils.getString(getActivity(), "meta_data", "");
                    Logger.debug(tag, "meta_data:" + shayari_gallery);
                    try {
                        JSONObject jsonObject = new JSONObject(shayari_gallery);

                        // isNull is true both for an absent key and for an explicit JSON null, so
                        // either case leads to the plain text picker.
                        if (!jsonObject.isNull("shayari_category")) {

                            runAction(
                                    () -> {
                                        openStatusPicker();

                                    }
                                    , 1);

                        } else {
                            runAction(
                                    () -> {
                                        openTextPickerForShayari();


                                    }
                                    , 1);
                        }
                    } catch (Exception e) {
                        Logger.error(e);
                        runAction(
                                () -> {
                                    openTextPickerFallback();

                                }
                                , 1);

                    }

                } else {
                    runAction(
                            () -> {
                                openTextPicker();

                            }
                            , 1);


                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The three text-picker helpers start the same intent with is_select set. Their result
        // returns as REQUEST_TEXT with a text_path holding the rendered text image.
        private void openTextPicker() {
            Intent intent = new Intent(getActivity(), TextActivity.class);
            intent.putExtra("is_select", true);
            startActivityForResult(intent, REQUEST_TEXT);
        }

        private void openTextPickerForShayari() {
            Intent intent = new Intent(getActivity(), TextActivity.class);
            intent.putExtra("is_select", true);
            startActivityForResult(intent, REQUEST_TEXT);

        }

        private void openTextPickerFallback() {
            Intent intent = new Intent(getActivity(), TextActivity.class);
            intent.putExtra("is_select", true);
            startActivityForResult(intent, REQUEST_TEXT);

        }

        // The status screen returns a status_path under REQUEST_STATUS_TEXT. onActivityResult then
        // sends that path on to openTextEditor.
        private void openStatusPicker() {
            Intent intent = new Intent(getActivity(), StatusActivity.class);
            intent.putExtra("is_select", true);
            startActivityForResult(intent, REQUEST_STATUS_TEXT);
        }
    };

    /**
     * Opens the text editor without is_select or status_path, unlike the select flow above. The
     * result still returns under REQUEST_TEXT and is added as a layer.
     */
    View.OnClickListener textClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                hasEdits = true;
                hideAllViews(null);
                clearActiveLayerEdit();

                runAction(() -> {
                            openTextEditorFresh();
                        }
                        , 1);


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void openTextEditorFresh() {
            Intent intent = new Intent(getActivity(), TextActivity.class);
            startActivityForResult(intent, REQUEST_TEXT);
        }
    };

    /**
     * Reached only from the REQUEST_STATUS_TEXT result. It preloads the editor with the chosen
     * status, and the finished text comes back under REQUEST_TEXT.
     */
    private void openTextEditor(String status_path) {
        Intent intent = new Intent(getActivity(), TextActivity.class);
        intent.putExtra("status_path", status_path);
        startActivityForResult(intent, REQUEST_TEXT);
    }

    /**
     * Opens the tattoo catalogue fragment. A chosen path can be handed to onTattooSelected, which
     * loads it as a movable layer.
     */
    View.OnClickListener tattoosClickListener = view -> {
        hideAllViews(null);
        clearActiveLayerEdit();
        runAction(() -> {
                    openTattoosFragment();
                }
                , 1);
    };

    private void openTattoosFragment() {
        TattoosFragment fragment = new TattoosFragment();
        showFragment(fragment, TattoosFragment.getFragmentName());
    }

    /**
     * Opens the sticker catalogue fragment. onStickerPathSelected takes a chosen path and loads it
     * as a layer, the same way tattoos are loaded.
     */
    View.OnClickListener stickerClickListener = view -> {
        hideAllViews(null);
        clearActiveLayerEdit();
        runAction(() -> {
                    openStickerFragment();
                }
                , 1);
    };

    private void openStickerFragment() {
        StickerFragment fragment = new StickerFragment();
        showFragment(fragment, StickerFragment.getFragmentName());
    }

    View.OnClickListener galleryClickListener = view -> onGalleryClick(view);

    /**
     * The permission check, metadata parsing and picker start all run inside this try. A failure
     * anywhere is logged and leaves the screen as it was.
     */
    private void onGalleryClick(View view) {
        try {
            hideAllViews(null);
            clearActiveLayerEdit();
            checkPermissionsAndPick();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Crop does nothing until imagePath is known. imagePath is set from the launching intent or
     * from an earlier child result.
     */
    View.OnClickListener cropClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                hideAllViews(null);
                clearActiveLayerEdit();

                if (imagePath != null && imagePath.length() != 0) {

                    runAction(() -> {
                                openCropScreen();
                            }
                            , 1);


                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The crop screen receives the uncropped imagePath as image_uri. Its REQUEST_CROP result
        // must carry both crop_path and image_path before the display is reloaded.
        private void openCropScreen() {
            Intent intent = new Intent(getActivity(), CropActivity.class);
            intent.putExtra("image_uri", imagePath);
            startActivityForResult(intent, REQUEST_CROP);


        }
    };

    /**
     * Like crop, the eraser needs imagePath. Its result returns erase_path, which onActivityResult
     * stores as cropPath, the path that is displayed.
     */
    View.OnClickListener eraserClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                hideAllViews(null);
                clearActiveLayerEdit();
                if (imagePath != null && imagePath.length() != 0) {

                    runAction(() -> {
                                openEraserScreen();
                            }
                            , 1);


                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void openEraserScreen() {
            Intent intent = new Intent(getActivity(), EraserActivity.class);
            intent.putExtra("image_uri", imagePath);
            startActivityForResult(intent, REQUEST_ERASER);

        }
    };

    /**
     * Mirrors the bitmap that is currently shown. If the image view holds no BitmapDrawable, for
     * example before any load, the cast or getBitmap throws and the tap only prints the error.
     */
    View.OnClickListener flipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                hideAllViews(null);
                clearActiveLayerEdit();
                hasEdits = true;
                Bitmap bitmap = ((BitmapDrawable) mainImage.getDrawable()).getBitmap();
                // Type 2 mirrors left to right. Only the image view gets the new bitmap;
                // originalBitmap and filteredBitmap keep their previous references.
                mainImage.setImageBitmap(flipBitmap(bitmap, 2));


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Rotates the view rather than its bitmap, adding 90 degrees per tap. The angle keeps growing
     * (90, 180, 270, 360, and on), and the bitmap's pixels are not changed.
     */
    View.OnClickListener rotateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                hideAllViews(null);
                clearActiveLayerEdit();
                hasEdits = true;

                mainImage.setRotation(mainImage.getRotation() + 90);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The colour dialog reports results here. With isUpdate, position is the index in layerViews
     * of the layer being recoloured and that layer is updated in place; otherwise the bitmap is
     * added as a new layer.
     */
    LayerDialogCallback layerColorCallback = new LayerDialogCallback() {


        @Override
        public void onLayerResult(Bitmap bitmap, final boolean isUpdate, final int position, final int red, final int green, final int blue, final int alpha) {
            Logger.debug(tag, "isUpdate:" + isUpdate);
            Logger.debug(tag, "position:" + position);

            if (isUpdate) {
                ((StickerView) layerViews.get(position)).updateLayer(bitmap, red, green, blue, alpha);
            } else {
                addLayer(bitmap);
            }


        }

        // The layer colour dialog asks for the wheel picker through this callback. A confirmed
        // colour then returns to that dialog through onLayerColorSelected.
        @Override
        public void onColorPickRequested() {
            showLayerColorPicker();
        }

    };

    View.OnClickListener colorPickerClickListener = view -> onColorPickerClick(view);

    private void onColorPickerClick(View v) {
        hideAllViews(null);

        clearActiveLayerEdit();
        showColorPicker();
    }

    /**
     * The wheel opens at textColor. Confirming stores the colour in textColor, then passes its hex
     * text to readAssetText; an exception there is printed and the stored colour is kept. Cancel
     * only closes the wheel.
     */
    private void showColorPicker() {
        try {

            ColorPickerBuilder.with(getActivity())
                    .setTitle(2131689655)
                    .initialColor(textColor)
                    .wheelType(PickerStyle.Shape.CIRCLE)
                    .density(8)
                    .setOnColorSelectedListener(
                            color -> onTextColorChanged(color))

                    .setPositiveButton(2131689538,
                            (dialog, selectedColor, allColors) -> {
                                dialog.dismiss();

                                textColor = selectedColor;
                                Logger.debug("check", "in textcolor text" + textColor);

                                try {

                                    readAssetText(AppUtils.colorToHex(textColor));


                                } catch (Exception e) {

                                    e.printStackTrace();

                                }

                            }
                    )

                    .setNegativeButton(2131689515,
                            (dialog, selectedColor) -> {
                                dialog.dismiss();
                            })

                    .build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    View.OnClickListener saveShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The listener acts only on the save button. SaveTask receives foregroundLayer, the
            // container whose rendered content becomes the saved image.
            if (v == saveButton) {
                try {
                    hideAllViews(null);
                    clearActiveLayerEdit();
                    new SaveTask().execute(foregroundLayer);
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }
    };

    View.OnClickListener zoomLockListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == zoomLockButton) {
                try {
                    // hasEdits is set even when no image is loaded yet and the toggle below is
                    // skipped.
                    hasEdits = true;
                    hideAllViews(null);
                    clearActiveLayerEdit();
                    if (touchListener != null) {


                        // When zoomEnabled is true, a tap turns rotate, translate and scale off and
                        // sets the flag to false; the next tap turns them back on. Before any
                        // image is loaded, touchListener is null and the flag does not change.
                        if (zoomEnabled) {
                            touchListener.setRotateEnabled(false);
                            touchListener.setTranslateEnabled(false);
                            touchListener.setScaleEnabled(false);

                            zoomEnabled = false;
                            zoomLockButton.setImageResource(2131230890);

                        } else {
                            touchListener.setRotateEnabled(true);
                            touchListener.setTranslateEnabled(true);
                            touchListener.setScaleEnabled(true);


                            zoomEnabled = true;
                            zoomLockButton.setImageResource(2131230889);


                        }
                    }
                    Logger.debug(tag, "isZoomLock:" + zoomEnabled);


                } catch (Exception e) {
                    Logger.error(e);
                }


            }

        }
    };

    /**
     * One listener serves four brush controls, telling them apart by object identity. Only the
     * toggle loads assets and changes panel visibility; reset and apply go straight to the brush
     * view.
     */
    View.OnClickListener brushToolbarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == brushToggle) {
                try {
                    // The paths are loaded on first open only. If loading throws, the flag is not
                    // set and the next tap tries again.
                    if (!brushAssetsLoaded) {
                        loadBrushAssets();
                        brushAssetsLoaded = true;
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
                clearActiveLayerEdit();
                // Passing brushPanel hides the filters panel and locks drawing but leaves the
                // brush panel alone, so the visibility flip below decides it. Drawing stays locked
                // until a brush is chosen in applyBrushResource.
                hideAllViews(brushPanel);
                if (brushPanel.getVisibility() == View.VISIBLE) {
                    brushPanel.setVisibility(View.GONE);
                } else {
                    brushPanel.setVisibility(View.VISIBLE);
                }
            } else if (v == brushResetButton) {
                brushView.reset();
            } else if (v == brushApplyButton) {
                brushView.apply();
            } else if (v == brushCloseButton) {
                // Closing locks drawing before hiding, so strokes stop even if the panel was
                // already hidden.
                brushView.drawingLocked = true;
                if (brushPanel.getVisibility() == View.VISIBLE) {
                    brushPanel.setVisibility(View.GONE);

                }
            }
        }
    };

    /**
     * The filter tab toggles the panel and loads filters.json on first use; the close button only
     * hides it. The order mirrors the brush toolbar, so opening filters also locks brush drawing.
     */
    View.OnClickListener filterToolbarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == filtersTab) {
                try {
                    if (!filtersLoaded) {
                        loadFiltersJson();
                        filtersLoaded = true;
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
                clearActiveLayerEdit();
                hideAllViews(filtersPanel);
                if (filtersPanel.getVisibility() == View.VISIBLE) {
                    filtersPanel.setVisibility(View.GONE);
                } else {
                    filtersPanel.setVisibility(View.VISIBLE);
                }
            } else if (v == filtersCloseButton && filtersPanel.getVisibility() == View.VISIBLE) {
                filtersPanel.setVisibility(View.GONE);
            }
        }
    };

    /**
     * ActivityInitializer runs before the layout is set. The screen continues only when the intent
     * has crop_path; without it the activity finishes before any view is bound. image_path is
     * optional at this point because loadImageFromPaths falls back to a default drawable.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityInitializer.init(this);
        setContentView(2131492898);
        setupActivity(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("image_path")) {
            imagePath = getIntent().getExtras().getString("image_path");
        }
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("crop_path")) {
            cropPath = getIntent().getExtras().getString("crop_path");
            Logger.debug(tag, "image_path::" + imagePath);

            // The image loader must exist before bindViews. The list adapters are built with it,
            // and loadImageFromPaths at the end of bindViews uses it.
            initImageLoader();
            bindViews();
            initAds();
            loadBanner();
        } else {
            finish();
        }
    }

    /**
     * If getInstance throws, imageLoader stays null and the later loads fail inside their callers'
     * try blocks.
     */
    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Finds every control, attaches the listeners and prepares both horizontal lists, then loads
     * the image last. setMainBitmap and the loader callbacks need mainImage and the panels to be
     * bound already.
     */
    private void bindViews() {
        zoomLockButton = findViewById(2131296487);
        zoomLockButton.setOnClickListener(zoomLockListener);
        saveButton = findViewById(2131296438);
        saveButton.setOnClickListener(saveShareClickListener);

        ((TextView) findViewById(2131296523)).setOnClickListener(borderClickListener);
        ((TextView) findViewById(2131296511)).setOnClickListener(backgroundClickListener);
        ((TextView) findViewById(2131296512)).setOnClickListener(colorPickerClickListener);
        ((TextView) findViewById(2131296510)).setOnClickListener(textClickListener);
        ((TextView) findViewById(2131296509)).setOnClickListener(textSelectClickListener);
        ((TextView) findViewById(2131296530)).setOnClickListener(tattoosClickListener);
        ((TextView) findViewById(2131296529)).setOnClickListener(stickerClickListener);
        ((TextView) findViewById(2131296513)).setOnClickListener(galleryClickListener);
        ((TextView) findViewById(2131296514)).setOnClickListener(cropClickListener);
        ((TextView) findViewById(2131296515)).setOnClickListener(eraserClickListener);
        ((TextView) findViewById(2131296516)).setOnClickListener(flipClickListener);
        ((TextView) findViewById(2131296527)).setOnClickListener(rotateClickListener);

        layerContainer = findViewById(2131296573);
        // Starts with no layers in the view or in the list, so indexes in layerViews match the
        // children added later by addLayer.
        layerContainer.removeAllViews();
        layerViews.clear();

        fragmentContainer = findViewById(2131296408);
        // Stays hidden until showFragment makes it visible for the first catalogue.
        fragmentContainer.setVisibility(View.GONE);

        foregroundLayer = findViewById(2131296409);
        mainImage = findViewById(2131296475);
        backgroundImage = findViewById(2131296474);

        filtersTab = findViewById(2131296524);
        filtersTab.setOnClickListener(filterToolbarListener);

        filtersPanel = findViewById(2131296547);
        filtersPanel.setVisibility(View.GONE);
        filtersCloseButton = findViewById(2131296454);
        filtersCloseButton.setOnClickListener(filterToolbarListener);

        filterList = findViewById(2131296562);
        filterList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        filterAdapter = new FilterListAdapter(imageLoader);
        filterList.setAdapter(filterAdapter);
        filterAdapter.setListener(
                (position, view) -> {
                    onFilterSelected(position, view);


                });
        // The provider is built before the brush list. applyBrushResource asks it for brushes by
        // list position.
        brushResProvider = new BrushResources(getActivity()).init(getActivity());

        brushView = findViewById(2131296574);


        brushToggle = findViewById(2131296521);
        brushToggle.setOnClickListener(brushToolbarListener);

        brushResetButton = findViewById(2131296448);
        brushResetButton.setOnClickListener(brushToolbarListener);

        brushApplyButton = findViewById(2131296449);
        brushApplyButton.setOnClickListener(brushToolbarListener);

        brushCloseButton = findViewById(2131296453);
        brushCloseButton.setOnClickListener(brushToolbarListener);

        brushPanel = findViewById(2131296546);
        brushPanel.setVisibility(View.GONE);


        brushList = findViewById(2131296559);
        brushList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        brushAdapter = new ThumbnailListAdapter(imageLoader);
        brushList.setAdapter(brushAdapter);
        brushAdapter.setListener(
                (position, view) -> {
                    onBrushSelected(position, view);

                });
        loadImageFromPaths();
    }

    /**
     * Items without a non-empty String tag are ignored. Every valid tap starts a new FilterTask
     * with the adapter position as the filter index.
     */
    private void onFilterSelected(int position, View view) {
        String tag = (String) view.getTag();


        if (tag != null && tag.length() != 0) {
            try {
                hasEdits = true;
                new FilterTask(position).execute();
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Applying the brush is delayed by 500 ms through a Handler on the main thread's looper, since
     * click callbacks run there.
     */
    private void onBrushSelected(int position, View view) {
        String tag = (String) view.getTag();

        if (tag != null && tag.length() != 0) {

            new Handler().postDelayed(() -> applyBrushResource(position), 500);

        }
    }

    /**
     * Sets the brush for the tapped position and unlocks drawing. Drawing stays unlocked until
     * hideAllViews, the close button or back locks it again.
     */
    private void applyBrushResource(int position) {
        hasEdits = true;
        brushView.setMagicBrushRes(brushResProvider.getBrush(getActivity(), position));
        brushView.drawingLocked = false;
    }

    private void loadImageFromPaths() {
        if (cropPath == null || cropPath.length() == 0) {
            loadImageUri(
                    "drawable://2131230817");
            return;
        }

        if (imagePath == null || imagePath.length() == 0) {
            loadImageUri(
                    "drawable://2131230817");
            return;
        }
        Logger.debug(tag, "crop_path::" + cropPath);
        Logger.debug(tag, "image_path::" + imagePath);
        try {
            if (cropPath.startsWith("https://") || cropPath.startsWith("http://")) {
                loadImageUri(cropPath);

            } else {
                Bitmap bitmap = BitmapFileLoader.getInstance().load(getActivity(), cropPath, "png");
                if (bitmap != null) {
                    setMainBitmap(bitmap);
                } else {
                    loadImageUri("file:///" + cropPath);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * The progress dialog is created on first use and reused. true calls run on it and false calls
     * dismiss. Every error, even while logging, is swallowed so a loader callback is never
     * interrupted.
     */
    private void setLoading(boolean isLoading) {
        if (isLoading) {
            try {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialogThread(getActivity());
                }
                progressDialog.run();
            } catch (Exception e) {
                try {
                    Logger.error(e);
                } catch (Exception e1) {
                    Logger.error(e1);
                }
            }
        } else {
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                try {
                    Logger.error(e);
                } catch (Exception e1) {
                    Logger.error(e1);
                }
            }


        }
    }


    /**
     * Loads asynchronously. The spinner appears on start and is cleared by every terminal
     * callback, but only a completed load changes the background; failure or cancel leaves the old
     * one.
     */
    private void loadBackgroundImage(String imageUri) {
        Logger.debug(tag, "image_path:" + imageUri);
        imageLoader.loadImage(
                imageUri,
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        Logger.debug(tag, "onLoadingStarted");
                        setLoading(true);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        Logger.debug(tag, "onLoadingFailed");
                        setLoading(false);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        Logger.debug(tag, "Image Loaded");
                        setLoading(false);
                        setBackgroundBitmap(loadedImage);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        Logger.debug(tag, "onLoadingCancelled");
                        setLoading(false);
                    }
                }
        );
    }

    /**
     * Sets the image as the FrameLayout's foreground drawable, which is drawn above all its
     * children. The border therefore covers the photo and layers in the saved render of
     * foregroundLayer.
     */
    private void setForegroundBitmap(Bitmap bitmap) {
        if (bitmap != null) {

            try {
                hasEdits = true;


                BitmapDrawable foreground = new BitmapDrawable(getResources(), bitmap);
                foregroundLayer.setForeground(foreground);


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Same loading pattern as loadBackgroundImage, but a completed image becomes the border
     * through setForegroundBitmap.
     */
    private void loadBorderImage(String imageUri) {
        Logger.debug(tag, "image_path:" + imageUri);
        imageLoader.loadImage(
                imageUri,
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        Logger.debug(tag, "onLoadingStarted");
                        setLoading(true);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        Logger.debug(tag, "onLoadingFailed");
                        setLoading(false);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        Logger.debug(tag, "Image Loaded");
                        setLoading(false);
                        setForegroundBitmap(loadedImage);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        Logger.debug(tag, "onLoadingCancelled");
                        setLoading(false);
                    }
                }
        );
    }

    /**
     * A null bitmap is ignored. If setting the image throws, the error is printed and a short
     * toast is shown.
     */
    private void setBackgroundBitmap(Bitmap bitmap) {

        if (bitmap != null) {
            try {
                hasEdits = true;
                backgroundImage.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), 2131689613, Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Type 1 negates y (upside down) and type 2 negates x (mirror). Any other type returns null
     * before a bitmap is made. The result is a new bitmap of the same size, for example 200 by 100
     * stays 200 by 100, with filtering on.
     */
    public Bitmap flipBitmap(Bitmap src, int type) {
        Matrix matrix = new Matrix();
        if (type == 1) {
            matrix.preScale(1.0f, -1.0f);
        } else if (type == 2) {
            matrix.preScale(-1.0f, 1.0f);
        } else {
            return null;
        }
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }


    /**
     * Dismisses only when showing, then cancels and clears the field. showExitDialog therefore
     * always builds a new dialog instead of reusing an old one.
     */
    private void dismissExitDialog() {
        try {
            if (exitDialog != null) {
                if (exitDialog.isShowing()) {
                    exitDialog.dismiss();
                }
                exitDialog.cancel();
                exitDialog = null;
            }
        } catch (Exception e) {
            Logger.error(e);
        }

    }

    /**
     * Without storage permission it only asks, and onRequestPermissionsResult calls back here once
     * the permission is granted. With permission, stored metadata and a network lead to the
     * gallery screen when the parsed bodyPartsDatas is non-empty. Every other case, including a
     * shayari_gallery key alone, opens the system picker.
     */
    private void checkPermissionsAndPick() {
        if (!hasPermissions()) {
            askPermission(AppConstants.READ_WRITE_STORAGE_CODE);
        } else {
            String metaData = AppUtils.getString(getActivity(), "meta_data", "");
            if (metaData.length() != 0 && AppUtils.isNetworkAvailable(getActivity())) {

                String shayari_gallery = AppUtils.getString(getActivity(), "meta_data", "");
                Logger.debug(tag, "meta_data:" + shayari_gallery);

                try {
                    JSONObject jsonObject = new JSONObject(shayari_gallery);
                    if (!jsonObject.isNull("body_parts") || !jsonObject.isNull("shayari_gallery")) {
                        TypeToken<MetaDataCategory> responseType = new TypeToken<MetaDataCategory>() {
                        };
                        Type listType = responseType.getType();
                        // Gson maps the whole metadata string onto MetaDataCategory. Fields it
                        // does not find stay null, which the check below handles.
                        MetaDataCategory metaDataCategory = new Gson().fromJson(shayari_gallery, listType);

                        if (metaDataCategory != null && metaDataCategory.bodyPartsDatas != null && !metaDataCategory.bodyPartsDatas.isEmpty()) {

                            runAction(
                                    () -> {
                                        openGallery();

                                    }
                                    , 1);
                        } else {
                            openImagePicker();

                        }
                    } else {
                        openImagePicker();

                    }

                } catch (Exception e) {
                    // A metadata parse failure is logged, and the system picker opens instead.
                    Logger.error(e);
                    openImagePicker();
                }
            } else {
                openImagePicker();

            }
        }
    }

    /**
     * Its REQUEST_GALLERY result can hold either body_parts_path or crop_path with image_path.
     */
    private void openGallery() {
        Intent intent = new Intent(getActivity(), BackgroundsGalleryActivity.class);
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    /**
     * Only the storage code is handled, and only a granted permission retries. A denial leaves the
     * screen unchanged without a message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == AppConstants.READ_WRITE_STORAGE_CODE) {
            if (hasPermissions()) {
                checkPermissionsAndPick();
            }
        }
    }

    /**
     * Save runs SaveTask without leaving the screen, and the other button finishes without saving.
     * The button colours are set after show because AlertDialog creates its buttons only when
     * shown, so getButton returns null before that.
     */
    public void showExitDialog() {
        try {
            dismissExitDialog();
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            alertDialogBuilder.setTitle(
                    2131689648);
            alertDialogBuilder.setMessage(
                    2131689649);

            alertDialogBuilder.setCancelable(true);

            alertDialogBuilder.setPositiveButton(2131689647,
                    (dialog, which) -> onSaveConfirmed(dialog, which));

            alertDialogBuilder.setNegativeButton(2131689581,
                    (dialog, which) -> onExitConfirmed(dialog, which));


            exitDialog = alertDialogBuilder.create();
            exitDialog.show();
            exitDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(2131099684));
            exitDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(2131099820));

        } catch (Exception e) {
            Logger.error(e);
        }

    }

    /**
     * Saving goes on to the share screen, and that screen's RESULT_OK finishes this activity
     * through the REQUEST_SHARE branch.
     */
    private void onSaveConfirmed(DialogInterface dialog, int which) {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
            new SaveTask().execute(foregroundLayer);
        } catch (Exception e) {
            Logger.error(e);
        }

    }

    /**
     * Finishes at once. Unsaved layers and filters are discarded.
     */
    private void onExitConfirmed(DialogInterface dialog, int which) {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
            getActivity().finish();
        } catch (Exception e) {
            Logger.error(e);
        }

    }

    /**
     * Both branches lock brush drawing. With a view passed in, that panel keeps its visibility so
     * the caller can toggle it; with null, both panels are hidden.
     */
    public void hideAllViews(View ignoreThis) {
        if (ignoreThis != null) {
            brushView.drawingLocked = true;
            if (ignoreThis != filtersPanel && filtersPanel.getVisibility() == View.VISIBLE) {
                filtersPanel.setVisibility(View.GONE);
            }
            if (ignoreThis != brushPanel && brushPanel.getVisibility() == View.VISIBLE) {
                brushPanel.setVisibility(View.GONE);
            }
        } else {
            brushView.drawingLocked = true;
            if (filtersPanel.getVisibility() == View.VISIBLE) {
                filtersPanel.setVisibility(View.GONE);
            }
            if (brushPanel.getVisibility() == View.VISIBLE) {
                brushPanel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Back closes things in priority order. First an open fragment is removed, then the brush
     * panel (relocking drawing), then the filters panel. After that, unsaved edits bring up the
     * exit dialog; with none, the screen ends with RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        int count = getSupportFragmentManager().getBackStackEntryCount();
        Logger.debug(tag, "count::" + count);
        if (count == 0) {
            if (brushPanel.getVisibility() == View.VISIBLE) {
                brushPanel.setVisibility(View.GONE);
                brushView.drawingLocked = true;
            } else if (filtersPanel.getVisibility() == View.VISIBLE) {
                filtersPanel.setVisibility(View.GONE);
            } else {
                if (hasEdits) {
                    hideAllViews(null);
                    clearActiveLayerEdit();
                    showExitDialog();
                } else {
                    setResult(RESULT_CANCELED);
                    super.onBackPressed();
                }
            }
        } else {
            if (fragmentContainer.getVisibility() == View.GONE) {
                fragmentContainer.setVisibility(View.VISIBLE);
            }

            // Pending transactions are flushed first, so the fragment found in the container is
            // the one the last back stack entry shows.
            getSupportFragmentManager().executePendingTransactions();

            Fragment fragment = getSupportFragmentManager().findFragmentById(2131296408);
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
            super.onBackPressed();
        }
    }


    /**
     * Wraps the bitmap in a StickerView, adds it full size and centred to layerContainer, appends
     * it to layerViews and makes it the active layer. A null bitmap is ignored, and a failure is
     * logged without adding anything.
     */
    public void addLayer(Bitmap bitmap) {
        if (bitmap != null) {

            try {
                hasEdits = true;
                final StickerView layer = new StickerView(MainActivity.this);
                layer.setBitmap(bitmap);
                layer.setOperationListener(new StickerView.OperationListener() {
                    @Override
                    public void onDeleteClick() {
                        // The layer is removed from both the list and the container, which keeps
                        // list indexes valid for the colour callback.
                        layerViews.remove(layer);
                        layerContainer.removeView(layer);
                    }

                    // Switches edit mode from the previous active layer to the touched one. Only
                    // one layer is in edit mode at a time.
                    @Override
                    public void onEdit(StickerView layer) {
                        activeLayer.setInEdit(false);
                        activeLayer = layer;
                        hasEdits = true;
                        activeLayer.setInEdit(true);
                    }

                    // Moves the layer to the end of layerViews, or does nothing if it is already
                    // last. For example, [A, B, C] with A gives index 0, then [B, C] after
                    // removal, then [B, C, A]. layerContainer is not touched here.
                    @Override
                    public void onTop(StickerView layer) {
                        int position = layerViews.indexOf(layer);
                        if (position == layerViews.size() - 1) {
                            return;
                        }
                        StickerView movedLayer = (StickerView) layerViews.remove(position);
                        layerViews.add(layerViews.size(), movedLayer);
                    }

                    @Override
                    public void onColorEdit(final StickerView layer) {
                        // This index is handed back through layerColorCallback and used with
                        // layerViews.get. The list must not change while the colour dialog is
                        // open.
                        final int position = layerViews.indexOf(layer);
                        Logger.debug(tag, "position:" + position);

                        // The dialog opens only for a layer with a bitmap, seeded with that
                        // layer's stored red, green, blue and alpha values.
                        if (layer.getBitmap() != null) {
                            Logger.debug(tag, "position:" + position);

                            showLayerColorDialog(layer.getBitmap(), true, position, layer.getLayerRed(), layer.getLayerGreen(), layer.getLayerBlue(), layer.getLayerAlpha());
                        }
                    }
                });
                // Each layer fills the container and is centred. The StickerView handles its own
                // placement within that area.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                layerContainer.addView(layer, params);
                layerViews.add(layer);
                setActiveLayer(layer);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Clears edit mode on the previous layer before marking the new one, so at most one layer
     * shows its edit handles.
     */
    private void setActiveLayer(StickerView layer) {
        try {
            if (activeLayer != null) {
                activeLayer.setInEdit(false);
            }
            activeLayer = layer;
            layer.setInEdit(true);
        } catch (Exception e) {
            Logger.error(e);
        }

    }

    /**
     * Used before every toolbar action, so tools never run while a layer shows its handles.
     * activeLayer itself is not cleared.
     */
    public void clearActiveLayerEdit() {
        if (activeLayer != null) {
            activeLayer.setInEdit(false);
        }
    }


    /**
     * Shared by stickers and tattoos. Each completed load adds one new layer, and a null or failed
     * load only clears the spinner.
     */
    public void loadStickerImage(String imageUri) {
        Logger.debug(tag, "sticker_path:" + imageUri);
        imageLoader.loadImage(
                imageUri,
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        setLoading(true);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        setLoading(false);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        setLoading(false);
                        if (loadedImage != null) {
                            Logger.debug(tag, " photoImg.getHeight():" + loadedImage.getHeight());
                            Logger.debug(tag, "photoImg.getWidth():" + loadedImage.getWidth());
                            addLayer(loadedImage);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        setLoading(false);
                    }
                }
        );
    }


    /**
     * Opened from LayerColorDialog through layerColorCallback. It starts at textColor and, on
     * confirm, hands the colour back to the open layer dialog.
     */
    private void showLayerColorPicker() {
        try {

            ColorPickerBuilder.with(getActivity())
                    .setTitle(2131689655)
                    .initialColor(textColor)
                    .wheelType(PickerStyle.Shape.CIRCLE)
                    .density(8)
                    .setOnColorSelectedListener(
                            color -> onLayerColorChanged(color))

                    .setPositiveButton(2131689538,
                            (dialog, selectedColor, allColors) -> onLayerColorSelected(dialog, selectedColor, allColors)
                    )

                    .setNegativeButton(2131689515,
                            (dialog, selectedColor) -> onLayerColorPickerCancel(dialog, selectedColor))

                    .build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void onLayerColorSelected(DialogInterface dialog, int selectedColor, Integer[] allColors) {

        dialog.dismiss();


        // Text and layer colour pickers share textColor, so each picker opens with the last colour
        // chosen in either.
        textColor = selectedColor;
        // The field holds the last dialog created. If none was ever shown, the colour is only kept
        // in textColor.
        if (layerColorDialog != null) {
            layerColorDialog.setColor(selectedColor);
        }
    }

    private static void onLayerColorPickerCancel(DialogInterface dialog, int selectedColor) {
        dialog.dismiss();
    }


    /**
     * A new dialog is created on each call and stored so the wheel picker can push a colour into
     * it. It is not cancelable, so back or an outside tap will not close it; it must close through
     * its own controls.
     */
    public void showLayerColorDialog(Bitmap bitmap, boolean isUpdate, int position, int layer_red, int layer_green, int layer_blue, int layer_alpha) {
        try {
            layerColorDialog = new LayerColorDialog(this, bitmap, isUpdate, position, layer_red, layer_green, layer_blue, layer_alpha, layerColorCallback);
            layerColorDialog.setCancelable(false);
            layerColorDialog.show();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static void onLayerColorChanged(int selectedColor) {

    }

    private static void onTextColorChanged(int color) {

    }


    /**
     * Loads the main photo with the same spinner handling as the other loaders. A completed image
     * replaces the displayed picture and resets any filter.
     */
    private void loadImageUri(String imageUri) {
        Logger.debug(tag, "image_path:" + imageUri);
        imageLoader.loadImage(
                imageUri,
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        Logger.debug(tag, "onLoadingStarted");
                        setLoading(true);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        Logger.debug(tag, "onLoadingFailed");
                        setLoading(false);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        Logger.debug(tag, "Image Loaded");
                        setLoading(false);
                        setMainBitmap(loadedImage);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        Logger.debug(tag, "onLoadingCancelled");
                        setLoading(false);
                    }
                }
        );
    }

    /**
     * A new image becomes both originalBitmap and filteredBitmap, which undoes any filter. The
     * touch listener is built once and reattached, so its enabled state carries over between
     * images.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setMainBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            hasEdits = true;
            originalBitmap = bitmap;
            filteredBitmap = originalBitmap;
            mainImage.setImageBitmap(filteredBitmap);

            if (touchListener == null) {
                touchListener = new MultiTouchListener(touchHandler);

            }
            mainImage.setOnTouchListener(touchListener);
        }
    }

    /**
     * Only ACTION_DOWN counts: one press closes the panels, ends layer edit mode and marks the
     * screen edited. Moves and ups are left to the multi-touch listener.
     */
    private void onPhotoTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            hasEdits = true;
            hideAllViews(null);
            clearActiveLayerEdit();
        }
    }

    /**
     * Field initialisers run when the activity is constructed, so this handler exists before
     * setMainBitmap first builds touchListener with it.
     */
    TouchCallback touchHandler = this::onPhotoTouch;


    /**
     * Clears the list first so a repeat call does not add duplicates, then adds 20 asset URIs (8
     * "brush_w_" and 12 plain). The order defines the brush positions.
     */
    private void loadBrushAssets() {
        try {
            brushAssetPaths.clear();
            brushAssetPaths.add("assets://MagicBrush/brush_w_a.png");
            brushAssetPaths.add("assets://MagicBrush/brush_w_b.png");
            brushAssetPaths.add("assets://MagicBrush/brush_w_c.png");
            brushAssetPaths.add("assets://MagicBrush/brush_w_d.png");
            brushAssetPaths.add("assets://MagicBrush/brush_w_e.png");
            brushAssetPaths.add("assets://MagicBrush/brush_w_f.png");
            brushAssetPaths.add("assets://MagicBrush/brush_w_g.png");
            brushAssetPaths.add("assets://MagicBrush/brush_w_h.png");
            brushAssetPaths.add("assets://MagicBrush/brush_a.png");
            brushAssetPaths.add("assets://MagicBrush/brush_b.png");
            brushAssetPaths.add("assets://MagicBrush/brush_c.png");
            brushAssetPaths.add("assets://MagicBrush/brush_d.png");
            brushAssetPaths.add("assets://MagicBrush/brush_e.png");
            brushAssetPaths.add("assets://MagicBrush/brush_f.png");
            brushAssetPaths.add("assets://MagicBrush/brush_g.png");
            brushAssetPaths.add("assets://MagicBrush/brush_h.png");
            brushAssetPaths.add("assets://MagicBrush/brush_i.png");
            brushAssetPaths.add("assets://MagicBrush/brush_j.png");
            brushAssetPaths.add("assets://MagicBrush/brush_k.png");
            brushAssetPaths.add("assets://MagicBrush/brush_l.png");

            brushAdapter.setImagePaths(brushAssetPaths);

        } catch (Exception e) {
            Logger.error(e);
        }

    }


    /**
     * Reads the whole asset into a buffer sized by available() and decodes it with the charset
     * named in a string resource. An IOException is printed and yields null.
     */
    public String readAssetText(String fileName) {
        try {
            InputStream asset = getActivity().getAssets().open(fileName);
            byte[] buffer = new byte[asset.available()];
            asset.read(buffer);
            asset.close();
            return new String(buffer, getString(2131689606));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Expects filters.json to hold a JSON array of strings, which is appended to filterNames. The
     * adapter is updated even when reading fails, and then it gets whatever the list already
     * holds.
     */
    private void loadFiltersJson() {
        responseJson = readAssetText("filters.json");
        if (responseJson != null && responseJson.length() > 0) {
            Logger.debug(tag, "response:" + responseJson);


            // The anonymous TypeToken subclass keeps the generic type ArrayList<String>, which
            // Gson needs to build the list.
            TypeToken<ArrayList<String>> responseType = new TypeToken<ArrayList<String>>() {
            };
            filterType = responseType.getType();


            ArrayList<String> filtersArrayList = new Gson().fromJson(responseJson, filterType);

            if (filtersArrayList != null && !filtersArrayList.isEmpty()) {

                Logger.debug(tag, "filtersArrayList:" + filtersArrayList.size());
                filterNames.addAll(filtersArrayList);
            }

        }
        filterAdapter.setFilterPaths(filterNames);
    }

    /**
     * Applies one filter off the main thread. Index 0 restores the original, and 1 to 19 choose a
     * library filter. The spinner runs from onPreExecute to onPostExecute, and the result is shown
     * on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class FilterTask extends AsyncTask<Void, Void, Bitmap> {

        int filterIndex;


        FilterTask(int index) {
            filterIndex = index;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setLoading(true);


        }

        /**
         * If filtering throws, the error is logged and the bitmap filteredBitmap already held is
         * returned, so the picture does not go blank.
         */
        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                if (filterIndex == 0) {
                    Logger.debug(tag, "filter:: original");

                    filteredBitmap = originalBitmap;
                } else {
                    Logger.debug(tag, "filter::not null");

                    filteredBitmap = applyFilterEffect(originalBitmap, filterIndex);

                }


            } catch (Exception e) {
                Logger.error(e);
            }

            return filteredBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            setLoading(false);

            // A null result leaves the current image on screen, and hasEdits stays unchanged.
            if (result != null) {
                Logger.debug(tag, "filter::applay");
                hasEdits = true;
                mainImage.setImageBitmap(result);
            } else {
                Logger.debug(tag, "filter::not applay");
            }
        }
    }

    /**
     * Maps an index to a fixed library filter and its arguments. Indexes outside 1 to 19 return
     * the source unchanged. Some arguments come from the image size; for example, an 800 by 600
     * image gives LIGHT the centre (400, 300) and radius 300.
     */
    private Bitmap applyFilterEffect(Bitmap sourceImage, int filterIndex) {
        switch (filterIndex) {
            case 1:  return ImageFilter.applyFilter(sourceImage, ImageFilter.Filter.GRAY);
            case 2:  return ImageFilter.applyFilter(sourceImage, ImageFilter.Filter.RELIEF);
            case 3:  return ImageFilter.applyFilter(sourceImage, ImageFilter.Filter.AVERAGE_BLUR, 9);
            case 4:  return ImageFilter.applyFilter(sourceImage, ImageFilter.Filter.OIL, 10);
            case 5:  return ImageFilter.applyFilter(sourceImage, ImageFilter.Filter.NEON, 200, 50, 100);
            case 6:  return ImageFilter.applyFilter(sourceImage, ImageFilter.Filter.PIXELATE, 9);
            case 7:  return ImageFilter.applyFilter(sourceImage, ImageFilter.Filter.TV);
            case 8:  return ImageFilter.applyFilter(sourceImage, ImageFilter.Filter.INVERT);
            case 9:  return ImageFilter.applyFilter(sourceImage, ImageFilter.Filter.BLOCK);
            case 10: return ImageFilter.applyFilter(sourceImage, ImageFilter.Filter.OLD);
            case 11: return ImageFilter.applyFilter(sourceImage, ImageFilter.Filter.SHARPEN);
            case 12: return ImageFilter.applyFilter(sourceImage, ImageFilter.Filter.LIGHT, sourceImage.getWidth() / 2, sourceImage.getHeight() / 2, Math.min(sourceImage.getWidth() / 2, sourceImage.getHeight() / 2));
            // The half width is an integer before scaling: 800 gives 400 times 95 = 38000, then
            // 380.0. An odd width like 801 also gives 400.
            case 13: return ImageFilter.applyFilter(sourceImage, ImageFilter.Filter.LOMO, (sourceImage.getWidth() / 2 * 95) / 100.0);
            case 14: return ImageFilter.applyFilter(sourceImage, ImageFilter.Filter.HDR);
            case 15: return ImageFilter.applyFilter(sourceImage, ImageFilter.Filter.GAUSSIAN_BLUR, 1.2);
            case 16: return ImageFilter.applyFilter(sourceImage, ImageFilter.Filter.SOFT_GLOW, 0.6);
            case 17: return ImageFilter.applyFilter(sourceImage, ImageFilter.Filter.SKETCH);
            case 18: return ImageFilter.applyFilter(sourceImage, ImageFilter.Filter.MOTION_BLUR, 5, 1);
            case 19: return ImageFilter.applyFilter(sourceImage, ImageFilter.Filter.GOTHAM);

            default:
                return sourceImage;
        }
    }


    /**
     * Public entry points for a chosen path. Each defers the load through runAction with 2 and
     * then follows the matching loader.
     */
    public void onBackgroundSelected(String background_path) {
        runAction(
                () -> {
                    loadBackgroundPath(background_path);

                }
                , 2);
    }

    private void loadBackgroundPath(String background_path) {
        Logger.debug(tag, "background_path::" + background_path);

        loadBackgroundImage(background_path);
    }

    public void onBorderSelected(String border_path) {
        runAction(
                () -> {
                    loadBorderPath(border_path);

                }
                , 2);

    }

    private void loadBorderPath(String border_path) {
        Logger.debug(tag, "border_path::" + border_path);

        loadBorderImage(border_path);
    }

    public void onStickerPathSelected(String sticker_path) {
        runAction(
                () -> {
                    loadStickerPath(sticker_path);


                }
                , 2);

    }

    private void loadStickerPath(String sticker_path) {
        Logger.debug(tag, "sticker_path::" + sticker_path);

        loadStickerImage(sticker_path);
    }

    /**
     * Tattoos load through loadStickerImage, so they become movable, recolourable layers like
     * stickers.
     */
    public void onTattooSelected(String tattoos_path) {
        runAction(
                () -> {
                    loadTattooPath(tattoos_path);


                }
                , 2);

    }

    private void loadTattooPath(String tattoos_path) {
        Logger.debug(tag, "tattoos_path::" + tattoos_path);

        loadStickerImage(tattoos_path);
    }

    /**
     * Makes the container visible and then replaces its content with animations, adding the change
     * to the back stack under the given tag. commitAllowingStateLoss lets the commit run even
     * after the activity state is saved, at the cost that the change may not be restored.
     */
    public void showFragment(Fragment fragment, String tag) {
        try {
            if (fragmentContainer.getVisibility() == View.GONE) {
                fragmentContainer.setVisibility(View.VISIBLE);
            }
            FragmentTransaction transaction;
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(2130772000, 2130771998, 2130771999, 2130772001);
            transaction.addToBackStack(tag);

            transaction.replace(2131296408, fragment);


            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Dispatches on request code. Each branch needs RESULT_OK and the expected extras, and ignores
     * the result when either is missing or empty.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Closes any spinner, including the one openImagePicker starts before the system picker,
        // whatever request is returning.
        setLoading(false);
        if (requestCode == REQUEST_TEXT) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getExtras() != null && data.getExtras().containsKey("text_path")) {

                    String text_path = data.getStringExtra("text_path");
                    if (text_path != null && text_path.length() != 0) {
                        try {
                            // The text screen hands back a file path. It is decoded here and
                            // becomes a normal layer; an unreadable file is skipped.
                            Bitmap photoImg = BitmapFactory.decodeFile(text_path);
                            if (photoImg != null) {
                                Logger.debug(tag, "decodeFile getHeight is " + photoImg.getHeight());
                                Logger.debug(tag, "decodeFile getHeight is " + photoImg.getWidth());

                                hasEdits = true;
                                addLayer(photoImg);
                            }
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    }


                }
            }
        } else if (requestCode == REQUEST_STATUS_TEXT) {
            if (resultCode == RESULT_OK) {
                // The chosen status goes on to TextActivity. Its result returns under
                // REQUEST_TEXT with text_path.
                if (data != null && data.getExtras() != null && data.getExtras().containsKey("status_path")) {

                    String status_path = data.getStringExtra("status_path");
                    if (status_path != null && status_path.length() != 0) {

                        try {
                            Logger.debug(tag, "status_path:" + status_path);

                            runAction(
                                    () -> {
                                        openTextEditor(status_path);

                                    }
                                    , 1);


                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    }


                }
            }
        } else if (requestCode == REQUEST_FILE_CHOOSER) {
            if (resultCode == RESULT_OK) {
                selectedFile = null;
                if (data != null) {
                    if (data.getData() != null) {
                        Uri tmp_fileUri = data.getData();
                        Logger.debug(tag, "tmp_fileUri : " + tmp_fileUri.getPath());

                        // The content URI is resolved to a file path. If no path comes back,
                        // selectedFile stays null.
                        String selectedImagePath = FilePathHelper.getPath(getActivity(), tmp_fileUri);

                        if (selectedImagePath != null && selectedImagePath.length() != 0) {
                            Logger.debug(tag, "selectedImagePath : " + selectedImagePath);
                            selectedFile = new File(selectedImagePath);

                            Logger.debug(tag, "fileUri : " + selectedFile.getAbsolutePath());
                        }
                    }

                }
                // This runs even when no path could be resolved, and then shows the missing-file
                // message.
                onImagePicked();
            }

        } else if (requestCode == REQUEST_CROP) {
            if (resultCode == RESULT_OK) {
                // Both paths are replaced together before reloading, so the displayed crop and its
                // source stay paired.
                if (data != null && data.getExtras() != null && data.getExtras().containsKey("crop_path") && data.getExtras().containsKey("image_path")) {
                    cropPath = data.getStringExtra("crop_path");
                    imagePath = data.getStringExtra("image_path");
                    loadImageFromPaths();
                }
            }
        } else if (requestCode == REQUEST_GALLERY) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getExtras() != null) {


                    // A body part image sets both paths to the same value, so later crop or eraser
                    // runs start from that picture.
                    if (data.getExtras().containsKey("body_parts_path")) {
                        String body_parts_path = data.getStringExtra("body_parts_path");
                        if (body_parts_path != null && body_parts_path.length() != 0) {
                            cropPath = body_parts_path;
                            imagePath = body_parts_path;
                            loadImageFromPaths();
                        }
                    } else if (data.getExtras().containsKey("crop_path") && data.getExtras().containsKey("image_path")) {

                        cropPath = data.getStringExtra("crop_path");
                        imagePath = data.getStringExtra("image_path");
                        loadImageFromPaths();

                    }


                }
            }
        } else if (requestCode == REQUEST_ERASER) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getExtras() != null && data.getExtras().containsKey("erase_path") && data.getExtras().containsKey("image_path")) {
                    // The erased image becomes the displayed path, and imagePath takes the source
                    // path the eraser returned.
                    cropPath = data.getStringExtra("erase_path");
                    imagePath = data.getStringExtra("image_path");
                    loadImageFromPaths();
                }
            }
        } else if (requestCode == REQUEST_TATTOO) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getExtras() != null && data.getExtras().containsKey("tattoos_path")) {
                    String tattoos_path = data.getStringExtra("tattoos_path");
                    if (tattoos_path != null && tattoos_path.length() != 0) {
                        Logger.debug(tag, "tattoos_path::" + tattoos_path);
                        loadStickerImage(tattoos_path);

                    }
                }
            }
        } else if (requestCode == REQUEST_STICKER) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getExtras() != null && data.getExtras().containsKey("sticker_path")) {
                    String sticker_path = data.getStringExtra("sticker_path");
                    if (sticker_path != null && sticker_path.length() != 0) {
                        Logger.debug(tag, "sticker_path::" + sticker_path);


                        loadStickerImage(sticker_path);
                    }

                }
            }
        } else if (requestCode == REQUEST_BORDER) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getExtras() != null && data.getExtras().containsKey("border_path")) {
                    String border_path = data.getStringExtra("border_path");
                    if (border_path != null && border_path.length() != 0) {
                        Logger.debug(tag, "border_path::" + border_path);


                        loadBorderImage(border_path);

                    }

                }
            }
        } else if (requestCode == REQUEST_BACKGROUND) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getExtras() != null && data.getExtras().containsKey("background_path")) {

                    String background_path = data.getStringExtra("background_path");
                    if (background_path != null && background_path.length() != 0) {
                        Logger.debug(tag, "background_path::" + background_path);


                        loadBackgroundImage(background_path);

                    }
                }
            }
        } else if (requestCode == REQUEST_SHARE) {
            // Only a successful return from the share screen ends this screen. Any other result
            // brings the user back to keep editing.
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }


    /**
     * The spinner is shown before the picker opens, and the setLoading(false) at the top of
     * onActivityResult clears it. The picker is kept out of the recents list.
     */
    public void openImagePicker() {
        try {
            setLoading(true);
            Intent i = new Intent();
            i.setType("image/*");
            i.setAction(Intent.ACTION_GET_CONTENT);
            i.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(i, REQUEST_FILE_CHOOSER);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * The chosen file must exist. If so it goes to the crop screen, whose result reloads the
     * display. Otherwise a missing-file message is shown.
     */
    public void onImagePicked() {
        if (selectedFile != null && selectedFile.exists()) {
            final String file_path = selectedFile.getAbsolutePath();
            Logger.debug(tag, "file_path::" + file_path);

            try {

                runAction(
                        () -> {
                            openCropActivity(file_path);
                        }
                        , 1);


            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            messageHelper.showMessage(getActivity(), getString(2131689619));
        }
    }

    private void openCropActivity(String file_path) {
        Intent intent = new Intent(getActivity(), CropActivity.class);
        intent.putExtra("image_uri", file_path);
        startActivityForResult(intent, REQUEST_CROP);
    }


    /**
     * Renders foregroundLayer to a bitmap off the main thread and saves it as PNG at quality 100
     * under shareFileName. The saved path goes on to the share screen.
     */
    @SuppressLint("StaticFieldLeak")
    private class SaveTask extends AsyncTask<FrameLayout, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setLoading(true);
        }

        @Override
        protected String doInBackground(FrameLayout... params) {
            String savedPath = null;

            try {
                Bitmap resultBitmap = AppUtils.viewToBitmap(params[0]);
                // A null render skips the write, and the task returns null, so no share screen
                // opens.
                if (resultBitmap != null) {
                    savedPath = AppUtils.saveBitmap(getActivity(), resultBitmap, shareFileName, 100, "png");
                }

            } catch (Exception e) {
                Logger.error(e);
            }

            return savedPath;

        }

        @Override
        protected void onPostExecute(String filePath) {
            super.onPostExecute(filePath);

            try {
                setLoading(false);

                if (filePath != null && filePath.length() != 0) {
                    // Cleared only once a file was written; after a failed save back still asks.
                    hasEdits = false;

                    runAction(
                            () -> {
                                openShareScreen(filePath);

                            }
                            , 1);

                }
            } catch (Exception e) {
                Toast.makeText(getActivity(), 2131689614, Toast.LENGTH_SHORT).show();
                Logger.error(e);
            }


        }

        /**
         * Passes the saved path with from_main set. A RESULT_OK from that screen finishes this
         * activity.
         */
        private void openShareScreen(String filePath) {
            Intent intent = new Intent(getActivity(), ShareActivity.class);
            intent.putExtra("image_uri", filePath);
            intent.putExtra("from_main", true);

            startActivityForResult(intent, REQUEST_SHARE);

        }
    }


    /**
     * Releases the lists and adapters and recycles both bitmaps. Everything runs inside one try,
     * so a failure, such as views that were never bound because onCreate finished early, still
     * lets super.onDestroy run.
     */
    @Override
    public void onDestroy() {
        try {
            responseJson = null;
            filterType = null;
            filterNames.clear();
            filterAdapter.clear();
            filterList.removeAllViewsInLayout();
            filterList.setAdapter(null);

            brushAssetPaths.clear();
            brushAdapter.clear();
            brushList.removeAllViewsInLayout();
            brushList.setAdapter(null);

            if (originalBitmap != null) {
                originalBitmap.recycle();
            }
            if (filteredBitmap != null) {
                filteredBitmap.recycle();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }
}
