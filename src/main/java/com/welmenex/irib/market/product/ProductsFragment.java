/*
 * Shows one filtered product list as an auto-fitting grid, fetching it PER_PAGE items at a time
 * with request 1. EndlessRecyclerView asks shouldLoad and then loadNextPage as the user scrolls;
 * loadProducts sends the request, and the three ApiCallback methods clear the loading flag and
 * either append products, end the list, or show the retry status. page, loading, lastPageReached
 * and emptyInfoShown are the state they share, and reload resets all of it for a search, a refresh
 * or a new sort. The list and its adapter are created in onFragmentShown, which also starts the
 * first request.
 */
package com.welmenex.irib.market.product;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.yasevich.endlessrecyclerview.EndlessRecyclerView;
import com.welmenex.irib.AppConstants;
import com.welmenex.irib.core.ApiRequest;
import com.welmenex.irib.core.FragmentUtils;
import com.welmenex.irib.market.model.ProductSummary;
import com.welmenex.irib.market.model.ProductsParams;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.irib.ui.BaseFragment;
import com.welmenex.irib.ui.widgets.GridAutofitLayoutManager;
import com.welmenex.mobiletv.Namaz.R;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The products grid of one filter (the "productsParams" argument), a page at a time as the list
 * scrolls. "productsSortable" offers the sort orders in the options menu; "productsUseCache"
 * (true when absent) lets the first load come from the cache.
 */
public class ProductsFragment extends BaseFragment implements EndlessRecyclerView.Pager,
		ApiRequest.ApiCallback, ProductAdapter.ProductListener {

	/**
	 * Sent as perpage; a response with fewer entries than this ends the list.
	 */
	private static final int PER_PAGE = 24;

	private ProductsParams params;
	private boolean sortable, useCache;
	/**
	 * Null until onFragmentShown; the adapter holds this same list, so rows are added here and
	 * then announced with notifyDataSetChanged.
	 */
	private List<ProductSummary> products;
	/**
	 * One-based; loadNextPage raises it before requesting, so onRetry asks again for the page that
	 * failed.
	 */
	private int page;
	/**
	 * loading blocks a second request while one is in flight; emptyInfoShown lets the empty text
	 * come back when the fragment is shown again.
	 */
	private boolean loading, lastPageReached, emptyInfoShown;
	private EndlessRecyclerView recyclerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		if (arguments != null) {
			params = arguments.getParcelable("productsParams");
			sortable = arguments.getBoolean("productsSortable", false);
			useCache = arguments.getBoolean("productsUseCache", true);
		}
		// Without arguments the filter is a default ProductsParams, and sortable and useCache keep
		// their false field defaults.
		if (params == null) params = new ProductsParams();
		page = 1;
		setHasOptionsMenu(sortable);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.fragment_list_endless_recycler, container, false);
		recyclerView = (EndlessRecyclerView) view.findViewById(R.id.base_list);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new GridAutofitLayoutManager(getContext(),
				getResources().getInteger(R.integer.product_card_width_dips)));
		initBaseViews(view);
		if (!ProfileHelper.isHighLevel(getContext())) applyLowLevelProfile();
		recyclerView.setPager(this);
		return view;
	}

	@Override
	public void onFragmentShown() {
		// The products already loaded are kept; only an empty list that is not loading asks for
		// its first page.
		if (products == null) products = new ArrayList<>();
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new ProductAdapter(getContext(), products, this, ProductAdapter.CardType.GRID));
		}
		if (emptyInfoShown) showEmptyInfo();
		else if (products.isEmpty() && !loading) loadProducts(useCache);
	}

	/**
	 * Shows the products of this search in place of the list.
	 */
	public void search(String query) {
		params.search = query;
		// The cache is bypassed so a new query always reaches the server; params keeps the query,
		// so later pages and reloads stay filtered by it.
		reload(false);
	}

	@Override
	protected void onRefreshRequested() {
		reload(false);
	}

	@Override
	protected void onRetry() {
		// Asks again for the page that could not be had.
		FragmentUtils.removeStatusFragment(getChildFragmentManager());
		loadProducts(false);
	}

	/**
	 * Starts the list again from its first page.
	 */
	private void reload(boolean cache) {
		// Resetting page and lastPageReached lets the pager load again; products is cleared in
		// place because the adapter holds the same list.
		page = 1;
		lastPageReached = false;
		emptyInfoShown = false;
		if (products != null) {
			products.clear();
			if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
		}
		// rootView may be null when no view exists yet, so the empty text is only hidden when
		// there is one.
		if (rootView != null) rootView.findViewById(R.id.list_empty_info).setVisibility(View.GONE);
		FragmentUtils.removeStatusFragment(getChildFragmentManager());
		loadProducts(cache);
	}

	private void loadProducts(boolean cache) {
		// Set before the request so shouldLoad refuses another page until a callback clears it.
		loading = true;
		showLoading();
		Map<String, String> request = ProfileHelper.addAuthParams(getContext(), params.toMap());
		request.put("page", String.valueOf(page));
		request.put("perpage", String.valueOf(PER_PAGE));
		// 1: products list request
		new ApiRequest(getActivity(), request, 1, this, false).execute(BetterActivity.getRequestTag(), cache, 10);
	}

	private void showEmptyInfo() {
		if (rootView == null) return;
		TextView text = (TextView) rootView.findViewById(R.id.list_empty_info);
		text.setText(R.string.products_empty_info);
		text.setVisibility(View.VISIBLE);
		emptyInfoShown = true;
	}

	@Override
	public void onResponse(int requestId, JSONObject response) {
		// Cleared before the isAdded check, so a detached fragment is not left stuck in the
		// loading state.
		loading = false;
		if (!isAdded()) return;
		hideLoading();
		JSONArray list = response.optJSONArray("list");
		int count = list == null ? 0 : list.length();
		// Each product gets a random placeholder colour, so the colours change whenever the list
		// is reloaded.
		Random random = new Random();
		for (int i = 0; i < count; i++) {
			JSONObject node = list.optJSONObject(i);
			// Skipped entries still count toward count, so a page of 24 entries with one bad entry
			// still counts as full.
			if (node == null) continue;
			ProductSummary product = new ProductSummary();
			product.bindPrice(getContext(), node);
			product.placeholderColor = AppConstants.randomMaterialColor(random);
			products.add(product);
		}
		// A short page is the last one.
		lastPageReached = count < PER_PAGE;
		// With PER_PAGE 24, a page of 24 keeps paging open and a page of 10 closes it; the whole
		// list is then redrawn, not only the new range.
		recyclerView.getAdapter().notifyDataSetChanged();
	}

	/**
	 * The server has no products on this page: the list is empty, or it has ended.
	 */
	@Override
	public boolean onRequestFailed(int requestId, boolean usedDiskCache) {
		loading = false;
		if (!isAdded()) return true;
		hideLoading();
		// Any such failure ends paging; on a later page the products already shown stay and no
		// message appears.
		lastPageReached = true;
		if (products.isEmpty()) showEmptyInfo();
		return true;
	}

	@Override
	public boolean onConnectionError(int requestId) {
		loading = false;
		if (!isAdded()) return true;
		hideLoading();
		FragmentUtils.showStatusFragment(getChildFragmentManager(), this, R.id.list_container, true);
		return true;
	}

	@Override
	public boolean shouldLoad() {
		// Both flags are reset by reload, so a new search or sort can page again.
		return !loading && !lastPageReached;
	}

	@Override
	public void loadNextPage() {
		page++;
		loadProducts(false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.products_sort, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_sort_newest:
				params.sort = "newest";
				break;
			case R.id.action_sort_popular:
				params.sort = "popular";
				break;
			case R.id.action_sort_cheapest:
				params.sort = "cheapest";
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		// Every recognised sort choice restarts the list from page 1 without the cache; the sort
		// stays in params for all later pages.
		reload(false);
		return true;
	}

	@Override
	public void openProduct(View holder, int productId, String productName, String productImage) {
		Intent intent = new Intent(getActivity(), ProductActivity.class);
		intent.putExtra("productID", productId);
		intent.putExtra("productName", productName);
		intent.putExtra("productThumbImage", productImage);

		// The thumbnail is the shared element of the product page's opening.
		ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
				holder, getString(R.string.transition_product_thumb_image));
		// The options bundle carries the shared-element transition into ProductActivity.
		ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
	}
}
