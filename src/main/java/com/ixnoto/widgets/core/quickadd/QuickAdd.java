/*
 * Turns typed or spoken text into a calendar event and saves it into the calendar chosen in the
 * spinner. onCreate keeps a fixed order: it sets up the preference store, picks the theme before
 * super.onCreate, requests window features before setContentView, binds views, picks a parser and
 * starts CalendarLoadTask with OK disabled. The fullscreen preference selects either a dialog with
 * its own buttons or an action bar whose speech items follow three flags applied in
 * onPrepareOptionsMenu. Buttons and menu items both pass through handleAction by id, and results
 * return on request code 1 for speech and 2 for preferences.
 */
package com.ixnoto.widgets.core.quickadd;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.ProVersionChecker;
import com.ixnoto.widgets.core.base.common.DateTimeUtils;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.calendar.model.CalendarEventInstance;
import com.ixnoto.widgets.core.calendar.model.CalendarInfo;
import com.ixnoto.widgets.core.quickadd.base.DateOrder;
import com.ixnoto.widgets.core.quickadd.base.QuickAddParser;
import com.ixnoto.widgets.core.quickadd.hebrew.HebrewPatterns;
import com.ixnoto.widgets.core.quickadd.hebrew.HebrewRecurrenceParser;
import com.ixnoto.widgets.core.quickadd.recognizers.RecurrencePatterns;

import java.util.ArrayList;
import java.util.List;

public class QuickAdd extends SherlockActivity implements View.OnClickListener {
	EditText entryField;
	
	/**
	 * Recognizer alternatives from the last successful speech result. It is null until then, and
	 * while null showSpeechResults does nothing.
	 */
	ArrayList speechResults;
	
	/**
	 * Replaced by selectParser when the text switches between Hebrew and non-Hebrew. getDateOrder
	 * and loadSettings are read from whichever instance is current.
	 */
	QuickAddParser parser = new RecurrencePatterns();

	TextView descriptionView;

	/**
	 * The event that buildEventDescription, addEvent and openInCalendarAndFinish read. onCreate
	 * sets it from parse("").
	 */
	CalendarEventInstance event;

	private ImageButton buyButton;

	private ImageButton speechMoreButton;

	private ImageButton speechButton;

	private Button moreButton;

	Button okButton;

	private ProgressBar progressBar;

	Spinner calendarSpinner;

	private CalendarLoadTask loadTask;

	private View speechContainer;

	/**
	 * These three flags are used only in action-bar mode, where onPrepareOptionsMenu copies them
	 * onto the speech menu items after each invalidateOptionsMenu.
	 */
	private boolean speechAvailable = false;

	private boolean speechEnabled = false;

	private boolean speechMoreVisible = false;

	/**
	 * Set in applyThemeAndLayout. When it is true, the speech, speech-more, container and
	 * preferences views are never looked up and stay null.
	 */
	private boolean fullscreen = false;

	private ImageButton preferencesButton;

	/**
	 * Taken from the launch intent and 0 when the extra is missing. 0 equals
	 * AppWidgetManager.INVALID_APPWIDGET_ID, so a launch without a widget reloads calendars after
	 * preferences close.
	 */
	public int widgetId = 0;

	private Handler handler = new Handler();

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The store must be ready before applyThemeAndLayout reads the fullscreen preference.
		PreferenceStore.init(getApplicationContext(), null);

		// The theme is set before super.onCreate so that it applies to the window the activity
		// creates.
		int layoutId = applyThemeAndLayout();

		super.onCreate(savedInstanceState);

		boolean customTitle = false;

		// Window features must be requested before setContentView. customTitle is true only when
		// the custom title feature is granted.
		if (!fullscreen)
			customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		if (fullscreen) {
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		} else {
			if (Build.VERSION.SDK_INT < 14)
				getSherlock().requestFeature(Window.FEATURE_NO_TITLE);
		}

		setContentView(layoutId);

		// The status bar layout supplies progressBar. Otherwise it stays null, and
		// setProgressVisible handles that case.
		if (customTitle) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.status_bar);

			progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		}

		// Loads the parser's settings before the first parse below.
		selectParser("");

		Intent intent = getIntent();
		// A missing extra gives 0, and then no date is put into the text.
		long begin = intent.getLongExtra("beginTime", 0);
		widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

		event = parser.parse("");

		entryField = (EditText) findViewById(R.id.quickadd_entry);

		descriptionView = (TextView) findViewById(R.id.quickadd_event_description);
		descriptionView.setText(buildEventDescription());

		buyButton = (ImageButton) findViewById(R.id.button_buy);
		okButton = (Button) findViewById(R.id.button_ok);
		moreButton = (Button) findViewById(R.id.button_more);

		calendarSpinner = (Spinner) findViewById(R.id.calendars);
		
		if (!fullscreen) {
			speechContainer = findViewById(R.id.button_speech_container);
			speechButton = (ImageButton) findViewById(R.id.button_speech);
			speechMoreButton = (ImageButton) findViewById(R.id.button_speech_more);
			preferencesButton = (ImageButton) findViewById(R.id.button_prferences);
		}

		entryField.addTextChangedListener(new EntryTextWatcher(this));

		okButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		buyButton.setOnClickListener(this);

		if (preferencesButton != null)
			preferencesButton.setOnClickListener(this);

		if (ProVersionChecker.isProVersion(this))
			buyButton.setVisibility(View.GONE);

		// An empty list of speech recognizer activities hides the speech controls in dialog mode
		// and the speech item in action-bar mode.
		List<ResolveInfo> res = this.getPackageManager()
				.queryIntentActivities(
						new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
						0);

		if (!fullscreen) {
			if (res.size() != 0) {
				speechButton.setOnClickListener(this);
				speechMoreButton.setOnClickListener(this);
				speechMoreButton.setVisibility(View.GONE);
				speechContainer.setVisibility(View.VISIBLE);
			} else {
				speechContainer.setVisibility(View.GONE);
			}
		} else {
			speechEnabled = res.size() == 0 ? false : true;
			speechAvailable = speechEnabled;
			speechMoreVisible = false;

			invalidateOptionsMenu();
		}
		
		// Prefills the chosen day unless it is today. For example, with dMy order the text starts
		// with day/month/four-digit-year and a space, so typing continues after the date. Any
		// other order adds nothing.
		if (begin != 0 && !DateUtils.isToday(begin)){		
			switch (parser.getDateOrder()) {
				case dMy:
					entryField.append(DateFormat.format("dd/MM/yyyy", begin)+" ");
					break;
				case Mdy:
					entryField.append(DateFormat.format("MM/dd/yyyy", begin)+" ");
					break;
				case yMd:
					entryField.append(DateFormat.format("yyyy/MM/dd", begin)+" ");
					break;
			}
		}
		
		// OK stays disabled from here until the load task re-enables it.
		startLoadTask();
	}

	/**
	 * Reads the fullscreen preference and returns the matching layout. It must run before
	 * super.onCreate.
	 */
	private int applyThemeAndLayout() {
		int layout = R.layout.quickadd;

		fullscreen = PreferenceHelper.getBoolean(getApplicationContext(), "QuickAddFullscreenView", false);
		
		if (fullscreen) {
			setTheme(R.style.Theme_Sherlock_Light);
			layout = R.layout.quickadd_with_actionbar;
		} else {
			setTheme(R.style.Theme_LightDialog);
		}

		return layout;
	}

	/**
	 * Each call creates a new CalendarLoadTask and keeps only the newest one in loadTask.
	 */
	private void startLoadTask() {
		okButton.setEnabled(false);
		setProgressVisible(true);

		loadTask = new CalendarLoadTask(this);
		loadTask.execute();
	}

	/**
	 * In dialog mode without a custom title, neither branch applies, so no progress is shown.
	 */
	final void setProgressVisible(boolean isVisible) {
		if (progressBar != null)
			progressBar.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
		else if (fullscreen)
			setSupportProgressBarIndeterminateVisibility(isVisible);
	}

	/**
	 * Builds a header line from the event's account name, optional description and location lines,
	 * a when line, and the recurrence text without a trailing newline. A null or empty description
	 * or location leaves out its line entirely.
	 */
	final String buildEventDescription() {
		String title = event.getAccountName();
		String description = event.getDescription();
		String location = event.getLocation();
		String when = DateTimeUtils.formatDateRange(this,
				event.getTimeZone(), event.isAllDay(),
				event.getBeginMillis(), event.getEndMillis(), true);
		String recurrence = event.getRecurrenceDescription();

		StringBuilder sb = new StringBuilder(getString(R.string.header)).append(": ")
				.append(title).append("\n");

		if (description != null && !description.equals("")) {
			sb.append(getString(R.string.description)).append(": ").append(description).append("\n");
		}

		sb.append(getString(R.string.when)).append(": ").append(when).append("\n");

		if (location != null && !location.equals(""))
			sb.append(getString(R.string.location)).append(": ").append(location).append("\n");

		if (recurrence != null)
			sb.append(recurrence);

		return sb.toString();
	}

	/**
	 * A null uri means no calendar was selected or the provider inserted nothing. The code then
	 * falls back to the calendar's own insert screen.
	 */
	private void addEventAndFinish() {
		Uri uri = addEvent(true);

		if (uri != null) {
			Toast.makeText(getApplicationContext(), R.string.quick_add_added_notification, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		openInCalendarAndFinish();
	}

	/**
	 * The activity finishes even when no calendar is selected. It stays open, with the typed text,
	 * when no app handles the insert intent.
	 */
	private void openInCalendarAndFinish() {
		CalendarInfo ci = getSelectedCalendar();
		
		if (ci != null) {
			event.setCalendarId(ci.getCalendarId());
			ci.setAccessRole(null);
			
			Intent intent = ci.getProvider().getInsertIntent(event);

			if (intent != null) {
				// The flag lets the calendar app's insert screen open in its own task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// Returning here skips finish, so the typed text stays on screen.
					return;
				}
			}
		}

		finish();
	}

	private Uri addEvent(boolean silent) {

		CalendarInfo ci = getSelectedCalendar();

		if (ci == null)
			return null;

		long start = event.getBeginMillis();
		long end = event.getEndMillis();

		event.setCalendarId(ci.getCalendarId());

		event.setBeginMillis(start);
		event.setEndMillis(end);

		ci.setAccessRole(null);

		// The event's interval in minutes is passed to the provider together with the event.
		int intervalMinutes = event.getIntervalMinutes();

		return ci.getProvider().insertEvent(this, event, intervalMinutes);
	}

	/**
	 * Returns null while the spinner has no selected item, for example before CalendarLoadTask
	 * fills it.
	 */
	protected CalendarInfo getSelectedCalendar() {
		return (CalendarInfo) calendarSpinner.getSelectedItem();
	}

	/**
	 * View ids and menu item ids share the same R.id values, so one switch serves both. An unknown
	 * id returns false, which means not handled.
	 */
	public boolean handleAction(int id) {
		boolean result = true;

		if (id == R.id.button_ok) {
			addEventAndFinish();
		} else if (id == R.id.button_more) {
			openInCalendarAndFinish();
		} else if (id == R.id.button_speech) {
			startSpeechRecognition();
		} else if (id == R.id.button_speech_more) {
			showSpeechResults();
		} else if (id == R.id.button_buy) {
			showBuyDialog();
		} else if (id == R.id.button_prferences) {
			openPreferences();
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Request code 2 is handled in onActivityResult, which reloads settings when the result is
	 * RESULT_OK.
	 */
	private void openPreferences() {
		Intent intent = new Intent(this, QuickAddPreferencesActivity.class);
		
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		
		startActivityForResult(intent, 2);
	}

	private void showBuyDialog() {
		ProVersionChecker.showBuyDialog(this);
	}

	/**
	 * Lists every recognizer alternative. Picking one replaces the entry text through
	 * ItemClickListener.
	 */
	private void showSpeechResults() {
		if (speechResults != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.quick_add));
			CharSequence[] items = (CharSequence[]) speechResults
					.toArray(new CharSequence[speechResults.size()]);
			builder.setItems(items, new ItemClickListener(this, items));
			AlertDialog alert = builder.create();
			alert.show();
		}

	}

	private void startSpeechRecognition() {
		Intent intent = new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.quick_add));

		// The speech controls stay disabled until onActivityResult receives request code 1,
		// whatever its result code.
		if (!fullscreen) {
			speechButton.setEnabled(false);
			speechMoreButton.setEnabled(false);
		} else {
			speechEnabled = false;
			speechMoreVisible = false;

			invalidateOptionsMenu();
		}

		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (!fullscreen) {
				speechButton.setEnabled(true);
				speechMoreButton.setEnabled(true);
			} else {
				speechEnabled = true;
				// This uses the results held before this request. On RESULT_OK the value is
				// recomputed below from the new list.
				speechMoreVisible = speechResults != null && speechResults.size() > 1;

				invalidateOptionsMenu();
			}

			if (resultCode == RESULT_OK) {
				// The first alternative goes into the entry field. More than one alternative makes
				// the speech-more control appear, for example 3 results make it visible and 1
				// hides it.
				speechResults = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

				if (!fullscreen) {
					if (speechResults.size() > 1) {
						speechMoreButton.setVisibility(View.VISIBLE);
					} else {
						speechMoreButton.setVisibility(View.GONE);
					}
				} else {
					speechMoreVisible = speechResults.size() > 1 ? true : false;
					invalidateOptionsMenu();
				}

				if (speechResults.size() > 0)
					entryField.setText((CharSequence) speechResults.get(0));
			}
		} else if (requestCode == 2) {
			// QuickAddPreferencesActivity sets RESULT_OK as soon as it is created, so this runs
			// after any visit to it.
			if (resultCode == RESULT_OK) {
				if (!isFinishing()) {
					if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
						startLoadTask();
					
					if (parser != null)
						parser.loadSettings(this);
					
					// setText fires the text watcher again, so the current text is handled with
					// the reloaded settings.
					if (entryField != null)
						entryField.setText(entryField.getText().toString());
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		handleAction(id);
	}

	/**
	 * Uses HebrewRecurrenceParser when hebrewWordPattern finds a match in the text and
	 * RecurrencePatterns otherwise. A new instance is made only when the class changes, but
	 * settings reload on every call.
	 */
	void selectParser(String text) {
		if (HebrewPatterns.hebrewWordPattern.matcher(text).find()) {
			if (!parser.getClass().equals(HebrewRecurrenceParser.class))
				parser = new HebrewRecurrenceParser();
		} else {
			if (!parser.getClass().equals(RecurrencePatterns.class))
				parser = new RecurrencePatterns();
		}

		parser.loadSettings(getApplicationContext());
	}

	/**
	 * Only action-bar mode inflates menu items, and dialog mode relies on its buttons.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (fullscreen) {
			getSupportMenuInflater().inflate(R.menu.quickadd_actionbar_items, menu);
			return true;
		} else {
			return super.onCreateOptionsMenu(menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return handleAction(item.getItemId());
	}

	/**
	 * Items are null-checked because findItem returns null for items that were never inflated.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem speechItem = menu.findItem(R.id.button_speech);
		if (speechItem != null) {
			speechItem.setEnabled(speechEnabled);
			speechItem.setVisible(speechAvailable);
		}

		MenuItem moreItem = menu.findItem(R.id.button_speech_more);
		if (moreItem != null) {
			moreItem.setVisible(speechMoreVisible);
		}

		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The keyboard request is delayed 500 ms. ShowKeyboardRunnable then shows it only when no
		// hardware keyboard is open.
		handler.postDelayed(new ShowKeyboardRunnable(this), 500);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// entryField can be null if onCreate did not get as far as binding it.
		if (entryField != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(entryField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
