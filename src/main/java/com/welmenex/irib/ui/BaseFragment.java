/*
 * Base for list screens whose layout holds a list, a loading view, a SwipeRefreshLayout and a
 * level notice. A subclass calls initBaseViews with its root; after that, the show and hide
 * methods switch the loading view and the refresh spinner. Pull to refresh, refreshContent and the
 * retry button all lead into onRetry. onResume and setUserVisibleHint together call
 * onFragmentShown once the fragment is both resumed and visible, whichever of the two happens
 * last.
 */
package com.welmenex.irib.ui;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welmenex.irib.core.LoadingStateListener;
import com.welmenex.mobiletv.Namaz.R;

import ir.yrajabi.BetterFragment;

/**
 * The base of the list screens: the root view with its list, loading indicator, pull to refresh
 * and low-level notice, and the refresh, retry and shown hooks.
 */
public class BaseFragment extends BetterFragment implements LoadingStateListener {

    protected View rootView;
    protected SwipeRefreshLayout swipeRefresh;
    /**
     * Null when the layout has no list_loading view; every use checks for that.
     */
    private View loadingView;

    /**
     * Binds the list layout's own views; called from onCreateView with its root.
     */
    protected void initBaseViews(View view) {
        rootView = view;
        loadingView = view.findViewById(R.id.list_loading);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        if (swipeRefresh != null) {
            // The listener keeps the fragment and calls onRefreshRequested, which a subclass can
            // override apart from onRetry.
            swipeRefresh.setOnRefreshListener(new RefreshListener(this));
        }
    }

    protected void showLoading() {
        if (loadingView != null) loadingView.setVisibility(View.VISIBLE);
    }

    protected void hideLoading() {
        if (loadingView != null) loadingView.setVisibility(View.GONE);
        // Also stops the pull-to-refresh spinner, which SwipeRefreshLayout keeps turning until it
        // is told to stop.
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
    }

    /**
     * Tells a user below the high level that an upgrade shows more.
     */
    protected void applyLowLevelProfile() {
        if (rootView != null) {
            View notice = rootView.findViewById(R.id.list_level_notice);
            if (notice != null) notice.setVisibility(View.VISIBLE);
        }
    }

    public boolean isContentEmpty() {
        // Counts as empty when any piece is missing: no root yet, no base_list view, no adapter,
        // or zero items.
        RecyclerView list = rootView == null ? null : (RecyclerView) rootView.findViewById(R.id.base_list);
        return list == null || list.getAdapter() == null || list.getAdapter().getItemCount() == 0;
    }

    /**
     * Pull to refresh; loads again from the server.
     */
    protected void onRefreshRequested() {
        onRetry();
    }

    /**
     * The status view's retry button.
     */
    protected void onRetry() {
    }

    /**
     * The fragment has come into view: resumed while visible, or made visible in its pager.
     */
    public void onFragmentShown() {
    }

    @Override
    public void refreshContent() {
        // Same path as the retry button, so one onRetry override serves both.
        onRetry();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers returning to a screen that was already the visible one.
        if (getUserVisibleHint()) onFragmentShown();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Covers a pager page selected while the fragment is resumed; a hint set before the
        // fragment resumes waits for onResume.
        if (isVisibleToUser && isResumed()) onFragmentShown();
    }

    public static final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        private final BaseFragment fragment;

        public RefreshListener(BaseFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onRefresh() {
            fragment.onRefreshRequested();
        }
    }

    /**
     * Shows the pull-to-refresh spinner while a load runs.
     */
    public static final class RefreshRunnable implements Runnable {
        private final BaseFragment fragment;

        public RefreshRunnable(BaseFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            // Does nothing when the layout has no SwipeRefreshLayout; hideLoading turns the
            // spinner off again.
            if (fragment.swipeRefresh != null) fragment.swipeRefresh.setRefreshing(true);
        }
    }
}
