/*
 * Shows an untitled dialog that gives the version, opens a web page in a browser when the logo is
 * tapped, and in Google Play builds fills or hides the footer text; onCreate sets the style, which
 * has to happen before the dialog is built.
 */
package com.welmenex.irib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.welmenex.mobiletv.Namaz.R;

import ir.yrajabi.BuildFlags;

public final class AboutFragment extends DialogFragment {
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_about, container, false);
		((TextView) rootView.findViewById(R.id.about_version_text))
				.setText(getString(R.string.version_text) + " " + "7.0.6");

		rootView.findViewById(R.id.about_logo_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://www.vendor.example"));
				startActivity(i);
			}
		});

		// In other builds the footer keeps whatever the layout holds; in Google Play builds an
		// empty string hides it.
		if (BuildFlags.isGooglePlay) {
			AppUtils.setTextOrHide(
					(TextView) rootView.findViewById(R.id.about_footer),
					getString(R.string.about_text_in_googleplay));
		}
		return rootView;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.DialogTheme);
	}
}
