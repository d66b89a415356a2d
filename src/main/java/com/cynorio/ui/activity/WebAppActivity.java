/*
 * Hosts WebAppFragment full screen with the action bar hidden, loading a URL and an order id that
 * are passed through the static start helpers.
 */
package com.cynorio.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cynorio.ui.fragment.WebAppFragment;

public class WebAppActivity extends BaseActivity {
    private static final String EXTRA_URL = "extra_url";
    private static final String EXTRA_ORDER_ID = "extra_order_id";

    public static void start(Context context, String url) {
        // Passes 0 as the order id, the same value onCreate falls back to when the extra is
        // missing.
        start(context, url, 0);
    }

    public static void start(Context context, String url, int orderId) {
        Intent intent = new Intent(context, WebAppActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_ORDER_ID, orderId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            String url = getIntent().getStringExtra(EXTRA_URL);
            int orderId = getIntent().getIntExtra(EXTRA_ORDER_ID, 0);

            WebAppFragment fragment = WebAppFragment.newInstance(url, orderId);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
