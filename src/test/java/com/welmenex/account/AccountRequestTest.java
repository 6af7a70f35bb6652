/*
 * Drives the account calls of AccountUtils and AccountRequest against the inherited server and
 * checks two things: what reaches the callback, and whether a user ends up saved. Outcome records
 * each callback as a string, so every test waits until its list is non-empty and then compares the
 * whole list, which also proves no second callback came. A login needs the PIN request first:
 * requestPin asks for a code, and submitOtp is then given the code the server issued for that
 * number, read back with server.pin. The asserts expect request ids 7 and 8 for the request and
 * submit calls.
 */
package com.welmenex.account;

import static com.welmenex.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.welmenex.ServerTest;
import com.welmenex.TestServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccountRequestTest extends ServerTest {
    /** Records what the account request reports. */
    static final class Outcome implements AccountRequest.AccountCallback {
        /**
         * Every callback appends one entry, such as "success 7", in arrival order, and the tests
         * compare the whole list.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onSuccess(int requestId, JSONObject result) {
            calls.add("success " + requestId);
        }

        @Override
        public boolean shouldRetry() {
            calls.add("retry");
            // Records that a retry was asked about and answers false every time.
            return false;
        }

        @Override
        public boolean onFailure(int requestId) {
            calls.add("failure " + requestId);
            return false;
        }
    }

    private static Outcome requestPin(Application app, String mobile) {
        Outcome asked = new Outcome();
        // Asks the server to issue a code for this number, so the code that server.pin returns
        // exists only after this call.
        AccountUtils.requestOtp(app, "media.example", "client", "Namaz", asked, mobile, "");
        await(() -> !asked.calls.isEmpty());
        // A second callback or a failure would make this list differ, so a failed code request
        // stops the test here, before any login is tried.
        assertEquals(List.of("success 7"), asked.calls);
        return asked;
    }

    @Test
    public void pinLoginSavesTheUser() {
        Application app = RuntimeEnvironment.getApplication();
        requestPin(app, "09121111111");
        Outcome submitted = new Outcome();
        // Saving happens inside this callback, so the login asserts below pass only if onSuccess
        // ran with the server's result; the other two callbacks are passed straight to the
        // Outcome.
        AccountUtils.submitOtp(app, "media.example", "client", new AccountRequest.AccountCallback() {
            @Override
            public void onSuccess(int requestId, JSONObject result) {
                AccountUtils.saveUser(app, result);
                submitted.onSuccess(requestId, result);
            }

            @Override
            public boolean shouldRetry() {
                return submitted.shouldRetry();
            }

            @Override
            public boolean onFailure(int requestId) {
                return submitted.onFailure(requestId);
            }
        }, "09121111111", "", server.pin("09121111111"), "device");
        await(() -> !submitted.calls.isEmpty());

        assertEquals(List.of("success 8"), submitted.calls);
        assertTrue(AccountUtils.isLoggedIn(app));
        // userId and credit are read from the profile saved from the submit reply.
        assertEquals("1", AccountUtils.getUserProfile(app).userId);
        assertEquals(12000, AccountUtils.getUserProfile(app).credit);
    }

    @Test
    public void wrongPinFails() {
        Application app = RuntimeEnvironment.getApplication();
        requestPin(app, "09122222222");
        // Picks a code that cannot match: if the issued PIN is 0000 it sends 1111, otherwise it
        // sends 0000.
        String wrong = server.pin("09122222222").equals("0000") ? "1111" : "0000";
        Outcome submitted = new Outcome();
        AccountUtils.submitOtp(app, "media.example", "client", submitted, "09122222222", "", wrong, "device");
        await(() -> !submitted.calls.isEmpty());

        assertEquals(List.of("failure 8"), submitted.calls);
        // A failed submit must leave no user saved.
        assertFalse(AccountUtils.isLoggedIn(app));
    }

    @Test
    public void needLoginReplyLogsOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Saves a user with the token "stale", which addAuthParams then puts into the request
        // parameters below.
        AccountUtils.saveUser(app, new JSONObject("{\"token\":\"stale\",\"user\":{\"id\":\"1\"}}"));
        Outcome profile = new Outcome();
        Map<String, String> params = AccountUtils.addAuthParams(app, new HashMap<>());
        // Sends with request id 2 and the tag "test"; the failure entry must carry that id.
        new AccountRequest(app, params, 2, profile).send("test");
        await(() -> !profile.calls.isEmpty());

        assertEquals(List.of("failure 2"), profile.calls);
        // Nothing in this test logs out, so the saved user must have been cleared by the handling
        // of the failed reply.
        assertFalse(AccountUtils.isLoggedIn(app));
    }
}
