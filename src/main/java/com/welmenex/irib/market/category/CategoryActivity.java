/*
 * Shows one category's products and loads that category's details for the action bar. The category
 * id comes from the "catID" extra, or from the "id" query parameter of a data URI. An ApiRequest
 * fills the category field, and its name and provider set the title and subtitle. A
 * ProductsFragment filtered by category and optional provider fills the container; when the
 * activity is recreated it is found again by tag. The menu opens a product search in the category
 * or shares it.
 */
package com.welmenex.irib.market.category;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.welmenex.irib.AnalyticsEvents;
import com.welmenex.irib.AppUtils;
import com.welmenex.irib.core.Analytics;
import com.welmenex.irib.core.ApiRequest;
import com.welmenex.irib.market.model.Category;
import com.welmenex.irib.market.model.ProductsParams;
import com.welmenex.irib.market.product.ProductsFragment;
import com.welmenex.irib.market.product.ProductsListActivity;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.mobiletv.Namaz.R;

import ir.yrajabi.BetterActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryActivity extends BetterActivity implements ApiRequest.ApiCallback {
    int providerId;
    String categoryId;
    Category category;
    ProductsFragment productsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        // Retrieve parameters from intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            categoryId = extras.getString("catID");
            providerId = extras.getInt("providerID");
            String captionHint = extras.getString("caption");
            // The caption extra sets a provisional title until the category response replaces it.
            if (captionHint != null)
                getSupportActionBar().setTitle(captionHint);
        }

        Uri appUri = getIntent().getData();
        // A data URI overrides any "catID" extra, so launches through a link need its "id"
        // parameter.
        if (appUri != null)
            categoryId = appUri.getQueryParameter("id");

        // Load category info
        if (category == null) {
            // An empty Category is created before the request, so onResponse and the menu handlers
            // have an object to fill and read.
            category = new Category();
            Map<String, String> params = new HashMap<>();
            params.put("cat", categoryId);
            // Unlike the category list request, this one carries auth parameters and passes 360
            // rather than 60 after the cache flag.
            new ApiRequest(this, ProfileHelper.addAuthParams(this, params), 0, this, false)
                    .execute(BetterActivity.getRequestTag(), true, 360);
        }

        // Restore products fragment
        String tag = BetterActivity.getRequestTag();
        Fragment existingFragment = getSupportFragmentManager().findFragmentByTag(tag);

        // The same tag is used for this lookup and for the replace below. A fragment kept across
        // recreation is therefore reused with its state rather than rebuilt from the extras.
        if (existingFragment != null) {
            // Fragment exists, map to the variable
            this.productsFragment = (ProductsFragment) existingFragment;
        } else {
            // No fragment found, creating a new one with given params
            this.productsFragment = new ProductsFragment();
            Bundle arguments = new Bundle();
            ProductsParams params = new ProductsParams();
            params.categoryId = categoryId;
            if (providerId != 0)
                params.providerId = String.valueOf(providerId);
            arguments.putParcelable("productsParams", params);
            arguments.putBoolean("productsSortable", true);
            this.productsFragment.setArguments(arguments);
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, this.productsFragment, tag)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.category, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.action_search:
                Intent intent = new Intent(this, ProductsListActivity.class);
                ProductsParams params = new ProductsParams();
                // The search carries only the category id, not the provider, and asks the list
                // screen to open with its search expanded.
                params.categoryId = categoryId;
                intent.putExtra("productsParams", params);
                intent.putExtra("expandSearch", true);
                intent.putExtra("caption", category.name);
                startActivity(intent);
                break;

            case R.id.action_share_category:
                // The name and id come from the category filled in onResponse. The share is then
                // logged under the "CATEGORY" type with a "cat/" path.
                String shareText = getString(R.string.category_share_text, category.name)
                        + "http://media-portal.example/cat/?id=" + category.id;
                AppUtils.shareText(this, shareText);
                AnalyticsEvents.logShare("CATEGORY", category.name, "cat/" + category.id);
                break;

            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    @Override
    public boolean onConnectionError(int id) {
        // Both failure callbacks return false without changing the screen, so the title stays at
        // the caption hint, unlike CategoriesFragment, which returns true after showing its status
        // view.
        return false;
    }

    @Override
    public void onResponse(int id, JSONObject response) {
        try {
            JSONArray catJSONArray = response.getJSONArray("cats");
            // Only the first element of "cats" is used. A JSON error leaves category as it was,
            // and the bar is still updated from it.
            category.loadFromJson(this, catJSONArray.getJSONObject(0));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        getSupportActionBar().setTitle(category.name);
        if (category.provider.length() > 0)
            getSupportActionBar().setSubtitle(category.provider);
    }

    @Override
    public boolean onRequestFailed(int id, boolean fromCache) {
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The screen is reported to analytics under the request tag on each stop.
        Analytics.trackScreen(this, BetterActivity.getRequestTag());
    }
}
