package com.welmenex.irib;

import com.crashlytics.android.a.aa;
import com.crashlytics.android.a.aj;
import com.crashlytics.android.a.ak;
import com.crashlytics.android.a.b_2;
import com.crashlytics.android.a.m;
import com.crashlytics.android.a.v;

/**
 * Static wrappers that build analytics events and hand them to the shared instance returned by
 * b_2.c().
 */
public final class AnalyticsEvents {
	public static void logSearch(String query) {
		b_2 answers = b_2.c();
		aa event = new aa();
		event.d.a("query", query);
		// When answers.a_5 is set, the event is dropped and only the method name goes to b_2.a. A
		// null answers.b also drops it without error.
		if (answers.a_5) {
			b_2.a("logSearch");
		} else if (answers.b != null) {
			answers.b.a(event);
		}
	}

	public static void logShare(String contentType, String contentName, String contentId) {
		b_2 answers = b_2.c();
		aj event = new aj();
		event.d.a("contentName", contentName);
		event.d.a("contentType", contentType);
		event.d.a("contentId", contentId);
		if (answers.a_5) {
			b_2.a("logShare");
		} else if (answers.b != null) {
			answers.b.a(event);
		}
	}

	/**
	 * Custom events go straight to b_2.c().a, without the a_5 and null checks used by the other
	 * methods.
	 */
	public static void logOtpLogin(String method, boolean success) {
		b_2
				.c()
				.a(new m("LoginOtp")
						.a("Method", method)
						.a("Success", String.valueOf(success)));
	}

	public static void logSignUp(boolean s) {
		b_2 answers = b_2.c();
		ak event = new ak();
		// The method value is fixed; success is sent as "true" or "false".
		event.d.a("method", "Vendor_Account");
		event.d.a("success", Boolean.toString(s));
		if (answers.a_5) {
			b_2.a("logSignUp");
		} else if (answers.b != null) {
			answers.b.a(event);
		}
	}

	public static void logOtpRequest(String method, boolean success) {
		b_2
				.c()
				.a(new m("RequestOtp")
						.a("Method", method)
						.a("Success", String.valueOf(success)));
	}

	public static void logLogin(boolean s) {
		b_2 answers = b_2.c();
		v event = new v();
		event.d.a("method", "Vendor_Account");
		event.d.a("success", Boolean.toString(s));
		if (answers.a_5) {
			b_2.a("logLogin");
		} else if (answers.b != null) {
			answers.b.a(event);
		}
	}

	/**
	 * Page is sent as "Learning" when the flag is set, otherwise as "Movies".
	 */
	public static void logFeaturedClick(String target, boolean isLearningPage) {
		b_2
				.c()
				.a(new m("FeaturedClick")
						.a("Target", target)
						.a("Page", isLearningPage ? "Learning" : "Movies"));
	}
}
