/*
 * Hosts a MessageListFragment, passing the launch intent's extras to it as arguments. The fragment
 * is added only on first creation; adding it again after recreation would put a second list in the
 * container beside the restored one.
 */
package com.welmenex.service.pull.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.welmenex.mobiletv.Namaz.R;

import ir.yrajabi.BetterActivity;

public class MessagesDbActivity extends BetterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        // A recreated screen keeps the list restored with it.
        if (savedInstanceState != null) return;
        Fragment fragment = new MessageListFragment();
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment)
                .commit();
    }

}
