/*
 * setData replaces the backing list and redraws every row. onBindViewHolder fills each row's name
 * and tags the row's container with its category. The click listener is attached once per holder,
 * when the holder is created, and reads the listener field at click time, so
 * setOnItemClickListener may be called before or after rows exist. A receiver gets the category
 * back from the clicked view's tag.
 */
package com.welralio.tattoodesigns.adapters;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.objects.DashboardCategoryData;
import com.welralio.tattoodesigns.R;
import com.welralio.tattoodesigns.utils.AppUtils;

import java.util.ArrayList;

/**
 * Lists the dashboard categories by name, parsed as HTML and drawn in the app typeface. The row's
 * container carries the category as its tag; a click reports the position and that container.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
    /**
     * An owned copy: setData copies into it, so later changes to the caller's list are not seen
     * until setData is called again.
     */
    private ArrayList<DashboardCategoryData> categories = new ArrayList<>();
    private OnItemClickListener listener;
    /**
     * Used only to look up the typeface while binding.
     */
    private Activity activity;

    public CategoryAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CategoryViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_status_category, parent, false));
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        // Html.fromHtml turns entities and markup in the server's name into styled text rather
        // than showing them literally.
        holder.name.setText(Html.fromHtml(categories.get(position).category_name));
        holder.name.setTypeface(AppUtils.getTypeface(activity));
        // The tag is how a click handler reaches the category, because onItemClick passes only a
        // position and the view.
        holder.container.setTag(categories.get(position));
    }

    public void setData(ArrayList<DashboardCategoryData> categories) {
        this.categories.clear();
        // The argument must be non-null, since addAll reads it; to empty the list, use clear.
        this.categories.addAll(categories);
        notifyDataSetChanged();
    }

    public void clear() {
        categories.clear();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes whenever the list is reordered or shortened.
        return position;
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private FrameLayout container;

        private CategoryViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_status_category_name);
            container = itemView.findViewById(R.id.fl_status_category_container);
            container.setOnClickListener(v -> {
                if (listener != null) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) if the row was
                    // removed before the click was handled; that value is passed on unchanged.
                    listener.onItemClick(getAdapterPosition(), v);
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }
}
