/*
 * Loads a product's reviews with request 4 each time the view is created and shows them in a plain
 * vertical list. The callbacks share the reviews list with the inner ReviewAdapter: onResponse
 * refills it, onRequestFailed empties it and shows the empty text, and onConnectionError puts the
 * status fragment over the list, after which onRetry removes it and asks again. The product id is
 * read from the arguments in onCreate, so it is set before onCreateView sends the request.
 */
package com.welmenex.irib.market.product;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welmenex.irib.AppUtils;
import com.welmenex.irib.core.ApiRequest;
import com.welmenex.irib.core.FragmentUtils;
import com.welmenex.irib.ui.BaseFragment;
import com.welmenex.mobiletv.Namaz.R;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The product page's reviews tab: the users' ratings and comments for its "productID" argument.
 */
public final class ProductReviewsFragment extends BaseFragment implements ApiRequest.ApiCallback {

    /**
     * Zero when the arguments are absent; the request then asks for product 0.
     */
    private int productId;
    private RecyclerView recyclerView;
    /**
     * The adapter's only data source; it belongs to the fragment, so after the view is recreated
     * the old reviews show until the new response replaces them.
     */
    private final List<JSONObject> reviews = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) productId = getArguments().getInt("productID");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_list_recycler, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.base_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new ReviewAdapter());
        initBaseViews(view);
        loadReviews();
        return view;
    }

    private void loadReviews() {
        Map<String, String> params = new HashMap<>();
        params.put("product", String.valueOf(productId));
        showLoading();
        // The second execute argument is the cache flag, passed as false, so every opening of the
        // tab asks the server again.
        new ApiRequest(getContext(), params, 4, this, false).execute(BetterActivity.getRequestTag(), false, 10);
    }

    @Override
    protected void onRetry() {
        FragmentUtils.removeStatusFragment(getChildFragmentManager());
        loadReviews();
    }

    @Override
    public void onResponse(int requestId, JSONObject response) {
        hideLoading();
        // Clearing first keeps a retry or a repeated response from adding the same reviews twice.
        reviews.clear();
        JSONArray list = response.optJSONArray("reviews");
        for (int i = 0; list != null && i < list.length(); i++) {
            // Entries that are not JSON objects are skipped, so positions in reviews need not
            // match positions in the server's array.
            if (list.optJSONObject(i) != null) reviews.add(list.optJSONObject(i));
        }
        recyclerView.getAdapter().notifyDataSetChanged();
        // Hides the empty text an earlier failed request may have left showing.
        rootView.findViewById(R.id.list_empty_info).setVisibility(View.GONE);
    }

    /**
     * The server has no reviews for the product: the empty text shows.
     */
    @Override
    public boolean onRequestFailed(int requestId, boolean usedDiskCache) {
        hideLoading();
        reviews.clear();
        recyclerView.getAdapter().notifyDataSetChanged();
        TextView empty = (TextView) rootView.findViewById(R.id.list_empty_info);
        empty.setText(R.string.product_reviews_empty);
        empty.setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    public boolean onConnectionError(int requestId) {
        hideLoading();
        // This fragment is handed over with the container; onRetry above removes the status
        // fragment before asking again.
        FragmentUtils.showStatusFragment(getChildFragmentManager(), this, R.id.list_container, true);
        return true;
    }

    private final class ReviewAdapter extends RecyclerView.Adapter<ReviewHolder> {

        @Override
        public ReviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ReviewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.review_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ReviewHolder holder, int position) {
            JSONObject review = reviews.get(position);
            holder.name.setText(review.optString("name"));
            // A missing rating reads as 0 stars; the double is cast because RatingBar takes a
            // float.
            holder.rating.setRating((float) review.optDouble("rating", 0));
            holder.date.setText(AppUtils.toLocalDigits(getContext(), review.optString("date")));
            AppUtils.setTextOrHide(holder.comment, review.optString("comment"));
        }

        @Override
        public int getItemCount() {
            return reviews.size();
        }
    }

    /**
     * Static and without click handling: the holder only keeps the four views found once per
     * inflated row.
     */
    static final class ReviewHolder extends RecyclerView.ViewHolder {

        final TextView name, date, comment;
        final RatingBar rating;

        ReviewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.review_name);
            date = (TextView) view.findViewById(R.id.review_date);
            comment = (TextView) view.findViewById(R.id.review_comment);
            rating = (RatingBar) view.findViewById(R.id.review_rating);
        }
    }
}
