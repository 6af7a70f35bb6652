/*
 * Describes one selectable stream quality: its title, label, URL, bitrate, size and quality index.
 * The two static resource arrays hold seven entries each, and the first two entries of
 * bitrateIcons use the same drawable.
 */
package com.welmenex.irib.market.model;

import com.welmenex.mobiletv.Namaz.R;

public final class StreamQuality {
    public final static int[] qualityLabels = {
            R.string.quality_adaptive, R.string.quality_verylow, R.string.quality_low
            , R.string.quality_normal, R.string.quality_high, R.string.quality_veryhigh
            , R.string.quality_ultra},

    bitrateIcons = {
            R.drawable.video_bitrate_64, R.drawable.video_bitrate_64
            , R.drawable.video_bitrate_128, R.drawable.video_bitrate_192
            , R.drawable.video_bitrate_256, R.drawable.video_bitrate_512
            , R.drawable.video_bitrate_1024
    };
    public String title, label, url;
    public int bitrate, size;
    boolean selected;
    String token;
    public int qualityIndex;
}
