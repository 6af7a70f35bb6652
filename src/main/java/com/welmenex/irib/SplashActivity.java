/*
 * Starting screen that routes the user. Without a Persian system language and with no saved
 * locale, it opens ChooseLangActivity. Otherwise it shows the splash and, one second later,
 * fetches the profile with the device id and auth params. A profile response is saved and leads to
 * ProviderActivity, a login-required answer leads to ProfileActivity, and a failure shows an error
 * with a retry button that fetches again.
 */
package com.welmenex.irib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.welmenex.irib.core.ProfileFetcher;
import com.welmenex.irib.market.provider.ProviderActivity;
import com.welmenex.irib.profile.ProfileActivity;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.mobiletv.Namaz.R;

import ir.yrajabi.BetterActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SplashActivity extends BetterActivity
		implements View.OnClickListener, ProfileFetcher.Listener {

	private Handler handler = new Handler();
	/**
	 * Set once the screen has moved on, so a failure reported later no longer shows the error
	 * views.
	 */
	private boolean navigated;
	private Runnable loadRunnable = new Runnable() {
		@Override
		public final void run() {
			loadProfile();
		}
	};

	private void loadProfile() {
		String deviceId = AppUtils.getDeviceId(this);
		Map<String, String> params = new HashMap<>();
		params.put("device", deviceId);
		// addAuthParams returns the map to use, so its result replaces params.
		params = ProfileHelper.addAuthParams(this, params);

		new ProfileFetcher(this, params, this).send("ProfileUtils");
		showProgress();
	}

	private void showError() {
		findViewById(R.id.splash_error).setVisibility(View.VISIBLE);
		findViewById(R.id.splash_retry_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.splash_progress).setVisibility(View.INVISIBLE);
	}

	private void showProgress() {
		findViewById(R.id.splash_error).setVisibility(View.INVISIBLE);
		findViewById(R.id.splash_retry_btn).setVisibility(View.INVISIBLE);
		findViewById(R.id.splash_progress).setVisibility(View.VISIBLE);
	}

	@Override
	public final void onResponse(int requestId, JSONObject response) {
		ProfileHelper.saveUser(this, response);

		startActivity(new Intent(this, ProviderActivity.class));
		finish();
		navigated = true;
	}

	@Override
	public final boolean onLoadFailed(int requestId) {
		if (!navigated) {
			showError();
			return true;
		}
		return false;
	}

	@Override
	public final void onLoginRequired(int requestId) {
		startActivity(new Intent(this, ProfileActivity.class));
		finish();
		navigated = true;
	}

	@Override
	public final boolean shouldRetry() {
		showError();
		return true;
	}

	@Override
	public void onClick(View v) {
		// Called by the retry button; the progress view shows again before the new fetch.
		showProgress();
		loadProfile();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A Persian system language skips the chooser even with no saved locale; any other
		// language also skips it once a locale is saved.
		if (!AppUtils.currentLocale().getLanguage().equals("fa") &&
				prefs.getString("locale", "").equals("")) {
			startActivity(new Intent(this, ChooseLangActivity.class));
			finish();
		} else {
			setContentView(R.layout.activity_splash);
			// The fetch starts 1000 ms later, on the handler created with this activity.
			handler.postDelayed(loadRunnable, 1000);

			findViewById(R.id.splash_retry_btn).setOnClickListener(this);
			((ImageView) findViewById(R.id.splash_image)).startAnimation(
					AnimationUtils.loadAnimation(this, R.anim.fall_appear_from_top));
			navigated = false;
		}
	}

	@Override
	protected void onDestroy() {
		// A splash left before the delayed load loads nothing.
		handler.removeCallbacks(loadRunnable);
		super.onDestroy();
	}
}
