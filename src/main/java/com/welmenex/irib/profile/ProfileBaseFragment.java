package com.welmenex.irib.profile;

import ir.yrajabi.BetterFragment;

/**
 * The base fragment for the profile pages; holds the ProfileListener
 * set by ProfileActivity.
 */
public class ProfileBaseFragment extends BetterFragment {

    /**
     * Set by ProfileActivity on every swap; cleared in t().
     */
    ProfileListener profileListener;

    @Override
    public void t() {
        profileListener = null;
        super.t();
    }
}
