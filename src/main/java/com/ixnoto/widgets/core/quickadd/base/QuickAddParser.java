/*
 * Turns one typed line into an ExtendedCalendarEvent. parse resets the per-call state, keeps any
 * text after the first newline as extra text, swaps quoted text for placeholders and runs the
 * subclass's preprocess. The description parser and TextNormalizer then fill description and
 * cleanText, and only after that is the quoted text put back. Finally, the start and end
 * calendars, the reminder and the recurrence fields are copied into the event. Subclasses supply
 * the language word tables through initTables and the preprocessing step, and loadSettings must
 * run before parse.
 */
package com.ixnoto.widgets.core.quickadd.base;

import android.content.Context;

import com.ixnoto.widgets.core.calendar.model.CalendarEventInstance;
import com.ixnoto.widgets.core.calendar.model.ExtendedCalendarEvent;
import com.ixnoto.widgets.core.quickadd.QuickAddSettings;
import com.ixnoto.widgets.core.quickadd.Frequency;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class QuickAddParser {

	public String cleanText;
	public String extraText;
	public String description;
	public boolean allDay;
	public int reminderCount; 
	public int reminderUnit;
	public int repeatInterval;
	public int repeatCount;
	public long repeatEnd;
	public Frequency recurrence;
	public DateOrder dateOrder;
	public Calendar startCal;
	public Calendar endCal;
	public HashMap<String, Frequency> frequencyWords;	
	public QuickAddSettings settings = new QuickAddSettings();
	public String repeatText;
	
	/**
	 * Maps keys such as "{0}" to the quoted text they replaced. The map is cleared at the start of
	 * each parse.
	 */
	public Map placeholders = new HashMap();

	public Map<String, Integer> ordinalDays;
	public Map<String, Integer> months;
	public Map<String, Integer> unitFields;
	public Map<String, Integer> weekdays;
	public Map<String, Integer> namedHours;

	private String fullDatePattern;
	private String shortDatePattern;	
	
	public QuickAddParser() {
		resetTimes();
	}
	
	private void resetTimes() {
		// The start is now with the seconds zeroed, and the end begins at the same instant.
		// Milliseconds are not cleared.
		startCal = Calendar.getInstance();
		startCal.set(Calendar.SECOND, 0);
		endCal = Calendar.getInstance();
		endCal.setTime(startCal.getTime());
	}
	
	private void applyDateOrder(DateOrder dateOrder) {		
		fullDatePattern = DateUtils2.getFullDateRegex(dateOrder);
		shortDatePattern = DateUtils2.getShortDateRegex(dateOrder);
		this.dateOrder = dateOrder;
	}
	
	public void loadSettings(Context context) {
		settings.load(context);
		applyDateOrder(settings.dateOrder);
	}
	
	// Replaces quoted text with "{n}" placeholders so it is left alone by the parsers
	private String extractQuotes(String text) {
		
		String result = text;		
		// The character class matches an apostrophe, a double quote or a literal bar, and (.+) is
		// greedy, so everything from the first quote to the last becomes one placeholder. Example:
		// x 'a' y 'b' becomes x {0}, with {0} mapped to a' y 'b.
		Pattern quoted = Pattern.compile("(?:['|\"])(.+)(?:['|\"])", Pattern.CASE_INSENSITIVE);
		Matcher matcher = quoted.matcher(text);
		int i = 0;
		
		while (matcher.find()) {
			if (matcher.groupCount() >= 1) {
				String key = String.format("{%d}", i);
				String value = matcher.group(1);
				placeholders.put(key, value);				
				// replace swaps every occurrence of the matched text, not only this one.
				result = result.replace(matcher.group(0), key);
				i++;
			}
		}
		
		return result;
	}

	private String splitFirstLine(String text) {
		
		String result = text;
		int pos = text.indexOf("\n");
		
		// Only a newline after the first character splits the text; a leading newline keeps the
		// whole text as the first line. Example: "Lunch\nbring notes" gives "Lunch", with "bring
		// notes" as the extra text.
		if (pos > 0) {
			result = text.substring(0, pos);
			extraText = text.substring(pos + 1);
		} else {
			extraText = "";
		}
		
		return result;
	}
	
	public abstract StringBuffer preprocess(StringBuffer buffer);

	public abstract void initUnitFields();

	protected abstract DescriptionParser createDescriptionParser(StringBuffer stringBuffer);

	public DateOrder getDateOrder() {
		// Returns the settings value, which equals the dateOrder field once loadSettings has run.
		return this.settings.dateOrder;
	}

	public abstract void initFrequencyWords();

	public abstract void initMonths();

	public abstract void initNamedHours();

	public abstract void initWeekdays();

	public abstract void initOrdinalDays();

	/**
	 * Fixed order: unit fields first, then frequency words, months, named hours, weekdays and
	 * ordinal days.
	 */
	public void initTables() {
		initUnitFields();
		initFrequencyWords();
		initMonths();
		initNamedHours();
		initWeekdays();
		initOrdinalDays();
	}

	private void parseSegments(StringBuffer buffer) {

		DescriptionParser descriptionParser = createDescriptionParser(buffer);
		TextNormalizer textNormalizer = new TextNormalizer(this, buffer);

		// The description step runs before normalization, so TextNormalizer sees the buffer after
		// whatever the description step removed.
		descriptionParser.apply();
		textNormalizer.normalize();

		// Placeholders are restored only after both steps, so quoted text never feeds the rules.
		// Both description and cleanText must be non-null at this point.
		for (Map.Entry entry : (Set<Map.Entry>) placeholders.entrySet()) {
			this.description = this.description.replace((CharSequence) entry.getKey(), (CharSequence) entry.getValue());
			this.cleanText = this.cleanText.replace((CharSequence) entry.getKey(), (CharSequence) entry.getValue());
		}
	}

	public CalendarEventInstance parse(String text) {

		placeholders.clear();
		resetTimes();
		
		// The recurrence fields are reset so that a line without repeat words yields no recurrence
		// from an earlier call.
		recurrence = null;
		repeatInterval = 0;
		repeatCount = 0;
		
		// Needs loadSettings first. Otherwise the reminder count and unit are 0, and dateOrder
		// and the date patterns are null.
		reminderCount = settings.reminder;
		reminderUnit = settings.reminderUnit;
		
		// The first line is split off before quotes are extracted, so quotes on later lines stay
		// unchanged in the extra text.
		text = extractQuotes(splitFirstLine(text));		
		parseSegments(preprocess(new StringBuffer(text)));
		
		ExtendedCalendarEvent result = new ExtendedCalendarEvent();
		
		result.setTitle(this.cleanText);
		result.setAllDay(allDay);
		result.setDescription(this.description);
		result.setExtraText(this.extraText);		
		result.setBeginFromCalendar(this.startCal);		
		result.setEndFromCalendar(this.endCal);
		// The reminder count and unit are the settings defaults unless the subclass steps changed
		// them.
		result.setRepeat(this.reminderCount, this.reminderUnit);
		result.buildRecurrenceRule(this.recurrence, this.repeatEnd, this.repeatInterval, this.repeatCount, this.repeatText);
		
		return result;
	}
}
