/*
 * Displays a grid of image URI strings in a RecyclerView, one cell per string, and fetches each
 * cell's picture asynchronously through the ImageLoader given to the constructor. setItems
 * replaces the adapter's own list and refreshes the grid. bindItem resets a recycled cell before
 * it starts a load, and the load listener hides the cell's progress bar once the load completes,
 * fails or is cancelled. A tap on a cell reaches the registered OnItemClickListener with the
 * cell's current adapter position.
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

public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.ViewHolder> {
    /**
     * The adapter owns this list; setItems copies into it rather than keeping the caller's list.
     */
    private ArrayList<String> items = new ArrayList<>();
    private ImageLoader imageLoader;
    private OnItemClickListener onItemClickListener;

    public ImageGridAdapter(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        bindItem(holder, position);

    }

    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_image_grid_item, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * The list is cleared and then filled by copying, so later changes to the passed list do not
     * reach the grid until setItems is called again. If items is null, addAll throws; the
     * exception is logged and the adapter's list is left empty.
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
     * The container's tag is set to the item's URI string. The image is blanked first because
     * holders are recycled: without this, a cell would keep showing the previous item's picture
     * until the new load finishes. The progress bar is made visible before displayImage, and each
     * of the failure, completion and cancel callbacks hides it again.
     */
    public void bindItem(final ViewHolder holder, int position) {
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
     * The id is the position itself, so an item's id changes whenever the list is replaced or
     * reordered.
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
         * getAdapterPosition gives the holder's position at click time, not the position it was
         * bound with, and it can be RecyclerView.NO_POSITION (-1) while the adapter data is
         * changing.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = getAdapterPosition();
                onItemClickListener.onItemClick(position, v);
            }
        };

        /**
         * Finds the cell's views by id in the inflated list_image_grid_item layout and puts the
         * click listener on the container, so a tap anywhere on the container is reported.
         */
        ViewHolder(View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.library_grid_item_layout);
            image = (ImageView) itemView.findViewById(R.id.library_grid_item_image);
            progress = (ProgressBar) itemView.findViewById(R.id.library_grid_item_progress_bar);
            container.setOnClickListener(clickListener);
        }
    }

}
