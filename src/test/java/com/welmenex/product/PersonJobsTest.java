/*
 * Tests the person page opened from a person link, and the persons list opened from the main menu.
 * Both run against one server built for the whole class. startServer writes a changed copy of the
 * seed data and its image into a temp directory, starts the server on that copy, and points the
 * account, service and media URLs at it through system properties. Every test in the class shares
 * that server and its request log, so the tests measure requests from a count taken before they
 * act. openPerson resolves the link through the package manager before it builds the activity,
 * which also checks the link's intent filter.
 */
package com.welmenex.product;

import static com.welmenex.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmenex.irib.market.FullImageActivity;
import com.welmenex.irib.market.person.PersonActivity;
import com.welmenex.irib.market.person.PersonListFragment;
import com.welmenex.irib.market.person.PersonsListActivity;
import com.welmenex.irib.market.provider.ProviderActivity;
import com.welmenex.irib.profile.ProfileActivity;
import com.welmenex.irib.ui.BaseFragment;
import com.welmenex.mobiletv.Namaz.R;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import server.StandInServer;

/** The person page from its link, and the persons list from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class PersonJobsTest extends ProductTestBase {

    /** The seed persons plus a person born today and enough others to fill the first page (24 a page). */
    @BeforeClass
    public static void startServer() throws Exception {
        // Only the copy written below is changed; the seed file is read as it is.
        JSONObject data = new JSONObject(Files.readString(Paths.get("stubs/server/data.json")));
        // Ids 7 to 30 add 24 persons with one like each. Only person 7 gets a birthday: today's
        // month and day in the year 2000, so it counts as born today on any run. The rest get an
        // empty birthday.
        for (int id = 7; id <= 30; id++) data.getJSONArray("persons").put(new JSONObject().put("id", id).put("name_fa", "شخص " + id)
                .put("likes", 1).put("birthday", id == 7 ? LocalDate.now().withYear(2000).toString() : ""));
        Path dir = Files.createTempDirectory("persons");
        // The image is placed in the same directory as the data file the server is started with.
        Files.copy(Paths.get("stubs/server/image.png"), dir.resolve("image.png"));
        Files.writeString(dir.resolve("data.json"), data.toString());
        server = StandInServer.start(0, dir.resolve("data.json").toString());
        // This runs after the server starts because each URL comes from the running server.
        for (String api : new String[]{"account", "service", "media"}) System.setProperty("welmenex." + api + ".url", server.url(api));
    }

    private static PersonActivity openPerson(String link) {
        // setPackage limits resolution to this app's own activities.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // The link resolving to PersonActivity through the manifest is itself part of the check.
        assertEquals(PersonActivity.class.getName(), target.activityInfo.name);
        PersonActivity page = Robolectric.buildActivity(PersonActivity.class,
                intent.setClassName(RuntimeEnvironment.getApplication(), target.activityInfo.name)).setup().get();
        // The pager's adapter is awaited as the sign that the person's data has loaded.
        await(() -> ((ViewPager) page.findViewById(R.id.pager)).getAdapter() != null);
        return page;
    }

    @Test
    public void personPageLikesOnceAfterLoginAndShowsBioGalleryAndProducts() throws Exception {
        PersonActivity guest = openPerson("http://media.example/person/?id=2");
        assertEquals("داریوش ارجمند", text(guest, R.id.person_name_fa));
        assertEquals("85", text(guest, R.id.person_likes));
        guest.findViewById(R.id.person_like_btn).performClick();
        // A guest's like sends nothing and starts the profile screen instead.
        assertEquals(ProfileActivity.class.getName(), startedClass(guest));

        login("09121111111", "secret1");
        PersonActivity page = openPerson("http://media.example/person/?id=2");
        View like = page.findViewById(R.id.person_like_btn);
        like.performClick();
        // One like raises the stub's 85 to 86 and makes the button INVISIBLE, which keeps its
        // space in the layout.
        await(() -> text(page, R.id.person_likes).equals("86") && like.getVisibility() == View.INVISIBLE);
        assertEquals(1, server.received("media/person/like").size());
        // A new page for the same person still hides the button, so the liked state comes from the
        // server and not from the first page's views.
        assertEquals(View.INVISIBLE, openPerson("http://media.example/person/?id=2").findViewById(R.id.person_like_btn).getVisibility());

        View content = page.findViewById(R.id.pager);
        // The age is this calendar year minus the birth year 1944, ignoring month and day; a year
        // Y gives the label Y − 1944.
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1944;
        assertEquals(Arrays.asList(age + " ساله، زادگاه: تهران"), texts(content, R.id.person_age_birthplace));
        assertEquals(Arrays.asList("ملیت: ایرانی"), texts(content, R.id.person_nationality));
        ViewPager pager = (ViewPager) content;
        pager.setCurrentItem(1);
        // "android:switcher:" + pager id + ":" + position is the tag FragmentPagerAdapter gives
        // its pages, so this finds the gallery tab's fragment.
        RecyclerView gallery = (RecyclerView) page.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView().findViewById(R.id.base_list);
        await(() -> gallery.getChildCount() == 1);
        gallery.getChildAt(0).performClick();
        Intent full = started(page);
        assertEquals(FullImageActivity.class.getName(), full.getComponent().getClassName());
        // Only the path is checked, because the host comes from the server's URL.
        assertTrue(full.getStringExtra("url").endsWith("/img/person2_a.png"));
        pager.setCurrentItem(2);
        await(() -> texts(content, R.id.product_title).equals(Arrays.asList("سفر به چزابه", "مختارنامه")));
    }

    @Test
    @Config(qualifiers = "w320dp-h200dp")
    public void personsListShowsTodaysPersonsSearchesAndPagesAtTheEnd() throws Exception {
        // The index of this test's first list request, since the shared log already holds earlier
        // ones.
        int sent = server.received("media/person/list").size();
        ProviderActivity main = Robolectric.buildActivity(ProviderActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_persons));
        ActivityController<PersonsListActivity> screen = Robolectric.buildActivity(PersonsListActivity.class, started(main)).setup();
        PersonsListActivity list = screen.get();
        View root = list.findViewById(R.id.persons_list);
        RecyclerView cards = (RecyclerView) root.findViewById(R.id.base_list);
        await(() -> cards.getAdapter().getItemCount() == 24);
        // The first request asks for today's persons.
        assertEquals("true", server.received("media/person/list").get(sent).get("today"));
        // those marked born today first (person 7 always is), then the most liked
        List<String> names = new ArrayList<>(), expected = new ArrayList<>();
        // The first seven positions are bound directly through the adapter, because the short
        // screen does not lay out that many cards.
        for (int i = 0; i < 7; i++) {
            RecyclerView.ViewHolder card = cards.getAdapter().createViewHolder(cards, cards.getAdapter().getItemViewType(i));
            cards.getAdapter().bindViewHolder(card, i);
            names.add(((TextView) card.itemView.findViewById(R.id.person_name_fa)).getText().toString());
            // A card whose likes text is the born-today label belongs to a person born today;
            // those persons are expected first.
            if (((TextView) card.itemView.findViewById(R.id.person_likes)).getText().toString()
                    .equals(list.getString(R.string.person_born_today))) expected.add(names.get(i));
        }
        assertTrue(expected.contains("شخص 7"));
        // Then come the six seed persons by likes, skipping any already counted as born today; the
        // generated persons, each with one like, come after them.
        for (String name : Arrays.asList("عبدالباسط عبدالصمد", "پرویز پرستویی", "داریوش ارجمند", "مجید مجیدی", "فرج‌الله سلحشور", "محمد طلایی"))
            if (!expected.contains(name)) expected.add(name);
        assertEquals(expected, names);

        // coming back to the list asks for no page again; the end of the list asks for the next
        sent = server.received("media/person/list").size();
        screen.pause().resume();
        cards.scrollBy(0, 100000);
        // The 24 generated plus 6 seed persons make 30, so page 2 brings the last 6.
        await(() -> cards.getAdapter().getItemCount() == 30);
        assertEquals("2", server.received("media/person/list").get(sent).get("page"));
        // a short page was the last: the refused page after it ends the paging, until a refresh
        PersonListFragment pager = (PersonListFragment) list.getSupportFragmentManager().findFragmentById(R.id.persons_list);
        int third = server.received("media/person/list").size();
        cards.scrollBy(0, 100000);
        // After the request for the page past the end is seen, the sleep and the settle let its
        // refused reply be handled before shouldLoad is read.
        await(() -> server.received("media/person/list").size() > third);
        Thread.sleep(300);
        await(() -> true);
        assertFalse(pager.shouldLoad());
        // A refresh loads page one again (24 cards), and scrolling to the end brings page 2 once
        // more, so paging has started again.
        new BaseFragment.RefreshListener(pager).onRefresh();
        await(() -> cards.getAdapter().getItemCount() == 24);
        cards.scrollBy(0, 100000);
        await(() -> cards.getAdapter().getItemCount() == 30);

        sent = server.received("media/person/list").size();
        // Passing true submits the query, which sends a list request with the search field.
        searchView(list.getWindow().getDecorView()).setQuery("قاری", true);
        await(() -> texts(root, R.id.person_name_fa).equals(Arrays.asList("عبدالباسط عبدالصمد", "محمد طلایی")));
        assertEquals("قاری", server.received("media/person/list").get(sent).get("search"));
    }

    /**
     * Searches the view tree depth first for the first SearchView; it returns null if there is
     * none.
     */
    private static SearchView searchView(View view) {
        if (view instanceof SearchView) return (SearchView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = searchView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
