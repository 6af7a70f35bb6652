/*
 * Shows genres in a grid and opens a product list filtered by the genre the user taps. Both
 * onCreateView and onFragmentShown call refreshList, which shows the genres already held in memory
 * or, when there are none, fetches them. onResponse refills that same list object from the JSON
 * and installs a new GenresAdapter, so adapter positions reported to onGenreClick index the list
 * the adapter was built on. Failures and connection errors hide the loading indicator and may put
 * a status fragment into the list container.
 */
package com.welmenex.irib.market.home;

import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmenex.irib.AppUtils;
import com.welmenex.irib.core.Analytics;
import com.welmenex.irib.core.ApiRequest;
import com.welmenex.irib.core.FragmentUtils;
import com.welmenex.irib.core.LoadingStateListener;
import com.welmenex.irib.market.model.Genre;
import com.welmenex.irib.market.model.ProductsParams;
import com.welmenex.irib.market.product.ProductsListActivity;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.irib.ui.BaseFragment;
import com.welmenex.irib.ui.BaseFragment.RefreshListener;
import com.welmenex.irib.ui.BaseFragment.RefreshRunnable;
import com.welmenex.mobiletv.Namaz.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GenresListFragment extends BaseFragment
        implements LoadingStateListener, ApiRequest.ApiCallback, GenresAdapter.GenreListener {
    /**
     * Created lazily by refreshList and never replaced afterwards; onResponse clears and refills
     * this same instance, and onGenreClick reads from it by adapter position.
     */
    List<Genre> genres;
    private RecyclerView genreList;

    public GenresListFragment() {
    }

    /**
     * Sets a title-less dialog style so the fragment can be shown as a dialog; constructing it
     * directly skips this styling.
     */
    public static GenresListFragment newInstance() {
        GenresListFragment fragment = new GenresListFragment();
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE,
                R.style.DialogTheme_Gray);
        return fragment;
    }

    /**
     * The list is created before anything else because onResponse and onGenreClick assume it
     * exists. A non-empty list is shown without a network call, while an empty one, including a
     * list the server returned empty, is fetched again with the cache disabled each time this
     * runs.
     */
    private void refreshList() {
        if (genres == null) {
            genres = new ArrayList<>();
        }

        if (genres.size() > 0) {
            setupAdapter();

        } else {
            fetchGenres(true);
        }
    }

    private void setupAdapter() {
        GenresAdapter adapter = new GenresAdapter(getActivity(), genres, this);
        genreList.setAdapter(adapter);
    }

    private void fetchGenres(boolean disableCache) {
        // Posting RefreshRunnable defers starting the refresh indicator until the current message
        // on this thread has been handled, and the request is issued right after.
        new Handler().post(new RefreshRunnable(this));

        Map<String, String> params = new HashMap<>();
        // 8: genres list request
        ApiRequest apiRequest = new ApiRequest(getActivity(), params
                , 8, this, false);
        apiRequest.execute("GenresListFragment", disableCache, 60);
    }

    @Override
    public void onFragmentShown() {
        FragmentUtils.clearBackStack(getFragmentManager());

        refreshList();
    }

    @Override
    protected void onRefreshRequested() {
        // Pull-to-refresh passes false for disableCache, whereas the first load from refreshList
        // passes true.
        fetchGenres(false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_list_recycler_noad, container, false);

        genreList = (RecyclerView) view.findViewById(R.id.base_list);
        genreList.setHasFixedSize(true);

        int columns = getResources().getInteger(R.integer.cards_span_count);

        // The span count is half the resource value rounded up: 3 configured columns give (3 + 1)
        // / 2 = 2, and 4 also give 2.
        GridLayoutManager
                mLayoutManager = new GridLayoutManager(getActivity(), (columns + 1) / 2);
        genreList.setLayoutManager(mLayoutManager);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new RefreshListener(this));
        swipeRefresh.setColorSchemeResources(R.color.theme_accent, R.color.theme_main);
        swipeRefresh.setDistanceToTriggerSync(128);
        // Profiles that are not high level cannot pull to refresh, so for them the list is only
        // loaded through refreshList.
        if (!ProfileHelper.isHighLevel(getContext()))
            swipeRefresh.setEnabled(false);

        refreshList();

        return view;
    }

    @Override
    public void onResponse(int requestCode, JSONObject obj) {
        hideLoading();
        genres.clear();

        try {
            JSONArray list = obj.optJSONArray("genres");
            if (list != null)
                for (int i = 0; i < list.length(); i++) {
                    JSONObject node = list.getJSONObject(i);

                    Genre item = new Genre();
                    item.id = node.optInt("id");
                    item.name = node.optString("name");
                    item.count = AppUtils.toLocalDigits(getActivity(), node.optString("count"));

                    genres.add(item);
                }

        } catch (Exception e) {
            e.printStackTrace();
        }

        setupAdapter();
    }

    @Override
    public boolean onRequestFailed(int requestCode, boolean isEmpty) {
        hideLoading();

        // The status fragment appears only when nothing is on screen and the failure is reported
        // as empty; in every other case false is returned to mark the failure as not handled here.
        if (isContentEmpty() && isEmpty) {
            FragmentUtils.showStatusFragment(getChildFragmentManager(), this, R.id.list_container, false);
            return true;
        }

        return false;
    }

    @Override
    public boolean onConnectionError(int requestCode) {
        hideLoading();

        // A connection error always shows the status fragment, with the flag set to true, and
        // reports the error as handled.
        FragmentUtils.showStatusFragment(getChildFragmentManager(), this, R.id.list_container, true);

        return true;
    }

    @Override
    public void onGenreClick(int position) {
        Genre item = genres.get(position);

        Intent intent = new Intent(getActivity(), ProductsListActivity.class);
        intent.putExtra("caption", getString(R.string.product_genres_title) + " " + item.name);
        ProductsParams params = new ProductsParams();
        params.genreId = String.valueOf(item.id);
        intent.putExtra("productsParams", params);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.trackScreen(getActivity(), "GenresListFragment");
    }
}
