/*
 * Builds the top-level status category list from the JSON that AppUtils returns for the key
 * "meta_data", adds a "popular" entry at the end, and shows the result in a vertical RecyclerView.
 * onCreateView fills the shared categories list before handing it to the adapter. Each tap is sent
 * to the hosting StatusActivity, which opens either a sub category screen or a category's
 * statuses.
 */
package com.welralio.tattoodesigns.status;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.objects.MetaDataCategory;
import com.android.objects.StatusCategoryData;
import com.welralio.tattoodesigns.R;
import com.welralio.tattoodesigns.StatusActivity;
import com.welralio.tattoodesigns.adapters.StatusCategoryListAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welralio.tattoodesigns.utils.AppUtils;
import com.welralio.tattoodesigns.utils.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class StatusMainCategoryFragment extends Fragment {
	private String TAG = getClass().getSimpleName();
	private String metaJson;
	private Type type;

	private StatusCategoryListAdapter adapter;
	private MetaDataCategory metaData;
	private RecyclerView recyclerView;
	private ArrayList<StatusCategoryData> categories=new ArrayList<>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The option item is hidden only when the host is a StatusActivity; any other host is left
		// unchanged.
		if (getActivity() instanceof StatusActivity) {
			StatusActivity instance = ((StatusActivity) getActivity());
			if (instance != null)
				instance.setOptionItemHidden(true);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_status_category, container, false);

		// Loading runs before setCategories, so the adapter gets a list that is already filled.
		loadCategories();
		recyclerView = (RecyclerView) view.findViewById(R.id.recycler_category_style);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL, false));

		adapter = new StatusCategoryListAdapter(getActivity());
		recyclerView.setAdapter(adapter);
		adapter.setCategories(categories);
		adapter.setListener((position,itemView)->{
			onItemClick(position,itemView);
		});
		return view;
	}

	private void onItemClick(int position, View view){
		// The tapped category is read from the row view's tag, not looked up by position.
		StatusCategoryData statusCategoryData=(StatusCategoryData)view.getTag();
		try {
			if(statusCategoryData != null && statusCategoryData.id != null) {
				// There are three routes. The "-999" entry opens its statuses directly. An entry
				// whose parent_id equals its id, ignoring case (for example parent_id "5" and id
				// "5"), opens showSubCategories("5"). Any other entry opens showCategory with both
				// ids.
				if("-999".equals(statusCategoryData.id)){
					if (getActivity() instanceof StatusActivity) {
						StatusActivity instance = ((StatusActivity) getActivity());
						if (instance != null)
							instance.showCategory(statusCategoryData.parent_id, statusCategoryData.id);
					}
				}else if(statusCategoryData.parent_id.equalsIgnoreCase(statusCategoryData.id)){
					if (getActivity() instanceof StatusActivity) {
						StatusActivity instance = ((StatusActivity) getActivity());
						if (instance != null)
							instance.showSubCategories(statusCategoryData.id);
					}
				}else{
					if (getActivity() instanceof StatusActivity) {
						StatusActivity instance = ((StatusActivity) getActivity());
						if (instance != null)
							instance.showCategory(statusCategoryData.parent_id, statusCategoryData.id);
					}
				}
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	private void loadCategories() {
		categories.clear();
		metaJson = AppUtils.getString(getActivity(), "meta_data", "");

		// With no stored metadata the list stays empty, and the popular entry is not added either.
		if (metaJson != null && metaJson.length() > 0) {
			Logger.debug(TAG, "response:" + metaJson);
			type = new TypeToken<MetaDataCategory>() {}.getType();
			Gson parser=new Gson();
			metaData = parser.fromJson(metaJson, type);

			// Metadata that has no categories still leads to a list holding only the popular
			// entry.
			if (metaData != null && metaData.status_categoryDatas != null && !metaData.status_categoryDatas.isEmpty()) {
				Logger.debug(TAG, "status_categoryDatas:" + metaData.status_categoryDatas.size());
				categories.addAll(metaData.status_categoryDatas);
			}

			// Extra entry with id "-999" that opens the status list directly
			StatusCategoryData popular=new StatusCategoryData();
			popular.parent_id="-999";
			popular.id="-999";
			popular.name=getString(R.string.popular);
			categories.add(popular);
		}
	}

	@Override
	public void onDestroy() {
		// Clearing runs inside try so that a null adapter or view cannot stop super.onDestroy() from
		// running.
		try{
			metaJson=null;
			type=null;
			metaData=null;
			categories.clear();
			adapter.clear();
			recyclerView.removeAllViewsInLayout();
			recyclerView.setAdapter(null);
		}catch (Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Returns a literal, so the name stays the same even if the class is renamed.
	 */
	public static String getFragmentName() {
		return "StatusMainCategoryFragment";
	}
}
