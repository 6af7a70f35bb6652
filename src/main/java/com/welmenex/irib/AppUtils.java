/*
 * Gathers static helpers used across screens: Glide request options for images, default
 * shared-preference int access, and text views that hide when empty. It also handles locale work
 * (digit sets, year ranges and the saved app language) and launches the player, sharing, downloads
 * and browser pages. Between calls only the static option objects and the preferences file are
 * shared. applySavedLocale changes only lookups made after it runs.
 */
package com.welmenex.irib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.RequestOptions;
import com.welmenex.irib.player.FullscreenPlayerActivity;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.mobiletv.Namaz.R;
import com.welmenex.utils.InstallationId;

import ir.yrajabi.BetterActivity;
import ir.yrajabi.BuildFlags;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public final class AppUtils {
	public static final String[] pathPrefixes = {"tv/", "rd/", "web/", "provider/"};

	public static RequestOptions fadePlaceholderOptions =
			new RequestOptions().placeholder(R.drawable.image_placeholder);

	public static RequestOptions imageOptions;

	static {
		// Static initializers run in textual order with the field initializers, so imageOptions is
		// set after fadePlaceholderOptions and before profileImageOptions.
		imageOptions = new RequestOptions().placeholder(R.drawable.image_placeholder);
	}

	public static RequestOptions profileImageOptions =
			new RequestOptions().placeholder(R.drawable.profile).circleCrop();

	/**
	 * Day of year in the default time zone: 1 to 365, or 366 in leap years.
	 */
	public static int getDayOfYear() {
		return GregorianCalendar.getInstance().get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Reads the default preferences file; a missing key gives 0.
	 */
	public static int getPrefInt(Context context, String key) {
		return PreferenceManager
				.getDefaultSharedPreferences(context)
				.getInt(key, 0);
	}

	/**
	 * Throws if the id is missing or the view is not a TextView; otherwise the hide rule of
	 * setTextOrHide applies.
	 */
	public static TextView setTextById(View v, int id, CharSequence text) {
		return setTextOrHide((TextView) v.findViewById(id), text);
	}

	/**
	 * Unlike setTextOrHide, this leaves visibility alone, so an empty text still leaves the view
	 * showing.
	 */
	public static TextView setOldPrice(View v, CharSequence text) {
		TextView oldPrice = (TextView) v.findViewById(R.id.product_price_old);
		oldPrice.setText(text);
		return oldPrice;
	}

	/**
	 * Null or zero-length text sets GONE, so the layout closes the gap, and the old text stays in
	 * the hidden view; any text makes the view VISIBLE again.
	 */
	public static TextView setTextOrHide(TextView view, CharSequence text) {
		if (text != null && text.length() > 0) {
			view.setText(text);
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * The app label from App.getAppLabel becomes the provider query value.
	 */
	public static String getFaqUrl(Context context) {
		return String.format("http://streamapp.example/faq.php?provider=%1s&lang=",
				App.getAppLabel(context));
	}

	public static void shareText(Activity activity, String text) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, text);
		// Wrapping the intent in a chooser makes the system ask for a target each time instead of
		// using a default app.
		activity.startActivity(
				Intent.createChooser(i, activity.getString(R.string.intent_chooser_share)));
	}

	public static void setupYearPicker(Context context, NumberPicker picker) {
		Locale appLocale = context.getResources().getConfiguration().locale;
		// Country IR gets the lower range. Both ranges span 100 years, with the start value 20
		// below the top, e.g. 1915 to 2015 starting at 1995.
		if (appLocale.getCountry().equals("IR")) {
			picker.setMinValue(1294);
			picker.setMaxValue(1394);
			picker.setValue(1374);
		} else {
			picker.setMinValue(1915);
			picker.setMaxValue(2015);
			picker.setValue(1995);
		}
	}

	public static void putPrefInt(Context context, String key, int value) {
		// apply() updates memory at once and writes to disk in the background, so getPrefInt sees
		// the value straight away.
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putInt(key, value).apply();
	}

	public static void playStream(Context context, String caption, String streamLink) {
		// Starts the player with no product id and a start time of 0.
		startFullscreenPlayer(context, null, caption, streamLink, 0);
	}

	public static void startFullscreenPlayer(
			Context context, String productId,
			String caption, String streamLink, int startTime) {

		// network check
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when there is no default network. In that case, or when the
		// network is not connected, an error message shows and no player starts.
		boolean connected = networkInfo != null && networkInfo.isConnected();

		if (!connected) {
			BetterActivity.showMessage(context, R.string.toast_no_internet, Toast.LENGTH_SHORT, BetterActivity.MessageType.ERROR);
			return;
		}

		Intent intent = new Intent(context, FullscreenPlayerActivity.class);
		intent.putExtra("caption", caption);
		intent.putExtra("streamLink", streamLink);
		intent.putExtra("productID", productId);
		intent.putExtra("productStartTime", startTime);
		context.startActivity(intent);
	}

	/**
	 * A list inside another scrolling list leaves the scrolling to the outer one.
	 */
	public static void prepareList(RecyclerView list) {
		list.setNestedScrollingEnabled(false);
	}

	public static void setLayoutDirectionLtr(View view) {
		// setLayoutDirection exists from API 17; below that the call is skipped and the view keeps
		// its direction.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		}
	}

	/**
	 * Indexed by digit value, so entry 3 is the local form of '3'.
	 */
	private static final char[] persianDigits = {'۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹'};
	private static final char[] arabicDigits = {'٠', '١', '٢', '٣', '٤', '٥', '٦', '٧', '٨', '٩'};
	private static final String[] rtlLanguages = {"fa", "ar"};

	public static String toLocalDigits(Context context, String text) {
		char[] digits;
		String language = context.getResources().getConfiguration().locale.getLanguage();
		if (language.equals(rtlLanguages[0])) {
			digits = persianDigits;
		} else if (language.equals(rtlLanguages[1])) {
			digits = arabicDigits;
		} else {
			return text;
		}

		StringBuilder out = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			// Only fa and ar reach this loop, and only ASCII 0 to 9 are swapped: in Persian "Ep
			// 12" becomes "Ep ۱۲", and other characters are copied as is.
			if (text.charAt(i) >= '0' && text.charAt(i) <= '9') {
				out.append(digits[text.charAt(i) - '0']);
			} else {
				out.append(text.charAt(i));
			}
		}
		return out.toString();
	}

	@TargetApi(Build.VERSION_CODES.N)
	public static Locale currentLocale() {
		// Reads the system-wide configuration rather than a context's, taking the first entry of
		// the locale list on N and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Resources.getSystem().getConfiguration().getLocales().get(0);
		} else {
			//noinspection deprecation
			return Resources.getSystem().getConfiguration().locale;
		}
	}

	/**
	 * Applies the language that ChooseLangActivity saved ("fa" as Persian of Iran, or "en") to the
	 * configuration of this context and of the app; with none saved the system's stays.
	 */
	@SuppressWarnings("deprecation")
	public static void applySavedLocale(Context context) {
		String language = PreferenceManager.getDefaultSharedPreferences(context).getString("locale", "");
		if (language.equals("")) {
			return;
		}
		Locale locale = language.equals("fa") ? new Locale("fa", "IR") : new Locale(language);
		// Both the given context's resources and the application's are updated, so screen-level
		// and app-level lookups use the same language.
		for (Resources resources : new Resources[]{context.getResources(),
				context.getApplicationContext().getResources()}) {
			// Works on a copy before passing it to updateConfiguration, leaving the current
			// configuration object untouched.
			Configuration config = new Configuration(resources.getConfiguration());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				config.setLocale(locale);
			} else {
				config.locale = locale;
			}
			resources.updateConfiguration(config, resources.getDisplayMetrics());
		}
	}

	public static void openDownloadPage(Context context) {
		openDownloadPage(context, getApkDownloadUrl());
	}

	public static void openDownloadPage(Context context, String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		try {
			context.startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getApkDownloadUrl() {
		// Standalone builds get Namaz.apk and others get Namaz_vendor.apk, under the same path.
		return String.format(
				"http://dl.streamapp.example/providers/%s.apk",
				"Namaz" + (BuildFlags.isStandalone ? "" : "_vendor"));
	}

	/**
	 * Lines are joined with newlines after the footer string; the version text is the same literal
	 * that AboutFragment shows.
	 */
	static String getFeedbackBody(Context context) {
		return
				context.getString(R.string.feedback_email_footer) +
						"\nuid: " + ProfileHelper.getUserId(context) +
						"\nAppVer: " + "7.0.6" +
						"\nOS: " + Build.VERSION.SDK_INT +
						"\nBrand: " + Build.MANUFACTURER + "-" + Build.BRAND +
						"\nModel: " + Build.MODEL;
	}

	public static void shareApk(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			// Shares the installed package file by its file path with a zip type; a missing
			// package or a failed start is printed and ignored.
			ApplicationInfo app = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("application/zip");
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + app.publicSourceDir));
			context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.intent_chooser_share)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized on the class, so concurrent calls run one at a time.
	 */
	public synchronized static String getDeviceId(Context context) {
		return InstallationId.getInstallationId(context);
	}

	public static String getCurrencyName(Context context) {
		return BuildFlags.useStandardCurrency ?
				context.getString(R.string.currency_standard) :
				context.getString(R.string.currency_coins);
	}

	public static Typeface loadAppTypeface(Context context) {
		return TypefaceUtils.load(context.getAssets(), "fonts/irsans.ttf");
	}
}
