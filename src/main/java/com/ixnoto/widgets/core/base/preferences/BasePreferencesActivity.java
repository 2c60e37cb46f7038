/*
 * Abstract base for per-widget preference screens: every accepted preference change is written
 * into PreferenceStore under the current widgetId, committed, and recorded in the changed flag,
 * and list preferences get a "selected" summary on the way. The options menu offers home
 * navigation to MainActivity and a buy item that is hidden once refreshProStatus has found a pro
 * version. createLockedCopy builds a non-persistent placeholder for a pro-only preference that
 * opens the purchase dialog instead of editing. Subclasses must set widgetId before changes or
 * locked copies happen, since every store call is scoped by it.
 */
package com.ixnoto.widgets.core.base.preferences;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.ProVersionChecker;
import com.ixnoto.widgets.core.main.MainActivity;

import java.util.Arrays;

@SuppressWarnings("deprecation")
public abstract class BasePreferencesActivity
    extends SherlockPreferenceActivity
    implements Preference.OnPreferenceChangeListener
{
    /**
     * Scope id for every PreferenceStore read, write and key removal here; it stays 0 until a
     * subclass assigns it.
     */
    public int widgetId = 0;
    /**
     * Only refreshProStatus updates this; onPrepareOptionsMenu reads it to hide or show the buy
     * item.
     */
    protected boolean proVersion = false;
    /**
     * Set by onPreferenceChange; commitChanges and subclass stop handlers commit again only when
     * it is true.
     */
    public boolean changed = false;

    /**
     * One listener instance serves both the locked placeholders and the buy menu item.
     */
    private Preference.OnPreferenceClickListener buyClickListener = new BuyClickListener(this);

    /**
     * Returns a copy of the specified preference, but locked.
     */
    protected Preference createLockedCopy(Preference original){
        Preference newPref = new Preference(original.getContext());

        // Newer platforms show the badge as an icon; older ones get a custom layout instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            newPref.setIcon(R.drawable.preference_license_badge_left);
        else
            newPref.setLayoutResource(R.layout.preference_license);

        newPref.setEnabled(original.isEnabled());
        newPref.setOrder(original.getOrder());
        // The placeholder never writes a value of its own, and it has no key set here.
        newPref.setPersistent(false);
        newPref.setTitle(original.getTitle());
        newPref.setSummary(original.getSummary());

        // The stored value under the original key is dropped for this widget, so a locked feature
        // falls back to its default.
        PreferenceStore.removeKeys(original.getContext(), widgetId, new String[]{original.getKey()});

        newPref.setOnPreferenceClickListener(buyClickListener);

        return newPref;
    }

    protected void commitChanges(){
        if(changed) PreferenceStore.commit();
    }

    protected void refreshProStatus(){
        this.proVersion = ProVersionChecker.isProVersion(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getSupportMenuInflater().inflate(R.menu.preferences_activity_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy(){
        // Runs before super.onDestroy so pending edits reach the store while the activity is still
        // valid.
        commitChanges();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean handled;

        switch(item.getItemId()){
            case android.R.id.home:
                Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP returns to an existing MainActivity instance instead of stacking a new
                // one on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                handled = true;
                break;
            case R.id.prefs_menu_buy:
                // A null preference is passed because BuyClickListener never reads its argument.
                buyClickListener.onPreferenceClick(null);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue){
        if(preference instanceof ListPreference){
            ListPreference listPreference = (ListPreference) preference;
            // newValue is expected to be one of the entry values; its position selects the label,
            // e.g. values {"0","1","2"} with "2" picks entries[2].
            int selectedIndex = Arrays.asList(listPreference.getEntryValues()).indexOf(newValue);
            CharSequence newEntry = listPreference.getEntries()[selectedIndex];

            listPreference.setSummary(String.format("%s %s", getString(R.string.selected), newEntry));
        }

        // Only Boolean, String and Integer values are stored; any other type still reaches the
        // commit and sets changed.
        if(newValue instanceof Boolean)
            PreferenceStore.putBoolean(
                this,
                widgetId,
                preference.getKey(),
                ((Boolean) newValue).booleanValue()
            );
        else if(newValue instanceof String)
            PreferenceStore.putString(
                this,
                widgetId,
                preference.getKey(),
                (String) newValue
            );
        else if(newValue instanceof Integer)
            PreferenceStore.putInt(
                this,
                widgetId,
                preference.getKey(),
                ((Integer) newValue).intValue()
            );

        PreferenceStore.commit();
        changed = true;

        // Returning true lets the preference accept and keep the new value.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        MenuItem buyMenuItem = menu.findItem(R.id.prefs_menu_buy);

        if(this.proVersion) buyMenuItem.setVisible(false);
        else buyMenuItem.setVisible(true);

        return true;
    }
}
