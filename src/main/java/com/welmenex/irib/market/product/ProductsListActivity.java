/*
 * Hosts a sortable ProductsFragment and wires the action bar's search view to it. onCreate either
 * finds the fragment kept from an earlier instance by FRAGMENT_TAG or builds it from the intent's
 * productsParams. The menu, built after onCreate, sends submitted queries to that fragment and
 * logs them. productsUseCache is not set, so the fragment's first load may come from the cache.
 */
package com.welmenex.irib.market.product;

import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.welmenex.irib.AnalyticsEvents;
import com.welmenex.irib.market.model.ProductsParams;
import com.welmenex.mobiletv.Namaz.R;

import ir.yrajabi.BetterActivity;

/**
 * A products list on its own screen: the "productsParams" filter under the "caption" title, with a
 * search box that "expandSearch" opens at the start.
 */
public class ProductsListActivity extends BetterActivity {

    private static final String FRAGMENT_TAG = "products";

    /**
     * Assigned in onCreate, which runs before the options menu is built, so the search listener
     * has a fragment to call.
     */
    ProductsFragment productsFragment;
    SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        String caption = getIntent().getStringExtra("caption");
        if (caption != null && getSupportActionBar() != null) getSupportActionBar().setTitle(caption);

        // A recreated activity keeps its fragment and the products it holds.
        productsFragment = (ProductsFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (productsFragment == null) {
            ProductsParams params = getIntent().getParcelableExtra("productsParams");
            productsFragment = new ProductsFragment();
            Bundle arguments = new Bundle();
            // A missing filter becomes a default ProductsParams, so the fragment is never given a
            // null params argument.
            arguments.putParcelable("productsParams", params != null ? params : new ProductsParams());
            arguments.putBoolean("productsSortable", true);
            productsFragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, productsFragment, FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.products_list, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.products_search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Dropping focus closes the soft keyboard after a submit.
                searchView.clearFocus();
                productsFragment.search(query);
                AnalyticsEvents.logSearch(query);
                // Returning true tells SearchView the submit is handled.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to SearchView's default handling; the list only
                // changes on submit.
                return false;
            }
        });
        // The box is expanded after the listener is set, so a query typed straight away still
        // reaches the fragment.
        if (getIntent().getBooleanExtra("expandSearch", false)) searchItem.expandActionView();
        return true;
    }
}
