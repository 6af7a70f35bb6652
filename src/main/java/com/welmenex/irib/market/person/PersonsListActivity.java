package com.welmenex.irib.market.person;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.welmenex.irib.AnalyticsEvents;
import com.welmenex.irib.core.Analytics;
import com.welmenex.mobiletv.Namaz.R;

import ir.yrajabi.BetterActivity;

public class PersonsListActivity extends BetterActivity {

    SearchView searchView;

    /**
     * With reuse set, an existing fragment under getRequestTag() is kept along with its state. Otherwise a new
     * one is built: a non-empty query searches, and an empty one asks for today's persons. query
     * must not be null.
     */
    private void showList(boolean reuse, String query) {

        PersonListFragment fragment;
        Fragment existingFragment = getSupportFragmentManager()
                .findFragmentByTag(getRequestTag());

        if (reuse && existingFragment != null) {
            fragment = (PersonListFragment) existingFragment;
        } else {
            fragment = new PersonListFragment();

            Bundle bundle = new Bundle();

            if (query.length() > 0)
                bundle.putString("search", query);
            else
                bundle.putBoolean("personToday", true);

            fragment.setArguments(bundle);
        }

        // Replace existing fragment
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.persons_list, fragment, getRequestTag())
                .commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_persons);
        // Opens on today's persons and reuses a fragment that was restored.
        showList(true, "");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_view, menu);

        // Get the SearchView and set the searchable configuration
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);

        if (searchView != null) {

            SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {

                            // Dropping focus closes the soft keyboard after a submit.
                            searchView.clearFocus();

                            // Every submit builds a new fragment, even for the same query.
                            showList(false, query);

                            AnalyticsEvents.logSearch(query);

                            // true marks the submit as handled.
                            return true;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            // Only a submit searches.
                            return false;
                        }
                    };
            searchView.setOnQueryTextListener(queryTextListener);
        }

        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();

        Analytics.trackScreen(this, getRequestTag());
    }
}
