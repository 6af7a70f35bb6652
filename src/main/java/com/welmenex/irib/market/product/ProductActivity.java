/*
 * Shows one product's detail page: header image and name, price, rating, a favorite/download/share
 * menu and a tabbed pager of info, people, related products and reviews. onCreate takes the
 * product id from the intent extras or from an "id" query parameter of the intent URI, which may
 * also ask for the review dialog. loadProduct then sends a details request (id 2) and a ratings
 * request (id 14). onResponse dispatches on these ids: it fills product, wires the watch button,
 * rebuilds the pager and the options menu. Favorite changes (ids 28 and 29) reload the details.
 * onStop cancels requests under this activity's tag and closes any selection dialog.
 */
package com.welmenex.irib.market.product;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.clans.fab.FloatingActionButton;
import com.welmenex.irib.AnalyticsEvents;
import com.welmenex.irib.AppConstants;
import com.welmenex.irib.AppUtils;
import com.welmenex.irib.core.ApiRequest;
import com.welmenex.irib.core.RequestManager;
import com.welmenex.irib.market.FullImageActivity;
import com.welmenex.irib.market.PurchaseLauncher;
import com.welmenex.irib.market.category.CategoryActivity;
import com.welmenex.irib.market.model.Product;
import com.welmenex.irib.market.model.ProductRating;
import com.welmenex.irib.market.model.ProductsParams;
import com.welmenex.irib.market.model.StreamQuality;
import com.welmenex.irib.market.person.PersonListFragment;
import com.welmenex.irib.market.provider.ProviderActivity;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.irib.ui.TabbedActivity;
import com.welmenex.mobiletv.Namaz.R;

import ir.yrajabi.BetterActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductActivity extends TabbedActivity implements View.OnClickListener, ApiRequest.ApiCallback
{
	/**
	 * Null until the first response arrives; until then the options menu stays empty and the watch
	 * button has no click listener.
	 */
	Product product;
	String productName;
	String productThumb;
	int productId;
	/**
	 * Read from the "favorit" field of each details response; it picks the bookmark icon and
	 * whether a menu tap adds or removes the favorite.
	 */
	boolean favorite;
	
	/**
	 * Holds the latest selection dialog, so its item listeners and onStop can dismiss it.
	 */
	AlertDialog dialog;
	FloatingActionButton watchFab;
	TextView toolbarTitle;
	ImageView smallImage;
	/**
	 * Kept so the next details response can remove the previous listener before adding its own.
	 */
	AppBarLayout.OnOffsetChangedListener offsetListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product);
		
		// The name and thumbnail passed in are shown at once, before the details request returns.
		setTitle("");
		productName = "";
		productThumb = "";
		
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			productId = extras.getInt("productID");
			productName = extras.getString("productName");
			productThumb = extras.getString("productThumbImage");
		}
		
		// An id in the URI overrides the extras; a missing or non-numeric id makes Integer.valueOf
		// throw NumberFormatException, which sets it to 0.
		Uri intentUri = getIntent().getData();
		if (intentUri != null)
		{
			String idString = intentUri.getQueryParameter("id");
			try
			{
				productId = Integer.valueOf(idString);
			}
			catch (NumberFormatException e)
			{
				productId = 0;
			}
			
			String reviewParam = intentUri.getQueryParameter("review");
			// Only the exact value "1" opens the review dialog, with the product id already worked
			// out above.
			if (reviewParam != null && reviewParam.equals("1"))
			{
				showReviewDialog();
			}
		}
		
		showHeader(productName, productThumb);
		loadProduct(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// While product is null the menu stays empty; invalidateOptionsMenu in onResponse rebuilds
		// it after the details arrive.
		if (product != null)
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.product, menu);
	
			MenuItem fav_item = menu.findItem(R.id.action_favorite_product);
			if (favorite) fav_item.setIcon(R.drawable.ic_action_bookmark_filled);
			else fav_item.setIcon(R.drawable.ic_action_bookmark_empty);
	
			MenuItem dl_item = menu.findItem(R.id.action_download_product);
			dl_item.setVisible(product.isDownloadable());
			if (product.isDownloadable())
			{
				// Posted to run after this method returns, once the menu is in place, so
				// findViewById can find the download action's view.
				new Handler().post(new Runnable()
				{					
					@Override
					public void run()
					{
						if (product.isFree())
						{
							// The last flag is true only when the id leaves remainder 1 modulo 3,
							// e.g. id 7. The watch button uses remainder 0 and the rating bar
							// remainder 2, so each product has this flag true for at most one of
							// the three showcases.
							showShowcase(ProductActivity.this, findViewById(R.id.action_download_product), R.string.showcase_product_download_free, "download_free", productId % 3 == 1);
						}
						else
						{
							showShowcase(ProductActivity.this, findViewById(R.id.action_download_product), R.string.showcase_product_download_purchased, "download_purchased", productId % 3 == 1);
						}
					}
				});
			}
		}
		
		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.action_favorite_product:
				boolean mark_as_favorite = !favorite;
				// Without login, the profile screen is started with request code 100;
				// onActivityResult recreates the activity when it returns result 1.
				if (!ProfileHelper.isLoggedIn(this))
				{
					ProfileHelper.startProfileActivity(this, ProfileHelper.LoginReason.FAVORITE_PRODUCT, 100);
					return true;
				}
				Map<String, String> post_params = new HashMap<String, String>();
				post_params.put("product", String.valueOf(productId));
				// Request id 28 adds the favorite and 29 removes it; both are answered in
				// onResponse by reloading the details.
				new ApiRequest(this, ProfileHelper.addAuthParams(this, post_params), mark_as_favorite ? 28 : 29, this, false).execute(BetterActivity.getRequestTag(), false, 10);
				return true;

			case R.id.action_download_product:
				if (product.isDownloadable())
				{
					// Paid products whose buy type is not "product" go to purchase instead of the
					// download list; the break then falls through to super.onOptionsItemSelected.
					if (!product.isFree() && !product.buyType.equals("product"))
					{
						PurchaseLauncher.startPurchase(this, productId);
						break;
					}
					
					showSelectionDialog(product.downloads, R.string.product_dl_quality_select,
							new AdapterView.OnItemClickListener()
							{
								@Override
								public void onItemClick(AdapterView<?> parent, View item, int position, long id)
								{
									// The position indexes product.downloads, the same list given
									// to the dialog's adapter.
									AppUtils.openDownloadPage(ProductActivity.this, product.downloads.get(position).url);
									dialog.dismiss();
								}
							});
				}
				break;
			case R.id.action_share_product:
				// The share text is the formatted name and subtitle, then the product page address
				// with the id appended, then the description with its HTML converted to text by
				// Html.fromHtml.
				String text = getString(R.string.product_share_text, product.name, product.subtitle);
				text += "http://media-portal.example/product/?id=" + product.id;
				text += "\n\n" + Html.fromHtml(product.description);
				
				AppUtils.shareText(this, text);
				AnalyticsEvents.logShare("PRODUCT", product.name, "product/" + product.id);
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			case 100:
				// Result 1 from the login screen recreates the page so every request is sent again
				// after login.
				if (resultCode == 1) recreate();
				break;
			case 101:
				// Request code 101 reloads the details without the loader.
				loadProduct(false);
				break;
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Cancels every pending request under this activity's tag, then closes a selection dialog
		// that is still showing.
		RequestManager.cancelAll(this, BetterActivity.getRequestTag());
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
	}

	private void showHeader(String name, String url)
	{
		AppUtils.setTextOrHide((TextView) findViewById(R.id.product_name), name);
		// toolbarTitle is null until the first details response finds it in the app bar.
		if (toolbarTitle != null) toolbarTitle.setText(name);
		
		smallImage = (ImageView) findViewById(R.id.product_image_small);
		smallImage.setOnClickListener(this);
		try
		{
			// A failing image load is printed and ignored; the small image keeps the transparent
			// placeholder.
			Glide.with(this).load(url).apply(new RequestOptions().placeholder(R.color.transparent).fitCenter()).into(smallImage);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void loadProduct(boolean showLoader)
	{
		// The watch button is cleared and set spinning until the details response wires it again
		// or a failure turns it into a retry button.
		watchFab = (FloatingActionButton) findViewById(R.id.product_watch_fab);
		watchFab.setImageDrawable(null);
		watchFab.setOnClickListener(null);
		watchFab.setIndeterminate(true);

		Map<String, String> post_params = new HashMap<String, String>();
		post_params.put("product", String.valueOf(productId));

		// Only the details request gets auth params; the ratings request that follows reuses the
		// same map.
		new ApiRequest(this, ProfileHelper.addAuthParams(this, post_params), 2, this, false).execute(BetterActivity.getRequestTag(), showLoader, 10);
		
		// Load product ratings
		new ApiRequest(this, post_params, 14, this, false).execute(BetterActivity.getRequestTag(), true, 360);
	}
	
	private void showRetryButton()
	{
		watchFab.setIndeterminate(false);
		watchFab.setImageResource(R.drawable.ic_refresh);
		// The retry button calls loadProduct(true) again, which resets the button to spinning.
		watchFab.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
		    	loadProduct(true);
		    }
		});
	}
	
	private void showSelectionDialog(List<StreamQuality> list, int title, AdapterView.OnItemClickListener listener)
	{
		View content_view = getLayoutInflater().inflate(R.layout.base_list, null);
		ListView list_view = (ListView) content_view.findViewById(R.id.base_list);
		TextView list_title = (TextView) content_view.findViewById(R.id.list_title);

		StreamQualityAdapter adapter = new StreamQualityAdapter(this, list);
		list_view.setAdapter(adapter);
		list_view.setOnItemClickListener(listener);
		list_title.setText(title);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
		builder.setView(content_view);
		// Each call replaces the dialog field, so only the newest dialog can be dismissed by the
		// listeners and onStop.
		dialog = builder.create();
		dialog.show();
	}

	private void showReviewDialog()
	{
		ReviewDialogFragment fragment = ReviewDialogFragment.newInstance();
		Bundle arguments = new Bundle();
		arguments.putInt("productID", productId);
		fragment.setArguments(arguments);
		fragment.show(getSupportFragmentManager(), "reviewDialog");
	}
	
	private void showRatings(ProductRating rating)
	{
		RatingBar rbar = (RatingBar) findViewById(R.id.product_overall_rating);
		rbar.setRating(rating.average);
		rbar.setVisibility(View.VISIBLE);
		
		// The count is shown in local digits.
		String count = AppUtils.toLocalDigits(this, String.valueOf(rating.count));
		AppUtils.setTextOrHide((TextView) findViewById(R.id.product_rating_count), count);
		rbar.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Touches are always consumed, so the bar never changes its rating directly;
				// lifting the finger opens the review dialog.
				if (event.getAction() == MotionEvent.ACTION_UP)
					showReviewDialog();
				return true;
			}
		});
		
		boolean notRated = rating.count == 0;
		
		//Showcase
		if (notRated && productId % 3 == 2)
		{
			showShowcase(this, rbar, R.string.showcase_product_rate, "product_rate", true);
		}
	}

	@Override
	public void onResponse(int requestId, JSONObject response)
	{
		// Created on whatever response comes first, so a ratings response arriving before the
		// details also creates a product that holds only its id.
		if (product == null) product = new Product(productId);
		
		switch (requestId)
		{
		// Product details
		case 2:
			try
			{
				// A missing "product" object throws here, which skips favorite, buy type and
				// channel fields; the rest of this case still runs with the product as it was.
				JSONObject pjson = response.getJSONObject("product");
				product.loadFromJson(this, pjson);
				
				favorite = response.optBoolean("favorit");
				product.buyType = response.optString("buy_type");
				product.fullChannel = response.optBoolean("fullChannel");
				// True only when "chPr" is a non-empty array.
				product.hasChannelProducts = response.optJSONArray("chPr") != null && response.optJSONArray("chPr").length() > 0;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			View content = getWindow().getDecorView().getRootView();
			// Stops before touching any views if there is no root view.
			if (content == null) return;
			
			watchFab.setIndeterminate(false);
			
            AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
            if (appBarLayout != null)
            {
                toolbarTitle = (TextView) appBarLayout.findViewById(R.id.toolbar_product_name);

                // The title fades in over the lower half of the scroll range. For example, with a
                // range of 400 the threshold is 200; an offset of -300 gives |200 - 300| / 400 =
                // 0.25, an alpha of 0.5, and -400 gives an alpha of 1.
                // The listener of an earlier response is replaced.
                final int thresh = appBarLayout.getTotalScrollRange() / 2;
                appBarLayout.removeOnOffsetChangedListener(offsetListener);
                appBarLayout.addOnOffsetChangedListener(offsetListener = new AppBarLayout.OnOffsetChangedListener()
                {
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
                    {
                        if (verticalOffset > -thresh)
                        {
                            toolbarTitle.setAlpha(0);
                        }
                        else
                        {
                            float offset = Math.abs(thresh + verticalOffset);
                            float percent = offset / appBarLayout.getTotalScrollRange();
                            toolbarTitle.setAlpha(percent * 2);
                        }
                    }
                });
            }

			showHeader(product.name, product.thumbUrl);
			
			// The category text opens CategoryActivity through onClick; its listener is set only
			// here, after product is filled.
			TextView cat_tv = AppUtils.setTextById(content, R.id.product_category, product.categoryName);
			cat_tv.setOnClickListener(this);
			
			String views_text = getString(R.string.product_visits_count) + " ";
			// "%,d" with Locale.US groups thousands with commas, e.g. 12345 becomes "12,345",
			// before the digits are localized.
			views_text += AppUtils.toLocalDigits(this, String.format(Locale.US, "%,d", product.visits));
			AppUtils.setTextById(content, R.id.product_visits, views_text);
			
			TextView price_tv = (TextView) content.findViewById(R.id.product_price);
			// A purchased product whose buy type is neither "product" nor "channel" leaves the
			// price text unchanged.
			if (product.isFree())
				price_tv.setText(R.string.product_price_free);
			else if (product.purchased)
			{
				if (product.buyType.equals("product"))
					price_tv.setText(R.string.product_status_purchased);
				else if (product.buyType.equals("channel"))
					price_tv.setText(R.string.product_status_subscribed);
			}
			else
			{
				// No old price, i.e. 0 or less, gives an empty string; the strike-through flag is
				// added to the price view's own paint flags.
				String old_price = product.oldPrice > 0 ? AppUtils.toLocalDigits(this, String.format(Locale.US, "%,d", product.oldPrice)) : "";
				AppUtils.setOldPrice(content, old_price).setPaintFlags(price_tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				price_tv.setText(product.priceText);
				price_tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.coins, 0, 0, 0);
			}

			// The click listener is set only here, so onClick can read product without a null
			// check.
			watchFab.setOnClickListener(this);
			showShowcase(this, watchFab, R.string.showcase_product_play_btn, "watch_fab", productId % 3 == 0);
			
			if (product.isFree() || product.purchased)
			{
				watchFab.setLabelText(getString(R.string.product_watch_btn));
				watchFab.setImageResource(R.drawable.ic_play_arrow_white_48dp);
			}
			else
			{
				watchFab.setLabelText(getString(R.string.product_purchase_btn));
				watchFab.setImageResource(R.drawable.ic_buy);
			}
			
			// The pager is rebuilt on every details response, including the reloads after favorite
			// changes.
			setPagerAdapter(new ProductPagerAdapter(getSupportFragmentManager()));
			
			if (product.isPack)
			{
				// Packs open on tab 2, whose product list is filtered by the pack id.
				viewPager.setCurrentItem(2);
			}
			
			// Reload menu
			invalidateOptionsMenu();
			break;
		// Product ratings
		case 14:
			// If "rates" is missing or bad, the default ProductRating is shown.
			ProductRating rating = new ProductRating();
			try
			{
				JSONObject rates = response.getJSONObject("rates");
				rating.loadFromJson(rates);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			showRatings(rating);
			break;
		// Favorite added or removed
		case 28:
		case 29:
			// Both favorite results reload the details without the loader, which refreshes
			// favorite and the bookmark icon.
			loadProduct(false);
			break;
		}
	}

	@Override
	public boolean onRequestFailed(int requestId, boolean usedDiskCache)
	{
		switch (requestId)
		{
		// A failed details request shows the retry button, and a failed ratings request without a
		// disk cache shows an empty rating; false is returned for every request.
		case 2:
			showRetryButton();
			break;
		case 14:
			if (!usedDiskCache) showRatings(new ProductRating());
			break;
		}
		
		return false;
	}

	@Override
	public boolean onConnectionError(int requestId)
	{
		switch (requestId)
		{
		// Only the details request reacts to a connection error; other ids are ignored.
		case 2:
			showRetryButton();
			break;
		}
		
		return false;
	}
	
	private void playItem(StreamQuality quality)
	{
		// Playback always starts at position 0 with the chosen quality's URL.
		AppUtils.startFullscreenPlayer(this,
				String.valueOf(product.id), product.name, quality.url, 0);		
	}


	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.product_image_small:
			if (product != null)
			{
				Intent intent = new Intent(this, FullImageActivity.class);
				intent.putExtra("url", product.imageUrl);
				intent.putExtra("caption", product.name);
				
				android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(
						this, smallImage, getString(R.string.transition_product_thumb_image));
				android.support.v4.app.ActivityCompat.startActivity(this, intent, options.toBundle());
			}
			break;
		case R.id.product_watch_fab:
			// Paid products need a login (request code 100) and then a purchase; free or purchased
			// ones go on to play.
			if (!product.isFree())
			{
				if (!ProfileHelper.isLoggedIn(this))
				{
					ProfileHelper.startProfileActivity(this, ProfileHelper.LoginReason.WATCH_PRODUCT, 100);
					break;
				}
				if (!product.purchased)
				{
					PurchaseLauncher.startPurchase(this, productId);
					break;
				}
			}
			// Packs show a guide dialog instead of playing; one stream plays at once, and more
			// streams open a quality list.
			if (product.isPack)
				showConfirmDialog(this, 0, R.string.product_pack_guide, 0, R.string.dialog_ok, 0, (DialogInterface.OnClickListener) null, null, true);
			else if (product.streams.size() == 1)
				playItem(product.streams.get(0));
			else
				showSelectionDialog(product.streams, R.string.quality_select_info, new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View item, int position, long id)
					{
						dialog.dismiss();
						StreamQuality quality = (StreamQuality) parent.getItemAtPosition(position);
						playItem(quality);
					}
				});
			break;
		case R.id.product_category:
			Intent intent = new Intent(this, CategoryActivity.class);
			intent.putExtra("catID", product.categoryId);
			startActivity(intent);
			break;
		case R.id.product_provider:
			Intent providerIntent = new Intent(this, ProviderActivity.class);
			providerIntent.putExtra("providerID", product.providerId);
			providerIntent.putExtra("providerRef", "ProductPage");
			startActivity(providerIntent);
			break;
		}
	}
	
	
	/**
	 * Product Tab Page Adapter
	 */
	public final class ProductPagerAdapter extends FragmentPagerAdapter
	{
		public ProductPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}
		
		@Override
		public int getCount()
		{
			// The tab count always follows productSectionTitles, and pack titles are read at the
			// same positions.
			return AppConstants.productSectionTitles.length;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return product.isPack ?
					getString(AppConstants.productPackSectionTitles[position]) :
					getString(AppConstants.productSectionTitles[position]);
		}
		
		@Override
		public android.support.v4.app.Fragment getItem(int position)
		{
			// Tab 1 lists people, 2 related products, 3 reviews, and every other position, in
			// practice 0, shows the info page.
			android.support.v4.app.Fragment fragment = null;
			Bundle arguments = new Bundle();
			
			switch (position)
			{
			case 1:
				fragment = new PersonListFragment();
				arguments.putInt("productID", productId);
				break;
			case 2:
				fragment = new ProductsFragment();
				ProductsParams params = new ProductsParams();
				
				// A pack lists its own products; otherwise the first genre is used, and if reading
				// it throws, e.g. on an empty genre list, the category is used instead.
				if (product.isPack)
					params.packId = String.valueOf(product.id);
				else
					try
					{
						params.genreId = product.genres.get(0).id;
					}
					catch (Exception e)
					{
						params.categoryId = product.categoryId;
					}
				
				arguments.putParcelable("productsParams", params);
				break;
			case 3:
				fragment = new ProductReviewsFragment();
				arguments.putInt("productID", productId);
				break;
			default:
				fragment = new ProductInfoFragment();
				arguments.putString("productName", product.name);
				arguments.putString("productTeaser", product.teaser);
				// A duration of 0 or less shows "-", and a year shorter than four characters, e.g.
				// "98", also shows "-".
				arguments.putString("productLength", product.duration > 0 ? String.valueOf(product.duration) : "-");
				arguments.putString("productYear", product.year.length() >= 4 ? product.year : "-");
				arguments.putString("productDesc", product.description);
				arguments.putParcelableArrayList("productGenres", product.genres);
				arguments.putParcelableArrayList("productTags", product.tags);
				break;
			}

			fragment.setArguments(arguments);
			return fragment;
		}
	}


}
