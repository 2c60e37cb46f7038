/*
 * Provides a screen for writing a text post and sending it to Facebook, Twitter or both. The
 * intent extra "source" picks the mode: 0 offers both services, 1 only Facebook, and 2 only
 * Twitter. Mode 2 also reads "type", "destination" and "replyToId". onCreate binds the views once
 * and onNewIntent swaps in the new intent; both then rebuild all state through setupViews. Each
 * session is restored from stored login data, and a failed restore leaves it null, which unticks
 * and disables its checkbox. onShareClicked passes the ticked sessions and the message to a
 * SendUpdateTask.
 */
package com.ixnoto.widgets.core.timeline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.facebook.FacebookSession;
import com.ixnoto.widgets.core.twitter.TwitterSession;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;

public class PostComposer extends Activity implements View.OnClickListener {
	private com.facebook.android.Facebook facebookSession;
	private Twitter twitter;
	EditText entryText;
	Button okButton;
	private CheckBox twitterCheckBox;
	private CheckBox facebookCheckBox;
	TextView charCountView;
	private int source = 0;
	private int type = 0;
	private String destination = null;
	String replyToId = null;
	
	private Handler handler = new Handler();

	/**
	 * Resets every field and view first, so a reused activity keeps nothing from the previous
	 * intent. Both checkboxes start GONE and only mode 0 shows them again. In modes 1 and 2 they
	 * stay hidden, but their checked state still decides what onShareClicked sends.
	 */
	private void setupViews() {
		entryText.setText("");
		entryText.setEnabled(true);
		okButton.setEnabled(false);
		twitterCheckBox.setVisibility(View.GONE);
		facebookCheckBox.setVisibility(View.GONE);
		charCountView.setVisibility(View.GONE);
		type = 0;
		destination = null;
		replyToId = null;
		
		source = getIntent().getIntExtra("source", 0);
		if (source == 0) {
			facebookSession = createFacebookSession();
			
			facebookCheckBox.setVisibility(View.VISIBLE);
			facebookCheckBox.setChecked(facebookSession != null);
			facebookCheckBox.setEnabled(facebookSession != null);
			
			twitter = createTwitter();
			
			twitterCheckBox.setVisibility(View.VISIBLE);
			twitterCheckBox.setChecked(twitter != null);
			twitterCheckBox.setEnabled(twitter != null);
		} else
		if (source == 1) {
			entryText.setHint(R.string.facebook_post_hint);
			facebookSession = createFacebookSession();
			
			facebookCheckBox.setChecked(facebookSession != null);
			facebookCheckBox.setEnabled(facebookSession != null);
			
			twitter = null;
			
			twitterCheckBox.setChecked(false);
			twitterCheckBox.setEnabled(false);
		} else
		if (source == 2) {
			entryText.setHint(R.string.twitter_post_hint);
			twitter = createTwitter();
			
			twitterCheckBox.setChecked(twitter != null);
			twitterCheckBox.setEnabled(twitter != null);
			
			facebookSession = null;
			
			facebookCheckBox.setChecked(false);
			facebookCheckBox.setEnabled(false);
			
			type = getIntent().getIntExtra("type", 0);
			destination = getIntent().getStringExtra("destination");
			// With type 1 only the title changes. With type 0 the destination text is prefilled,
			// but only into an empty box.
			if (type == 1 && destination != null) {
				TextView title = (TextView) findViewById(R.id.post_composer_title);
				title.setText("Direct Message to "+destination);
			} else
			if (type == 0 && destination != null && entryText.length() == 0) {
				entryText.append(destination + " ");
				// The text was empty before the append, so destination indices match text indices.
				// For "RT @bob", lastIndexOf("@") is 3 and the length is 7, so "@bob" is selected.
				if (destination.contains(" ") && destination.lastIndexOf("@") != -1)
					entryText.setSelection(destination.lastIndexOf("@"), destination.length());
			}
			replyToId = getIntent().getStringExtra("replyToId");
		}
		
		// With no session the OK button stays disabled from the reset above, and the entry box is
		// locked.
		if (twitter == null && facebookSession == null) {
			entryText.setHint("You are not logged in!\nPlease go to widget's settings and use Account Login");
			entryText.setEnabled(false);
		} else {
			okButton.setEnabled(true);
		}
		
		charCountView.setVisibility(twitterCheckBox.isChecked() ? View.VISIBLE : View.GONE);
		twitterCheckBox.setOnCheckedChangeListener(new ComposerVisibilityListener(this));
	}
	
	/**
	 * Returns null when FacebookSession.loadSession reports failure, so callers test login by a
	 * null check.
	 */
	private com.facebook.android.Facebook createFacebookSession() {
		com.facebook.android.Facebook session = new com.facebook.android.Facebook("YOUR_FACEBOOK_APP_ID");
		if (!FacebookSession.loadSession(session, this)) {
			session = null;
		}
		return session;
	}
	
	/**
	 * Builds a fresh Twitter instance on each call and keeps it only if
	 * TwitterSession.restoreSession succeeds; otherwise it returns null.
	 */
	private Twitter createTwitter() {
		TwitterFactory factory = new TwitterFactory();
		Twitter tw = factory.getInstance();
		
		if (!TwitterSession.restoreSession(tw, getApplicationContext())) {
			tw = null;
		}
		
		return tw;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == okButton.getId()) {
			onShareClicked(v);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// PreferenceStore is initialised before the activity and its views are set up.
		PreferenceStore.init(getApplicationContext(), null);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_composer);

		okButton = (Button) findViewById(R.id.button_ok);
		okButton.setOnClickListener(this);

		twitterCheckBox = (CheckBox) findViewById(R.id.post_composer_twitter);
		facebookCheckBox = (CheckBox) findViewById(R.id.post_composer_facebook);
		charCountView = (TextView) findViewById(R.id.twitter_post_char_count);
		entryText = (EditText) findViewById(R.id.post_composer_entry);
		entryText.addTextChangedListener(new CharCountWatcher(this));

		setupViews();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Without setIntent, getIntent() inside setupViews would still return the old intent and
		// reread its extras.
		setIntent(intent);
		
		setupViews();
	}

	/**
	 * An empty message stops here with a toast. Otherwise a service whose checkbox is unticked is
	 * dropped even if its session exists. For example, in mode 0 with only Facebook ticked, tw
	 * becomes null and only fs is sent.
	 */
	public void onShareClicked(View v) {
		String message = entryText.getText().toString();
		if (message.length() == 0) {
			Toast.makeText(this, "Please write some text", Toast.LENGTH_SHORT).show();
		} else {
			com.facebook.android.Facebook fs = this.facebookSession;
			Twitter tw = twitter;
			
			if (!twitterCheckBox.isChecked()) tw = null;
			if (!facebookCheckBox.isChecked()) fs = null;
			if (tw == null && fs == null) {
				Toast.makeText(this, "You must select at least one service (Facebook / Twitter)", Toast.LENGTH_SHORT).show();
			} else {
				// Disables the clicked button before the task starts, so further taps do not queue
				// another send.
				v.setEnabled(false);
				// send in a background task
				new SendUpdateTask(this).execute(fs, tw, message, type, destination);
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// show keyboard after a short delay
		handler.postDelayed(new KeyboardShowRunnable(this), 500);
	}
}
