/*
 * Shows a single-choice dialog that picks between two orderings (by time or by distance) for one
 * tab's order list, and stores the choice in that tab's FilterPreferences. show builds the
 * fragment through newInstance, which puts the tab id into the arguments so it survives
 * re-creation. onCreateDialog reads the tab back, preselects the stored sort index, and on OK
 * saves the checked position before notifying Order listeners.
 */
package com.cynorio.ui.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.widget.ListView;

import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.filter.FilterPreferences;
import com.cynorio.utils.Utils;

public class SortOrdersDialog extends BaseDialogFragment {
    private static final String TAB_ID_ARG = "tab_id_arg";

    public static SortOrdersDialog show(FragmentManager fragmentManager, int tab) {
        SortOrdersDialog frag = newInstance(tab);
        Utils.showDialog(frag, fragmentManager);
        return frag;
    }

    public static SortOrdersDialog newInstance(int tab) {
        SortOrdersDialog frag = new SortOrdersDialog();
        Bundle args = new Bundle();
        args.putInt(TAB_ID_ARG, tab);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {
        // The array positions are the stored values: 0 means time and 1 means distance, and
        // filter.getSort() is passed back below as the checked index.
        CharSequence[] items = {getString(R.string.sort_by_time), getString(R.string.sort_by_distance)};
        final FilterPreferences filter = new FilterPreferences(app, getArguments().getInt(TAB_ID_ARG));
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.orders_sorting))
                .setSingleChoiceItems(items, filter.getSort(), null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final ListView listView = ((AlertDialog) dialog).getListView();
                        // No item listener is set, so the selection is read only here, when OK is
                        // pressed.
                        int checkedItem = listView.getCheckedItemPosition();
                        filter.setSort(checkedItem);
                        // This runs after setSort, so the new sort is already saved by the time
                        // the change notification for Order goes out.
                        Order.notifyChanged(Order.class);
                    }
                })
                .create();
    }
}
