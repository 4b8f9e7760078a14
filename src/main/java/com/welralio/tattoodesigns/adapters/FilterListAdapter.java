/*
 * Lists filter images by path string and loads each into a thumbnail through Universal Image
 * Loader's displayImage, with a progress bar over the slot while the load runs. setFilterPaths and
 * clear replace or empty the adapter's own list and notify the RecyclerView. Binding first blanks
 * the recycled ImageView and then starts the asynchronous load, whose listener callbacks show and
 * hide the progress bar. A tap on a row container passes the adapter position and the container,
 * tagged with its path, to the listener.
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

public class FilterListAdapter extends RecyclerView.Adapter {
    /**
     * Tag for Logger.debug; getSimpleName yields the runtime class name, so a subclass would log
     * under its own name.
     */
    private String logTag = getClass().getSimpleName();
    /**
     * Each entry is passed unchanged to displayImage as the image URI and is also stored as the
     * row container's tag.
     */
    private ArrayList<String> filterPaths;
    private ImageLoader imageLoader;
    private FilterClickListener listener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFilterViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFilterView((FilterViewHolder) holder, position);
    }

    public FilterListAdapter(ImageLoader imageLoader) {
        super();
        this.filterPaths = new ArrayList<>();
        this.imageLoader = imageLoader;
    }

    public FilterViewHolder createFilterViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_filter, parent, false);
        FilterViewHolder viewHolder = new FilterViewHolder(v);

        return viewHolder;
    }

    public void clear() {
        filterPaths.clear();
        notifyDataSetChanged();
    }

    /**
     * With a null argument, addAll throws after clear has already run, so the error is logged, the
     * list ends empty, and the notify below still refreshes the view to zero rows.
     */
    public void setFilterPaths(ArrayList<String> filterPaths) {
        try {
            this.filterPaths.clear();
            this.filterPaths.addAll(filterPaths);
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
        return filterPaths.size();
    }

    public void bindFilterView(final FilterViewHolder holder, int position) {
        try {
            // The tag lets a click handler read the path string from the view passed to
            // onItemClick.
            holder.container.setTag(filterPaths.get(position));

            // Both resets drop the image left by the holder's previous row, so the old thumbnail
            // is not shown while the new one loads.
            holder.thumbnail.setImageResource(0);
            holder.thumbnail.setImageBitmap(null);

            Logger.debug(logTag, "filters_path:" + filterPaths.get(position));
            // Shown before the load starts. Of the four callbacks, only onLoadingStarted shows
            // it and the other three hide it.
            holder.progressBar.setVisibility(View.VISIBLE);
            // displayImage returns at once and finishes the load later; the callbacks act on the
            // final holder captured here, after bindFilterView has returned.
            imageLoader.displayImage(filterPaths.get(position), holder.thumbnail, new ImageLoadingListener() {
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
     * Must be set before any row can be tapped, because the click handler below calls it without a
     * null check.
     */
    public void setListener(FilterClickListener listener) {
        this.listener = listener;
    }

    /**
     * Uses the adapter position as the item id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    class FilterViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout container;
        private ImageView thumbnail;
        private ProgressBar progressBar;

        FilterViewHolder(final View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.ll_filter_container);
            thumbnail = (ImageView) itemView.findViewById(R.id.iv_filter_thumbnail);
            progressBar = (ProgressBar) itemView.findViewById(R.id.pb_filter_thumbnail);

            // clickListener is already set when this runs, because field initialisers run before
            // the constructor body that follows super().
            container.setOnClickListener(clickListener);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position goes to the listener unchecked, including NO_POSITION (-1) when the
                // holder is being removed.
                int position = getAdapterPosition();
                listener.onItemClick(position, v);
            }
        };
    }

    public interface FilterClickListener {
        void onItemClick(int position, View view);
    }
}
