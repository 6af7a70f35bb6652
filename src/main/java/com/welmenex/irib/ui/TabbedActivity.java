/*
 * An activity that finds its pager and tabs anywhere in its window through setupPager.
 */
package com.welmenex.irib.ui;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * A screen whose content is a pager with tabs.
 */
public class TabbedActivity extends BaseUiActivity {

    protected ViewPager viewPager;

    protected void setPagerAdapter(PagerAdapter adapter) {
        // Scrollable tabs, starting on the first page; the content view must already be set so
        // that the pager can be found.
        viewPager = setupPager(getWindow().getDecorView(), adapter, true, 0);
    }

    /**
     * Loads the screen's content again.
     */
    public void refreshContent() {
    }
}
