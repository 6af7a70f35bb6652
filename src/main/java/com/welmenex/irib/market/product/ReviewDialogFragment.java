/*
 * Collects a star rating and a comment and posts them with the user's auth params as request 5,
 * without the cache. The dialog closes either at once, when the user must log in first, or in
 * onResponse once the server accepts the review. Both failure callbacks return false and leave the
 * dialog open for another try.
 */
package com.welmenex.irib.market.product;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import com.welmenex.irib.core.ApiRequest;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.mobiletv.Namaz.R;

import ir.yrajabi.BetterActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The review dialog for the "productID" argument: the user's stars and comment go to the server. A
 * user who is not logged in is sent to the login first (request 100, after which the product page
 * is recreated).
 */
public final class ReviewDialogFragment extends DialogFragment implements View.OnClickListener, ApiRequest.ApiCallback {

    private RatingBar ratingBar;
    private EditText commentView;

    /**
     * No arguments are set here; the caller must add productID before showing it, because onClick
     * reads it from getArguments().
     */
    public static ReviewDialogFragment newInstance() {
        return new ReviewDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.review_dialog_title);
        View view = inflater.inflate(R.layout.dialog_review, container, false);
        ratingBar = (RatingBar) view.findViewById(R.id.review_dialog_rating);
        commentView = (EditText) view.findViewById(R.id.review_dialog_comment);
        view.findViewById(R.id.review_dialog_submit).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (!ProfileHelper.isLoggedIn(getActivity())) {
            ProfileHelper.startProfileActivity(getActivity(), ProfileHelper.LoginReason.REVIEW, 100);
            // The dialog closes after starting the login, so the review has to be opened again
            // afterwards.
            dismiss();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("product", String.valueOf(getArguments().getInt("productID")));
        // Half stars are rounded: 3.5 is sent as 4, 2.4 as 2.
        params.put("rating", String.valueOf(Math.round(ratingBar.getRating())));
        // Surrounding spaces are trimmed; an empty comment is still sent.
        params.put("comment", commentView.getText().toString().trim());
        new ApiRequest(getActivity(), ProfileHelper.addAuthParams(getActivity(), params), 5, this, true)
                .execute(BetterActivity.getRequestTag(), false, 0);
    }

    /**
     * The review is saved; the server's message has been shown.
     */
    @Override
    public void onResponse(int requestId, JSONObject response) {
        // dismissAllowingStateLoss avoids an IllegalStateException when the response arrives after
        // the activity has saved its state.
        dismissAllowingStateLoss();
    }

    @Override
    public boolean onRequestFailed(int requestId, boolean usedDiskCache) {
        return false;
    }

    @Override
    public boolean onConnectionError(int requestId) {
        return false;
    }
}
