/*
 * Shows two buttons, and a tap on either saves the language as the "locale" preference and
 * restarts the flow at SplashActivity.
 */
package com.welmenex.irib;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.welmenex.mobiletv.Namaz.R;

import ir.yrajabi.BetterActivity;

/**
 * Asks a device whose language is not Persian which language the app uses, stores the choice as
 * the "locale" preference and goes back to the splash.
 */
public class ChooseLangActivity extends BetterActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_lang);
        findViewById(R.id.choose_lang_fa).setOnClickListener(this);
        findViewById(R.id.choose_lang_en).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The Persian button stores "fa" and any other click stores "en". apply writes to disk
        // later but updates the preferences in memory at once, so the splash started next already
        // reads the new value.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("locale", v.getId() == R.id.choose_lang_fa ? "fa" : "en")
                .apply();
        startActivity(new Intent(this, SplashActivity.class));
        // Finishing removes this screen, so pressing back from the splash does not return here.
        finish();
    }
}
