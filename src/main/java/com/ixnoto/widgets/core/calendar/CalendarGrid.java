/*
 * Draws a 7-by-6 month grid for one app widget and marks the days that have calendar events.
 * loadMonth reads that widget's preferences (style, colours, shadow, week start) and builds a
 * MonthDisplayHelper. It then loads the 42 days of provider events (and, if enabled, contact
 * birthdays) from the top-left cell, sorts them, and for style 1 fills a per-cell table of event
 * counts and colours. onDraw paints cell backgrounds, then event bars and titles (styles 2 and
 * up), then day numbers, the today mark and event dots or drawables. loadMonth must run before
 * onDraw and the query methods, which all use monthHelper.
 */
package com.ixnoto.widgets.core.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.MonthDisplayHelper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.ixnoto.widgets.core.base.common.FlagHolder;
import com.ixnoto.widgets.core.base.common.IntHolder;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.calendar.model.CalendarEventInstance;
import com.ixnoto.widgets.core.calendar.model.CalendarProviderManager;
import com.ixnoto.widgets.core.people.ContactHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class CalendarGrid extends View {
	final int columns = 7;
	final int rows = 6;

	final Calendar calendar = Calendar.getInstance();
	final Time currentTime = new Time();
	int month;
	int year;
	/**
	 * Selects the rendering in onDraw: 0 draws coloured dots, 1 draws eventDrawable on busy cells,
	 * 2 to 4 draw titled bars (3 colours titles by event, 4 adds a translucent box).
	 */
	int displayStyle = 1;
	int textColor = 0xffffffff;
	int shadowColor = 0xff000000;
	/**
	 * Zero means no accent; any other value replaces the text colour in loadMonth.
	 */
	int accentColor = 0;
	/**
	 * Used for day numbers outside the shown month and for the "+N" overflow count.
	 */
	int dimTextColor = 0xff888888;
	/**
	 * The drawables are optional; each one that is null is skipped when drawing.
	 */
	Drawable todayDrawable;
	Drawable cellBackground;
	Drawable eventDrawable;

	MonthDisplayHelper monthHelper = null;
	/**
	 * Indexed [column][row]; each entry counts the events covering that cell and collects their
	 * colours, and null means no events.
	 */
	CountedSortedSet[][] cells;
	/**
	 * Holds the events loaded by loadMonth, sorted, and reread by onDraw on every pass.
	 */
	private final List events = new ArrayList();

	private static Paint lightPaint = new Paint();
	private static Paint darkPaint = new Paint();
	private final int widgetId;
	private final Context context;
	static {
		darkPaint.setColor(0xff000000);
		darkPaint.setAlpha(25);
		darkPaint.setStyle(Style.STROKE);
		darkPaint.setDither(true);

		lightPaint.setColor(0xffffffff);
		lightPaint.setAlpha(55);
		lightPaint.setStyle(Style.STROKE);
		lightPaint.setDither(true);
	}

	public CalendarGrid(Context context, int appWidgetId) {
		super(context);
		this.context = context;
		widgetId = appWidgetId;
		setDrawingCacheEnabled(true);
	}

	/**
	 * The visible range runs from the top-left cell, moved to the previous month when it lies
	 * outside the shown one, to the bottom-right cell at row 5, column 6, moved to the next month.
	 * Walking forward from the event's begin day, the first day inside that range is returned, or
	 * null if none is. The flag is set only when that day is the event's real begin day, e.g. an
	 * event from 28 March to 3 April in a grid starting 30 March returns 30 March with the flag
	 * false.
	 */
	private Time findFirstEventDay(CalendarEventInstance event, FlagHolder flag) {
		int day = monthHelper.getDayAt(0, 0);
		int month = monthHelper.getMonth();
		int year = monthHelper.getYear();
		if (!monthHelper.isWithinCurrentMonth(0, 0)) {
			month--;
			if (month < 0) {
				year--;
				month = 11;
			}
		}
		Time firstDay = new Time();
		firstDay.set(day, month, year);
		day = monthHelper.getDayAt(5, 6);
		month = monthHelper.getMonth();
		year = monthHelper.getYear();
		if (!monthHelper.isWithinCurrentMonth(5, 6)) {
			month++;
			if (month > 11) {
				year++;
				month = 0;
			}
		}
		Time lastDay = new Time();
		lastDay.set(day, month, year);

		flag.setEnabled(false);
		Time time = new Time();
		boolean validStart = false, validAfter = false;
		for (int i = event.getBeginJulianDay(), n = event.getEndJulianDay(); i <= n; ++i) {
			time.setJulianDay(i);
			validStart = Time.compare(time, firstDay) >= 0;
			validAfter = Time.compare(time, lastDay) <= 0;
			if (validStart && validAfter) {
				// found the first day
				if (i == event.getBeginJulianDay()) {
					flag.setEnabled(true);
				}
				return time;
			}
		}
		return null;
	}

	/**
	 * Same range as findFirstEventDay, but walks backward from the end day; the flag is set only
	 * when the event's real end day is visible.
	 */
	private Time findLastEventDay(CalendarEventInstance event, FlagHolder flag) {
		int day = monthHelper.getDayAt(0, 0);
		int month = monthHelper.getMonth();
		int year = monthHelper.getYear();
		if (!monthHelper.isWithinCurrentMonth(0, 0)) {
			month--;
			if (month < 0) {
				year--;
				month = 11;
			}
		}
		Time firstDay = new Time();
		firstDay.set(day, month, year);
		day = monthHelper.getDayAt(5, 6);
		month = monthHelper.getMonth();
		year = monthHelper.getYear();
		if (!monthHelper.isWithinCurrentMonth(5, 6)) {
			month++;
			if (month > 11) {
				year++;
				month = 0;
			}
		}
		Time lastDay = new Time();
		lastDay.set(day, month, year);

		flag.setEnabled(false);
		Time time = new Time();
		boolean validStart = false, validAfter = false;
		for (int i = event.getEndJulianDay(), n = event.getBeginJulianDay(); i >= n; --i) {
			time.setJulianDay(i);
			validStart = Time.compare(time, firstDay) >= 0;
			validAfter = Time.compare(time, lastDay) <= 0;
			if (validStart && validAfter) {
				// found the last day
				if (i == event.getEndJulianDay()) {
					flag.setEnabled(true);
				}
				return time;
			}
		}
		return null;
	}

	/**
	 * Loads the events shown for the given month.
	 * 
	 * @param year
	 *            Year
	 * @param month
	 *            Month
	 */
	public void loadMonth(int year, int month) {
		this.year = year;
		this.month = month;

		// Colours are reset to the white-on-black defaults on each call, so changing a preference
		// takes effect on the next load.
		displayStyle = PreferenceStore.getInt(context, widgetId, "CalendarDisplayStyle-%d", 1);

		// if in dark theme, use dark text
		textColor = 0xffffffff;
		shadowColor = 0xff000000;
		if (PreferenceStore.getBoolean(context, widgetId, "ThemeDarkText-%d", false)) {
			textColor = 0xff000000;
			shadowColor = 0xffcccccc;
		}

		// The shadow keeps the accent's hue with its value scaled by 0.8, e.g. value 1.0 becomes
		// 0.8.
		if (accentColor != 0) {
			// force accent color
			textColor = accentColor;
			float[] hsv = new float[3];
			Color.colorToHSV(textColor, hsv);
			hsv[2] *= 0.8f;
			shadowColor = Color.HSVToColor(hsv);
		}

		// check shadow
		if (!PreferenceStore.getBoolean(context, widgetId, "ThemeTextShadow-%d", false))
			shadowColor = 0;

		// Zero keeps the Calendar default; other values go to setFirstDayOfWeek as day-of-week
		// constants, which MonthDisplayHelper then uses to lay out columns.
		int firstDay = PreferenceStore.getInt(context, widgetId, "CalendarWeekStartDay-%d", 0);
		if (firstDay != 0) {
			calendar.setFirstDayOfWeek(firstDay);
		}

		monthHelper = new MonthDisplayHelper(year, month, calendar.getFirstDayOfWeek());

		// Finds the date in the top-left cell, which belongs to the previous month when the month
		// does not start in column 0; January wraps to December of the previous year.
		int day = monthHelper.getDayAt(0, 0);
		int m = monthHelper.getMonth();
		int y = monthHelper.getYear();
		if (!monthHelper.isWithinCurrentMonth(0, 0)) {
			if (m == 0) {
				m = 11;
				y--;
			} else
				m--;
		}
		calendar.set(y, m, day);

		events.clear();

		boolean hideDeclinedEvents = PreferenceStore
				.getBoolean(context, widgetId, "CalendarHideDeclined-%d", true);
		boolean hideRecurringEvents = PreferenceStore.getBoolean(context, widgetId, "CalendarHideRecurring-%d",
				true);
		// 42 days is the full 7-by-6 grid, queried from the top-left date held in calendar.
		events.addAll(CalendarProviderManager.getEvents(context, widgetId, calendar.getTimeInMillis(), 42,
				hideRecurringEvents, hideDeclinedEvents, false));

		if (PreferenceStore.getBoolean(context, widgetId, "CalendarShowContactsEvents-%d", false))
			try {
				// Birthdays are queried from one day earlier for 43 days, so they cover the grid
				// plus the day before it.
				events.addAll(ContactHelper.getBirthdayEvents(context, widgetId, calendar.getTimeInMillis()
						- DateUtils.DAY_IN_MILLIS, 43));
			} catch (Exception e) {
				final String msg = e.getMessage();
				if (msg != null)
					Log.e("CalendarGrid", msg);
			}

		// The sorted order decides which events take the three title slots per cell in onDraw.
		Collections.sort(events);

		if (displayStyle == 1) {
			cells = new CountedSortedSet[columns][rows];
			for (Object e : events) {
				CalendarEventInstance event = (CalendarEventInstance) e;

				Time t = findFirstEventDay(event, new FlagHolder(false));
				int startRow = CalendarUtils.getRowOfDay(monthHelper, t);
				int startCol = CalendarUtils.getColumnOfDay(monthHelper, t);

				t = findLastEventDay(event, new FlagHolder(false));
				int lastRow = CalendarUtils.getRowOfDay(monthHelper, t);
				int lastCol = CalendarUtils.getColumnOfDay(monthHelper, t);

				if (startRow < 0 || startCol < 0)
					continue;
				// The walk covers the start row from startCol, whole rows in between, and the last
				// row up to lastCol; e.g. start at column 5 of row 1 and end at column 1 of row 2
				// fills (5,1), (6,1), (0,2) and (1,2).
				for (int row = startRow; row <= lastRow; ++row) {
					int n = row == lastRow ? lastCol : 6;
					for (int col = row == startRow ? startCol : 0; col <= n; ++col) {
						CountedSortedSet set = cells[col][row];
						if (set == null) {
							set = new CountedSortedSet();
							cells[col][row] = set;
						}
						set.count++;
						set.items.add(event.getColor());
					}
				}
			}
		} else
			cells = null;
		// Stamps the load time that getStateKey uses.
		currentTime.setToNow();
	}

	public boolean isCurrentMonth() {
		Time now = new Time();
		now.setToNow();

		return monthHelper.getYear() == now.year && monthHelper.getMonth() == now.month;
	}

	/**
	 * Both holders are -1 when the shown month is not the current one, which hasEvent treats as no
	 * event.
	 */
	public boolean findToday(IntHolder hc, IntHolder hr) {
		hc.setValue(-1);
		hr.setValue(-1);
		Time now = new Time();
		now.setToNow();
		if (monthHelper.getYear() == now.year && monthHelper.getMonth() == now.month) {
			hc.setValue(monthHelper.getColumnOf(now.monthDay));
			hr.setValue(monthHelper.getRowOf(now.monthDay));
			return true;
		}
		return false;
	}

	public String getStateKey() {
		// The key changes with the load time of day (hours, minutes, seconds) and with the shown
		// year and month.
		return currentTime.format("%H-%M-%S") + "_" + year + "_" + month;
	}

	public boolean hasEvent(final int col, final int row) {
		if (col == -1 || row == -1)
			return false;
		// cells is null after loading a style other than 1 until onDraw has run once.
		if (cells == null) {
			Log.e("Calendar", "hasEvent called but mCells is null!");
			return false;
		}
		CountedSortedSet set = cells[col][row];
		if (set == null)
			return false;
		return set.count > 0;
	}

	public String getMonthTitle() {
		Time now = new Time();
		now.setToNow();

		// The year is appended only when it differs from the current year.
		return monthHelper.getYear() == now.year ? DateUtils.getMonthString(monthHelper.getMonth(),
				DateUtils.LENGTH_LONG) : DateUtils.getMonthString(monthHelper.getMonth(), DateUtils.LENGTH_LONG)
				+ " " + monthHelper.getYear();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		int width = getWidth();
		int height = getHeight();
		// Cell sizes stay as floats so the grid fills the view; drawable bounds truncate them to
		// ints.
		float contentWidth = (float) width / columns;
		float contentHeight = (float) height / rows;

		for (int row = 0; row < rows; row++)
			for (int col = 0; col < columns; col++) {

				float left = col * contentWidth;

				float top = row * contentHeight;

				float right = left + contentWidth;

				float bottom = top + contentHeight;

				// Backgrounds go first so bars, numbers and marks draw over them.
				if (cellBackground != null) {
					cellBackground.setBounds((int) left, (int) top, (int) right, (int) bottom);
					cellBackground.draw(canvas);
				}
			}

		Time pageShowing = new Time();
		pageShowing.setToNow();

		int todayRow, todayCol;
		if (monthHelper.getYear() == pageShowing.year && monthHelper.getMonth() == pageShowing.month) {
			todayCol = monthHelper.getColumnOf(pageShowing.monthDay);
			todayRow = monthHelper.getRowOf(pageShowing.monthDay);
		} else {
			todayRow = -1;
			todayCol = -1;
		}

		Paint p = new Paint();
		Paint p2 = new Paint();
		p2.setAntiAlias(true);
		p2.setDither(true);
		Paint shadowPaint = new Paint();
		// Used only for the style-0 dots; the shadow is light grey when the text is black,
		// otherwise black.
		shadowPaint.setShadowLayer(1, 1, -1, textColor == 0xff000000 ? 0xffcccccc : 0xff000000);
		float txtSize;
		// Styles 2 and up split a cell into quarter-height rows: the top quarter holds the day
		// number, and the rest hold up to three event bars.
		if (displayStyle >= 2) {
			float rowHeight = contentHeight / 4;
			txtSize = Math.min(rowHeight, 20);
			p2.setTextSize(txtSize);
			p2.setTextAlign(Align.LEFT);
			p2.setStrokeWidth(3);
			p2.setShadowLayer(1, -0.9f, -1, shadowColor);
		} else {
			// 16sp, converted to pixels, but never taller than a cell.
			txtSize = Math.min(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources()
					.getDisplayMetrics()), contentHeight);
			p2.setTextSize(txtSize);
			p2.setTextAlign(Align.CENTER);
			p2.setShadowLayer(1, -0.9f, -1, shadowColor);
			p.setStyle(Style.FILL);
			p.setAlpha(80);
		}

		// Only style 1 with a filled table reuses cells; every other case rebuilds the table here,
		// drawing bars in the same pass.
		CountedSortedSet data[][] = cells == null || displayStyle != 1 ? new CountedSortedSet[columns][rows] : cells;
		if (cells == null || displayStyle != 1)
			for (Object e : events) {
				CalendarEventInstance event = (CalendarEventInstance) e;

				FlagHolder startShown = new FlagHolder(false);
				Time t = findFirstEventDay(event, startShown);
				int startRow = CalendarUtils.getRowOfDay(monthHelper, t);
				int startCol = CalendarUtils.getColumnOfDay(monthHelper, t);

				FlagHolder endShown = new FlagHolder(false);
				t = findLastEventDay(event, endShown);
				int lastRow = CalendarUtils.getRowOfDay(monthHelper, t);
				int lastCol = CalendarUtils.getColumnOfDay(monthHelper, t);

				if (startRow < 0 || startCol < 0)
					continue;
				// Event titles are capped at 15 px, smaller than the day numbers.
				p2.setTextSize(Math.min(txtSize, 15));
				for (int row = startRow; row <= lastRow; ++row) {
					int n = row == lastRow ? lastCol : 6;
					int firstCol = row == startRow ? startCol : 0;
					for (int col = firstCol; col <= n; ++col) {
						CountedSortedSet set = data[col][row];
						if (set == null) {
							set = new CountedSortedSet();
							data[col][row] = set;
						}
						set.count++;
						set.items.add(event.getColor());

						// A bar is drawn once per row, at the first column the event covers in it,
						// spanning n - col + 1 cells, and only while the cell holds at most three
						// events. Its line sits at rowHeight * (count + 1), so counts 1, 2 and 3
						// use the second, third and fourth quarter lines.
						if (displayStyle >= 2 && col == firstCol && set.count <= 3) {
							float le = col * contentWidth, to = row * contentHeight;
							float rowHeight = contentHeight / 4;
							float tox = le + 1, toy = to + rowHeight * (set.count + 1);
							float rightx = tox + (n - col + 1) * contentWidth - 2;
							float bottomy = toy;
							String name = event.getTitle();
							if (name == null || name.equals(""))
								name = "<No title>";
							// Rows after the first mark the bar as a continuation.
							if (row != startRow)
								name = "> " + name;
							// breakText cuts the title to what fits in the bar's width.
							name = name.substring(0, p2.breakText(name, true, rightx - tox, null));

							Paint p3 = new Paint();
							p3.setTextAlign(Align.LEFT);
							p3.setColor(event.getColor());
							p3.setStyle(Style.FILL);

							if (displayStyle == 4) {
								p3.setAlpha(120);
								// The box rises two thirds of a row from the bar's line.
								canvas.drawRect(tox, bottomy, rightx, toy - rowHeight * 2 / 3, p3);
							}
							// On a timed event's first and last visible days the line starts and
							// ends at the time of day; e.g. a noon start gives dx = contentWidth /
							// 2, and an 18:00 end trims a quarter cell from ldx.
							float dx = 0, ldx = rightx - tox;
							if (!event.isAllDay() && row == startRow && startShown.isEnabled())
								dx = ((float) event.getStartMinute() / (24 * 60)) * contentWidth;
							if (!event.isAllDay() && row == lastRow && endShown.isEnabled())
								ldx -= contentWidth - ((float) event.getEndMinute() / (24 * 60)) * contentWidth;
							// Short lines grow to 5 px, e.g. dx 10 and ldx 12 become 9 and 14; a
							// line pushed past the bar's end is pinned to its last 5 px.
							if (ldx - dx < 5) {
								// scale to minimum 5px
								dx -= (ldx - dx) / 2;
								ldx = dx + 5;
								if (ldx > rightx - tox) {
									dx = rightx - tox - 5;
									ldx = rightx - tox;
								}
							}

							if (displayStyle == 4) {
								p3.setAlpha(255);
								p3.setStrokeWidth(3.5f);
							} else if (displayStyle == 2) {
								p3.setAlpha(180);
								p3.setStrokeWidth(3);
							} else {
								p3.setAlpha(180);
								p3.setStrokeWidth(2);
							}

							canvas.drawLine(tox + dx, bottomy, tox + ldx, bottomy, p3);

							if (displayStyle == 3)
								p2.setColor(event.getColor());
							else
								p2.setColor(textColor);

							// The title's baseline sits one stroke width (3 px) above the line.
							canvas.drawText(name, tox, bottomy - p2.getStrokeWidth(), p2);
						}
					}
				}
			}
		// Keeps the table from this pass so hasEvent matches what was drawn.
		cells = data;

		p2.setTextSize(txtSize);
		// Day numbers in the bar styles draw without a shadow.
		if (displayStyle >= 2)
			p2.clearShadowLayer();

		for (int row = 0; row < rows; row++) {
			// The row's seven day numbers, including those from the previous and next months.
			int[] digits = monthHelper.getDigitsForRow(row);
			for (int col = 0; col < columns; col++) {
				float left = col * contentWidth;

				float top = row * contentHeight;

				float right = left + contentWidth;

				float bottom = top + contentHeight;

				String text = Integer.toString(digits[col]);
				boolean isToday = row == todayRow && col == todayCol;
				if (displayStyle >= 2) {
					// Today's number strip is inverted: a white strip with black text.
					if (isToday) {
						p.setColor(0xffffffff);
						p2.setColor(0xff000000);
					} else {
						p.setColor(0xff000000);
						p2.setColor(0xffffffff);
					}
					
					if (!monthHelper.isWithinCurrentMonth(row, col))
						p2.setColor(0xff888888);

					p.setAlpha(150);
					canvas.drawRect(left + 1, top + 1, right, top + contentHeight / 4, p);
					canvas.drawText(text, left + 2, top + txtSize, p2);
					
					// Events past the three drawn as bars are summarised as "+N" at the cell's
					// right edge.
					if (data[col][row] != null && data[col][row].count > 3) {
						p2.setTextAlign(Align.RIGHT);
						p2.setColor(dimTextColor);
						canvas.drawText(String.format("+%d", data[col][row].count - 3), left + contentWidth - 2, top + txtSize, p2);
						p2.setTextAlign(Align.LEFT);
					}
				} else {
					if (isToday) {
						if (todayDrawable != null) {
							todayDrawable.setBounds((int) left, (int) top, (int) right, (int) bottom);
							todayDrawable.draw(canvas);
						} else {
							// Without a todayDrawable, today gets a grey-to-black gradient fill.
							p.setShader(new LinearGradient(left + 1, top + 1, left + 1, bottom, 0xffcccccc,
									0xff000000, TileMode.MIRROR));
							canvas.drawRect(left + 1, top + 1, right + 1, bottom, p);
						}
					}

					if (data[col][row] != null && data[col][row].count > 0) {
						if (displayStyle == 0) {
							CountedSortedSet set = data[col][row];

							float dx = contentWidth - 10, dy = 10;
							for (int color : set.items) {
								shadowPaint.setColor(color);
								canvas.drawCircle(col * contentWidth + dx, row * contentHeight + dy, 5, shadowPaint);
								dx -= 15;
								if (dx <= 0) {
									dx = contentWidth - 10;
									dy += 15;
								}
							}
						} else if (displayStyle == 1 && eventDrawable != null) {
							eventDrawable.setBounds((int) left, (int) top, (int) right, (int) bottom);
							eventDrawable.draw(canvas);
						}
					}

					if (monthHelper.isWithinCurrentMonth(row, col))
						p2.setColor(textColor);
					else
						p2.setColor(dimTextColor);

					// Baseline at (contentHeight + 5/6 of txtSize) / 2 below the top, e.g. cell 60
					// and text 24 give 40.
					canvas.drawText(text, right - contentWidth / 2, (contentHeight + txtSize - txtSize / 6) / 2 + top,
							p2);
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);

		// This call sets the measured dimension again, so its result is the one that remains.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

}
