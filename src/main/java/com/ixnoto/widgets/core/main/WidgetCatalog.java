/*
 * Builds the catalogue of widget groups for the settings screen and turns individual widget
 * components on or off. buildGroups makes one WidgetGroup per data type, each holding an entry for
 * each size variant, and the flag passed to addWidget becomes each entry's defaultEnabled value.
 * applyWidgetState either sends an intent to the entry's service or flips the component in the
 * package manager, depending on whether the entry has a service. applyInitialStates walks every
 * built entry and pushes the default only where that default is off. isSupportedSdk and
 * isRedundantCleanupPending are separate checks on the platform version and a stored preference
 * flag.
 */
package com.ixnoto.widgets.core.main;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.bookmarks.receivers.BookmarksWidget2x4;
import com.ixnoto.widgets.core.bookmarks.receivers.BookmarksWidget3x3;
import com.ixnoto.widgets.core.bookmarks.receivers.BookmarksWidget4x3;
import com.ixnoto.widgets.core.bookmarks.receivers.BookmarksWidget4x4;
import com.ixnoto.widgets.core.bookmarks.receivers.BookmarksWidget5x4;
import com.ixnoto.widgets.core.bookmarks.receivers.BookmarksWidget5x5;
import com.ixnoto.widgets.core.calendar.receivers.CalendarWidget3x3;
import com.ixnoto.widgets.core.calendar.receivers.CalendarWidget4x2;
import com.ixnoto.widgets.core.calendar.receivers.CalendarWidget4x3;
import com.ixnoto.widgets.core.calendar.receivers.CalendarWidget4x4;
import com.ixnoto.widgets.core.calendar.receivers.CalendarWidget5x4;
import com.ixnoto.widgets.core.calendar.receivers.CalendarWidget5x5;
import com.ixnoto.widgets.core.facebook.receivers.FacebookWidget4x2;
import com.ixnoto.widgets.core.facebook.receivers.FacebookWidget4x3;
import com.ixnoto.widgets.core.facebook.receivers.FacebookWidget4x4;
import com.ixnoto.widgets.core.facebook.receivers.FacebookWidget5x4;
import com.ixnoto.widgets.core.facebook.receivers.FacebookWidget5x5;
import com.ixnoto.widgets.core.messaging.receivers.MessagingWidget3x3;
import com.ixnoto.widgets.core.messaging.receivers.MessagingWidget4x2;
import com.ixnoto.widgets.core.messaging.receivers.MessagingWidget4x3;
import com.ixnoto.widgets.core.messaging.receivers.MessagingWidget4x4;
import com.ixnoto.widgets.core.messaging.receivers.MessagingWidget5x4;
import com.ixnoto.widgets.core.messaging.receivers.MessagingWidget5x5;
import com.ixnoto.widgets.core.people.receivers.PeopleWidget2x4;
import com.ixnoto.widgets.core.people.receivers.PeopleWidget3x3;
import com.ixnoto.widgets.core.people.receivers.PeopleWidget4x3;
import com.ixnoto.widgets.core.people.receivers.PeopleWidget4x4;
import com.ixnoto.widgets.core.people.receivers.PeopleWidget5x4;
import com.ixnoto.widgets.core.people.receivers.PeopleWidget5x5;
import com.ixnoto.widgets.core.timeline.receivers.TimelineWidget4x2;
import com.ixnoto.widgets.core.timeline.receivers.TimelineWidget4x3;
import com.ixnoto.widgets.core.timeline.receivers.TimelineWidget4x4;
import com.ixnoto.widgets.core.timeline.receivers.TimelineWidget5x4;
import com.ixnoto.widgets.core.timeline.receivers.TimelineWidget5x5;
import com.ixnoto.widgets.core.twitter.receivers.TwitterWidget4x2;
import com.ixnoto.widgets.core.twitter.receivers.TwitterWidget4x3;
import com.ixnoto.widgets.core.twitter.receivers.TwitterWidget4x4;
import com.ixnoto.widgets.core.twitter.receivers.TwitterWidget5x4;
import com.ixnoto.widgets.core.twitter.receivers.TwitterWidget5x5;

import java.util.ArrayList;

/**
 * All the supported widgets catalogued
 *
 */
public class WidgetCatalog {

    /**
     * Builds the list of supported widgets
     *
     * @param context The application context
     * @return The list of widgets grouped by data type and size categories
     */
    final ArrayList buildGroups(Context context) {
        // Groups are appended in a fixed order: people, bookmarks, calendar, messaging, Facebook,
        // Twitter, timeline. The adapter shows them in this order. An addWidget call without a
        // flag defaults its entry to enabled, and false makes it disabled by default. The 5x4 and
        // 5x5 sizes default to enabled only when the manufacturer is Samsung and the model is
        // GT-N7000, compared ignoring case, and are disabled by default everywhere else.
        final ArrayList<WidgetGroup> groups = new ArrayList<WidgetGroup>();

        // Both managers are fetched once and shared by every addWidget call below. Each call reads
        // its component's enabled setting and its placed widget ids.
        final PackageManager pm = context.getPackageManager();
        final AppWidgetManager manager = AppWidgetManager.getInstance(context);

        // People Widget
        groups.add(new WidgetGroup(this, R.string.people, R.drawable.people)
                        .addWidget(context, pm, manager, PeopleWidget2x4.class)
                        .addWidget(context, pm, manager, PeopleWidget3x3.class, false)
                        .addWidget(context, pm, manager, PeopleWidget4x3.class, false)
                        .addWidget(context, pm, manager, PeopleWidget4x4.class)
                        .addWidget(context, pm, manager, PeopleWidget5x4.class, (Build.MANUFACTURER.equalsIgnoreCase("Samsung") && Build.MODEL.equalsIgnoreCase("GT-N7000")))
                        .addWidget(context, pm, manager, PeopleWidget5x5.class, (Build.MANUFACTURER.equalsIgnoreCase("Samsung") && Build.MODEL.equalsIgnoreCase("GT-N7000")))
        );
        // Bookmarks Widget
        groups.add(new WidgetGroup(this, R.string.bookmarks, R.drawable.bookmarks)
                        .addWidget(context, pm, manager, BookmarksWidget2x4.class)
                        .addWidget(context, pm, manager, BookmarksWidget3x3.class, false)
                        .addWidget(context, pm, manager, BookmarksWidget4x3.class, false)
                        .addWidget(context, pm, manager, BookmarksWidget4x4.class)
                        .addWidget(context, pm, manager, BookmarksWidget5x4.class, (Build.MANUFACTURER.equalsIgnoreCase("Samsung") && Build.MODEL.equalsIgnoreCase("GT-N7000")))
                        .addWidget(context, pm, manager, BookmarksWidget5x5.class, (Build.MANUFACTURER.equalsIgnoreCase("Samsung") && Build.MODEL.equalsIgnoreCase("GT-N7000")))
        );
        // Calendar Widget
        groups.add(new WidgetGroup(this, R.string.calendar, R.drawable.calendar)
                        .addWidget(context, pm, manager, CalendarWidget3x3.class, false)
                        .addWidget(context, pm, manager, CalendarWidget4x2.class, false)
                        .addWidget(context, pm, manager, CalendarWidget4x3.class)
                        .addWidget(context, pm, manager, CalendarWidget4x4.class)
                        .addWidget(context, pm, manager, CalendarWidget5x4.class, (Build.MANUFACTURER.equalsIgnoreCase("Samsung") && Build.MODEL.equalsIgnoreCase("GT-N7000")))
                        .addWidget(context, pm, manager, CalendarWidget5x5.class, (Build.MANUFACTURER.equalsIgnoreCase("Samsung") && Build.MODEL.equalsIgnoreCase("GT-N7000")))
        );
        // Messaging Widget
        groups.add(new WidgetGroup(this, R.string.messaging, R.drawable.messages)
                        .addWidget(context, pm, manager, MessagingWidget3x3.class, false)
                        .addWidget(context, pm, manager, MessagingWidget4x2.class, false)
                        .addWidget(context, pm, manager, MessagingWidget4x3.class, false)
                        .addWidget(context, pm, manager, MessagingWidget4x4.class)
                        .addWidget(context, pm, manager, MessagingWidget5x4.class, (Build.MANUFACTURER.equalsIgnoreCase("Samsung") && Build.MODEL.equalsIgnoreCase("GT-N7000")))
                        .addWidget(context, pm, manager, MessagingWidget5x5.class, (Build.MANUFACTURER.equalsIgnoreCase("Samsung") && Build.MODEL.equalsIgnoreCase("GT-N7000")))
        );
        // Facebook Widget
        groups.add(new WidgetGroup(this, R.string.facebook, R.drawable.facebook)
                        .addWidget(context, pm, manager, FacebookWidget4x2.class, false)
                        .addWidget(context, pm, manager, FacebookWidget4x3.class, false)
                        .addWidget(context, pm, manager, FacebookWidget4x4.class)
                        .addWidget(context, pm, manager, FacebookWidget5x4.class, (Build.MANUFACTURER.equalsIgnoreCase("Samsung") && Build.MODEL.equalsIgnoreCase("GT-N7000")))
                        .addWidget(context, pm, manager, FacebookWidget5x5.class, (Build.MANUFACTURER.equalsIgnoreCase("Samsung") && Build.MODEL.equalsIgnoreCase("GT-N7000")))
        );
        // Twitter Widget
        groups.add(new WidgetGroup(this, R.string.twitter, R.drawable.twitter)
                        .addWidget(context, pm, manager, TwitterWidget4x2.class, false)
                        .addWidget(context, pm, manager, TwitterWidget4x3.class, false)
                        .addWidget(context, pm, manager, TwitterWidget4x4.class)
                        .addWidget(context, pm, manager, TwitterWidget5x4.class, (Build.MANUFACTURER.equalsIgnoreCase("Samsung") && Build.MODEL.equalsIgnoreCase("GT-N7000")))
                        .addWidget(context, pm, manager, TwitterWidget5x5.class, (Build.MANUFACTURER.equalsIgnoreCase("Samsung") && Build.MODEL.equalsIgnoreCase("GT-N7000")))
        );
        // Timeline Widget
        groups.add(new WidgetGroup(this, R.string.timeline, R.drawable.timeline)
                        .addWidget(context, pm, manager, TimelineWidget4x2.class, false)
                        .addWidget(context, pm, manager, TimelineWidget4x3.class, false)
                        .addWidget(context, pm, manager, TimelineWidget4x4.class)
                        .addWidget(context, pm, manager, TimelineWidget5x4.class, (Build.MANUFACTURER.equalsIgnoreCase("Samsung") && Build.MODEL.equalsIgnoreCase("GT-N7000")))
                        .addWidget(context, pm, manager, TimelineWidget5x5.class, (Build.MANUFACTURER.equalsIgnoreCase("Samsung") && Build.MODEL.equalsIgnoreCase("GT-N7000")))
        );

        // Returned as a raw ArrayList, so callers cast the elements to WidgetGroup. WidgetLoader
        // appends further groups to this same list.
        return groups;

    }
    
    /**
     * Checks if the underlying OS supports the features needed to run the
     * widget framework
     *
     * @return Indicator of support
     */
    public boolean isSupportedSdk() {
        // Returns false only on API level 11 (HONEYCOMB) or 12 (HONEYCOMB_MR1). Every earlier and
        // later level counts as supported.
        return !(android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB || android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR1);
    }

    /**
     * Enable or disable a particular widget entry
     * 
     * @param entry The entry to be enabled or disabled
     * @param state The new state
     * @return Indication of success in changing the state
     */
    public boolean applyWidgetState(final Context context,
                                    final PackageManager packageManager,
                                    final WidgetEntry entry, 
                                    boolean state) {
        // Starts as true and turns false only for an unselectable entry. Exceptions on the service
        // path are swallowed and the method still returns true.
        boolean retval = true;
        // An entry is unselectable when WidgetGroup.addWidget found instances of it already placed
        // on a home screen. Such an entry is left as it is, including its enabled flag.
        if (!entry.selectable) {
            retval = false;
        } else {
            // The flag is updated before any system call, so the entry in memory shows the
            // requested state even if the service call below throws and is ignored.
            entry.enabled = state;
            // A service is set only for entries added with one, such as the GReader entries built
            // by WidgetLoader. For those, the change is sent by intent instead of going through
            // the package manager.
            if (null != entry.service) {
                try {
                    final Intent messageIntent = new Intent();
                    // The intent names the service by explicit package and class. It carries the
                    // widget class name under "component" and the new state under "enabled".
                    messageIntent.setClassName(entry.service.getPackageName(), entry.service.getClassName())
                                    .putExtra("component", entry.component.getClassName())
                                    .putExtra("enabled", entry.enabled);
                    // The data is the intent's own intent: scheme URI, which includes the target
                    // class and both extras. Intents for different components or states therefore
                    // carry different data.
                    messageIntent.setData(Uri.parse(messageIntent.toUri(Intent.URI_INTENT_SCHEME)));
                    // Any exception from building or starting the intent is caught below and
                    // ignored.
                    context.startService(messageIntent);
                } catch (final Exception e) {
                    // Swallow the exception
                }
                // Returns early, so the service path never touches the package manager.
                return retval;
            } else {
                // DONT_KILL_APP keeps this app's process running while one of its components
                // changes state.
                if (entry.enabled)
                    packageManager.setComponentEnabledSetting(entry.component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                else
                    packageManager.setComponentEnabledSetting(entry.component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        }
        // Reached with false for unselectable entries and with true after a package-manager
        // toggle.
        return retval;
    }

    /**
     * Cleanup is pending until the boolean REDUNDANT_APPWIDGETS_CLEARED, read through
     * PreferenceStore with argument 0, becomes true. A missing value reads as false, so it reports
     * pending until the flag is stored.
     */
    public boolean isRedundantCleanupPending(final Context context) {
        return !PreferenceStore.getBoolean(context, 0, "REDUNDANT_APPWIDGETS_CLEARED", false);
    }

    /**
     * Synchronized on this catalog, so two callers cannot run their walks at the same time on one
     * instance. Each call rebuilds the groups, which queries the package and widget managers
     * again.
     */
    public synchronized void applyInitialStates(final Context context) {
        final PackageManager packageManager = context.getPackageManager();
        // Only entries whose default is off are touched, and unselectable ones are then skipped
        // inside applyWidgetState. Entries that default to on keep whatever state the package
        // manager already holds. Example: for the people group on any device other than the
        // GT-N7000, the 3x3, 4x3, 5x4 and 5x5 sizes are disabled, while 2x4 and 4x4 are left
        // alone.
        for (final Object group : buildGroups(context))
            for (final WidgetEntry entry : (ArrayList<WidgetEntry>) ((WidgetGroup) group).entries)
                if (!entry.defaultEnabled) // Disables widgets explicitly requested to be disabled by default
                    applyWidgetState(context, packageManager, entry, entry.defaultEnabled);
    }
}
