/*
 * Lists StatusData entries, each title rendered as HTML in the AppUtils typeface, plus a check
 * icon whose visibility follows a single adapter-wide flag. setStatuses and clear replace or empty
 * the adapter's own list and notify the RecyclerView. Both the row container and the check icon
 * use the same click handler, which reports the position and the tapped view, so a listener can
 * tell the two apart by the view it receives.
 */
package com.welralio.tattoodesigns.adapters;

import android.app.Activity;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.objects.StatusData;
import com.welralio.tattoodesigns.R;
import com.welralio.tattoodesigns.utils.AppUtils;

import java.util.ArrayList;

public class StatusListAdapter extends RecyclerView.Adapter {
    private ArrayList<StatusData> statuses;
    private StatusClickListener listener;
    private Activity activity;
    /**
     * Applies to every row at once; it starts false, so icons are hidden until it is turned on.
     */
    private boolean showCheckIcon = false;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createStatusViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindStatusView((StatusViewHolder) holder, position);
    }

    public StatusListAdapter(Activity activity) {
        super();
        this.statuses = new ArrayList<>();
        this.activity = activity;
    }

    public StatusViewHolder createStatusViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_status, parent, false);
        StatusViewHolder viewHolder = new StatusViewHolder(v);

        return viewHolder;
    }

    /**
     * Only stores the flag; rows already on screen change at their next bind, for example after
     * setStatuses, because setStatuses calls notifyDataSetChanged.
     */
    public void setShowCheckIcon(boolean showCheckIcon) {
        this.showCheckIcon = showCheckIcon;
    }

    public void clear() {
        statuses.clear();
        notifyDataSetChanged();
    }

    /**
     * Replaces rather than appends: with ten statuses held and three passed, getItemCount returns
     * three.
     */
    public void setStatuses(ArrayList<StatusData> statuses) {
        this.statuses.clear();
        this.statuses.addAll(statuses);
        notifyDataSetChanged();
    }

    /**
     * @return the number of items in the data set held by the adapter.
     */
    @Override
    public int getItemCount() {
        return statuses.size();
    }

    public void bindStatusView(StatusViewHolder holder, int position) {
        try {
            // Both clickable views carry the same StatusData tag, so the listener can read the
            // data from either one.
            holder.container.setTag(statuses.get(position));
            holder.checkIcon.setTag(statuses.get(position));

            // The one-argument Html.fromHtml is deprecated from API 24 (N), so newer devices use
            // the FROM_HTML_MODE_LEGACY overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.title.setText(Html.fromHtml(statuses.get(position).title, Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.title.setText(Html.fromHtml(statuses.get(position).title));
            }
            holder.title.setTypeface(AppUtils.getTypeface(activity));

            // Both branches set visibility because holders are recycled; without the GONE branch,
            // a reused row would keep a VISIBLE icon from its earlier bind.
            if (showCheckIcon) {
                holder.checkIcon.setVisibility(View.VISIBLE);
            } else {
                holder.checkIcon.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // An exception skips the rest of the bind, so the row keeps the title and icon state
            // from its previous use.
            e.printStackTrace();
        }
    }

    public void setListener(StatusClickListener listener) {
        this.listener = listener;
    }

    /**
     * Uses the adapter position as the item id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    class StatusViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private ImageView checkIcon;
        private FrameLayout container;

        private StatusViewHolder(final View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tv_title);

            container = (FrameLayout) itemView.findViewById(R.id.fy_container);
            container.setOnClickListener(clickListener);

            checkIcon = (ImageView) itemView.findViewById(R.id.iv_check_icon);
            // The same handler instance serves both views; it is already set because field
            // initialisers run before the constructor body.
            checkIcon.setOnClickListener(clickListener);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION (-1) is not filtered out; with no listener set, the tap is ignored.
                int position = getAdapterPosition();
                if (listener != null) {
                    listener.onItemClick(position, v);
                }
            }
        };
    }

    public interface StatusClickListener {
        void onItemClick(int position, View view);
    }
}
