/*
 * Lists StatusCategoryData entries, showing each name parsed as HTML in the typeface from
 * AppUtils.getTypeface. setCategories copies data into the adapter's own list, clear empties it,
 * and both notify the RecyclerView. Binding tags both the name TextView and the row container with
 * the category object. A tap on the container passes the adapter position and that container to
 * the listener when one is set.
 */
package com.welralio.tattoodesigns.adapters;

import android.app.Activity;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.objects.StatusCategoryData;
import com.welralio.tattoodesigns.R;
import com.welralio.tattoodesigns.utils.AppUtils;

import java.util.ArrayList;

public class StatusCategoryListAdapter extends RecyclerView.Adapter {
    private ArrayList<StatusCategoryData> categories;
    private StatusCategoryClickListener listener;
    /**
     * Passed to AppUtils.getTypeface on each bind.
     */
    private Activity activity;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createStatusCategoryViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createStatusCategoryViewHolder always returns a
        // StatusCategoryViewHolder.
        bindCategoryView((StatusCategoryViewHolder) holder, position);
    }

    public StatusCategoryListAdapter(Activity activity) {
        super();
        this.categories = new ArrayList<>();
        this.activity = activity;
    }

    public StatusCategoryViewHolder createStatusCategoryViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_status_category, parent, false);
        StatusCategoryViewHolder viewHolder = new StatusCategoryViewHolder(v);

        return viewHolder;
    }

    public void clear() {
        categories.clear();
        notifyDataSetChanged();
    }

    public void setCategories(ArrayList<StatusCategoryData> categories) {
        // Replaces rather than appends: with six categories held and two passed, the adapter shows
        // two.
        this.categories.clear();
        this.categories.addAll(categories);
        notifyDataSetChanged();
    }

    /**
     * @return the number of items in the data set held by the adapter.
     */
    @Override
    public int getItemCount() {
        return categories.size();
    }

    public void bindCategoryView(StatusCategoryViewHolder holder, int position) {
        try {
            // The name view gets the category object as a tag too, so code holding either view can
            // reach the data.
            holder.name.setTag(categories.get(position));
            // The one-argument Html.fromHtml is deprecated from API 24 (N); newer devices use the
            // flags overload with FROM_HTML_MODE_LEGACY, and older ones use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.name.setText(Html.fromHtml(categories.get(position).name, Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.name.setText(Html.fromHtml(categories.get(position).name));
            }
            holder.name.setTypeface(AppUtils.getTypeface(activity));

            // The container tag is set last, so if an earlier step throws, the container keeps the
            // tag from the holder's previous row.
            holder.container.setTag(categories.get(position));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(StatusCategoryClickListener listener) {
        this.listener = listener;
    }

    /**
     * Uses the adapter position as the item id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    class StatusCategoryViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private FrameLayout container;

        private StatusCategoryViewHolder(final View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.tv_status_category_name);

            container = (FrameLayout) itemView.findViewById(R.id.fl_status_category_container);
            // clickListener is not null here, because field initialisers run before the
            // constructor body that follows super().
            container.setOnClickListener(clickListener);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION (-1) is passed through unchanged; with no listener set, the tap is
                // ignored.
                int position = getAdapterPosition();
                if (listener != null) {
                    listener.onItemClick(position, v);
                }
            }
        };
    }

    public interface StatusCategoryClickListener {
        void onItemClick(int position, View view);
    }
}
