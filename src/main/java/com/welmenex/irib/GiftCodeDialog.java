/*
 * Dialog that takes a gift code from an EditText and sends it, with the user id and a fixed
 * service id, as an API request whose callback is the dialog itself. Success closes the dialog,
 * and the about link opens a help page in WebActivity.
 */
package com.welmenex.irib;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.welmenex.account.AccountUtils;
import com.welmenex.irib.web.WebActivity;
import com.welmenex.mobiletv.Namaz.R;
import com.welmenex.service.ApiRequest;

import ir.yrajabi.BetterActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class GiftCodeDialog extends DialogFragment
		implements View.OnClickListener, ApiRequest.Callback {

	public static GiftCodeDialog newInstance() {
		GiftCodeDialog f = new GiftCodeDialog();
		// The style is set here, before the fragment is shown, so every instance made through
		// newInstance gets the gray theme.
		f.setStyle(STYLE_NORMAL, R.style.DialogTheme_Gray);
		return f;
	}

	@Override
	public final boolean onError() {
		return false;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_gift_code, container, false);

		rootView.findViewById(R.id.giftcode_submit).setOnClickListener(this);
		rootView.findViewById(R.id.giftcode_about_link).setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onSuccess(JSONObject payload) {
		dismiss();
	}

	/**
	 * Every request id passed in is reported to the user as no internet and counted as handled.
	 */
	@Override
	public boolean isHandled(int requestId) {
		BetterActivity.showMessage(getActivity(), R.string.toast_no_internet, Toast.LENGTH_LONG, BetterActivity.MessageType.ERROR);
		return true;
	}

	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
			case R.id.giftcode_submit:
				String code;
				// getView() is null once the view is gone; the exception is printed and the click
				// does nothing.
				try {
					code = ((EditText) getView().findViewById(R.id.giftcode)).getText().toString();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}

				Map<String, String> params = new HashMap<>();
				params.put("user_id", AccountUtils.getUserId(getActivity()));
				params.put("code", code);
				params.put("service_id", "16");

				// An empty code is still sent; nothing checks it before the request.
				new ApiRequest(getActivity(), params, 7, this)
						.send(BetterActivity.getRequestTag());

				break;

			case R.id.giftcode_about_link:
				WebActivity.start(getActivity(), "http://streamapp.example/web/giftcode.html");
				break;
		}
	}
}
