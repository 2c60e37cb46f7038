/*
 * Activity that shows one cached post, the row named by the "ID" intent extra, then refreshes it
 * from the Graph API. initViews binds the views and runs loadPost before fetchPost, since loadPost
 * copies the post id, author id and link from the cursor and fetchPost needs the post id.
 * applyPostJson turns a post JSON object into cached images, an updated provider row and a comment
 * list handed to a PostListUpdater on the UI thread. Clicks are dispatched by view id to links,
 * the Facebook app with mobile-web fallbacks, and comment or like requests.
 */
package com.ixnoto.widgets.core.facebook;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.common.BitmapFetcher;
import com.ixnoto.widgets.core.base.common.DateTimeUtils;
import com.ixnoto.widgets.core.base.common.ImageLoadQueue;
import com.ixnoto.widgets.core.base.common.ImageRequest;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostViewer extends Activity implements View.OnClickListener {

	Button commentButton;

	/**
	 * rowId comes from the "ID" extra and selects the _ID row; the other three are assigned only
	 * by loadPost, and only when a row is found.
	 */
	private String rowId = null,
		postId = null,
		fromId = null, linkUrl = null;

	private EditText commentText;

	private Button likeButton;

	private View postBodyView;

	private ImageView fromPicView, linkPicView,
		typeIconView;

	private TextView headerView, messageView, linkNameView, linkCaptionView, 
		linkDescriptionView, updateTimeView, likesView, openPostView;

	/**
	 * Null between onStop and onStart and after onDestroy; showComments checks for null before
	 * queueing images.
	 */
	ImageLoadQueue imageLoader = new ImageLoadQueue();

	/**
	 * Takes the count as text: null or "" gives the invitation, "1" gives "1 person likes this",
	 * "5" gives "5 people like this", and "0" would give "0 people like this", which showComments
	 * avoids by hiding zero counts.
	 */
	private String formatLikes(final String likesCount) {
		if (likesCount == null || likesCount.equals("")) {
			return "be the first to like this post";
		}

		if (likesCount.equals("1")) {
			return likesCount + " person likes this";
		}

		return likesCount + " people like this";
	}

	/**
	 * Stops at once if FacebookPost cannot load the object, so nothing is stored and the loading
	 * indicator stays. Comment entries that parseJson rejects are skipped, and a JSONException
	 * ends the loop but keeps the comments parsed so far.
	 */
	void applyPostJson(final JSONObject jsonPost) {
		FacebookPost newPost = new FacebookPost();
		if (!newPost.loadFromJson(jsonPost)) {
			return;
		}

		ArrayList<FacebookComment> newComments = new ArrayList<FacebookComment>();
		try {
			JSONObject commentObj = jsonPost.optJSONObject("comments");
			if (commentObj != null && commentObj.has("data")) {
				JSONArray commentData = commentObj.getJSONArray("data");
				for (int di = 0; di < commentData.length(); di++) {
					FacebookComment newComment = new FacebookComment();
					if (newComment.parseJson(commentData.getJSONObject(di))) {
						newComments.add(newComment);
					}
				}
			}
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
		}

		// Download and cache profile image
		if (!newPost.getFromId().equals("")) {
			BitmapFetcher
				.loadCachedOrDownload(
					this,
					FacebookContentProvider.CONTENT_URI,
					newPost.getFromPicture());
		}

		// Download and cache link picture
		if (!newPost.getLinkPicture().equals("")) {
			BitmapFetcher
				.loadCachedOrDownload(
					this,
					FacebookContentProvider.CONTENT_URI,
					newPost.getLinkPicture());
		}

		// Download and cache type icon
		if (!newPost.getTypeIcon().equals("")) {
			BitmapFetcher
				.loadCachedOrDownload(
					this,
					FacebookContentProvider.CONTENT_URI,
					newPost.getTypeIcon());
		}

		// Store the refreshed post
		final Uri updateUri = FacebookContentProvider.CONTENT_URI
				.buildUpon()
				.appendEncodedPath("main")
				.build();

		// The update matches the row this activity was opened with by _ID, not by POST_ID; the
		// shown post views are not refreshed from the new values within this method.
		getContentResolver()
				.update(
					updateUri,
					newPost.toContentValues(),
					FacebookColumn._ID.name() + "=?", new String[]{
						rowId
					});

		runOnUiThread(new PostListUpdater(this, newComments));
	}

	/**
	 * Runs from onCreate and from onNewIntent; setContentView inflates a fresh layout, so every
	 * view field is rebound and its listener reinstalled each time. The loading indicator stays
	 * visible until showComments hides it.
	 */
	private void initViews() {
		setContentView(R.layout.facebook_item);

		// Clear previously shown comments
		ViewGroup parent = (ViewGroup) findViewById(R.id.facebook_comments_container);
		parent.removeAllViews();
		findViewById(R.id.facebook_loading_comments).setVisibility(View.VISIBLE);

		this.rowId = getIntent().getStringExtra("ID");

		// Install click listeners
		(likeButton = (Button) findViewById(R.id.facebook_like_button))
				.setOnClickListener(this);
		(commentButton = (Button) findViewById(R.id.facebook_comment_button))
				.setOnClickListener(this);
		(commentText = (EditText) findViewById(R.id.facebook_comment_text))
				.setOnFocusChangeListener(new PostViewerFocusListener(this));

		// Find views
		(postBodyView = findViewById(R.id.facebook_post_body))
				.setOnClickListener(this);
		(fromPicView = (ImageView) findViewById(R.id.facebook_from_pic))
				.setOnClickListener(this);
		headerView = (TextView) findViewById(R.id.facebook_item_header);
		messageView = (TextView) findViewById(R.id.facebook_item_message);
		linkPicView = (ImageView) findViewById(R.id.facebook_link_pic);
		(openPostView = (TextView) findViewById(R.id.facebook_open_post))
				.setOnClickListener(this);
		linkNameView = (TextView) findViewById(R.id.facebook_link_name);
		linkCaptionView = (TextView) findViewById(R.id.facebook_link_caption);
		linkDescriptionView = (TextView) findViewById(R.id.facebook_link_description);
		typeIconView = (ImageView) findViewById(R.id.facebook_type_icon);
		updateTimeView = (TextView) findViewById(R.id.facebook_update_time);
		likesView = (TextView) findViewById(R.id.facebook_likes);

		// Load the post from the database
		loadPost();

		// Fetch data from facebook
		fetchPost();
	}

 	/**
 	 * Each call builds a new session object, restores the stored session into it through
 	 * FacebookSession.loadSession and wraps it in a new runner, so a login or logout done
 	 * elsewhere takes effect on the next request.
 	 */
 	private com.facebook.android.AsyncFacebookRunner createFacebook() {
		final com.facebook.android.Facebook session =
			new com.facebook.android.Facebook("YOUR_FACEBOOK_APP_ID");

		FacebookSession.loadSession(
			session,
			PostViewer.this);

		return new com.facebook.android.AsyncFacebookRunner(session);
	}

	/**
	 * No-op without a row id. The cursor is read by FacebookColumn ordinals, which line up only
	 * while FacebookContentProvider.PROJECTION lists the columns in that enum order. When no row
	 * matches, moveToFirst fails and no field or view changes; the cursor is closed either way.
	 */
	final void loadPost() {
		if (rowId == null || rowId.equals("")) {
			return;
		}

		// Load the main entry
		Cursor postCursor = getContentResolver()
				.query(
					FacebookContentProvider.CONTENT_URI
						.buildUpon()
							.appendEncodedPath("0")
							.appendQueryParameter("raw", "1")
							.build(),
					FacebookContentProvider.PROJECTION,
					FacebookColumn._ID + "=?", new String[]{
						rowId
					},
					null);

		if (postCursor != null) {
			if (postCursor.moveToFirst()) {
				this.postId = postCursor.getString(FacebookColumn.POST_ID.ordinal());
				this.fromId = postCursor.getString(FacebookColumn.FROM_ID.ordinal());

				String fromPicture = postCursor.getString(FacebookColumn.FROM_PIC.ordinal());
				if (fromPicture != null && !fromPicture.equals("") && !fromPicture.equals("null")) {
					fromPicView.setImageURI(
						Uri.parse(fromPicture));
				}

				headerView.setText(postCursor.getString(FacebookColumn.HEADER.ordinal()));
				messageView.setText(postCursor.getString(FacebookColumn.MESSAGE.ordinal()));
				this.linkUrl = postCursor.getString(FacebookColumn.LINK_URL.ordinal());

				String linkPicture = postCursor.getString(FacebookColumn.LINK_PIC.ordinal());
				if (linkPicture != null && !linkPicture.equals("") && !linkPicture.equals("null")) {
					linkPicView.setImageURI(
						Uri.parse(linkPicture));
				}

				String linkName =
					postCursor.getString(FacebookColumn.LINK_NAME.ordinal());
				linkNameView.setText(linkName);
				// An empty link name, caption or description hides that view, so a post without a
				// link shows none of the three.
				if (linkName.length() == 0) {
					linkNameView.setVisibility(View.GONE);
				}

				String linkCaption =
					postCursor.getString(FacebookColumn.LINK_CAPTION.ordinal());
				linkCaptionView.setText(linkCaption);
				if (linkCaption.length() == 0) {
					linkCaptionView.setVisibility(View.GONE);
				}

				String linkDescription =
					postCursor.getString(FacebookColumn.LINK_DESCRIPTION.ordinal());
				linkDescriptionView.setText(linkDescription);
				if (linkDescription.length() == 0) {
					linkDescriptionView.setVisibility(View.GONE);
				}

				String typeIconUri = postCursor.getString(FacebookColumn.TYPE_ICON.ordinal());
				if (typeIconUri != null && !typeIconUri.equals("") && !typeIconUri.equals("null")) {
					typeIconView.setImageURI(Uri.parse(typeIconUri));
				}

				long lastUpdate = postCursor.getLong(FacebookColumn.TIME.ordinal());
				updateTimeView.setText(DateTimeUtils.formatRelative(PostViewer.this, lastUpdate));

				String likesCount = postCursor.getString(FacebookColumn.LIKES.ordinal());
				likesView.setText(formatLikes(likesCount));
			}

			postCursor.close();
		}
	}

	/**
	 * Does nothing when loadPost found no row. The two-argument request reads the Graph object
	 * named by the post id, and PostReloadCallback receives the result.
	 */
	void fetchPost() {
		if (this.postId == null) {
			return;
		}

		final com.facebook.android.AsyncFacebookRunner ourFacebook = createFacebook();
		ourFacebook.request(this.postId, new PostReloadCallback(this, this));
	}

	/**
	 * Replaces the comment container's contents and hides the loading indicator, even for an empty
	 * list. Each comment gets its own inflated view; an empty name or message leaves the layout's
	 * default text, and a zero like count hides the likes line.
	 */
	public void showComments(final ArrayList<FacebookComment> comments) {
		final LayoutInflater layoutInflater =
			LayoutInflater.from(this);

		final ViewGroup parent = (ViewGroup) findViewById(R.id.facebook_comments_container);
		// Clear previously shown comments
		parent.removeAllViews();

		findViewById(R.id.facebook_loading_comments).setVisibility(View.GONE);

		// One image request per comment, filled in the same order as the views are added; a
		// comment without an author id gets an empty url.
		final ImageRequest[] imageRequests = new ImageRequest[comments.size()];
		int imageRequestIndex = 0;
		for (FacebookComment comment : comments) {
			View commentView = layoutInflater.inflate(
				R.layout.facebook_comment, parent, false);

			TextView fromName = (TextView) commentView.findViewById(R.id.facebook_comment_from_name);
			String cFromName = comment.getFromName();
			if (cFromName != null && !cFromName.equals("")) {
				fromName.setText(cFromName);
			}

			TextView commentDate = (TextView) commentView.findViewById(R.id.facebook_comment_date);
			long createdTime = comment.getCreatedTime();
			if (createdTime != 0) {
				commentDate.setText(
					DateTimeUtils.formatRelative(
						PostViewer.this, createdTime));
			}

			TextView messageText = (TextView) commentView.findViewById(R.id.facebook_comment_text);
			String cMessage = comment.getMessage();
			if (cMessage != null && !cMessage.equals("")) {
				messageText.setText(cMessage);
			}

			TextView likesText = (TextView) commentView.findViewById(R.id.facebook_comment_likes);
			int likeCount = comment.getLikeCount();
			if (likeCount != 0) {
				likesText.setText(formatLikes(Integer.toString(likeCount)));
			} else {
				likesText.setVisibility(View.GONE);
			}

			TextView likeAction = (TextView) commentView.findViewById(R.id.facebook_comment_action_like);
			// The comment object is stored as the tag so the last branch of onClick can find which
			// comment to like or unlike.
			likeAction.setTag(comment);
			if (comment.isLiked()) {
				likeAction.setText(getString(R.string.unlike));
			} else {
				likeAction.setText(getString(R.string.like));
			}
			likeAction.setOnClickListener(this);

			ImageView profilePicture = (ImageView) commentView.findViewById(R.id.facebook_comment_from_pic);

			ImageRequest imageReq = new ImageRequest();
			imageReq.target = profilePicture;
			imageReq.url = comment.getPictureUrl();
			imageRequests[imageRequestIndex] = imageReq;
			++imageRequestIndex;

			parent.addView(commentView);
		}

		// Pending requests from an earlier call are cancelled before the new ones are queued.
		// Nothing is queued while the activity is finishing or stopped, and any exception from the
		// queue is swallowed, so the pictures just stay unset.
		try {
			if (!isFinishing() && imageLoader != null) {
				imageLoader.cancelAll();
				imageLoader.enqueue(imageRequests);
			}
		} catch (java.lang.Exception ex) {
			// Image loading failures are ignored
		}
	}

	/**
	 * Matches the clicked view's id against the post views first; comment like actions, which
	 * carry a FacebookComment tag, are checked last.
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == postBodyView.getId()) {
			// Without a link a click on the post body does nothing; otherwise the link opens in a
			// browser, tagged with this package, and a missing browser is only logged.
			if (linkUrl == null || linkUrl.equals("")) {
				return;
			}

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
			intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.e("FacebookPostViewer", e.getMessage());
			}
		} else if (view.getId() == openPostView.getId()) {
			// Tries the Facebook app's post scheme first, with the post id and author id; if no
			// app handles it, the catch builds a mobile-web address instead.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(String.format(
					"fb://post/%s?owner=%s", postId, fromId)));
				intent.setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());

				String[] pids = postId != null ? postId.split("_") : new String[0];
				if (linkUrl != null && linkUrl.startsWith("http://www.facebook.com")) {
					intent.setData(Uri.parse(
						linkUrl.replace("http://www.facebook.com", "http://m.facebook.com")));
				} else if (pids.length == 2) {
					if (linkUrl != null && !linkUrl.equals("") && fromId != null && !fromId.equals(pids[0])) {
						pids[0] = fromId;
					}

					intent.setData(Uri.parse(String.format(
						"http://m.facebook.com/#!/story.php?story_fbid=%s&id=%s", pids[1], pids[0])));
				} else {
					return;
				}

				intent.setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(intent);
			}
		} else if (view.getId() == fromPicView.getId()) {
			// Opens the author's profile in the Facebook app, falling back to the mobile profile
			// page; no author id means no action, and a failure of the fallback is only logged.
			if (fromId == null
					|| fromId.equals("")) {
				return;
			}

			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(String.format(
					"fb://profile/%s/info", fromId)));
				intent.setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				String uri = "http://m.facebook.com/profile.php?id=" + fromId;
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(intent);
				} catch (Exception ex) {
					Log.e("FacebookPostViewer", ex.getMessage());
				}
			}
		} else if (view.getId() == commentButton.getId()) {
			onCommentClicked(view);
		} else if (view.getId() == likeButton.getId()) {
			onLikeClicked(view);
		} else if (view.getTag() instanceof FacebookComment) {
			FacebookComment comment = (FacebookComment) view.getTag();

			// Toggles the like on one comment: DELETE when the comment reports it is liked, POST
			// otherwise, both on "<commentId>/likes"; LikeAckCallback handles the reply.
			com.facebook.android.AsyncFacebookRunner facebook = createFacebook();
			String method = comment.isLiked() ? "DELETE" : "POST";
			facebook.request(comment.getCommentId() + "/likes",
					new Bundle(),
					method,
					new LikeAckCallback(PostViewer.this, PostViewer.this),
					null);
		}
	}

	/**
	 * Empty input only shows a prompt. The input box is cleared before any reply arrives. The
	 * message goes as a POST to "<postId>/comments", and CommentCallback handles the reply.
	 */
	public void onCommentClicked(View v) {
		String comment = commentText.getText().toString();
		if (comment == null || comment.equals("")) {
			Toast.makeText(this, "Please write some text", Toast.LENGTH_LONG)
					.show();
			return;
		}

		com.facebook.android.AsyncFacebookRunner facebook = createFacebook();
		Bundle commentData = new Bundle();
		commentData.putString("message", comment);

		commentText.setText("");
		commentText.clearFocus();

		Toast.makeText(this, "Sending message", Toast.LENGTH_SHORT).show();
		facebook
				.request(postId + "/comments",
						commentData,
						"POST",
						new CommentCallback(PostViewer.this, PostViewer.this),
						null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		PreferenceStore.init(getApplicationContext(), null);

		super.onCreate(savedInstanceState);
		this.initViews();
	}

	@Override
	protected void onDestroy() {
		// Cancels pending image loads and drops the queue so no later showComments call enqueues
		// into it.
		if (imageLoader != null) {
			imageLoader.cancelAll();
			imageLoader = null;
		}

		super.onDestroy();
	}

	/**
	 * Always sends POST to "<postId>/likes"; the like button has no unlike path, unlike the
	 * comment like action. LikeCallback handles the reply.
	 */
	public void onLikeClicked(View v) {
		com.facebook.android.AsyncFacebookRunner facebook = createFacebook();
		facebook
				.request(postId + "/likes",
						new Bundle(),
						"POST",
						new LikeCallback(PostViewer.this, PostViewer.this),
						null);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent is needed because getIntent otherwise keeps returning the intent that started
		// the activity, and initViews reads the "ID" extra from it.
		setIntent(intent);
		initViews();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Recreates the queue that onStop dropped; on the first start the field initializer has
		// already made one.
		if (imageLoader == null) {
			imageLoader = new ImageLoadQueue();
		}
	}

	@Override
	protected void onStop() {
		// While this is null, showComments skips image loading until onStart creates a new
		// queue.
		if (imageLoader != null) {
			imageLoader.cancelAll();
			imageLoader = null;
		}

		super.onStop();
	}
}
