/*
 * Loads the "learning" home content through HomeFragment, sending request code 3 with scheme and
 * type parameters plus the profile's auth parameters.
 */
package com.welmenex.irib.market.home;

import android.os.Bundle;

import com.welmenex.irib.core.ApiRequest;
import com.welmenex.irib.profile.ProfileHelper;

import java.util.HashMap;
import java.util.Map;

public final class LearningListFragment extends HomeFragment {

    public LearningListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void loadHome(boolean disableCache) {
        // showLoading runs before the request is built, so loading is signalled even if
        // building params fails.
        showLoading();

        Map<String, String> params = new HashMap<>();

        params.put("scheme", "mobile-tv");
        params.put("type", "learning");
        // The map returned by addAuthParams replaces the local one, so scheme and type must
        // already be in the map before this call.
        params = ProfileHelper.addAuthParams(getActivity(), params);
        // 3: home content request
        ApiRequest apiRequest = new ApiRequest(getActivity(), params
                , 3, this, false);
        // The request is tagged with the hosting activity's class name.
        apiRequest.execute(getActivity().getClass().getName(), disableCache, 10);
    }
}
