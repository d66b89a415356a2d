/*
 * Hosts the drivers map fragment as the whole content of the window; start() opens this screen
 * from any context.
 */
package com.cynorio.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cynorio.ui.fragment.DriversMapFragment;

public class DriversMapActivity extends BaseActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, DriversMapActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores it and a second copy would stack on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new DriversMapFragment())
                    .commit();
        }
    }
}
