/*
 * Shows one sample row per font file name, drawing the text "Abc" in a Typeface loaded from the
 * app's assets under Fonts/. setFontNames and clear replace or empty the adapter's own list and
 * then notify the RecyclerView. Each bind tags the row container with the font name and loads the
 * typeface from assets again. A tap passes the adapter position and the container to the listener.
 */
package com.welralio.tattoodesigns.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welralio.tattoodesigns.R;
import com.welralio.tattoodesigns.utils.Logger;

import java.util.ArrayList;

public final class FontListAdapter extends RecyclerView.Adapter {
    private ArrayList<String> fontNames;
    private FontClickListener listener;
    /**
     * Supplies the AssetManager that createFromAsset reads font files from during binding.
     */
    private Activity activity;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFontViewHolder(parent, viewType);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFontView((FontViewHolder) holder, position);
    }

    public FontListAdapter(Activity activity) {
        super();
        this.fontNames = new ArrayList<>();
        this.activity = activity;
    }

    public FontViewHolder createFontViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_font, parent, false);
        FontViewHolder viewHolder = new FontViewHolder(v);

        return viewHolder;
    }

    public void clear() {
        fontNames.clear();
        notifyDataSetChanged();
    }

    /**
     * A null list makes addAll throw after clear has run, so the error is logged, the adapter ends
     * empty, and the notify below still runs.
     */
    public void setFontNames(ArrayList<String> fontNames) {
        try {
            this.fontNames.clear();
            this.fontNames.addAll(fontNames);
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
        return fontNames.size();
    }

    @SuppressLint("SetTextI18n")
    public void bindFontView(final FontViewHolder holder, int position) {
        try {
            // The tag lets a click handler read the font file name from the view it receives.
            holder.container.setTag(fontNames.get(position));


            // The sample is the same on every row so rows differ only by typeface; SetTextI18n is
            // suppressed because the literal is not a string resource.
            holder.sampleText.setText("Abc");
            // A name such as "Roboto.ttf" loads Fonts/Roboto.ttf; if the asset is missing,
            // createFromAsset throws a RuntimeException, which is logged, and the text keeps
            // whatever typeface the view already had.
            holder.sampleText.setTypeface(Typeface.createFromAsset(activity.getAssets(), "Fonts/" + fontNames.get(position)));
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Must be set before rows are tapped, because the click handler calls it without a null check.
     */
    public void setListener(FontClickListener listener) {
        this.listener = listener;
    }

    /**
     * Uses the adapter position as the item id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    class FontViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout container;
        private TextView sampleText;

        FontViewHolder(final View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.ll_font_container);
            sampleText = (TextView) itemView.findViewById(R.id.tv_sample_text);

            container.setOnClickListener(clickListener);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is passed unchecked, so NO_POSITION (-1) can reach the listener for
                // a holder that is being removed.
                int position = getAdapterPosition();
                listener.onItemClick(position, v);
            }
        };
    }

    public interface FontClickListener {
        void onItemClick(int position, View view);
    }
}
