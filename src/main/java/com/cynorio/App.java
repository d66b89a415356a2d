/*
 * Builds the app-wide services once per process in onCreate and hands them out through getters, so
 * every holder of this App shares one Preferences, one event bus, one socket Client and so on.
 * Several constructors take the App itself, and the taximeter also takes the location manager, so
 * the order of construction in onCreate matters. Every getter returns null until onCreate has run.
 */
package com.cynorio;

import android.app.Application;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.cynorio.driver.DriversStatesManager;
import com.cynorio.filter.OrderAcceptManager;
import com.cynorio.http.RequestManager;
import com.cynorio.location.LocationManager;
import com.cynorio.newsletter.NewsletterManager;
import com.cynorio.notification.SoundManager;
import com.cynorio.preferences.Preferences;
import com.cynorio.reminder.OrderReminder;
import com.cynorio.socket.Client;
import com.cynorio.socket.SocketHandler;
import com.cynorio.taximeter.Taximeter;

import de.greenrobot.event.EventBus;

public class App extends Application {

    private static final String TAG = App.class.getSimpleName();

    private Preferences preferences;
    /**
     * This is a private EventBus instance rather than EventBus.getDefault(), so posters and
     * subscribers must both go through getEventBus(). Events posted on the default bus never reach
     * subscribers of this one.
     */
    private EventBus eventBus;
    private Client client;
    private LocationManager locationManager;
    private RequestManager requestManager;
    private Taximeter taximeter;
    private SoundManager soundManager;
    private ActivityLifecycleObserver activityLifecycleObserver;
    private OrderAcceptManager orderAcceptManager;
    private NewsletterManager newsletterManager;
    private OrderReminder orderReminder;
    private DriversStatesManager driversStatesManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "[onCreate]");

        // ActiveAndroid sets up its database before any service is built, so the constructors and
        // the taximeter restore at the end can already work with stored models.
        ActiveAndroid.initialize(this);

        // What the others read at construction comes first: preferences, event bus, location
        preferences = new Preferences(this);
        eventBus = new EventBus();
        locationManager = new LocationManager(this);
        requestManager = new RequestManager();
        soundManager = new SoundManager(this);
        activityLifecycleObserver = new ActivityLifecycleObserver();
        // The taximeter gets the location manager handed in directly, so that manager has to be
        // constructed on an earlier line.
        taximeter = new Taximeter(this, locationManager);

        // SocketHandler takes the event bus at construction
        client = new Client(new SocketHandler(this));

        // These register on the event bus
        orderAcceptManager = new OrderAcceptManager(this);
        orderReminder = new OrderReminder(this);
        driversStatesManager = new DriversStatesManager(this);

        newsletterManager = new NewsletterManager(this);
        // The newsletter alarm is scheduled on every process start, right after its manager
        // exists.
        newsletterManager.scheduleAlarm();

        // The taximeter of an order that was running when the process ended
        taximeter.restore();
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public Client getClient() {
        return client;
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public RequestManager getRequestManager() {
        return requestManager;
    }

    public Taximeter getTaximeter() {
        return taximeter;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ActivityLifecycleObserver getActivityLifecycleObserver() {
        return activityLifecycleObserver;
    }

    public OrderAcceptManager getOrderAcceptManager() {
        return orderAcceptManager;
    }

    public NewsletterManager getNewsletterManager() {
        return newsletterManager;
    }

    public OrderReminder getOrderReminder() {
        return orderReminder;
    }
}
