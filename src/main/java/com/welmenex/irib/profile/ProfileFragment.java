/*
 * Shows the signed-in user's profile: the name as the activity title, the credit line, and a pager
 * of sections. When the view is created it sends an authenticated profile request through
 * ProfileFetcher. onResponse saves and parses the reply into user, and showCredit then draws the
 * screen. If load-failure code 2 is reported instead, showCredit uses the profile already stored
 * by AccountUtils. A one-shot "initialProfileAddCredit" argument, or a tap on the credit button,
 * opens PurchaseActivity. The pager's sections are built from the user field, so they are only
 * created after user is set.
 */
package com.welmenex.irib.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.welmenex.account.AccountUtils;
import com.welmenex.account.UserProfile;
import com.welmenex.irib.AppConstants;
import com.welmenex.irib.AppUtils;
import com.welmenex.irib.core.ProfileFetcher;
import com.welmenex.irib.market.PurchaseActivity;
import com.welmenex.irib.market.model.ProductsParams;
import com.welmenex.irib.market.product.ProductsFragment;
import com.welmenex.irib.market.subscription.SubscriptionsFragment;
import com.welmenex.irib.ui.BaseUiActivity;
import com.welmenex.mobiletv.Namaz.R;

import ir.yrajabi.BetterActivity;
import ir.yrajabi.BuildFlags;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileFragment extends ProfileBaseFragment implements View.OnClickListener, ProfileFetcher.Listener {
    View rootView;
    View creditButton;
    /**
     * Set from the fragment arguments in onCreateView and consumed by openPurchase, which clears
     * it before opening the purchase screen.
     */
    boolean addCreditPending;

    /**
     * Filled by onResponse or by the stored-profile fallback in onLoadFailed; showCredit and the
     * pager read it.
     */
    UserProfile user;

    ProfilePagerAdapter pagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        creditButton = rootView.findViewById(R.id.profile_credit_btn);
        creditButton.setOnClickListener(this);

        FragmentActivity context = getActivity();
        Map<String, String> parameters = AccountUtils.addAuthParams(context, null);
        // Request id 2, with the auth parameters as the only body; the reply arrives in onResponse
        // or in one of the failure callbacks below.
        new ProfileFetcher(context, parameters, 2, this).send("ProfileUtils");

        Bundle arguments = getArguments();
        if (arguments != null) {
            addCreditPending = arguments.getBoolean("initialProfileAddCredit", false);
            // Fragment arguments outlive the view, so the flag is reset in the bundle itself; a
            // recreated view then does not open the purchase screen again.
            arguments.putBoolean("initialProfileAddCredit", false);
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.profile, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            case R.id.action_logout:
                // Asks for confirmation first; only "yes" has a listener, which calls
                // profileListener.fetchProfile, and "no" just closes the dialog.
                BetterActivity.showConfirmDialog(getActivity(), 0, R.string.profile_logout_prompt,
                        0, R.string.dialog_yes,
                        R.string.dialog_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                profileListener.fetchProfile();
                            }
                        }, null, true);
                break;

            default:
                // Items not handled here go to the base implementation, and its answer is
                // returned.
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    @Override
    public void onResponse(int requestId, JSONObject response) {
        try {
            // The raw reply is saved before parsing. If it has no "user" object, getJSONObject
            // throws, user stays a blank profile, showCredit is skipped, and an error message is
            // shown instead.
            AccountUtils.saveUser(getActivity(), response);
            user = new UserProfile();
            JSONObject userObject = response.getJSONObject("user");
            // The opt getters give "" for a missing string and 0 for a missing number, so absent
            // fields never throw.
            user.userId = userObject.optString("id");
            user.name = userObject.optString("name");
            user.email = userObject.optString("email");
            user.mobile = userObject.optString("mobile");
            user.level = userObject.optInt("level");
            user.credit = userObject.optInt("credit");
            user.gender = userObject.optString("gender");
            user.birthYear = userObject.optInt("birthyear");
            showCredit();
        } catch (JSONException e) {
            e.printStackTrace();
            BetterActivity.showMessage(getActivity(),
                    getString(R.string.profile_network_bad_response),
                    Toast.LENGTH_LONG, BetterActivity.MessageType.ERROR);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    private void showCredit() {
        // Returns when no view has been created yet, so a reply that arrives before onCreateView
        // draws nothing.
        if (rootView == null) return;

        getActivity().setTitle(user.name);
        // The credit line is the label, then a space and the formatted credit, both changed to
        // local digits, then a space and the currency name.
        AppUtils.setTextById(rootView, R.id.profile_credit,
                getString(R.string.profile_credit_amount)
                        + AppUtils.toLocalDigits(getActivity(), " " + user.formatCredit())
                        + " " + AppUtils.getCurrencyName(getActivity()));

        // ViewPager
        pagerAdapter = new ProfilePagerAdapter(getChildFragmentManager());
        // The pager is rebuilt on each call, so its sections always get the user value that is
        // current at that moment.
        BaseUiActivity.setupPager(rootView, new ProfilePagerAdapter(getChildFragmentManager()), false, 0);
        // isInit is true, so this opens the purchase screen only when addCreditPending is set.
        openPurchase(true);
    }

    private void openPurchase(boolean isInit) {
        // A tap (isInit false) always opens. The flag is cleared before starting, so later
        // redraws, such as onLoadFailed code 2, do not reopen it.
        if (!isInit | addCreditPending) {
            addCreditPending = false;
            Activity context = getActivity();
            Intent intent = new Intent(context, PurchaseActivity.class);
            intent.putExtra("purchaseType", 2);
            // The purchase screen uses request code 100 and starts from the activity, so its
            // result goes to the activity's onActivityResult.
            context.startActivityForResult(intent, 100);
        }
    }

    @Override
    public boolean onLoadFailed(int code) {
        switch (code) {
            case 2:
                // Falls back to the profile AccountUtils has stored and draws it the same way as a
                // fresh reply.
                user = AccountUtils.getUserProfile(getActivity());
                showCredit();
                break;
        }

        return false;
    }

    @Override
    public void onLoginRequired(int code) {
        // The server reports that the session is not valid, so the profile host is switched to the
        // login page.
        profileListener.showPage(ProfileHelper.ProfilePage.PAGE_LOGIN);
    }

    @Override
    public boolean shouldRetry() {
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // A tap always opens the purchase screen, whatever addCreditPending is.
            case R.id.profile_credit_btn:
                openPurchase(false);
                break;
        }
    }

    /**
     * Builds the profile sections by position. Section 0 is the account info, 1 is transactions or
     * products, 2 is subscriptions, and 3 is products of type "1".
     */
    public final class ProfilePagerAdapter extends FragmentStatePagerAdapter {

        public ProfilePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            ProductsParams params;
            Bundle arguments;
            switch (position) {
                case 0:
                    ProfileInfoFragment infoFragment = new ProfileInfoFragment();
                    fragment = infoFragment;

                    arguments = new Bundle();
                    // Account details go into the arguments bundle, which ProfileInfoFragment
                    // reads in its onCreate. The listener is set directly on the fragment, so it
                    // is not kept in that bundle.
                    arguments.putString("userEmail", user.email);
                    arguments.putString("userPhone", user.mobile);
                    arguments.putInt("userBirthyear", user.birthYear);
                    infoFragment.setArguments(arguments);
                    infoFragment.profileListener = profileListener;
                    break;

                case 1:
                    // With transactions enabled the second section lists transactions; otherwise
                    // it lists products of category "1", sortable and without cache.
                    if (BuildFlags.transactionsEnabled) {
                        fragment = new TransactionListFragment();
                    } else {
                        ProductsFragment productsFragment = new ProductsFragment();
                        fragment = productsFragment;
                        params = new ProductsParams();
                        params.categoryId = "1";
                        arguments = new Bundle();
                        arguments.putParcelable("productsParams", params);
                        arguments.putBoolean("productsSortable", true);
                        arguments.putBoolean("productsUseCache", false);
                        productsFragment.setArguments(arguments);
                    }

                    break;

                case 2:
                    fragment = new SubscriptionsFragment();
                    break;

                case 3:
                    ProductsFragment productsFragment = new ProductsFragment();
                    fragment = productsFragment;
                    params = new ProductsParams();
                    params.typeId = "1";
                    arguments = new Bundle();
                    arguments.putParcelable("productsParams", params);
                    arguments.putBoolean("productsSortable", true);
                    arguments.putBoolean("productsUseCache", false);
                    productsFragment.setArguments(arguments);
                    break;

                default:
                    fragment = null;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // The number of sections comes from the title array, and getPageTitle reads that same
            // array by position. getItem builds fragments only for positions 0 to 3.
            return AppConstants.profileSectionTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(AppConstants.profileSectionTitles[position]);
        }
    }

}
