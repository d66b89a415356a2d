/*
 * Puts the taximeter fragment in as the full window content; start() is the entry point from any
 * context.
 */
package com.cynorio.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cynorio.ui.fragment.TaximeterFragment;

public class TaximeterActivity extends BaseActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, TaximeterActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager brings the taximeter fragment back itself, so
        // adding it again would create a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new TaximeterFragment())
                    .commit();
        }
    }
}
