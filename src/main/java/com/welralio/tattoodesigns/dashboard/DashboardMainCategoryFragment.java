/*
 * Shows the top-level categories stored on the device as a vertical list and hands each tap to the
 * host activity. onCreate resets the application's image list and count and hides the host's
 * option item. onCreateView parses the stored "meta_data" JSON into the categories list, builds
 * the RecyclerView and adapter, then pushes the list into the adapter while toggling the empty
 * view. Taps are routed by whether the tapped category is a parent: parents open a sub category
 * screen, others open the category directly. onDestroy drops the parsed data and detaches the
 * adapter.
 */
package com.welralio.tattoodesigns.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.objects.DashboardCategoryData;
import com.android.objects.MetaDataCategory;
import com.welralio.tattoodesigns.DashboardActivity;
import com.welralio.tattoodesigns.MyApplication;
import com.welralio.tattoodesigns.R;
import com.welralio.tattoodesigns.adapters.CategoryAdapter;
import com.welralio.tattoodesigns.utils.AppUtils;
import com.welralio.tattoodesigns.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Objects;

public class DashboardMainCategoryFragment extends androidx.fragment.app.Fragment {
    /**
     * Log tag taken from the runtime class's simple name; used by the debug lines in loadMetaData.
     */
    private String tag = getClass().getSimpleName();

    private RecyclerView recyclerView;
    private TextView emptyView;
    private CategoryAdapter adapter;

    private MetaDataCategory metaData;
    /**
     * Filled only by loadMetaData and handed to the adapter by refreshEmptyState; it lives as long
     * as the fragment instance, so it is cleared before each refill.
     */
    private ArrayList<DashboardCategoryData> categories = new ArrayList<>();

    private Type metaType;
    private String metaDataJson;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clears the application's dashboard images and resets its total count to 0. A failure
        // here is only logged, so creation still continues.
        try {
            MyApplication app = (MyApplication) Objects.requireNonNull(getActivity()).getApplicationContext();
            app.setImageList(null);
            app.setTotalCount(0);
        } catch (Exception ex) {
            Logger.error(ex);
        }

        // The share item is hidden only when the host is a DashboardActivity. Any other host is
        // left alone.
        if (getActivity() instanceof DashboardActivity) {
            DashboardActivity dashboardActivity = (DashboardActivity) getActivity();
            if (dashboardActivity != null) {
                dashboardActivity.setOptionItemHidden(true);
            }
        }
    }

    public DashboardMainCategoryFragment() {
        // Required empty public constructor
    }

    public static String getFragmentTag() {
        return "DashboardMainCategoryFragment";
    }


    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dashboard_main_category, container, false);

        // Load stored categories
        loadMetaData();

        // Setup views
        emptyView = view.findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);

        recyclerView = view.findViewById(R.id.listviewItems);
        recyclerView.setLayoutManager(new LinearLayoutManager(Objects.requireNonNull(getActivity()), RecyclerView.VERTICAL, false));

        adapter = new CategoryAdapter(Objects.requireNonNull(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        // Must run after the adapter and empty view are assigned, since it dereferences both;
        // loadMetaData ran earlier, so the list is already filled here.
        refreshEmptyState();

        // The handler ignores the position argument; the tapped item is read from the row view's
        // tag instead.
        adapter.setOnItemClickListener((position, view1) -> onCategoryClick(position, view1));

        return view;
    }

    private void onCategoryClick(int position, View view) {
        // A row whose tag is null is ignored, so the click does nothing.
        DashboardCategoryData category = (DashboardCategoryData) view.getTag();
        if (category != null) {
            if(category.is_parent_id) {
                if (getActivity() instanceof DashboardActivity) {
                    DashboardActivity dashboardActivity = (DashboardActivity) getActivity();
                    if (dashboardActivity != null) {
                        // A parent category passes its own id twice, as both the parent and the
                        // selected id.
                        dashboardActivity.openSubCategory(category.category_id, category.category_id);
                    }
                }
            } else {
                if (getActivity() instanceof DashboardActivity) {
                    DashboardActivity dashboardActivity = (DashboardActivity) getActivity();
                    if (dashboardActivity != null) {
                        // Non-parent categories open their content directly by id.
                        dashboardActivity.openCategory(category.category_id);
                    }
                }
            }
        }
    }

    private void refreshEmptyState() {
        // Visibility is only written when it must change; e.g. two categories with the empty view
        // visible hide it, zero categories with it gone show it.
        if (categories.size() > 0) {
            if (emptyView.getVisibility() == View.VISIBLE) {
                emptyView.setVisibility(View.GONE);
            }
        } else {
            if (emptyView.getVisibility() == View.GONE) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        adapter.setData(categories);
    }

    private void loadMetaData() {
        // Clearing first keeps a second onCreateView on the same instance from appending the
        // stored categories twice.
        categories.clear();

        // Read the stored meta data JSON
        metaDataJson = AppUtils.getString(Objects.requireNonNull(getActivity()), "meta_data", "");
        // A missing or empty stored value skips parsing, leaving the list empty so the empty view
        // is shown.
        if (metaDataJson != null && metaDataJson.length() > 0) {
            Logger.debug(tag, "response:" + metaDataJson);

            metaType = new TypeToken<MetaDataCategory>() {
            }.getType();
            // Gson returns null when the text holds no JSON value, such as only whitespace, hence
            // the null check; malformed JSON throws and is not caught here, so it aborts
            // onCreateView.
            metaData = new Gson().fromJson(metaDataJson, metaType);
            if (metaData != null) {
                // Get categories
                if (metaData.dashboard_categoryDatas != null && !metaData.dashboard_categoryDatas.isEmpty()) {
                    Logger.debug(tag, "dashboard_categoryDatas:" + metaData.dashboard_categoryDatas.size());
                    categories.addAll(metaData.dashboard_categoryDatas);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Teardown errors are only printed, so super.onDestroy() always runs.
        try {
            metaDataJson = null;
            metaType = null;
            metaData = null;
            categories.clear();

            // If onCreateView never ran, adapter is null and the resulting exception is printed by
            // the catch below.
            adapter.clear();

            recyclerView.removeAllViewsInLayout();
            recyclerView.setAdapter(null);

        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }
}
