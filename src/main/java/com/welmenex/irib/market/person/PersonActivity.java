/*
 * Shows one person's page. onCreate takes an id, name and photo from the intent extras, lets an
 * "id" query parameter of the intent data replace the id, fills the header from the passed name
 * and photo, and requests the full detail with API code 10. The code 10 reply fills the shared
 * PersonDetail, wires the like button and app bar listener, and installs a pager built from that
 * detail. A like tap sends API code 11 when logged in, or opens the profile screen with request
 * code 100; a successful like reloads without the cache.
 */
package com.welmenex.irib.market.person;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.clans.fab.FloatingActionButton;
import com.welmenex.irib.AnalyticsEvents;
import com.welmenex.irib.AppConstants;
import com.welmenex.irib.AppUtils;
import com.welmenex.irib.core.Analytics;
import com.welmenex.irib.core.ApiRequest;
import com.welmenex.irib.core.ApiRequest.ApiCallback;
import com.welmenex.irib.core.FragmentUtils;
import com.welmenex.irib.core.LoadingStateListener;
import com.welmenex.irib.market.model.PersonDetail;
import com.welmenex.irib.market.model.ProductsParams;
import com.welmenex.irib.market.product.ProductsFragment;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.irib.ui.TabbedActivity;
import com.welmenex.mobiletv.Namaz.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonActivity extends TabbedActivity implements View.OnClickListener, LoadingStateListener,
        ApiCallback {

    /**
     * Stays 0 when neither source gives an id. A data URI overrides the "personID" extra, and a
     * missing or non-numeric "id" parameter resets it to 0.
     */
    int                    personId;
    String                 personName;
    String                 personImage;
    /**
     * Created once per activity instance in onCreate and filled in place by each code 10 reply;
     * the pager, offset listener and share action all read this one object.
     */
    PersonDetail           person;
    /**
     * Assigned in the code 10 branch of onResponse, so it is null until the first detail reply has
     * been handled.
     */
    FloatingActionButton   likeButton;
    TextView               toolbarTitle;
    ImageView              photoView;
    View                   progressOverlay;
    AppBarLayout.OnOffsetChangedListener offsetListener;

    /**
     * Runs twice: from onCreate with the caller's name and image, so the header fills before the
     * network reply, and from onResponse with server values. On the first run toolbarTitle is
     * still null, so only the name view and photo are set.
     */
    private void bindHeader(String nameFa, String photo) {

        AppUtils.setTextOrHide((TextView) findViewById(R.id.person_name_fa), nameFa);

        if (toolbarTitle != null)
            toolbarTitle.setText(nameFa);

        photoView = (ImageView) findViewById(R.id.person_photo_thumb);

        try {
            Glide.with(this)
                 .load(photo)
                 .apply(AppUtils.profileImageOptions)
                 .into(photoView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends API code 10 with the person id plus whatever ProfileHelper.addAuthParams adds; the
     * result comes back through this activity's ApiCallback methods. Only the reload after a like
     * passes useCache false.
     */
    private void loadPerson(boolean useCache) {

        Map<String, String> params = new HashMap<>();
        params.put("person", String.valueOf(personId));

        new ApiRequest(this, ProfileHelper.addAuthParams(this, params), 10, this, false)
                .execute(getRequestTag(), useCache, 10);
    }

    @Override
    public void refreshContent() {

        FragmentUtils.removeStatusFragment(getSupportFragmentManager());
        loadPerson(true);
    }

    @Override
    public void onResponse(int apiCode, JSONObject jsonResponse) {

        if (apiCode == 10) {

            // A missing or malformed "person" object is only printed, and the rest of the branch
            // still binds whatever the detail already held.
            try {
                JSONObject person_json = jsonResponse.getJSONObject("person");
                person.loadFromJson(this, person_json);
                // Set after loading so the id matches the one this screen was opened with, which
                // the share link uses.
                person.personId = personId;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            final View content = getWindow().getDecorView().getRootView();

            if (content == null)
                return;

            // Hide/show views on expansion/collapse
            AppBarLayout appBar = (AppBarLayout) findViewById(R.id.appbar);

            if (appBar != null) {

                toolbarTitle = (TextView) appBar.findViewById(R.id.toolbar_person_name);
                // h is half the scroll range. With a range of 400, h is 200. While the offset is
                // above -200, the title is hidden and the like button shows unless the person is
                // already liked. Past that point the button hides and the title fades in. At -300
                // the alpha is |−100|/400 × 2 = 0.5, and when fully collapsed at -400 it is 1.
                // The listener of an earlier response is replaced.
                final int h = appBar.getTotalScrollRange() / 2;
                appBar.removeOnOffsetChangedListener(offsetListener);
                appBar.addOnOffsetChangedListener(offsetListener = new AppBarLayout.OnOffsetChangedListener() {
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                        if (offset > -h) {
                            toolbarTitle.setAlpha(0);
                            // person.liked is read at each callback, so once a reload marks the
                            // person liked, scrolling back up no longer brings the button back.
                            if (!person.liked)
                                likeButton.show(true);
                        } else {
                            likeButton.hide(true);
                            float alpha = (float) Math.abs(offset + h) / appBarLayout.getTotalScrollRange();
                            toolbarTitle.setAlpha(alpha * 2);
                        }
                    }
                });
            }

            bindHeader(person.nameFa, person.photo);
            AppUtils.setTextById(content, R.id.person_name_en, person.nameEn);
            AppUtils.setTextById(content, R.id.person_likes, person.likesText);

            likeButton = (FloatingActionButton) findViewById(R.id.person_like_btn);
            likeButton.setOnClickListener(this);
            likeButton.setVisibility(person.liked ? View.INVISIBLE : View.VISIBLE);

            // A fresh adapter is set on every code 10 reply, so after a like the tabs are rebuilt
            // from the reloaded detail.
            setPagerAdapter(new PersonPagerAdapter(getSupportFragmentManager()));

            // Show hint for best actions
            if (!person.liked)
                showShowcase(this, likeButton,
                        R.string.showcase_person_like,
                        "person_like", (personId % 2 == 0));
        }

        else if (apiCode == 11) {

            // Like accepted: stop the spinner started in onClick, hide the button, and reload
            // bypassing the cache so the count and liked flag are current.
            likeButton.setIndeterminate(false);
            likeButton.setVisibility(View.INVISIBLE);
            loadPerson(false);
        }
    }

    /**
     * For code 10 this shows a status fragment in R.id.container with this activity as its
     * listener and returns true; any other code, here the like request, only stops the spinner and
     * returns false. onConnectionError splits the same way.
     */
    @Override
    public boolean onRequestFailed(int apiCode, boolean serverEmpty) {

        if (apiCode == 10) {
            FragmentUtils.showStatusFragment(getSupportFragmentManager(), this, R.id.container, false);
            return true;
        }

        likeButton.setIndeterminate(false);
        return false;
    }

    @Override
    public boolean onConnectionError(int apiCode) {

        if (apiCode == 10) {
            FragmentUtils.showStatusFragment(getSupportFragmentManager(), this, R.id.container, false);
            return true;
        }

        likeButton.setIndeterminate(false);
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 100 is the one onClick uses to send a logged-out user to the profile
        // screen; result code 1 recreates the activity, which runs onCreate and fetches the detail
        // again.
        if (requestCode == 100 && resultCode == 1) {
            recreate();
        }
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.person_like_btn) {

            // No like is sent without a login; the user is sent to log in with the LIKE reason,
            // and onActivityResult handles the return.
            if (!ProfileHelper.isLoggedIn(this))
                ProfileHelper.startProfileActivity(this, ProfileHelper.LoginReason.LIKE, 100);

            else {

                // Spins until onResponse, onRequestFailed or onConnectionError runs for code 11.
                likeButton.setIndeterminate(true);

                Map<String, String> params = new HashMap<>();
                params.put("person", String.valueOf(personId));
                params.put("like", "1");

                new ApiRequest(this, ProfileHelper.addAuthParams(this, params), 11, this, false)
                        .execute(getRequestTag(), false, 0);
            }
        }
    }

    /**
     * Extras are read before the data URI so that a URI id wins, and the layout must be set before
     * any findViewById here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_person);

        progressOverlay = findViewById(R.id.person_progress_overlay);

        // Get bundled info
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            personId = bundle.getInt("personID");
            personName = bundle.getString("personName");
            personImage = bundle.getString("personImage");
        }

        Uri data = getIntent().getData();

        // Try to extract URL params
        if (data != null) {

            try {
                // Integer.valueOf throws NumberFormatException for both a non-numeric and a
                // missing parameter, so either ends with id 0 even if an extra gave one.
                personId = Integer.valueOf(data.getQueryParameter("id"));
            } catch (NumberFormatException e) {
                personId = 0;
            }
        }

        setTitle("");
        bindHeader(personName, personImage);

        // Get data from server

        if (person == null) {

            person = new PersonDetail();
            loadPerson(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.person, menu);

        // Initiate app hint showcase
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The last argument is personId % 2 == 1 here and personId % 2 == 0 for the like
                // hint, so for a non-negative id exactly one call passes true. Posting defers this
                // until after onCreateOptionsMenu returns.
                showShowcase(PersonActivity.this,
                        findViewById(R.id.action_share_person),
                        R.string.showcase_person_share,
                        "person_share", (personId % 2 == 1));
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_share_person) {

            // The text holds both names plus a link built from person.personId; for id 42 the link
            // ends in ?id=42.
            String shareText = getString(R.string.person_share_text, person.nameFa, person.nameEn);
            shareText += "http://media.example/person/?id=" + person.personId;
            AppUtils.shareText(this, shareText);

            // Track share button
            AnalyticsEvents.logShare("PERSON", person.nameFa, "person/" + person.personId);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Each time the activity stops, the screen is reported to Analytics under its request tag.
        Analytics.trackScreen(this, getRequestTag());
    }

    /**
     * An inner class, so getItem reads the activity's person and personId when each tab is
     * created. getCount and getPageTitle both use AppConstants.personSectionTitles, so positions
     * must stay below its length.
     */
    public final class PersonPagerAdapter extends FragmentPagerAdapter {

        public PersonPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;
            Bundle bundle = new Bundle();

            switch (position) {
                // Written first but only taken for positions other than 1 and 2, so position 0 and
                // any beyond 2 get the bio tab.
                default:
                    fragment = new PersonBioFragment();

                    bundle.putString("personBio", person.biography);
                    bundle.putString("personAge", person.age);
                    bundle.putString("personNat", person.nationality);
                    bundle.putString("personBP",  person.birthplace);
                    break;

                case 1:
                    fragment = new PersonGalleryFragment();

                    bundle.putInt("personID", personId);
                    break;

                case 2:
                    fragment = new ProductsFragment();
                    ProductsParams params = new ProductsParams();
                    params.personId = String.valueOf(personId);
                    bundle.putParcelable("productsParams", params);
                    break;
            }

            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return AppConstants.personSectionTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(AppConstants.personSectionTitles[position]);
        }
    }
}
