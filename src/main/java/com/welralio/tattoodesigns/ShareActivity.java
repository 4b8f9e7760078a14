/*
 * Lets CropActivity.openWithImage set the layout and supply the saved image's path. It then loads
 * that file as PNG into the preview and connects the share and done buttons to it.
 */
package com.welralio.tattoodesigns;

import android.os.Bundle;
import android.widget.ImageView;

import com.welralio.tattoodesigns.utils.BitmapFileLoader;

/**
 * Shows the picture the editor saved (image_uri) and shares it. Done returns RESULT_OK, after
 * which the editor closes too; back returns to the editor.
 */
public class ShareActivity extends LocalBaseActivity {

    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imagePath = CropActivity.openWithImage(this, R.layout.activity_share);
        // With a null path the method stops early: no bitmap is loaded and neither button gets a
        // listener.
        if (imagePath == null) {
            return;
        }
        ((ImageView) findViewById(R.id.share_image)).setImageBitmap(BitmapFileLoader.getInstance().load(this, imagePath, "png"));
        // Both listeners capture imagePath, which is set only once in onCreate.
        findViewById(R.id.share_button).setOnClickListener(v -> shareImage(this, imagePath));
        findViewById(R.id.share_done).setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
    }
}
