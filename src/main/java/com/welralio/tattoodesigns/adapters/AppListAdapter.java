/*
 * Feeds a RecyclerView with rows inflated from R.layout.item_app, each showing one AppDetails
 * entry's app_name and drawable. setApps and clear replace or empty the adapter's own list and
 * then call notifyDataSetChanged, so later changes to a caller's list do not reach the adapter.
 * onCreateViewHolder and onBindViewHolder only delegate to createAppViewHolder and bindAppView. A
 * tap on a row's container maps the holder's current adapter position back to its AppDetails and
 * passes that object to the listener given to setListener.
 */
package com.welralio.tattoodesigns.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.objects.AppDetails;
import com.welralio.tattoodesigns.R;

import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter {
    /**
     * Owned by the adapter: created empty in the constructor and changed only through setApps and
     * clear.
     */
    private ArrayList<AppDetails> apps;
    private AppClickListener listener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAppViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createAppViewHolder is the only holder factory here and it
        // returns an AppViewHolder.
        bindAppView((AppViewHolder) holder, position);
    }

    public AppListAdapter() {
        super();
        apps = new ArrayList<>();
    }

    public AppViewHolder createAppViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_app, parent, false);
        AppViewHolder viewHolder = new AppViewHolder(v);

        return viewHolder;
    }

    public void clear() {
        apps.clear();
        notifyDataSetChanged();
    }

    public void setApps(List<AppDetails> apps) {
        // Replaces rather than appends: with three apps held and a list of two passed, the adapter
        // ends with two.
        this.apps.clear();
        this.apps.addAll(apps);
        notifyDataSetChanged();
    }

    /**
     * @return the number of items in the data set held by the adapter.
     */
    @Override
    public int getItemCount() {
        return apps.size();
    }

    public void bindAppView(AppViewHolder holder, int position) {
        // An exception here is printed and swallowed, and the recycled row keeps the text and icon
        // of the row it showed before.
        try {
            holder.name.setText(apps.get(position).app_name);
            holder.icon.setImageDrawable(apps.get(position).drawable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read only when a row is tapped, so it can be set after the adapter is attached.
     */
    public void setListener(AppClickListener listener) {
        this.listener = listener;
    }

    /**
     * Uses the adapter position as the item id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    class AppViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout container;
        private ImageView icon;
        private TextView name;

        AppViewHolder(final View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_app_icon);
            name = itemView.findViewById(R.id.tv_app_name);

            container = itemView.findViewById(R.id.ll_container);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION (-1) means the holder is being removed or the data changed
                    // before the next layout, so the tap is dropped rather than indexing the list
                    // with -1.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    listener.onItemClick(apps.get(position));
                }
            });
        }
    }

    public interface AppClickListener {
        void onItemClick(AppDetails app);
    }
}
