/*
 * Shows MoreAppData entries as icons fetched from each entry's app_icon_url through Universal
 * Image Loader, with a progress bar over each icon while it loads. setMoreApps and clear replace
 * or empty the adapter's own list, and each is followed by notifyDataSetChanged. Unlike the other
 * binders in this package, bindMoreAppView has no try/catch, so an exception from indexing or from
 * the loader propagates to the RecyclerView. A tap on an icon maps the current adapter position
 * back to its MoreAppData and passes that object to the listener, if one is set.
 */
package com.welralio.tattoodesigns.adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.android.objects.MoreAppData;
import com.welralio.tattoodesigns.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.util.ArrayList;

public class MoreAppListAdapter extends RecyclerView.Adapter {
    private ArrayList<MoreAppData> moreApps;
    /**
     * Supplied by the caller; Universal Image Loader's displayImage throws IllegalStateException
     * if the loader was never initialised with a configuration, and nothing here catches it.
     */
    private ImageLoader imageLoader;
    private MoreAppClickListener listener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMoreAppViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMoreAppView((MoreAppViewHolder) holder, position);
    }

    public MoreAppListAdapter(ImageLoader imageLoader) {
        super();
        this.moreApps = new ArrayList<>();
        this.imageLoader = imageLoader;
    }

    public MoreAppViewHolder createMoreAppViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_more_app, parent, false);
        MoreAppViewHolder viewHolder = new MoreAppViewHolder(v);

        return viewHolder;
    }

    public void clear() {
        moreApps.clear();
        notifyDataSetChanged();
    }

    public void setMoreApps(ArrayList<MoreAppData> moreApps) {
        this.moreApps.clear();
        // Replaces rather than appends: with four apps held and a list of two passed, getItemCount
        // returns two afterwards.
        this.moreApps.addAll(moreApps);
        notifyDataSetChanged();
    }

    /**
     * @return the number of items in the data set held by the adapter.
     */
    @Override
    public int getItemCount() {
        return moreApps.size();
    }

    public void bindMoreAppView(final MoreAppViewHolder holder, int position) {
        // Both resets clear the icon left by the holder's previous row before the new load begins.
        holder.icon.setImageResource(0);
        holder.icon.setImageBitmap(null);

        // Shown before the load starts. Only onLoadingStarted shows it and the other
        // three hide it.
        holder.progressBar.setVisibility(View.VISIBLE);
        // holder is final so the callbacks below can still reach its progress bar after this
        // method returns.
        imageLoader.displayImage(moreApps.get(position).app_icon_url, holder.icon, new ImageLoadingListener() {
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
    }

    public void setListener(MoreAppClickListener listener) {
        this.listener = listener;
    }

    /**
     * Uses the adapter position as the item id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    class MoreAppViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private ProgressBar progressBar;

        private MoreAppViewHolder(final View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            // The click listener goes on the icon view, not on the item root.
            icon.setOnClickListener(clickListener);
            progressBar = (ProgressBar) itemView.findViewById(R.id.pb_icon);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                // NO_POSITION (-1) means the holder is being removed or the data changed before
                // layout, so the tap is dropped instead of indexing with -1.
                if (position == RecyclerView.NO_POSITION) return;
                if (listener != null) {
                    // The entry is read at tap time, so after setMoreApps the listener receives
                    // whatever entry now sits at that position.
                    listener.onItemClick(moreApps.get(position));
                }
            }
        };
    }

    public interface MoreAppClickListener {
        void onItemClick(MoreAppData moreAppData);
    }
}
