/*
 * Offers an app update described by an AppConfig that is passed in as a Parcelable argument. show
 * builds the fragment through newInstance and makes it non-cancelable. onCreate restores the
 * config before onCreateDialog runs, so getContentView and both button handlers can read it. The
 * Update button downloads from config.appUrl and exits through LaunchActivity. Cancel exits when
 * config.requireUpdate is set; otherwise it starts MainService so the app carries on.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cynorio.R;
import com.cynorio.json.AppConfig;
import com.cynorio.service.MainService;
import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.ui.activity.LaunchActivity;
import com.cynorio.utils.Utils;

public class UpdateDialogFragment extends BaseDialogFragment {

    private static final String UPDATE_ARG = "update_args";
    /**
     * This is filled in onCreate from the arguments, and every later method reads it without a
     * null check.
     */
    private AppConfig config;

    public static void show(BaseActivity activity, AppConfig companyConfig) {
        UpdateDialogFragment frag = newInstance(companyConfig);
        // Back presses and outside taps cannot dismiss the dialog, so the user must pick a button,
        // and only the buttons either exit or start MainService.
        frag.setCancelable(false);
        Utils.showDialog(frag, activity.getSupportFragmentManager());
    }

    public static UpdateDialogFragment newInstance(AppConfig companyConfig) {
        UpdateDialogFragment frag = new UpdateDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(UPDATE_ARG, companyConfig);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = getArguments().getParcelable(UPDATE_ARG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.update_available))
                .setView(getContentView())
                .setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The download starts before the exit call, so it is requested while this
                        // fragment still has its context.
                        Utils.downloadUpdate(app, config.appUrl);
                        LaunchActivity.exit(getContext());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // For a required update, declining closes the app instead of continuing.
                        if (config.requireUpdate) {
                            LaunchActivity.exit(getContext());
                        } else {
                            // For an optional update, declining starts the main service and normal
                            // operation goes on.
                            app.startService(new Intent(app, MainService.class));
                        }
                    }
                })
                .create();
    }

    /**
     * The layout is inflated with a null parent because the AlertDialog hosts it through setView.
     * This method only makes views visible and never hides them, so their starting visibility
     * comes from the layout.
     */
    private View getContentView() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_update, null);
        TextView messageTextView = (TextView) view.findViewById(R.id.update_textView_message);
        TextView whatsNewTextView = (TextView) view.findViewById(R.id.update_textView_whats_new);
        if (config.requireUpdate) {
            messageTextView.setVisibility(View.VISIBLE);
        }
        String releaseNotes = config.releaseNotes;
        // TextUtils.isEmpty is true for both null and "", so in either case the what's-new text
        // and its label keep the visibility set in the layout.
        if (!TextUtils.isEmpty(releaseNotes)) {
            whatsNewTextView.setText(releaseNotes);
            whatsNewTextView.setVisibility(View.VISIBLE);
            view.findViewById(R.id.update_textView_whats_new_label).setVisibility(View.VISIBLE);
        }
        return view;
    }
}
