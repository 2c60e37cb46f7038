/*
 * Binds rows of a content-provider cursor to a widget's item views in one of three ways: directly
 * on real Views, into RemoteViews row by row, or as per-column bindings stored on the start
 * intent. handleAction with the scroll-start action must come first. That path checks the widget
 * id and item layout, prepares a click template, loads the theme and builds one ItemMapping per
 * mapped view from parallel extra arrays. queryCursor then runs the query described by the same
 * intent. fillViews, bindRemoteViews and prepareListRemoteViews walk the mappings from last to
 * first and switch on each view type code. A static resolver, when set, supplies default drawables
 * and is told by notifyDataChanged.
 */
package com.ixnoto.widgets.core.base.pager;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.drawable.ThemeFactory;
import com.ixnoto.widgets.core.base.drawable.ThemeProvider;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

import mobi.intuitit.android.widget.BoundRemoteViews;
import mobi.intuitit.android.widget.SimpleRemoteViews;
import mobi.intuitit.android.widget.b;
import mobi.intuitit.android.widget.m;

/**
 * Turns each cursor row into item views for one widget, driven by the mappings from an
 * ACTION_SCROLL_WIDGET_START intent. Mappings and the theme are set in the same branch of
 * initFromIntent, so non-null itemMappings means the theme, intent and layoutId are usable.
 */
public class WidgetStaticAdapter {
	
	private final Context context;
	/**
	 * The scroll-start intent, kept so queryCursor can rebuild the query and
	 * prepareListRemoteViews can attach its extras to it; null until initFromIntent runs.
	 */
	private Intent intent;
	private int appWidgetId;
	private ComponentName providerComponent;
	/**
	 * Starts true, but initFromIntent replaces it with the intent's extra, which defaults to
	 * false, whenever the widget's provider info is found.
	 */
	private boolean allowRequery = true;
	 int layoutId;
	private ItemMapping[] itemMappings;
	/**
	 * Widget-wide switch read from the intent; a mapping's own clickable flag matters only when
	 * this is true.
	 */
	private boolean childrenClickable;
	/**
	 * Shared click template that initFromIntent adds extras to; each clickable view in
	 * bindRemoteViews copies it instead of changing it.
	 */
	final Intent clickIntent = new Intent();
	String clickUriTemplate = null;
	/**
	 * Cursor column whose string becomes the item position in click intents; -1 makes
	 * bindRemoteViews use the row position and makes prepareListRemoteViews skip click setup.
	 */
	private int actionViewUriIndex;
	private ThemeProvider theme;
	
	/**
	 * Static, so every adapter shares one resolver; it is consulted only when non-null, in
	 * bindRemoteViews for blob-image defaults and in notifyDataChanged.
	 */
	static b resourceResolver;
	
	public WidgetStaticAdapter(Context context) {
		this.context = context;
	}

	
	private void handleScrollClose(Intent intent) {
		
	}
	
	 /**
	  * Reads the scroll-start intent into the fields. A bad widget or layout id throws
	  * IllegalArgumentException to the caller. A widget id with no provider info only logs and
	  * leaves the theme and mappings as they were, so on a first call itemMappings stays null and
	  * the fill and bind methods do nothing.
	  */
	 private void initFromIntent(Intent intent) {
	    	
		 // Stored before any check, so queryCursor can run against this intent even if a later
		 // check throws.
		 this.intent = intent;
		 appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		 
		 // A missing extra yields 0, so an absent id and a negative id are both rejected here.
		 if (appWidgetId < 0 || appWidgetId == 0) {
			 throw new IllegalArgumentException("The passed appwidget id is illegal");
		 }
		 
		 AppWidgetProviderInfo providerInfo = AppWidgetManager.getInstance(context)
		 .getAppWidgetInfo(appWidgetId);

		 if (providerInfo == null) {

			 Log.e("ERROR","no AppWidgetProviderInfo: "+appWidgetId);
		 } else {

			 providerComponent = providerInfo.provider;
			 allowRequery = intent.getBooleanExtra("mobi.intuitit.android.hpp.EXTRA_DATA_PROVIDER_ALLOW_REQUERY", false);
			 
			 layoutId = intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID",-1);
			 // The -1 default makes a missing layout extra fail this check too.
			 if (layoutId <= 0) {
				 throw new IllegalArgumentException("The passed layout id is illegal");
			 }
			 
			 childrenClickable = intent.getBooleanExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_CHILDREN_CLICKABLE", false);
			 if (childrenClickable) {
				 // From Honeycomb the template holds only the two extras, which per-row fill-in
				 // intents build on; earlier versions build a full broadcast to the provider and
				 // keep its URI text for string substitution in bindRemoteViews.
				 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// "com.ixnoto.TAG" and Integer.MAX_VALUE are placeholders. Row code swaps in the
					// real position and view id per item.
					clickIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", "com.ixnoto.TAG");
					clickIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", Integer.MAX_VALUE);

					clickUriTemplate = clickIntent.toUri(Intent.URI_INTENT_SCHEME);	
				 } else {
					clickIntent.setAction("mobi.intuitit.android.hpp.ACTION_VIEW_CLICK");
					clickIntent.setComponent(providerComponent);
					clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					clickIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", Integer.MAX_VALUE);
					clickIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", "com.ixnoto.TAG");
	
					clickUriTemplate = clickIntent.toUri(Intent.URI_INTENT_SCHEME);

				 }
			 }

			 actionViewUriIndex = intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_ACTION_VIEW_URI_INDEX", -1);
			 theme = ThemeFactory.createThemeForWidget(context,appWidgetId);
			 buildItemMappings(intent);
 		}
	 } 
	 
	 
	 
	 /**
	  * Builds one mapping per index from three required parallel arrays, then applies each
	  * optional array only when it is present with the same length; a mismatched optional array is
	  * ignored as a whole, never applied in part. For example, three view ids with a two-entry
	  * font size array leave every textSize at 0.
	  */
	 private void buildItemMappings(Intent intent) {
		int[] viewTypes = intent.getIntArrayExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_TYPES");
		int[] viewIds = intent.getIntArrayExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_IDS");
		int[] cursorIndices = intent.getIntArrayExtra("mobi.intuitit.android.hpp.EXTRA_CURSOR_INDICES");
		int[] defaultResources = intent.getIntArrayExtra("mobi.intuitit.android.hpp.EXTRA_DEFAULT_RESOURCES");
		boolean[] viewClickable = intent.getBooleanArrayExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_CLICKABLE");
		int[] textSize = intent.getIntArrayExtra("com.ixnoto.widgets.EXTRA_FONT_SIZE");
		int[] textColor = intent.getIntArrayExtra("com.ixnoto.widgets.EXTRA_FONT_COLOR");

		// Missing required arrays or differing lengths throw before itemMappings is replaced, so a
		// failed rebuild keeps the previous mappings.
		if (viewTypes == null || viewIds == null || cursorIndices == null) {
			throw new IllegalArgumentException("A mapping component is missing");

		} else if (viewTypes.length != viewIds.length || viewTypes.length != cursorIndices.length) {
			throw new IllegalArgumentException("Mapping inconsistent");

		} else {
			// Equal zero-length arrays are accepted and give an empty, non-null mapping array, so
			// later fill and bind calls run but set nothing.
			final int mappingSize = viewTypes.length;

			itemMappings = new ItemMapping[mappingSize];

			for (int i=mappingSize-1; i>=0; i--) {
				itemMappings[i] = new ItemMapping(this, viewTypes[i], viewIds[i], cursorIndices[i]);
			}

			if (viewClickable != null && viewClickable.length == mappingSize) {
				for (int i=mappingSize-1; i>=0; i--) {
					itemMappings[i].clickable = viewClickable[i];
				}
			}
			if (defaultResources != null && defaultResources.length == mappingSize) {
				for (int i=mappingSize-1; i>=0; i--) {
					itemMappings[i].defaultValue = defaultResources[i];
				}
			}
			if (textSize != null && textSize.length == mappingSize) {
				for (int i=mappingSize-1; i>=0; i--) {
					itemMappings[i].textSize = textSize[i];
				}
			}
			
			if (textColor != null && textColor.length == mappingSize) {
				for (int i=mappingSize-1; i>=0; i--) {
					itemMappings[i].textColor = textColor[i];
				}
			}
		}
	}
	 
	 public int getLayoutId() {
		return layoutId;
	}
	
	/**
	 * Fill the views from the cursor content
	 * @param viewsCache, cache object to speed view fetch up
	 */
	public m fillViews(m viewsCache, View view,
			Cursor cursor) {
 		// Returns the cache it filled, constructing one with the mapping count when none was
 		// passed, so a caller can hand it back for the next row of the same layout; null means
 		// there are no mappings.
 		if (itemMappings != null) {
			m vc = viewsCache;
			final int cacheSize = itemMappings.length;
			
			// Any failure stops the remaining mappings for this row but still returns the cache,
			// so views already set keep their new values.
			try {
				for (int i_count=cacheSize-1; i_count>=0; i_count--) {
					ItemMapping mapping = itemMappings[i_count];

					if (vc == null) {
						vc = new m(cacheSize);
					}

					View v;
					// Each found view is cached at its mapping's index, so a view id is looked up
					// once per cache; a view missing from the layout stays null and is looked up
					// again on the next call.
					if (vc.a[i_count] != null) {
						v = vc.a[i_count];
					} else {
						v = view.findViewById(mapping.viewId);
						vc.a[i_count] = v;
					}

					switch (mapping.viewType) {

					case 100: // text
						
						if (v instanceof TextView) {

							// A null column falls back to the default string resource when it is
							// positive and otherwise clears the text, so a reused view never keeps
							// an earlier row's value.
							String value = cursor.getString(mapping.cursorIndex);
							if (value != null) {
								((TextView) v).setText(value);
							} else if (mapping.defaultValue > 0) {
								((TextView) v).setText(mapping.defaultValue);
							} else {
								((TextView) v).setText("");
							}
							
							// Zero means no size was sent; otherwise TextView.setTextSize reads
							// the value as scaled pixels.
							if (mapping.textSize != 0) {
								((TextView) v).setTextSize(mapping.textSize);
							}
						}
						break;

					case 101: // image from blob
						if (v instanceof ImageView) {

							ImageView imageView = (ImageView) v;
							byte[] data = cursor.getBlob(mapping.cursorIndex);

							// A null blob shows the positive default resource or clears the image.
							if (data != null) {
								imageView.setImageBitmap(BitmapFactory.decodeByteArray(data, 0,
										data.length));
							} else {
								if (mapping.defaultValue > 0) {
									imageView.setImageResource(mapping.defaultValue);
								} else {
									imageView.setImageDrawable(null);
								}
							}

						}
						break;

					case 102: // image from resource id
						if (v instanceof ImageView) {
							ImageView imageView = (ImageView) v;
							int value = cursor.getInt(mapping.cursorIndex);
							// Only positive resource ids from the column are used; 0 or a negative
							// value falls back as in the blob case.
							if (value > 0 ) {
								imageView.setImageResource(value);
							} else {
								if (mapping.defaultValue > 0) {
									imageView.setImageResource(mapping.defaultValue);
								} else {
									imageView.setImageDrawable(null);
								}
							}
						}
						break;

					case 103: // image from uri
						if (v instanceof ImageView) {
							ImageView imageView = (ImageView) v;
							String uri = cursor.getString(mapping.cursorIndex);
							// The literal text "null" counts as absent, along with null and empty
							// strings.
							if (uri != null && !uri.equals("") && !uri.equals("null")) {
								imageView.setImageURI(Uri.parse(uri));
							} else {
								if (mapping.defaultValue > 0) {
									imageView.setImageResource(mapping.defaultValue);
								} else {
									imageView.setImageDrawable(null);
								}
							}
						}
						break;

					case 104: // html text
						if (v instanceof TextView) {

							String value = cursor.getString(mapping.cursorIndex);
							if (value != null) {
								((TextView) v).setText(Html.fromHtml(value));
							} else if (mapping.defaultValue > 0) {
								((TextView) v).setText(mapping.defaultValue);
							} else {
								((TextView) v).setText("");
							}
						}
						break;

					case 903: // visibility
						// A cursor index of -1 marks a fixed visibility, where the default value
						// is used as the View visibility constant, e.g. 8 for GONE; otherwise the
						// column's int is passed straight to setVisibility.
						if (mapping.cursorIndex == -1) {
							v.setVisibility(mapping.defaultValue);
						} else {
							v.setVisibility(cursor.getInt(mapping.cursorIndex));
						}
						break;
					} 
				}
			} catch (OutOfMemoryError oome) {
				// An OutOfMemoryError requests a collection and is then swallowed like any other
				// failure.
				System.gc();
				oome.printStackTrace();

			} catch (Exception exc) {
			    	exc.printStackTrace();
			}
			
			// After each row a collection is requested when free heap falls below 500,000 bytes.
			if (Runtime.getRuntime().freeMemory() < 500000) {
				System.gc();
			}
			
			return vc;
			} else {
			return null;
		}
	}

	/**
	 * Dispatches on the action string; only the scroll-start action changes state, and its
	 * IllegalArgumentException reaches the caller.
	 */
	public void handleAction(Intent i) {

		if (i.getAction().equals("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_START")) {

			initFromIntent(i);

		} else if (i.getAction().equals("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_CLOSE")) {

			handleScrollClose(i);
		}

	}
	
	/**
	 * Applies one visibility to every mapped view id in the given RemoteViews; does nothing before
	 * mappings exist.
	 */
	public void setMappingVisibility(RemoteViews views, int visibility) {
		if (itemMappings != null) {
			final int mappingSize = itemMappings.length;
			
			try {
				for (int i_count=mappingSize-1; i_count>=0; i_count--) {
					views.setViewVisibility(itemMappings[i_count].viewId, visibility);
				}
			} catch (Exception exc) {
		    	exc.printStackTrace();
		    }
		}
	}

/**
 * Records the cursor's current row into the RemoteViews as per-view actions and wires clicks for
 * clickable views. The cursor must already sit on the row, because its position is also the
 * fallback item position for clicks.
 */
public void bindRemoteViews(RemoteViews views, Context context, Cursor c) {
 		if (itemMappings != null) {
 			final int mappingSize = itemMappings.length;
 			
 			// The per-widget preference wins, with the theme's links color (or 0) as its default,
 			// and 0 means no link color is set. It reads through the adapter's own context, while
 			// string resources below come from the context argument.
 			int linkTextColor = PreferenceStore.getInt(this.context, appWidgetId, "ThemeLinkColor-%d", theme.getColor("links_color", 0));
 			
			try {
				for (int i_count=mappingSize-1; i_count>=0; i_count--) {
					ItemMapping mapping = itemMappings[i_count];

					switch (mapping.viewType) {

					case 100: // text

						// A null column shows the positive default string resource, else empty
						// text; a non-null value is sent even when empty.
						String value = c.getString(mapping.cursorIndex);
						if (value != null) {
							views.setTextViewText(mapping.viewId, value);
						} else if (mapping.defaultValue > 0) {
							views.setTextViewText(mapping.viewId, context.getString(mapping.defaultValue));
						} else {
							views.setTextViewText(mapping.viewId, "");
						}
						if (mapping.textSize != 0) {
							views.setFloat(mapping.viewId, "setTextSize", mapping.textSize);
						}
						// Nonzero size and color go through RemoteViews' by-name setters, so the
						// target view needs setTextSize and setTextColor methods.
						if (mapping.textColor != 0) {
							views.setInt(mapping.viewId, "setTextColor", mapping.textColor);
						}
						if (linkTextColor != 0 ) {
								views.setInt(mapping.viewId, "setLinkTextColor", linkTextColor);
						}
						break;
						
					case 101: // image from blob
						// Decodes to ARGB_8888; a null or zero-length blob falls through to the
						// default.
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;

						byte[] blob = c.getBlob(mapping.cursorIndex);
						if (blob != null && blob.length > 0) {
							Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length, options);
							views.setImageViewBitmap(mapping.viewId, bitmap);
						} else {

							// Any nonzero default is first offered to the static resolver. A
							// drawable it returns is cast to BitmapDrawable so its bitmap can be
							// sent; with no resolver or no drawable, the raw resource id is used.
							if (mapping.defaultValue != 0) {

								Drawable drawable = null;
								
								if (resourceResolver != null) {
								drawable = resourceResolver.a(context, appWidgetId, mapping.defaultValue);
								}
								
								if (drawable != null) {
					                 Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
						        	 views.setImageViewBitmap(mapping.viewId, bitmap);
								} else {
									views.setImageViewResource(mapping.viewId, mapping.defaultValue);
								}

							} else {
									// With no default the view still gets a transparent drawable,
									// so every row sends an image action for it.
									views.setImageViewResource(mapping.viewId, R.drawable.color_transparent);
							}
						}
						break;
					
					case 102: // image from resource id
						int resourceId = c.getInt(mapping.cursorIndex);
						// Unlike fillViews, any nonzero id from the column is used, negatives
						// included; 0 falls back to the default or transparent drawable.
						if (resourceId != 0) {
							views.setImageViewResource(mapping.viewId, resourceId);
						} else {
							if (mapping.defaultValue != 0) {
							views.setImageViewResource(mapping.viewId, mapping.defaultValue);
							} else {
								views.setImageViewResource(mapping.viewId, R.drawable.color_transparent);
							}
						}
						break;

					case 103: // image from uri
						String uri = c.getString(mapping.cursorIndex);
						if (uri != null && !uri.equals("") && !uri.equals("null")) {
							views.setImageViewUri(mapping.viewId, Uri.parse(uri));
						} else {
							if (mapping.defaultValue != 0) {
							views.setImageViewResource(mapping.viewId, mapping.defaultValue);
							} else {
								views.setImageViewResource(mapping.viewId, R.drawable.color_transparent);
							}
						}
						break;

					case 104: // html text
						String htmlValue = c.getString(mapping.cursorIndex);
						if (htmlValue != null) {
							// HTML is converted to styled text before it enters the RemoteViews;
							// unlike plain text, no link color is applied.
							views.setTextViewText(mapping.viewId, Html.fromHtml(htmlValue));
						} else if (mapping.defaultValue > 0) {
							views.setTextViewText(mapping.viewId, context.getString(mapping.defaultValue));
						} else {
							views.setTextViewText(mapping.viewId, "");
						}
						if (mapping.textSize != 0) {
							views.setFloat(mapping.viewId, "setTextSize", mapping.textSize);
						}
						if (mapping.textColor != 0) {
							views.setInt(mapping.viewId, "setTextColor", mapping.textColor);
						}
						break;

					case 903: // visibility
						if (mapping.cursorIndex == -1) {
							views.setViewVisibility(mapping.viewId, mapping.defaultValue);
						} else {
							int vis = c.getInt(mapping.cursorIndex);
							views.setViewVisibility(mapping.viewId, vis);
						}
						break;
						
					case 901: // text and background color
						// One column supplies both text color and background color; the background
						// setter is sent only from Froyo on.
						int color = c.getInt(mapping.cursorIndex);						
						views.setTextColor(mapping.viewId, color);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
						views.setInt(mapping.viewId, "setBackgroundColor", color);
						}

						break;
					} 


					// Click wiring needs both the widget-wide flag and the mapping's own flag.
					if (childrenClickable && mapping.clickable) {
						String pos_str;
						// The position sent on click is the chosen column's string when an index
						// was given, else the row position, e.g. "5" for the sixth row.
						if (actionViewUriIndex >= 0) {
							pos_str = c.getString(actionViewUriIndex);
						} else {
							pos_str = Integer.toString(c.getPosition());
						}

						// From Honeycomb each view gets a fill-in intent, which
						// setOnClickFillInIntent merges into the collection's pending intent
						// template; its data URI repeats the position and view id, so each pair
						// carries a distinct intent.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							Intent fillInClickIntent = new Intent(clickIntent);

							fillInClickIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", pos_str);
							fillInClickIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", mapping.viewId);

							Uri uri = Uri.parse("intent:#Intent;S."+"mobi.intuitit.android.hpp.EXTRA_ITEM_POS"+"="+pos_str+
									";i."+"mobi.intuitit.android.hpp.EXTRA_VIEW_ID"+"="+mapping.viewId+";end");
							fillInClickIntent.setData(uri);
							views.setOnClickFillInIntent(mapping.viewId, fillInClickIntent);

						} else { // Honeycomb before
			
							// Before Honeycomb each view needs its own broadcast PendingIntent.
							// With request code 0 and FLAG_UPDATE_CURRENT, intents differing only
							// in extras would be merged, so the data is set to the filled template
							// URI, which is unique per position and view id.
							Intent clickTemplateIntent = new Intent(clickIntent);
			
							clickTemplateIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", mapping.viewId);
							clickTemplateIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", pos_str);
			
							// Fills the template placeholders. With pos "5" and a view id v,
							// "…EXTRA_ITEM_POS=com.ixnoto.TAG;…EXTRA_VIEW_ID=2147483647…" becomes
							// "…=5;…=v…".
							String clickUri = clickUriTemplate.replace("com.ixnoto.TAG", pos_str).replace(String.valueOf(Integer.MAX_VALUE), String.valueOf(mapping.viewId));
			
							clickTemplateIntent.setData(Uri.parse(clickUri));
			
							PendingIntent clickPendingIntent = PendingIntent.getBroadcast(this.context, 0, clickTemplateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
							views.setOnClickPendingIntent(mapping.viewId, clickPendingIntent);
						}
					}
				} 
			} catch (Exception exc) {
		    	exc.printStackTrace();
		    }
		} else {
			Log.d("WidgetStaticAdapter", "bindView but no mItemMappings");
		}  

	} 

/**
 * Instead of binding values, stores into the start intent a list RemoteViews and an item
 * RemoteViews that record, per mapping, which cursor column feeds which setter. Does nothing
 * before mappings exist.
 */
public void prepareListRemoteViews() {
 		if (itemMappings != null) {
 			final int mappingSize = itemMappings.length;
 			
 			// The list layout extra falls back to the library's base_list_real layout.
 			int listLayoutId = intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_LAYOUT_ID", R.layout.base_list_real);
 			// Written into the stored start intent, so later readers of that intent see these
 			// extras; calling again overwrites them.
 			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_REMOTEVIEWS", new SimpleRemoteViews(listLayoutId));
 			
 			int linkTextColor = PreferenceStore.getInt(context, appWidgetId, "ThemeLinkColor-%d", theme.getColor("links_color", 0));
 			
			BoundRemoteViews specialRemoteViews = new BoundRemoteViews(layoutId);
			
			try {
				for (int i_count=mappingSize-1; i_count>=0; i_count--) {
					ItemMapping mapping = itemMappings[i_count];

					switch (mapping.viewType) {

					// Text and HTML text share one binding, and the type code itself is not passed
					// on.
					case 100: // text
					case 104: // html text
				
						specialRemoteViews.a(mapping.viewId, "setText", mapping.cursorIndex, mapping.defaultValue);
						if (mapping.textSize != 0) {
							specialRemoteViews.a(mapping.viewId, "setTextSize", (float) mapping.textSize);
						}
						if (mapping.textColor != 0) {
							specialRemoteViews.c(mapping.viewId, "setTextColor", mapping.textColor);
						}
						if (linkTextColor != 0 ) {
							specialRemoteViews.c(mapping.viewId, "setLinkTextColor", linkTextColor);
						}
						break;
						
					case 101: // image from blob
						specialRemoteViews.b(mapping.viewId, "setImageBitmap", mapping.cursorIndex, mapping.defaultValue);
						break;
					
					case 102: // image from resource id
						specialRemoteViews.a(mapping.viewId, "setImageResource", mapping.cursorIndex);
						break;

					case 103: // image from uri
						specialRemoteViews.b(mapping.viewId, "setImageURI", mapping.cursorIndex);
						break;

					case 903: // visibility
						// As elsewhere, -1 selects the fixed default visibility instead of a
						// column.
						if (mapping.cursorIndex == -1) {
							specialRemoteViews.a(mapping.viewId, mapping.defaultValue);
						} else {
							specialRemoteViews.a(mapping.viewId, "setVisibility", mapping.cursorIndex);
						}
						break;
						
					case 901: // text and background color
						// Both setters take the same column, matching the direct binding in
						// bindRemoteViews.
						specialRemoteViews.a(mapping.viewId, "setBackgroundColor", mapping.cursorIndex);
						specialRemoteViews.a(mapping.viewId, "setTextColor", mapping.cursorIndex);
						break;
					} 

					if (childrenClickable && mapping.clickable) {
						// Click setup here also needs a position column; without one, clickable
						// views get no click intent.
						if (actionViewUriIndex >= 0) {
							Intent viewClickIntent = new Intent("mobi.intuitit.android.hpp.ACTION_VIEW_CLICK");
						
							viewClickIntent.setComponent(providerComponent);
							viewClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

							viewClickIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", mapping.viewId);
							// The intent's own URI form becomes its data, so PendingIntents for
							// different view ids are not merged under request code 0 and
							// FLAG_UPDATE_CURRENT.
							Uri uri = Uri.parse(viewClickIntent.toUri(Intent.URI_INTENT_SCHEME));
							viewClickIntent.setData(uri);
							
							PendingIntent viewClickPendingIntent = PendingIntent.getBroadcast(context, 0, viewClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
							specialRemoteViews.a(mapping.viewId, viewClickPendingIntent, "mobi.intuitit.android.hpp.EXTRA_ITEM_POS", actionViewUriIndex);
						}
					}
				} 
			} catch (Exception exc) {
		    	exc.printStackTrace();
		    }
			// Stored even when a mapping failed partway, holding the bindings added up to that
			// point.
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_REMOTEVIEWS", specialRemoteViews);
		}  

	} 

/**
 * Forwards this widget's id to the static resolver when one is set; otherwise does nothing.
 */
public void notifyDataChanged() {
	if (resourceResolver != null) {
	resourceResolver.a(context, appWidgetId);
	}
}

/**
 * Runs the query described by the start intent's data URI, projection, selection, arguments and
 * sort order; returns null before any start intent.
 */
public Cursor queryCursor() {
	if (intent == null) {
		return null;
	}
	
	final ContentResolver resolver = context.getContentResolver();
	Cursor c = resolver.query(Uri.parse(intent.getStringExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI")),
			intent.getStringArrayExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION"),
			intent.getStringExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION"),
			intent.getStringArrayExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION_ARGUMENTS"),
			intent.getStringExtra("mobi.intuitit.android.hpp.EXTRA_SORT_ORDER"));
	
	// The data URI becomes the cursor's notification URI only when requery is allowed, so that
	// content changes at that URI reach the cursor's observers.
	if (c!=null && allowRequery) {
		c.setNotificationUri(resolver,
				Uri.parse(intent.getStringExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI")));
	}
	
	return c;
}
}
