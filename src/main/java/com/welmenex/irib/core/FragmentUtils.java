/*
 * Puts a single status fragment over a container and removes it again, using the fixed tag
 * "status" to find it. The fragment's text is chosen from the "connectionError" argument, and its
 * retry button calls the screen's LoadingStateListener. clearBackStack empties the manager's back
 * stack.
 */
package com.welmenex.irib.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmenex.mobiletv.Namaz.R;

/**
 * The status view that a list screen puts over its container when it has nothing to show: no
 * connection, or nothing found, with a retry button.
 */
public final class FragmentUtils {

    private static final String STATUS_TAG = "status";

    public static void showStatusFragment(FragmentManager fragmentManager, LoadingStateListener listener,
                                          int containerId, boolean connectionError) {
        // Any earlier status view is removed first, so a second call replaces the old view instead
        // of stacking a new one on top.
        removeStatusFragment(fragmentManager);
        StatusFragment status = new StatusFragment();
        Bundle args = new Bundle();
        args.putBoolean("connectionError", connectionError);
        status.setArguments(args);
        // The listener is kept only in this field, not in the arguments. A fragment that the
        // system recreates therefore has none, and onClick checks for that.
        status.listener = listener;
        // commitAllowingStateLoss lets this run after the activity has saved its state, for
        // example when a reply arrives in the background; such a change can be lost if the
        // activity is restored.
        fragmentManager.beginTransaction().add(containerId, status, STATUS_TAG).commitAllowingStateLoss();
    }

    public static void removeStatusFragment(FragmentManager fragmentManager) {
        // Finds only the fragment that was added with the "status" tag, whichever container holds
        // it.
        Fragment status = fragmentManager.findFragmentByTag(STATUS_TAG);
        if (status != null) {
            fragmentManager.beginTransaction().remove(status).commitAllowingStateLoss();
        }
    }

    public static void clearBackStack(FragmentManager fragmentManager) {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. The pop is queued, not
        // immediate.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public static final class StatusFragment extends Fragment implements View.OnClickListener {

        LoadingStateListener listener;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A true "connectionError" shows the no-connection text; false or a missing value
            // shows the empty text.
            View view = inflater.inflate(R.layout.fragment_status, container, false);
            ((TextView) view.findViewById(R.id.status_text)).setText(
                    getArguments().getBoolean("connectionError") ? R.string.status_no_connection : R.string.status_empty);
            view.findViewById(R.id.status_retry_btn).setOnClickListener(this);
            return view;
        }

        @Override
        public void onClick(View v) {
            // Without a listener the retry button does nothing.
            if (listener != null) {
                listener.refreshContent();
            }
        }
    }
}
