/*
 * Serves a fixed list of StreamQuality entries to an AdapterView, reusing row views and filling
 * each with icon, label and title. Item ids are just positions, and getItem returns the
 * StreamQuality itself.
 */
package com.welmenex.irib.market.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmenex.irib.AppUtils;
import com.welmenex.irib.market.model.StreamQuality;
import com.welmenex.mobiletv.Namaz.R;

import java.util.List;

/**
 * The qualities of a stream or a download in the product page's selection list: the bitrate icon,
 * the quality label and the title.
 */
public final class StreamQualityAdapter extends BaseAdapter {

    private final Context context;
    private final List<StreamQuality> qualities;

    public StreamQualityAdapter(Context context, List<StreamQuality> qualities) {
        this.context = context;
        this.qualities = qualities;
    }

    @Override
    public int getCount() {
        return qualities.size();
    }

    @Override
    public StreamQuality getItem(int position) {
        return qualities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // A row is only inflated when none is offered for reuse; a reused row has all three of
            // its views overwritten below.
            view = LayoutInflater.from(context).inflate(R.layout.stream_quality_item, parent, false);
        }
        // qualityIndex must be a valid index into StreamQuality.bitrateIcons, which holds the icon
        // resources.
        StreamQuality quality = qualities.get(position);
        ((ImageView) view.findViewById(R.id.quality_icon)).setImageResource(StreamQuality.bitrateIcons[quality.qualityIndex]);
        ((TextView) view.findViewById(R.id.quality_label)).setText(quality.label);
        AppUtils.setTextById(view, R.id.quality_title, quality.title);
        return view;
    }
}
