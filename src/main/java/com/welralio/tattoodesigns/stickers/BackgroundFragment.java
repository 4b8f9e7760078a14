/*
 * Lets the user pick a background image from categories kept in saved meta data. The categories
 * come from the "meta_data" preference parsed as JSON; the first one loads when the view is built,
 * and tapping another in the horizontal list loads that one. A category's image paths are read
 * from the local database on a background task, and when none are stored, the directory is fetched
 * over HTTP and the returned paths are saved to the database before filling the grid. Tapping a
 * grid image hands its path to MainActivity and closes the fragment. The tasks and the response
 * handler share imagePaths and metaDataJson.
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
import com.welralio.tattoodesigns.ai.DatabaseHelper;
import com.welralio.tattoodesigns.dialogs.DialogHelper;
import com.welralio.tattoodesigns.api.ApiRequests;
import com.welralio.tattoodesigns.utils.AppUtils;
import com.welralio.tattoodesigns.utils.Logger;
import com.welralio.tattoodesigns.adapters.CategoryListAdapter;
import com.welralio.tattoodesigns.adapters.ImageGridAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

public class BackgroundFragment extends androidx.fragment.app.Fragment {
    /**
     * Paths shown in the grid; the load tasks clear and refill this one list, so the newest result
     * replaces the old.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * Filled once by loadMetaData; its order sets the list positions, and position 0 is loaded
     * first.
     */
    private ArrayList<DirectoryCategoryData> categories = new ArrayList<>();

    private ImageLoader imageLoader;
    private DatabaseHelper imageCache;
    private AsyncHttpClient httpClient;
    private ProgressDialogThread progressDialog;
    /**
     * Holds the stored meta data JSON first, then each directory response body read later by
     * CachedListLoadTask.
     */
    private String metaDataJson;
    private String tag = this.getClass().getSimpleName();

    public DialogHelper dialogHelper = new DialogHelper();

    private ImageGridAdapter gridAdapter;
    private CategoryListAdapter listAdapter;
    private RecyclerView gridView;
    private RecyclerView listView;
    private TextView emptyView;
    /**
     * Image being edited; for category 0 it is put in front of the grid so the user can keep it as
     * the background.
     */
    private String imagePath;
    private Type metaDataType;
    private MetaDataCategory metaData;

    // Reads the image path passed in the fragment arguments.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // When both keys are present, crop_path wins over image_path.
            if (this.getArguments().containsKey("crop_path")) {
                imagePath = this.getArguments().getString("crop_path");
            }else if (this.getArguments().containsKey("image_path")) {
                imagePath = this.getArguments().getString("image_path");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_background, container, false);
        // loadMetaData must run before the category check below, since it fills the categories
        // list that the adapter and the size check read.
        imageCache = new DatabaseHelper(getActivity());

        initImageLoader();
        loadMetaData();

        emptyView = (TextView) layout.findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);

        listView = (RecyclerView) layout.findViewById(R.id.category_list);
        listView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        listAdapter = new CategoryListAdapter(getActivity(), imageLoader);
        listView.setAdapter(listAdapter);
        listAdapter.setCategories(categories);
        listView.setHasFixedSize(true);
        listAdapter.setListener((position, view) -> {
            onCategoryClick(position, view);
        });

        gridView = (RecyclerView) layout.findViewById(R.id.image_grid);
        gridView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        gridAdapter = new ImageGridAdapter(imageLoader);
        gridView.setAdapter(gridAdapter);
        gridView.setHasFixedSize(true);
        gridAdapter.setOnItemClickListener((position, view) -> {
            onImageClick(position, view);
        });

        // One category hides the selector since there is nothing to switch to; no categories
        // closes the fragment at once.
        if (categories.size() != 0) {
            if(categories.size()==1){
                listView.setVisibility(View.GONE);
            }else{
                listView.setVisibility(View.VISIBLE);
            }
            loadCategory(0, categories.get(0));
        } else {
            getActivity().onBackPressed();
        }

        ImageView backView = (ImageView) layout.findViewById(R.id.back_button);
        backView.setOnClickListener((view) -> onBackClick(view));
        return layout;
    }

    /**
     * Position 0 is the one that gets the current image put first.
     */
    private void onCategoryClick(int position, View view) {
        // The adapter stores the category in the item view's tag; an item without one is ignored.
        DirectoryCategoryData category = (DirectoryCategoryData) view.getTag();
        if (category != null) {
            loadCategory(position, category);
        }
    }

    private void onImageClick(int position, View view) {
        // The tag holds the image path or URI; an empty or missing tag does nothing, and so does a
        // host that is not MainActivity.
        String imagePath = (String) view.getTag();
        if (imagePath != null && imagePath.length() != 0) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).onBackgroundSelected(imagePath);
                getActivity().onBackPressed();
            }
        }
    }

    private void onBackClick(View view) {
        getActivity().onBackPressed();
    }

    private void updateImageList() {
        // Shows the empty message only when there are no paths, then hands the list to the grid
        // adapter in either case.
        if (imagePaths != null && imagePaths.size() > 0) {
            if (emptyView.getVisibility() == View.VISIBLE) {
                emptyView.setVisibility(View.GONE);
            }
        } else {
            if (emptyView.getVisibility() == View.GONE) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
        gridAdapter.setItems(imagePaths);
    }

    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * The dialog is created lazily and reused for later calls; any error from showing or
     * dismissing it is logged rather than thrown.
     */
    private void showProgress(boolean progress) {
        try {
            if (progress) {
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
        // An empty or missing preference leaves categories empty, which makes onCreateView close
        // the fragment.
        metaDataJson = AppUtils.getString(getActivity(), "meta_data", "");
        if (metaDataJson != null && metaDataJson.length() > 0) {
            Logger.debug(tag, "response:" + metaDataJson);
            metaDataType = new TypeToken<MetaDataCategory>() {
            }.getType();
            metaData = new Gson().fromJson(metaDataJson, metaDataType);
            if (metaData != null) {
                if (metaData.background_categoryDatas != null && !metaData.background_categoryDatas.isEmpty()) {
                    Logger.debug(tag, "background_categoryDatas:" + metaData.background_categoryDatas.size());
                    // Only background_categoryDatas is used; categories stay empty when that list
                    // is null or empty.
                    categories.addAll(metaData.background_categoryDatas);
                }
            }
        }
    }

    private void loadCategory(int position, DirectoryCategoryData category) {
        try {
            // Cleared before the task starts, so the old category's images are gone by the time
            // the new list arrives.
            imagePaths.clear();
            new ImageListLoadTask(position, category).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @SuppressLint("StaticFieldLeak")
    private class ImageListLoadTask extends AsyncTask<Void, Void, DirectoryCategoryData> {
        DirectoryCategoryData category;
        int position;
        ArrayList<String> paths = new ArrayList<>();

        ImageListLoadTask(int position, DirectoryCategoryData category) {
            this.category = category;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected DirectoryCategoryData doInBackground(Void... voids) {
            try {
                // A database error is logged and leaves paths empty, which leads to the network
                // request.
                paths.addAll(imageCache.getPaths(category.category_id));
            } catch (Exception e) {
                Logger.error(e);
            }
            return category;
        }

        @Override
        protected void onPostExecute(DirectoryCategoryData data) {
            super.onPostExecute(data);
            showProgress(false);
            imagePaths.clear();
            imagePaths.addAll(paths);

            if (imagePaths.size() > 0) {
                // The order is shuffled each load; prepending comes after shuffling so the current
                // image stays first.
                Collections.shuffle(imagePaths);
                if(position==0){
                    if(imagePath!=null && imagePath.length()!=0){
                        if(imagePath.startsWith("https://") || imagePath.startsWith("http://")){
                            imagePaths.add(0, imagePath);
                        }else{
                            imagePaths.add(0, "file:///"+imagePath);
                        }
                    }
                }
                updateImageList();
            } else {
                requestCategory(position, data);
            }
        }
    }

    private void requestCategory(int position, DirectoryCategoryData category) {
        // Without a connection an alert is shown and the grid is refreshed with the empty list,
        // which shows the empty message.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            try {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).runWhenReady((success) -> {
                        downloadCategory(category, position, success);
                    });
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        } else {
            dialogHelper.showAlert(getActivity(), getString(R.string.no_connection), getString(R.string.internet_required), false);
            updateImageList();
        }
    }

    private void downloadCategory(DirectoryCategoryData categoryData, int position, boolean success) {
        // When the readiness callback reports failure, nothing is requested.
        if (success) {
            RequestParams params;
            // The directory name is dir_path joined directly with category_id, e.g. "bg/" and "7"
            // give "bg/7"; with no dir_path it is just "7".
            String directoryName = categoryData.dir_path != null && categoryData.dir_path.length() != 0 ?
                    categoryData.dir_path + categoryData.category_id : categoryData.category_id;
            params = ApiRequests.getDirectoryParams(directoryName);
            if (httpClient != null) {
                // Requests tied to this activity are cancelled first, so an earlier category's
                // reply cannot fill the grid after a later choice.
                httpClient.cancelRequests(getActivity(), true);
            }
            // A new client per request, on the usual HTTP and HTTPS ports.
            httpClient = new AsyncHttpClient(false, 80, 443);
            AppUtils.configureClient(getActivity(), httpClient, true);

            httpClient.post(getActivity(), ApiRequests.getDirectoryUrl(), params, new DirectoryResponseHandler(position, categoryData));
        }
    }

    /**
     * Stores the directory response body in metaDataJson and starts CachedListLoadTask once the
     * request ends.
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
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            try {
                // The response is stored in metaDataJson, which onStart emptied. It
                // is decoded with the charset named in R.string.encoding.
                metaDataJson = new String(response, BackgroundFragment.this.getString(R.string.encoding));
                if (metaDataJson.length() > 0) {
                    Logger.debug(tag, "DirectoryResponceHandler response:" + metaDataJson);
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // onFinish runs after both success and failure, so the grid is refreshed either way;
            // after a failure metaDataJson is still null and the list stays empty.
            new CachedListLoadTask(position, category).execute();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            try {
                Logger.debug(tag, "error:" + e.getMessage());
                // Only the dialog is closed here; the grid update happens in onFinish.
                showProgress(false);
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class CachedListLoadTask extends AsyncTask<Void, Void, Void> {
        DirectoryCategoryData category;
        int position;
        ArrayList<String> paths = new ArrayList<>();

        CachedListLoadTask(int position, DirectoryCategoryData category) {
            this.category = category;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Reads the shared metaDataJson written by onSuccess; an empty or null body leaves
                // paths empty.
                if (metaDataJson != null && metaDataJson.length() > 0) {
                    Logger.debug(tag, "response:" + metaDataJson);
                    // The shared metaDataType field is replaced with a list type here, so it no
                    // longer holds the meta data type.
                    metaDataType = new TypeToken<ArrayList<String>>() {
                    }.getType();

                    ArrayList<String> directoryArrayList = new Gson().fromJson(metaDataJson, metaDataType);
                    if (directoryArrayList != null && !directoryArrayList.isEmpty()) {
                        Logger.debug(tag, "directoryArrayList:" + directoryArrayList.size());

                        for (int k = 0; k < directoryArrayList.size(); k++) {
                            // Each path is saved so the next load of this category is served by
                            // ImageListLoadTask without a request.
                            imageCache.insertPath(category.category_id, directoryArrayList.get(k));
                            paths.add(directoryArrayList.get(k));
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
            // With no new paths the current list is kept and only reshuffled.
            if (!paths.isEmpty()) {
                imagePaths.clear();
                imagePaths.addAll(paths);
            }

            Collections.shuffle(imagePaths);
            // As in ImageListLoadTask, category 0 gets the current image first, turned into a file
            // URI unless it is an http or https URL.
            if(position==0){
                if(imagePath!=null && imagePath.length()!=0){
                    if(imagePath.startsWith("https://") || imagePath.startsWith("http://")){
                        imagePaths.add(0, imagePath);
                    }else{
                        imagePaths.add(0, "file:///"+imagePath);
                    }
                }
            }
            updateImageList();
        }
    }

    // Clears cached data and detaches the adapters.
    @Override
    public void onDestroy() {
        try {
            if (httpClient != null) {
                // Pending directory requests are cancelled before the lists and adapters are
                // emptied.
                httpClient.cancelRequests(getActivity(), true);
            }
            metaDataJson = null;
            metaDataType = null;
            metaData = null;
            imagePaths.clear();
            gridAdapter.clearItems();
            gridView.removeAllViewsInLayout();
            gridView.setAdapter(null);
            categories.clear();
            listAdapter.clear();
            listView.removeAllViewsInLayout();
            listView.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public static String getFragmentName() {
        return "BackgroundFragment";
    }
}
