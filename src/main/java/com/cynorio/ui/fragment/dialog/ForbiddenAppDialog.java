/*
 * Warns about one installed package, naming the application in the message, and on OK opens the
 * package's settings page through Utils.launchAppSettings. The application name and package name
 * travel in the fragment arguments.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.cynorio.R;
import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.utils.Utils;

/**
 * Tells the driver that an application which must not be on the device is installed,
 * and opens its settings page so that it can be removed.
 */
public class ForbiddenAppDialog extends BaseDialogFragment {
	private static final String TAG = ForbiddenAppDialog.class.getSimpleName();
	private static final String APP_NAME_ARG = "app_name_arg";
	private static final String PACKAGE_NAME_ARG = "package_name_arg";

	private String mAppName;
	private String mPackageName;

	public static void show(BaseActivity activity, String appName, String packageName) {
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		// The tag includes the package, so warnings for different packages can be open together
		// while a second one for the same package is skipped.
		String tag = TAG + packageName;
		// shown on every resume while the application is installed: only once at a time
		if (fragmentManager.findFragmentByTag(tag) == null) {
			ForbiddenAppDialog frag = newInstance(appName, packageName);
			// Not cancelable, so the only way out is OK, which also opens the settings page.
			frag.setCancelable(false);
			// show() can throw, for example once the activity's state is already saved; the error
			// is printed and no dialog appears.
			try {
				frag.show(fragmentManager, tag);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static ForbiddenAppDialog newInstance(String appName, String packageName) {
		ForbiddenAppDialog frag = new ForbiddenAppDialog();
		Bundle args = new Bundle();
		args.putString(APP_NAME_ARG, appName);
		args.putString(PACKAGE_NAME_ARG, packageName);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAppName = getArguments().getString(APP_NAME_ARG);
		mPackageName = getArguments().getString(PACKAGE_NAME_ARG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.forbidden_app_title))
				.setMessage(String.format(getString(R.string.forbidden_app_message), mAppName))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						Utils.launchAppSettings(getActivity(), mPackageName);
					}
				})
				.create();
	}
}
