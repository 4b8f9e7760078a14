/*
 * Lists preview images by path string and loads each into an ImageView through Universal Image
 * Loader's displayImage, with a progress bar shown while the load runs. setImagePaths and clear
 * replace or empty the adapter's own list and notify the RecyclerView. Binding blanks the recycled
 * ImageView and then starts the asynchronous load, whose callbacks show and hide the progress bar.
 * A tap on a row container passes the adapter position and the container, tagged with its path, to
 * the listener.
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
import com.welralio.tattoodesigns.utils.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.util.ArrayList;

public class PreviewListAdapter extends RecyclerView.Adapter {
    /**
     * Each entry is passed unchanged to displayImage as the URI and is also stored as the row
     * container's tag.
     */
    private ArrayList<String> imagePaths;
    private ImageLoader imageLoader;
    private PreviewClickListener listener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPreviewViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPreviewView((PreviewViewHolder) holder, position);
    }

    public PreviewListAdapter(ImageLoader imageLoader) {
        super();
        this.imagePaths = new ArrayList<>();
        this.imageLoader = imageLoader;
    }

    public PreviewViewHolder createPreviewViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_preview, parent, false);
        PreviewViewHolder viewHolder = new PreviewViewHolder(v);

        return viewHolder;
    }

    public void clear() {
        imagePaths.clear();
        notifyDataSetChanged();
    }

    /**
     * A null argument makes addAll throw after clear has already run, so the error is logged, the
     * list ends empty, and the notify below still refreshes to zero rows.
     */
    public void setImagePaths(ArrayList<String> imagePaths) {
        try {
            this.imagePaths.clear();
            this.imagePaths.addAll(imagePaths);
        } catch (Exception e) {
            Logger.error(e);
        }
        notifyDataSetChanged();
    }

    /**
     * @return the number of items in the data set held by the adapter.
     */
    @Override
    public int getItemCount() {
        return imagePaths.size();
    }

    public void bindPreviewView(final PreviewViewHolder holder, int position) {
        try {
            // The tag lets the click handler's receiver read the path string from the view passed
            // to onItemClick.
            holder.container.setTag(imagePaths.get(position));

            // Both resets drop the previous row's image from the recycled view, so it does not
            // show while the new image loads.
            holder.thumbnail.setImageResource(0);
            holder.thumbnail.setImageBitmap(null);

            // Shown before the load starts. Of the four callbacks, only onLoadingStarted shows
            // it and the other three hide it.
            holder.progressBar.setVisibility(View.VISIBLE);
            // displayImage returns before loading finishes; the callbacks act on the final holder
            // captured here, after this method has returned.
            imageLoader.displayImage(imagePaths.get(position), holder.thumbnail, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    holder.progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    holder.progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    holder.progressBar.setVisibility(View.GONE);
                }
            });

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Must be set before any row is tapped, because the click handler calls it without a null
     * check.
     */
    public void setListener(PreviewClickListener listener) {
        this.listener = listener;
    }

    /**
     * Uses the adapter position as the item id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    class PreviewViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout container;
        private ImageView thumbnail;
        private ProgressBar progressBar;

        PreviewViewHolder(final View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.ll_preview_container);
            thumbnail = (ImageView) itemView.findViewById(R.id.iv_preview);
            progressBar = (ProgressBar) itemView.findViewById(R.id.pb_preview);
            // clickListener is already set here, because field initialisers run before the
            // constructor body that follows super().
            container.setOnClickListener(clickListener);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is not checked, so NO_POSITION (-1) reaches the listener if the
                // holder is being removed.
                int position = getAdapterPosition();
                listener.onItemClick(position, v);
            }
        };
    }

    public interface PreviewClickListener {
        void onItemClick(int position, View view);
    }
}
