/*
 * Runs a pageable month-calendar widget whose shown year and month live in PreferenceStore, and a
 * missing key means the current month. refresh, init and handleIntent load that month into the
 * shared CalendarGrid, and the page methods move it one month and store the result. buildViews
 * turns the grid into RemoteViews in one of two ways. When displayStyle is 1, every day cell gets
 * its own text, background and event mark. Otherwise the grid is drawn into a cached PNG for each
 * orientation, or a calibration prompt takes its place while calibration is pending. Every cell
 * gets a click intent that opens the agenda for its day.
 */
package com.ixnoto.widgets.core.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.common.CacheUtils;
import com.ixnoto.widgets.core.base.common.DisplayUtils;
import com.ixnoto.widgets.core.base.common.IntHolder;
import com.ixnoto.widgets.core.base.drawable.ThemeFactory;
import com.ixnoto.widgets.core.base.drawable.ThemeProvider;
import com.ixnoto.widgets.core.base.pager.PagerWidget;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

import java.io.File;
import java.util.Calendar;

public class CalendarWidgetProvider extends PagerWidget
{

    /**
     * Holds the loaded month, colors and drawables that buildViews reads; its monthHelper stays
     * null until a month is loaded.
     */
    public CalendarGrid calendarGrid;

    public CalendarWidgetProvider(Context c, int appWidgetId)
    {
        super(c, appWidgetId);
        calendarGrid = new CalendarGrid(c, appWidgetId);
    }

    /**
     * Themes the shared grid and returns that same instance, so each call replaces its drawables.
     */
    public View buildGridView(LayoutInflater inflater)
    {
        ThemeProvider tp = ThemeFactory.createThemeForWidget(context, widgetId);
        calendarGrid.cellBackground = tp.getDrawable(R.drawable.calendar_empty);
        calendarGrid.todayDrawable = tp.getDrawable(R.drawable.calendar_today);
        // 0xff000000 is opaque black, and only black text gets the dark busy mark.
        calendarGrid.eventDrawable = tp.getDrawable(calendarGrid.textColor != 0xff000000 ? R.drawable.calendar_busy_mark : R.drawable.calendar_busy_mark_dark);
        return calendarGrid;
    }

    /**
     * Stores the month and reloads the grid; refreshNeeded asks the caller to rebuild the views.
     */
    public void setYearMonth(int yr, int mo)
    {
        Time t = new Time();
        t.setToNow();
        // For the current month the keys are removed instead of stored, so later reads fall back
        // to now and the widget keeps following the real month.
        if(yr == t.year && mo == t.month)
        {
            PreferenceStore.removeKeys(context, widgetId, new String[] {
                "CalendarYear-%d", "CalendarMonth-%d"
            });
        } else
        {
            PreferenceStore.put(context, widgetId, "CalendarYear-%d", yr);
            PreferenceStore.put(context, widgetId, "CalendarMonth-%d", mo);
            PreferenceStore.commit();
        }
        updateGridSize();
        calendarGrid.loadMonth(yr, mo);
        refreshNeeded = true;
    }

    @Override
    public void refresh(Intent intent)
    {
        updateGridSize();
        Time t = new Time();
        t.setToNow();
        // Missing keys default to the present year and month, with months 0-based as Time uses
        // them.
        calendarGrid.loadMonth(PreferenceStore.getInt(context, widgetId, "CalendarYear-%d", t.year), PreferenceStore.getInt(context, widgetId, "CalendarMonth-%d", t.month));
        refreshNeeded = true;
    }

    /**
     * The grid has its month once refresh, init or handleIntent has loaded it.
     */
    public boolean isInitialized()
    {
        return calendarGrid.monthHelper != null;
    }

    /**
     * Delegates to refresh; the intent is not inspected.
     */
    public void init(Intent intent)
    {
        refresh(intent);
    }

    /**
     * Delegates to refresh like init.
     */
    public void handleIntent(Intent intent)
    {
        refresh(intent);
    }

    @Override
    public boolean isRefreshNeeded()
    {
        return refreshNeeded;
    }

    @Override
    public void advancePageNumbers()
     {
        // Starts from day 1 of the stored month so that adding a month never overflows the day;
        // from day 31 a plus-one month could roll into the month after.
        Time t = new Time();
        t.setToNow();
        t.set(1, PreferenceStore.getInt(context, widgetId, "CalendarMonth-%d", t.month), PreferenceStore.getInt(context, widgetId, "CalendarYear-%d", t.year));
        t.allDay = false;
        t.month++;
        // normalize carries month 12 over to month 0 of the next year.
        t.normalize(true);
        setYearMonth(t.year, t.month);
    }

    @Override
    public void retreatPageNumbers()
    {
        Time t = new Time();
        t.setToNow();
        t.set(1, PreferenceStore.getInt(context, widgetId, "CalendarMonth-%d", t.month), PreferenceStore.getInt(context, widgetId, "CalendarYear-%d", t.year));
        t.allDay = false;
        t.month--;
        // Going back from month 0 gives month -1, which normalize turns into month 11 of the
        // previous year.
        t.normalize(true);
        setYearMonth(t.year, t.month);
    }

    @Override
    public String getPageNumber()
    {
        // The page label is the grid's month title.
        return getMonthTitle();
    }

    /**
     * Fills the weekday header and all 42 day cells, then chooses between per-cell views and the
     * cached bitmap or calibration prompt, as set by displayStyle.
     */
    @Override
    public RemoteViews buildViews()
     {
        String calibrationName;
        File calibrationFile;
        int w;
        ThemeProvider tp = ThemeFactory.createThemeForWidget(context, widgetId);
        boolean hasEvents = calendarGrid.displayStyle == 1;
        int defaultColor = tp.getColor("text_color", 0);
        // A per-widget text color preference overrides the theme's color, and 0 leaves the grid's
        // current text color in place.
        int themeColor = PreferenceStore.getInt(context, widgetId, "ThemeTextColor-%d", defaultColor);
        calendarGrid.accentColor = themeColor;
        if(themeColor != 0)
            calendarGrid.textColor = themeColor;
        boolean isLight = calendarGrid.textColor == 0xff000000;
        // Black text selects the light layout. For other non-white colors the dim color masks off
        // each channel's low bit before the shift, so no bit moves into the next channel:
        // 0xffcc8844 becomes 0xff664422.
        RemoteViews views = new RemoteViews(context.getPackageName(), isLight ? R.layout.calendar_content_light : R.layout.calendar_content);
        // Days outside the month use a half-intensity version of the text color
        if(calendarGrid.textColor == Color.WHITE || calendarGrid.textColor == 0xff000000)
            calendarGrid.dimTextColor = 0xff888888;
        else
            calendarGrid.dimTextColor = 0xff000000 | (calendarGrid.textColor & 0xfefefe) >> 1;
        // Header columns start at the calendar's first weekday and wrap from 7 back to 1; with
        // Monday (2) first, columns 1 to 7 get days 2,3,4,5,6,7,1.
        int dow = calendarGrid.calendar.getFirstDayOfWeek();
        for(int column = 1; column <= 7; column++)
        {
            int nextDow = dow + 1;
            String colName = "days_col_" + column;
            // View ids are looked up by name, so the layouts must define days_col_1 to days_col_7.
            int col_id = context.getResources().getIdentifier(colName, "id", context.getPackageName());
            views.setTextViewText(col_id, DateUtils.getDayOfWeekString(dow, DateUtils.LENGTH_MEDIUM));
            if(themeColor != 0)
                views.setTextColor(col_id, themeColor);
            if(nextDow > 7)
                nextDow = 1;
            dow = nextDow;
        }

        // findToday fills these holders, and they stay at -1 when today is not in the grid, so no
        // cell matches.
        IntHolder todayRow = new IntHolder(-1);
        IntHolder todayCol = new IntHolder(-1);
        boolean todayFound = calendarGrid.findToday(todayCol, todayRow);
        Time t = new Time();
        // t starts at the grid's first day and then moves one day per cell.
        t.set(calendarGrid.calendar.get(Calendar.DAY_OF_MONTH), calendarGrid.calendar.get(Calendar.MONTH), calendarGrid.calendar.get(Calendar.YEAR));
        t.allDay = false;
        // The grid always has six week rows of seven days
        for(int row = 1; row <= 6; row++)
        {
            for(int i = 1; i <= 7; i++)
            {
                String baseCellName = "line_" + row + "_col_" + i;
                int cellId = context.getResources().getIdentifier(baseCellName, "id", context.getPackageName());
                // normalize returns the cell's millis and folds an overflowing monthDay into the
                // next month, so the monthDay++ below walks across month ends; day 32 of a 31-day
                // month becomes day 1 of the next month.
                long millis = t.normalize(true);
                Intent intent = CalendarUtils.createSwitchViewIntent(context, widgetId, millis);
                // Putting the intent's own URI in its data keeps each cell's PendingIntent
                // distinct even though all use request code 0.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                // FLAG_UPDATE_CURRENT puts the new extras into any matching PendingIntent that
                // already exists.
                views.setOnClickPendingIntent(cellId, PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                if(hasEvents)
                {
                    String textCellName = "txt_" + baseCellName;
                    int textId = context.getResources().getIdentifier(textCellName, "id", context.getPackageName());
                    // The loops count from 1 to match the view names, and monthHelper takes
                    // 0-based row and column.
                    views.setTextViewText(textId, "" + calendarGrid.monthHelper.getDayAt(row - 1, i - 1));
                    if(!calendarGrid.monthHelper.isWithinCurrentMonth(row - 1, i - 1))
                        views.setTextColor(textId, calendarGrid.dimTextColor);
                    else
                        views.setTextColor(textId, calendarGrid.textColor);
                    boolean todayCell = todayFound && row - 1 == todayRow.getValue() && i - 1 == todayCol.getValue();
                    int backgroundId = context.getResources().getIdentifier("background_" + baseCellName, "id", context.getPackageName());
                    if(todayCell)
                        tp.setThemedImage(views, backgroundId, R.drawable.calendar_today);
                    else
                        tp.setThemedImage(views, backgroundId, R.drawable.calendar_empty);
                    // hasEvent takes column first and then row, the reverse of monthHelper's
                    // order.
                    if(calendarGrid.hasEvent(i - 1, row - 1))
                    {
                        int markId = context.getResources().getIdentifier("mark_" + baseCellName, "id", context.getPackageName());
                        tp.setThemedImage(views, markId, isLight ? R.drawable.calendar_busy_mark_dark : R.drawable.calendar_busy_mark);
                    }
                }
                t.monthDay++;
            }

        }

        // The bitmap path needs the cell and today drawables for drawing, and the cell path only
        // needs the refreshed event mark.
        if(!hasEvents)
        {
            calendarGrid.cellBackground = tp.getDrawable(R.drawable.calendar_empty);
            calendarGrid.todayDrawable = tp.getDrawable(R.drawable.calendar_today);
        } else
        {
            calendarGrid.eventDrawable = tp.getDrawable(calendarGrid.textColor != 0xff000000 ? R.drawable.calendar_busy_mark : R.drawable.calendar_busy_mark_dark);
        }
        if(!hasEvents)
        {
            // In calibration mode a tap-to-calibrate prompt replaces the image.
            boolean displayCalibration = PreferenceStore.getBoolean(context, widgetId, "CalendarCalibrateP-%d", false);
            // The portrait prompt sends an ACTION_CALIBRATE intent with isLandscape false; its own
            // URI as data keeps it apart from the landscape intent.
            if(displayCalibration)
            {
                views.setViewVisibility(R.id.calendar_calibration, View.VISIBLE);
                views.setTextViewText(R.id.calendar_calibration, context.getString(R.string.click_to_calibrate));
                Intent intent = new Intent(context, CalendarUpdateService.class);
                intent.setAction("com.ixnoto.widgets.core.calendar.action.ACTION_CALIBRATE");
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                intent.putExtra("isLandscape", false);
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                views.setOnClickPendingIntent(R.id.calendar_calibration, PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            } else
            {
                // Render the grid into a cached bitmap for the portrait layout
                calibrationName = String.format("calendar.%d.%s.port.png", widgetId, calendarGrid.getStateKey());
                // The file name holds the widget id and the grid's state key, so a cached image is
                // reused until that state changes.
                calibrationFile = new File(context.getFilesDir().getPath() + "/" + calibrationName);
                // Renders only when no file exists for this state.
                if(!calibrationFile.exists())
                {
                    // A stored size of 0 means not calibrated, so the size falls back to the
                    // widget's dip size, and the height gives up 20 dip.
                    w = PreferenceStore.getInt(context, widgetId, "CalendarCalibratePW-%d", 0);
                    if(w == 0)
                        w = DisplayUtils.dipToPx(context, getPortraitWidth());
                    int h = PreferenceStore.getInt(context, widgetId, "CalendarCalibratePH-%d", 0);
                    if(h == 0)
                        h = DisplayUtils.dipToPx(context, getPortraitHeight() - 20);
                    // The grid must be measured and laid out at the target size before its drawing
                    // cache is read.
                    calendarGrid.measure(w, h);
                    calendarGrid.layout(0, 0, w, h);
                    calendarGrid.invalidate();
                    CacheUtils.saveBitmapToFile(context, calibrationName, calendarGrid.getDrawingCache());
                }
                // The image view shows the file by its path.
                views.setImageViewUri(R.id.main_image, Uri.parse(calibrationFile.getAbsolutePath()));
                views.setViewVisibility(R.id.calendar_calibration, View.GONE);
            }
            // Same steps for landscape, using the L preference keys and landscape sizes.
            displayCalibration = PreferenceStore.getBoolean(context, widgetId, "CalendarCalibrateL-%d", false);
            if(displayCalibration)
            {
                views.setViewVisibility(R.id.calendar_calibration_land, View.VISIBLE);
                views.setTextViewText(R.id.calendar_calibration_land, context.getString(R.string.click_to_calibrate));
                Intent intent = new Intent(context, CalendarUpdateService.class);
                intent.setAction("com.ixnoto.widgets.core.calendar.action.ACTION_CALIBRATE");
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                intent.putExtra("isLandscape", true);
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                views.setOnClickPendingIntent(R.id.calendar_calibration_land, PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            } else
            {
                // Render the grid into a cached bitmap for the landscape layout
                calibrationName = String.format("calendar.%d.%s.land.png", widgetId, calendarGrid.getStateKey());
                calibrationFile = new File(context.getFilesDir().getPath() + "/" + calibrationName);
                if(!calibrationFile.exists())
                {
                    w = PreferenceStore.getInt(context, widgetId, "CalendarCalibrateLW-%d", 0);
                    if(w == 0)
                        w = DisplayUtils.dipToPx(context, getLandscapeWidth());
                    int h = PreferenceStore.getInt(context, widgetId, "CalendarCalibrateLH-%d", 0);
                    if(h == 0)
                        h = DisplayUtils.dipToPx(context, getLandscapeHeight() - 20);
                    calendarGrid.measure(w, h);
                    calendarGrid.layout(0, 0, w, h);
                    calendarGrid.invalidate();
                    CacheUtils.saveBitmapToFile(context, calibrationName, calendarGrid.getDrawingCache());
                }
                views.setImageViewUri(R.id.main_image_land, Uri.parse(calibrationFile.getAbsolutePath()));
                views.setViewVisibility(R.id.calendar_calibration_land, View.GONE);
            }
            // Called with this widget's file prefix and the prefix of the current state's files.
            CacheUtils.deleteCacheFiles(context, String.format("calendar.%d.", widgetId), String.format("calendar.%d.%s", widgetId, calendarGrid.getStateKey()));
            System.gc();
        } else
        {
            // Per-cell mode never shows the calibration prompts.
            views.setViewVisibility(R.id.calendar_calibration, View.GONE);
            views.setViewVisibility(R.id.calendar_calibration_land, View.GONE);
        }
        return views;
    }

    /**
     * Goes through setYearMonth, so the stored month keys are removed and the widget follows the
     * present month.
     */
    public void resetToCurrentMonth()
    {
        Time t = new Time();
        t.setToNow();
        setYearMonth(t.year, t.month);
    }

    public String getMonthTitle()
    {
        return calendarGrid.getMonthTitle();
    }

    /**
     * Ready only while the grid shows the current month.
     */
    public boolean isReady()
    {
        return calendarGrid.isCurrentMonth();
    }

}
