/*
 * Lists the statuses of one category, or the stored favourites when the category id is "-999". It
 * reads the local StatusDatabase first and goes to the network only when a normal category has
 * nothing cached. The result is published to MyApplication together with its count, so
 * StatusDetailsFragment can page through it. Control runs from onCreateView to LoadStatusesTask;
 * an empty result leads on through checkNetworkAndFetch and fetchStatuses to
 * StatusResponceHandler, whose onFinish starts ParseStatusTask, and both tasks end in updateList.
 * statusList and responseJson are shared between these steps and the background threads of the
 * tasks.
 */
package com.welralio.tattoodesigns.status;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.objects.StatusData;
import com.android.objects.StatusDataList;
import com.android.progressview.ProgressDialogThread;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.welralio.tattoodesigns.MyApplication;
import com.welralio.tattoodesigns.R;
import com.welralio.tattoodesigns.StatusActivity;
import com.welralio.tattoodesigns.ai.StatusDatabase;
import com.welralio.tattoodesigns.api.ApiRequests;
import com.welralio.tattoodesigns.adapters.StatusListAdapter;
import com.welralio.tattoodesigns.dialogs.DialogHelper;
import com.welralio.tattoodesigns.utils.AppConstants;
import com.welralio.tattoodesigns.utils.AppUtils;
import com.welralio.tattoodesigns.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Objects;

public class StatusListFragment extends Fragment {
    private String tag = getClass().getSimpleName();

    /**
     * Shown only when the list is empty; onItemClick also uses it to turn an HTML title into plain
     * text.
     */
    private TextView emptyText;

    private StatusDatabase statusDataStore;

    public DialogHelper dialogHelper = new DialogHelper();

    /**
     * Passed to the adapter to show check icons; a check-icon click returns the text instead of
     * opening details.
     */
    private boolean isSelect = false;

    /**
     * Appended to by the background tasks and read on the main thread by updateList.
     * storeStatusList hands this same list object to MyApplication.
     */
    private ArrayList<StatusData> statusList = new ArrayList<>();
    private RecyclerView recyclerView;
    private StatusListAdapter adapter;

    /**
     * Together these key database reads and saves; only categoryId goes into the request
     * parameters.
     */
    private String categoryId, parentId;

    private ProgressDialogThread progressDialog;

    /**
     * Written by onSuccess and read by ParseStatusTask; cleared only in onDestroy.
     */
    private String responseJson;
    private Type responseType;
    private StatusDataList statusDataList;

    /**
     * Kept so that a new fetch can cancel the requests still running for this activity before the
     * client is replaced.
     */
    private AsyncHttpClient asyncClient;

    public StatusListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // List mode always hides the host's option item, whatever isSelect is.
        if (getActivity() instanceof StatusActivity) {
            StatusActivity statusActivity = (StatusActivity) getActivity();
            if (statusActivity != null) {
                statusActivity.setOptionItemHidden(true);
            }
        }

        // Missing arguments fall back to AppConstants.getDefaultId for both ids.
        if (getArguments() != null && getArguments().containsKey("parent_id")) {
            parentId = getArguments().getString("parent_id");
        } else {
            parentId = AppConstants.getDefaultId(getActivity());
        }

        if (getArguments() != null && getArguments().containsKey("category_id")) {
            categoryId = getArguments().getString("category_id");
        } else {
            categoryId = AppConstants.getDefaultId(getActivity());
        }

        if (getArguments() != null && getArguments().containsKey("is_select")) {
            isSelect = getArguments().getBoolean("is_select");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(2131492940, container, false);

        // Clears the published list and count at once, so a details screen opened before loading
        // finishes sees an empty list rather than one from an earlier category.
        try {
            MyApplication myApplication = (MyApplication) Objects.requireNonNull(getActivity()).getApplicationContext();
            myApplication.setStatusList(null);
            myApplication.setStatusCount(0);
        } catch (Exception e) {
            Logger.error(e);
        }

        statusDataStore = new StatusDatabase(Objects.requireNonNull(getActivity()));

        emptyText = (TextView) rootView.findViewById(R.id.emptyTV);
        emptyText.setVisibility(View.GONE);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(Objects.requireNonNull(getActivity()), LinearLayoutManager.VERTICAL, false));

        adapter = new StatusListAdapter(Objects.requireNonNull(getActivity()));
        recyclerView.setAdapter(adapter);
        adapter.setShowCheckIcon(isSelect);

        adapter.setListener(this::onItemClick);

        // "-999" stands for the favourites list
        if (categoryId != null && categoryId.equalsIgnoreCase("-999")) {
            emptyText.setText(getString(2131689624));
        } else {
            emptyText.setText(getString(2131689622));
        }

        // LoadStatusesTask appends with addAll, so without this clear a recreated view would list
        // every entry twice.
        statusList.clear();

        new LoadStatusesTask().execute();

        return rootView;
    }

    /**
     * The clicked view carries its StatusData as its tag. The check icon returns the rendered
     * title through returnStatusPath, the row container opens details at the adapter position, and
     * a view without a tag is ignored.
     */
    private void onItemClick(int position, View view) {
        StatusData statusData = (StatusData) view.getTag();
        if (statusData != null) {
            if (view.getId() == R.id.iv_check_icon) {
                if (getActivity() instanceof StatusActivity) {
                    StatusActivity statusActivity = (StatusActivity) getActivity();
                    if (statusActivity != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            emptyText.setText(Html.fromHtml(statusData.title, Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            emptyText.setText(Html.fromHtml(statusData.title));
                        }
                        statusActivity.returnStatusPath(emptyText.getText().toString());
                    }
                }
            } else if (view.getId() == R.id.fy_container) {
                if (getActivity() instanceof StatusActivity) {
                    StatusActivity statusActivity = (StatusActivity) getActivity();
                    if (statusActivity != null) {
                        statusActivity.showDetailAt(position);
                    }
                }
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadStatusesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Favourites are loaded as stored and their is_favourite flags are not refreshed;
                // the other path below sets every flag from the database.
                if (categoryId != null && categoryId.equalsIgnoreCase("-999")) {
                    statusList.addAll(statusDataStore.getFavourites());
                } else {
                    statusList.addAll(statusDataStore.getStatuses(categoryId, parentId));

                    Logger.debug(tag, "statusData:" + statusList.size());
                    if (statusList.size() > 0) {
                        for (int i = 0; i < statusList.size(); i++) {
                            statusList.get(i).is_favourite = statusDataStore.isFavourite(statusList.get(i));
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
            try {
                // Favourites go to updateList even when empty, so the empty text appears. A normal
                // category with zero cached rows goes to the network instead.
                if (categoryId != null && categoryId.equalsIgnoreCase("-999")) {
                    updateList();
                } else {
                    if (statusList.size() > 0) {
                        updateList();
                    } else {
                        checkNetworkAndFetch();
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Stores the list reference and the given size as the count that StatusDetailsFragment later
     * uses as its next bound; updateList passes the list's own size.
     */
    public void storeStatusList(Context context, ArrayList<StatusData> statusList, int size) {
        try {
            MyApplication myApplication = (MyApplication) context.getApplicationContext();
            myApplication.setStatusList(statusList);
            myApplication.setStatusCount(size);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Toggles the empty text by list size, publishes the list and count, then gives the list to
     * the adapter; exceptions are logged.
     */
    private void updateList() {
        try {
            if (statusList != null && statusList.size() > 0) {
                if (emptyText.getVisibility() == View.VISIBLE) {
                    emptyText.setVisibility(View.GONE);
                }
            } else {
                if (emptyText.getVisibility() == View.GONE) {
                    emptyText.setVisibility(View.VISIBLE);
                }
            }

            storeStatusList(Objects.requireNonNull(getActivity()), statusList, statusList.size());

            adapter.setStatuses(statusList);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * true calls run on a single ProgressDialogThread created on first use, and false dismisses it
     * if one exists. Calls come from both tasks and from the response handler, each showing and
     * later hiding.
     */
    private void showProgress(boolean show) {
        if (show) {
            try {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialogThread(Objects.requireNonNull(getActivity()));
                }
                progressDialog.run();
            } catch (Exception e) {
                try {
                    Logger.error(e);
                } catch (Exception e1) {
                    Logger.error(e1);
                }
            }
        } else {
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                try {
                    Logger.error(e);
                } catch (Exception e1) {
                    Logger.error(e1);
                }
            }
        }
    }

    /**
     * Without a network connection an alert is shown and nothing is fetched. With one, the fetch
     * runs through the activity's runWhenReady callback, which passes whether to fetch.
     */
    private void checkNetworkAndFetch() {
        if (AppUtils.isNetworkAvailable(Objects.requireNonNull(getActivity()))) {
            try {
                if (Objects.requireNonNull(getActivity()) instanceof StatusActivity) {
                    ((StatusActivity) Objects.requireNonNull(getActivity())).runWhenReady(this::fetchStatuses);
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        } else {
            dialogHelper.showAlert(Objects.requireNonNull(getActivity()), getString(2131689657), getString(2131689609), false);
        }
    }

    /**
     * The callback's flag decides the fetch; with false no request is made and the list stays as
     * it was.
     */
    private void fetchStatuses(boolean isFetch) {
        if (isFetch) {
            RequestParams requestParams = ApiRequests.getStatusParams(categoryId);

            if (asyncClient != null) {
                asyncClient.cancelRequests(getActivity(), true);
            }

            // false keeps the default, certificate-checking SSL socket factory
            asyncClient = new AsyncHttpClient(false, 80, 443);

            AppUtils.configureClient(Objects.requireNonNull(getActivity()), asyncClient, true);

            asyncClient.post(Objects.requireNonNull(getActivity()), ApiRequests.getStatusUrl(), requestParams, new StatusResponceHandler());
        }
    }

    /**
     * Follows the library's callback order: onStart, then onSuccess or onFailure, then onFinish.
     */
    private class StatusResponceHandler extends AsyncHttpResponseHandler {
        @Override
        public void onStart() {
            super.onStart();
            showProgress(true);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headerArray, byte[] responseBody) {
            try {
                // Decodes the body with a charset name kept in a string resource. If that throws,
                // the error is logged and responseJson keeps its earlier value.
                responseJson = new String(responseBody, getString(2131689606));
                if (responseJson.length() > 0) {
                    Logger.debug(tag, "StatusResponceHandler response:" + responseJson);
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            Logger.debug(tag, "onFinish:Call");
            // onFinish follows failures as well, so parsing always runs. After a failed first
            // fetch responseJson is null, nothing is parsed, and updateList shows the empty text.
            new ParseStatusTask().execute();
        }

        @Override
        public void onFailure(int statusCode, Header[] headerArray, byte[] errorResponse, Throwable e) {
            try {
                Logger.debug(tag, "error:" + e.getMessage());
                // Hides progress early; ParseStatusTask, started from onFinish, shows and hides it
                // again.
                showProgress(false);
            } catch (Exception ee) {
                Logger.error(ee);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class ParseStatusTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Logger.debug(tag, "onPreExecute:Call");
            showProgress(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (!(responseJson == null || responseJson.length() <= 0)) {
                    responseType = new TypeToken<StatusDataList>() {
                    }.getType();
                    statusDataList = new Gson().fromJson(responseJson, responseType);

                    if (statusDataList != null) {
                        // Only statuscode 1 with a non-empty list replaces the data. Any other
                        // code, empty JSON or a parse error leaves statusList unchanged.
                        if (statusDataList.statuscode == 1) {
                            if (statusDataList.statusData != null && !statusDataList.statusData.isEmpty()) {
                                // The clear happens only once new data has arrived, so a response
                                // without entries keeps what is already listed.
                                statusList.clear();

                                for (int i = 0; i < statusDataList.statusData.size(); i++) {
                                    // Each entry is saved under the current categoryId and
                                    // parentId, so the next LoadStatusesTask finds it locally and
                                    // skips the network.
                                    statusDataStore.saveStatus(statusDataList.statusData.get(i), categoryId, parentId);
                                    statusDataList.statusData.get(i).is_favourite = statusDataStore.isFavourite(statusDataList.statusData.get(i));
                                    statusList.add(statusDataList.statusData.get(i));
                                }
                            }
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
            Logger.debug(tag, "onPostExecute:Call");
            showProgress(false);
            // Runs even when nothing was parsed, publishing the current list and showing the empty
            // text when it is empty.
            updateList();
        }
    }

    /**
     * Drops the parse state and detaches the adapter; exceptions, such as views that were never
     * created, are printed, and super.onDestroy still runs last.
     */
    @Override
    public void onDestroy() {
        try {
            responseJson = null;
            responseType = null;
            statusDataList = null;

            adapter.clear();
            recyclerView.removeAllViewsInLayout();
            recyclerView.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * A fixed string, independent of the runtime class name used for the tag field.
     */
    public static String fragmentTag() {
        return "StatusListFragment";
    }
}
