/*
 * Walks the market screens of ProviderActivity against the inherited server: the home and learning
 * pages, the genres dialog, the category tree and the products lists. Each test opens the main
 * screen for a provider id and a pager page, finds that page's fragment by exact class, and reads
 * the UI through texts and row, which walk the view tree recursively. After each click, the test
 * reads the next started intent and builds the target activity from it with open, which also
 * checks the intent's class. The paging test builds its own server from an enlarged copy of
 * stubs/server/data.json, swaps the media URL through a system property and restores it at the
 * end.
 */
package com.welmenex.market;

import static com.welmenex.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmenex.ServerTest;
import com.welmenex.TestServer;
import com.welmenex.irib.market.category.CategoriesActivity;
import com.welmenex.irib.market.category.CategoriesFragment;
import com.welmenex.irib.market.category.CategoryActivity;
import com.welmenex.irib.market.category.LearningCategoriesFragment;
import com.welmenex.irib.market.home.GenresListFragment;
import com.welmenex.irib.market.home.HomeFragment;
import com.welmenex.irib.market.home.LearningListFragment;
import com.welmenex.irib.market.model.ProductsParams;
import com.welmenex.irib.market.product.ProductActivity;
import com.welmenex.irib.market.product.ProductsFragment;
import com.welmenex.irib.market.product.ProductsListActivity;
import com.welmenex.irib.market.provider.ProviderActivity;
import com.welmenex.irib.web.WebActivity;
import com.welmenex.mobiletv.Namaz.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import server.StandInServer;

/** The market's jobs from the main screen: the homes, the genres, the categories and the product lists. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest extends ServerTest {
    private static ProviderActivity mainScreen(int providerId, int page) {
        // The providerID extra selects the provider; the tests use 99 for a provider with an empty
        // category tree and 15 for one with its own products page.
        Intent intent = new Intent().putExtra("providerID", providerId);
        ProviderActivity main = Robolectric.buildActivity(ProviderActivity.class, intent).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page);
        await(() -> true);
        return main;
    }

    private static <T extends Fragment> T page(ProviderActivity main, Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // The class must match exactly, so a fragment of a subclass is never returned for its
            // parent type.
            if (fragment.getClass() == type) return type.cast(fragment);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The texts shown in the views of this id under root, in order. */
    private static List<String> texts(View root, int id) {
        List<String> texts = new ArrayList<>();
        collect(root, view -> {
            // Only visible views count, so a hidden view with the same id adds nothing; every
            // matching view is cast to TextView.
            if (view.getId() == id && view.getVisibility() == View.VISIBLE) texts.add(((TextView) view).getText().toString());
        });
        return texts;
    }

    private static void collect(View view, Consumer<View> action) {
        // Visits each view before its children, so texts come out depth first in layout order.
        action.accept(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), action);
        }
    }

    /** The row or card (the clickable parent) that shows this text in a view of this id. */
    private static View row(View root, int id, String text) {
        View[] found = new View[1];
        collect(root, view -> {
            // Later matches replace earlier ones, so the last view in layout order is used.
            if (view.getId() == id && ((TextView) view).getText().toString().equals(text)) found[0] = view;
        });
        View row = found[0];
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        return row;
    }

    private static Intent started(Activity activity) {
        // Consumes the intent, so each call returns the next one that was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Activity open(Class<? extends Activity> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The product titles a products list shows once its page has come. */
    private static List<String> products(Activity list, String... expected) {
        // Waits until the visible titles equal the expected list exactly and in order, so a page
        // with extra or missing items never ends the wait.
        await(() -> texts(list.findViewById(R.id.base_list), R.id.product_title).equals(Arrays.asList(expected)));
        return texts(list.findViewById(R.id.base_list), R.id.product_title);
    }

    private static String title(Activity activity) {
        // String.valueOf turns a missing title into "null" instead of throwing.
        return String.valueOf(((AppCompatActivity) activity).getSupportActionBar().getTitle());
    }

    private static Intent productsList(ProductsParams params) {
        // The list activity takes its filters from the "productsParams" parcelable extra.
        return new Intent(RuntimeEnvironment.getApplication(), ProductsListActivity.class).putExtra("productsParams", params);
    }

    @Test
    public void homeShowsSlidesSectionsAndProductsAndOpensTheirTargets() {
        ProviderActivity main = mainScreen(0, 0);
        View home = page(main, HomeFragment.class).getView();
        // Waits for at least three titles before checking the first three, since the sections
        // arrive with the server reply.
        await(() -> texts(home, R.id.product_title).size() >= 3);
        assertEquals(Arrays.asList("محمد رسول الله", "مختارنامه", "سفر به چزابه"), texts(home, R.id.product_title).subList(0, 3));
        assertEquals("پربازدیدترین‌ها", texts(home, R.id.market_section_title).get(0));
        assertEquals(4, ((RecyclerView) home.findViewById(R.id.base_list)).getAdapter().getItemCount());

        row(home, R.id.product_title, "مختارنامه").performClick();
        Intent product = started(main);
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        // 0 is the default here, so a missing productID extra fails the assert.
        assertEquals(2, product.getIntExtra("productID", 0));

        // The two slides (in a random order): an in-app category link and a web page
        List<Intent> slides = new ArrayList<>();
        // Clicks the parent of every slide image, which holds the listener, and records the intent
        // each one started; the loop below tells the slides apart by whether a component is set,
        // so their order does not matter.
        collect(home, view -> {
            if (view.getId() == R.id.slide_image) {
                ((View) view.getParent()).performClick();
                slides.add(started(main));
            }
        });
        assertEquals(2, slides.size());
        for (Intent slide : slides) {
            // A slide with a component is the web page; the other slide is an implicit view intent
            // for a category link.
            if (slide.getComponent() != null) {
                assertEquals(WebActivity.class.getName(), slide.getComponent().getClassName());
                assertEquals("http://streamapp.example/web/ramadan.html", slide.getStringExtra("url"));
            } else {
                assertInAppCategoryLink(main, slide, "31", "فیلم سینمایی");
            }
        }

        home.findViewById(R.id.market_section_more_btn).performClick();
        // The section's more button uses the same kind of in-app category link as a category
        // slide.
        assertInAppCategoryLink(main, started(main), "30", "فیلم و سریال");

        home.findViewById(R.id.home_recent_btn).performClick();
        Activity recent = open(ProductsListActivity.class, started(main));
        assertEquals("تازه‌ها", title(recent));
        products(recent, "مستند حج", "مختارنامه", "سفر به چزابه", "محمد رسول الله");
    }

    /** A link to the category that opens it in CategoryActivity, which shows its name. */
    private static void assertInAppCategoryLink(Activity main, Intent link, String id, String name) {
        // The link is an implicit VIEW intent limited to this package, so resolveActivity must
        // find CategoryActivity through the intent filter.
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://streamapp.example/cat/?id=" + id, link.getDataString());
        assertEquals(main.getPackageName(), link.getPackage());
        assertEquals(CategoryActivity.class.getName(),
                main.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Activity category = Robolectric.buildActivity(CategoryActivity.class, link).setup().get();
        // The category name arrives with the server reply, so the title is polled for.
        await(() -> name.equals(title(category)));
    }

    @Test
    public void learningHomeShowsTheLearningContentAndOpensTheLearningCategories() {
        ProviderActivity main = mainScreen(0, 1);
        View learning = page(main, LearningListFragment.class).getView();
        await(() -> texts(learning, R.id.product_title).size() >= 3);
        assertEquals(Arrays.asList("بسته آموزش قرآن", "آموزش تجوید، بخش یکم", "حفظ جزء سی"), texts(learning, R.id.product_title).subList(0, 3));
        assertEquals("آموزش قرآن", texts(learning, R.id.market_section_title).get(0));
        // The learning page hides the genres button that the home page shows.
        assertEquals(View.GONE, learning.findViewById(R.id.home_genres_btn).getVisibility());

        row(learning, R.id.product_title, "بسته آموزش قرآن").performClick();
        assertEquals(7, started(main).getIntExtra("productID", 0));

        learning.findViewById(R.id.home_cats_btn).performClick();
        Activity categories = open(CategoriesActivity.class, started(main));
        // The categories activity hosts its tree in the container, and from the learning page it
        // must be the learning variant.
        Fragment tree = ((android.support.v4.app.FragmentActivity) categories).getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(LearningCategoriesFragment.class, tree.getClass());
        await(() -> texts(tree.getView(), R.id.cat_caption).equals(Arrays.asList("آموزش قرآن", "احکام")));
    }

    @Test
    @Config(qualifiers = "fa")
    public void genresListTheirCountsAndOpenTheirProducts() {
        ProviderActivity main = mainScreen(0, 0);
        View home = page(main, HomeFragment.class).getView();
        await(() -> home.findViewById(R.id.home_genres_btn) != null);
        home.findViewById(R.id.home_genres_btn).performClick();
        // The genres list is a dialog fragment shown under the "genresDialog" tag.
        await(() -> main.getSupportFragmentManager().findFragmentByTag("genresDialog") != null);
        GenresListFragment genres = (GenresListFragment) main.getSupportFragmentManager().findFragmentByTag("genresDialog");
        await(() -> texts(genres.getView(), R.id.genre_caption).size() == 4);
        assertEquals(Arrays.asList("خانوادگی", "مذهبی", "تاریخی", "کودک"), texts(genres.getView(), R.id.genre_caption));
        // Counts are shown in Persian digits because of the fa qualifier set on this test.
        assertEquals(Arrays.asList("۱", "۷", "۲", "۱"), texts(genres.getView(), R.id.genre_count));

        row(genres.getView(), R.id.genre_caption, "تاریخی").performClick();
        Activity list = open(ProductsListActivity.class, started(main));
        assertEquals("ژانر تاریخی", title(list));
        products(list, "سفر به چزابه", "مختارنامه");
    }

    @Test
    public void categoriesExpandAndALeafOpensItsProductsSearchAndShare() {
        ProviderActivity main = mainScreen(0, 2);
        View tree = page(main, CategoriesFragment.class).getView();
        await(() -> texts(tree, R.id.cat_caption).equals(Arrays.asList("فیلم و سریال", "مستند")));
        View films = row(tree, R.id.cat_caption, "فیلم و سریال");
        // A collapsed category's arrow sits at 0 degrees and turns to 180 once the category is
        // expanded.
        assertEquals(0f, films.findViewById(R.id.arrow_expand_imageview).getRotation(), 0f);
        films.performClick();
        await(() -> texts(tree, R.id.cat_caption).size() == 4);
        // Children are inserted right after their parent, before the next top-level category.
        assertEquals(Arrays.asList("فیلم و سریال", "فیلم سینمایی", "سریال", "مستند"), texts(tree, R.id.cat_caption));
        assertEquals(180f, row(tree, R.id.cat_caption, "فیلم و سریال").findViewById(R.id.arrow_expand_imageview).getRotation(), 0f);

        row(tree, R.id.cat_caption, "فیلم سینمایی").performClick();
        CategoryActivity category = (CategoryActivity) open(CategoryActivity.class, started(main));
        products(category, "سفر به چزابه", "محمد رسول الله");
        // The subtitle comes with the category data, so it is awaited; the title is the category
        // name.
        await(() -> "شبکه قرآن".equals(String.valueOf(category.getSupportActionBar().getSubtitle())));
        assertEquals("فیلم سینمایی", category.getSupportActionBar().getTitle().toString());

        shadowOf(category).clickMenuItem(R.id.action_search);
        Intent search = started(category);
        // The search passes on the category's id, 31, in the params it sends.
        assertEquals("31", ((ProductsParams) search.getParcelableExtra("productsParams")).categoryId);
        Activity list = open(ProductsListActivity.class, search);
        // The search view must open expanded, not as an icon.
        await(() -> searchView(list) != null && !searchView(list).isIconified());

        shadowOf(category).clickMenuItem(R.id.action_share_category);
        Intent share = started(category).getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text must end with the public category link for id 31.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://media-portal.example/cat/?id=31"));
    }

    @Test
    public void anEmptyCategoryTreeShowsTheEmptyText() {
        ProviderActivity main = mainScreen(99, 2);
        View tree = page(main, CategoriesFragment.class).getView();
        // An empty tree shows the status_empty text in place of the list.
        await(() -> tree.findViewById(R.id.list_empty_info).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.status_empty), ((TextView) tree.findViewById(R.id.list_empty_info)).getText().toString());
    }

    private static SearchView searchView(Activity activity) {
        SearchView[] found = new SearchView[1];
        collect(activity.getWindow().getDecorView(), view -> {
            // Keeps the last SearchView found in the window's view tree, or null if there is none.
            if (view instanceof SearchView) found[0] = (SearchView) view;
        });
        return found[0];
    }

    @Test
    public void productListsFilterByEveryParameterAndSearch() {
        // Page 3 of provider 15 is its own products list, which holds two products.
        ProviderActivity main = mainScreen(15, 3);
        View providerPage = page(main, ProductsFragment.class).getView();
        await(() -> texts(providerPage, R.id.product_title).equals(Arrays.asList("مستند حج", "احکام نماز")));

        // Each row names a public field of ProductsParams, the value to set in it and the titles
        // the list must show in order; each list gets only one filter.
        Object[][] filters = {
                {"category", "30", new String[]{"سفر به چزابه", "مختارنامه", "محمد رسول الله"}},
                {"categoryId", "33", new String[]{"مستند حج"}},
                {"learningCategory", "40", new String[]{"آموزش تجوید، بخش یکم", "حفظ جزء سی", "بسته آموزش قرآن"}},
                {"genreId", "3", new String[]{"سفر به چزابه", "مختارنامه"}},
                {"typeId", "2", new String[]{"حفظ جزء سی", "احکام نماز"}},
                {"personId", "3", new String[]{"آموزش تجوید، بخش یکم", "حفظ جزء سی"}},
                {"packId", "7", new String[]{"آموزش تجوید، بخش یکم", "حفظ جزء سی"}},
        };
        for (Object[] filter : filters) {
            ProductsParams params = new ProductsParams();
            try {
                // Fields are set by name through reflection, so a field name that does not exist
                // fails as an AssertionError here.
                ProductsParams.class.getField((String) filter[0]).set(params, filter[1]);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            products(open(ProductsListActivity.class, productsList(params)), (String[]) filter[2]);
        }

        ProductsParams all = new ProductsParams();
        all.category = "8";
        all.sort = "popular";
        // The expandSearch extra opens the list with its search view ready for a query.
        Activity list = open(ProductsListActivity.class, productsList(all).putExtra("expandSearch", true));
        products(list, "محمد رسول الله", "مختارنامه", "مستند حج", "سفر به چزابه");
        await(() -> searchView(list) != null);
        // Submitting the query sends a new list request; the last one recorded must carry the
        // query, keep the category and start again at page 1.
        searchView(list).setQuery("مختار", true);
        products(list, "مختارنامه");
        List<java.util.Map<String, String>> sent = server.received("media/product/list");
        assertEquals("مختار", sent.get(sent.size() - 1).get("search"));
        assertEquals("8", sent.get(sent.size() - 1).get("category"));
        assertEquals("1", sent.get(sent.size() - 1).get("page"));
    }

    @Test
    public void productsParamsKeepEveryFilterThroughAParcel() throws Exception {
        ProductsParams params = new ProductsParams();
        for (java.lang.reflect.Field field : ProductsParams.class.getFields()) {
            // Every String field gets a distinct value, so any filter lost in the parcel shows up
            // as a difference between the maps.
            if (field.getType() == String.class) field.set(params, field.getName() + "-value");
        }
        android.os.Parcel parcel = android.os.Parcel.obtain();
        params.writeToParcel(parcel, 0);
        // Rewinds the parcel so that CREATOR reads from the start of what was written.
        parcel.setDataPosition(0);
        assertEquals(params.toMap(), ProductsParams.CREATOR.createFromParcel(parcel).toMap());
        // toMap must hold ten entries once every String field is set.
        assertEquals(10, params.toMap().size());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // A server whose category 31 holds 32 products: a page of 24 and one of 8
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
        JSONArray products = data.getJSONArray("products");
        // Adds thirty copies of the first product with ids 100 to 129 and numbered names; each
        // copy is reparsed from text, so the original object is not changed.
        for (int id = 100; id < 130; id++) products.put(new JSONObject(products.getJSONObject(0).toString()).put("id", id).put("name", "فیلم " + id));
        Path file = Files.createTempFile("market", ".json");
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        // The new server reads the temporary file, and only the media URL is redirected to it.
        StandInServer big = StandInServer.start(0, file.toString());
        System.setProperty("welmenex.media.url", big.url("media"));
        try {
            ProductsParams params = new ProductsParams();
            params.categoryId = "31";
            Activity list = open(ProductsListActivity.class, productsList(params));
            RecyclerView grid = (RecyclerView) list.findViewById(R.id.base_list);
            // The first page holds 24 items.
            await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 24);
            grid.scrollBy(0, 100000);
            await(() -> grid.getAdapter().getItemCount() == 32);
            // The second recorded list request must ask for page 2.
            assertEquals("2", big.received("media/product/list").get(1).get("page"));
            grid.scrollBy(0, 100000);
            await(() -> texts(grid, R.id.product_title).contains("فیلم 129"));
            // A short page was the last: the end of the list asks for no more
            assertEquals(2, big.received("media/product/list").size());
        } finally {
            System.setProperty("welmenex.media.url", server.url("media"));
            big.stop();
            // The temporary file is deleted only after the server that reads it has stopped.
            Files.delete(file);
        }
    }
}
