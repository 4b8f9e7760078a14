/*
 * Hosts the status screens: it reads the launch extras, picks a first fragment on a fresh start,
 * and then swaps fragments when they call back into it. A notification launch that carries data
 * opens the details screen. Otherwise the stored "meta_data" JSON is parsed with Gson into
 * MetaDataCategory, and the number of status categories decides between the main category, sub
 * category and list screens. The public navigation and result methods each pass their work to
 * runAction, each with its own integer. The isSelect flag, read once from the intent, is copied
 * into the list and details fragment arguments.
 */
package com.welralio.tattoodesigns;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.android.objects.MetaDataCategory;
import com.google.gson.Gson;
import com.welralio.tattoodesigns.status.StatusDetailsFragment;
import com.welralio.tattoodesigns.status.StatusListFragment;
import com.welralio.tattoodesigns.status.StatusMainCategoryFragment;
import com.welralio.tattoodesigns.status.StatusSubCategoryFragment;
import com.google.gson.reflect.TypeToken;
import com.welralio.tattoodesigns.utils.AppConstants;
import com.welralio.tattoodesigns.utils.AppUtils;
import com.welralio.tattoodesigns.utils.Logger;

import java.lang.reflect.Type;

public class StatusActivity extends LocalBaseActivity {

    /**
     * Log tag for every debug line in this activity.
     */
    private String tag = getClass().getSimpleName();
    /**
     * Set to true when the "notify_open" extra is present, whatever its value. It changes both the
     * first screen and what back does.
     */
    private boolean fromNotification = false;
    /**
     * Raw "status_data" extra. It is used only when the launch came from a notification.
     */
    private String statusData;
    /**
     * Stays false unless the intent carries "is_select". It is forwarded to list and details
     * fragments but not to the main or sub category screens.
     */
    private boolean isSelect = false;

    /**
     * These three are filled only on a fresh start, so after recreation they stay null until
     * onDestroy.
     */
    private String metaDataJson;
    private Type metaDataType;
    private MetaDataCategory metaDataCategory;

    /**
     * Null until onCreateOptionsMenu runs, which is why setOptionItemHidden checks it.
     */
    public Menu optionsMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityInitializer.init(this);
        setContentView(R.layout.activity_shayari);
        setupActivity(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Each extra is checked on its own, so a missing key just leaves that field at its
        // default.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("status_data")) {
                statusData = getIntent().getExtras().getString("status_data");
                Logger.debug(tag, "Shayari Details::" + statusData);
            }
        }

        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("notify_open")) {
                // The value is only logged. The presence of the key is what sets fromNotification.
                String notify = getIntent().getExtras().getString("notify_open");
                Logger.debug(tag, "notify_open::" + notify);
                fromNotification = true;
                trackEvent("notify_open", "Image Details");
            }
        }

        Logger.debug(tag, "is_from_notification::" + fromNotification);

        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("is_select")) {
                isSelect = getIntent().getExtras().getBoolean("is_select", false);
            }
        }

        // When the activity is recreated, the fragment manager has already restored the shown screen
        // and its back stack, so the routing below adds a first screen only on a fresh start.
        // Only a notification launch that also carries status_data jumps straight to the details
        // screen. A notification without data falls through to the normal category routing below.
        if (savedInstanceState == null && fromNotification && statusData != null) {
            StatusDetailsFragment shayariDetailsFragment = new StatusDetailsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("status_data", statusData);
            bundle.putString("notify_open", "notify_open");
            shayariDetailsFragment.setArguments(bundle);
            replaceFragment(shayariDetailsFragment, StatusDetailsFragment.fragmentTag());
        } else if (savedInstanceState == null) {
            // A missing preference comes back as the "" default. The length check then skips
            // parsing and falls to the last else, a plain list with only is_select.
            metaDataJson = AppUtils.getString(getActivity(), "meta_data", "");
            if (metaDataJson != null && metaDataJson.length() > 0) {
                // MetaDataCategory is not generic, so this token yields the same type as
                // MetaDataCategory.class.
                metaDataType = new TypeToken<MetaDataCategory>() {
                }.getType();
                // Gson returns null for a whitespace-only document, and that case reaches the else
                // that opens a plain list.
                metaDataCategory = new Gson().fromJson(metaDataJson, metaDataType);
                if (metaDataCategory != null) {
                    if (metaDataCategory.status_categoryDatas != null && !metaDataCategory.status_categoryDatas.isEmpty()) {
                        // With exactly one category, a parent_id equal to its own id marks it as a
                        // parent. For example, id "7" with parent_id "7" opens the sub categories
                        // of "7", while id "7" with parent_id "3" opens the list for "7".
                        if (metaDataCategory.status_categoryDatas.size() == 1) {
                            if (metaDataCategory.status_categoryDatas.get(0).parent_id.equalsIgnoreCase(metaDataCategory.status_categoryDatas.get(0).id)) {
                                StatusSubCategoryFragment statusSubCategoryFragment = new StatusSubCategoryFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("parent_id", metaDataCategory.status_categoryDatas.get(0).id);
                                statusSubCategoryFragment.setArguments(bundle);
                                replaceFragment(statusSubCategoryFragment, StatusSubCategoryFragment.getFragmentName());
                            } else {
                                StatusListFragment shayariListFragment = new StatusListFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("category_id", metaDataCategory.status_categoryDatas.get(0).id);
                                // parent_id is filled with the category's own id, not its
                                // parent_id field.
                                bundle.putString("parent_id", metaDataCategory.status_categoryDatas.get(0).id);
                                bundle.putBoolean("is_select", isSelect);
                                shayariListFragment.setArguments(bundle);
                                replaceFragment(shayariListFragment, StatusListFragment.fragmentTag());
                            }
                        } else {
                            // With two or more categories the main screen opens with no arguments,
                            // so isSelect is not passed there.
                            StatusMainCategoryFragment statusMainCategoryFragment = new StatusMainCategoryFragment();
                            replaceFragment(statusMainCategoryFragment, StatusMainCategoryFragment.getFragmentName());
                        }
                    } else {
                        // A null or empty category list also falls back to the unfiltered list.
                        StatusListFragment shayariListFragment = new StatusListFragment();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("is_select", isSelect);
                        shayariListFragment.setArguments(bundle);
                        replaceFragment(shayariListFragment, StatusListFragment.fragmentTag());
                    }
                } else {
                    StatusListFragment shayariListFragment = new StatusListFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("is_select", isSelect);
                    shayariListFragment.setArguments(bundle);
                    replaceFragment(shayariListFragment, StatusListFragment.fragmentTag());
                }
            } else {
                StatusListFragment shayariListFragment = new StatusListFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_select", isSelect);
                shayariListFragment.setArguments(bundle);
                replaceFragment(shayariListFragment, StatusListFragment.fragmentTag());
            }
        }

        // Ads are set up on every onCreate, including after recreation, unlike the routing above.
        initAds();
        loadBanner();
    }

    @Override
    public void onBackPressed() {
        // After a notification launch, back skips the fragment stack entirely. It restarts
        // SplashActivity and finishes this activity, and CLEAR_TOP with SINGLE_TOP reuses a splash
        // instance already in the task.
        if (fromNotification) {
            Intent i = new Intent(getActivity(), SplashActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(i, 9824);
            finish();
        } else {
            // The edit item is hidden before popping, whatever screen becomes visible next.
            setOptionItemHidden(true);
            super.onBackPressed();
            // If the back stack is empty after the first back press, back is issued a second time.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                // The second call reaches the default handling with nothing left to pop.
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Kept so the fragments can later toggle the edit item through setOptionItemHidden.
        optionsMenu = menu;
        return true;
    }

    /**
     * Before the menu exists this does nothing in either direction.
     */
    public void setOptionItemHidden(boolean hidden) {
        if (hidden) {
            if (optionsMenu != null) {
                optionsMenu.findItem(R.id.menu_edit).setVisible(false);
            }
        } else {
            if (optionsMenu != null) {
                optionsMenu.findItem(R.id.menu_edit).setVisible(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home does not return here. Its id cannot match menu_edit, so it still falls through to
        // super.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        if (id == R.id.menu_edit) {
            // The details fragment is looked up by the tag it was added with in replaceFragment.
            // If none is attached, the tap is consumed without effect.
            StatusDetailsFragment statusDetailsFragment = (StatusDetailsFragment) getSupportFragmentManager().findFragmentByTag(StatusDetailsFragment.fragmentTag());
            if (statusDetailsFragment != null) {
                statusDetailsFragment.returnStatusText();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Any exception raised while checking the network or scheduling the action is logged and
     * swallowed.
     */
    public void shareStatus(final Activity shareActivity, final String statusText, final String packageName) {
        try {
            // When offline, nothing is copied or shared and only the alert is shown. The caller
            // has already appended the "From :" line to the text.
            if (AppUtils.isNetworkAvailable(getActivity())) {
                runAction(() -> copyAndShare(statusText, shareActivity, packageName), 0);
            } else {
                dialogUtils.showAlert(getActivity(), getString(R.string.not_connected_message), getString(R.string.information), false);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void copyAndShare(final String shareText, final Activity shareActivity, final String packageName) {
        try {
            // A failed copy is logged, but sharing below still runs.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(getString(R.string.app_name), shareText);
            // Java assertions are off by default on Android, so a null clipboard would throw on
            // the next line and be caught below.
            assert clipboard != null;
            clipboard.setPrimaryClip(clip);
            dialogUtils.showToast(shareActivity, shareActivity.getString(R.string.shayari_copied));
        } catch (Exception e) {
            Logger.error(e);
        }

        // The intent is built and started from shareActivity, so its result with
        // AppConstants.shareRequestCode returns to that activity rather than to this one.
        Intent intentShare = new Intent(Intent.ACTION_SEND);
        intentShare.setType("text/plain");
        intentShare.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
        intentShare.putExtra(Intent.EXTRA_TEXT, shareText);
        // A null or empty packageName opens the system chooser. Otherwise the text goes straight
        // to that app.
        if (packageName != null && packageName.length() != 0) {
            intentShare.setPackage(packageName);
            shareActivity.startActivityForResult(intentShare, AppConstants.shareRequestCode);
        } else {
            shareActivity.startActivityForResult(Intent.createChooser(intentShare, "Share On..."), AppConstants.shareRequestCode);
        }
    }


    /**
     * Deferred through runAction, then ends this activity with the path as its result.
     */
    public void returnStatusPath(final String shayariPath) {
        runAction(() -> finishWithStatusPath(shayariPath), 2);
    }

    private void finishWithStatusPath(final String shayariPath) {
        Intent intent = new Intent();
        // The path is passed on unchanged, even when null.
        intent.putExtra("status_path", shayariPath);
        // The caller reads the path from the "status_path" extra.
        setResult(RESULT_OK, intent);
        // setResult has to come before finish, or the caller would not receive the path.
        finish();
    }

    /**
     * Called by a fragment to open the details of one status.
     */
    public void showDetailAt(final int position) {
        runAction(() -> openDetailFragment(position), 1);
    }

    private void openDetailFragment(final int position) {
        // The details screen receives only a position here, whereas the notification route passes
        // the full status_data.
        StatusDetailsFragment statusDetailsFragment = new StatusDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("status_position", position);
        bundle.putBoolean("is_select", isSelect);
        statusDetailsFragment.setArguments(bundle);
        replaceFragment(statusDetailsFragment, StatusDetailsFragment.fragmentTag());
    }


    /**
     * parent_id and categoryId are passed separately, so the list fragment gets whatever pair the
     * caller chose.
     */
    public void showCategory(final String pId, final String categoryId) {
        runAction(() -> openCategoryFragment(pId, categoryId), 1);
    }

    /**
     * Builds the list screen for one category and carries isSelect forward.
     */
    private void openCategoryFragment(final String pId, final String categoryId) {
        StatusListFragment statusListFragment = new StatusListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("parent_id", pId);
        bundle.putString("category_id", categoryId);
        bundle.putBoolean("is_select", isSelect);
        statusListFragment.setArguments(bundle);
        replaceFragment(statusListFragment, StatusListFragment.fragmentTag());
    }


    /**
     * Opens the sub categories under pId. No isSelect is attached to this screen.
     */
    public void showSubCategories(final String pId) {
        runAction(() -> openSubCategoryFragment(pId), 1);
    }

    private void openSubCategoryFragment(final String pId) {
        Logger.debug(tag, "parent_id:" + pId);
        StatusSubCategoryFragment statusSubCategoryFragment = new StatusSubCategoryFragment();
        Bundle bundle = new Bundle();
        bundle.putString("parent_id", pId);
        statusSubCategoryFragment.setArguments(bundle);
        replaceFragment(statusSubCategoryFragment, StatusSubCategoryFragment.getFragmentName());
    }

    /**
     * Drops the parsed metadata references before the base class tears down. Any exception is
     * printed and does not stop super.onDestroy.
     */
    @Override
    public void onDestroy() {
        try {
            if (metaDataJson != null) {
                metaDataJson = null;
            }

            if (metaDataType != null) {
                metaDataType = null;
            }

            if (metaDataCategory != null) {
                metaDataCategory = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

}
