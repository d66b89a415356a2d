/*
 * Dialog preference that shows the entries as a multi-choice list and keeps the chosen entry
 * values as a string set. Editing works on the working copy mNewValues, created when the dialog is
 * prepared and cleared when it closes. Clicks add or remove values and raise mPreferenceChanged
 * only when the set actually changes. Only a positive close with a change offers the set to the
 * change listener, and if it accepts, setValues replaces mValues and persists a copy. The first
 * value is either the persisted set or the default array that onGetDefaultValue turns into a set.
 */
package com.cynorio.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.h6ah4i.android.compat.preference.PreferenceCompat;

import java.util.HashSet;
import java.util.Set;

/**
 * A preference that lets the driver pick several values of a list and keeps them as a
 * string set (persisted through the mulsellistprefcompat library's {@link PreferenceCompat}).
 * Unlike the library's own class it lets subclasses reach the values being edited
 * ({@link #mNewValues}, {@link #mPreferenceChanged}) and the checked items of the dialog
 * ({@link #getSelectedItems(Set)}).
 */
public class MultiSelectListPreferenceCompat extends DialogPreference {

    // sorted by attribute id, as obtainStyledAttributes requires
    private static final int[] ATTRS = {android.R.attr.entries, android.R.attr.entryValues};
    /**
     * Indices into ATTRS for the TypedArray lookups; they must follow the order of that array.
     */
    private static final int ATTR_ENTRIES = 0;
    private static final int ATTR_ENTRY_VALUES = 1;

    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;
    /**
     * Never null: setValues clears and refills this same set, so a set returned by getValues
     * reflects later changes.
     */
    private Set<String> mValues = new HashSet<String>();

    /**
     * Working set of the open dialog, null when no edit is in progress; package-private along with
     * the flag below.
     */
    Set<String> mNewValues;
    boolean mPreferenceChanged;

    public MultiSelectListPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);

        // An absent attribute leaves the array null, which onPrepareDialogBuilder rejects; the
        // TypedArray is recycled once both arrays are read.
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        mEntries = a.getTextArray(ATTR_ENTRIES);
        mEntryValues = a.getTextArray(ATTR_ENTRY_VALUES);
        a.recycle();
    }

    public MultiSelectListPreferenceCompat(Context context) {
        this(context, null);
    }

    public void setEntries(CharSequence[] entries) {
        mEntries = entries;
    }

    public CharSequence[] getEntries() {
        return mEntries;
    }

    public void setEntryValues(CharSequence[] entryValues) {
        mEntryValues = entryValues;
    }

    public CharSequence[] getEntryValues() {
        return mEntryValues;
    }

    public void setValues(Set<String> values) {
        // The input is copied and null becomes an empty set, so setValues(null) clears mValues and
        // persists an empty set.
        Set<String> newValues = values != null ? new HashSet<String>(values) : new HashSet<String>();
        mValues.clear();
        mValues.addAll(newValues);
        PreferenceCompat.persistStringSet(this, newValues);
    }

    public Set<String> getValues() {
        return mValues;
    }

    /**
     * Scans from the end, so with duplicate values the last index wins; a null value or no
     * entryValues gives -1.
     */
    public int findIndexOfValue(String value) {
        if (value != null && mEntryValues != null) {
            for (int i = mEntryValues.length - 1; i >= 0; i--) {
                if (mEntryValues[i].equals(value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        if (mEntries == null || mEntryValues == null) {
            throw new IllegalStateException(
                    "MultiSelectListPreference requires an entries array and an entryValues array.");
        }

        // An existing working set is reused rather than reset from mValues.
        if (mNewValues == null) {
            mNewValues = new HashSet<String>(mValues);
            mPreferenceChanged = false;
        }

        boolean[] checkedItems = getSelectedItems(mNewValues);
        builder.setMultiChoiceItems(mEntries, checkedItems,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        String value = mEntryValues[which].toString();
                        if (isChecked) {
                            // add and remove return true only when the set changes. Checking and
                            // then unchecking the same item still leaves the flag true, although
                            // the set ends up equal again.
                            mPreferenceChanged |= mNewValues.add(value);
                        } else {
                            mPreferenceChanged |= mNewValues.remove(value);
                        }
                    }
                });
    }

    /**
     * Requires a non-null mEntryValues. Each position is true when its value is in the set; values
     * with no entry are ignored.
     */
    boolean[] getSelectedItems(Set<String> values) {
        CharSequence[] entryValues = mEntryValues;
        boolean[] result = new boolean[entryValues.length];
        for (int i = 0; i < entryValues.length; i++) {
            result[i] = values.contains(entryValues[i].toString());
        }
        return result;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // A cancelled dialog, or one with no change, discards the edits; the listener can also
        // veto them.
        if (positiveResult && mPreferenceChanged) {
            Set<String> values = mNewValues;
            if (callChangeListener(values)) {
                setValues(values);
            }
        }
        // Cleared on every close so the next dialog starts again from mValues.
        mNewValues = null;
        mPreferenceChanged = false;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A null default array yields an empty set rather than null.
        CharSequence[] defaultValues = a.getTextArray(index);
        Set<String> result = new HashSet<String>();
        if (defaultValues != null) {
            for (CharSequence value : defaultValues) {
                result.add(value.toString());
            }
        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Restoring reads the persisted set, with the current mValues as the fallback.
        setValues(restoreValue
                ? PreferenceCompat.getPersistedStringSet(this, mValues)
                : (Set<String>) defaultValue);
    }
}
