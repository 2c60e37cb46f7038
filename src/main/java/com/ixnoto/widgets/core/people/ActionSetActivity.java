/*
 * Shows a single list dialog for choosing the click action of one widget entry. The widget id and
 * lookup key arrive as intent extras and are passed to ActionTypeClickListener, which receives the
 * parallel values array. Cancelling goes to ActionSetCancelListener, and the activity finishes
 * itself once it stops being visible.
 */
package com.ixnoto.widgets.core.people;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.os.Build;
import android.os.Bundle;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

public class ActionSetActivity extends Activity
{
    /**
     * Returns null after finishing when the two resource arrays differ in length, because index i
     * of the names must match index i of the values.
     */
    private Dialog buildActionDialog(Bundle extras)
    {
        final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
        final String lookupKey = extras.getString(ActionsColumns.ACTIONS_LOOKUP_KEY.name());
        final String[] actionNames = getResources().getStringArray(R.array.people_pref_clickaction_names);
        final String[] actionValues = getResources().getStringArray(R.array.people_pref_clickaction_values);

        if(actionNames.length != actionValues.length) {
            finish();
            return null;
        }

        // Both arrays get one extra slot for the leading "Default" entry. With three resource
        // actions they hold four items: index 0 is Default with value "-1", and index i maps to
        // resource entry i-1.
        final CharSequence[] names = new CharSequence[actionNames.length + 1];
        final CharSequence[] values = new CharSequence[actionNames.length + 1];

        names[0] = "Default";
        values[0] = "-1";
        for(int i = 1; i < names.length; i++) {
            names[i] = actionNames[i-1];
            values[i] = actionValues[i-1];
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.people_select_click_action));
        builder.setInverseBackgroundForced(true);
        builder.setItems(names, new ActionTypeClickListener(this, values, appWidgetId, lookupKey));
        builder.setOnCancelListener(new ActionSetCancelListener(this));
        return builder.create();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before showDialog, so the store is ready before the
        // dialog and its listeners are built.
        PreferenceStore.init(getApplicationContext(), null);
        super.onCreate(savedInstanceState);
        // From FROYO on, the Bundle overload hands the extras to onCreateDialog(int, Bundle).
        // Older versions call onCreateDialog(int), which reads the same extras from the intent.
        // Both paths build dialog id 0.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            showDialog(0, getIntent().getExtras());
        else
            showDialog(0);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return (id == 0) ? buildActionDialog(getIntent().getExtras()) : null;
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        return (id == 0) ? buildActionDialog(args) : null;
    }

    @Override
    protected void onStop() {
        // Finishes the activity when it leaves the screen, so it does not stay on the back stack.
        if(!isFinishing()) finish();
        super.onStop();
    }
}
