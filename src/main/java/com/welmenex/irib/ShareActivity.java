/*
 * Share screen whose two handlers each log a share event and then send either the installed
 * package file or a text holding the app name and the download link.
 */
package com.welmenex.irib;

import android.os.Bundle;
import android.view.View;

import com.welmenex.mobiletv.Namaz.R;

import ir.yrajabi.BetterActivity;

public class ShareActivity extends BetterActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
	}

	public void shareApk(View view) {
		AnalyticsEvents.logShare("APP", "APP_FILE", "0");
		AppUtils.shareApk(this);
	}

	public void shareLink(View view) {
		AnalyticsEvents.logShare("APP", "APP_LINK", "0");
		AppUtils.shareText(this, getString(R.string.share_message_for_provider, "نماز رسانه", AppUtils.getApkDownloadUrl()));
	}
}
