/*
 * Shows DirectoryCategoryData entries in rows from R.layout.item_category, with each category_name
 * parsed as HTML and drawn in the typeface from AppUtils.getTypeface. setCategories copies data
 * into the adapter's own list, clear empties it, and both notify the RecyclerView. Binding stores
 * the category object as the row container's tag. A tap reports the adapter position and that
 * container to the listener, so a handler can use either the position or the tag to find the data.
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

import com.android.objects.DirectoryCategoryData;
import com.welralio.tattoodesigns.R;
import com.welralio.tattoodesigns.utils.AppUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class CategoryListAdapter extends RecyclerView.Adapter {
    /**
     * Owned list, created empty; setCategories copies into it instead of keeping the caller's
     * list.
     */
    private ArrayList<DirectoryCategoryData> categories;
    private CategoryClickListener listener;
    /**
     * Passed to AppUtils.getTypeface on every bind.
     */
    private Activity activity;
    private ImageLoader imageLoader;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCategoryViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Safe only because createCategoryViewHolder always builds a CategoryViewHolder.
        bindCategoryView((CategoryViewHolder) holder, position);
    }

    public CategoryListAdapter(Activity activity, ImageLoader imageLoader) {
        super();
        this.categories = new ArrayList<>();
        this.activity = activity;
        this.imageLoader = imageLoader;
    }

    public CategoryViewHolder createCategoryViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category, parent, false);
        CategoryViewHolder viewHolder = new CategoryViewHolder(v);

        return viewHolder;
    }

    public void clear() {
        categories.clear();
        notifyDataSetChanged();
    }

    /**
     * Copies rather than appends: with five categories held and three passed, the adapter shows
     * three afterwards.
     */
    public void setCategories(ArrayList<DirectoryCategoryData> categories) {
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

    public void bindCategoryView(CategoryViewHolder holder, int position) {
        try {
            // The tag lets a click handler recover the category object from the view it receives
            // in onItemClick.
            holder.container.setTag(categories.get(position));

            // The one-argument Html.fromHtml is deprecated from API 24 (N); newer devices use the
            // flags overload with FROM_HTML_MODE_LEGACY, and older ones fall back to the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.name.setText(Html.fromHtml(categories.get(position).category_name, Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.name.setText(Html.fromHtml(categories.get(position).category_name));
            }
            // If any step above throws, the exception is printed and the recycled row keeps its
            // previous text, typeface and tag.
            holder.name.setTypeface(AppUtils.getTypeface(activity));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(CategoryClickListener listener) {
        this.listener = listener;
    }

    /**
     * Uses the adapter position as the item id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private FrameLayout container;

        private CategoryViewHolder(final View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.tv_category_name);

            container = (FrameLayout) itemView.findViewById(R.id.fl_container);
            // clickListener is a field initialiser, and Java runs those right after super() and
            // before the rest of the constructor body, so it is not null here.
            container.setOnClickListener(clickListener);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION (-1) is not filtered out here and reaches the listener unchanged;
                // with no listener set, the tap is ignored.
                int position = getAdapterPosition();
                if (listener != null) {
                    listener.onItemClick(position, v);
                }
            }
        };
    }

    public interface CategoryClickListener {
        void onItemClick(int position, View view);
    }
}
