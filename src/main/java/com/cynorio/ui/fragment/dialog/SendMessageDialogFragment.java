/*
 * Shows stored messages in a dialog titled with the message_to_dispatcher string. Tapping a
 * message opens MessageInputDialogFragment with that row's item id. The positive button opens the
 * same input dialog with id 0, and the neutral button opens ChatActivity. onCreate creates an
 * empty adapter, onCreateDialog binds it, and a loader started in onActivityCreated fills it
 * asynchronously, so rows appear after the dialog is shown.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;

import com.activeandroid.ModelLoader;
import com.activeandroid.query.Select;
import com.activeandroid.widget.ModelAdapter;
import com.cynorio.R;
import com.cynorio.db.Message;
import com.cynorio.service.MainService;
import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.ui.activity.ChatActivity;
import com.cynorio.ui.view.DialogOnClickListener;
import com.cynorio.utils.Utils;

import java.util.List;

public class SendMessageDialogFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<List<Message>> {

    private ModelAdapter<Message> mMessageModelAdapter;
    private MainService mMainService;
    private DialogInterface.OnClickListener mItemClickListener;

    public static void show(BaseActivity activity) {
        SendMessageDialogFragment frag = newInstance();
        Utils.showDialog(frag, activity.getSupportFragmentManager());
    }

    public static SendMessageDialogFragment newInstance() {
        return new SendMessageDialogFragment();
    }

    public SendMessageDialogFragment() {
        // Built in the constructor so it exists before onCreateDialog. It reads
        // mMessageModelAdapter only on click, by which time onCreate has assigned it.
        mItemClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes the adapter's item id for the tapped position, so the input dialog works
                // from that stored message.
                MessageInputDialogFragment.show(getActivity(), mMessageModelAdapter.getItemId(which));
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMessageModelAdapter = new ModelAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.message_to_dispatcher))
                .setAdapter(mMessageModelAdapter, mItemClickListener)
                .setNeutralButton(getString(R.string.chat), new DialogOnClickListener() {
                    @Override
                    public void onDebouncedClick(DialogInterface dialog, int which) {
                        ChatActivity.start(getContext());
                    }
                })
                .setPositiveButton(R.string.new_message, new DialogOnClickListener() {
                    @Override
                    public void onDebouncedClick(DialogInterface dialog, int which) {
                        // Passes 0L in place of a stored message id, the case used for a new
                        // message.
                        MessageInputDialogFragment.show(getActivity(), 0L);
                    }
                })
                .create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started here so the adapter is already attached to the dialog when the rows arrive.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<List<Message>> onCreateLoader(int id, Bundle args) {
        // Loads every Message row, with no filter or ordering applied.
        return new ModelLoader<>(getActivity(), new Select().from(Message.class));
    }

    @Override
    public void onLoadFinished(Loader<List<Message>> loader, List<Message> data) {
        // Replaces the adapter contents and refreshes the list of the dialog already on screen.
        mMessageModelAdapter.setData(data);
        mMessageModelAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<Message>> loader) {

    }
}
