/*
 * Shows the drivers ratings fragment as the whole window content; the static start() launches the
 * screen from any context.
 */
package com.cynorio.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cynorio.ui.fragment.DriversRatingsFragment;

public class DriversRatingsActivity extends BaseActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, DriversRatingsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state means the fragment manager already restores the ratings fragment, so it is
        // added only when the state is null.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new DriversRatingsFragment())
                    .commit();
        }
    }
}
