/*
 * Non-cancelable dialog whose single button opens the system location settings screen.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.cynorio.R;
import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.utils.Utils;

/**
 * Tells the driver that GPS is off and opens the location settings.
 */
public class EnableGpsDialogFragment extends BaseDialogFragment {

	public static void show(BaseActivity activity) {
		EnableGpsDialogFragment frag = newInstance();
		// Not cancelable, so back presses and outside taps do nothing and the settings button,
		// which also closes the dialog, is the only way out.
		frag.setCancelable(false);
		Utils.showDialog(frag, activity.getSupportFragmentManager());
	}

	public static EnableGpsDialogFragment newInstance() {
		return new EnableGpsDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.enable_gps_title))
				.setMessage(getString(R.string.enable_gps_message))
				.setPositiveButton(getString(R.string.enable_gps_open_settings), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Only opens the settings screen; whether GPS is then turned on is not
						// checked here.
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.create();
	}
}
