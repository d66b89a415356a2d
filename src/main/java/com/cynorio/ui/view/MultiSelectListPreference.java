/*
 * Adds a neutral select-all/deselect-all toggle to a multi-select list preference dialog.
 * allSelected starts true when the number of stored values equals the number of entry values. Each
 * press checks or unchecks every row, replaces the pending value set and flips the button label.
 * The selected array is taken from the superclass in getSelectedItems and kept in step with the
 * ListView by setItemChecked.
 */
package com.cynorio.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.cynorio.R;

import java.util.HashSet;
import java.util.Set;

public class MultiSelectListPreference extends MultiSelectListPreferenceCompat {

    private boolean allSelected = false;
    private boolean[] selected;

    public MultiSelectListPreference(Context context) {
        super(context);
    }

    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        allSelected = getValues().size() == getEntryValues().length;
        // The null listener only makes the button appear. showDialog then sets a listener on the
        // Button itself, which replaces the dialog's own handler, so a press does not close the
        // dialog.
        builder.setNeutralButton(getSelectButtonText(), null);
    }

    private int getSelectButtonText() {
        return allSelected ? R.string.deselect_all : R.string.select_all;
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        final AlertDialog dialog = (AlertDialog) getDialog();
        // getButton returns a button only once the dialog is shown, so this must follow
        // super.showDialog.
        final Button button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!allSelected)
                    selectAll(dialog);
                else
                    deselectAll(dialog);

                allSelected = !allSelected;
                button.setText(getSelectButtonText());
            }
        });

        ListView listView = dialog.getListView();
        // Values missing from the entry values give -1 and are skipped.
        for (String value : getValues()) {
            int i = findIndexOfValue(value);

            if (i >= 0) {
                setItemChecked(listView, i, true);
            }
        }
    }

    public void selectAll(AlertDialog dialog) {
        Set<String> values = new HashSet<String>();
        CharSequence[] charSequences = getEntryValues();

        ListView listView = dialog.getListView();
        // Row i is paired with entry value i, so the adapter count must not exceed
        // getEntryValues().length.
        int count = dialog.getListView().getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            setItemChecked(listView, i, true);
            values.add(charSequences[i].toString());
        }

        setNewValues(values);
    }

    private void deselectAll(AlertDialog dialog) {
        int count = dialog.getListView().getAdapter().getCount();
        ListView listView = dialog.getListView();
        for (int i = 0; i < count; i++) {
            setItemChecked(listView, i, false);
        }

        setNewValues(new HashSet<String>());
    }

    private void setItemChecked(ListView listView, int i, boolean b) {
        listView.setItemChecked(i, b);
        selected[i] = b;
    }

    public void setNewValues(Set<String> values) {
        // Writes the pending set and the change flag inherited from the superclass; nothing is
        // persisted here.
        mNewValues = values;
        mPreferenceChanged = true;
    }

    @Override
    boolean[] getSelectedItems(Set<String> values) {
        // Keeps the superclass's array so that setItemChecked updates that same array.
        selected = super.getSelectedItems(values);
        return selected;
    }
}
