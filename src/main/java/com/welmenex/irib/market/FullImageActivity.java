/*
 * Shows the image from the "url" extra, loaded with Glide, and its caption.
 */
package com.welmenex.irib.market;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welmenex.irib.AppUtils;
import com.welmenex.mobiletv.Namaz.R;

import ir.yrajabi.BetterActivity;

/**
 * One image at full size: the "url" extra, with the "caption" extra under it and as the title.
 */
public class FullImageActivity extends BetterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_image);

        String caption = getIntent().getStringExtra("caption");
        // A missing caption blanks the title instead of leaving the activity's default label;
        // setTextOrHide still gets the null caption.
        setTitle(caption != null ? caption : "");
        AppUtils.setTextOrHide((TextView) findViewById(R.id.full_image_caption), caption);
        // Glide.with(this) ties the load to this activity, so the load stops when the activity is
        // destroyed.
        Glide.with(this).load(getIntent().getStringExtra("url")).into((ImageView) findViewById(R.id.full_image));
    }
}
