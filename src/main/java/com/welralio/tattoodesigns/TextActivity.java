/*
 * Lets the user compose a line of text, style it and return it to the caller as a PNG image.
 * onCreate takes an optional "status_path" extra as the starting text, fills the font list from
 * asset files under Fonts and the texture list from texture.json plus stored metadata, then opens
 * the text-input dialog. One click listener sends each toolbar button to the font panel, texture
 * panel, color picker, style dialog or edit dialog, and every choice changes the paint or typeface
 * of the single preview TextView. The done button draws the preview container into a file in
 * internal storage and returns its absolute path under "text_path" with RESULT_OK.
 */
package com.welralio.tattoodesigns;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.objects.MetaDataCategory;
import com.android.progressview.ProgressDialogThread;
import com.welralio.tattoodesigns.adapters.FontListAdapter;
import com.welralio.tattoodesigns.adapters.ThumbnailGridAdapter;
import com.welralio.tattoodesigns.colorpicker.ColorPickerBuilder;
import com.welralio.tattoodesigns.pickerview.PickerStyle;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welralio.tattoodesigns.utils.AppConstants;
import com.welralio.tattoodesigns.utils.AppUtils;
import com.welralio.tattoodesigns.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The text-input and style dialogs share the one dialog field, so opening either first closes the
 * other. The font and texture panels are kept mutually exclusive through hideAllViews.
 */
public class TextActivity extends LocalBaseActivity {
    private ImageView closeFontButton;
    private ImageView closeColorButton;
    private ImageView doneButton;
    private LinearLayout fontPanel;
    private LinearLayout colorPanel;
    private TextView previewText;
    private FrameLayout previewContainer;
    private TextView fontButton;
    private TextView colorButton;
    private TextView editButton;
    private TextView effectsButton;
    private TextView styleButton;
    /**
     * Serves two purposes: it is the preview's text size in sp, and it is the base of the
     * gradient's vertical span in applyGradient. It starts at 26 until the seek bar overwrites it.
     */
    private int textSize = 26;
    private FontListAdapter fontAdapter;
    private ArrayList<String> fontNames = new ArrayList<>();
    private RecyclerView colorRecycler;
    private RecyclerView fontRecycler;
    /**
     * Holds texture URIs from texture.json first and then those from the stored metadata.
     * Duplicates are kept. The same list object is handed to the texture adapter.
     */
    private ArrayList<String> textureNames = new ArrayList<>();
    private String textureJson;
    /**
     * Reused for two different parses in loadTextures: a list of strings, then a MetaDataCategory.
     */
    private Type typeToken;
    private MetaDataCategory metaData;
    private ThumbnailGridAdapter textureAdapter;
    private String logTag = getClass().getSimpleName();
    private String statusPath;
    private AlertDialog dialog;
    ImageLoader imageLoader;
    /**
     * Assigned only when done is pressed, just before saveTextImage writes to it. The name is
     * fixed, so each save overwrites the previous image.
     */
    File textFile;
    private ProgressDialogThread progressView;
    /**
     * Only the text-size seek bar is handled, and its progress is used directly as the size, so
     * progress 0 gives size 0. A gradient already on the paint keeps its old span until a color is
     * picked again.
     */
    SeekBar.OnSeekBarChangeListener sizeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            switch (seekBar.getId()) {

                case R.id.seekbar_text_size:
                    textSize = progress;
                    previewText.setTextSize(textSize);
                    break;


            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every button checks permissions first. If they are missing, the request is made with
            // the text-screen code and this click is dropped, so the user has to tap again after
            // granting.
            boolean permission = true;
            if (!hasPermissions()) {
                permission = false;
                askPermission(AppConstants.PERMISSION_TEXT_SCREEN);
            }
            if (!permission)
                return;

            if (v == doneButton) {
                try {
                    textFile = new File(getFilesDir(), "Text_1.png");
                    Intent intent = new Intent();
                    // Write errors are only logged inside saveTextImage, so they still return a
                    // path. Any other exception from saving lands in the catch below, and the
                    // activity then stays open with no result set.
                    final String text_path = saveTextImage();
                    intent.putExtra("text_path", text_path);
                    setResult(RESULT_OK, intent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (v == editButton) {
                // Closes both panels, then reopens the input dialog prefilled with the text
                // currently shown in the preview.
                hideAllViews(null);
                showTextInputDialog(previewText.getText().toString());

            } else if (v == fontButton) {
                // Passing fontPanel closes only the texture panel. The font panel itself is then
                // toggled.
                hideAllViews(fontPanel);
                if (fontPanel.getVisibility() == View.VISIBLE) {
                    fontPanel.setVisibility(View.GONE);
                } else {
                    fontPanel.setVisibility(View.VISIBLE);
                }
            } else if (v == closeFontButton) {
                if (fontPanel.getVisibility() == View.VISIBLE) {
                    fontPanel.setVisibility(View.GONE);
                }

            } else if (v == colorButton) {
                hideAllViews(null);
                showColorPicker();
            } else if (v == effectsButton) {
                // The effects button toggles colorPanel, which holds the texture thumbnails rather
                // than plain colors.
                hideAllViews(colorPanel);
                if (colorPanel.getVisibility() == View.VISIBLE) {
                    colorPanel.setVisibility(View.GONE);
                } else {
                    colorPanel.setVisibility(View.VISIBLE);
                }
            } else if (v == closeColorButton) {
                if (colorPanel.getVisibility() == View.VISIBLE) {
                    colorPanel.setVisibility(View.GONE);
                }

            } else if (v == styleButton) {
                hideAllViews(null);
                showStylePicker();

            }

        }
    };
    /**
     * Seeds the color picker the first time it opens. Each confirmed pick replaces it, so the
     * picker reopens on the last chosen color.
     */
    private int textColor = 0x80FFA86F;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityInitializer.init(this);
        setContentView(R.layout.activity_text);
        setupActivity(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // The "status_path" extra is used as the initial preview text. It is not read as a file.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("status_path")) {
                statusPath = getIntent().getExtras().getString("status_path");
            }
        }
        initImageLoader();
        doneButton = findViewById(R.id.done_text_button);
        doneButton.setOnClickListener(clickListener);


        previewContainer = findViewById(R.id.preview_container_layout);
        previewText = findViewById(R.id.preview_text);
        // Only preset text gets the AppUtils typeface. Otherwise the preview keeps the typeface
        // from the layout.
        if (statusPath != null && statusPath.length() != 0) {
            previewText.setText(statusPath);
            previewText.setTypeface(AppUtils.getTypeface(getActivity()));
        }
        editButton = findViewById(R.id.edit_button);
        fontButton = findViewById(R.id.font_button);
        colorButton = findViewById(R.id.color_button);
        effectsButton = findViewById(R.id.effects_button);
        styleButton = findViewById(R.id.style_button);
        editButton.setOnClickListener(clickListener);
        fontButton.setOnClickListener(clickListener);
        colorButton.setOnClickListener(clickListener);
        effectsButton.setOnClickListener(clickListener);
        styleButton.setOnClickListener(clickListener);
        try {
            fontNames.clear();
            // list returns names relative to Fonts, which is why applyFontFromTag adds the
            // "Fonts/" prefix. On IOException the font list stays empty.
            String[] names = getAssets().list("Fonts");
            if (names != null) {
                Collections.addAll(fontNames, names);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeFontButton = findViewById(R.id.close_font_button);
        closeFontButton.setOnClickListener(clickListener);
        fontPanel = findViewById(R.id.font_panel_layout);
        fontPanel.setVisibility(View.GONE);
        fontRecycler = findViewById(R.id.font_recycler);
        fontRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        fontAdapter = new FontListAdapter(getActivity());
        fontRecycler.setAdapter(fontAdapter);
        // The position is ignored. The font is taken from the clicked item view's tag, which must
        // be a file name under Fonts.
        fontAdapter.setListener((position, view) -> applyFontFromTag(position, view));
        fontAdapter.setFontNames(fontNames);
        closeColorButton = findViewById(R.id.close_color_button);
        closeColorButton.setOnClickListener(clickListener);
        colorPanel = findViewById(R.id.color_panel_layout);
        colorPanel.setVisibility(View.GONE);
        colorRecycler = findViewById(R.id.color_recycler);
        colorRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // initImageLoader must run before this line because the adapter receives imageLoader when
        // it is built. If getInstance threw, a null loader is passed in.
        textureAdapter = new ThumbnailGridAdapter(imageLoader);
        colorRecycler.setAdapter(textureAdapter);
        textureAdapter.setOnItemClickListener((position, view) -> onTextureSelected(position, view));
        // Must come after the adapter is created, since loadTextures ends by calling setItems on
        // it.
        loadTextures();
        SeekBar seekbarTextSize = findViewById(R.id.seekbar_text_size);
        seekbarTextSize.setOnSeekBarChangeListener(sizeChangeListener);
        // The input dialog opens on every launch. It is prefilled with the preset text, or with a
        // default string when no extra was given.
        if (statusPath != null && statusPath.length() != 0) {
            showTextInputDialog(statusPath);
        } else {
            showTextInputDialog(getString(R.string.st_120));
        }
        initAds();
        loadBanner();
    }

    /**
     * A null or empty tag is ignored. If the font cannot be created, the exception is printed and
     * the preview keeps its current typeface.
     */
    private void applyFontFromTag(int position, View view) {

        final String fontAsset = (String) view.getTag();
        if (fontAsset != null && fontAsset.length() != 0) {
            try {
                Typeface type = Typeface.createFromAsset(getActivity().getAssets(),
                        "Fonts/" + fontAsset);
                previewText.setTypeface(type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The tag holds the texture URI that the image loader fetches asynchronously.
     */
    private void onTextureSelected(int position, View view) {
        final String texturePath = (String) view.getTag();
        if (texturePath != null && texturePath.length() != 0) {
            loadTexture(texturePath);
        }
    }

    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Creates one progress view lazily and reuses it for every load. Hiding is skipped if nothing
     * was ever shown.
     */
    private void setLoading(final boolean loading) {
        try {
            if (loading) {
                if (progressView == null) {
                    progressView = new ProgressDialogThread(getActivity());
                }
                progressView.run();
            } else {
                if (progressView != null) {
                    progressView.dismiss();
                }
            }
        } catch (Exception e) {
            try {
                Logger.error(e);
            } catch (Exception e2) {
                Logger.error(e2);
            }
        }
    }

    /**
     * Sizes the buffer from available(), fills it with one read call and decodes it with the
     * charset named by a string resource. Returns null on IOException, which callers check for.
     */
    public String readAssetText(String fileName) {
        try {
            InputStream input = getActivity().getAssets().open(fileName);
            final int size = input.available();
            byte[] buffer = new byte[size];
            input.read(buffer);
            input.close();
            return new String(buffer, getString(R.string.st_23));
        } catch (IOException ex) {

            ex.printStackTrace();
        }
        return null;
    }

    private void loadTextures() {
        // The bundled asset list is added first. An empty or missing asset skips the parse.
        textureJson = readAssetText("texture.json");
        if (textureJson != null && textureJson.length() > 0) {
            Logger.debug(logTag, "response:" + textureJson);
            typeToken = new TypeToken<ArrayList<String>>() {
            }.getType();
            ArrayList<String> textureArrayList = new Gson().fromJson(textureJson, typeToken);
            if (textureArrayList != null && !textureArrayList.isEmpty()) {
                Logger.debug(logTag, "textureArrayList:" + textureArrayList.size());
                textureNames.addAll(textureArrayList);
            }
        }
        // The second source is the string stored under "meta_data", with "" as its default. Empty
        // means no metadata, and then only the bundled textures are listed.
        textureJson = AppUtils.getString(getActivity(), "meta_data", "");
        if (textureJson != null && textureJson.length() > 0) {
            Logger.debug(logTag, "response:" + textureJson);
            typeToken = new TypeToken<MetaDataCategory>() {
            }.getType();
            metaData = new Gson().fromJson(textureJson, typeToken);
            if (metaData != null && metaData.textureDatas != null && !metaData.textureDatas.isEmpty()) {
                Logger.debug(logTag, "textureArrayList:" + metaData.textureDatas.size());
                textureNames.addAll(metaData.textureDatas);
            }
        }
        // Runs even when both sources were empty, which gives the adapter an empty list.
        textureAdapter.setItems(textureNames);
    }

    private void loadTexture(String path) {
        Logger.debug(logTag, "file_path:" + path);
        // The spinner is shown when loading starts and is hidden on failure, cancellation or
        // completion. Only a completed load changes the text.
        imageLoader.loadImage(path, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                Logger.debug(logTag, "onLoadingStarted");
                setLoading(true);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Logger.debug(logTag, "onLoadingFailed");
                setLoading(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Logger.debug(logTag, "Image Loaded");
                setLoading(false);
                applyTextureShader(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Logger.debug(logTag, "onLoadingCancelled");
                setLoading(false);
            }
        });
    }

    private void applyTextureShader(Bitmap bitmap) {
        if (bitmap != null) {
            try {
                // With REPEAT in both directions the bitmap tiles across the glyphs. The paint
                // holds a single shader, so this replaces any color gradient set earlier.
                BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                previewText.getPaint().setShader(shader);
                previewText.invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Fills the text with the chosen color through a two-stop gradient shader
    public void applyGradient(int color) {
        try {
            // The span follows textSize. With the default 26, the gradient runs from y 39 to y 52.
            // Both stops are the same color, and CLAMP extends it past the span, so the fill is
            // one solid color.
            float startY = (float) (textSize * 1.5);
            float endY = textSize * 2;
            TextPaint textPaint = previewText.getPaint();
            LinearGradient linearGradient = new LinearGradient(0, startY, 0, endY,
                    new int[]{color, color}, new float[]{0, 1}, Shader.TileMode.CLAMP);
            textPaint.setShader(linearGradient);
            // Stroke width only changes output when the paint draws strokes.
            textPaint.setStrokeWidth(5f);
            previewText.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void showTextInputDialog(final String text) {
        try {
            // Closes any dialog still held in the shared field so that only one dialog is showing
            // at a time.
            dismissCurrentDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.st_153);
            // Non-cancelable, so only the two buttons close it. append leaves the cursor after the
            // prefilled text.
            builder.setCancelable(false);
            View v = getLayoutInflater().inflate(R.layout.dialog_add_text, null);
            builder.setView(v);
            final EditText editText = v.findViewById(R.id.text_edit);
            editText.append(text);
            // Confirming copies the edited text into the preview. Cancelling closes the dialog and
            // leaves the preview unchanged.
            builder.setPositiveButton(R.string.st_54, (dialog, which) -> onTextEdited(editText, dialog, which));
            builder.setNegativeButton(R.string.st_12, (dialog, which) -> dismissDialogOnly(dialog, which));
            dialog = builder.create();
            dialog.show();
            // getButton returns the buttons only once the dialog has been shown, so the colors are
            // set after show.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources()
                    .getColor(R.color.little_blue));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources()
                    .getColor(R.color.title_text_color));
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Any text is accepted, including an empty string. The which argument is unused.
     */
    private void onTextEdited(EditText editText, DialogInterface dialog, int which) {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
            try {
                final String text = editText.getText().toString();
                previewText.setText(text);
            } catch (Exception e) {
                Logger.error(e);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private static void dismissDialogOnly(DialogInterface dialog, int which) {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the open panel first, checking the font panel before the texture panel. Only
        // when neither panel is visible does it leave with RESULT_CANCELED.
        if (fontPanel.getVisibility() == View.VISIBLE) {
            fontPanel.setVisibility(View.GONE);
        } else if (colorPanel.getVisibility() == View.VISIBLE) {
            colorPanel.setVisibility(View.GONE);
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }

    }

    private void showColorPicker() {
        try {
            ColorPickerBuilder
                    .with(getActivity())
                    .setTitle(R.string.st_157)
                    .initialColor(textColor)
                    .wheelType(PickerStyle.Shape.FLOWER)

                    .density(10)
                    .setOnColorSelectedListener((selectedColor) -> noOp(selectedColor))
                    .setPositiveButton(
                            R.string.st_54,
                            (dialog, selectedColor, allColors) -> onColorSelected(dialog, selectedColor, allColors))


                    .setNegativeButton(
                            R.string.st_12,
                            (dialog, which) -> dismissDialog(dialog, which)).build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void noOp(int selectedColor) {
    }

    /**
     * Stores the pick so the picker reopens on it, then applies it as a gradient shader, which
     * replaces any texture shader on the text.
     */
    private void onColorSelected(DialogInterface dialog, int selectedColor, Integer[] allColors) {
        dialog.dismiss();
        textColor = selectedColor;
        Logger.debug("check", "in textcolor text" + textColor);
        try {
            applyGradient(textColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Dismisses the dialog only if it is showing, then cancels it and clears the field so the next
     * dialog takes its place.
     */
    private void dismissCurrentDialog() {
        try {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog.cancel();
                dialog = null;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void showStylePicker() {
        try {
            dismissCurrentDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.st__24);
            // Unlike the input dialog, this one can be dismissed without a choice, and the style
            // then stays as it is.
            builder.setCancelable(true);
            builder.setItems(R.array.text_styles, (dialog, which) -> onStyleSelected(dialog, which));
            dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            Logger.error(e);
        }


    }

    /**
     * Maps the item index to a style: 1 is bold, 2 italic and 3 bold-italic. Index 0, or any other
     * index, resets to normal by creating a plain typeface from the current one.
     */
    private void onStyleSelected(DialogInterface dialog, int which) {
        if (which == 3) {
            previewText.setTypeface(previewText.getTypeface(), Typeface.BOLD_ITALIC);
            previewText.invalidate();
        } else if (which == 2) {
            previewText.setTypeface(previewText.getTypeface(), Typeface.ITALIC);
            previewText.invalidate();
        } else if (which == 1) {
            previewText.setTypeface(previewText.getTypeface(), Typeface.BOLD);
            previewText.invalidate();
        } else {
            previewText.setTypeface(Typeface.create(previewText.getTypeface(), Typeface.NORMAL));
            previewText.invalidate();
        }
    }

    // Renders the preview container into a PNG file and returns its path
    private String saveTextImage() {
        // Lays the container out at the origin with its measured size, so the drawing cache
        // captures it at that size.
        previewContainer.setDrawingCacheEnabled(true);
        previewContainer.layout(0, 0, previewContainer.getMeasuredWidth(), previewContainer.getMeasuredHeight());
        Bitmap bitmap = previewContainer.getDrawingCache(true);
        try {
            FileOutputStream out = new FileOutputStream(textFile);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            Logger.error(e);
        }
        AppUtils.scanFile(getActivity(), textFile);
        Logger.debug(logTag, "text_path:" + textFile.getAbsolutePath());
        return textFile.getAbsolutePath();
    }

    /**
     * A non-null view keeps that panel as it is and closes the other one. Null closes both.
     */
    public void hideAllViews(View view) {
        if (view != null) {
            if (view != fontPanel && fontPanel.getVisibility() == View.VISIBLE) {
                fontPanel.setVisibility(View.GONE);
            }
            if (view != colorPanel && colorPanel.getVisibility() == View.VISIBLE) {
                colorPanel.setVisibility(View.GONE);
            }
        } else {
            if (fontPanel.getVisibility() == View.VISIBLE) {
                fontPanel.setVisibility(View.GONE);
            }
            if (colorPanel.getVisibility() == View.VISIBLE) {
                colorPanel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clears the lists and adapters and detaches both recyclers. Exceptions are only printed,
        // so super.onDestroy still runs.
        try {
            textureJson = null;
            typeToken = null;
            metaData = null;
            fontNames.clear();
            fontAdapter.clear();
            fontRecycler.removeAllViewsInLayout();
            fontRecycler.setAdapter(null);
            textureNames.clear();
            textureAdapter.clearItems();
            colorRecycler.removeAllViewsInLayout();
            colorRecycler.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }


}
