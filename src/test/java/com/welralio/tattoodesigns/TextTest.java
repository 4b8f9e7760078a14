/*
 * Drives TextActivity under Robolectric the way the editor launches it, with is_select set. Each
 * test builds the activity after TestSupport.setUp(), then acts through its buttons, dialogs and
 * panel lists, idling the main looper after each click. The tests check the preview TextView's
 * text, typeface, paint shader and size, or the result the screen returns. Starting the screen
 * opens the text input dialog, so ShadowDialog's latest dialog is where the tests type. One test
 * skips setUp to run without granted permissions, and one fetches a texture from a StubServer.
 */
package com.welralio.tattoodesigns;

import static com.welralio.tattoodesigns.TestSupport.idle;
import static com.welralio.tattoodesigns.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.LinearGradient;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.welralio.tattoodesigns.utils.AppConstants;
import com.welralio.tattoodesigns.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The text screen, started as the editor starts it (extras of the Text and Status text buttons). */
@RunWith(RobolectricTestRunner.class)
public class TextTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private TextActivity start(Intent intent) {
        // setUp runs before the build so the permissions are already granted when the activity
        // starts.
        TestSupport.setUp();
        TextActivity activity = Robolectric.buildActivity(TextActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private Intent fromEditor() {
        return new Intent(context, TextActivity.class).putExtra("is_select", true);
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static TextView preview(Activity activity) {
        return activity.findViewById(R.id.preview_text);
    }

    /** Opens a panel and returns its list, laid out so that its rows can be tapped. */
    private static RecyclerView openPanel(Activity activity, int button, int list) {
        click(activity.findViewById(button));
        RecyclerView recycler = activity.findViewById(list);
        // Measuring 1000 px wide and up to 200 px tall, then laying out by hand, makes the list
        // create its child rows; without it, getChildAt has nothing to return.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        recycler.layout(0, 0, 1000, recycler.getMeasuredHeight());
        return recycler;
    }

    private static void setText(String text) {
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.text_edit)).setText(text);
        // Pressing OK applies the field's text to the preview.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void inputDialogSetsThePreviewText() {
        TextActivity activity = start(fromEditor());
        // The input dialog is already open after start, filled with the default st_120 text.
        EditText edit = latestDialog().findViewById(R.id.text_edit);
        assertEquals(context.getString(R.string.st_120), edit.getText().toString());
        setText("Forever");
        assertEquals("Forever", preview(activity).getText().toString());
        click(activity.findViewById(R.id.edit_button));
        // Reopening the dialog with the edit button shows the current preview text, not the
        // default.
        assertEquals("Forever", ((EditText) latestDialog().findViewById(R.id.text_edit)).getText().toString());
    }

    @Test
    public void fontListChangesTheTypeface() {
        TextActivity activity = start(fromEditor());
        RecyclerView fonts = openPanel(activity, R.id.font_button, R.id.font_recycler);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.font_panel_layout).getVisibility());
        assertEquals(2, fonts.getAdapter().getItemCount());
        Typeface before = preview(activity).getTypeface();
        click(fonts.getChildAt(1));
        // assertNotSame compares references, so tapping the second row must set a different
        // Typeface instance.
        assertNotSame(before, preview(activity).getTypeface());
    }

    @Test
    public void colourPickerColoursTheText() {
        TextActivity activity = start(fromEditor());
        assertNull(preview(activity).getPaint().getShader());
        click(activity.findViewById(R.id.color_button));
        // Accepting the colour dialog as it opens must replace the missing shader with a
        // LinearGradient on the text paint.
        click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(preview(activity).getPaint().getShader() instanceof LinearGradient);
    }

    @Test
    public void textureFromAssetsAndMetaDataFillsTheText() throws Exception {
        try (StubServer server = new StubServer()) {
            // The meta data lists one texture URL on the stub server. It is stored before start so
            // the panel can read it when it fills its list.
            AppUtils.putString(context, "meta_data", "{\"texture\":[\"" + server.baseUrl() + "/files/texture/dots.png\"]}");
            TextActivity activity = start(fromEditor());
            RecyclerView textures = openPanel(activity, R.id.effects_button, R.id.color_recycler);
            assertEquals(4, textures.getAdapter().getItemCount());
            // With one URL in the meta data the list holds four rows; the last one, index 3, is
            // tapped.
            click(textures.getChildAt(3));
            // The texture arrives on another thread, so waitFor polls until the paint holds a
            // BitmapShader.
            waitFor(() -> preview(activity).getPaint().getShader() instanceof BitmapShader);
        }
    }

    @Test
    public void styleListMakesTheTextBoldItalicAndNormalAgain() {
        TextActivity activity = start(fromEditor());
        click(activity.findViewById(R.id.style_button));
        AlertDialog styles = latestDialog();
        assertEquals(4, styles.getListView().getAdapter().getCount());
        // Position 3 of the four style entries must give BOLD_ITALIC, and position 0 below gives
        // NORMAL; the view argument may be null.
        styles.getListView().performItemClick(null, 3, 3);
        idle();
        assertEquals(Typeface.BOLD_ITALIC, preview(activity).getTypeface().getStyle());
        click(activity.findViewById(R.id.style_button));
        latestDialog().getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(Typeface.NORMAL, preview(activity).getTypeface().getStyle());
    }

    @Test
    public void seekBarSetsTheSizeInSp() {
        TextActivity activity = start(fromEditor());
        ((SeekBar) activity.findViewById(R.id.seekbar_text_size)).setProgress(40);
        // Progress 40 must become a 40 sp size, converted to pixels with the display metrics; the
        // 0.01 tolerance allows for float rounding.
        float expected = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, context.getResources().getDisplayMetrics());
        assertEquals(expected, preview(activity).getTextSize(), 0.01);
    }

    /** Done returns text_path, a PNG of the preview; an empty text (OK on an empty field) clears the preview first. */
    private void assertDoneWritesPng(String text) {
        TextActivity activity = start(fromEditor());
        setText(text);
        assertEquals(text, preview(activity).getText().toString());
        click(activity.findViewById(R.id.done_text_button));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String path = shadowOf(activity).getResultIntent().getStringExtra("text_path");
        // The PNG is always Text_1.png in the files folder, and its size must equal the preview
        // container's laid-out size.
        assertEquals(new File(activity.getFilesDir(), "Text_1.png").getAbsolutePath(), path);
        View container = activity.findViewById(R.id.preview_container_layout);
        Bitmap png = BitmapFactory.decodeFile(path);
        assertEquals(container.getWidth(), png.getWidth());
        assertEquals(container.getHeight(), png.getHeight());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyTextClearsThePreviewAndStillSaves() {
        // An empty string means OK is pressed on an empty field, and the save must still succeed.
        assertDoneWritesPng("");
    }

    @Test
    public void withoutPermissionAClickOnlyAsksForIt() {
        // This activity is built without start(), so setUp never grants the permissions and it
        // runs without them.
        TextActivity activity = Robolectric.buildActivity(TextActivity.class, fromEditor()).setup().get();
        idle();
        AlertDialog first = latestDialog();
        first.dismiss();
        click(activity.findViewById(R.id.style_button));
        // No new dialog appears: the latest is still the dismissed first one, and a permission
        // request with PERMISSION_TEXT_SCREEN is made instead.
        assertSame(first, latestDialog());
        assertEquals(AppConstants.PERMISSION_TEXT_SCREEN, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void backClosesAnOpenPanelBeforeLeaving() {
        TextActivity activity = start(fromEditor());
        click(activity.findViewById(R.id.effects_button));
        // The first back only hides the open effects panel; the second one cancels and finishes.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.color_panel_layout).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
