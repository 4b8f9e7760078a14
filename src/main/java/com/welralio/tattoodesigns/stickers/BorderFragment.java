/*
 * Shows border images grouped by category: category metadata is read from a stored JSON
 * preference, the categories fill a horizontal list, and the paths of the chosen category fill a
 * three-column grid. Choosing a category runs DirectoryLoadTask, which reads cached paths from
 * DatabaseHelper on a background thread. When none are cached, fetchDirectory asks MainActivity
 * whether to proceed, and requestDirectory posts to the directory API. DirectoryResponseHandler
 * keeps the raw body in metaDataJson, and ResponseParseTask parses it, caches each path and
 * refreshes the grid. The shared directories list is rebuilt only in each task's onPostExecute,
 * and picking a grid item hands its path to MainActivity and closes the screen.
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
import com.welralio.tattoodesigns.adapters.ImageGridAdapter;
import com.welralio.tattoodesigns.adapters.CategoryListAdapter;
import com.welralio.tattoodesigns.api.ApiRequests;
import com.welralio.tattoodesigns.ai.DatabaseHelper;
import com.welralio.tattoodesigns.dialogs.DialogHelper;
import com.welralio.tattoodesigns.utils.AppUtils;
import com.welralio.tattoodesigns.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

public class BorderFragment extends androidx.fragment.app.Fragment {

    private TextView emptyText;
    private RecyclerView categoryView;
    private CategoryListAdapter categoryAdapter;
    private RecyclerView gridView;
    private ImageGridAdapter gridAdapter;
    private ProgressDialogThread progressDialog;
    public DialogHelper dialogHelper = new DialogHelper();
    private ImageLoader imageLoader;
    /**
     * Holds the stored metadata JSON after loadMetaData, and later the raw directory response
     * between DirectoryResponseHandler.onSuccess and ResponseParseTask; onStart resets it to null
     * before each request.
     */
    private String metaDataJson;
    /**
     * Reused for two different Gson targets: MetaDataCategory in loadMetaData and
     * ArrayList<String> in ResponseParseTask.
     */
    private Type listType;
    private MetaDataCategory metaData;
    private DatabaseHelper directoryDatabase;
    /**
     * Kept between requests so requestDirectory can cancel the previous client's pending requests
     * before creating a new one.
     */
    private AsyncHttpClient httpClient;
    /**
     * Filled by loadMetaData before the category adapter is built; its size decides whether the
     * selector is hidden or the screen closes.
     */
    private ArrayList<DirectoryCategoryData> categories = new ArrayList<>();
    /**
     * Paths shown in the grid, cleared and refilled by the load tasks on the main thread; for the
     * first category the asset entry sits at index 0.
     */
    private ArrayList<String> directories = new ArrayList<>();

    private String logTag = getClass().getSimpleName();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_border_layout, container, false);


        directoryDatabase = new DatabaseHelper(getActivity());

        // The adapters below receive imageLoader. If it threw here, they get null.
        initImageLoader();

        // Must run before the size checks below, which read the categories list this call fills.
        loadMetaData();

        emptyText = view.findViewById(R.id.empty_text);
        emptyText.setVisibility(View.GONE);

        categoryView = view.findViewById(R.id.category_list);
        categoryView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        categoryAdapter = new CategoryListAdapter(getActivity(), imageLoader);
        categoryView.setAdapter(categoryAdapter);
        categoryAdapter.setCategories(categories);
        categoryView.setHasFixedSize(true);
        categoryAdapter.setListener((position, view1) -> {
                onCategoryItemClick(position, view1);
        });

        gridView = view.findViewById(R.id.stickers_grid);
        gridView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        gridAdapter = new ImageGridAdapter(imageLoader);
        gridView.setAdapter(gridAdapter);
        gridView.setHasFixedSize(true);
        // Grid clicks pass the item view, whose tag is expected to hold the path string.
        gridAdapter.setOnItemClickListener((position, view1) -> {
            onDirectoryItemClick(position, view1);
        });

        // With no categories there is nothing to show, so the screen closes at once; with exactly
        // one, the selector is hidden because there is no choice to make.
        if (categories.size() != 0) {

            if (categories.size() == 1) {
                categoryView.setVisibility(View.GONE);
            } else {
                categoryView.setVisibility(View.VISIBLE);
            }

            // Opens the first category at position 0, which is also the position that gets the
            // asset entry at the head of the grid.
            loadDirectories(0, categories.get(0));

        } else {
            getActivity().onBackPressed();
        }

        ImageView ivBackButton = view.findViewById(R.id.back_button);
        ivBackButton.setOnClickListener(view1 -> {
            onBackClick(view1);
        });

        return view;
    }

    private void onCategoryItemClick(int position, View view) {
        // Item views are expected to carry their DirectoryCategoryData as a tag; a view without
        // one is ignored.
        DirectoryCategoryData data = (DirectoryCategoryData) view.getTag();
        if (data != null) {
            loadDirectories(position, data);
        }
    }

    private void onDirectoryItemClick(int position, View view) {
        String directoryPath = (String) view.getTag();
        // A missing or empty path tag ends the click with no effect.
        if ((directoryPath == null) || (directoryPath.length() == 0)) {
            return;
        }
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).onBorderSelected(directoryPath);
            getActivity().onBackPressed();
        }
    }


    private void onBackClick(View view) {
        getActivity().onBackPressed();
    }


    private void updateDirectoryViews() {

        // The empty text appears only when directories has no entries; the adapter gets the list
        // either way, so an empty list also clears the grid.
        if ((directories != null) && (directories.size() > 0)) {
            if (emptyText.getVisibility() == View.VISIBLE) {
                emptyText.setVisibility(View.GONE);
            }
        } else {
            if (emptyText.getVisibility() == View.GONE) {
                emptyText.setVisibility(View.VISIBLE);
            }
        }
        gridAdapter.setItems(directories);

    }

    private void initImageLoader() {

        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.error(e);
        }
    }


    /**
     * The dialog is created once and reused for every later show, and dismiss is tried only if it
     * exists. Exceptions are logged, so a dialog problem does not stop loading.
     */
    private void showProgress(boolean show) {
        try {
            if (show) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialogThread(getActivity());
                }
                progressDialog.run();
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void loadMetaData() {

        // A missing preference yields the empty default, which skips parsing and leaves categories
        // empty, so onCreateView then closes the screen.
        metaDataJson = AppUtils.getString(getActivity(), "meta_data", "");
        if ((metaDataJson != null) && (metaDataJson.length() > 0)) {
            Logger.debug(logTag, "response:" + metaDataJson);

            listType = new TypeToken<MetaDataCategory>() {
            }.getType();

            metaData = new Gson().fromJson(metaDataJson, listType);
            // Categories are added only when the parsed object and its border list are present and
            // not empty.
            if ((metaData != null) && (metaData.border_categoryDatas != null) && (!metaData.border_categoryDatas.isEmpty())) {
                Logger.debug(logTag,"border_categoryDatas:"+metaData.border_categoryDatas.size());
                categories.addAll(metaData.border_categoryDatas);
            }
        }
    }

    private void loadDirectories(final int position, final DirectoryCategoryData category) {

        try {
            // Emptying the shared list first stops the previous category's paths from showing
            // while the new ones load.
            directories.clear();
            DirectoryLoadTask loader = new DirectoryLoadTask(position, category);
            loader.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @SuppressLint("StaticFieldLeak")
    private class DirectoryLoadTask extends AsyncTask<Void, Void, DirectoryCategoryData> {
        DirectoryCategoryData category;
        int position;
        /**
         * Private to the task, so the background thread never writes the shared directories list.
         */
        ArrayList<String> paths = new ArrayList<>();

        DirectoryLoadTask(int position, DirectoryCategoryData category) {
            this.category = category;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected DirectoryCategoryData doInBackground(Void... nothing) {

            try {

                // This fills the task's own list, which onPostExecute puts in directories. If it throws, the list
                // stays empty and onPostExecute falls through to a network fetch.
                paths.addAll(directoryDatabase.getPaths(category.category_id));

            } catch (Exception e) {
                Logger.error(e);
            }

            return category;
        }

        @Override
        protected void onPostExecute(DirectoryCategoryData directoryCategoryData) {
            super.onPostExecute(directoryCategoryData);

            // Progress is dismissed before the possible network fallback, whose handler shows it
            // again in onStart.
            showProgress(false);
            directories.clear();
            directories.addAll(paths);

            if (directories.size() > 0) {

                // Shuffling before the insert keeps the asset entry first: five cached paths
                // become a shuffled five with the asset added at index 0, six items in all.
                Collections.shuffle(directories);

                // the first category starts with the blank border
                if (position == 0) {
                    directories.add(0, "assets://border_00.png");
                }
                updateDirectoryViews();

            } else {
                // nothing cached yet, download the list
                fetchDirectory(position, directoryCategoryData);
            }
        }
    }

    private void fetchDirectory(int position, DirectoryCategoryData category) {

        // Without a connection an alert is shown and the grid is refreshed with the still-empty
        // list, which brings up the empty text.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            dialogHelper.showAlert(getActivity(), getString(R.string.alert_title_internet_error), getString(R.string.alert_message_internet_error), false);
            updateDirectoryViews();
        } else {

            try {
                // The ready check and download happen only when getActivity() is a MainActivity.
                if(getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).runWhenReady(allow -> {
                        requestDirectory(category, position,  allow);
                    });
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    private void requestDirectory(DirectoryCategoryData category, int position, boolean allow){
        if (allow) {

            String dir = category.dir_path;

            // The request key joins dir_path and category_id: dir_path "borders/" with id "7"
            // gives "borders/7", while a null or empty dir_path gives just "7".
            if ((dir == null) || (dir.length() == 0)) {
                dir = category.category_id;
            } else {
                dir += category.category_id;
            }

            RequestParams params = ApiRequests.getDirectoryParams(dir);

            // Pending requests on the previous client are cancelled, with interruption allowed,
            // before a new client replaces it.
            if (httpClient != null) {
                httpClient.cancelRequests(getActivity(), true);
            }

            httpClient = new AsyncHttpClient(false, 80, 443);
            AppUtils.configureClient(getActivity(), httpClient, true);
            httpClient.post(getActivity(), ApiRequests.getDirectoryUrl(), params, new DirectoryResponseHandler(position, category));

        }
    }


    /**
     * Carries the position and category on to ResponseParseTask, which needs them to cache the
     * paths and to decide on the asset entry.
     */
    private class DirectoryResponseHandler extends AsyncHttpResponseHandler {
        DirectoryCategoryData category;
        int position;

        DirectoryResponseHandler(int position, DirectoryCategoryData category) {
            this.category = category;
            this.position = position;
        }

        @Override
        public void onStart() {

            super.onStart();
            // Only this request's answer is parsed in onFinish, so a failed request parses nothing.
            metaDataJson = null;

            showProgress(true);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            try {

                // The body is decoded with the charset named in a string resource; a decoding
                // error is logged and leaves metaDataJson null, as onStart set it.
                metaDataJson = new String(responseBody, getString(R.string.data_charset));
                if (metaDataJson.length() > 0) {
                    Logger.debug(logTag, "DirectoryResponceHandler response:" + metaDataJson);
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // The library calls onFinish after success and after failure, so parsing runs either
            // way; after a failure metaDataJson is null and the task adds no paths.
            ResponseParseTask loader = new ResponseParseTask(position, category);
            loader.execute();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            try {
                Logger.debug(logTag, "error:" + error.getMessage());
                // Only the progress dialog is dismissed here; the grid is still refreshed by the
                // parse task that onFinish starts.
                showProgress(false);
            } catch (Exception e) {
                Logger.error(e);
            }
        }


    }

    @SuppressLint("StaticFieldLeak")
    private class ResponseParseTask extends AsyncTask<Void, Void, Void> {
        DirectoryCategoryData category;
        int position;
        ArrayList<String> paths = new ArrayList<>();

        ResponseParseTask(int position, DirectoryCategoryData category) {
            this.category = category;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Void doInBackground(Void... nothing) {

            try {
                if ((metaDataJson != null) && (metaDataJson.length() > 0)) {
                    Logger.debug(logTag, "response:" + metaDataJson);

                    listType = new TypeToken<ArrayList<String>>() {
                    }.getType();

                    // The body is expected to be a JSON array of strings; any other shape makes
                    // Gson throw, which is logged and leaves paths empty.
                    ArrayList<String> directoryArrayList = new Gson().fromJson(metaDataJson, listType);
                    if ((directoryArrayList != null) && (!directoryArrayList.isEmpty())) {
                        Logger.debug(logTag,"directoryArrayList:"+directoryArrayList.size());
                        // cache each downloaded entry for the category
                        for (int i = 0; i < directoryArrayList.size(); i++) {
                            directoryDatabase.insertPath(category.category_id, directoryArrayList.get(i));
                            paths.add(directoryArrayList.get(i));
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            showProgress(false);
            // An empty result leaves directories as the earlier load cleared it, so the first
            // category then shows only the asset entry and any other category shows the empty
            // text.
            if (!paths.isEmpty()) {
                directories.clear();
                directories.addAll(paths);
            }

            Collections.shuffle(directories);

            if (position == 0) {
                directories.add(0, "assets://border_00.png");
            }

            updateDirectoryViews();
        }
    }

    /**
     * This drops parsed data and detaches both adapters. Exceptions are swallowed so super.onDestroy()
     * always runs.
     */
    @Override
    public void onDestroy() {
        try {
            metaDataJson = null;
            listType = null;
            metaData = null;
            directories.clear();
            gridAdapter.clearItems();
            gridView.removeAllViewsInLayout();
            gridView.setAdapter(null);
            // Clearing categories means a later loadMetaData does not append to entries left from
            // before.
            categories.clear();
            categoryAdapter.clear();
            categoryView.removeAllViewsInLayout();
            categoryView.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Returns a fixed string, unlike logTag, which is taken from the runtime class.
     */
    public static String getFragmentName(){
        return "BorderFragment";
    }

}
