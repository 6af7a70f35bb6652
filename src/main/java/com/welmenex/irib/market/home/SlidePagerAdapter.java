/*
 * Builds one page per HomeSlide for a ViewPager. Each page loads the slide's background image with
 * Glide over the slide's solid color, and a tap passes the slide's link string to a
 * SlideClickListener. The inflated page view is also the key returned by instantiateItem, so
 * isViewFromObject compares by identity and destroyItem removes that same view from the container.
 */
package com.welmenex.irib.market.home;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.welmenex.irib.market.model.HomeSlide;
import com.welmenex.mobiletv.Namaz.R;

import java.util.ArrayList;
import java.util.List;

public final class SlidePagerAdapter extends PagerAdapter {
    Context context;
    LayoutInflater inflater;
    SlideClickListener listener;
    /**
     * The constructor replaces this empty list with the caller's own list object rather than a
     * copy, so changes the caller makes reach getCount and instantiateItem once the pager is
     * notified.
     */
    private List<HomeSlide> slides = new ArrayList<>(0);

    public SlidePagerAdapter(Context context, List<HomeSlide> slides, SlideClickListener listener) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.slides = slides;
        this.listener = listener;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        View itemView = inflater.inflate(R.layout.slide_pager_item, container, false);

        // The link is captured in a final local when the page is created, so the click listener
        // reports that slide's link.
        final String link;
        HomeSlide item = slides.get(position);
        ImageView image;

        image = (ImageView) itemView.findViewById(R.id.slide_image);
        // The background color is set before Glide starts loading, so the slide's color shows
        // until the image arrives, or stays if loading fails.
        image.setBackgroundColor(item.bgColor);
        Glide.with(context).load(item.background)
                .into(image);

        link = item.link;
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSlideClick(link);
            }
        });

        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return slides.size();
    }

    public interface SlideClickListener {
        void onSlideClick(String link);
    }
}
