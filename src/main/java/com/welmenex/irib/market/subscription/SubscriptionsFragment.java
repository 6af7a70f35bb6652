/*
 * Lists the user's subscriptions and shows a full-subscription offer panel unless the server
 * reports that the user already has a full subscription. refreshList shows the subscriptions in
 * memory or calls fetchSubs, which sends request 27 with the auth parameters. onResponse refills
 * the list, records hasFullSub, rebuilds the adapter and updates the panel. Tapping a row opens
 * that provider's page, and the panel's button starts a purchase.
 */
package com.welmenex.irib.market.subscription;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmenex.irib.core.ApiRequest;
import com.welmenex.irib.core.FragmentUtils;
import com.welmenex.irib.core.LoadingStateListener;
import com.welmenex.irib.market.PurchaseLauncher;
import com.welmenex.irib.market.model.Subscription;
import com.welmenex.irib.market.provider.ProviderActivity;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.irib.ui.BaseFragment;
import com.welmenex.mobiletv.Namaz.R;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("UnusedReturnValue")
public final class SubscriptionsFragment extends BaseFragment
        implements View.OnClickListener, LoadingStateListener, ApiRequest.ApiCallback,
        SubscriptionsAdapter.ProviderClickListener {
    List<Subscription> subs;
    /**
     * Stays false until a response sets it; while it is false, updateFullSubView shows the offer
     * panel.
     */
    boolean hasFullSub;
    private RecyclerView subsList;

    public SubscriptionsFragment() {
    }

    /**
     * An empty list, including one the server returned empty, is fetched again each time this
     * runs; a non-empty list is shown without a request.
     */
    private void refreshList() {
        if (subs == null) {
            subs = new ArrayList<>();
        }

        if (subs.size() > 0) {
            setupAdapter();

        } else {
            fetchSubs();
        }
    }

    /**
     * showLoading runs before the request is built, so loading is signalled first.
     */
    private void fetchSubs() {
        showLoading();

        Map<String, String> params = new HashMap<>();
        params = ProfileHelper.addAuthParams(getContext(), params);

        // 27: subscriptions list request
        ApiRequest apiRequest = new ApiRequest(getActivity(), params
                , 27, this, false);
        // The request is tagged with BetterActivity's request tag and does not disable the cache.
        apiRequest.execute(BetterActivity.getRequestTag()
                , false, 0);
    }

    private void updateFullSubView() {
        // Checking rootView makes this a no-op when the view does not exist yet. The panel is
        // hidden only when hasFullSub is true.
        if (rootView != null)
            rootView.findViewById(R.id.user_full_sub_layout)
                    .setVisibility(hasFullSub ? View.GONE : View.VISIBLE);
    }

    private void setupAdapter() {
        final SubscriptionsAdapter adapter = new SubscriptionsAdapter(getActivity(), subs, this);
        subsList.setAdapter(adapter);
    }

    @Override
    protected void onRefreshRequested() {
        // Pull-to-refresh sends the same request as the first load, with the same cache setting.
        fetchSubs();
    }

    @Override
    public void onFragmentShown() {
        FragmentUtils.clearBackStack(getFragmentManager());

        refreshList();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_user_subs, container, false);

        subsList = (RecyclerView) view.findViewById(R.id.base_list);
        subsList.setHasFixedSize(true);

        int columns = getResources().getInteger(R.integer.cards_span_count);

        // As in the genres grid, the span is half the configured columns rounded up, so 3 gives 2.
        GridLayoutManager
                mLayoutManager = new GridLayoutManager(getActivity(), (columns + 1) / 2);
        subsList.setLayoutManager(mLayoutManager);

        initBaseViews(view);
        // Profiles that are not high level get the base fragment's low-level setup.
        if (!ProfileHelper.isHighLevel(getContext()))
            applyLowLevelProfile();

        view.findViewById(R.id.user_full_sub_purchase_btn).setOnClickListener(this);

        refreshList();

        return view;
    }

    @Override
    public void onResponse(int requestCode, JSONObject obj) {
        hideLoading();
        subs.clear();

        try {
            JSONArray list = obj.optJSONArray("sub");
            // hasFullSub is read before the loop, so a malformed entry that aborts parsing does
            // not prevent the flag from being recorded.
            hasFullSub = obj.optBoolean("hasFullSub");
            if (list != null)
                for (int i = 0; i < list.length(); i++) {
                    JSONObject node = list.getJSONObject(i);

                    Subscription item = new Subscription();
                    item.loadFromJson(getContext(), node);

                    subs.add(item);
                }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The adapter and the panel are refreshed even when parsing threw, showing whatever
        // entries were added before the failure.
        setupAdapter();
        updateFullSubView();
    }

    @Override
    public boolean onRequestFailed(int requestCode, boolean isEmpty) {
        hideLoading();

        // An empty failure shows the status fragment. Any other failure updates the panel and
        // shows the empty-list info. Both paths report the failure as handled, and unlike in the
        // genres list, this does not depend on whether content is already shown.
        if (isEmpty)
            FragmentUtils.showStatusFragment(getChildFragmentManager(), this, R.id.list_container, false);
        else {
            updateFullSubView();
            rootView.findViewById(R.id.list_empty_info).setVisibility(View.VISIBLE);
        }

        return true;
    }

    @Override
    public boolean onConnectionError(int requestCode) {
        hideLoading();

        FragmentUtils.showStatusFragment(getChildFragmentManager(), this, R.id.list_container, true);

        return true;
    }

    @Override
    public void onItemClick(int position) {
        // The provider id and the referrer "SubsList" are passed as extras to the provider screen.
        Subscription item = subs.get(position);

        Intent intent = new Intent(getActivity()
                , ProviderActivity.class);
        intent.putExtra("providerID", item.providerId);
        intent.putExtra("providerRef", "SubsList");
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        // Only the full-subscription purchase button is handled; clicks on any other view do
        // nothing.
        switch (view.getId()) {
            case R.id.user_full_sub_purchase_btn:
                // full-subscription purchase
                PurchaseLauncher.startProviderPurchase(getActivity()
                        , 404925, 101);
                break;
        }
    }
}
