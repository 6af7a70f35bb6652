/*
 * Photo tab of the person screen. onCreate reads personID from the arguments; onCreateView then
 * shows photos already held or requests them with API code 12. Each reply empties and refills the
 * shared list and sets a new PersonGalleryAdapter; a tap opens FullImageActivity with the photo
 * string under "url". Failures with serverEmpty set and connection errors show a status fragment,
 * and other failures show an empty gallery notice.
 */
package com.welmenex.irib.market.person;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmenex.irib.core.ApiRequest;
import com.welmenex.irib.core.ApiRequest.ApiCallback;
import com.welmenex.irib.core.FragmentUtils;
import com.welmenex.irib.core.LoadingStateListener;
import com.welmenex.irib.market.FullImageActivity;
import com.welmenex.irib.ui.BaseFragment;
import com.welmenex.irib.ui.widgets.GridAutofitLayoutManager;
import com.welmenex.mobiletv.Namaz.R;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PersonGalleryFragment extends BaseFragment implements
        LoadingStateListener, ApiCallback, PersonGalleryAdapter.PhotoClickListener {

    private RecyclerView recyclerView;
    /**
     * The list handed to each adapter; replies clear and refill it in place instead of replacing
     * it.
     */
    List<String> photos;

    private int personId;

    /**
     * When the view is rebuilt for the same fragment instance, a list already filled is shown at
     * once with no request; an empty one triggers a cached fetch.
     */
    private void loadPhotos() {

        if (photos == null)
            photos = new ArrayList<>();

        if (photos.size() > 0)
            showPhotos();
        else
            fetchPhotos(true);
    }

    private void showPhotos() {

        recyclerView.setAdapter(new PersonGalleryAdapter(getContext(), photos, this));
    }

    /**
     * API code 12. useCache false, from onRefreshRequested(), bypasses the cache.
     */
    private void fetchPhotos(boolean useCache) {

        // Every callback path calls hideLoading, so the indicator stops whatever the outcome.
        showLoading();

        Map<String, String> params = new HashMap<>();
        params.put("person", String.valueOf(personId));

        new ApiRequest(getContext(), params,
                       12,
                       this, false)
                .execute(BetterActivity.getRequestTag(), useCache, 60);
    }

    @Override
    protected void onRefreshRequested() {
        // Pull to refresh bypasses the cache.
        fetchPhotos(false);
    }

    /**
     * Removes the status fragment and reloads; with the list still empty this repeats the request
     * allowing the cache, otherwise it only shows the list again.
     */
    @Override
    public void refreshContent() {

        FragmentUtils.removeStatusFragment(getChildFragmentManager());
        loadPhotos();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {

        View rootView = inflater.inflate(R.layout.fragment_list_recycler, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.base_list);
        recyclerView.setHasFixedSize(false);

        recyclerView.setLayoutManager(new GridAutofitLayoutManager(getContext(),
                getResources().getInteger(R.integer.person_gallery_photo_width_dips)));

        initBaseViews(rootView);
        loadPhotos();

        return rootView;
    }

    /**
     * Fragment onCreate runs before onCreateView, so personId is set before the first fetch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null)
            personId = args.getInt("personID");
    }

    @Override
    public void onResponse(int apiCode, JSONObject jsonResponse) {

        hideLoading();

        // Cleared before parsing, so a reply without a "photos" array leaves an empty grid, and a
        // parse error partway keeps the entries read so far.
        photos.clear();

        try {

            JSONArray photos_json = jsonResponse.optJSONArray("photos");

            if (photos_json != null) {

                for (int i = 0; i < photos_json.length(); i++) {
                    String photo = photos_json.getString(i);
                    photos.add(photo);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        showPhotos();
    }

    @Override
    public void onPhotoClick(String thumb) {

        Intent intent = new Intent(getContext(), FullImageActivity.class);
        intent.putExtra("url", thumb);
        startActivity(intent);
    }

    // Fragment states

    @Override
    public boolean onRequestFailed(int apiCode, boolean serverEmpty) {

        hideLoading();

        // serverEmpty set shows the status fragment; otherwise, once the root view exists, the
        // empty gallery text is shown instead.
        if (serverEmpty) {
            FragmentUtils.showStatusFragment(getChildFragmentManager(), this, R.id.list_container, false);
            return true;
        } else if (rootView == null) {
            return false;
        } else {
            TextView emptyInfo = (TextView) rootView.findViewById(R.id.list_empty_info);
            emptyInfo.setText(R.string.person_empty_gallery);
            emptyInfo.setVisibility(View.VISIBLE);
        }

        return true;
    }

    @Override
    public boolean onConnectionError(int apiCode) {

        hideLoading();
        FragmentUtils.showStatusFragment(getChildFragmentManager(), this, R.id.list_container, true);
        return true;
    }
}
