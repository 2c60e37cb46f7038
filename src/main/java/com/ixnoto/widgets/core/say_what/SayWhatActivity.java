/*
 * A floating compose window launched from one widget instance. It places itself over the widget's
 * screen bounds, lets the user switch between a Facebook, Twitter or combined target, and posts
 * the typed text through PostStatusTask. setupFromIntent reads the widget id, restores both
 * sessions and loads the source stored for that id; setPosting then decides from those clients and
 * sourceMode whether posting is allowed. The per-widget source is shared with SayWhatService
 * through PREFERENCE_SOCIAL_SOURCE, and changing it here asks the service to redraw the widget.
 * onCreate must bind the views before calling setupFromIntent, which uses them.
 */
package com.ixnoto.widgets.core.say_what;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.common.DisplayUtils;
import com.ixnoto.widgets.core.base.common.WidgetIdUtils;
import com.ixnoto.widgets.core.base.drawable.ThemeProvider;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.facebook.FacebookLoginActivity;
import com.ixnoto.widgets.core.facebook.FacebookSession;
import com.ixnoto.widgets.core.twitter.TwitterLoginActivity;
import com.ixnoto.widgets.core.twitter.TwitterSession;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;

public class SayWhatActivity extends Activity implements View.OnClickListener {

    /**
     * Key pattern for a widget's source mode (0 both, 1 Facebook, 2 Twitter, as in SocialSources);
     * it is always passed to PreferenceStore together with the widget id.
     */
    static final String PREFERENCE_SOCIAL_SOURCE = "SayWhatSocialSource-%d";

    private int widgetId;

    /**
     * Package-visible because CharCountWatcher writes countView and ShowKeyboardRunnable reads
     * postText directly.
     */
    TextView countView;
    EditText postText;

    private ImageView socialServicesButton;
    private ImageView shareButton;
    private TextView accountModeView;

    /**
     * Null when no saved session could be restored or after a logout; setPosting treats null as
     * logged out for the selected source.
     */
    private Twitter twitter;
    private Facebook facebook;

    /**
     * Index into SocialSources.SOURCE_ICONS: 0 posts to both services, 1 to Facebook only, 2 to
     * Twitter only.
     */
    private int sourceMode;

    /**
     * Created during construction on the main thread, so the delayed keyboard runnable also runs
     * there.
     */
    private Handler handler = new Handler();

    private void setupFromIntent() {
        final Intent intent = getIntent();

        int[] ids = WidgetIdUtils.getWidgetIdsFromBundle(this, intent.getExtras());
        // Exactly one valid id is required; no ids, several ids or an invalid id close the window
        // before any setup.
        if (ids == null || ids.length != 1 || ids[0] == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        widgetId = ids[0];

        // Position the window directly over the target
        final Rect sourceBounds = intent.getSourceBounds();
        if (sourceBounds != null) {
            final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            final Window window = getWindow();
            final WindowManager.LayoutParams params = window.getAttributes();
            params.x = sourceBounds.left;
            params.y = sourceBounds.top;
            boolean landscape = DisplayUtils.isLandscape(this);
            // Only in portrait with the hardware keyboard hidden: a widget whose top lies below
            // mid-screen is lifted to 85 dp above the middle, and the window resizes for the soft
            // keyboard. Example: on an 800 px tall display with a top of 600, y becomes 400 minus
            // 85 dp.
            if (!landscape && getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
                // softkeyboard - back off a bit
                if (params.y > display.getHeight() / 2) {
                    // need to jump further
                    params.y = display.getHeight() / 2 - DisplayUtils.dipToPx(this, 85);
                    params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
                }
            }
            // The height is the widget's height plus 25 dp of slack; the width matches the widget
            // exactly.
            params.height = sourceBounds.bottom - sourceBounds.top + DisplayUtils.dipToPx(this, 25);
            params.width = sourceBounds.right - sourceBounds.left;
            params.gravity = Gravity.TOP | Gravity.LEFT;
            // Source bounds are screen coordinates, so the layout is measured from the screen's
            // corner rather than inside the decor.
            params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
            // we want it both !touch-modal and watch outside touches
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            window.setAttributes(params);
        }

        // Defaults to Facebook only (1) when this widget has no stored choice.
        sourceMode = PreferenceStore.getInt(this, widgetId, PREFERENCE_SOCIAL_SOURCE, SocialSources.SOURCE_FACEBOOK);

        twitter = createTwitter();
        facebook = createFacebook();
        shareButton.setVisibility(View.VISIBLE);
        accountModeView.setVisibility(View.VISIBLE);
        socialServicesButton.setImageResource(SocialSources.SOURCE_ICONS[sourceMode]);
        countView.setVisibility(SocialSources.isTwitterSource(sourceMode) ? View.VISIBLE : View.GONE);
        // Clearing and then appending the current text puts the cursor at its end and fires
        // CharCountWatcher, so the counter matches a kept draft.
        final String text = postText.getText().toString();
        postText.setText("");
        postText.append(text);
        // Runs last, so the hint, account label and enabled state reflect the clients just
        // restored.
        setPosting(false);
    }

    /**
     * Even with posting false, input stays disabled while the selected source lacks a session;
     * source 0 needs both clients. The tag records which action handleAccountButton should take.
     */
    final void setPosting(boolean posting) {
        boolean enabled = !posting;
        if ((SocialSources.isTwitterSource(sourceMode) && twitter == null) || (SocialSources.isFacebookSource(sourceMode) && facebook == null)) {
            postText.setHint("You are not logged in");
            accountModeView.setText(R.string.account_login);
            accountModeView.setTag(R.string.account_login);
            enabled = false;
        } else {
            postText.setHint(R.string.say_what_hint);
            accountModeView.setText(R.string.account_logout);
            accountModeView.setTag(R.string.account_logout);
        }
        shareButton.setEnabled(enabled);
        postText.setEnabled(enabled);
    }

    /**
     * Both factory methods return null unless a saved session is restored, and setPosting reads
     * that null as logged out.
     */
    private Facebook createFacebook() {
        Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
        if (FacebookSession.loadSession(facebook, this)) {
            return facebook;
        }
        return null;
    }

    private Twitter createTwitter() {
        Twitter twitter = new TwitterFactory().getInstance();
        if (TwitterSession.restoreSession(twitter, this.getApplicationContext())) {
            return twitter;
        }
        return null;
    }

    private void cycleSource() {
        // Advances from the stored value rather than the field. Past 2 it wraps to 0 or 1, as
        // SocialSources.nextSource decides.
        sourceMode = SocialSources.nextSource(this, PreferenceStore.getInt(this, widgetId, PREFERENCE_SOCIAL_SOURCE, SocialSources.SOURCE_FACEBOOK));
        PreferenceStore.putInt(this, widgetId, PREFERENCE_SOCIAL_SOURCE, sourceMode);
        PreferenceStore.commit();
        socialServicesButton.setImageResource(SocialSources.SOURCE_ICONS[sourceMode]);
        countView.setVisibility(SocialSources.isTwitterSource(sourceMode) ? View.VISIBLE : View.GONE);
        setPosting(false);
        // Asks the service to redraw this widget so its icon matches the new source.
        startService(new Intent(this, SayWhatService.class)
                .setAction(SayWhatService.ACTION_REFRESH)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
    }

    private void handleAccountButton() {
        // The tag set by setPosting picks the branch. Login opens the preferences screen with
        // request code 1, and onActivityResult answers that code by reloading sessions.
        if (accountModeView.getTag().equals(R.string.account_login)) {
            final Intent intent = new Intent(getApplicationContext(), SayWhatPreferencesActivity.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            startActivityForResult(intent, 1);
        } else {
            // Logout covers only the services in the current source; source 0 drops both clients.
            if (SocialSources.isFacebookSource(sourceMode)) {
                startActivity(new Intent(this, FacebookLoginActivity.class).putExtra("action", "logout"));
                facebook = null;
            }
            if (SocialSources.isTwitterSource(sourceMode)) {
                startActivity(new Intent(this, TwitterLoginActivity.class).putExtra("action", "logout"));
                twitter = null;
            }
            setPosting(false);
        }
    }

    private void sharePost() {
        final String status = postText.getText().toString();
        // Empty text posts nothing. The task gets null for any service the current source
        // excludes, so that service is skipped.
        if (status != null && !status.equals("")) {
            final Facebook fb = SocialSources.isFacebookSource(sourceMode) ? facebook : null;
            final Twitter tw = SocialSources.isTwitterSource(sourceMode) ? twitter : null;
            new PostStatusTask(this).execute(fb, tw, status);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the preferences screen; both sessions are reloaded because a login may
        // have happened there.
        if (requestCode == 1) {
            facebook = createFacebook();
            twitter = createTwitter();
            setPosting(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(socialServicesButton)) {
            cycleSource();
        } else if (v.equals(shareButton)) {
            sharePost();
        } else if (v.equals(accountModeView)) {
            handleAccountButton();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When this callback is delivered, the task is sent behind others instead of the window
        // being repositioned; with false this only works if this activity is the task's root.
        moveTaskToBack(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.say_what_activity_layout);

        accountModeView = (TextView) findViewById(R.id.log_account_mode);
        accountModeView.setOnClickListener(this);

        shareButton = (ImageView) findViewById(R.id.share_status);
        shareButton.setOnClickListener(this);

        socialServicesButton = (ImageView) findViewById(R.id.social_services);
        socialServicesButton.setOnClickListener(this);

        countView = (TextView) findViewById(R.id.twitter_count);

        postText = (EditText) findViewById(R.id.txt_post_status);
        postText.addTextChangedListener(new CharCountWatcher(this));

        // now let's steal the resources we need from Google Quick search
        ThemeProvider tp = SayWhatService.getResourceProvider(this, SayWhatService.GOOGLE_SEARCH);
        // Falls back to this app's own resources when the search app's resources can't be loaded;
        // each named drawable is applied only if it is found.
        if (tp == null) {
            tp = SayWhatService.getResourceProvider(this, getPackageName());
        }
        ImageView imageView = (ImageView) findViewById(R.id.saywhat_background);
        Drawable background = tp.getDrawableByName("search_floater");
        if (background != null)
            imageView.setImageDrawable(background);

        background = tp.getDrawableByName("textfield_search");
        if (background != null)
            postText.setBackgroundDrawable(background);

        background = tp.getDrawableByName("btn_search_dialog");
        if (background != null)
            shareButton.setBackgroundDrawable(background);

        background = tp.getDrawableByName("ic_btn_search");
        if (background != null)
            shareButton.setImageDrawable(background);

        setupFromIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the stored one so that setupFromIntent reads the new widget id.
        setIntent(intent);
        setupFromIntent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opens the soft keyboard 500 ms after the activity starts.
        handler.postDelayed(new ShowKeyboardRunnable(this), 500);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_OUTSIDE arrives only when setupFromIntent has set FLAG_WATCH_OUTSIDE_TOUCH; a
        // touch outside the window then closes it.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            finish();
        }
        return super.onTouchEvent(event);
    }

}
