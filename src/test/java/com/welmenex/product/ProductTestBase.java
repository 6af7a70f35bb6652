/*
 * Helpers shared by the product-side tests, which talk to the local test server and drive real
 * activities under Robolectric. login posts credentials to the server's account login endpoint and
 * stores the returned JSON through AccountUtils, as a real login would, so that screens opened
 * afterwards see a signed-in user. openProduct builds the product page from the same extras a home
 * card sends, then blocks in loaded until its pager has an adapter. The remaining helpers read
 * view text and the next started intent, so tests can assert on what is shown and where the screen
 * navigated.
 */
package com.welmenex.product;

import static com.welmenex.TestServer.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmenex.ServerTest;
import com.welmenex.TestServer;
import com.welmenex.account.AccountUtils;
import com.welmenex.irib.market.product.ProductActivity;
import com.welmenex.mobiletv.Namaz.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The stand-in server for the product, person and player jobs, and the steps they share. */
abstract class ProductTestBase extends ServerTest {
    /** Logs in on the stand-in server and stores the user as the login screen does. */
    static void login(String mobile, String password) throws Exception {
        // server.url("account") is used as a format pattern, so the endpoint file name fills its
        // placeholder.
        HttpURLConnection c = (HttpURLConnection) new URL(String.format(server.url("account"), "login.php")).openConnection();
        // With output enabled, writing the body below makes HttpURLConnection send a POST instead
        // of a GET.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The body is a form-style pair list in UTF-8 with the values written exactly as
            // passed in.
            out.write(("mobile=" + mobile + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        // Reading the input stream is what completes the request; a non-success status makes
        // getInputStream throw, and a body that is not JSON makes the JSONObject constructor
        // throw, so a failed login fails the test here.
        AccountUtils.saveUser(RuntimeEnvironment.getApplication(),
                new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)));
    }

    /** The product page as a home card opens it, once the details are shown. */
    static ProductActivity openProduct(int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class)
                .putExtra("productID", id).putExtra("productName", "").putExtra("productThumbImage", "");
        // setup() takes the activity through create, start and resume before the wait for its
        // content.
        return loaded(Robolectric.buildActivity(ProductActivity.class, intent).setup().get());
    }

    static ProductActivity loaded(ProductActivity page) {
        // The pager only gets an adapter once the product details have arrived, so this wait is
        // what makes "loaded" mean the details are on screen.
        await(() -> ((ViewPager) page.findViewById(R.id.pager)).getAdapter() != null);
        return page;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The visible texts of the views of this id under root. */
    static List<String> texts(View root, int id) {
        List<String> texts = new ArrayList<>();
        // isShown also requires every ancestor to be visible, so texts inside hidden containers
        // are left out; any view with this id is assumed to be a TextView, and a different view
        // type would throw ClassCastException.
        if (root.getId() == id && root.isShown()) texts.add(((TextView) root).getText().toString());
        // Folding the instanceof check into the loop condition makes leaf views run zero
        // iterations, so the recursion stops without a separate branch and collects matches
        // depth-first in child order.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) root).getChildAt(i), id));
        }
        return texts;
    }

    static Intent started(Activity activity) {
        // getNextStartedActivity removes the intent from Robolectric's queue, so two calls return
        // two different starts, and null once nothing is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    static String startedClass(Activity activity) {
        Intent intent = started(activity);
        // Returns null when nothing was started, so a test can assert that no navigation happened.
        return intent == null ? null : intent.getComponent().getClassName();
    }

}
