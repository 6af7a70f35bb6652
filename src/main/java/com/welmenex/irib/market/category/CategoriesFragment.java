/*
 * Shows categories as an expandable grid and keeps them in the categories list, so a later showing
 * reuses them without a new request. onCreateView and onFragmentShown call initCategories. That
 * method either binds a CategoryTreeAdapter over the stored list or calls loadCategories, whose
 * response fills the list and then binds the adapter. Failures show a status child fragment or an
 * empty notice. Taps on rows open CategoryActivity.
 */
package com.welmenex.irib.market.category;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmenex.irib.core.ApiRequest;
import com.welmenex.irib.core.FragmentUtils;
import com.welmenex.irib.core.LoadingStateListener;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.irib.ui.BaseFragment;
import com.welmenex.mobiletv.Namaz.R;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesFragment extends BaseFragment
        implements LoadingStateListener, ApiRequest.ApiCallback, CategoryTreeAdapter.CategoryClickListener {
    private RecyclerView recyclerView;
    public List<CategoryNode> categories;
    /**
     * Zero means no provider filter. The value is read from the "providerID" argument and added to
     * requests and click intents only when it is non-zero.
     */
    public int providerId;
    /**
     * Set by loadCategories: 0 here, 1 in LearningCategoriesFragment.
     */
    int listType;
    CategoriesEmptyListener emptyListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves emptyListener null, and the empty
        // case then only shows the notice in the layout.
        try {
            emptyListener = (CategoriesEmptyListener) context;
        } catch (ClassCastException ignored) { }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null)
            providerId = args.getInt("providerID");
    }

    @Override
    protected void onRetry() {
        // Retrying passes false, so the request is not answered from cache.
        loadCategories(false);
    }

    @Override
    public void onFragmentShown() {
        FragmentUtils.removeStatusFragment(getChildFragmentManager());
        initCategories();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_list_recycler, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.base_list);
        // Columns are half the card span count, using integer division, so a span count of 4 gives
        // 2 columns and 3 gives 1.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(),
                getResources().getInteger(R.integer.cards_span_count)/2));
        initBaseViews(view);

        if (!ProfileHelper.isHighLevel(getActivity()))
            applyLowLevelProfile();

        initCategories();

        return view;
    }

    private void initCategories() {
        if (categories == null)
            categories = new ArrayList<>();

        // A list already filled by an earlier response is rebound directly instead of being
        // requested again.
        if (categories.size() > 0)
            bindAdapter();
        else
            loadCategories(true);
    }

    private void bindAdapter() {
        CategoryTreeAdapter adapter = new CategoryTreeAdapter(getContext(),
                categories, this);

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResponse(int id, JSONObject response) {
        hideLoading();

        // Loading is hidden even when the fragment is detached, but the list and views are touched
        // only while it is attached.
        if (isAdded()) {
            // Clearing first stops a repeated response from appending duplicates. If parsing stops
            // at a bad entry, the entries read before it stay and are still bound.
            categories.clear();
            try {
                JSONArray catJSONArray = response.getJSONArray("cats");
                for (int i = 0; i < catJSONArray.length(); i++) {
                    CategoryNode category = new CategoryNode();
                    category.loadFromJson(getContext(), catJSONArray.getJSONObject(i));
                    categories.add(category);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            bindAdapter();
        }
    }

    @Override
    public boolean onConnectionError(int id) {
        hideLoading();
        FragmentUtils.showStatusFragment(getChildFragmentManager(), this, R.id.list_container, true);
        return true;
    }

    @Override
    public boolean onRequestFailed(int id, boolean errorOccurred) {
        boolean success = true;
        hideLoading();

        if (errorOccurred) {
            // The status fragment gets false here and true on connection errors; the two paths are
            // otherwise the same.
            FragmentUtils.showStatusFragment(getChildFragmentManager(), this, R.id.list_container, false);
        } else {
            // errorOccurred false is treated as an empty result: the host is notified and the
            // empty notice is shown.
            if (emptyListener != null)
                emptyListener.onCategoriesEmpty();

            // Without a view the notice cannot be shown, and the method then returns false.
            if (getView() != null)
                getView().findViewById(R.id.list_empty_info).setVisibility(View.VISIBLE);
            else
                success = false;
        }

        return success;
    }

    @Override
    public void onCategoryClick(String captionHint, int categoryId) {
        Intent i = new Intent(getContext(), CategoryActivity.class);
        // The id is sent as a string because CategoryActivity reads "catID" with getString. A
        // missing "providerID" reads back there as 0.
        i.putExtra("catID", String.valueOf(categoryId));
        i.putExtra("caption", captionHint);
        if (providerId != 0)
            i.putExtra("providerID", providerId);
        startActivity(i);
    }

    public void loadCategories(boolean fromCache) {
        listType = 0;
        showLoading();

        Map<String, String> params = new HashMap<>();
        if (providerId != 0)
            params.put("provider", String.valueOf(providerId));
        ApiRequest request = new ApiRequest(getContext(),
                params,
                0,
                this,
                false);
        // Request id 0 is the only id this fragment issues, and its callbacks do not look at the
        // id.
        request.execute(BetterActivity.getRequestTag(), fromCache, 60);
    }
}
