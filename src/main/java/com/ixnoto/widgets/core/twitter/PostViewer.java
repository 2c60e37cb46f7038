/*
 * Shows one cached tweet in full and offers actions on it. The row to show comes from the intent's
 * "ID" extra. reset clears the per-tweet state and hides the buttons. loadTweet then fills the
 * views from the provider's "main" path and sets postId, senderName, the retweet fields and type.
 * Finally fetchTweet starts a LoadStatusTask for the same status through a restored Twitter
 * session. Clicks go through onClick: reply and direct message open PostComposer, retweet and
 * favorite run an ActionTask on the numeric postId, share opens a text chooser, and the profile
 * picture opens the sender's page.
 */
package com.ixnoto.widgets.core.twitter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.common.BitmapFetcher;
import com.ixnoto.widgets.core.base.common.DateTimeUtils;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.timeline.PostComposer;
import com.twitter.Autolink;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;

public class PostViewer extends Activity implements OnClickListener {
	private TextView headerText, messageText, sourceText, timeText;
	private ImageView profileImage;
	/**
	 * Provider _ID of the row to show, re-read from the intent's "ID" extra on every reset.
	 */
	private String rowId = null;
	/**
	 * Set by loadTweet and read by fetchTweet and the click handlers; null means not loaded yet or
	 * absent from the row.
	 */
	String postId = null, senderName = null, retweetPostId = null;
	private String retweetSenderName = null;
	/**
	 * The row's _TYPE column, -1 until a row is loaded; type 2 keeps reply and share hidden, and
	 * the value is passed on as the status request's kind.
	 */
	private int type = -1;
	/**
	 * Only the latest load is kept here, so reset and onDestroy can cancel it.
	 */
	private LoadStatusTask loadTask = null;
	ImageButton replyButton, retweetButton, directMessageButton, favoriteButton;
	View progressView;
	private ImageButton shareButton;
	
	/**
	 * Shares the displayed text, the tweet's web address and a signature line through a chooser;
	 * for example, sender "alice" and id "42" give a link ending in alice/status/42. Nothing
	 * happens until both the sender and the id are known.
	 */
	private void shareTweet(View v) {
		if(senderName != null && postId != null) {
			String tweet = messageText.getText().toString();
			String url = "http://twitter.com/#!/" + senderName + "/status/" + postId;
			String text = tweet + "\n\n" + url + "\n\n> via Android Pro Widgets";
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
	        intent.putExtra(Intent.EXTRA_SUBJECT, "Tweet from " + senderName);
	        intent.putExtra(Intent.EXTRA_TEXT, text);
	        startActivity(Intent.createChooser(intent, getText(R.string.share)));	
		}
	}
	
	/**
	 * Must run after the views are bound, because it hides the buttons. loadTweet goes first
	 * because fetchTweet takes its status id and kind from the fields loadTweet sets; if no row
	 * was found, those stay null and fetchTweet returns without a request.
	 */
	private void reset() {
		// Cancel any load started for a previous intent before the state it was fetching for is
		// cleared.
		if(loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		rowId = getIntent().getStringExtra("ID");
		postId = null;
		senderName = null;
		retweetPostId = null;
		retweetSenderName = null;
		type = -1;
		
		replyButton.setVisibility(View.GONE);
		retweetButton.setVisibility(View.GONE);
		directMessageButton.setVisibility(View.GONE);
		shareButton.setVisibility(View.GONE);
		favoriteButton.setVisibility(View.GONE);
		progressView.setVisibility(View.GONE);
		
		loadTweet();
		fetchTweet();
	}

	/**
	 * A tag equal to true selects action code 3 and anything else selects code 2; a non-numeric
	 * postId is logged and reported in a toast instead.
	 */
	private void onFavoriteClicked(View v) {
		if(postId != null) {
    		try {
				long id = Long.parseLong(postId);
				if(v.getTag().equals(true))
					new ActionTask(this, 3L).execute(id);
				else
					new ActionTask(this, 2L).execute(id);
			} catch(NumberFormatException e) {
				Log.e("TwitterPostViewer", e.getMessage());
				Toast.makeText(this, "Retweet failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Reads the one row whose _ID matches rowId and copies its columns by PostColumn ordinal,
	 * which relies on the provider's projection order. If no row matches, the fields stay cleared
	 * and the text views keep whatever they showed before.
	 */
	private void loadTweet() {
		// Without an ID there is nothing to show, so the activity finishes; reset still calls
		// fetchTweet afterwards, which returns early because the ids are null.
		if(rowId == null)
			finish();
		else {
			ContentResolver resolver = getContentResolver();
			Cursor cursor = resolver.query(TwitterContentProvider.contentUri.buildUpon().appendEncodedPath("main").build(), TwitterContentProvider.projection, PostColumn._ID + "=?", new String[] { rowId }, null);

			if(cursor != null) {
				if(cursor.moveToFirst()) {
					type = cursor.getInt(PostColumn._TYPE.ordinal());
					postId = cursor.getString(PostColumn.POST_ID.ordinal());
					senderName = cursor.getString(PostColumn.SENDER_NAME.ordinal());
					// The stored text "null" is treated the same as a missing name.
					if(senderName != null && senderName.equals("null"))
						senderName = null;
					retweetPostId = cursor.getString(PostColumn.RETWEET_POST_ID.ordinal());
					retweetSenderName = cursor.getString(PostColumn.RETWEET_SENDER_NAME.ordinal());
					if(retweetSenderName != null && retweetSenderName.equals("null"))
						retweetSenderName = null;
					String fromPic = cursor.getString(PostColumn.FROM_PIC.ordinal());
					// A missing or empty picture clears the image; otherwise the image comes from
					// the provider's bitmap cache URI built from the stored value.
					if(fromPic == null || fromPic.equals(""))
						profileImage.setImageDrawable(null);
					else
						profileImage.setImageURI(BitmapFetcher.buildCacheUri(TwitterContentProvider.contentUri, fromPic));

					if(senderName != null)
						headerText.setText(senderName);
					else
						headerText.setText("");
					
					String message = cursor.getString(PostColumn.MESSAGE.ordinal());
					Autolink autoLinker = new Autolink();
					// Autolink turns mentions, hashtags and URLs into HTML anchors, and
					// LinkMovementMethod makes those anchors clickable in the TextView.
					messageText.setText(Html.fromHtml(autoLinker.autoLink(message)));
					messageText.setMovementMethod(new LinkMovementMethod());
					
					String source = cursor.getString(PostColumn.SOURCE.ordinal());
					// A missing source shows nothing; otherwise it reads as "via " plus the
					// source, for example "via web".
					if(source == null || source.equals("null"))
						source = "";
					else
						source = "via " + source;
					sourceText.setText(source);
					
					long time = cursor.getLong(PostColumn.TIME.ordinal());
					timeText.setText(DateTimeUtils.formatRelative(this, time));
					
					// Only reply and share are revealed here; retweet, direct message and favorite
					// stay hidden as reset left them.
					if(type != 2) {
						replyButton.setVisibility(View.VISIBLE);
						shareButton.setVisibility(View.VISIBLE);
					}
				}
				cursor.close();
			}
		}
	}

	/**
	 * Prefers the retweet's id over the post's own: retweetPostId "123" with postId "456" requests
	 * status 123. Empty strings and "null" count as absent. If the saved session can't be
	 * restored, no task starts and the cached view stays as it is.
	 */
	public void fetchTweet() {
		long statusId;
		if(retweetPostId != null && !retweetPostId.equals("") && !retweetPostId.equals("null"))
			statusId = Long.parseLong(retweetPostId);
		else if(postId != null && !postId.equals("") && !postId.equals("null"))
			statusId = Long.parseLong(postId);
		else
			return;

		StatusRequest request = new StatusRequest(this);
		Twitter twitter = new TwitterFactory().getInstance();
		if(TwitterSession.restoreSession(twitter, this.getApplicationContext())) {
			request.twitter = twitter;
			request.kind = type;
			request.statusId = statusId;

			loadTask = new LoadStatusTask(this);
			loadTask.execute(request);
		}
	}

	@Override
	public void onClick(View v) {
		// click on profile picture
		if(v.getId() == profileImage.getId()) {
			// Opens the sender's profile page in a browser, tagging the request with this
			// package's application id; a missing browser is only logged.
			if(senderName != null && !senderName.equals("")) {
				String url = "http://twitter.com/#!/" + senderName;
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				i.putExtra(Browser.EXTRA_APPLICATION_ID, this.getPackageName());
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(i);
				}
				catch (ActivityNotFoundException anfe) {
					Log.e("TwitterPostViewer", anfe.getMessage());
				}
			}
		}
		else if(v.getId() == replyButton.getId())
			onReplyClicked(v);
		else if(v.getId() == retweetButton.getId())
			onRetweetClicked(v);
		else if(v.getId() == directMessageButton.getId())
			onDirectMessageClicked(v);
		else if(v.getId() == favoriteButton.getId())
			onFavoriteClicked(v);
		else if(v.getId() == shareButton.getId())
			shareTweet(v);
	}

	/**
	 * PreferenceStore is initialised before anything else, and every view and listener is bound
	 * before reset, which touches the buttons and text views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		PreferenceStore.init(getApplicationContext(), null);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_item);
		progressView = findViewById(R.id.twitter_progress);
		profileImage = (ImageView) findViewById(R.id.twitter_from_pic);
		profileImage.setOnClickListener(this);
		headerText = (TextView) findViewById(R.id.twitter_item_header);
		messageText = (TextView) findViewById(R.id.twitter_item_message);
		sourceText =(TextView) findViewById(R.id.twitter_item_source);
		timeText = (TextView) findViewById(R.id.twitter_update_time);
		replyButton = (ImageButton) findViewById(R.id.twitter_reply_button);
		replyButton.setOnClickListener(this);
		retweetButton = (ImageButton) findViewById(R.id.twitter_retweet_button);
		retweetButton.setOnClickListener(this);
		directMessageButton = (ImageButton) findViewById(R.id.twitter_direct_message_button);
		directMessageButton.setOnClickListener(this);
		shareButton = (ImageButton) findViewById(R.id.twitter_share_button);
		shareButton.setOnClickListener(this);
		favoriteButton = (ImageButton) findViewById(R.id.twitter_favorite_button);
		favoriteButton.setOnClickListener(this);

		reset();
	}

	@Override
	protected void onDestroy() {
		// Stops an unfinished load when the activity is destroyed.
		if(loadTask != null)
			loadTask.cancel(true);

		super.onDestroy();
	}

	/**
	 * Opens PostComposer addressed to the sender alone; does nothing while the sender is unknown.
	 */
	public void onDirectMessageClicked(View v) {
		if(senderName != null) {
			Intent intent = new Intent(this, PostComposer.class);
			intent.putExtra("source", 2);
			intent.putExtra("type", 1);
			intent.putExtra("destination", senderName);
			startActivity(intent);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent must come first because reset reads the ID from getIntent(); without it the
		// previous tweet would be reloaded.
		setIntent(intent);
		reset();
		super.onNewIntent(intent);
	}

	public void onReplyClicked(View v) {
		if(senderName != null) {
			Intent intent = new Intent(this, PostComposer.class);
			intent.putExtra("source", 2);
			intent.putExtra("type", 0);
			intent.putExtra("replyToId", postId);
			String destination = "@" + senderName;
			if(retweetSenderName != null && !senderName.equals(retweetSenderName))
				destination += " @" + retweetSenderName;
			intent.putExtra("destination", destination);
			startActivity(intent);
		}
	}

	/**
	 * A tag equal to true selects action code 1 and anything else selects code 0; otherwise this
	 * follows the same flow as favoriting.
	 */
	public void onRetweetClicked(View v) {
		if(postId != null) {
    		try {
				long id = Long.parseLong(postId);
				if(v.getTag().equals(true))
					new ActionTask(this, 1L).execute(id);
				else
					new ActionTask(this, 0L).execute(id);
			} catch(NumberFormatException e) {
				Log.e("TwitterPostViewer", e.getMessage());
				Toast.makeText(this, "Retweet failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}
}
