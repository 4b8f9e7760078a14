/*
 * Shows the sub categories of the parent id passed in the "parent_id" argument. When the view is
 * created, CategoryLoadTask reads the stored rows for that parent in the background. If there are
 * none, requestSubCategories posts a request to the server. ResponseHandler keeps the raw body in
 * responseJson, and when the request finishes, SubCategoryParseTask parses it, saves each entry to
 * StatusDatabase and displays the list. The subCategories list, responseJson and the single
 * progress dialog are shared by these steps, which run in that order. Tapping a row opens
 * StatusActivity.showCategory with this parent and the chosen id.
 */
package com.welralio.tattoodesigns.status;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.objects.StatusCategoryData;
import com.android.objects.StatusCategoryDataList;
import com.android.progressview.ProgressDialogThread;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.welralio.tattoodesigns.R;
import com.welralio.tattoodesigns.StatusActivity;
import com.welralio.tattoodesigns.adapters.StatusCategoryListAdapter;
import com.welralio.tattoodesigns.api.ApiRequests;
import com.welralio.tattoodesigns.ai.StatusDatabase;
import com.welralio.tattoodesigns.dialogs.DialogHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welralio.tattoodesigns.utils.AppUtils;
import com.welralio.tattoodesigns.utils.Logger;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class StatusSubCategoryFragment extends Fragment{
	private String TAG = getClass().getSimpleName();
	private TextView emptyView;
	private String parentId;

	public DialogHelper dialogHelper = new DialogHelper();
	private String responseJson;
	private Type type;
	private StatusCategoryDataList subCategoryList;
	private AsyncHttpClient httpClient;
	private StatusDatabase repository;
	private StatusCategoryListAdapter adapter;
	private ProgressDialogThread progressView;
	private RecyclerView recyclerView;
	private ArrayList<StatusCategoryData> subCategories=new ArrayList<>();
	private AsyncTask<Void, Void, Void> loadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getActivity() instanceof StatusActivity) {
			StatusActivity instance = ((StatusActivity) getActivity());
			if (instance != null)
				instance.setOptionItemHidden(true);
		}
		// Without a "parent_id" argument there is nothing to load, so the fragment goes back
		// instead.
		if (getArguments() != null && getArguments().containsKey("parent_id")) {
			parentId = getArguments().getString("parent_id");
		} else {
			getActivity().onBackPressed();
		}
	}

	@Override
	public View onCreateView(final LayoutInflater pInflater, final ViewGroup pContainer, final Bundle pSavedInstanceState) {
		View view = pInflater.inflate(R.layout.fragment_status_sub_category, pContainer, false);

		// The repository must exist before the load task starts, because loadLocal reads from it.
		repository=new StatusDatabase(getActivity());

		emptyView= view.findViewById(R.id.empty_text);
		emptyView.setVisibility(View.GONE);

		recyclerView = view.findViewById(R.id.recycler_category_style);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL, false));

		adapter = new StatusCategoryListAdapter(getActivity());
		recyclerView.setAdapter(adapter);

		adapter.setListener((position,itemView)->{
			onItemClick(position,itemView);
		});

		try {
			// The list is a field that outlives the view, so clearing it stops a recreated view
			// from appending duplicates of the earlier rows.
			subCategories.clear();
			loadTask = new CategoryLoadTask().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return view;
	}

	private void onItemClick(int position, View view){
		StatusCategoryData statusCategoryData=(StatusCategoryData)view.getTag();
		if(statusCategoryData != null) {
			if (getActivity() instanceof StatusActivity) {
				StatusActivity instance = ((StatusActivity) getActivity());
				if (instance != null)
					instance.showCategory(parentId, statusCategoryData.id);
			}
		}
	}

	private void setLoading(boolean show) {
		try {
			if (show) {
				// One dialog is created lazily and then reused for every later show and dismiss.
				if(progressView == null)
					progressView = new ProgressDialogThread(getActivity());
				progressView.run();
			} else {
				if(progressView != null)
					progressView.dismiss();
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	// Fetches the sub categories from the server when none are stored locally
	private void requestSubCategories() {
		if (AppUtils.isNetworkAvailable(getActivity())) {
			try {
				RequestParams params = ApiRequests.getStatusCategoryParams(parentId);

				Logger.debug(TAG, "url:" + ApiRequests.getUrl());
				Logger.debug(TAG, "params:" + params.toString());

				// Any earlier request from the old client is cancelled before the client is
				// replaced, so only the newest response is handled.
				if (httpClient != null)
					httpClient.cancelRequests(getActivity(), true);

				// The client is created with 80 as the HTTP port and 443 as the HTTPS port.
				httpClient = new AsyncHttpClient(false, 80, 443);
				AppUtils.configureClient(getActivity(), httpClient, true);

				httpClient.post(getActivity(), ApiRequests.getUrl(), params, new ResponseHandler());

			} catch (Exception e) {
				Logger.error(e);
			}
		} else {
			// When offline, only an alert is shown. showCategories is not reached, so the empty
			// text stays hidden, as it was set in onCreateView.
			dialogHelper.showAlert(getActivity(), getString(R.string.no_connection), getString(R.string.ok), false);
		}
	}

	private void showCategories(){
		// Visibility is changed only when it differs from the wanted state.
		if(subCategories != null && subCategories.size() > 0){
			if(emptyView.getVisibility() == View.VISIBLE)
				emptyView.setVisibility(View.GONE);
		}else{
			if(emptyView.getVisibility() == View.GONE)
				emptyView.setVisibility(View.VISIBLE);
		}

		// The adapter receives the list even when it is empty, so an empty result clears any rows
		// shown before.
		adapter.setCategories(subCategories);
	}

	@Override
	public void onDestroy() {
		try{
			// A load or request still running would call back into this destroyed screen.
			loadTask.cancel(false);
			if (httpClient != null)
				httpClient.cancelRequests(getActivity(), true);
			responseJson=null;
			type=null;
			subCategoryList=null;
			subCategories.clear();
			adapter.clear();
			recyclerView.removeAllViewsInLayout();
			recyclerView.setAdapter(null);
		}catch (Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@SuppressLint("StaticFieldLeak")
	private class CategoryLoadTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setLoading(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			return loadLocal(params);
		}

		protected Void loadLocal(Void... params){

			try{
				// This runs off the main thread and appends whatever rows the repository returns
				// for parentId.
				subCategories.addAll(repository.getCategories(parentId));
			}catch (Exception e){
				Logger.error(e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			onLoadFinished(result);
		}

		protected void onLoadFinished(Void result){
			super.onPostExecute(result);

			setLoading(false);

			// Stored rows are shown without any network call. Only an empty local result triggers
			// a server request.
			if(subCategories.size()>0)
				showCategories();
			else{
				requestSubCategories();
			}
		}
	}
	
	@SuppressLint("StaticFieldLeak")
	private class SubCategoryParseTask extends AsyncTask<Void, Void, Void> {
	     
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setLoading(true);
		}
		  
		@Override
		protected Void doInBackground(Void... params) {
			return parseResponse(params);
		}
		 
		protected Void parseResponse(Void... params) {

			try {
				// If no body was received, parsing is skipped and the list stays empty, so
				// showCategories then shows the empty text.
				if (responseJson != null && responseJson.length() > 0) {
					Logger.debug(TAG, "response:" + responseJson);

					type = new TypeToken<StatusCategoryDataList>() {}.getType();
					
					Gson parser=new Gson();
					subCategoryList = parser.fromJson(responseJson, type);

					// Only a statuscode of 1 with a non-empty list replaces the contents; any
					// other reply leaves the list as it was.
					if(subCategoryList != null && subCategoryList.statuscode==1 && subCategoryList.statusCategoryData != null && !subCategoryList.statusCategoryData.isEmpty()){
						subCategories.clear();
						for(int i=0;i<subCategoryList.statusCategoryData.size();i++){
							// Each entry is saved under parentId, so the next CategoryLoadTask for
							// this parent finds it locally and makes no request.
							repository.saveCategory(subCategoryList.statusCategoryData.get(i),parentId);
							subCategories.add(subCategoryList.statusCategoryData.get(i));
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
			onParseFinished(result);
		}

		protected void onParseFinished(Void result){
			super.onPostExecute(result);
			setLoading(false);
			showCategories();
		}
	}
	 
	private class ResponseHandler extends AsyncHttpResponseHandler{

		public ResponseHandler(){
			super();
		}
		
		@Override
		public void onStart() {
			super.onStart();
			setLoading(true);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] pResponse) {
			try {
				// The body is decoded using the charset name held in the encoding_decoding_format
				// string resource.
				responseJson = new String(pResponse, getString(R.string.encoding_decoding_format));
				if (responseJson.length() > 0) {
					Logger.debug(TAG, "StatusResponceHandler response:" + responseJson);
				}
			} catch (Exception e) {
				Logger.error(e);
			}
		}
		
		@Override
		public void onFinish() {
			super.onFinish();
			// onFinish follows both success and failure, so parsing always runs and the empty text
			// can appear after a failed request. After a failure, responseJson still holds
			// whatever it held before.
			new SubCategoryParseTask().execute();
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] pResponse, Throwable pError) {
			try {
				Logger.debug(TAG, "error:" + pError.getMessage());
				// The dialog is hidden here, then shown and hidden again by the parse task that
				// onFinish starts.
				setLoading(false);
			} catch (Exception e) {
				Logger.error(e);
			}
		}
  }

	/**
	 * Returns a literal, so the name stays the same even if the class is renamed.
	 */
	public static String getFragmentName() {
        return "StatusSubCategoryFragment";
    }
}
