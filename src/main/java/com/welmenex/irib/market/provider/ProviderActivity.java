/*
 * Shows four pages in the tabbed screen provided by TabbedActivity and handles the overflow menu.
 * PAGE_TITLES and ProviderPagerAdapter.getItem must stay in the same order, because getCount is
 * the number of titles and getPageTitle indexes that same array. Positions 0 to 2 are fixed
 * fragments, and every later position becomes a sortable ProductsFragment. providerId, read once
 * from the intent in onCreate, is the only state the pages share.
 */
package com.welmenex.irib.market.provider;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.Menu;
import android.view.MenuItem;

import com.welmenex.irib.AboutFragment;
import com.welmenex.irib.AppConstants;
import com.welmenex.irib.AppUtils;
import com.welmenex.irib.GiftCodeDialog;
import com.welmenex.irib.RateActivity;
import com.welmenex.irib.ShareActivity;
import com.welmenex.irib.market.category.CategoriesFragment;
import com.welmenex.irib.market.home.HomeFragment;
import com.welmenex.irib.market.home.LearningListFragment;
import com.welmenex.irib.market.model.ProductsParams;
import com.welmenex.irib.market.person.PersonsListActivity;
import com.welmenex.irib.market.product.ProductsFragment;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.irib.ui.TabbedActivity;
import com.welmenex.irib.web.WebActivity;
import com.welmenex.mobiletv.Namaz.R;
import com.welmenex.service.pull.ui.MessagesDbActivity;

/**
 * The main screen: the market's pages for a provider ("providerID", 0 for the app's own), and the
 * menu that opens the app's other screens.
 */
public class ProviderActivity extends TabbedActivity {

    /**
     * Title resource ids in page order: the first market section, learning, then the first two
     * provider sections.
     */
    private static final int[] PAGE_TITLES = {
            AppConstants.marketSectionTitles[0],
            R.string.market_section_learning,
            AppConstants.providerSectionTitles[0],
            AppConstants.providerSectionTitles[1]
    };

    private int providerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_provider);
        // Zero when the extra is absent; the categories page then gets 0, and the products page
        // gets no provider filter.
        providerId = getIntent().getIntExtra("providerID", 0);
        setPagerAdapter(new ProviderPagerAdapter());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_provider, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_messages:
                startActivity(new Intent(this, MessagesDbActivity.class));
                return true;
            case R.id.action_persons:
                startActivity(new Intent(this, PersonsListActivity.class).putExtra("personToday", true));
                return true;
            case R.id.action_profile:
                ProfileHelper.startProfileActivity(this, ProfileHelper.LoginReason.PROFILE, 0);
                return true;
            case R.id.action_gift_code:
                GiftCodeDialog.newInstance().show(getSupportFragmentManager(), "giftCode");
                return true;
            case R.id.action_rate:
                startActivity(new Intent(this, RateActivity.class));
                return true;
            case R.id.action_share:
                startActivity(new Intent(this, ShareActivity.class));
                return true;
            case R.id.action_faq:
                WebActivity.start(this, AppUtils.getFaqUrl(this));
                return true;
            case R.id.action_about:
                new AboutFragment().show(getSupportFragmentManager(), "about");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    final class ProviderPagerAdapter extends FragmentPagerAdapter {

        ProviderPagerAdapter() {
            // Works with the activity's own fragment manager; FragmentPagerAdapter calls getItem
            // only for a page it has not yet created.
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            // Every page gets a Bundle, left empty for the home and learning pages.
            Bundle args = new Bundle();
            Fragment page;
            switch (position) {
                case 0:
                    page = new HomeFragment();
                    break;
                case 1:
                    page = new LearningListFragment();
                    break;
                case 2:
                    page = new CategoriesFragment();
                    args.putInt("providerID", providerId);
                    break;
                // Covers position 3, the last entry of PAGE_TITLES, and would also take any
                // position beyond it.
                default:
                    ProductsParams params = new ProductsParams();
                    // With providerId 5 the filter's providerId is "5"; with 0 the field is left
                    // as ProductsParams sets it.
                    if (providerId != 0) params.providerId = String.valueOf(providerId);
                    page = new ProductsFragment();
                    args.putParcelable("productsParams", params);
                    args.putBoolean("productsSortable", true);
                    break;
            }
            page.setArguments(args);
            return page;
        }

        @Override
        public int getCount() {
            return PAGE_TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(PAGE_TITLES[position]);
        }
    }
}
