/*
 * Opens the editor (MainActivity) on a blank 60×60 PNG. Its meta data is read from
 * stubs/server/data/meta.json, with {base} replaced by the stub's URL so every category link
 * points at the stub. Each picker is opened with its editor button and polled until its grid shows
 * the expected count and a laid-out first row; items are then tapped, and the effect is checked on
 * the layers container, the background view or the editor frame's foreground. Several tests close
 * the StubServer before their last checks, so those checks see only cached or already loaded data.
 * DatabaseHelper shows what was cached under each category id.
 */
package com.welralio.tattoodesigns;

import static com.welralio.tattoodesigns.TestSupport.idle;
import static com.welralio.tattoodesigns.TestSupport.offline;
import static com.welralio.tattoodesigns.TestSupport.waitFor;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.welralio.tattoodesigns.ai.DatabaseHelper;
import com.welralio.tattoodesigns.colorwheel.ColorWheel;
import com.welralio.tattoodesigns.dialogs.LayerColorDialog;
import com.welralio.tattoodesigns.layers.StickerView;
import com.welralio.tattoodesigns.utils.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The layer pickers of the editor (tattoos, stickers, backgrounds, borders), the layers they add and the colour
 * button, started from the editor's own buttons against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LayersEditorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by startEditor, and later compared with the background picker's first item.
     */
    private File photo;

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    private MainActivity startEditor(String baseUrl) throws Exception {
        // The base URL and meta data are stored before the editor is built, because the editor
        // reads them when it starts.
        AppUtils.putString(app, "api_base_url", baseUrl);
        AppUtils.putString(app, "meta_data", Files.readString(Path.of("stubs/server/data/meta.json")).replace("{base}", baseUrl));
        photo = new File(app.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A fully transparent 60×60 picture, written as a real PNG so it decodes.
            Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The photo serves as both the image path and the crop path.
        Intent intent = new Intent(app, MainActivity.class).putExtra("image_path", photo.getPath()).putExtra("crop_path", photo.getPath());
        MainActivity editor = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return editor;
    }

    /** Taps the editor's button and waits until the picker's grid shows count items. */
    private static RecyclerView openPicker(MainActivity editor, int button, int grid, int count) throws InterruptedException {
        editor.findViewById(button).performClick();
        // The grid may not exist yet and fills asynchronously. All three conditions must hold
        // before item() can read position 0 without getting null.
        waitFor(() -> {
            RecyclerView view = editor.findViewById(grid);
            return view != null && view.getAdapter().getItemCount() == count && view.findViewHolderForAdapterPosition(0) != null;
        });
        return editor.findViewById(grid);
    }

    private static View item(RecyclerView grid, int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static ViewGroup layers(MainActivity editor) {
        return editor.findViewById(R.id.layout_layers);
    }

    @Test
    public void tattooCategoriesComeFromMetaDataTheServerListIsCachedAndATapAddsALayer() throws Exception {
        MainActivity editor;
        try (StubServer server = new StubServer()) {
            editor = startEditor(server.baseUrl());
            RecyclerView grid = openPicker(editor, R.id.tv_tattoo, R.id.gridView, 3);
            RecyclerView categories = editor.findViewById(R.id.recycler);
            // The tattoo categories, two of them, come from the meta data and not from the server.
            assertEquals(2, categories.getAdapter().getItemCount());
            // Loading the first category caches its three server paths under id 201.
            assertEquals(3, new DatabaseHelper(app).getPaths("201").size());
            // Each item's tag holds the picture's URL, which starts at the stub's folder for that
            // category.
            assertTrue(((String) item(grid, 0).getTag()).startsWith(server.baseUrl() + "/files/tattoos/201/"));
            // the second category (Tribal) holds two
            categories.findViewHolderForAdapterPosition(1).itemView.performClick();
            waitFor(() -> grid.getAdapter().getItemCount() == 2);
            item(grid, 0).performClick();
            waitFor(() -> layers(editor).getChildCount() == 1);
            assertTrue(layers(editor).getChildAt(0) instanceof StickerView);
            // Tapping an item closes the picker, so its grid leaves the view hierarchy.
            assertNull(editor.findViewById(R.id.gridView));
        }
        // the server is gone: a later open reads the cache
        openPicker(editor, R.id.tv_tattoo, R.id.gridView, 3);
    }

    @Test
    public void aStickerTapAddsAStickerLayer() throws Exception {
        try (StubServer server = new StubServer()) {
            MainActivity editor = startEditor(server.baseUrl());
            RecyclerView grid = openPicker(editor, R.id.tv_sticker, R.id.sticker_grid, 3);
            // The sticker list is cached as well, under category id 101.
            assertEquals(3, new DatabaseHelper(app).getPaths("101").size());
            item(grid, 0).performClick();
            waitFor(() -> layers(editor).getChildCount() == 1);
        }
    }

    /** The closed panel's empty container neither covers the editor nor takes its touches. */
    @Test
    public void afterAPanelClosesTheEditorShowsAndATapReachesSave() throws Exception {
        MainActivity editor;
        try (StubServer server = new StubServer()) {
            editor = startEditor(server.baseUrl());
            item(openPicker(editor, R.id.tv_sticker, R.id.sticker_grid, 3), 0).performClick();
            waitFor(() -> layers(editor).getChildCount() == 1);
        }
        View window = editor.getWindow().getDecorView();
        // Draws the whole window into a bitmap. A panel left covering the editor would show up as
        // a single flat colour.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        assertTrue("not one flat colour", Arrays.stream(ToolsTest.pixels(shot)).distinct().count() > 1);
        View save = editor.findViewById(R.id.iv_save);
        int[] at = new int[2];
        save.getLocationInWindow(at);
        // The touch uses window coordinates and is dispatched to the decor view, so any leftover
        // view covering the editor would take it before the save button does.
        touch(window, at[0] + save.getWidth() / 2f, at[1] + save.getHeight() / 2f);
        EditorMainTest.saved(editor);
    }

    @Test
    public void backgroundsListThePhotoAndTheServersImagesAndATapPutsOneBehindThePhoto() throws Exception {
        try (StubServer server = new StubServer()) {
            MainActivity editor = startEditor(server.baseUrl());
            RecyclerView grid = openPicker(editor, R.id.tv_background, R.id.image_grid, 3);
            // The background picker hides its category list.
            assertEquals(View.GONE, editor.findViewById(R.id.category_list).getVisibility());
            assertEquals("file:///" + photo.getPath(), item(grid, 0).getTag());
            item(grid, 1).performClick();
            ImageView overlay = editor.findViewById(R.id.iv_background);
            waitFor(() -> overlay.getDrawable() != null);
            // The set bitmap is 48 pixels wide, not the photo's 60, so the tapped server image was
            // used.
            assertEquals(48, ((BitmapDrawable) overlay.getDrawable()).getBitmap().getWidth());
        }
    }

    @Test
    public void bordersListTheBlankBorderAndTheServersAndATapSetsTheBorder() throws Exception {
        try (StubServer server = new StubServer()) {
            MainActivity editor = startEditor(server.baseUrl());
            RecyclerView grid = openPicker(editor, R.id.tv_border, R.id.stickers_grid, 3);
            // The first border item is the blank border from the app's assets.
            assertEquals("assets://border_00.png", item(grid, 0).getTag());
            item(grid, 1).performClick();
            FrameLayout frame = editor.findViewById(R.id.frame_editor);
            // A chosen border is shown as the editor frame's foreground drawable.
            waitFor(() -> frame.getForeground() != null);
        }
    }

    @Test
    public void aLayersColourHandleTintsItThroughTheDialogAndItsDeleteHandleRemovesIt() throws Exception {
        MainActivity editor;
        try (StubServer server = new StubServer()) {
            editor = startEditor(server.baseUrl());
            item(openPicker(editor, R.id.tv_sticker, R.id.sticker_grid, 3), 0).performClick();
            waitFor(() -> layers(editor).getChildCount() == 1);
        }
        // the new layer is selected, its picture centred at half the container's size, the handles at its corners
        StickerView layer = (StickerView) layers(editor).getChildAt(0);
        // The picture is fitted into half the container. For a 400×400 layer and a 100×100 bitmap,
        // scale = min(200/100, 200/100) = 2.
        float scale = Math.min(layer.getWidth() / 2f / layer.getBitmap().getWidth(), layer.getHeight() / 2f / layer.getBitmap().getHeight());
        // Centres the scaled picture. With the numbers above, left = (400 − 200) / 2 = 100 and top
        // = 100.
        float left = (layer.getWidth() - layer.getBitmap().getWidth() * scale) / 2, top = (layer.getHeight() - layer.getBitmap().getHeight() * scale) / 2;
        // Tapping the top-right corner, (300, 100) in the example, hits the colour handle, which
        // opens LayerColorDialog.
        touch(layers(editor), left + layer.getBitmap().getWidth() * scale, top);
        LayerColorDialog dialog = (LayerColorDialog) ShadowDialog.getLatestDialog();
        // The dialog's first seek bar is moved to 200, and that value shows up below as the
        // layer's red.
        LayersTest.find(dialog.getWindow().getDecorView(), SeekBar.class).get(0).setProgress(200);
        LayersTest.find(dialog.getWindow().getDecorView(), Button.class).stream()
                .filter(button -> editor.getString(R.string.st_54).contentEquals(button.getText())).findFirst().get().performClick();
        idle();
        assertEquals(200, layer.getLayerRed());
        // The top-left corner, (100, 100) in the example, is the delete handle, which removes the
        // layer.
        touch(layers(editor), left, top);
        assertEquals(0, layers(editor).getChildCount());
    }

    private static void touch(View container, float x, float y) {
        // A down followed by an up at the same point forms a tap. Both events use time 0 and no
        // meta state.
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void theColourButtonsChoiceIsKeptForTheNextPicker() throws Exception {
        // No StubServer runs here; the colour picker needs no network.
        MainActivity editor = startEditor("http://127.0.0.1:9");
        editor.findViewById(R.id.tv_color).performClick();
        idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ColorWheel wheel = LayersTest.find(picker.getWindow().getDecorView(), ColorWheel.class).get(0);
        assertTrue(wheel.getWidth() > 0);
        // A touch at the wheel's right edge, at half its height, picks the colour the later check
        // expects, Color.RED.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, wheel.getWidth() - 1, wheel.getHeight() / 2f, 0));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the choice closes the dialog.
        assertFalse(picker.isShowing());
        editor.findViewById(R.id.tv_color).performClick();
        AlertDialog next = (AlertDialog) ShadowDialog.getLatestDialog();
        // The next colour dialog opens on the colour chosen before.
        assertEquals(Color.RED, LayersTest.find(next.getWindow().getDecorView(), ColorWheel.class).get(0).getSelectedColor());
    }

    @Test
    public void offlineWithNothingCachedEachPickerAlertsAndAsksNothing() throws Exception {
        MainActivity editor = startEditor("http://127.0.0.1:9");
        offline(app);
        // Each picker's button is paired with the offline message that this picker shows.
        int[][] pickers = {{R.id.tv_tattoo, R.string.msg_internet_connection_error}, {R.id.tv_sticker, R.string.no_internet_message},
                {R.id.tv_background, R.string.internet_required}, {R.id.tv_border, R.string.alert_message_internet_error}};
        for (int[] picker : pickers) {
            editor.findViewById(picker[0]).performClick();
            // The alert may appear after background work, so the test polls for a showing
            // AlertDialog with the expected text.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                    && app.getString(picker[1]).contentEquals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()));
            ShadowDialog.getLatestDialog().dismiss();
            // Dismissing the alert and pressing back returns the editor to its plain state before
            // the next picker is tried.
            editor.onBackPressed();
            idle();
        }
        // Nothing was fetched, so nothing was cached for the first tattoo category.
        assertTrue(new DatabaseHelper(app).getPaths("201").isEmpty());
    }

    /**
     * After a loaded category, one that can't be had (its request fails once the server is gone, or the device is
     * offline) shows an empty grid, not the loaded one's pictures, and nothing is cached under its id.
     */
    @Test
    public void aCategoryThatCannotBeFetchedAfterALoadedOneShowsAndCachesNothing() throws Exception {
        // Each row holds the picker's button, its grid, its category list and the id of its second
        // category.
        int[][] pickers = {{R.id.tv_tattoo, R.id.gridView, R.id.recycler, 202}, {R.id.tv_sticker, R.id.sticker_grid, R.id.category_grid, 102},
                {R.id.tv_background, R.id.image_grid, R.id.category_list, 402}, {R.id.tv_border, R.id.stickers_grid, R.id.category_list, 502}};
        MainActivity editor = startEditor("http://127.0.0.1:9");
        // backgrounds and borders get a second category too
        AppUtils.putString(app, "meta_data", AppUtils.getString(app, "meta_data", "")
                .replace("\"backgrounds/\"}", "\"backgrounds/\"},{\"category_id\":\"402\",\"category_name\":\"More\",\"dir_path\":\"backgrounds/\"}")
                .replace("\"borders/\"}", "\"borders/\"},{\"category_id\":\"502\",\"category_name\":\"More\",\"dir_path\":\"borders/\"}"));
        for (int[] picker : pickers) {
            RecyclerView grid;
            // The server lives only for the first category's load and is closed before the second
            // category is tapped, so that request fails.
            try (StubServer server = new StubServer()) {
                AppUtils.putString(app, "api_base_url", server.baseUrl());
                grid = openPicker(editor, picker[0], picker[1], 3);
            }
            item(editor.findViewById(picker[2]), 1).performClick();
            // The grid falls to 0 instead of keeping the first category's three pictures.
            waitFor(() -> grid.getAdapter().getItemCount() == 0);
            assertTrue(new DatabaseHelper(app).getPaths(String.valueOf(picker[3])).isEmpty());
            editor.onBackPressed();
            idle();
        }
        // In the second pass the device is offline. The first category still shows its three items
        // from the cache filled in the first pass, and the second category shows an empty grid.
        offline(app);
        for (int[] picker : pickers) {
            RecyclerView grid = openPicker(editor, picker[0], picker[1], 3);
            item(editor.findViewById(picker[2]), 1).performClick();
            waitFor(() -> grid.getAdapter().getItemCount() == 0);
            editor.onBackPressed();
            idle();
        }
    }
}
