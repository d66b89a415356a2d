/*
 * Screen that hosts the chat fragment over the whole content view; start() opens it from a given
 * context.
 */
package com.cynorio.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cynorio.ui.fragment.ChatFragment;

public class ChatActivity extends BaseActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, ChatActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after recreation the fragment manager restores the fragment under
        // its tag, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ChatFragment(), ChatFragment.TAG)
                    .commit();
        }
    }
}
