/*
 * Shows a category's images four at a time in a paged grid, taking them from the local
 * CategoryDatabase first and from the images endpoint only when a page is not yet held. When the
 * view is built, LocalLoadTask fills imageDataList and totalCount from the database. loadPage then
 * moves pageIndex and either shows rows already in the list or posts a request. That request's
 * PageResponseHandler keeps the raw body in responseBody and starts RemoteLoadTask, which parses
 * it, persists it and appends it. imageDataList, totalCount, pageIndex and pageDirection are
 * shared by all of these and are mirrored into MyApplication after each load. Image taps pass the
 * absolute list index to DashboardActivity.openImage.
 */
package com.welralio.tattoodesigns.dashboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.objects.Category;
import com.android.objects.ImageData;
import com.android.progressview.ProgressDialogThread;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.welralio.tattoodesigns.DashboardActivity;
import com.welralio.tattoodesigns.MyApplication;
import com.welralio.tattoodesigns.R;
import com.welralio.tattoodesigns.api.ApiRequests;
import com.welralio.tattoodesigns.ai.CategoryDatabase;
import com.welralio.tattoodesigns.dialogs.DialogHelper;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welralio.tattoodesigns.utils.AppConstants;
import com.welralio.tattoodesigns.utils.AppUtils;
import com.welralio.tattoodesigns.utils.Logger;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Every network and database result lands in this fragment's fields, so the inner tasks and
 * handlers below read and write that state directly rather than passing results around.
 */
public class DashboardListFragment extends androidx.fragment.app.Fragment {

    /**
     * Raw text of the latest successful page response. PageResponseHandler.onSuccess writes it and
     * RemoteLoadTask reads it on a background thread; onFailure and onDestroy set it to null.
     */
    private String responseBody;
    private Type responseType;
    /**
     * Last parsed response; its statuscode, imageData and total_count decide which branch
     * RemoteLoadTask takes and what it returns.
     */
    private Category category;
    /**
     * Both ids key every CategoryDatabase read and write, and both are passed to openImage. They
     * are set once in onCreate.
     */
    private String categoryId;
    private String parentId;
    /**
     * All images loaded so far, in server order, with pages only ever appended. Page p occupies
     * indexes p*pageSize to p*pageSize+3, so page 1 is items 4 to 7.
     */
    private ArrayList<ImageData> imageDataList;
    private ImageLoader imageLoader;

    // page number
    private TextView pageNumberText;
    /**
     * Made visible only after a remote load that yields nothing leaves imageDataList empty.
     */
    private TextView emptyText;

    // handling pagination next/prev
    private FrameLayout nextPageButton;
    private FrameLayout prevPageButton;

    // handling 4 images click
    private ImageView firstImage;
    private ImageView secondImage;
    private ImageView thirdImage;
    private ImageView fourthImage;
    /**
     * Spinners pair with slots in reverse: fourthImage (photo_grid_4) uses firstImageProgress, and
     * firstImage (photo_grid_1) uses fourthImageProgress, as the toggle calls in showImages show.
     */
    private ProgressBar firstImageProgress;
    private ProgressBar secondImageProgress;
    private ProgressBar thirdImageProgress;
    private ProgressBar fourthImageProgress;

    /**
     * Created lazily by showProgress on first use, then reused for every request and load.
     */
    private ProgressDialogThread progressDialog;
    /**
     * Client of the most recent page request. It is replaced for each request after its pending
     * requests are cancelled, and it is cancelled again in onDestroy.
     */
    private AsyncHttpClient httpClient;
    /**
     * Only the most recently started task is kept, so onDestroy can cancel just that one.
     */
    private AsyncTask<Void, Void, Boolean> loadTask;

    private DialogHelper dialogHelper;
    /**
     * Width passed to ApiRequests.getImageUrl; the 720 holds only until onCreateView replaces it
     * with the screen width.
     */
    private int imageWidth;
    private String logTag = getClass().getSimpleName();

    // grid properties for separating page index by grid size of 4
    private int pageSize;
    /**
     * Zero-based page on screen. loadPage moves it before any data exists, and it is moved back
     * when the load fails or yields nothing.
     */
    private int pageIndex;
    /**
     * Total images for the category as read back from CategoryDatabase. While it is 0 the total is
     * unknown, and the page buttons send a first request instead of paging.
     */
    private int totalCount;
    /**
     * Direction of the latest loadPage call (1 next, -1 prev, 0 first, -2 first request);
     * RemoteLoadTask reads it to undo the page move.
     */
    private int pageDirection;


    /**
     * Starts on page 0 with no known total and direction -2, the same state that a first request
     * uses.
     */
    public DashboardListFragment() {
        // default constructor
        imageDataList = new ArrayList<>();
        dialogHelper = new DialogHelper();
        imageWidth = 720;
        pageSize = 4;
        pageIndex = 0;
        totalCount = 0;
        pageDirection = -2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options item is hidden only when the host is a DashboardActivity; any other host
        // skips this step.
        if (getActivity() instanceof DashboardActivity) {
            DashboardActivity activity = (DashboardActivity) getActivity();
            if (activity != null) {
                activity.setOptionItemHidden(true);
            }
        }
        // Each id falls back to AppConstants.getDefaultId when getArguments() is null or lacks the key.
        if (getArguments() != null &&
                getArguments().containsKey("parent_id")) {
            parentId = getArguments().getString("parent_id");
        } else {
            parentId = AppConstants.getDefaultId(getActivity());
        }

        if (getArguments() != null &&
                getArguments().containsKey("category_id")) {
            categoryId = getArguments().getString("category_id");
        } else {
            categoryId = AppConstants.getDefaultId(getActivity());
        }
    }

    /**
     * Views and listeners must be assigned before LocalLoadTask starts, because its onPostExecute
     * calls showImages or loadPage, and both of them use the views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard_list, container, false);

        // clear the response data saved in the Application
        try {
            // Cleared before any load so that no list or total from an earlier screen stays in
            // MyApplication while this one loads; a failed cast is only logged.
            MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();
            myApplication.setImageList(null);
            myApplication.setTotalCount(0);
        } catch (Exception e) {
            Logger.error(e);
        }

        imageWidth = AppConstants.getScreenWidth(getActivity());
        // setup image loader
        initImageLoader();

        // initialize page number
        pageNumberText = view.findViewById(R.id.page_number);
        pageNumberText.setVisibility(View.INVISIBLE);

        // initialize pagination without data
        emptyText = view.findViewById(R.id.empty_text);
        emptyText.setText(R.string.empty_list);
        emptyText.setVisibility(View.GONE);

        // handle pagination
        nextPageButton = view.findViewById(R.id.page_next);
        nextPageButton.setOnClickListener(pageClickListener);
        prevPageButton = view.findViewById(R.id.page_prev);
        prevPageButton.setOnClickListener(pageClickListener);

        // handle grid images
        fourthImage = view.findViewById(R.id.photo_grid_4);
        fourthImage.setOnClickListener(imageClickListener);
        thirdImage = view.findViewById(R.id.photo_grid_3);
        thirdImage.setOnClickListener(imageClickListener);
        secondImage = view.findViewById(R.id.photo_grid_2);
        secondImage.setOnClickListener(imageClickListener);
        firstImage = view.findViewById(R.id.photo_grid_1);
        firstImage.setOnClickListener(imageClickListener);

        // image loading progress
        firstImageProgress = view.findViewById(R.id.photo_grid_progress_1);
        firstImageProgress.setVisibility(View.GONE);
        secondImageProgress = view.findViewById(R.id.photo_grid_progress_2);
        secondImageProgress.setVisibility(View.GONE);
        thirdImageProgress = view.findViewById(R.id.photo_grid_progress_3);
        thirdImageProgress.setVisibility(View.GONE);
        fourthImageProgress = view.findViewById(R.id.photo_grid_progress_4);
        fourthImageProgress.setVisibility(View.GONE);

        // start async task for loading some photos
        try {
            // The list is a field that outlives the view, so a re-created view would otherwise
            // append the same database rows a second time.
            imageDataList.clear();
            // load the images saved in the local database first
            loadTask = new LocalLoadTask().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Takes the shared ImageLoader instance that all four slots and their retries use.
     */
    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * The position is an absolute index into imageDataList, not a slot number. It is forwarded
     * with both ids only when the host is DashboardActivity.
     */
    private void openImageAt(int position) {
        try {
            if (getActivity() instanceof DashboardActivity) {
                DashboardActivity activity = (DashboardActivity) getActivity();
                if (activity != null) {
                    activity.openImage(parentId, categoryId, position);
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Moves pageIndex first, then shows the page from imageDataList if it is already held. Only
     * otherwise does it request the page that starts at offset pageIndex * pageSize. Because
     * fetched pages are appended, that offset equals the list size when pages are visited in
     * order: with 4 held, next gives pageIndex 1 and offset 4.
     */
    private void loadPage(int direction) {
        // @params : <0> for fetching first index,
        // <+1> next page, <-1> prev page, <-2> first request
        try {
            // clear existing photo view
            clearImages();

            // Recorded before any request, so RemoteLoadTask can undo this move if the load yields
            // nothing.
            pageDirection = direction;

            if (direction == 1) {
                // next page
                pageIndex++;
            } else if (direction == -1) {
                // prev page
                pageIndex--;
            } else if (direction == 0) {
                // first page
                pageIndex = 0;
            }

            // handle saved photos
            int endPos = (pageIndex * pageSize) + pageSize;
            // Example: pageIndex 1 gives endPos 8, and with 8 or more items held the page is shown
            // at once. The second test covers a short last page: with totalCount 10 and all 10
            // held, pageIndex 2 gives endPos 12, yet items 8 and 9 are shown without a request.
            if (imageDataList.size() >= endPos) {
                showImages();
                return;
            } else if (totalCount != 0 && totalCount == imageDataList.size()) {
                // show remaining images
                showImages();
                return;
            }

            // check internet connection
            if (AppUtils.isNetworkAvailable(getActivity())) {

                // empty image datas
                if (direction == -2) {
                    // request list for the first time
                    if (getActivity() instanceof DashboardActivity) {
                        // The first request waits for DashboardActivity.runWhenReady, whose
                        // callback hands its readiness flag to fetchPage. When the host is not a
                        // DashboardActivity, no request is sent for direction -2.
                        DashboardActivity activity = (DashboardActivity) getActivity();
                        activity.runWhenReady(next ->
                                DashboardListFragment.this.fetchPage(direction, next));
                    }
                } else {
                    // request next page, prev page
                    RequestParams params = ApiRequests.createImagesParams(getActivity(),
                            categoryId,
                            String.valueOf(pageIndex * pageSize));
                    Logger.debug(logTag, "params:" + params);

                    // Pending requests tied to getActivity() are cancelled, interrupting any in flight, so
                    // only the newest page request stays pending.
                    if (httpClient != null) {
                        httpClient.cancelRequests(getActivity(), true);
                    }
                    // Ports 80 and 443 are the HTTP and HTTPS defaults. configureClient then
                    // applies the app's shared client settings before the post is sent.
                    httpClient = new AsyncHttpClient(false, 80, 443);
                    AppUtils.configureClient(DashboardListFragment.this.getActivity(), httpClient, true);
                    httpClient.post(getActivity(),
                            ApiRequests.getImagesEndpoint(),
                            params,
                            new PageResponseHandler(direction));
                }
            } else {
                // stop here
                dialogHelper.showAlert(getActivity(),
                        getString(R.string.title_net_error),
                        getString(R.string.message_net_error), false);
            }

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Callback target for runWhenReady. A false next sends nothing and leaves pageIndex and
     * pageDirection as loadPage set them. Otherwise it sends the same request as the next/prev
     * branch of loadPage, and the handler carries direction -2.
     */
    private void fetchPage(int direction, boolean next) {
        if (!next) {
            return;
        }
        // request the first page
        RequestParams params = ApiRequests.createImagesParams(getActivity(),
                categoryId,
                String.valueOf(pageIndex * pageSize));
        Logger.debug(logTag, "params:" + params);

        if (httpClient != null) {
            httpClient.cancelRequests(getActivity(), true);
        }

        httpClient = new AsyncHttpClient(false, 80, 443);
        AppUtils.configureClient(getActivity(), httpClient, true);
        httpClient.post(getActivity(),
                ApiRequests.getImagesEndpoint(),
                params,
                new PageResponseHandler(direction));
    }

    /**
     * Stores the list and total in MyApplication. If the application context is not MyApplication,
     * the ClassCastException is only logged.
     */
    private void saveToApplication(Context context, ArrayList<ImageData> imageDatas, int totalCount) {
        try {
            MyApplication myApplication = (MyApplication) context.getApplicationContext();
            myApplication.setImageList(imageDatas);
            myApplication.setTotalCount(totalCount);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Refills imageDataList and totalCount from MyApplication right after saveToApplication. If
     * getImageList returns null, addAll throws after the clear, which leaves the list empty and
     * totalCount unchanged; the error is only logged.
     */
    private void restoreFromApplication(Context context) {
        try {
            MyApplication myApplication = (MyApplication) context.getApplicationContext();
            imageDataList.clear();
            imageDataList.addAll(myApplication.getImageList());
            totalCount = myApplication.getTotalCount();
        } catch (Exception e) {
            Logger.error(e);
        }
        // restored the list and its count from MyApplication
    }

    /**
     * Response handler for the image page requests
     */
    private class PageResponseHandler extends AsyncHttpResponseHandler {

        /**
         * Direction of the loadPage call that sent this request, used only by onFailure to reverse
         * the page move.
         */
        private int direction;

        PageResponseHandler(int direction) {
            this.direction = direction;
        }

        /**
         * Progress is shown during the network phase; onFinish hides it again before
         * RemoteLoadTask shows its own.
         */
        @Override
        public void onStart() {
            super.onStart();
            showProgress(true);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
            try {
                // Decoded with the charset named in the string resource. If decoding throws,
                // responseBody keeps its previous value.
                responseBody = new String(responseBytes, getString(R.string.encoding_utf));
                if (responseBody.length() > 0) {
                    Logger.debug(logTag, "getImages response:" + responseBody);
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        /**
         * The library calls onFinish after both onSuccess and onFailure, so RemoteLoadTask runs in
         * both cases. After a failure responseBody is null, so the task returns false.
         */
        @Override
        public void onFinish() {
            super.onFinish();
            showProgress(false);

            // start async task for loading response data
            loadTask = new RemoteLoadTask().execute();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
            try {
                // Reverses the move that loadPage made for this request: a failed next that had
                // gone from page 2 to page 3 returns to page 2.
                if (direction == 1) {
                    // next page
                    pageIndex--;
                } else if (direction == -1) {
                    // prev page
                    pageIndex++;
                } else if (direction == 0) {
                    // first page
                    pageIndex = 0;
                }
                // RemoteLoadTask then finds no old body and leaves pageIndex alone.
                responseBody = null;
                pageDirection = -2;

                Logger.debug(logTag, "error:" + error.getMessage());

                showProgress(false);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Parses responseBody, stores new images in the database, appends them to imageDataList and
     * refreshes totalCount. It returns true when images came, and for an empty page only when the
     * list size then differs from the stored total. A null or empty body, a null parse, statuscode
     * 0 or any status other than 1 gives false.
     */
    @SuppressLint("StaticFieldLeak")
    private class RemoteLoadTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                CategoryDatabase appDatabase = new CategoryDatabase(getActivity());
                if (responseBody != null && responseBody.length() > 0) {
                    // parse the page of images
                    Logger.debug(logTag, "response:" + responseBody);

                    responseType = new TypeToken<Category>() {}.getType();
                    category = new Gson().fromJson(responseBody, responseType);

                    if (category == null || category.statuscode == 0) {
                        return false;
                    } else if (category != null && category.statuscode == 1 && category.imageData != null && !category.imageData.isEmpty()) {
                        // save images to the local database
                        for (int i = 0; i < category.imageData.size(); i++) {
                            // Each image is saved under both ids and appended in response order,
                            // so with 4 items already held, a full page fills indexes 4 to 7.
                            ImageData imageData = category.imageData.get(i);
                            appDatabase.saveImage(imageData, categoryId, parentId);
                            imageDataList.add(category.imageData.get(i));
                        }
                        // The total is stored only when the response carries a non-empty
                        // total_count. Otherwise the value read back next is whatever the database
                        // already holds for these ids, or 0.
                        if (category.total_count != null && category.total_count.length() != 0) {
                            Logger.debug(logTag, "wallPhoto.total_count:" + category.total_count);
                            appDatabase.saveTotalCount(categoryId, parentId, category.total_count);
                        }

                        // get back the total count
                        totalCount = appDatabase.getTotalCount(categoryId, parentId);
                        Logger.debug(logTag, "wallPhoto.total:" + totalCount);

                        // Round-trips through MyApplication so that it and imageDataList end up
                        // with the same list and totalCount.
                        saveToApplication(getActivity(), imageDataList, totalCount);
                        restoreFromApplication(getActivity());

                        Logger.debug(logTag, "dashboardImageDatas.size():" + imageDataList.size());

                        return true;
                    } else if (category != null && category.statuscode == 1 && category.imageData != null) {
                        if (category.total_count != null && category.total_count.length() != 0) {
                            Logger.debug(logTag, "wallPhoto.total_count:" + category.total_count);
                            appDatabase.saveTotalCount(categoryId, parentId, category.total_count);
                        }
                        // get back the total count
                        totalCount = appDatabase.getTotalCount(categoryId, parentId);
                        Logger.debug(logTag, "wallPhoto.total:" + totalCount);

                        saveToApplication(getActivity(), imageDataList, totalCount);
                        restoreFromApplication(getActivity());

                        Logger.debug(logTag, "dashboardImageDatas.size():" + imageDataList.size());

                        // Example: no new items, 10 held and a stored total of 10 gives false,
                        // which onPostExecute reports as no items.
                        return !(imageDataList.size() == appDatabase.getTotalCount(categoryId, parentId));
                    }
                    return false;
                }
                return false;
            } catch (Exception e) {
                Logger.error(e);
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        /**
         * True shows the page at pageIndex. False shows the no-items message, reverses the page
         * move and sets emptyText from whether anything is held at all.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            showProgress(false);

            Logger.debug(logTag, "result:" + result);

            // handle grid view
            if (result) {
                showImages();
            } else {
                dialogHelper.showMessage(getActivity(), getString(R.string.message_no_items));
                // A false result undoes the page move using pageDirection, the direction of the
                // latest loadPage call, not that of the response handler.
                // After a failure onFailure has undone the move already and set it to -2.
                if (pageDirection == 1) {
                    // next page
                    pageIndex--;
                } else if (pageDirection == -1) {
                    // prev page
                    pageIndex++;
                } else if (pageDirection == 0) {
                    // first page
                    pageIndex = 0;
                }

                // emptyText appears only when nothing at all is held. When earlier pages are held
                // it is hidden, and the grid stays as clearImages left it.
                if (imageDataList == null || imageDataList.size() <= 0) {
                    if (emptyText.getVisibility() == View.GONE) {
                        emptyText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (emptyText.getVisibility() == View.VISIBLE) {
                        emptyText.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Fills imageDataList from CategoryDatabase when the view is built. onPostExecute ignores the
     * boolean result and decides by list size: stored rows are shown at once, while an empty list
     * starts the first network request through loadPage(-2).
     */
    @SuppressLint("StaticFieldLeak")
    private class LocalLoadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Directly loaded pages from local storage
            try {
                // no need to manage pageIndex because of loadPage method manages it
                CategoryDatabase appDatabase = new CategoryDatabase(getActivity());
                // Appends to the list that onCreateView cleared just before execute.
                imageDataList.addAll(appDatabase.getImages(categoryId, parentId));
                // return based on the total image existence in the local database
                // get back the total count
                totalCount = appDatabase.getTotalCount(categoryId, parentId);
                Logger.debug(logTag, "Local wallPhoto.total:" + totalCount);

                saveToApplication(getActivity(), imageDataList, totalCount);
                restoreFromApplication(getActivity());

                Logger.debug(logTag, "dashboardImageDatas size:" + imageDataList.size());

                // True when the stored row count differs from the stored total; onPostExecute only
                // logs this value.
                return !(imageDataList.size() == appDatabase.getTotalCount(categoryId, parentId));
            } catch (Exception e) {
                Logger.error(e);
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            showProgress(false);

            Logger.debug(logTag, "result:" + result);

            // show saved images or send request for remote data
            if (imageDataList.size() > 0) {
                showImages();
            } else {
                // Direction -2 leaves pageIndex unchanged. With an empty list, neither held-page
                // test in loadPage can pass, so it always reaches the network check.
                loadPage(-2);
            }
        }
    }

    /**
     * Once totalCount is known, next is allowed until pageIndex reaches (totalCount - 1) / pageSize, and
     * prev until pageIndex is 0. With totalCount 10 the last index is 2, which holds items 8 and
     * 9. While totalCount is zero, any tap is treated as a first request.
     */
    private View.OnClickListener pageClickListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (totalCount != 0) {
                // we know how many the remote images are
                Logger.debug(logTag, "page number:" + totalCount / pageSize);

                // page number starts with 0
                if (v == nextPageButton) {
                    // fetch next page
                    if (pageIndex != (totalCount - 1) / pageSize) {
                        loadPage(1);
                    }
                } else if (v == prevPageButton) {
                    // fetch prev page
                    if (pageIndex != 0) {
                        loadPage(-1);
                    }
                }
            } else {
                Logger.debug(logTag, "total page is " + totalCount);
                loadPage(-2);
            }
        }
    };

    /**
     * Shows or hides one shared ProgressDialogThread. onStart, onFinish and both tasks call it in
     * turn, so progress appears for the request and again for the parse. Hiding before the first
     * show does nothing.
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

    /**
     * Fills the four slots from the page at pageIndex. Item start goes to fourthImage, start+1 to
     * thirdImage, start+2 to secondImage and start+3 to firstImage, and each slot is tagged with
     * its ImageData for imageClickListener. Slots past the list end are not touched, so page 2 of
     * 10 items fills only fourthImage and thirdImage.
     */
    private void showImages() {
        if (imageDataList.size() > 0) {
            // show page number
            pageNumberText.setText(String.valueOf(pageIndex + 1));

            // index of the first image on this page
            final int start = (pageIndex * pageSize);
            if (imageDataList.size() > start) {
                fourthImage.setTag(imageDataList.get(start));
                imageLoader.displayImage(ApiRequests.getImageUrl(imageDataList.get(start), imageWidth),
                        fourthImage, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {
                                toggleFirstProgress(true);
                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                                // A failed load is retried once for the same item. The retry
                                // passes no listener, so its spinner stays hidden and a second
                                // failure is not retried. The other three slots follow the same
                                // pattern.
                                toggleFirstProgress(false);

                                // retry loading the same image
                                imageLoader.displayImage(ApiRequests.getImageUrl(
                                        imageDataList.get(start), imageWidth),
                                        fourthImage);
                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                toggleFirstProgress(false);
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {
                                toggleFirstProgress(false);
                            }
                        });
            }
            if (imageDataList.size() > (start + 1)) {
                thirdImage.setTag(imageDataList.get(start + 1));
                imageLoader.displayImage(ApiRequests.getImageUrl(imageDataList.get(start + 1), imageWidth),
                        thirdImage, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {
                                toggleSecondProgress(true);
                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                                toggleSecondProgress(false);

                                // retry loading the same image
                                imageLoader.displayImage(ApiRequests.getImageUrl(
                                        imageDataList.get(start + 1), imageWidth),
                                        thirdImage);
                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                toggleSecondProgress(false);
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {
                                toggleSecondProgress(false);
                            }
                        });
            }
            if (imageDataList.size() > (start + 2)) {
                secondImage.setTag(imageDataList.get(start + 2));
                imageLoader.displayImage(ApiRequests.getImageUrl(imageDataList.get(start + 2), imageWidth),
                        secondImage, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {
                                toggleThirdProgress(true);
                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                                toggleThirdProgress(false);

                                // retry loading the same image
                                imageLoader.displayImage(ApiRequests.getImageUrl(
                                        imageDataList.get(start + 2), imageWidth),
                                        secondImage);
                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                toggleThirdProgress(false);
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {
                                toggleThirdProgress(false);
                            }
                        });
            }
            if (imageDataList.size() > (start + 3)) {
                firstImage.setTag(imageDataList.get(start + 3));
                imageLoader.displayImage(ApiRequests.getImageUrl(imageDataList.get(start + 3), imageWidth),
                        firstImage, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {
                                toggleFourthProgress(true);
                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                                toggleFourthProgress(false);

                                // retry loading the same image
                                imageLoader.displayImage(ApiRequests.getImageUrl(
                                        imageDataList.get(start + 3), imageWidth),
                                        firstImage);
                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                toggleFourthProgress(false);
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {
                                toggleFourthProgress(false);
                            }
                        });
            }

        } else {
            // no item found
            dialogHelper.showMessage(getActivity(), getString(R.string.message_no_items));
        }
    }

    /**
     * Resets all four slots to the placeholder and drops their tags, so taps on them are ignored.
     * It also cancels their pending loads and hides the spinners. loadPage calls it before
     * changing pages, so no load still running for the old page can fill a slot.
     */
    private void clearImages() {
        // clear existing photo view
        try {
            fourthImage.invalidate();
            fourthImage.setImageResource(R.drawable.empty_photo);
            fourthImage.setTag(null);
            imageLoader.cancelDisplayTask(fourthImage);

            thirdImage.invalidate();
            thirdImage.setImageResource(R.drawable.empty_photo);
            thirdImage.setTag(null);
            imageLoader.cancelDisplayTask(thirdImage);

            secondImage.invalidate();
            secondImage.setImageResource(R.drawable.empty_photo);
            secondImage.setTag(null);
            imageLoader.cancelDisplayTask(secondImage);

            firstImage.invalidate();
            firstImage.setImageResource(R.drawable.empty_photo);
            firstImage.setTag(null);
            imageLoader.cancelDisplayTask(firstImage);

            toggleFirstProgress(false);
            toggleSecondProgress(false);
            toggleThirdProgress(false);
            toggleFourthProgress(false);

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden spinner takes no layout space; the other three
     * toggles work the same way.
     */
    private void toggleFirstProgress(boolean toggle) {
        if (toggle) {
            firstImageProgress.setVisibility(View.VISIBLE);
        } else {
            firstImageProgress.setVisibility(View.GONE);
        }
    }

    private void toggleSecondProgress(boolean toggle) {
        if (toggle) {
            secondImageProgress.setVisibility(View.VISIBLE);
        } else {
            secondImageProgress.setVisibility(View.GONE);
        }
    }

    private void toggleThirdProgress(boolean toggle) {
        if (toggle) {
            thirdImageProgress.setVisibility(View.VISIBLE);
        } else {
            thirdImageProgress.setVisibility(View.GONE);
        }
    }

    private void toggleFourthProgress(boolean toggle) {
        if (toggle) {
            fourthImageProgress.setVisibility(View.VISIBLE);
        } else {
            fourthImageProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Recovers the absolute list index from the tapped slot, which is the inverse of the layout in
     * showImages. On pageIndex 2, firstImage gives 2*4+3 = 11. An untagged slot, cleared or beyond
     * the list end, only logs.
     */
    private View.OnClickListener imageClickListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageData imageData = (ImageData) v.getTag();
            if (imageData == null) {
                Logger.debug(logTag, "No photo");
                return;
            } else {
                int index = 0;
                if (v == firstImage) {
                    index = (pageIndex * pageSize) + 3;
                } else if (v == secondImage) {
                    index = (pageIndex * pageSize) + 2;
                } else if (v == thirdImage) {
                    index = (pageIndex * pageSize) + 1;
                } else if (v == fourthImage) {
                    index = (pageIndex * pageSize);
                }

                openImageAt(index);
            }
        }
    };

    /**
     * Drops the parsed state, clears the slots, and cancels this activity's pending requests and
     * the latest task. With cancel(false) a running doInBackground finishes, but AsyncTask then
     * calls onCancelled instead of onPostExecute, so the grid is not updated.
     */
    @Override
    public void onDestroy() {
        responseBody = null;
        responseType = null;
        category = null;
        clearImages();
        if (httpClient != null) {
            httpClient.cancelRequests(getActivity(), true);
        }
        if (loadTask != null) {
            loadTask.cancel(false);
        }

        super.onDestroy();
    }

    /**
     * Returns a fixed string, not the runtime class name.
     */
    public static String getFragmentName() {
        return "DashboardListFragment";
    }
}
