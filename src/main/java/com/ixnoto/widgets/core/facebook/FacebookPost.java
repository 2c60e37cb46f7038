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

/**
 * One feed post read from Graph API JSON. String fields default to "" and dates to null, so
 * getters and toContentValues never get a null for fields loadFromJson did not set.
 */
public class FacebookPost
{
  /**
   * The Z pattern letter takes a numeric offset such as +0000.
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
   * DateFormat.parse with a ParsePosition returns null instead of throwing on empty or malformed
   * input. The time getters then report 0.
   */
  private Date parseDate(String paramString)
    throws ParseException
  {
    ParsePosition localParsePosition = new ParsePosition(0);
    return dateFormat.parse(paramString, localParsePosition);
  }
  
  /**
   * Only the action names "Comment" and "Like" set flags. Other names are ignored.
   */
  private void parseActions(JSONObject paramJSONObject)
  {
    JSONArray localJSONArray = paramJSONObject.optJSONArray("actions");
    if (localJSONArray != null) {
      for (int i = 0; i < localJSONArray.length(); i++)
      {
        String str = localJSONArray.optJSONObject(i).optString("name");
        if (str.equals("Comment")) {
          this.hasComment = true;
        } else if (str.equals("Like")) {
          this.hasLike = true;
        }
      }
    }
  }
  
  /**
   * A missing or non-integer "count" leaves commentCount unchanged.
   */
  private void parseComments(JSONObject paramJSONObject)
  {
    if (paramJSONObject != null) {
      try
      {
        this.commentCount = paramJSONObject.getInt("count");
      }
      catch (JSONException localJSONException)
      {
        localJSONException.printStackTrace();
      }
    }
  }
  
  /**
   * If "name" parses but "id" fails, fromName is set and fromId keeps its earlier value.
   */
  private void parseFrom(JSONObject paramJSONObject)
  {
    if (paramJSONObject != null) {
      try
      {
        this.fromName = paramJSONObject.getString("name");
        this.fromId = paramJSONObject.getString("id");
      }
      catch (JSONException localJSONException)
      {
        localJSONException.printStackTrace();
      }
    }
  }
  
  private void parseLikes(JSONObject paramJSONObject)
  {
    if (paramJSONObject != null) {
      try
      {
        this.likeCount = paramJSONObject.getInt("count");
      }
      catch (JSONException localJSONException)
      {
        localJSONException.printStackTrace();
      }
    }
  }
  
  /**
   * A missing "data" array throws out to loadFromJson, which then rejects the post. A single bad
   * entry is skipped.
   */
  private void parseTo(JSONObject paramJSONObject)
    throws JSONException
  {
    JSONArray localJSONArray = paramJSONObject.getJSONArray("data");
    this.toNames = new ArrayList();
    if (localJSONArray != null) {
      for (int i = 0; i < localJSONArray.length(); i++) {
        try
        {
          this.toNames.add(localJSONArray.getJSONObject(i).getString("name").toString());
        }
        catch (JSONException localJSONException)
        {
          localJSONException.printStackTrace();
        }
      }
    }
  }
  
  /**
   * Empty URLs are skipped, so only pictures the post actually has are fetched.
   */
  public void cachePictures(Context paramContext)
  {
    if (!getFromId().equals("")) {
      BitmapFetcher.loadCachedOrDownload(paramContext, FacebookContentProvider.CONTENT_URI, getFromPicture());
    }
    if (!getLinkPicture().equals("")) {
      BitmapFetcher.loadCachedOrDownload(paramContext, FacebookContentProvider.CONTENT_URI, getLinkPicture());
    }
    if (!getTypeIcon().equals("")) {
      BitmapFetcher.loadCachedOrDownload(paramContext, FacebookContentProvider.CONTENT_URI, getTypeIcon());
    }
  }
  
  /**
   * Zero is returned as "" so no count is shown.
   */
  public String getCommentCount()
  {
    if (this.commentCount == 0) {
      return "";
    }
    return Integer.toString(this.commentCount);
  }
  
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
  
  public String getFromPicture()
  {
    if (!this.fromId.equals("")) {
      return "http://graph.facebook.com/" + this.fromId + "/picture?type=square";
    }
    return "";
  }
  
  public String getHeader()
  {
    String str1 = this.fromName;
    if ((this.toNames != null) && (!this.toNames.isEmpty())) {
      // recipient names without the list's surrounding brackets
      str1 = str1 + " > " + this.toNames.toString().substring(1, this.toNames.toString().length() - 1);
    }
    return str1;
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
   * Falls back to the story text when there is no message.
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
  
  public boolean isStoryOnly()
  {
    return ((this.message == null) || (this.message.equals(""))) && (this.story != null) && (!this.story.equals(""));
  }
  
  /**
   * Returns false when "id" is empty, when "from" is missing, when a "to" has no data array, or
   * when a status has only a story. A rejected post may keep fields set before the rejection.
   */
  public boolean loadFromJson(JSONObject paramJSONObject)
  {
    try
    {
      this.postId = paramJSONObject.optString("id");
      if (this.postId.equals("")) {
        return false;
      }
      parseFrom(paramJSONObject.getJSONObject("from"));
      if (paramJSONObject.has("to")) {
        parseTo(paramJSONObject.getJSONObject("to"));
      }
      this.message = paramJSONObject.optString("message");
      this.story = paramJSONObject.optString("story");
      this.createdTime = parseDate(paramJSONObject.optString("created_time"));
      this.updatedTime = parseDate(paramJSONObject.optString("updated_time"));
      this.linkUrl = paramJSONObject.optString("link");
      this.picture = paramJSONObject.optString("picture");
      this.linkName = paramJSONObject.optString("name");
      this.source = paramJSONObject.optString("source");
      this.linkCaption = paramJSONObject.optString("caption");
      this.linkDescription = paramJSONObject.optString("description");
      // The description is capped at 256 characters.
      if (this.linkDescription.length() > 256) {
        this.linkDescription = this.linkDescription.substring(0, 256);
      }
      String str = paramJSONObject.optString("type");
      // This must come after message and story are read, because isStoryOnly checks both.
      if ((str.equals("status")) && (isStoryOnly())) {
        return false;
      }
      if ((str.equals("photo")) && (paramJSONObject.has("object_id"))) {
        this.objectId = paramJSONObject.optString("object_id");
      }
      this.typeIcon = paramJSONObject.optString("icon");
      if (paramJSONObject.has("likes")) {
        parseLikes(paramJSONObject.optJSONObject("likes"));
      }
      if (paramJSONObject.has("comments")) {
        parseComments(paramJSONObject.optJSONObject("comments"));
      }
      parseActions(paramJSONObject);
      this.from = paramJSONObject.optString("attribution");
      return true;
    }
    catch (JSONException localJSONException)
    {
      Log.e("APW_Facebook", "JSONException: " + localJSONException.getMessage());
      return false;
    }
    catch (ParseException localParseException)
    {
      Log.e("APW_Facebook", "ParseException: " + localParseException.getMessage());
      return false;
    }
  }
  
  public void setCommentCount(int paramInt)
  {
    this.commentCount = paramInt;
  }
  
  public void setLikeCount(int paramInt)
  {
    this.likeCount = paramInt;
  }
  
  /**
   * Column keys are the FacebookColumn names. Counts are stored as strings, "" for zero. TIME
   * holds the creation time, 0 if it was not parsed.
   */
  public ContentValues toContentValues()
  {
    ContentValues localContentValues = new ContentValues();
    localContentValues.put(FacebookColumn.POST_ID.name(), getId());
    localContentValues.put(FacebookColumn.FROM_ID.name(), getFromId());
    localContentValues.put(FacebookColumn.FROM_PIC.name(), getFromPicture());
    localContentValues.put(FacebookColumn.HEADER.name(), getHeader());
    localContentValues.put(FacebookColumn.MESSAGE.name(), getMessage());
    localContentValues.put(FacebookColumn.LINK_URL.name(), getLinkUrl());
    localContentValues.put(FacebookColumn.LINK_PIC.name(), getLinkPicture());
    localContentValues.put(FacebookColumn.LINK_NAME.name(), getLinkName());
    localContentValues.put(FacebookColumn.LINK_CAPTION.name(), getLinkCaption());
    localContentValues.put(FacebookColumn.LINK_DESCRIPTION.name(), getLinkDescription());
    localContentValues.put(FacebookColumn.TYPE_ICON.name(), getTypeIcon());
    localContentValues.put(FacebookColumn.TIME.name(), Long.valueOf(getCreatedTime()));
    localContentValues.put(FacebookColumn.COMMENTS.name(), getCommentCount());
    localContentValues.put(FacebookColumn.LIKES.name(), getLikeCount());
    return localContentValues;
  }
}
