/*
 * Asks the user to confirm leaving the app. On OK it shuts the app down in a fixed order: it posts
 * a stop event for the main service, clears sticky events, closes the client connection, finishes
 * the activity and calls LaunchActivity.exit.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.cynorio.R;
import com.cynorio.service.MainService;
import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.ui.activity.LaunchActivity;
import com.cynorio.utils.Utils;

public class ConfirmExitDialogFragment extends BaseDialogFragment {

	public static void show(BaseActivity activity) {
		ConfirmExitDialogFragment frag = new ConfirmExitDialogFragment();
		Utils.showDialog(frag, activity.getSupportFragmentManager());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Captured as final so the click listener can finish this activity.
		final Activity activity = getActivity();
		return new AlertDialog.Builder(activity)
				.setTitle(getString(R.string.exit))
				.setMessage(getString(R.string.exit_confirmation))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						app.getEventBus().post(new MainService.StopEvent());
						// Runs after the stop event is posted, so subscribers registered later
						// receive no sticky event.
						app.getEventBus().removeAllStickyEvents();
						app.getClient().close();
						activity.finish();
						LaunchActivity.exit(app);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
