/*
 * Settings screen opened by SayWhatActivity's login action. It loads the preference layout and
 * points its two login entries at the Facebook and Twitter login activities. It always reports
 * RESULT_OK, and the caller reloads both sessions when it returns.
 */
package com.ixnoto.widgets.core.say_what;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.facebook.FacebookLoginActivity;
import com.ixnoto.widgets.core.twitter.TwitterLoginActivity;

public class SayWhatPreferencesActivity extends SherlockPreferenceActivity {

    private Preference facebookPreference;
    private Preference twitterPreference;

    private void setupLoginPreferences() {
        // findPreference gives null for a key missing from say_what_preferences, so these keys
        // must match the XML.
        facebookPreference = findPreference("FacebookAccountLogin");
        facebookPreference.setIntent(new Intent(this, FacebookLoginActivity.class).putExtra("action", "login"));

        twitterPreference = findPreference("TwitterAccountLogin");
        twitterPreference.setIntent(new Intent(this, TwitterLoginActivity.class).putExtra("action", "login"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PreferenceStore.init(this.getApplicationContext(), null);
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.say_what_preferences);
        // Set before any login runs; SayWhatActivity checks only the request code, never this
        // result code.
        setResult(RESULT_OK);
        setupLoginPreferences();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
