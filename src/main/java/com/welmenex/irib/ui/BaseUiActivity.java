/*
 * Holds the static setupPager helper, which binds a pager and its tabs inside any view tree.
 */
package com.welmenex.irib.ui;

import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.welmenex.mobiletv.Namaz.R;

import ir.yrajabi.BetterActivity;

/**
 * An activity with the app's pager helpers.
 */
public class BaseUiActivity extends BetterActivity {

    /**
     * Puts the adapter on the pager under root and its titles on the tabs beside it.
     */
    public static ViewPager setupPager(View root, PagerAdapter adapter, boolean scrollableTabs, int initialPage) {
        // The root must contain a ViewPager with the id pager; otherwise setAdapter on the next
        // line throws NullPointerException.
        ViewPager pager = (ViewPager) root.findViewById(R.id.pager);
        pager.setAdapter(adapter);
        pager.setCurrentItem(initialPage);
        TabLayout tabs = (TabLayout) root.findViewById(R.id.tabs);
        // The tabs are optional; without them only the pager is set up.
        if (tabs != null) {
            tabs.setTabMode(scrollableTabs ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED);
            tabs.setupWithViewPager(pager);
        }
        return pager;
    }
}
