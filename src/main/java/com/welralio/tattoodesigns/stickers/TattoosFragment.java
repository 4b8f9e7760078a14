/*
 * Shows tattoo categories in a horizontal strip and the image paths of the selected category in a
 * three-column grid, handing a tapped path to MainActivity. Categories come from meta data JSON
 * stored in the preferences, read once while the view is created, and the first category is loaded
 * straight away. Loading a category reads its paths from the local database on a background task.
 * If none are stored, it asks the server through MainActivity.runWhenReady and keeps the response
 * body in metaDataJson. A second background task parses that body, stores each path in the
 * database and shows the paths, so the metaDataJson and responseType fields are shared by the meta
 * data parsing and the directory response parsing.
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

import androidx.fragment.app.Fragment;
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
import com.welralio.tattoodesigns.adapters.ImageGridAdapter;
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

/**
 * Tattoo listing Fragment having grid and categories
 */
public class TattoosFragment extends Fragment {
    /**
     * Tag passed to Logger.debug for every debug message of this fragment and its inner classes.
     */
    private String logTag = getClass().getSimpleName();
    private TextView emptyView;
    private RecyclerView categoryRecycler;
    private RecyclerView tattooGrid;
    private CategoryListAdapter categoryAdapter;
    private ImageGridAdapter tattooAdapter;
    /**
     * The list handed to the grid adapter; it is cleared and refilled on the main thread by
     * loadTattoos and the tasks' onPostExecute methods.
     */
    private ArrayList<String> tattooPaths = new ArrayList<>();
    private ArrayList<DirectoryCategoryData> categories = new ArrayList<>();
    private ProgressDialogThread progressDialog;
    public DialogHelper alertDialog = new DialogHelper();
    private DatabaseHelper dbHelper;
    /**
     * First holds the stored meta data JSON, later the body of the latest directory response,
     * which ParseDirectoryTask reads from its background thread.
     */
    private String metaDataJson;
    private MetaDataCategory metaData;
    private AsyncHttpClient httpClient;
    private ImageLoader imageLoader;
    /**
     * Reused as the Gson target type, first MetaDataCategory and later a list of strings.
     */
    private Type responseType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_stickers, container, false);
        // The database helper must exist before any LoadTattoosTask or ParseDirectoryTask runs;
        // the first one is started further down in this method.
        dbHelper = new DatabaseHelper(getActivity());
        // Called before the adapters are built, because both receive imageLoader in their
        // constructors.
        initImageLoader();
        // Fills categories before the adapter gets the list and before its size is checked below.
        loadMetaData();
        emptyView = (TextView) rootView.findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);
        categoryRecycler = (RecyclerView) rootView.findViewById(R.id.recycler);
        categoryRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        categoryAdapter = new CategoryListAdapter(getActivity(), imageLoader);
        categoryRecycler.setAdapter(categoryAdapter);
        categoryAdapter.setCategories(categories);
        categoryRecycler.setHasFixedSize(true);
        categoryAdapter.setListener((position, view) -> {
            onCategoryClick(position, view);
        });
        tattooGrid = (RecyclerView) rootView.findViewById(R.id.gridView);
        // Three columns per row.
        tattooGrid.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        tattooAdapter = new ImageGridAdapter(imageLoader);
        tattooGrid.setAdapter(tattooAdapter);
        tattooGrid.setHasFixedSize(true);
        tattooAdapter.setOnItemClickListener((position, view) -> {
            onTattooClick(position, view);
        });
        // No categories makes the fragment leave through a back press. Exactly one category hides
        // the strip, since there is nothing to switch to, and two or more show it; either way the
        // first category is loaded.
        if (categories.size() != 0) {
            if (categories.size() == 1) {
                categoryRecycler.setVisibility(View.GONE);
            } else {
                categoryRecycler.setVisibility(View.VISIBLE);
            }
            loadTattoos(categories.get(0));
        } else
            getActivity().onBackPressed();
        ImageView backView = (ImageView) rootView.findViewById(R.id.back);
        backView.setOnClickListener(v -> {
            onBackClick(v);
        });
        return rootView;

    }

    private void onCategoryClick(int position, View view) {
        // The category comes from the clicked view's tag and the position is not used; a view
        // without a tag does nothing.
        DirectoryCategoryData category = (DirectoryCategoryData) view.getTag();
        if (category != null)
            loadTattoos(category);
    }

    private void onTattooClick(int position, View view) {
        String path = (String) view.getTag();
        // A missing or empty path is ignored, and the selection is only passed on when getActivity() is a
        // MainActivity.
        if (path != null && path.length() != 0) {
            if (getActivity() instanceof MainActivity) {
                MainActivity activity = (MainActivity) getActivity();
                activity.onTattooSelected(path);
                // After handing the path over, the back press closes this fragment.
                getActivity().onBackPressed();
            }
        }
    }

    private void onBackClick(View view) {
        getActivity().onBackPressed();
    }

    private void initImageLoader() {
        try {
            // A failure is logged and imageLoader stays null, and that null is what both adapters
            // then receive.
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * The dialog object is created once and reused: showing calls run() on it each time, and
     * hiding calls dismiss() only if it was ever created. Exceptions are logged, so callers in
     * task and network callbacks continue.
     */
    private void showProgress(boolean show) {
        try {
            if (show) {
                if (progressDialog == null)
                    progressDialog = new ProgressDialogThread(getActivity());
                progressDialog.run();
            } else {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * The empty view follows the list size, for example 0 paths shows it and 12 hides it, and the
     * adapter is given the same list instance each time.
     */
    private void updateTattoosView() {
        if (tattooPaths != null && tattooPaths.size() > 0) {
            if (emptyView.getVisibility() == View.VISIBLE)
                emptyView.setVisibility(View.GONE);
        } else {
            if (emptyView.getVisibility() == View.GONE)
                emptyView.setVisibility(View.VISIBLE);
        }
        tattooAdapter.setItems(tattooPaths);
    }

    /**
     * Reads the tattoo categories from the meta data stored in the preferences.
     */
    private void loadMetaData() {
        // Cleared first so a repeated call does not add the categories twice.
        categories.clear();
        metaDataJson = AppUtils.getString(getActivity(), "meta_data", "");
        // A missing preference gives no text, parsing is skipped and categories stays empty, which
        // makes onCreateView leave the fragment.
        if (metaDataJson != null && metaDataJson.length() > 0) {
            Logger.debug(logTag, "response:" + metaDataJson);
            responseType = new TypeToken<MetaDataCategory>() {
            }.getType();
            Gson jsonParser = new Gson();
            metaData = jsonParser.fromJson(metaDataJson, responseType);
            // Only a non-null, non-empty tattoo category list is copied into categories.
            if (metaData != null && metaData.tattoos_categoryDatas != null && !metaData.tattoos_categoryDatas.isEmpty()) {
                Logger.debug(logTag, "tattoos_categoryDatas:" + metaData.tattoos_categoryDatas.size());
                categories.addAll(metaData.tattoos_categoryDatas);
            }
        }
    }

    /**
     * @param category: gets tattoo paths from db
     */
    private void loadTattoos(DirectoryCategoryData category) {
        try {
            // The previous category's paths are dropped before the task for the new category
            // starts.
            tattooPaths.clear();
            LoadTattoosTask task = new LoadTattoosTask(category);
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * @param categoryData: this will request the server for the tattoos in each category
     */
    private void requestDirectory(DirectoryCategoryData categoryData) {
        // Offline, an alert is shown and updateTattoosView shows the empty view, because this
        // method is reached only after the stored paths came back empty.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            try {
                // If the host is not a MainActivity, no request is made and the grid stays as it
                // is.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).runWhenReady(ready -> fetchDirectory(categoryData, ready));
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        } else {
            alertDialog.showAlert(getActivity(), getString(R.string.app_name), getString(R.string.msg_internet_connection_error), false);
            updateTattoosView();
        }
    }

    private void fetchDirectory(DirectoryCategoryData categoryData, boolean ready) {
        // The fetch only starts when the runWhenReady callback reports true; a false value sends
        // nothing.
        if (ready) {
            // The directory parameter is dir_path followed by category_id when dir_path is
            // non-empty, for example "x/" and "12" give "x/12"; otherwise it is category_id alone.
            RequestParams params = ApiRequests.getDirectoryParams(
                    categoryData.dir_path != null && categoryData.dir_path.length() != 0 ?
                            categoryData.dir_path + categoryData.category_id : categoryData.category_id);
            // Requests still pending on the previous client are cancelled before a new client
            // replaces it, so an older category's response does not land after a newer one.
            if (httpClient != null) {
                httpClient.cancelRequests(getActivity(), true);
            }
            // The library constructor arguments are: no fix for missing HTTP responses, port 80
            // for http and port 443 for https.
            httpClient = new AsyncHttpClient(false, 80, 443);
            AppUtils.configureClient(getActivity(), httpClient, true);
            // The handler is bound to this category, so the parsed paths are stored and shown
            // under its id.
            httpClient.post(getActivity(), ApiRequests.getUrl(), params, new DirectoryResponseHandler(categoryData));
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Parsed data is dropped and both adapters detached from their RecyclerViews before
            // super.onDestroy() is called; a failure here is printed and super.onDestroy() still runs.
            this.metaDataJson = null;
            this.responseType = null;
            this.metaData = null;
            tattooPaths.clear();
            categories.clear();
            categoryAdapter.clear();
            categoryRecycler.removeAllViewsInLayout();
            categoryRecycler.setAdapter(null);
            tattooAdapter.clearItems();
            tattooGrid.removeAllViewsInLayout();
            tattooGrid.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Returns a fixed name that does not depend on getClass().
     */
    public static String getFragmentName() {
        return "TattoosFragment";
    }

    /**
     * The handler's callbacks run in this order: onStart clears metaDataJson and shows progress,
     * onSuccess or onFailure follows, and onFinish starts the parsing task in both cases.
     */
    private class DirectoryResponseHandler extends AsyncHttpResponseHandler {
        DirectoryCategoryData category;

        DirectoryResponseHandler(DirectoryCategoryData category) {
            this.category = category;
        }

        @Override
        public void onStart() {
            super.onStart();
            // Only this request's answer is parsed in onFinish, so a failed request parses nothing.
            metaDataJson = null;
            showProgress(true);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            try {
                // The body is decoded with the charset named in the string resources; a decoding
                // error is logged and leaves metaDataJson null, so nothing gets parsed.
                metaDataJson = new String(response, getString(R.string.id_charset));
                if (metaDataJson.length() > 0)
                    Logger.debug(logTag, "DirectoryResponceHandler response:" + metaDataJson);
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // On failure metaDataJson is still null from onStart, so the task adds no paths and
            // just shows the current list.
            new ParseDirectoryTask(category).execute();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            try {
                Logger.debug(logTag, "error:" + e.getMessage());
                // Progress is hidden here, but the parsing task started from onFinish shows it
                // again until the task ends.
                showProgress(false);
            } catch (Exception e2) {
                Logger.error(e2);
            }
        }
    }

    /**
     * Loads the stored tattoo paths of a category from the db.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadTattoosTask extends AsyncTask<Void, Void, DirectoryCategoryData> {
        /**
         * The category to read, which is also passed on to onPostExecute.
         */
        DirectoryCategoryData category;
        ArrayList<String> paths = new ArrayList<>();

        LoadTattoosTask(DirectoryCategoryData category) {
            this.category = category;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Progress is shown on the main thread before the database read starts.
            showProgress(true);
        }

        @Override
        protected DirectoryCategoryData doInBackground(Void... voids) {

            try {
                // This task's own list is filled off the main thread; onPostExecute puts it in tattooPaths, so
                // it holds only this category's paths.
                paths.addAll(dbHelper.getPaths(category.category_id));
            } catch (Exception e) {
                Logger.error(e);
            }
            // The category is returned so that onPostExecute can request it from the server when
            // nothing is stored.
            return category;
        }


        @Override
        protected void onPostExecute(DirectoryCategoryData category) {
            super.onPostExecute(category);
            showProgress(false);
            tattooPaths.clear();
            tattooPaths.addAll(paths);
            // Stored paths are shuffled and shown. A category that has never been fetched has 0
            // stored paths and goes to the server request instead.
            if (tattooPaths.size() > 0) {
                Collections.shuffle(tattooPaths);
                updateTattoosView();
            } else {
                requestDirectory(category);
            }
        }
    }

    /**
     * Parses the response json and inserts the paths to db.
     */
    @SuppressLint("StaticFieldLeak")
    private class ParseDirectoryTask extends AsyncTask<Void, Void, Void> {
        DirectoryCategoryData category;
        /**
         * Paths parsed from this response, kept apart from tattooPaths until onPostExecute.
         */
        ArrayList<String> paths = new ArrayList<>();

        ParseDirectoryTask(DirectoryCategoryData category) {
            this.category = category;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ArrayList<String> directoryArrayList;
            try {
                if (metaDataJson != null && metaDataJson.length() > 0) {
                    Logger.debug(logTag, "response:" + metaDataJson);
                    // Overwrites the shared responseType with the list type the directory response
                    // is parsed as.
                    responseType = new TypeToken<ArrayList<String>>() {
                    }.getType();
                    Gson jsonParser = new Gson();
                    directoryArrayList = jsonParser.fromJson(metaDataJson, responseType);
                    if (directoryArrayList != null && !directoryArrayList.isEmpty()) {
                        Logger.debug(logTag, "directoryArrayList:" + directoryArrayList.size());
                        // Each path is inserted into the database under the category id and also
                        // collected, so the next load of this category is served from the
                        // database.
                        for (int i = 0; i < directoryArrayList.size(); i++) {
                            dbHelper.insertPath(category.category_id, directoryArrayList.get(i));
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
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            showProgress(false);
            // If nothing was parsed, tattooPaths keeps its contents, which are empty because
            // LoadTattoosTask found none, and the empty view is shown.
            if (!paths.isEmpty()) {
                tattooPaths.clear();
                tattooPaths.addAll(paths);
            }
            // Shuffling gives a different grid order on each load.
            Collections.shuffle(tattooPaths);
            updateTattoosView();
        }
    }
}
