/*
 * Android helpers that open other apps or, when they are absent, their Play Store page; start and
 * announce APK update downloads; post work to the main thread; and read device, version and list
 * facts. openNavigator picks its target app from the stored navigator preference and checks it
 * with isAppInstalled, while the launch methods share launchApp's store fallback. downloadUpdate
 * reports through makeToast, which goes through runOnUiThread so it can be called from any thread.
 * All methods are static, and the only field is the log tag.
 */
package com.cynorio.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ListView;
import android.widget.Toast;

import com.cynorio.App;
import com.cynorio.R;

import java.util.List;
import java.util.Locale;
import java.util.Random;

public class Utils {

	private static final String TAG = Utils.class.getSimpleName();

    public static void openNavigator(Context context, double lat, double lng) {
        App app = (App) context.getApplicationContext();
        // The preference value is compared with equals, so it must not be null here.
        String navigator = app.getPreferences().getNavigator();
        Intent intent = new Intent();

        if (navigator.equals(context.getString(R.string.yandex))) {
            intent.setAction("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
            intent.setPackage("ru.yandex.yandexnavi");

            if (!isAppInstalled(context, intent)) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=ru.yandex.yandexnavi"));
            } else {
                // Destination coordinates are sent only when Yandex Navigator is present; the
                // store fallback carries none.
                intent.putExtra("lat_to", lat);
                intent.putExtra("lon_to", lng);
            }
        } else if (navigator.equals(context.getString(R.string.osmand))) {
            intent.setAction(Intent.ACTION_VIEW);
            // Locale.ENGLISH keeps a dot as the decimal separator, so 55.75 is not written as
            // 55,75 in comma locales; %f prints six decimals.
            intent.setData(Uri.parse(String.format(Locale.ENGLISH, "http://maps.google.com/maps?q=%f,%f", lat, lng)));
            intent.setPackage("net.osmand");

            if (!isAppInstalled(context, intent)) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=net.osmand"));
            }
        } else {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(String.format(Locale.ENGLISH, "google.navigation:q=%f,%f", lat, lng)));
            intent.setPackage("com.google.android.apps.maps");

            if (!isAppInstalled(context, intent)) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.google.android.apps.maps"));
            }
        }

        context.startActivity(intent);
    }

    /**
     * Matches the full intent, including action, data and package, so an installed app that cannot
     * handle this particular intent counts as absent.
     */
    public static boolean isAppInstalled(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        return !(activities == null || activities.size() == 0);
    }

    public static void launchYandexTaximeter(Context context) {
        launchApp(context, "ru.yandex.taximeter");
    }

    /**
     * getLaunchIntentForPackage returns null when the package has no launchable activity on this
     * device, and then its store page is opened instead.
     */
    public static void launchApp(Context context, String packageName) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            context.startActivity(launchIntent);                                           //null pointer check in case package name was not found
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(String.format("market://details?id=%s", packageName)));
            context.startActivity(intent);
        }
    }

    public static void launchGettDriver(Context context) {
        launchApp(context, "com.gettaxi.dbx.android");
    }

    public static void launchUberDriver(Context context) {
        launchApp(context, "com.ubercab.driver");
    }

    public static void launchAppSettings(Activity activity) {
        launchAppSettings(activity, activity.getPackageName());
    }

    public static void launchAppSettings(Activity activity, String appPackage) {
        // Opens the system app-details screen for the package; the calling activity receives
        // request code 0 in onActivityResult.
        Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + appPackage));
        activity.startActivityForResult(myAppSettings, 0);
    }

    /**
     * Below API 9 there is no DownloadManager, so the link is handed to whatever handles
     * ACTION_VIEW; from API 9 the file is queued with DownloadManager.
     */
    @TargetApi(9)
    public static void downloadUpdate(Context context, String notificationLink) {
        if (!hasGingerbread()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(notificationLink));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            context.startActivity(intent);
        } else {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(notificationLink));
            request.setDescription(context.getPackageName());
            request.setTitle(context.getString(R.string.app_name));

            // The file is saved as <packageName>.apk under the app-specific external Downloads
            // directory.
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, String.format("%s.apk", context.getPackageName()));

            dm.enqueue(request);
            // The toast confirms only that the download was queued, not that it finished.
            Utils.makeToast(context, context.getString(R.string.update_download_started));
        }
    }

    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * The toast is posted to the main looper, so it shows after this method returns, even when
     * called from the main thread.
     */
    public static void makeToast(final Context context, final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void runOnUiThread(Runnable r) {
        // post always queues r, so it never runs inside this call; a new main-looper Handler is
        // made on each call.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(r);
    }

    public static void installApk(Context context, String path) {
        // The path goes to Uri.parse unchanged, so whatever scheme it needs must already be in the
        // string.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(path), "application/vnd.android.package-archive");
        // NEW_TASK lets this start from a non-Activity context such as a service or the
        // application.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Uses the fixed tag "dialog"; any exception from show is printed and swallowed, so the caller
     * carries on without the dialog.
     */
    public static void showDialog(DialogFragment dialog, FragmentManager fragmentManager) {
        try {
            dialog.show(fragmentManager, "dialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Hashes ANDROID_ID, so the same ID gives the same number on every call; if the ID is null or
	 * reading it throws, a random value is used, which differs from call to call.
	 */
	public static int getDeviceId(Context context) {
		int id = 0;

		try {
			String android_id = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);

			if (android_id!=null) {
				id = android_id.hashCode();
			} else {
				id = new Random().nextInt();
			}
		} catch (Exception e) {
			e.printStackTrace();
			id = new Random().nextInt();
		}

		// Math.abs makes the result non-negative except for Integer.MIN_VALUE, which stays
		// negative.
		return Math.abs(id);
	}

    /**
     * Uses the device's display density; for example, 16dp at density 2.0 gives 32.0 pixels.
     */
    public static float dipToPixels(Resources r, float dipValue) {
        DisplayMetrics metrics = r.getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

	public static boolean hasFroyo() {
		// Can use static final constants like FROYO, declared in later versions
		// of the OS since they are inlined at compile time. This is guaranteed behavior.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasICS() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * Check if update is available
	 * @param context
	 * @param remoteVersion new app version code
	 * @return true if update available, otherwise false
	 */
	public static boolean isUpdateAvailable(Context context, int remoteVersion) {
		// Compares integer version codes, not version names; a failed lookup makes the local code
		// 0, so any positive remote code then counts as an update.
		return remoteVersion > getApplicationVersion(context);
	}

	/**
	 * Returns 0 after logging when the package manager cannot find this app's own package.
	 */
	public static int getApplicationVersion(Context context) {
		int versionCode = 0;

		try {
			versionCode = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}

		return versionCode;
	}

    /**
     * Return number of visible ListView items
     * @param listView - ListView
     * @return number of visible ListView items
     */
	public static int getVisibleListViewItems(ListView listView) {
		int result = 0;

		// getChildAt takes indexes of attached child views, so this counts children among the
		// first lastVisiblePosition+1 indexes; for example, positions 10 to 15 on screen with 6
		// children gives 6. An empty list reports -1 and yields 0.
		for (int i=0; i<=listView.getLastVisiblePosition(); i++) {
			if (listView.getChildAt(i)!=null) {
				result++;
			}
		}

		return result;
	}

    /**
     * The argument is passed to getPackageInfo, which looks it up as an installed package name;
     * the same string is returned when the label is empty, and null when no such package exists.
     */
    public static String getApplicationLabel(Context context, String apkFilePath) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo info = null;
        String appName = null;

        try {
            info = packageManager.getPackageInfo(apkFilePath, PackageManager.GET_ACTIVITIES);
            ApplicationInfo applicationInfo = info.applicationInfo;
            appName = packageManager.getApplicationLabel(applicationInfo).toString();

            if (TextUtils.isEmpty(appName)) {
                appName = apkFilePath;
            }

        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        return appName;
    }
}
