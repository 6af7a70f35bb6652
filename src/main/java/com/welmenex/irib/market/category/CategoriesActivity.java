/*
 * Hosts one category list fragment in a container layout. It picks the learning variant when the
 * launching intent carries a true "catsLearning" extra, and the plain list otherwise.
 */
package com.welmenex.irib.market.category;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.welmenex.mobiletv.Namaz.R;

import ir.yrajabi.BetterActivity;

public class CategoriesActivity extends BetterActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        Bundle extras = getIntent().getExtras();
        // Missing extras count as false, so an intent with no bundle opens the plain list.
        boolean catsLearning = extras != null && extras.getBoolean("catsLearning");

        Fragment categoriesFragment;
        if (catsLearning)
            categoriesFragment = new LearningCategoriesFragment();
        else
            categoriesFragment = new CategoriesFragment();

        // The whole extras bundle is handed on, so keys such as "providerID" reach the fragment's
        // onCreate.
        categoriesFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, categoriesFragment)
                .commit();
    }
}
