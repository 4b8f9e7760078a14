/*
 * Lists the sub categories of one parent category, given by the parent_id argument, reading them
 * from the local CategoryDatabase and asking the server only when none are cached. onCreateView
 * starts LoadSubCategoriesTask; if the database yields nothing, loadFromServer posts a request
 * whose handler stores the decoded body in responseBody, and onFinish starts
 * ParseSubCategoriesTask, which parses it, saves each item under parentId and refreshes the list.
 * The subCategories list and the responseBody field are the state these steps share, and one
 * progress dialog is shown and hidden around each step. Taps forward parentId and the tapped id to
 * the host activity.
 */
package com.welralio.tattoodesigns.dashboard;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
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
import com.android.objects.DashboardCategoryDataList;
import com.android.progressview.ProgressDialogThread;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.welralio.tattoodesigns.DashboardActivity;
import com.welralio.tattoodesigns.MyApplication;
import com.welralio.tattoodesigns.R;
import com.welralio.tattoodesigns.adapters.CategoryAdapter;
import com.welralio.tattoodesigns.api.ApiRequests;
import com.welralio.tattoodesigns.ai.CategoryDatabase;
import com.welralio.tattoodesigns.dialogs.DialogHelper;
import com.welralio.tattoodesigns.utils.AppUtils;
import com.welralio.tattoodesigns.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Objects;

public class DashboardSubCategoryFragment extends androidx.fragment.app.Fragment {

    public DialogHelper messageDialog = new DialogHelper();
    private String tag = getClass().getSimpleName();

    /**
     * Created lazily by showProgress and reused for every later show and hide.
     */
    private ProgressDialogThread progressDialog;

    private RecyclerView recyclerView;
    private TextView emptyView;
    private CategoryAdapter adapter;

    private DashboardCategoryDataList subCategoryData;
    /**
     * Shared by the load task, the parse task and refreshViews; the load task adds cached rows and
     * the parse task replaces the contents with the server's items.
     */
    private ArrayList<DashboardCategoryData> subCategories = new ArrayList<>();

    private Type responseType;
    private String responseBody;
    private String parentId;
    private AsyncHttpClient httpClient;
    private CategoryDatabase database;
    /**
     * Kept so onDestroy can cancel the cache read.
     */
    private AsyncTask<Void, Void, Void> loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            MyApplication app = (MyApplication) Objects.requireNonNull(getActivity()).getApplicationContext();
            app.setImageList(null);
            app.setTotalCount(0);
        } catch (Exception ex) {
            Logger.error(ex);
        }

        if (getActivity() instanceof DashboardActivity) {
            DashboardActivity dashboardActivity = (DashboardActivity) getActivity();
            if (dashboardActivity != null) {
                dashboardActivity.setOptionItemHidden(true);
            }
        }

        // parentId drives the database query, the request parameters and every save; without the
        // argument the host activity is asked to go back.
        if (getArguments() != null && getArguments().containsKey("parent_id")) {
            parentId = getArguments().getString("parent_id");
        } else {
            Objects.requireNonNull(getActivity()).onBackPressed();
        }
    }

    public DashboardSubCategoryFragment() {
        // Required empty public constructor
    }

    public static String getFragmentTag() {
        return "DashboardSubCategoryFragment";
    }


    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dashboard_sub_category, container, false);

        // Created before the load task starts, since that task's background step reads from it.
        database = new CategoryDatabase(Objects.requireNonNull(getActivity()));

        // Setup views
        emptyView = view.findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);

        recyclerView = view.findViewById(2131296564);
        recyclerView.setLayoutManager(new LinearLayoutManager(Objects.requireNonNull(getActivity()), RecyclerView.VERTICAL, false));

        adapter = new CategoryAdapter(Objects.requireNonNull(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        adapter.setOnItemClickListener((position, view1) -> onSubCategoryClick(position, view1));

        try {
            // Clearing before the read keeps a recreated view from showing each cached row twice.
            subCategories.clear();
            loadTask = new LoadSubCategoriesTask().execute();
        }catch(Exception e){
            e.printStackTrace();
        }

        return view;
    }

    private void onSubCategoryClick(int position, View view) {
        DashboardCategoryData category = (DashboardCategoryData) view.getTag();
        if (category != null) {
            if (getActivity() instanceof DashboardActivity) {
                DashboardActivity dashboardActivity = (DashboardActivity) getActivity();
                if (dashboardActivity != null) {
                    // The fragment's own parentId, not the tapped category's, is passed as the
                    // parent, paired with the tapped id.
                    dashboardActivity.openSubCategory(parentId, category.category_id);
                }
            }
        }
    }

    private void showProgress(boolean in_progress) {
        try {
            if (in_progress) {
                // Each step calls showProgress(true) when it starts and showProgress(false) when
                // done; e.g. the cache read shows and hides it, then the request shows it again in
                // onStart.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialogThread(Objects.requireNonNull(getActivity()));
                }
                progressDialog.run();
            } else {
                if (progressDialog != null) {
                    // Hiding before anything was shown does nothing, because the dialog has not
                    // been created yet.
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }

    }

    // Reads the cached sub categories; falls back to the server when none are stored
    @SuppressLint("StaticFieldLeak")
    private class LoadSubCategoriesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Void doInBackground(final Void... params) {

            try {
                // Runs off the main thread; a database error is logged and leaves the list empty,
                // which sends the flow on to the server.
                subCategories.addAll(database.getSubCategories(parentId));
            } catch (Exception e) {
                Logger.error(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            showProgress(false);
            // Example: three cached rows are shown at once with no request; zero rows start
            // loadFromServer.
            if (subCategories.size() > 0) {
                refreshViews();
            } else {
                loadFromServer();
            }
        }
    }

    private void loadFromServer() {
        if (AppUtils.isNetworkAvailable(Objects.requireNonNull(getActivity()))) {
            try {
                RequestParams requestParams = ApiRequests.buildSubCategoryParams(parentId);
                // Any requests still running on the previous client for this context are
                // cancelled, with interruption allowed, before the client is replaced.
                if (httpClient != null) {
                    httpClient.cancelRequests(Objects.requireNonNull(getActivity()), true);
                }
                // false keeps the library's normal certificate checking; 80 and 443 are the HTTP
                // and HTTPS ports.
                httpClient = new AsyncHttpClient(false, 80, 443);
                AppUtils.configureClient(Objects.requireNonNull(getActivity()), httpClient, true);
                httpClient.post(Objects.requireNonNull(getActivity()), ApiRequests.getSubCategoryUrl(), requestParams, new SubCategoryResponseHandler());
            } catch (Exception ex) {
                Logger.error(ex);
            }
        } else {
            // Without a network the user only gets an alert; the list and empty view are not
            // updated in this case.
            messageDialog.showAlert(Objects.requireNonNull(getActivity()),
                    getString(R.string.title_nointernet), getString(R.string.message_nointernet), false);
        }
    }

    private class SubCategoryResponseHandler extends AsyncHttpResponseHandler {
        @Override
        public void onStart() {
            super.onStart();
            // Shows progress again for the network step, after the cache task hid it.
            showProgress(true);
        }

        @Override
        public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {

            try {
                // The body is decoded with the charset named by the encoder string resource; an
                // unknown charset name throws, is logged, and leaves responseBody unchanged.
                DashboardSubCategoryFragment.this.responseBody = new String(responseBody, DashboardSubCategoryFragment.this.getString(R.string.encoder));
                if (DashboardSubCategoryFragment.this.responseBody.length() > 0) {
                    Logger.debug(tag, "DashboardResponceHandler response:" + DashboardSubCategoryFragment.this.responseBody);
                }

            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // In this library onFinish follows both success and failure, so parsing always starts;
            // after a failed first request responseBody is still null, parsing is skipped and
            // refreshViews shows the empty view.
            new ParseSubCategoriesTask().execute();
        }

        @Override
        public void onFailure(final int responseCode, final Header[] headers, final byte[] errorResponse, final Throwable e) {

            try {
                Logger.debug(tag, "error:" + e.getMessage());
                // Only hides progress; the parse task started from onFinish does the view refresh.
                showProgress(false);
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }
    }

    // Parses the server response and stores every sub category in the database
    @SuppressLint("StaticFieldLeak")
    private class ParseSubCategoriesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Void doInBackground(final Void... params) {

            try {
                if (responseBody != null && responseBody.length() > 0) {
                    Logger.debug(tag, "response:" + responseBody);

                    responseType = new TypeToken<DashboardCategoryDataList>() {
                    }.getType();
                    subCategoryData = new Gson()
                            .fromJson(responseBody, responseType);

                    if (subCategoryData != null) {
                        // Only a statuscode of 1 with a non-empty list replaces the current items;
                        // e.g. statuscode 0, or 1 with an empty list, leaves subCategories
                        // unchanged.
                        if (subCategoryData.statuscode == 1 && subCategoryData.dashboardCategoryData != null && !subCategoryData.dashboardCategoryData.isEmpty()) {
                            subCategories.clear();
                            for(int i=0; i<subCategoryData.dashboardCategoryData.size(); i++){
                                // Each item is saved under parentId, so the next
                                // LoadSubCategoriesTask for this parent finds it in the cache.
                                database.saveSubCategory(subCategoryData.dashboardCategoryData.get(i), parentId);
                                subCategories.add(subCategoryData.dashboardCategoryData.get(i));
                            }
                        }
                    }
                }

            } catch (Exception ex) {
                Logger.error(ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            showProgress(false);
            // Runs even when parsing failed or was skipped, so the empty view appears if nothing
            // was loaded.
            refreshViews();
        }
    }

    private void refreshViews() {
        // The empty view is toggled only when its visibility must change; the adapter then
        // receives the current list, even when it is empty.
        if (subCategories != null && subCategories.size() > 0) {
            if (emptyView.getVisibility() == View.VISIBLE) {
                emptyView.setVisibility(View.GONE);
            }
        } else {
            if (emptyView.getVisibility() == View.GONE) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        adapter.setData(subCategories);
    }

    @Override
    public void onDestroy() {
        // Teardown errors are only printed, so super.onDestroy() always runs.
        try {
            // cancel(false) lets a running cache read finish, but AsyncTask then skips
            // onPostExecute, so no refresh or server fallback follows.
            loadTask.cancel(false);
            responseBody = null;
            responseType = null;
            subCategoryData = null;
            subCategories.clear();

            // If onCreateView never ran, loadTask or adapter is null and the resulting exception
            // is printed by the catch below.
            adapter.clear();

            recyclerView.removeAllViewsInLayout();
            recyclerView.setAdapter(null);

        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }
}
