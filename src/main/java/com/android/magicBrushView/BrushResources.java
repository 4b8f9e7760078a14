/*
 * Builds a fixed list of twenty asset paths, eight from the brush_w_ series and then twelve from
 * the brush_ series. Each brush is decoded on its first request and then cached by its list
 * position. init must run before getBrush, because getBrush looks up its path in the list that
 * init fills.
 */
package com.android.magicBrushView;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import com.welralio.tattoodesigns.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The editor's twenty magic brushes, in the order of the thumbnails that MainActivity.loadBrushAssets lists, so
 * a thumbnail's list position picks its brush. Each brush stamps its own asset image; a brush is decoded once.
 */
public class BrushResources {
    /**
     * Filled by init and indexed by brush position; it is empty until init runs.
     */
    private final ArrayList<String> brushPaths = new ArrayList<>();
    /**
     * Decoded brushes keyed by position. A read failure is not stored, so the next request for
     * that position tries the asset again.
     */
    private final SparseArray<MagicBrushRes> loadedBrushes = new SparseArray<>();

    public BrushResources(Context context) {
    }

    /**
     * Lists the brushes' assets and returns this provider.
     */
    public BrushResources init(Context context) {
        // Clearing first means a repeated init still yields exactly twenty entries instead of
        // appending duplicates.
        brushPaths.clear();
        // Positions 0 to 7 are brush_w_a through brush_w_h.
        for (char letter = 'a'; letter <= 'h'; letter++) {
            brushPaths.add("MagicBrush/brush_w_" + letter + ".png");
        }
        // Positions 8 to 19 are brush_a through brush_l; for example, position 10 is brush_c.
        for (char letter = 'a'; letter <= 'l'; letter++) {
            brushPaths.add("MagicBrush/brush_" + letter + ".png");
        }
        return this;
    }

    /**
     * Returns the brush at this list position, or null when its asset can't be read.
     */
    public MagicBrushRes getBrush(Context context, int index) {
        MagicBrushRes brush = loadedBrushes.get(index);
        if (brush == null) {
            // The index must be between 0 and 19 and init must have run, since ArrayList.get
            // throws for a position it does not hold.
            try (InputStream asset = context.getAssets().open(brushPaths.get(index))) {
                // Each brush holds a single image, so every stamp of it looks the same.
                brush = new MagicBrushRes(Collections.singletonList(BitmapFactory.decodeStream(asset)));
                loadedBrushes.put(index, brush);
            } catch (IOException e) {
                Logger.error(e);
            }
        }
        return brush;
    }
}
