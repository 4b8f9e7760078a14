/*
 * Hosts four fragments in one container and moves between them with replaceFragment, passing ids
 * in a Bundle under parent_id and category_id. On a fresh start it reads the stored meta_data JSON
 * and picks the first screen from its category list. The open methods go through runAction with
 * slot 1, so an ad slot can come before each change. The menu's share item reaches the details
 * screen by its tag.
 */
package com.welralio.tattoodesigns;

import android.os.Bundle;

import com.android.objects.DashboardCategoryData;
import com.android.objects.MetaDataCategory;
import com.google.gson.Gson;
import com.welralio.tattoodesigns.dashboard.DashboardDetailsFragment;
import com.welralio.tattoodesigns.dashboard.DashboardListFragment;
import com.welralio.tattoodesigns.dashboard.DashboardMainCategoryFragment;
import com.welralio.tattoodesigns.dashboard.DashboardSubCategoryFragment;
import com.welralio.tattoodesigns.utils.AppUtils;

import java.util.List;

/**
 * The dashboard of design ideas: hosts the category, sub-category, image list and image details
 * screens, starting where meta_data's ideas_category leads.
 */
public class DashboardActivity extends PictureHostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the layout is inflated, as ActivityInitializer describes.
        ActivityInitializer.init(this);
        setContentView(R.layout.activity_dashboard);
        setupActivity(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.home_dashboard);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // After recreation the fragment manager brings the screens back, and choosing the first
        // screen again would stack a duplicate.
        if (savedInstanceState != null) {
            return;
        }

        // Two or more categories start at the main list; a single parent at its sub-categories, a
        // single leaf at its images; none at the images of the server's default category.
        MetaDataCategory metaData = null;
        // An empty string skips parsing and leaves metaData null, which leads to the last branch.
        String metaDataJson = AppUtils.getString(this, "meta_data", "");
        if (metaDataJson.length() > 0) {
            metaData = new Gson().fromJson(metaDataJson, MetaDataCategory.class);
        }
        List<DashboardCategoryData> categories = metaData != null ? metaData.dashboard_categoryDatas : null;
        if (categories != null && categories.size() > 1) {
            replaceFragment(new DashboardMainCategoryFragment(), DashboardMainCategoryFragment.getFragmentTag());
        } else if (categories != null && categories.size() == 1 && categories.get(0).is_parent_id) {
            // A single parent category skips the main list and opens its sub-categories directly.
            showSubCategories(categories.get(0).category_id);
        } else if (categories != null && categories.size() == 1) {
            // A single leaf category uses its id as both parent and category, the same pairing
            // that openCategory uses.
            showImages(categories.get(0).category_id, categories.get(0).category_id);
        } else {
            // Unlike showImages, no arguments are set here, so the list fragment gets no ids.
            replaceFragment(new DashboardListFragment(), DashboardListFragment.getFragmentName());
        }
    }

    /**
     * A parent (its own id as both) opens its sub-categories; a sub-category opens its images.
     */
    public void openSubCategory(String parentId, String categoryId) {
        runAction(() -> {
            // parentId must not be null, since equals is called on it.
            if (parentId.equals(categoryId)) {
                showSubCategories(parentId);
            } else {
                showImages(parentId, categoryId);
            }
        }, 1);
    }

    public void openCategory(String categoryId) {
        // A top-level category is passed as its own parent.
        runAction(() -> showImages(categoryId, categoryId), 1);
    }

    /**
     * position indexes the image list that the list screen left in MyApplication.
     */
    public void openImage(String parentId, String categoryId, int position) {
        runAction(() -> {
            // The details screen gets the same two ids as the list, plus the chosen position.
            Bundle bundle = arguments(parentId, categoryId);
            bundle.putInt("image_position", position);
            DashboardDetailsFragment fragment = new DashboardDetailsFragment();
            fragment.setArguments(bundle);
            replaceFragment(fragment, DashboardDetailsFragment.getFragmentTag());
        }, 1);
    }

    /**
     * The sub-category screen is given only the parent id.
     */
    private void showSubCategories(String parentId) {
        Bundle bundle = new Bundle();
        bundle.putString("parent_id", parentId);
        DashboardSubCategoryFragment fragment = new DashboardSubCategoryFragment();
        fragment.setArguments(bundle);
        replaceFragment(fragment, DashboardSubCategoryFragment.getFragmentTag());
    }

    private void showImages(String parentId, String categoryId) {
        DashboardListFragment fragment = new DashboardListFragment();
        fragment.setArguments(arguments(parentId, categoryId));
        replaceFragment(fragment, DashboardListFragment.getFragmentName());
    }

    /**
     * Shared by the list and details screens, so both use the same keys.
     */
    private static Bundle arguments(String parentId, String categoryId) {
        Bundle bundle = new Bundle();
        bundle.putString("parent_id", parentId);
        bundle.putString("category_id", categoryId);
        return bundle;
    }

    @Override
    protected void shareDetails() {
        // Null unless the details screen was added under that tag; sharing then does nothing.
        DashboardDetailsFragment fragment = (DashboardDetailsFragment) getSupportFragmentManager()
                .findFragmentByTag(DashboardDetailsFragment.getFragmentTag());
        if (fragment != null) {
            fragment.shareCurrentImage();
        }
    }
}
