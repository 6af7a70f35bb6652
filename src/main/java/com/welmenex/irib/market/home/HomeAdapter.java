/*
 * Lays out the store home screen as one vertical list with three row types: a slide pager at
 * position 0, a row of category buttons at position 1, and one row per HomeSection from position 2
 * on. getItemViewType maps positions to these types, onCreateViewHolder inflates the matching
 * holder, and onBindViewHolder fills it. Section rows are offset by 2 both when reading sections
 * and when reporting clicks to HomeListener. Each section's product grid uses a ProductAdapter
 * cached by section id, so rebinding a section reuses its trimmed product list.
 */
package com.welmenex.irib.market.home;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmenex.irib.AppUtils;
import com.welmenex.irib.market.model.HomeSection;
import com.welmenex.irib.market.model.HomeSlide;
import com.welmenex.irib.market.product.ProductAdapter;
import com.welmenex.irib.ui.widgets.GridAutofitLayoutManager;
import com.welmenex.mobiletv.Namaz.R;
import com.tmall.ultraviewpager.UltraViewPager;

import java.util.HashMap;
import java.util.List;

/**
 * مدیریت محتوای صفحه‌ی خانه
 *
 */
public final class HomeAdapter extends RecyclerView.Adapter {

	// مخاطبی که قرار است رویداد کلیک روی عناصر را دریافت کند

	private HomeListener listener;
	/**
	 * Handed to every ProductAdapter created for a section, so product taps in all sections reach
	 * the same receiver.
	 */
	private ProductAdapter.ProductListener productListener;
	private SlidePagerAdapter.SlideClickListener slidesListener;

	// بخش‌ها و اسلایدهای صفحه


	private List<HomeSection> sections;
	private List<HomeSlide> slides;
	/**
	 * Filled lazily in onBindViewHolder and not cleared in this class, so the product count
	 * computed on a section id's first bind is the one kept afterwards.
	 */
	private HashMap<String, ProductAdapter> productAdapters;

	// زمینه‌ی اصلی برنامه

	private Context context;
	// بیشترین عرض فهرست
	private int maxWidth, autoScrollTime;
	/**
	 * When true, the genres button in the category row is made visible on bind.
	 */
	private boolean showGenres;

	public HomeAdapter(Context context, List<HomeSection> sections, List<HomeSlide> slides, int autoScrollTime, int maxWidth, boolean showGenres,
					   HomeListener listener, ProductAdapter.ProductListener productListener, SlidePagerAdapter.SlideClickListener slidesListener) {
		this.context = context;
		this.sections = sections;
		this.slides = slides;
		this.autoScrollTime = autoScrollTime;
		this.maxWidth = maxWidth;
		this.showGenres = showGenres;
		this.listener = listener;
		this.productListener = productListener;
		this.slidesListener = slidesListener;
		productAdapters = new HashMap<>();
	}

	@Override
	public final int getItemCount() {
		// The slides row and the buttons row always come before the sections, so a null section
		// list still yields 2 rows.
		return (sections != null ? sections.size() : 0) + 2;
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
		// getItemViewType only returns 0, 1 or 2, so one of the cases below always assigns the
		// holder.
		BaseHolder holder = null;
		switch (itemType) {

			case 0: {
				//  المان تصاویر اسلاید شو:
				View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.market_slides_pager_new, parent, false);
				holder = new SlidesHolder(itemView);
				break;
			}

			case 1: {
				// 2. المان دکمه‌ها:
				View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.market_home_cats, parent, false);
				holder = new CategoryButtonsHolder(itemView, listener);
				break;
			}

			case 2: {
				// 3. المان بخش‌های سایت:
				View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.market_home_section, parent, false);
				holder = new SectionHolder(itemView, listener);
				break;
			}

		}
		return holder;
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder genericViewHolder, int position) {
		BaseHolder viewHolder = (BaseHolder) genericViewHolder;
		switch (viewHolder.getItemViewType()) {

			case 0: {
				//  المان تصاویر اسلاید شو:
				SlidesHolder svh = (SlidesHolder) viewHolder;
				// With no slides, the pager is hidden rather than given an empty adapter.
				if (slides.size() > 0) {
					// The pager is configured only once; a recycled holder that already has an
					// adapter keeps its pager, indicator and auto-scroll as they are.
					if (svh.pager.getAdapter() == null) {
						svh.pager.setAdapter(new SlidePagerAdapter(context, slides, slidesListener));
						// initIndicator must run before getIndicator is styled, and build applies
						// the chained settings.
						svh.pager.initIndicator();
						svh.pager.getIndicator().setOrientation(UltraViewPager.Orientation.HORIZONTAL)
								.setFocusColor(context.getResources().getColor(R.color.slide_indicator_focus))
								.setNormalColor(context.getResources().getColor(R.color.slide_indicator_normal))
								.setRadius(context.getResources().getDimensionPixelSize(R.dimen.slide_indicator_radius))
								.setStrokeColor(context.getResources().getColor(R.color.slide_indicator_stroke))
								.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.slide_indicator_stroke_width))
								.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM)
								.setIndicatorPadding(context.getResources().getDimensionPixelSize(R.dimen.slide_indicator_padding))
								.build();
						// The interval comes from the constructor; HomeFragment passes its slide
						// delay here.
						svh.pager.setAutoScroll(autoScrollTime);
						if ( this.context.getResources().getBoolean(R.bool.slides_multiscreen)) {
							// Only when the slides_multiscreen resource is true: each page takes
							// two thirds of the pager width, so neighbouring slides show at the
							// sides.
							svh.pager.setItemRatio(2.0);
							svh.pager.setRatio(3f);
							svh.pager.setMultiScreen(0.6666667f);
							svh.pager.setAutoMeasureHeight( true);
						}

					}
				} else {
					svh.pager.setVisibility(View.GONE);
				}
				break;
			}

			case 1: {
				// 2. المان دکمه‌ها:
				CategoryButtonsHolder ivh = (CategoryButtonsHolder) viewHolder;
				// The button is only ever shown here, never hidden, so when showGenres is false
				// the layout's own visibility applies.
				if (showGenres) {
					ivh.genresButton.setVisibility(View.VISIBLE);
				}
				break;
			}

			case 2: {
				// 3. المان بخش‌های سایت:
				HomeSection section = sections.get(position - 2);
				SectionHolder svh = (SectionHolder) viewHolder;

				//  پردازش سرتیتر بخش:
				svh.header.setVisibility((section.title.length() > 0) ? View.VISIBLE : View.GONE);
				svh.title.setText(section.title);

				// A titleColor of 0, which is what Color.TRANSPARENT equals, falls back to the
				// platform's primary light text colour.
				if (section.titleColor != 0) svh.title.setTextColor(section.titleColor);
				else svh.title.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));

				//  پردازش بنر بخش:

				// زمینه
				svh.image.setBackgroundColor(section.bgColor);

				// پردازش محصولات بخش:

				svh.itemsList.setHasFixedSize(true);

				// تعیین مدیریت‌گر آرایش
				boolean hasBanner = section.background.length() > 0;
				GridAutofitLayoutManager layoutManager = new GridAutofitLayoutManager(context, context.getResources().getInteger(R.integer.product_card_width_dips));
				svh.itemsList.setLayoutManager(layoutManager);

				// محاسبه‌ی تعداد محصولات بخش
				int sectionItemsCount = Math.max(1, maxWidth / layoutManager.columnWidth) - (hasBanner ? 1 : 0);

				AppUtils.prepareList( svh.itemsList);

				// The count above is computed on every bind, but it is only used when the section
				// id is not cached yet.
				if (!productAdapters.containsKey(section.id)) {
					productAdapters.put(section.id, new ProductAdapter(context, section.products.subList(0, Math.min(section.products.size(), sectionItemsCount)), productListener, ProductAdapter.CardType.GRID));
				}
				// محصولات بخش را به صورت دسته‌ای اضافه می‌کنیم
				svh.itemsList.setAdapter(productAdapters.get(section.id));

				// پردازش بنر بخش یا نمایش محصولات
				if (hasBanner) {
					// بنر
					com.bumptech.glide.Glide.with(context).load(section.background).into(svh.image);
				} else {
					// Clearing the image keeps a recycled holder from showing the previous
					// section's banner.
					svh.image.setImageDrawable(null);
				}

				// With no products, the list is hidden and the image is centred to fill the
				// section; otherwise it is aligned to the end beside the products.
				if (svh.itemsList.getAdapter().getItemCount() <= 0) {
					svh.itemsList.setVisibility(View.GONE);
					svh.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				} else {
					svh.itemsList.setVisibility(View.VISIBLE);
					svh.image.setScaleType(ImageView.ScaleType.FIT_END);
				}
				break;
			}

		}
	}

	@Override
	public final int getItemViewType(int position) {
		// Positions 0 and 1 are their own types, and every later position is a section row.
		if (position > 1) {
			return 2;
		}
		return position;
	}

	/**
	 * The common holder type lets onBindViewHolder cast any holder before switching on its view
	 * type.
	 */
	public static class BaseHolder extends RecyclerView.ViewHolder {

		// سازنده کلاس
		public BaseHolder(View v) {
			super(v);
		}
	}

	/**
	 * onSectionClick receives an index into the sections list, already shifted past the two fixed
	 * rows.
	 */
	public interface HomeListener {

		void onCategoriesClick();

		void onGenresClick();

		void onRecentClick();

		/**
		 * @param position زبانه مورد نظر که روی آن کلیک شده.
		 */
		void onSectionClick(int position);

	}

	public static final class SlidesHolder extends BaseHolder {
		UltraViewPager pager;
		public SlidesHolder(View v) {
			super(v);
			pager = (UltraViewPager) v.findViewById(R.id.pager);

		}
	}


	/**
	 * دکمه‌های سایت
	 */
	public static final class CategoryButtonsHolder extends BaseHolder implements View.OnClickListener {

		Button catsButton, genresButton, recentButton;
		public HomeListener listener;

		public CategoryButtonsHolder(View view, HomeListener listener) {
			super(view);
			this.listener = listener;
			catsButton = (Button) view.findViewById(R.id.home_cats_btn);
			genresButton = (Button) view.findViewById(R.id.home_genres_btn);
			recentButton = (Button) view.findViewById(R.id.home_recent_btn);

			catsButton.setOnClickListener(this);
			genresButton.setOnClickListener(this);
			recentButton.setOnClickListener(this);
		}

		@Override
		public final void onClick(View view) {
			// One listener serves all three buttons, so the clicked view's id selects the
			// callback.
			switch (view.getId()) {
				case R.id.home_cats_btn:
					listener.onCategoriesClick();
					break;

				case R.id.home_genres_btn:
					listener.onGenresClick();
					break;

				case R.id.home_recent_btn:
					listener.onRecentClick();
					break;
			}
		}
	}


	/**
	 * نمایش‌دهنده‌ی یک بخش
	 */
	public static final class SectionHolder extends BaseHolder implements View.OnClickListener {
		public HomeListener listener;

		// عناصر
		View header, body, moreButton;
		ImageView image;
		TextView title;
		RecyclerView itemsList;

		public SectionHolder(View v, HomeListener listener) {
			super(v);
			this.listener = listener;

			header = v.findViewById(R.id.market_section_header);
			moreButton = v.findViewById(R.id.market_section_more_btn);
			body = v.findViewById(R.id.market_section_body);
			image = (ImageView) v.findViewById(R.id.market_section_image);
			title = (TextView) v.findViewById(R.id.market_section_title);
			itemsList = (RecyclerView) v.findViewById(R.id.market_section_items);

			// The more button, the row itself and the product list all report the same section
			// click.
			moreButton.setOnClickListener(this);
			v.setOnClickListener(this);
			itemsList.setOnClickListener(this);
		}

		@Override
		public final void onClick(View view) {
			// Subtracting 2 turns the adapter position back into an index into sections, matching
			// the offset used in onBindViewHolder.
			listener.onSectionClick(getAdapterPosition() - 2);
		}
	}
}
