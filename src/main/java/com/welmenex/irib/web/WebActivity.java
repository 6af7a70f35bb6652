/*
 * Opens a URL in a WebView screen: start puts the URL into the intent, and onCreate reads it back
 * and loads it.
 */
package com.welmenex.irib.web;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welmenex.mobiletv.Namaz.R;

import ir.yrajabi.BetterActivity;

/**
 * Shows the page of the "url" extra inside the app.
 */
public class WebActivity extends BetterActivity {

    public static void start(Context context, String url) {
        context.startActivity(new Intent(context, WebActivity.class).putExtra("url", url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
