/*
 * Multi-select dialog preference that keeps its choices in memory only. Opening the dialog copies
 * savedValues into a fresh checkedItems array, which is shown as checkboxes and handed to a
 * listener created with this instance. Closing with a positive result copies the working array
 * back; any other close discards it.
 */
package com.ixnoto.widgets.core.base.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * A dialog preference that shows its entries as a list of checkboxes.
 */
public class CheckBoxListPreference extends DialogPreference {
    /**
     * Package-visible working copy, so the listener in this package can reach it; it is non-null
     * only while a dialog is open.
     */
    boolean[] checkedItems;
    private boolean[] savedValues;
    private CharSequence[] entries;

    public CheckBoxListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadEntries(context, attrs);
    }

    public CheckBoxListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadEntries(context, attrs);
    }

    /**
     * The entries come from android:entries; none is ticked until a choice is confirmed.
     */
    private void loadEntries(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.entries});
        entries = a.getTextArray(0);
        a.recycle();
        // Sized to the entries and all false, so nothing is ticked before the first confirmed
        // choice.
        savedValues = new boolean[entries.length];
    }

    @Override
    protected void onDialogClosed(boolean positiveResult){
        // Lengths match because both arrays are sized from entries.length.
        if(positiveResult)
            System.arraycopy(checkedItems, 0, savedValues, 0, checkedItems.length);

        // Clearing it makes the next dialog start again from savedValues.
        checkedItems = null;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder){
        checkedItems = new boolean[entries.length];
        System.arraycopy(savedValues, 0, checkedItems, 0, savedValues.length);

        builder.setMultiChoiceItems(
            entries,
            checkedItems,
            new CheckedItemsListener(this)
        );
    }
}
