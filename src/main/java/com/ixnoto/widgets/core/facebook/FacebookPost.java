/*
 * Holds one Graph feed item. loadFromJson fills the fields from JSON and decides whether the item
 * is kept. cachePictures prefetches its images, and toContentValues flattens it into a row keyed
 * by FacebookColumn names. The getters turn raw fields into display values: empty text for zero
 * counts, 0 for missing times, and the story when there is no message. Each instance is filled
 * once by loadFromJson; the private parse helpers only write fields and never reject the post
 * themselves.
 */
package com.ixnoto.widgets.core.facebook;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.ixnoto.widgets.core.base.common.BitmapFetcher;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPost
{
  /**
   * A single static format is shared by every instance. The Z pattern accepts a numeric offset
   * such as +0000.
   */
  static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
  private int commentCount = 0;
  private Date createdTime = null;
  private String from = "";
  private String fromId = "";
  private String fromName = "";
  private boolean hasComment = false;
  private boolean hasLike = false;
  private int likeCount = 0;
  private String linkCaption = "";
  private String linkDescription = "";
  private String linkName = "";
  private String linkUrl = "";
  private String message = "";
  private String objectId = "";
  private String picture = "";
  private String postId = "";
  private String source = "";
  private String story = "";
  private ArrayList toNames = null;
  private String typeIcon = "";
  private Date updatedTime = null;
  
  /**
   * With a ParsePosition, text that does not match yields null rather than an exception, and the
   * time getters turn that null into 0.
   */
  private Date parseDate(String text)
    throws ParseException
  {
    return dateFormat.parse(text, new ParsePosition(0));
  }
  
  /**
   * A missing actions array leaves both flags false; any entry named Comment or Like sets the
   * matching flag.
   */
  private void parseActions(JSONObject post)
  {
    JSONArray actions = post.optJSONArray("actions");
    if (actions != null) {
      for (int i = 0; i < actions.length(); i++)
      {
        String name = actions.optJSONObject(i).optString("name");
        if (name.equals("Comment")) {
          this.hasComment = true;
        } else if (name.equals("Like")) {
          this.hasLike = true;
        }
      }
    }
  }
  
  /**
   * A count that is missing or not an int prints the stack trace and leaves commentCount unchanged
   * (0 by default).
   */
  private void parseComments(JSONObject comments)
  {
    if (comments != null) {
      try
      {
        this.commentCount = comments.getInt("count");
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * If name reads but id does not, fromName is set and fromId stays empty, so no sender picture is
   * built.
   */
  private void parseFrom(JSONObject sender)
  {
    if (sender != null) {
      try
      {
        this.fromName = sender.getString("name");
        this.fromId = sender.getString("id");
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
  }
  
  private void parseLikes(JSONObject likes)
  {
    if (likes != null) {
      try
      {
        this.likeCount = likes.getInt("count");
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Replaces toNames with a new list. A recipient without a name is skipped after printing the
   * trace, so the rest still load. A missing data array throws to loadFromJson, which then rejects
   * the post.
   */
  private void parseTo(JSONObject to)
    throws JSONException
  {
    JSONArray data = to.getJSONArray("data");
    this.toNames = new ArrayList();
    if (data != null) {
      for (int i = 0; i < data.length(); i++) {
        try
        {
          this.toNames.add(data.getJSONObject(i).getString("name").toString());
        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }
      }
    }
  }
  
  /**
   * Only non-empty URLs are fetched: the sender's square picture when fromId is set, the link
   * picture and the type icon.
   */
  public void cachePictures(Context context)
  {
    if (!getFromId().equals("")) {
      BitmapFetcher.loadCachedOrDownload(context, FacebookContentProvider.CONTENT_URI, getFromPicture());
    }
    if (!getLinkPicture().equals("")) {
      BitmapFetcher.loadCachedOrDownload(context, FacebookContentProvider.CONTENT_URI, getLinkPicture());
    }
    if (!getTypeIcon().equals("")) {
      BitmapFetcher.loadCachedOrDownload(context, FacebookContentProvider.CONTENT_URI, getTypeIcon());
    }
  }
  
  /**
   * A zero count becomes empty text, e.g. 0 gives "" and 12 gives "12", so zero is stored as an
   * empty column.
   */
  public String getCommentCount()
  {
    if (this.commentCount == 0) {
      return "";
    }
    return Integer.toString(this.commentCount);
  }
  
  /**
   * Epoch milliseconds, or 0 when the date was missing or did not parse.
   */
  public long getCreatedTime()
  {
    if (this.createdTime == null) {
      return 0L;
    }
    return this.createdTime.getTime();
  }
  
  public String getFromId()
  {
    return this.fromId;
  }
  
  /**
   * Builds the Graph square picture URL from fromId, or returns "" when there is no id.
   */
  public String getFromPicture()
  {
    if (!this.fromId.equals("")) {
      return "http://graph.facebook.com/" + this.fromId + "/picture?type=square";
    }
    return "";
  }
  
  /**
   * For fromName "A" and toNames [B, C], toString gives "[B, C]", and the header is "A > B, C".
   * With no recipients it is the sender's name alone.
   */
  public String getHeader()
  {
    String header = this.fromName;
    if ((this.toNames != null) && (!this.toNames.isEmpty())) {
      // recipient names without the list's surrounding brackets
      header = header + " > " + this.toNames.toString().substring(1, this.toNames.toString().length() - 1);
    }
    return header;
  }
  
  public String getId()
  {
    return this.postId;
  }
  
  public String getLikeCount()
  {
    if (this.likeCount == 0) {
      return "";
    }
    return Integer.toString(this.likeCount);
  }
  
  public String getLinkCaption()
  {
    return this.linkCaption;
  }
  
  public String getLinkDescription()
  {
    return this.linkDescription;
  }
  
  public String getLinkName()
  {
    return this.linkName;
  }
  
  public String getLinkPicture()
  {
    return this.picture;
  }
  
  public String getLinkUrl()
  {
    return this.linkUrl;
  }
  
  /**
   * Falls back to the story text when the message is null or empty.
   */
  public String getMessage()
  {
    if ((this.message == null) || (this.message.equals(""))) {
      return this.story;
    }
    return this.message;
  }
  
  public String getTypeIcon()
  {
    return this.typeIcon;
  }
  
  public long getUpdatedTime()
  {
    if (this.updatedTime == null) {
      return 0L;
    }
    return this.updatedTime.getTime();
  }
  
  /**
   * True only when the message is empty and a non-empty story exists.
   */
  public boolean isStoryOnly()
  {
    return ((this.message == null) || (this.message.equals(""))) && (this.story != null) && (!this.story.equals(""));
  }
  
  /**
   * Returns false for a missing id, for a status that is only a story, or on any JSONException.
   * Fields assigned before a rejection keep their values.
   */
  public boolean loadFromJson(JSONObject json)
  {
    try
    {
      this.postId = json.optString("id");
      // A post without an id is rejected before anything else is read.
      if (this.postId.equals("")) {
        return false;
      }
      // getJSONObject throws when "from" is absent, so the post is rejected through the
      // JSONException handler.
      parseFrom(json.getJSONObject("from"));
      if (json.has("to")) {
        parseTo(json.getJSONObject("to"));
      }
      this.message = json.optString("message");
      this.story = json.optString("story");
      // optString gives "" for a missing date, which parses to null, so the time reads as 0.
      this.createdTime = parseDate(json.optString("created_time"));
      this.updatedTime = parseDate(json.optString("updated_time"));
      this.linkUrl = json.optString("link");
      this.picture = json.optString("picture");
      this.linkName = json.optString("name");
      this.source = json.optString("source");
      this.linkCaption = json.optString("caption");
      this.linkDescription = json.optString("description");
      // The description is cut to its first 256 characters.
      if (this.linkDescription.length() > 256) {
        this.linkDescription = this.linkDescription.substring(0, 256);
      }
      String type = json.optString("type");
      // This check must follow the message and story assignments above, because isStoryOnly reads
      // both.
      if ((type.equals("status")) && (isStoryOnly())) {
        return false;
      }
      // An object id is kept only for photo posts that carry one.
      if ((type.equals("photo")) && (json.has("object_id"))) {
        this.objectId = json.optString("object_id");
      }
      this.typeIcon = json.optString("icon");
      // Likes and comments are parsed only when present, so absent blocks leave the counts at 0.
      if (json.has("likes")) {
        parseLikes(json.optJSONObject("likes"));
      }
      if (json.has("comments")) {
        parseComments(json.optJSONObject("comments"));
      }
      parseActions(json);
      this.from = json.optString("attribution");
      return true;
    }
    catch (JSONException e)
    {
      Log.e("APW_Facebook", "JSONException: " + e.getMessage());
      return false;
    }
    catch (ParseException e)
    {
      Log.e("APW_Facebook", "ParseException: " + e.getMessage());
      return false;
    }
  }
  
  public void setCommentCount(int count)
  {
    this.commentCount = count;
  }
  
  public void setLikeCount(int count)
  {
    this.likeCount = count;
  }
  
  /**
   * Comment and like counts are stored as text, empty for zero. TIME takes the created time, not
   * the updated time.
   */
  public ContentValues toContentValues()
  {
    ContentValues values = new ContentValues();
    values.put(FacebookColumn.POST_ID.name(), getId());
    values.put(FacebookColumn.FROM_ID.name(), getFromId());
    values.put(FacebookColumn.FROM_PIC.name(), getFromPicture());
    values.put(FacebookColumn.HEADER.name(), getHeader());
    values.put(FacebookColumn.MESSAGE.name(), getMessage());
    values.put(FacebookColumn.LINK_URL.name(), getLinkUrl());
    values.put(FacebookColumn.LINK_PIC.name(), getLinkPicture());
    values.put(FacebookColumn.LINK_NAME.name(), getLinkName());
    values.put(FacebookColumn.LINK_CAPTION.name(), getLinkCaption());
    values.put(FacebookColumn.LINK_DESCRIPTION.name(), getLinkDescription());
    values.put(FacebookColumn.TYPE_ICON.name(), getTypeIcon());
    values.put(FacebookColumn.TIME.name(), getCreatedTime());
    values.put(FacebookColumn.COMMENTS.name(), getCommentCount());
    values.put(FacebookColumn.LIKES.name(), getLikeCount());
    return values;
  }
}
