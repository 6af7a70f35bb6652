package com.welmenex.irib.profile;

import ir.yrajabi.BetterFragment;

/**
 * The base fragment for the profile pages; holds the ProfileListener
 * set by ProfileActivity.
 */
public class ProfileBaseFragment extends BetterFragment {

    /**
     * Set by ProfileActivity on every swap; cleared in onDestroyView().
     */
    ProfileListener profileListener;

    @Override
    public void onDestroyView() {
        profileListener = null;
        super.onDestroyView();
    }
}
