package com.ixnoto.widgets.core.base.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * A dialog preference that shows its entries as a list of checkboxes.
 */
public class CheckBoxListPreference extends DialogPreference {
    /**
     * Working copy that exists only while the dialog is open; the multi-choice list toggles it in
     * place. savedValues holds the confirmed state.
     */
    boolean[] checkedItems;
    private boolean[] savedValues;
    private CharSequence[] entries;

    public CheckBoxListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult){
        // Only a positive close copies the working choices back; a cancel discards them.
        if(positiveResult)
            System.arraycopy(checkedItems, 0, savedValues, 0, checkedItems.length);

        checkedItems = null;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder){
        // The working array is sized to entries, so savedValues must not be longer than entries.
        checkedItems = new boolean[entries.length];
        System.arraycopy(savedValues, 0, checkedItems, 0, savedValues.length);

        builder.setMultiChoiceItems(
            entries,
            checkedItems,
            new CheckedItemsListener(this)
        );
    }
}
