/*
 * Static and stateless: a file uri returns its path without touching storage, while any other
 * scheme is streamed through the content resolver into a fresh cache file from
 * AppUtils.createImageFile.
 */
package com.welralio.tattoodesigns.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked picture's uri into a file path: a file uri gives its own path, a content uri is
 * copied into a new file of the app's cache.
 */
public class FilePathHelper {

    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            File file = AppUtils.createImageFile(context);
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which stops the loop; data is copied
                // in 8192-byte chunks.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            Logger.error(e);
            // Failure returns null, not "" as saveBitmap does, so callers must check for null.
            return null;
        }
    }
}
