/*
 * Shows the user's transactions as a paged list that loads more as the user scrolls. The list
 * always starts with a header row, so a size of 1 means no data. fetchPage sends request id 35 for
 * one page; onResponse appends the rows and notifies the adapter. EndlessRecyclerView asks
 * shouldLoad and then calls loadNextPage, which moves page forward. A failed request either ends
 * the list, shows the empty message, or shows a status view whose retry asks again for the current
 * page. A refresh starts again from page 1.
 */
package com.welmenex.irib.profile;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.yasevich.endlessrecyclerview.EndlessRecyclerView;
import com.welmenex.account.AccountUtils;
import com.welmenex.irib.core.ApiRequest;
import com.welmenex.irib.core.FragmentUtils;
import com.welmenex.irib.core.LoadingStateListener;
import com.welmenex.irib.market.model.Transaction;
import com.welmenex.irib.ui.BaseFragment;
import com.welmenex.mobiletv.Namaz.R;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TransactionListFragment extends BaseFragment implements EndlessRecyclerView.Pager,
        LoadingStateListener, ApiRequest.ApiCallback {
    List<Transaction> transactions;
    private EndlessRecyclerView recyclerView;
    /**
     * Set by showEmptyInfo; showContent then re-shows the empty message instead of requesting
     * again, until a refresh clears it.
     */
    private boolean emptyShown;
    private boolean loading = false;
    private boolean reachedEnd = false;
    /**
     * Starts at 1 in onCreate and moves up only in loadNextPage, so a rebuilt view keeps the page
     * reached.
     */
    private int page;
    private int PAGE_SIZE = 30;

    private void showContent() {
        if (transactions == null) {
            transactions = new ArrayList<>();
            // The header is added only when the list is first created, so it stays at index 0.
            addHeaderRow();
        }

        // Reattaches a list that has rows or re-shows the empty message without a request; the
        // next pages come on scrolling. Otherwise it fetches the current page and attaches the
        // adapter at once; rows appear when the response notifies it.
        if (transactions.size() > 1) {
            setupAdapter();
        } else if (emptyShown) {
            showEmptyInfo();
        } else {
            fetchPage(page, true);
            setupAdapter();
        }
    }

    private void addHeaderRow() {
        transactions.add(new Transaction(getString(R.string.profile_transactions_amount),
                getString(R.string.profile_transactions_date), getString(R.string.profile_transactions_type), ""));
    }

    private void setupAdapter() {
        recyclerView.setAdapter(new TransactionAdapter(getActivity(), transactions));
    }

    private boolean showEmptyInfo() {
        if (rootView == null) {
            return false;
        }

        TextView emptyViews = (TextView) rootView.findViewById(R.id.list_empty_info);
        emptyViews.setText(R.string.persons_empty_info);
        emptyViews.setVisibility(View.VISIBLE);
        // Returns true and records that the empty state is shown; with no view it does nothing and
        // returns false.
        return emptyShown = true;
    }

    private void fetchPage(int targetPage, boolean isBlocker) {
        showLoading();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("page", String.valueOf(targetPage));
        // Request id 35, with the page number merged into the auth parameters. First loads, paging
        // and retry pass isBlocker true; a refresh passes false.
        new ApiRequest(getActivity(), AccountUtils.addAuthParams(getContext(), parameters), 35, this, false).
                execute(BetterActivity.getRequestTag(), isBlocker, 0);
    }

    @Override
    protected void onRefreshRequested() {
        // Refresh restarts from page 1 with only the header, and does not block the screen. The
        // end and the empty message of the old list are forgotten.
        page = 1;
        reachedEnd = false;
        emptyShown = false;
        rootView.findViewById(R.id.list_empty_info).setVisibility(View.GONE);
        // Only the rows are dropped; the adapter keeps the same list object, so the next response
        // fills it again.
        transactions.clear();
        addHeaderRow();
        fetchPage(page, false);
    }

    @Override
    public void onRetry() {
        FragmentUtils.removeStatusFragment(getChildFragmentManager());
        // Requests the same page again. For example, if loading page 3 failed, page is already 3,
        // so page 3 is asked for.
        fetchPage(page, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_list_endless_recycler, container, false);
        recyclerView = (EndlessRecyclerView) rootView.findViewById(R.id.base_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setPager(this);

        initBaseViews(rootView);

        // Users below level 10 by ProfileHelper.isHighLevel get the low-level layout.
        if (!ProfileHelper.isHighLevel(getContext()))
            applyLowLevelProfile();

        return rootView;
    }

    @Override
    public void onResponse(int code, JSONObject response) {
        // A response that arrives after the fragment is detached is dropped, and the loading state
        // is left as it is.
        if (!isDetached()) {
            try {
                JSONArray jsonArray = response.optJSONArray("transactions");
                // Without a "transactions" array nothing is added, but the adapter is still
                // notified and loading ends. A parse error partway keeps the rows added before it.
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject transactionObj = jsonArray.getJSONObject(i);
                        Transaction transaction = new Transaction();
                        transaction.price = transactionObj.optString("price");
                        transaction.date = transactionObj.optString("date");
                        transaction.payload = transactionObj.optString("payload");
                        transaction.type = transactionObj.optString("type");
                        transactions.add(transaction);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            recyclerView.getAdapter().notifyDataSetChanged();
            loading = false;
            hideLoading();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = 1;
    }

    @Override
    public boolean shouldLoad() {
        // Paging is blocked while a request is running or after a failure has marked the end.
        return !loading && !reachedEnd;
    }

    @Override
    public boolean onRequestFailed(int code, boolean fromBackup) {
        loading = false;
        hideLoading();
        // A refused page ends the list; with only the header there is nothing to show.
        if (!fromBackup) {
            // If the first page fails, the list holds only the header, so the empty message is
            // shown; on a later page, paging stops with the rows already loaded.
            if (transactions.size() == 1) showEmptyInfo();
            else reachedEnd = true;
        }

        // A failure reported from backup shows the status view without retry and returns true;
        // other failures return false.
        if (fromBackup) FragmentUtils.showStatusFragment(getChildFragmentManager(), this, R.id.list_container, false);
        return fromBackup;
    }

    @Override
    public void loadNextPage() {
        loading = true;
        // page moves up before the request, so after page 2 a scroll asks for page 3, and it stays
        // 3 if that request fails.
        fetchPage(++page, true);
    }

    @Override
    public boolean onConnectionError(int code) {
        // Failure shows the retry state. onRetry clears it and asks again for the current page.
        FragmentUtils.showStatusFragment(getChildFragmentManager(), this, R.id.list_container, true);
        loading = false;
        hideLoading();
        // Returns true after showing the status view with retry.
        return true;
    }

    @Override
    public void onFragmentShown() {
        // The list is built the first time the fragment is shown and is only reattached when it is
        // shown again.
        showContent();
    }
}
