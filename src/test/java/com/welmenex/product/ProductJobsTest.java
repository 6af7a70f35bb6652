/*
 * Tests the product page as opened by openProduct and by links: its details, its tabs, sharing,
 * favourites, watching free and paid products, and the review dialog a link can open. Steps that
 * need a user come after login; pages opened before login behave as a guest's, so a new page is
 * opened after each login. favoriteIcon builds a new menu on every call, so it reflects the page's
 * current favourite state and can be polled inside await.
 */
package com.welmenex.product;

import static com.welmenex.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welmenex.irib.market.PurchaseActivity;
import com.welmenex.irib.market.model.ProductsParams;
import com.welmenex.irib.market.product.ProductActivity;
import com.welmenex.irib.market.product.ProductsFragment;
import com.welmenex.irib.player.FullscreenPlayerActivity;
import com.welmenex.irib.profile.ProfileActivity;
import com.welmenex.mobiletv.Namaz.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The product page's jobs, opened as the home's product cards and the product links open it. */
@RunWith(RobolectricTestRunner.class)
public class ProductJobsTest extends ProductTestBase {

    private static int favoriteIcon(ProductActivity page) {
        RoboMenu menu = new RoboMenu(page);
        // onCreateOptionsMenu fills a new RoboMenu from the page's current state;
        // getCreatedFromResId then gives the drawable resource behind the icon.
        page.onCreateOptionsMenu(menu);
        return shadowOf(menu.findItem(R.id.action_favorite_product).getIcon()).getCreatedFromResId();
    }

    private static Dialog reviewDialog(ProductActivity page) {
        // The dialog is found through its fragment's "reviewDialog" tag; the assertion requires it
        // to be showing.
        Dialog dialog = ((DialogFragment) page.getSupportFragmentManager().findFragmentByTag("reviewDialog")).getDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void productPageShowsTheServersProductWithItsTabsAndSharesItsLink() throws Exception {
        ProductActivity page = openProduct(3);
        assertEquals("محمد رسول الله", text(page, R.id.product_name));
        assertEquals("فیلم سینمایی", text(page, R.id.product_category));
        assertEquals("بازدید: 1,500", text(page, R.id.product_visits));
        assertEquals("5,000 تومان", text(page, R.id.product_price));
        TextView oldPrice = (TextView) page.findViewById(R.id.product_price_old);
        assertEquals("8,000", oldPrice.getText().toString());
        // The old price is drawn with the strike-through paint flag.
        assertTrue((oldPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        RatingBar rating = (RatingBar) page.findViewById(R.id.product_overall_rating);
        // The rating bar appears once the reviews have loaded, so it is awaited before its value
        // is read.
        await(rating::isShown);
        assertEquals(3f, rating.getRating(), 0.01);
        assertEquals("1", text(page, R.id.product_rating_count));

        View content = page.findViewById(R.id.pager);
        ViewPager pager = (ViewPager) content;
        List<String> titles = new ArrayList<>();
        // The titles are read from the adapter, so all four tabs are covered, including those not
        // yet built.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) titles.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
        assertEquals(Arrays.asList("توضیحات", "عوامل", "مرتبط", "نظرها"), titles);
        assertEquals(Arrays.asList("سال ساخت: 1393"), texts(content, R.id.product_info_year));
        pager.setCurrentItem(1);
        await(() -> texts(content, R.id.person_name_fa).contains("پرویز پرستویی"));
        pager.setCurrentItem(2);
        await(() -> texts(content, R.id.product_title).equals(Arrays.asList("محمد رسول الله")));
        // The related tab's fragment gets the product's genre id 1 in its ProductsParams argument.
        ProductsFragment related = (ProductsFragment) page.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
        assertEquals("1", ((ProductsParams) related.getArguments().getParcelable("productsParams")).genreId);
        pager.setCurrentItem(3);
        await(() -> texts(content, R.id.review_comment).equals(Arrays.asList("طولانی بود")));

        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_share_product));
        // Sharing starts a chooser; the actual send intent is inside it as EXTRA_INTENT.
        Intent share = started(page).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://media-portal.example/product/?id=3"));

        ViewPager pack = (ViewPager) openProduct(7).findViewById(R.id.pager);
        // Pack product 7 opens on tab 2, its pack products tab.
        assertEquals(2, pack.getCurrentItem());
        assertEquals(page.getString(R.string.product_section_pack_products), pack.getAdapter().getPageTitle(2));
        await(() -> texts(pack, R.id.product_title).equals(Arrays.asList("آموزش تجوید، بخش یکم", "حفظ جزء سی")));

        login("09122222222", "secret2");
        // After the second account logs in, product 3 shows as bought, so that account owns it.
        assertEquals("خریداری شده", text(openProduct(3), R.id.product_price));
    }

    @Test
    public void favouriteAsksForLoginThenTogglesOnTheServerAndTheIconFollows() throws Exception {
        ProductActivity guest = openProduct(1);
        guest.onOptionsItemSelected(new RoboMenuItem(R.id.action_favorite_product));
        assertEquals(ProfileActivity.class.getName(), startedClass(guest));
        // A guest's favourite sends no add request and starts the profile screen.
        assertTrue(server.received("media/favorite/add").isEmpty());

        login("09121111111", "secret1");
        ProductActivity page = openProduct(1);
        assertEquals(R.drawable.ic_action_bookmark_empty, favoriteIcon(page));
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_favorite_product));
        // The icon changes only after the server has answered, so it is awaited.
        await(() -> favoriteIcon(page) == R.drawable.ic_action_bookmark_filled);
        assertEquals("1", server.received("media/favorite/add").get(0).get("product"));
        assertEquals("1", server.received("media/favorite/add").get(0).get("user"));
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_favorite_product));
        await(() -> favoriteIcon(page) == R.drawable.ic_action_bookmark_empty);
        assertEquals(1, server.received("media/favorite/remove").size());
    }

    @Test
    public void freeProductPlaysItsOnlyStreamOrThePickedQualityAndDownloadsThePickedOne() {
        // Product 1 is free with a single stream, so watch starts the player directly with that
        // link.
        ProductActivity single = openProduct(1);
        assertEquals("رایگان", text(single, R.id.product_price));
        single.findViewById(R.id.product_watch_fab).performClick();
        Intent player = started(single);
        assertEquals(FullscreenPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("http://media.example/stream/1/480.mp4", player.getStringExtra("streamLink"));
        assertEquals("1", player.getStringExtra("productID"));

        ProductActivity two = openProduct(4);
        two.findViewById(R.id.product_watch_fab).performClick();
        // Product 4 has two streams, so watch first shows a quality list; item 1 gives the 480
        // link.
        ListView qualities = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.base_list);
        assertEquals(2, qualities.getAdapter().getCount());
        shadowOf(qualities).performItemClick(1);
        assertEquals("http://media.example/stream/4/480.mp4", started(two).getStringExtra("streamLink"));

        single.onOptionsItemSelected(new RoboMenuItem(R.id.action_download_product));
        Dialog downloads = ShadowDialog.getLatestDialog();
        shadowOf((ListView) downloads.findViewById(R.id.base_list)).performItemClick(0);
        // Picking a download starts an ACTION_VIEW of the download link and closes the dialog.
        Intent download = started(single);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(Uri.parse("http://media.example/dl/1/480.mp4"), download.getData());
        assertFalse(downloads.isShowing());
    }

    @Test
    public void paidProductAsksForLoginThenForPurchaseAndIsNotPlayedUnpaid() throws Exception {
        ProductActivity guest = openProduct(3);
        guest.findViewById(R.id.product_watch_fab).performClick();
        // A guest's watch on paid product 3 starts the profile screen.
        assertEquals(ProfileActivity.class.getName(), startedClass(guest));

        login("09121111111", "secret1");
        ProductActivity page = openProduct(3);
        page.findViewById(R.id.product_watch_fab).performClick();
        Intent purchase = started(page);
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals(3, purchase.getIntExtra("productID", 0));
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class, purchase).setup().get();
        View pay = screen.findViewById(R.id.purchase_pay_btn);
        // The pay button is awaited until it is enabled before it is clicked.
        await(pay::isEnabled);
        pay.performClick();
        await(() -> screen.getString(R.string.purchase_not_paid).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        JSONArray orders = server.state().getJSONArray("orders");
        // Even a successful payment result fails with the not-paid toast when its reference does
        // not match a paid order, and the screen stays open.
        screen.onPaymentResult(true, "PAY-" + orders.getJSONObject(orders.length() - 1).getString("id") + "-999");
        await(() -> "پرداخت انجام نشده است".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        // A cancelled purchase returns the page to its unpaid state: the watch button works again,
        // the price is unchanged, and nothing is started.
        shadowOf(page).receiveResult(purchase, Activity.RESULT_CANCELED, null);
        await(() -> page.findViewById(R.id.product_watch_fab).hasOnClickListeners());
        assertEquals("5,000 تومان", text(page, R.id.product_price));
        assertNull(started(page));
    }

    @Test
    public void reviewLinkOpensTheReviewDialogWhichAsksForLoginThenReachesTheServer() throws Exception {
        // The review query parameter makes the page open the review dialog as soon as it loads.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://media-portal.example/product/?id=4&review=1"))
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(ProductActivity.class.getName(), target.activityInfo.name);
        link.setClassName(RuntimeEnvironment.getApplication(), target.activityInfo.name);
        ProductActivity guest = loaded(Robolectric.buildActivity(ProductActivity.class, link).setup().get());
        Dialog asked = reviewDialog(guest);
        asked.findViewById(R.id.review_dialog_submit).performClick();
        // A guest's submit starts the profile screen, closes the dialog and sends no review.
        assertEquals(ProfileActivity.class.getName(), startedClass(guest));
        await(() -> !asked.isShowing());
        assertTrue(server.received("media/product/review").isEmpty());

        login("09121111111", "secret1");
        ProductActivity page = loaded(Robolectric.buildActivity(ProductActivity.class, link).setup().get());
        Dialog dialog = reviewDialog(page);
        ((RatingBar) dialog.findViewById(R.id.review_dialog_rating)).setRating(4);
        ((EditText) dialog.findViewById(R.id.review_dialog_comment)).setText("دیدنی بود");
        dialog.findViewById(R.id.review_dialog_submit).performClick();
        await(() -> !dialog.isShowing());
        assertEquals("4", server.received("media/product/review").get(0).get("product"));
        assertEquals("4", server.received("media/product/review").get(0).get("rating"));
        // The review reaches the server with the product id, the rating as text and the comment.
        assertEquals("دیدنی بود", server.received("media/product/review").get(0).get("comment"));
        ProductActivity again = openProduct(4);
        // Reopening product 4 shows one rating once its reviews load.
        await(() -> text(again, R.id.product_rating_count).equals("1"));
    }
}
