/*
 * Turns app actions such as search, share, sign-up, login, one-time-code requests and
 * featured-item taps into analytics events. Each method builds one event and sends it at once, and
 * no state is kept between calls.
 */
package com.welmenex.irib;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.SearchEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.crashlytics.android.answers.SignUpEvent;

/**
 * Static wrappers that build analytics events and hand them to the shared instance returned by
 * Answers.getInstance().
 */
public final class AnalyticsEvents {
	public static void logSearch(String query) {
		Answers.getInstance().logSearch(new SearchEvent().putQuery(query));
	}

	public static void logShare(String contentType, String contentName, String contentId) {
		Answers.getInstance().logShare(new ShareEvent()
				.putContentName(contentName)
				.putContentType(contentType)
				.putContentId(contentId));
	}

	/**
	 * Custom attributes are strings here, so success goes out as "true" or "false"; the event name
	 * is what separates code logins from code requests.
	 */
	public static void logOtpLogin(String method, boolean success) {
		Answers
				.getInstance()
				.logCustom(new CustomEvent("LoginOtp")
						.putCustomAttribute("Method", method)
						.putCustomAttribute("Success", String.valueOf(success)));
	}

	/**
	 * Sign-up and login always report the same fixed method name; only the success flag varies.
	 */
	public static void logSignUp(boolean success) {
		Answers.getInstance().logSignUp(new SignUpEvent().putMethod("Vendor_Account").putSuccess(success));
	}

	public static void logOtpRequest(String method, boolean success) {
		Answers
				.getInstance()
				.logCustom(new CustomEvent("RequestOtp")
						.putCustomAttribute("Method", method)
						.putCustomAttribute("Success", String.valueOf(success)));
	}

	public static void logLogin(boolean success) {
		Answers.getInstance().logLogin(new LoginEvent().putMethod("Vendor_Account").putSuccess(success));
	}

	/**
	 * Page is "Learning" when the flag is set and "Movies" otherwise, so any non-learning caller
	 * counts as movies.
	 */
	public static void logFeaturedClick(String target, boolean isLearningPage) {
		Answers
				.getInstance()
				.logCustom(new CustomEvent("FeaturedClick")
						.putCustomAttribute("Target", target)
						.putCustomAttribute("Page", isLearningPage ? "Learning" : "Movies"));
	}
}
