/*
 * Follows newsletters from the list screen through their hourly background fetch. Opening one
 * shows its text. A boot broadcast reschedules the alarm. Firing the alarm posts notifications
 * whose content intent opens the newsletter and removes its notification. Notifications are read
 * back through Robolectric's NotificationManager shadow by their title extra.
 */
package com.cynorio.extras;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.receiver.NewsletterAlarmReceiver;
import com.cynorio.ui.activity.NewslettersActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewslettersTest {

    @After
    public void tearDown() {
        Tap.disconnect();
    }

    @Test
    public void listReadOneBootScheduleAndFetch() throws Exception {
        Tap.menu(Drive.login("101", "1111"), R.id.main_menu_item_newsletters);
        Drive.follow();
        Drive.leave(1000);   // the list comes while the screen is stopped
        Drive.until(() -> Drive.screen().contains("Road works on the bridge"));
        // Tapping the row replaces the list with the newsletter's text, so the other title
        // disappearing shows the detail is up.
        Tap.row(((StickyListHeadersListView) Drive.top.findViewById(android.R.id.list)).getWrappedList(), "Airport parking rules");
        Drive.until(() -> !Drive.screen().contains("Road works on the bridge"));
        assertTrue(Drive.screen(), Drive.screen().contains("Airport parking rules. Dear drivers"));

        // after a reboot the hourly fetch is scheduled again
        AlarmManager alarms = (AlarmManager) Drive.app().getSystemService(Context.ALARM_SERVICE);
        // Cancelling with a PendingIntent for the same receiver empties the schedule, so the next
        // check can only pass if the boot broadcast schedules the alarm again.
        alarms.cancel(PendingIntent.getBroadcast(Drive.app(), 0, new Intent(Drive.app(), NewsletterAlarmReceiver.class),
                PendingIntent.FLAG_IMMUTABLE));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        Drive.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Drive.run(100);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The rescheduled alarm repeats every AlarmManager.INTERVAL_HOUR.
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());

        // the alarm fetches the newsletters and notifies those not read; a tap on one opens and reads it
        shadowOf(alarms).fireAlarm(alarm);
        Drive.until(() -> notified().contains("New tariffs from June"));
        // Sending the notification's content intent opens the newsletters screen on that
        // newsletter, after which its notification is gone.
        notification("New tariffs from June").contentIntent.send();
        assertEquals(NewslettersActivity.class, Drive.follow().getClass());
        Drive.run(100);
        assertTrue(Drive.screen(), Drive.screen().contains("New tariffs from June. Dear drivers"));
        assertFalse(notified().contains("New tariffs from June"));

        ((NotificationManager) Drive.app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        Drive.until(() -> notified().contains("Holiday schedule"));
        assertFalse(notified().contains("New tariffs from June"));
    }

    /**
     * Lists the title extra of every posted notification. String.valueOf turns a missing title
     * into the text "null" instead of failing.
     */
    private static List<String> notified() {
        List<String> titles = new ArrayList<>();
        for (Notification notification : shadowOf((NotificationManager) Drive.app()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            titles.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        return titles;
    }

    /**
     * Returns the first posted notification whose title extra equals the given text, and fails the
     * test with an AssertionError when none does.
     */
    private static Notification notification(String title) {
        for (Notification notification : shadowOf((NotificationManager) Drive.app()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (title.contentEquals(notification.extras.getCharSequence(Notification.EXTRA_TITLE))) {
                return notification;
            }
        }
        throw new AssertionError("no notification " + title);
    }
}
