package com.ixnoto.widgets.core.calendar.model;

import java.security.InvalidParameterException;

/**
 * Data class for holding extended information about a calendar
 * 
 */
public class CalendarInfo {
	private int color;
	private String displayName;
	private String accountName;
	private String timezone;
	private String ownerAccount;
	private int visibility;
	private int syncEvents;
	private int calendarType;
	private String calendarId;
	private String accessRole;

	private CalendarProvider provider;
	/**
	 * Null until setSelected is called; while null, isSelected falls back to the visibility
	 * column.
	 */
	private Boolean selected = null;

	/**
	 * Create a new calendar info object from a unique calendar identifier
	 * returned by toUniqueId
	 * 
	 * @param uniqueId
	 *            the unique id for the calendar
	 * @throws InvalidParameterException
	 *             if the provided id is invalid
	 */
	public CalendarInfo(String uniqueId) {
		// Extract provider id and calendar id
		String providerId;

		try {
			// The id has the form "<type>_<calendarId>", e.g. "2_15" gives the third ProviderType
			// and calendar id "15". Text after a second underscore is dropped. A null id, a
			// missing part, a non-numeric or out-of-range type all end in
			// InvalidParameterException below.
			String[] parts = uniqueId.split("_");
			int type = Integer.valueOf(parts[0]);
			providerId = parts[1];

			// forType returns null when the type has no adapter on this OS version, and that
			// counts as an invalid id.
			CalendarProvider cp = CalendarProvider.forType(ProviderType.values()[type]);
			if (cp == null)
				throw new Exception();

			setProvider(cp);
			setCalendarId(providerId);
			// A calendar rebuilt from a saved id always counts as selected.
			setSelected(true);
		} catch (Exception e) {
			throw new InvalidParameterException("Invalid calendar uniqe id");
		}
	}

	public CalendarInfo() {
	}

	public void setVisibility(int visibility) {
		this.visibility = visibility;
	}

	public void setProvider(CalendarProvider provider) {
		this.provider = provider;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return this.selected == null ? this.visibility > 0 : this.selected.booleanValue();
	}

	/**
	 * Get a unique string that identifies the calendar, this can be created and
	 * deconstructed so a calendar can be uniquely identified across multiple
	 * activity launches etc.
	 * 
	 * @return the unique id
	 */
	public String toUniqueId() {
		// Builds the form the String constructor parses, e.g. provider id 2 and calendar "15" give
		// "2_15". A provider must be set first.
		return String.format("%d_%s", getProvider().getId(), getCalendarId());
	}

	public void setSyncEvents(int syncEvents) {
		this.syncEvents = syncEvents;
	}

	public void setCalendarId(String calendarId) {
		this.calendarId = calendarId;
	}

	public String getCalendarId() {
		return calendarId;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setCalendarType(int calendarType) {
		this.calendarType = calendarType;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public int getSyncEvents() {
		return syncEvents;
	}

	public void setOwnerAccount(String ownerAccount) {
		this.ownerAccount = ownerAccount;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setAccessRole(String accessRole) {
		this.accessRole = accessRole;
	}

	public int getColor() {
		return color;
	}

	public String getOwnerAccount() {
		return ownerAccount;
	}

	public int getCalendarType() {
		return calendarType;
	}

	public CalendarProvider getProvider() {
		return provider;
	}

	/**
	 * The access level (calendar type), which QuickAdd compares with CAL_ACCESS_CONTRIBUTOR.
	 */
	public int getVisibility() {
		return calendarType;
	}

	public ProviderAdapter getProviderAdapter() {
		return provider.getAdapter();
	}
}