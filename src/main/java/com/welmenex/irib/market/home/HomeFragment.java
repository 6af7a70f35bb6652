package com.welmenex.irib.market.home;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmenex.irib.AnalyticsEvents;
import com.welmenex.irib.AppConstants;
import com.welmenex.irib.core.ApiRequest;
import com.welmenex.irib.core.FragmentUtils;
import com.welmenex.irib.core.LoadingStateListener;
import com.welmenex.irib.market.category.CategoriesActivity;
import com.welmenex.irib.market.model.HomeSection;
import com.welmenex.irib.market.model.HomeSlide;
import com.welmenex.irib.market.model.ProductSummary;
import com.welmenex.irib.market.model.ProductsParams;
import com.welmenex.irib.market.product.ProductActivity;
import com.welmenex.irib.market.product.ProductAdapter;
import com.welmenex.irib.market.product.ProductsListActivity;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.irib.ui.BaseFragment;
import com.welmenex.irib.web.WebActivity;
import com.welmenex.mobiletv.Namaz.R;

import ir.yrajabi.BuildFlags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * صفحه‌ی خانه‌ی فروشگاه را نمایش می‌دهد.
 *
 */
public class HomeFragment extends BaseFragment implements
		LoadingStateListener,
		ApiRequest.ApiCallback,
		HomeAdapter.HomeListener,
		SlidePagerAdapter.SlideClickListener,
		ProductAdapter.ProductListener {

	// بخش‌های صفحه
	List<HomeSection> sections;
	List<HomeSlide> slides;
	/**
	 * Used until a home response supplies its own slide time.
	 */
	private int slideDelay = 4000;
	// RecyclerView برای نمایش فهرست محصولات

	RecyclerView recyclerView;
	private int lastWidth;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
		// با RecyclerView
		View customView = inflater.inflate(R.layout.fragment_list_recycler_noad, container, false);
		recyclerView = (RecyclerView) customView.findViewById( R.id.base_list);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

		initBaseViews(customView);

		if (!ProfileHelper.isHighLevel(getContext())) {
			applyLowLevelProfile();
		}
		loadContent();

		return customView;
	}

	// <editor-fold desc="Content">

	/**
	 * بارگذاری محتواهای مورد نظر
	 */
	private void loadContent() {
		// The lists are created once and kept. onResponse clears and refills these same
		// instances, which are the ones handed to HomeAdapter.
		if (slides == null) {
			slides = new ArrayList<>();
		}
		if (sections == null) {
			sections = new ArrayList<>();
		}
		// When sections already exist, for example after the view is recreated, the adapter is
		// rebuilt from them without a new request.
		if (sections.size() > 0) {
			setupAdapter(slideDelay);
		} else {
			loadHome(true);
		}
	}

	/**
	 * باز کردن یک مسیر
	 *
	 * @param route مسیر
	 */
	private void openLink(String route) {

		Intent intent = new Intent();
		// Internal web URLs open in WebActivity. Others go through ACTION_VIEW, and app URLs are
		// limited to this package so no other app handles them.
		if (AppConstants.isMobileTvWebUrl(route)) {
			intent.setClass( getContext(), WebActivity.class);
			intent.putExtra("url", route);
		} else {
			intent  = new Intent(Intent.ACTION_VIEW);
			intent.setData( Uri.parse(route));
			if (AppConstants.isMobileTvUrl(route)) intent.setPackage(getActivity().getPackageName());
		}
		try {
			// When no activity can handle the intent, the click is only logged.
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * تهیه و اعمال سازنده برای RecyclerView
	 */
	private void setupAdapter(int sliderDelay) {
		// ایجاد سازنده
		HomeAdapter adapter = new HomeAdapter(getActivity(), sections, slides, sliderDelay, recyclerView.getWidth() > 0 ? (lastWidth = recyclerView.getWidth()) : lastWidth, !(this instanceof LearningListFragment || BuildFlags.hideGenres), this, this, this);
		recyclerView.setAdapter(adapter);
	}

	// </editor-fold>

	// <editor-fold desc="Callbacks">

	@Override
	protected final void onRefreshRequested() {
		loadHome(false);
	}

	/**
	 * بارگذاری دوباره‌ی محتوا
	 */
	@Override
	public final void onRetry() {
		// The status view is removed first so retrying shows content or progress instead of the
		// old error.
		FragmentUtils.removeStatusFragment(getChildFragmentManager());
		loadContent();
	}

	/**
	 * دریافت پاسخ وب‌سرویس مربوط به خانه
	 *
	 * @param response پاسخ وب‌سرویس
	 */
	@Override
	public final void onResponse(int requestId, JSONObject response) {
		hideLoading();
		if (isAdded()) {
			try {
				// A missing "slides" or "sections" array throws and is caught below: the adapter is
				// rebuilt without sections and the empty state, whose retry asks again, is shown.
				slides.clear();
				JSONArray slidesJson = response.getJSONArray("slides");
				for (int i = 0; i < slidesJson.length(); i++) {
					JSONObject slideO = slidesJson.getJSONObject(i);
					HomeSlide slide = new HomeSlide();
					slide.link = slideO.optString("link");
					try {
						// optString returns an empty string for a missing key, which parseColor
						// rejects, so the colour falls back to transparent.
						slide.bgColor = Color.parseColor(slideO.optString("bgcolor"));
					} catch (Exception ignore) {
						slide.bgColor = Color.TRANSPARENT;
					}
					slide.background = slideO.optString("bg");
					slides.add(slide);
				}

				// Slide order is random on every load.
				Collections.shuffle(slides);

				sections.clear();
				JSONArray sectionsA = response.getJSONArray("sections");
				for (int i = 0; i < sectionsA.length(); i++) {
					JSONObject sectionO = sectionsA.getJSONObject(i);
					// A section's id is its index in the response. HomeAdapter caches product
					// adapters by this id.
					HomeSection section = new HomeSection(String.valueOf(i));
					section.title = sectionO.optString("title");
					section.link = sectionO.optString("link");
					try {
						// Transparent equals 0, which HomeAdapter reads as no title colour and
						// replaces with the default.
						section.titleColor = Color.parseColor(sectionO.optString("titlecolor"));
					} catch (Exception ignore) {
						section.titleColor = Color.TRANSPARENT;
					}
					try {
						section.bgColor = Color.parseColor(sectionO.optString("bgcolor"));
					} catch (Exception ignore) {
						section.bgColor = Color.TRANSPARENT;
					}
					section.background = sectionO.optString("bg");
					JSONArray list = sectionO.optJSONArray("list");
					if (list != null) {
						List<ProductSummary> products = new ArrayList<>();
						// یک تولید کننده‌ی عدد تصادفی
						Random rnd = new Random();
						ProductSummary product;
						for (int k = 0; k < list.length(); k++) {
							product = new ProductSummary();
							JSONObject productO = list.optJSONObject(k);
							// Entries that are not JSON objects are skipped.
							if (productO != null) {
								product.parse( productO);
								product.placeholderColor = AppConstants.materialColors[rnd.nextInt(AppConstants.materialColors.length)];
								products.add(product);
							}
						}
						section.products = products;
					}
					sections.add(section);
				}

				// Without a "slidetime" the slides keep the default time.
				slideDelay = response.optInt("slidetime", 4000);
				setupAdapter(slideDelay);
			} catch (Exception e) {
				e.printStackTrace();
				sections.clear();
				setupAdapter(slideDelay);
				onRequestFailed(requestId, true);
			}
		}


	}

	// </editor-fold>

	// <editor-fold desc="Loading">

	/**
	 * بارگذاری محتوای مربوط به خانه
	 *
	 */
	public void loadHome(boolean progress) {
		showLoading();
		Map<String, String> params = new HashMap<>();
		params.put("scheme", "streamhub");
		new ApiRequest(getActivity(), ProfileHelper.addAuthParams(getActivity(), params), 3, this, false).execute(getActivity().getClass().getName(), progress, 10);
	}

	// </editor-fold>

	// <editor-fold desc="Events">

	/**
	 * نمایش وضعیت در ظرف فهرست
	 *
	 * @param show وضعیتی که باید انجام شود
	 */
	@Override
	public final boolean onRequestFailed(int id, boolean show) {
		boolean result = false;
		hideLoading();
		if (show) {
			FragmentUtils.showStatusFragment(getChildFragmentManager(), this, R.id.list_container, false);
			result = true;
		}
		return result;
	}

	@Override
	public final boolean onConnectionError(int requestId) {
		hideLoading();
		FragmentUtils.showStatusFragment(getChildFragmentManager(), this, R.id.list_container, true);
		return true;
	}

	/**
	 * زمانی که روی دکمه‌ی "دسته‌ها" کلیک می‌شود.
	 */
	@Override
	public final void onCategoriesClick() {
		Intent intent = new Intent(getActivity(), CategoriesActivity.class);
		intent.putExtra("catsLearning", (this instanceof LearningListFragment));
		startActivity(intent);
		AnalyticsEvents.logFeaturedClick("CatsButton", (this instanceof LearningListFragment));
	}

	/**
	 * هنگام کلیک روی اسلاید
	 */
	@Override
	public final void onSlideClick(String route) {
		openLink(route);
		AnalyticsEvents.logFeaturedClick("Slide", (this instanceof LearningListFragment));
	}

	/**
	 * هنگام کلیک روی ژانرها
	 */
	@Override
	public final void onGenresClick() {
		GenresListFragment fragment = GenresListFragment.newInstance();
		fragment.show(getFragmentManager(), "genresDialog");
		AnalyticsEvents.logFeaturedClick("GenresButton", (this instanceof LearningListFragment));
	}

	/**
	 * زمانی که روی دکمه‌ی "جدید" کلیک می‌شود.
	 */
	@Override
	public final void onRecentClick() {
		Intent intent = new Intent(getActivity(), ProductsListActivity.class);
		ProductsParams params = new ProductsParams();
		params.sort = "newest";
		if (this instanceof LearningListFragment) {
			// Learning lists filter by learningCategory, other lists by category.
			params.learningCategory = "8";
		} else {
			params.category = "8";
		}
		intent.putExtra("productsParams", params);
		intent.putExtra("caption", getString(R.string.market_home_recent_btn));
		startActivity(intent);
		AnalyticsEvents.logFeaturedClick("RecentButton", (this instanceof LearningListFragment));
	}

	/**
	 * زمانی که روی یک زبانه کلیک می‌شود.
	 *
	 * @param categoryPosition زبانه مورد نظر که روی آن کلیک شده.
	 */
	@Override
	public final void onSectionClick(int categoryPosition) {
		// categoryPosition is already offset by HomeAdapter, so it indexes sections directly.
		openLink( sections.get(categoryPosition).link);
		AnalyticsEvents.logFeaturedClick("Block", (this instanceof LearningListFragment));
	}

	/**
	 * زمانی که روی یک محصول کلیک می‌شود.
	 *
	 * @param holder آیتم نمای مربوط به محصول که انتخاب شده
	 * @param productId شناسه‌ی عددی محصول
	 * @param productName نام محصول انتخاب شده
	 * @param productImage نشانی تصویر بندانگشتی محصول
	 */
	@Override
	public final void openProduct(View holder, int productId, String productName, String productImage) {

		Intent intent = new Intent(this.getActivity(), ProductActivity.class);
		intent.putExtra("productID", productId);
		intent.putExtra("productName", productName);
		intent.putExtra("productThumbImage", productImage);

		// The clicked product view is the shared element. ProductActivity has to use the same
		// transition name for the animation to connect.
		android.support.v4.app.ActivityOptionsCompat activityOptions =
				android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
						holder,
						getString(R.string.transition_product_thumb_image));

		android.support.v4.app.ActivityCompat.startActivity(getActivity(), intent, activityOptions.toBundle());
		AnalyticsEvents.logFeaturedClick("Product", (this instanceof LearningListFragment));
	}

	// </editor-fold>

}
