/*
 * Shows sticker categories, read from a saved "meta_data" JSON string, in a horizontal list, and
 * the stickers of the chosen category in a three-column grid; tapping a sticker hands its path to
 * MainActivity and goes back. Each category first loads from the DatabaseHelper cache in
 * LoadStickersTask, and only when that yields nothing does requestCategory check the network, wait
 * on MainActivity.runWhenReady and post a download. The response handler keeps the body in the
 * shared responseJson field, and ParseStickersTask turns it into a list of paths, caches each one
 * and shows them. stickerNames is the one list the grid displays, and toggleProgress drives a
 * single lazily made progress dialog shared by every step.
 */
package com.welralio.tattoodesigns.stickers;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.objects.DirectoryCategoryData;
import com.android.objects.MetaDataCategory;
import com.android.progressview.ProgressDialogThread;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.welralio.tattoodesigns.MainActivity;
import com.welralio.tattoodesigns.R;
import com.welralio.tattoodesigns.adapters.CategoryListAdapter;
import com.welralio.tattoodesigns.adapters.PreviewListAdapter;
import com.welralio.tattoodesigns.api.ApiRequests;
import com.welralio.tattoodesigns.ai.DatabaseHelper;
import com.welralio.tattoodesigns.dialogs.DialogHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welralio.tattoodesigns.utils.AppUtils;
import com.welralio.tattoodesigns.utils.Logger;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

public class StickerFragment extends androidx.fragment.app.Fragment {
    private TextView emptyView;

    private CategoryListAdapter categoryAdapter;
    private ImageLoader imageLoader;
    private MetaDataCategory metaData;
    private PreviewListAdapter stickerAdapter;

    private AsyncHttpClient httpClient;
    private DatabaseHelper stickerCache;
    /**
     * Filled by loadMetaData before the views are built; its first entry is loaded on create, and
     * an empty list sends the fragment straight back.
     */
    private ArrayList<DirectoryCategoryData> categories = new ArrayList<>();
    /**
     * The list handed to the grid adapter; cleared on each category switch and refilled by one of
     * the two tasks, always in shuffled order.
     */
    private ArrayList<String> stickerNames = new ArrayList<>();

    private RecyclerView categoryList;
    private RecyclerView stickerGrid;

    private String TAG = getClass().getSimpleName();

    public DialogHelper messageDialog = new DialogHelper();

    /**
     * Shared scratch text: holds the saved meta_data string during loadMetaData, then each
     * downloaded response body for ParseStickersTask.
     */
    private String responseJson;
    private Type responseType;
    private ProgressDialogThread progressDialog;


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View layout = layoutInflater.inflate(R.layout.fragment_sticker, viewGroup, false);
        this.stickerCache = new DatabaseHelper(getActivity());
        // This must run before the adapters below are built, since both take imageLoader. If
        // getInstance throws, imageLoader stays null.
        initImageLoader();
        loadMetaData();
        this.emptyView = layout.findViewById(R.id.empty_text);
        this.emptyView.setVisibility(View.GONE);
        this.categoryList = layout.findViewById(R.id.category_grid);
        this.categoryList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        this.categoryAdapter = new CategoryListAdapter(getActivity(), this.imageLoader);
        this.categoryList.setAdapter(this.categoryAdapter);
        this.categoryAdapter.setCategories(this.categories);
        this.categoryList.setHasFixedSize(true);
        this.categoryAdapter.setListener((i, view) -> StickerFragment.this.onCategoryClick(i, view));

        this.stickerGrid = layout.findViewById(R.id.sticker_grid);
        this.stickerGrid.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        this.stickerAdapter = new PreviewListAdapter(this.imageLoader);
        this.stickerGrid.setAdapter(this.stickerAdapter);
        this.stickerGrid.setHasFixedSize(true);
        this.stickerAdapter.setListener((i, view) -> StickerFragment.this.onStickerClick(i, view));
        // With exactly one category there is nothing to pick, so the category strip is hidden;
        // with two or more it stays visible.
        if (this.categories.size() != 0) {
            if (this.categories.size() == 1) {
                this.categoryList.setVisibility(View.GONE);
            } else {
                this.categoryList.setVisibility(View.VISIBLE);
            }
            loadStickers(this.categories.get(0));

        } else {
            getActivity().onBackPressed();
        }
        ((ImageView) layout.findViewById(R.id.btnBack)).setOnClickListener(
            view -> StickerFragment.this.onBackClick(view));

        return layout;
    }

    private void onCategoryClick(int i, View view) {
        // The clicked view's tag is read as the category; a null tag makes the click do nothing,
        // and a tag of another type would throw ClassCastException.
        DirectoryCategoryData directoryCategoryData = (DirectoryCategoryData) view.getTag();
        if (directoryCategoryData != null) {
            loadStickers(directoryCategoryData);
        }
    }

    private void onStickerClick(int i, View view) {
        // The click does nothing unless the tag holds a non-empty path and the host activity is
        // MainActivity.
        String path = (String) view.getTag();
        if (path != null && path.length() != 0 && (getActivity() instanceof MainActivity)) {
            ((MainActivity) getActivity()).onStickerPathSelected(path);
            getActivity().onBackPressed();
        }
    }

    private void onBackClick(View view) {
        getActivity().onBackPressed();
    }

    /**
     * Shows the empty text when the list is null or empty and hides it otherwise; in both cases
     * the current list is passed on to the adapter.
     */
    private void updateEmptyView() {
        if (this.stickerNames == null || this.stickerNames.size() <= 0) {
            if (this.emptyView.getVisibility() == View.GONE) {
                this.emptyView.setVisibility(View.VISIBLE);
            }
        } else if (this.emptyView.getVisibility() == View.VISIBLE) {
            this.emptyView.setVisibility(View.GONE);
        }
        this.stickerAdapter.setImagePaths(this.stickerNames);
    }

    /**
     * Bound to one category so the parse that follows caches paths under that category's id.
     */
    private class StickerResponseHandler extends AsyncHttpResponseHandler {
        DirectoryCategoryData category;

        StickerResponseHandler(DirectoryCategoryData directoryCategoryData) {
            this.category = directoryCategoryData;
        }

        @Override
        public void onStart() {
            super.onStart();
            // Only this request's answer is parsed in onFinish, so a failed request parses nothing.
            StickerFragment.this.responseJson = null;
            StickerFragment.this.toggleProgress(true);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                // The body is decoded with the charset named in the string resource; if that
                // throws, responseJson keeps the null set in onStart.
                StickerFragment.this.responseJson = new String(responseBody, StickerFragment.this.getString(R.string.encoding_utf8));
                if (StickerFragment.this.responseJson.length() > 0) {
                    Logger.debug(StickerFragment.this.TAG, "DirectoryResponceHandler response:" + StickerFragment.this.responseJson);
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // AsyncHttpResponseHandler calls onFinish after success and after failure alike, so
            // the parse task runs either way and finds nothing to parse when no body was stored.
            new ParseStickersTask(this.category).execute();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            try {
                Logger.debug(StickerFragment.this.TAG, "error:" + error.getMessage());
                // The dialog is hidden here, but ParseStickersTask shows it again briefly right
                // after from onFinish.
                StickerFragment.this.toggleProgress(false);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    // Loads the cached stickers of a category; downloads them when none are cached.
    @SuppressLint("StaticFieldLeak")
    private class LoadStickersTask extends AsyncTask<Void, Void, DirectoryCategoryData> {
        DirectoryCategoryData category;
        ArrayList<String> paths = new ArrayList<>();

        LoadStickersTask(DirectoryCategoryData directoryCategoryData) {
            this.category = directoryCategoryData;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            StickerFragment.this.toggleProgress(true);
        }

        @Override
        public DirectoryCategoryData doInBackground(Void... voids) {
            try {
                // The names go to this task's own list, which onPostExecute puts in stickerNames, so that ends up
                // holding only this category's cached names.
                this.paths.addAll(StickerFragment.this.stickerCache.getPaths(this.category.category_id));
            } catch (Exception e) {
                Logger.error(e);
            }
            // Returned so onPostExecute can pass the same category on to requestCategory when the
            // cache is empty.
            return this.category;
        }

        @Override
        public void onPostExecute(DirectoryCategoryData directoryCategoryData) {
            super.onPostExecute(directoryCategoryData);
            StickerFragment.this.toggleProgress(false);
            StickerFragment.this.stickerNames.clear();
            StickerFragment.this.stickerNames.addAll(this.paths);
            // With, say, 12 cached names they are shuffled and shown with no network use; with 0
            // the category is downloaded instead.
            if (StickerFragment.this.stickerNames.size() > 0) {
                Collections.shuffle(StickerFragment.this.stickerNames);
                StickerFragment.this.updateEmptyView();
                return;
            }
            StickerFragment.this.requestCategory(directoryCategoryData);
        }
    }

    // Parses the downloaded sticker list and caches each entry for the category.
    @SuppressLint("StaticFieldLeak")
    private class ParseStickersTask extends AsyncTask<Void, Void, Void> {
        DirectoryCategoryData category;
        ArrayList<String> paths = new ArrayList<>();

        ParseStickersTask(DirectoryCategoryData directoryCategoryData) {
            this.category = directoryCategoryData;

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            StickerFragment.this.toggleProgress(true);
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                // Expects a JSON array of strings; for ["a.png","b.png"] it makes two cache
                // inserts and two entries in paths. Any exception is logged, and paths keeps
                // whatever was added before it.
                if (StickerFragment.this.responseJson != null && StickerFragment.this.responseJson.length() > 0) {
                    Logger.debug(StickerFragment.this.TAG, "response:" + StickerFragment.this.responseJson);
                    StickerFragment.this.responseType = new TypeToken<ArrayList<String>>(){}.getType();
                    ArrayList<String> arrayList = new Gson().fromJson(StickerFragment.this.responseJson, StickerFragment.this.responseType);
                    if (arrayList != null && !arrayList.isEmpty()) {
                        Logger.debug(StickerFragment.this.TAG, "directoryArrayList:" + arrayList.size());
                        for (int i = 0; i < arrayList.size(); i++) {
                            StickerFragment.this.stickerCache.insertPath(this.category.category_id, arrayList.get(i));
                            this.paths.add(arrayList.get(i));
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            StickerFragment.this.toggleProgress(false);
            // When nothing was parsed, stickerNames is left as it was; on the download path that
            // is the empty list LoadStickersTask left, so the empty text appears.
            if (!this.paths.isEmpty()) {
                StickerFragment.this.stickerNames.clear();
                StickerFragment.this.stickerNames.addAll(this.paths);
            }
            Collections.shuffle(StickerFragment.this.stickerNames);
            StickerFragment.this.updateEmptyView();
        }
    }

    /**
     * A failure is only logged and leaves imageLoader null, which the adapters then receive.
     */
    private void initImageLoader() {
        try {
            this.imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * One ProgressDialogThread is made on first show and reused; showing calls run and hiding
     * calls dismiss only if one exists. Errors from either are logged and never leave this method.
     */
    private void toggleProgress(boolean show) {
        if (show) {
            try {
                if (this.progressDialog == null) {
                    this.progressDialog = new ProgressDialogThread(getActivity());
                }
                this.progressDialog.run();
            } catch (Exception e) {
                try {
                    Logger.error(e);
                } catch (Exception e2) {
                    Logger.error(e2);
                }
            }
        } else {
            try {
                if (this.progressDialog != null) {
                    this.progressDialog.dismiss();
                }
            } catch (Exception e) {
                try {
                    Logger.error(e);
                } catch (Exception e2) {
                    Logger.error(e2);
                }
            }
        }
    }

    /**
     * Reads the string saved under "meta_data" (default empty), parses it as MetaDataCategory and
     * copies its sticker categories; an empty string, null result or empty list leaves categories
     * empty.
     */
    private void loadMetaData() {
        this.categories.clear();
        this.responseJson = AppUtils.getString(getActivity(), "meta_data", "");
        if (this.responseJson != null && this.responseJson.length() > 0) {
            Logger.debug(this.TAG, "response:" + this.responseJson);
            this.responseType = new TypeToken<MetaDataCategory>(){}.getType();
            this.metaData = new Gson().fromJson(this.responseJson, this.responseType);
            if (this.metaData != null && this.metaData.stickers_categoryDatas != null && !this.metaData.stickers_categoryDatas.isEmpty()) {
                Logger.debug(this.TAG, "stickers_categoryDatas:" + this.metaData.stickers_categoryDatas.size());
                this.categories.addAll(this.metaData.stickers_categoryDatas);
            }
        }
    }

    /**
     * Any exception raised while starting the task is printed and the list stays cleared.
     */
    private void loadStickers(DirectoryCategoryData directoryCategoryData) {
        try {
            this.stickerNames.clear();
            // The list is cleared on the calling thread; the task refills it in onPostExecute.
            new LoadStickersTask(directoryCategoryData).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no network an alert is shown and the empty view refreshed. With a network the download
     * is only scheduled when the host is MainActivity; otherwise nothing further happens.
     */
    private void requestCategory(DirectoryCategoryData directoryCategoryData) {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            try {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).runWhenReady(ready -> StickerFragment.this.downloadCategory(directoryCategoryData, ready));
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        } else {
            this.messageDialog.showAlert(getActivity(), getString(R.string.dialog_title_ge), getString(R.string.no_internet_message), false);
            this.updateEmptyView();
        }
    }

    private void downloadCategory(DirectoryCategoryData directoryCategoryData, boolean ready) {
        // The download goes ahead only when runWhenReady passes true.
        if (!ready) {
            return;
        }
        // The directory key is category_id alone when dir_path is null or empty, and otherwise
        // dir_path followed by category_id, so dir_path "stickers/" and id "hearts" give
        // "stickers/hearts".
        RequestParams params = ApiRequests.getDirectoryParams((directoryCategoryData.dir_path == null || directoryCategoryData.dir_path.length() == 0) ? directoryCategoryData.category_id : directoryCategoryData.dir_path + directoryCategoryData.category_id);
        // Requests still pending for this context on the earlier client are cancelled, so an
        // answer for a previous category does not arrive after the new one starts.
        if (this.httpClient != null) {
            this.httpClient.cancelRequests(getActivity(), true);
        }
        // A fresh client is made for each download, with ports 80 and 443 and configured through
        // AppUtils before the post.
        this.httpClient = new AsyncHttpClient(false, 80, 443);
        AppUtils.configureClient(getActivity(), this.httpClient, true);
        this.httpClient.post(getActivity(), ApiRequests.getDirectoryUrl(), params, new StickerResponseHandler(directoryCategoryData));
    }

    /**
     * Cancels pending requests, drops the shared text, type and data, and detaches both adapters;
     * any exception is printed so super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        try {
            if (this.httpClient != null) {
                this.httpClient.cancelRequests(getActivity(), true);
            }
            this.responseJson = null;
            this.responseType = null;
            this.metaData = null;
            this.stickerNames.clear();
            this.categories.clear();
            this.categoryAdapter.clear();
            this.categoryList.removeAllViewsInLayout();
            this.categoryList.setAdapter(null);
            this.stickerAdapter.clear();
            this.stickerGrid.removeAllViewsInLayout();
            this.stickerGrid.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Returns a fixed name that does not change with the class name, unlike TAG.
     */
    public static String getFragmentName() {
        return "StickerFragment";
    }
}
