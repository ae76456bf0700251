/*
 * Holds a picked date and time in five int fields and turns them into local-time epoch seconds or
 * a display label. The setters can be called in any order, since nothing is computed until
 * getTimestamp or toString reads the fields.
 */
package com.velraria.bean;

import java.util.Calendar;

/**
 * A date and time picked on screen. month is 0-based, as Calendar and DatePicker give it.
 */
public class MyDate {
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	/**
	 * Local-time unix seconds of this date and time.
	 */
	public int getTimestamp() {
		Calendar calendar = Calendar.getInstance();
		// clear() drops the current moment the Calendar starts with, so the milliseconds are zero
		// instead of the time of the call.
		calendar.clear();
		calendar.set(year, month, day, hour, minute, 0);
		return (int) (calendar.getTimeInMillis() / 1000L);
	}

	public String getIntdate() {
		// The same seconds as decimal text, so 1800 becomes "1800".
		return getTimestamp() + "";
	}

	@Override
	public String toString() {
		// The month is shown 1-based and padded to two digits, so a stored 0 prints as 01, while
		// the year is not padded.
		return String.format("%d年%02d月%02d日 %02d:%02d", year, month + 1, day, hour, minute);
	}
}
