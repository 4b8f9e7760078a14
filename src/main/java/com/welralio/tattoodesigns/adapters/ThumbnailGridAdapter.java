/*
 * Backs a RecyclerView grid of thumbnails, where each string in the list is an image URI loaded
 * asynchronously into its cell by the ImageLoader passed in at construction. setItems swaps in a
 * copy of the new strings and refreshes the grid, and bindItem blanks a recycled cell and shows
 * its progress bar before starting the load. The load listener hides the progress bar again on
 * completion, failure or cancellation. Taps on a cell's container go to the registered
 * OnItemClickListener along with the holder's current adapter position.
 */
package com.welralio.tattoodesigns.adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.welralio.tattoodesigns.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.welralio.tattoodesigns.utils.Logger;

import java.util.ArrayList;

public class ThumbnailGridAdapter extends RecyclerView.Adapter<ThumbnailGridAdapter.ViewHolder> {
    /**
     * This list belongs to the adapter; callers never share it, because setItems copies into it.
     */
    private ArrayList<String> items = new ArrayList<>();
    private ImageLoader imageLoader;
    private OnItemClickListener onItemClickListener;

    public ThumbnailGridAdapter(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    @Override
    public ThumbnailGridAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ThumbnailGridAdapter.ViewHolder holder, int position) {
        bindItem(holder, position);

    }

    public ThumbnailGridAdapter.ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_thumbnail_grid_item, parent, false);
        ThumbnailGridAdapter.ViewHolder vh = new ThumbnailGridAdapter.ViewHolder(view);
        return vh;
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Existing items are cleared before the copy, so the grid holds exactly the new strings in
     * their given order, duplicates included. A null argument makes addAll throw; the exception is
     * logged and the list stays empty.
     */
    public void setItems(ArrayList<String> items) {
        try {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The container is tagged with the item's URI string. Both setImageResource(0) and
     * setImageBitmap(null) are called so that a reused holder does not show the old thumbnail
     * while the new one loads. The progress bar is shown up front and is hidden by the loader
     * callback for failure, completion or cancellation, whichever arrives.
     */
    public void bindItem(final ThumbnailGridAdapter.ViewHolder holder, int position) {
        try {
            holder.container.setTag(items.get(position));

            holder.image.setImageResource(0);
            holder.image.setImageBitmap(null);

            holder.progress.setVisibility(View.VISIBLE);
            imageLoader.displayImage(items.get(position), holder.image, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    holder.progress.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    holder.progress.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    holder.progress.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    holder.progress.setVisibility(View.GONE);
                }
            });


        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * The position doubles as the item id, so the ids do not follow an item when the list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View v);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout container;
        private ImageView image;
        private ProgressBar progress;
        /**
         * The position is read when the tap happens, via getAdapterPosition, so it reflects any
         * moves since binding; during data changes it can be RecyclerView.NO_POSITION (-1).
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = getAdapterPosition();
                onItemClickListener.onItemClick(position, v);
            }
        };

        /**
         * Finds the container, image and progress bar from the list_thumbnail_grid_item layout by
         * id, then registers the click listener on the container so the whole container responds
         * to taps.
         */
        ViewHolder(View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.thumbnail_grid_item_layout);
            image = (ImageView) itemView.findViewById(R.id.thumbnail_grid_item_image);
            progress = (ProgressBar) itemView.findViewById(R.id.thumbnail_grid_item_progress_bar);
            container.setOnClickListener(clickListener);
        }
    }
}
