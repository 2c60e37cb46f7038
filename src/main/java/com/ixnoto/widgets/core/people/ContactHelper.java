/*
 * Static helpers that read the platform contacts provider: they resolve a contact photo URI, copy
 * a photo blob into PeopleContentProvider when the photo is not known to open directly, fetch a
 * thumbnail URI, turn birthday and anniversary contact events into all-day calendar events inside
 * a date window, add a group restriction to a contacts selection, and list a contact's phone
 * numbers. getPhotoUri is the entry point for photos and calls cachePhotoBlob only when the photo
 * is not known to exist and is not a display_photo URI. The methods share no state and can be
 * called in any order.
 */
package com.ixnoto.widgets.core.people;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.TimeFormatException;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.calendar.model.ExtendedCalendarEvent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Holds only static methods and keeps no fields, so every call works purely from its arguments and
 * the content resolver.
 */
public final class ContactHelper
{
    /**
     * Reads the photo bytes (column data15) of the contact's photo row through photoUri and writes
     * them to PeopleContentProvider as restricted_<contactId>.png. Results: null if photoUri is
     * null, the query yields no cursor, no row, or a null blob; the provider URI after a write;
     * the original photoUri if writing throws an IOException or anything else throws an Exception.
     */
    private static Uri cachePhotoBlob(Context context, long contactId, Uri photoUri)
    {
        if (photoUri == null)
        {
            return photoUri;
        }
        ContentResolver resolver = context.getContentResolver();
        Cursor cur = null;
        Uri cacheUri = null;
        String contactIdStr = Long.toString(contactId);
        // Matching _id against photo_id picks the single data row that is the contact's chosen
        // photo, not every photo row of the contact.
        String selection = "_id=photo_id AND contact_id=?";
        // Before Ice Cream Sandwich the selection is rewritten with unbalanced parentheses so
        // that, once enclosed in the surrounding WHERE parentheses, the first condition matches
        // nothing and the rows come from a UNION ALL select of data15 from view_data under the
        // original condition.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            selection = "1=0) UNION ALL SELECT " + "data15" + " FROM view_data WHERE (" + selection;
        }
        try
        {
            // One projected column and one argument, the contact id, which fills the single ? in
            // either form of the selection.
            cur = resolver.query(photoUri, new String[] {
                "data15"
            }, selection, new String[] {
                contactIdStr
            }, null);
            if (cur == null)
            {
                return cacheUri;
            }
            // Only the first row is used; further rows are ignored.
            if (cur.moveToNext())
            {
                byte blob[] = cur.getBlob(0);
                if (blob != null)
                {
                    // Fall back to the original photo URI if the copy cannot be written
                    cacheUri = photoUri;
                    try
                    {
                        // The name depends only on the contact id, so a later call for the same
                        // contact writes to the same entry again.
                        Uri uri = PeopleContentProvider.CONTENT_URI.buildUpon().appendEncodedPath("restricted_" + contactIdStr + ".png").build();
                        // A FileNotFoundException or IOException from opening, writing or closing
                        // leaves cacheUri at the original photoUri set just above.
                        OutputStream os = resolver.openOutputStream(uri);
                        // If the provider returns no stream, nothing is written but the next line
                        // still switches the result to the provider URI.
                        if (os != null)
                        {
                            try
                            {
                                os.write(blob);
                            }
                            finally
                            {
                                // Closing in finally releases the stream even when write throws;
                                // an IOException from close is caught below and keeps the fallback
                                // URI.
                                os.close();
                            }
                        }
                        cacheUri = uri;
                    }
                    catch (FileNotFoundException fnfe) { }
                    catch (IOException ioe) { }
                }
            }
        }
        catch (Exception e)
        {
            // Any other Exception, for example from the query, closes the cursor and returns the
            // original photoUri instead of null.
            if (cur != null)
            {
                cur.close();
            }
            return photoUri;
        }
        catch (Throwable t)
        {
            // Exceptions are handled above, so only Errors reach here; the cursor is closed before
            // the error propagates.
            if (cur != null)
            {
                cur.close();
            }
            throw t;
        }
        if (cur != null)
        {
            cur.close();
        }
        // Normal path: the cursor is closed here, and the value is null, the provider URI, or
        // photoUri as described at the method.
        return cacheUri;
    }

    /**
     * Builds Contacts/<contactId>/photo when no URI string is given, otherwise parses the string.
     * Example: contactId 42 and an empty string on a recent device give contacts/42/photo, which
     * is then replaced by the cached restricted_42.png URI when the provider holds a blob. The
     * result can be null if cachePhotoBlob finds no blob.
     */
    public static Uri getPhotoUri(Context context, long contactId, String photoUriStr)
    {
        Uri photoUri;
        if ((photoUriStr == null) || (photoUriStr.length() == 0))
        {
            photoUri = android.provider.ContactsContract.Contacts.CONTENT_URI.buildUpon().appendEncodedPath(Long.toString(contactId)).appendEncodedPath("photo").build();
        }
        else
        {
            photoUri = Uri.parse(photoUriStr);
        }
        boolean exists = false;
        // Only older devices probe the stream; on Ice Cream Sandwich and later exists stays false,
        // so the copy step below is always tried there unless the URI is a display_photo one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            try
            {
                ContentResolver cr = context.getContentResolver();
                InputStream is = cr.openInputStream(photoUri);
                if (is != null)
                {
                    // available() greater than zero is the existence test, so a stream reporting
                    // zero available bytes counts as missing.
                    exists = is.available() > 0;
                    is.close();
                }
            }
            catch (IOException ioe) { }
        }
        // display_photo URIs are never replaced by a cached copy; a null string skips the contains
        // check and goes to the copy.
        if (!exists && (photoUriStr == null || !photoUriStr.contains("display_photo")))
        {
            // An exception from the copy is swallowed, leaving the built or parsed URI as the
            // result.
            try
            {
                photoUri = cachePhotoBlob(context, contactId, photoUri);
            }
            catch(Exception e) { }
        }
        return photoUri;
    }

    /**
     * On Honeycomb and later reads photo_thumb_uri from the first row of lookupUri; returns null
     * on older devices, a null cursor or an empty result. The query is not guarded, so provider
     * exceptions reach the caller.
     */
    public static String getPhotoThumbUri(Context context, Uri lookupUri)
    {
        String thumbUri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            Cursor cursor = context.getContentResolver().query(lookupUri, new String[] {
                "photo_thumb_uri"
            }, null, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    thumbUri = cursor.getString(0);
                }
                cursor.close();
            }
        }
        return thumbUri;
    }

    /**
     * Collects birthday (data2 = 3) and anniversary (data2 = 1) contact events whose date, moved
     * into each calendar year of the window, falls between startTime and startTime plus days,
     * inclusive. Each match becomes an all-day ExtendedCalendarEvent titled with the name, the
     * label and, when positive, the age; the list is empty when the provider returns no cursor.
     */
    public static ArrayList getBirthdayEvents(Context context, int widgetId, long startTime, int days)
    {
        Time startTm = new Time();
        startTm.set(startTime);
        startTm.normalize(true);
        Time endTm = new Time();
        endTm.set(startTime);
        // Adding days to monthDay and normalizing rolls over months and years, for example Dec 20
        // plus 30 days gives Jan 19 of the next year.
        endTm.monthDay += days;
        endTm.normalize(true);
        ArrayList list = new ArrayList();
        ContentResolver appResolver = context.getContentResolver();
        String projection[] = {
            "_id", "lookup", "display_name", "contact_id", "data1", "data2"
        };
        String selectionArgs[] = {
            "vnd.android.cursor.item/contact_event"
        };
        String selection = "mimetype= ? AND (data2=3 OR data2=1)";
        String birthdaystr = null;
        try
        {
            // Labels come from resources, with English text used if lookup throws or yields null.
            birthdaystr = context.getString(R.string.birthday);
        }
        catch(Exception e) { }
        if (birthdaystr == null)
        {
            birthdaystr = "Birthday";
        }
        String anniversarystr = null;
        try
        {
            anniversarystr = context.getString(R.string.anniversary);
        }
        catch (Exception e) { }
        if (anniversarystr == null)
        {
            anniversarystr = "Anniversary";
        }
        Cursor appContactsCursor = appResolver.query(android.provider.ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);
        if (appContactsCursor != null)
        {
            // Loops over rows until moveToNext fails; the break is the only exit.
            do
            {
                if (!appContactsCursor.moveToNext())
                {
                    break;
                }
                // A window crossing a year boundary checks each event in both years, so an event
                // can appear once per year the window touches.
                for (int year = startTm.year; year <= endTm.year; year++)
                {
                    // The columns are re-read on each year pass, so the datestr rewrites below
                    // always start from the stored value.
                    String lookup = appContactsCursor.getString(1);
                    String name = appContactsCursor.getString(2);
                    long contactId = appContactsCursor.getLong(3);
                    String datestr = appContactsCursor.getString(4);
                    int type = appContactsCursor.getInt(5);
                    if (lookup != null && name != null && datestr != null)
                    {
                        Time currentTm = new Time("UTC");
                        boolean parseSuccess = false;
                        // A value with no dash is tried as epoch milliseconds first; if that fails
                        // or there is a dash, it is parsed as an RFC 3339 date.
                        if (!datestr.contains("-"))
                        {
                            try
                            {
                                currentTm.set(Long.parseLong(datestr));
                                parseSuccess = true;
                            }
                            catch (NumberFormatException nfe)
                            {
                                Log.e("ContactsAPI", "Long.parseLong, " + datestr + ", " + nfe.getMessage());
                            }
                        }
                        if (!parseSuccess)
                        {
                            // Year-less forms get the current loop year: "--05-20" and "-05-20"
                            // both become "2024-05-20" for year 2024.
                            if (datestr.startsWith("--"))
                            {
                                datestr = datestr.replaceFirst("-", String.valueOf(year));
                            } else
                            if (datestr.startsWith("-"))
                            {
                                datestr = year + datestr;
                            }
                            try
                            {
                                currentTm.parse3339(datestr);
                                parseSuccess = true;
                            }
                            catch (TimeFormatException tfe)
                            {
                                Log.e("ContactsAPI", "parse3339, " + datestr + ", " + tfe.getMessage());
                            }
                        }
                        if (parseSuccess)
                        {
                            ExtendedCalendarEvent event = new ExtendedCalendarEvent();
                            String title = name;
                            // Type 1 gets the anniversary label and type 3 the birthday label; any
                            // other type skips this year's entry.
                            switch (type)
                            {
                                case 1:
                                    title = title + ", " + anniversarystr;
                                    break;

                                case 3:
                                    title = title + ", " + birthdaystr;
                                    break;

                                default:
                                    continue;
                            }
                            // Example: a date of 1990-05-20 checked in 2024 gives age 34 and the
                            // title "Name, Birthday (34)"; year-less dates parse to the loop year,
                            // give age 0 and get no age suffix.
                            int age = year - currentTm.year;
                            if (age > 0)
                            {
                                title = title + " (" + age + ")";
                            }
                            // The event is moved into the loop year before the range test, which
                            // includes both ends.
                            currentTm.year = year;
                            if (!currentTm.before(startTm) && !currentTm.after(endTm))
                            {
                                event.setTitle(title);
                                event.setAllDay(true);
                                event.setColor(PreferenceStore.getInt(context, widgetId, "CalendarContactsEventsColor-%d", Color.BLACK));
                                // Begin and end are the same instant and the start and end Julian
                                // days are equal, making a one-day all-day event; the color comes
                                // from the widget's CalendarContactsEventsColor preference,
                                // defaulting to black.
                                event.setBegin(currentTm.toMillis(true));
                                event.setEnd(event.getBegin());
                                event.setStartDay(Time.getJulianDay(event.getBegin(), currentTm.gmtoff));
                                event.setEndDay(event.getStartDay());
                                event.setCalendarId("-");
                                event.setContactId(String.valueOf(contactId));
                                event.setLookupKey(lookup);
                                list.add(event);
                            }
                        }
                    }
                }

            } while (true);
            appContactsCursor.close();
        }
        return list;
    }

    /**
     * Appends a group condition to selection: group 0 adds nothing, -1 restricts to starred
     * contacts, and any other id restricts to the lookup keys of that group's membership rows.
     * Example: group 5 with members a1 and b2 appends the LOOKUP_KEY column name followed by IN
     * ("a1","b2"). A null cursor leaves selection unchanged.
     */
    public static void appendGroupFilter(Context context, int groupId, StringBuilder selection, ArrayList args)
    {
        if (groupId != 0)
        {
            if (groupId == -1)
            {
                // This branch and the empty-group branch always prepend AND, so they expect
                // selection to already hold a condition.
                selection.append(" AND (STARRED = 1)");
            } else
            {
                ContentResolver cr = context.getContentResolver();
                Cursor appContactsCursor = cr.query(android.provider.ContactsContract.Data.CONTENT_URI, new String[] {
                    "lookup"
                }, "mimetype=? AND data1=?", new String[] {
                    "vnd.android.cursor.item/group_membership", String.valueOf(groupId)
                }, null);
                if (appContactsCursor != null)
                {
                    if (appContactsCursor.getCount() == 0)
                    {
                        appContactsCursor.close();
                        // A group with no members appends a condition that is always false, so the
                        // combined query returns no rows.
                        selection.append(" AND (0 = 1)");
                    } else
                    {
                        // Only the IN branch checks for existing text before adding AND.
                        if (selection.length() != 0)
                        {
                            selection.append(" AND ");
                        }
                        selection.append(ContactsColumns.LOOKUP_KEY.name()).append(" IN (");
                        ArrayList lookupKeys = new ArrayList(appContactsCursor.getCount());
                        do
                        {
                            if (!appContactsCursor.moveToNext())
                            {
                                break;
                            }
                            // Each key is wrapped in double quotes and written straight into the
                            // SQL text rather than passed as a selection argument.
                            lookupKeys.add("\"" + appContactsCursor.getString(appContactsCursor.getColumnIndex("lookup")) + "\"");
                        } while (true);
                        selection.append(TextUtils.join(",", lookupKeys)).append(")");
                        appContactsCursor.close();
                    }
                }
            }
        }
    }

    /**
     * Returns the contact's phone numbers, super-primary first and then primary, as an empty array
     * when the provider returns no cursor. With isPropagateNormalized, a number without @ that
     * changes when separators are stripped is preceded by its stripped form, so "+1 (555)
     * 123-4567" yields "+15551234567" then the original. Duplicates across rows are kept.
     */
    public static String[] getPhoneNumbers(Context context, long contactId, boolean isPropagateNormalized)
    {
        Cursor phones = context.getContentResolver().query(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
            "data1"
        }, "contact_id=? AND mimetype='vnd.android.cursor.item/phone_v2'", new String[] {
            String.valueOf(contactId)
        }, "is_super_primary DESC, is_primary DESC");
        ArrayList values = new ArrayList();
        if (phones != null)
        {
            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs.
            for (phones.moveToFirst(); !phones.isAfterLast(); phones.moveToNext())
            {
                String number = phones.getString(0);
                if (number != null)
                {
                    if (isPropagateNormalized && !number.contains("@"))
                    {
                        String normalizedNumber = PhoneNumberUtils.stripSeparators(number);
                        if (normalizedNumber != null && !normalizedNumber.equals(number))
                        {
                            values.add(normalizedNumber);
                        }
                    }
                    values.add(number);
                }
            }

            phones.close();
        }
        return (String[])(values.toArray(new String[values.size()]));
    }
}
