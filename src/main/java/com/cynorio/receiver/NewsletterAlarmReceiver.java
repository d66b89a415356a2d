/*
 * Starts a newsletter fetch through the application's newsletter manager on every broadcast it
 * receives, without reading the intent's action or extras.
 */
package com.cynorio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cynorio.App;

public class NewsletterAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        App app = (App) context.getApplicationContext();
        app.getNewsletterManager().fetchNewsletters();
    }
}
