/*
 * Lets the user pick an installed app market in which to rate the app. onCreate checks each
 * package in MarketLauncher.marketPackages and keeps the installed ones in two parallel lists.
 * With none found it opens the Play Store page, with one it launches that market directly, and
 * with two or more it lists them; tapping a row launches the chosen market.
 */
package com.welmenex.irib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welmenex.mobiletv.Namaz.R;
import com.welmenex.utils.MarketLauncher;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;

public class RateActivity extends BetterActivity implements AdapterView.OnItemClickListener {

	/**
	 * Same length and order as marketIndexes; each name belongs to the market whose index is
	 * stored at the same position.
	 */
	private ArrayList<String> marketNames;
	private ArrayList<Integer> marketIndexes;

	private boolean isInstalled(String packageName) {
		try {
			getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rate);

		marketNames = new ArrayList<>();
		marketIndexes = new ArrayList<>();
		// i rises for every package, installed or not, so each stored index still points into
		// MarketLauncher's arrays. With packages 0 and 2 installed, the lists hold names 0 and 2
		// and indexes [0, 2], and tapping row 1 launches market 2.
		int i = 0;
		for (String packageName : MarketLauncher.marketPackages) {
			if (isInstalled(packageName)) {
				marketNames.add(getString(MarketLauncher.marketNames[i]));
				marketIndexes.add(i);
			}
			i++;
		}

		if (marketIndexes.size() < 2) {
			if (marketIndexes.isEmpty()) {
				MarketLauncher.openPlayStorePage(this);
			} else {
				MarketLauncher.launchMarket(this, marketIndexes.get(0));
				showMessage(R.string.toast_please_wait, BetterActivity.MessageType.INFO);
			}
			// Both short cases finish at once, so the list screen is only shown when there are two
			// or more markets.
			finish();
		} else {
			MarketAdapter adapter = new MarketAdapter(this);
			ListView listView = (ListView) findViewById(R.id.rate_markets_list);
			listView.setOnItemClickListener(this);
			listView.setAdapter(adapter);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MarketLauncher.launchMarket(this, marketIndexes.get(position));
		showMessage(R.string.toast_please_wait, BetterActivity.MessageType.INFO);
	}

	public final class MarketAdapter extends ArrayAdapter<String> {
		public MarketAdapter(Context context) {
			super(context, R.layout.markets_row, R.id.market_name, marketNames);
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);

			((TextView) row.findViewById(R.id.market_name)).setText(marketNames.get(position));

			ImageView logo = (ImageView) row.findViewById(R.id.market_logo);
			Drawable logoDrawable = null;
			try {
				// If a package has been removed since onCreate, the icon stays null and the logo
				// is cleared.
				logoDrawable = getPackageManager().getApplicationIcon(
						MarketLauncher.marketPackages[marketIndexes.get(position)]);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			logo.setImageDrawable(logoDrawable);

			return row;
		}
	}
}
