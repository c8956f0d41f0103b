/*
 * Turns a timestamp into a localized relative label from string resources. Under a day it shows
 * seconds, minutes or hours; within the same month it shows days; otherwise it shows a month-day
 * or year-month-day date, with the time if includeTime is set. One Calendar is reused across
 * calls, so a single instance should not format on several threads at once.
 */
package com.wiyun.game.c;

import android.content.Context;

import com.wiyun.game.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimeFormatter {
	private Calendar calendar;
	private boolean includeTime;

	public TimeFormatter(boolean includeTime) {
		this.includeTime = includeTime;
		calendar = GregorianCalendar.getInstance();
	}

	public String formatRelativeTime(Context context, long milli) {
		String ret;

		long now = System.currentTimeMillis();
		long delta = now - milli;

		// Timestamps up to one second old, including future ones, show as one second.
		if (delta <= 1000) {
			ret = String.format(context.getString(R.string.wy_label_before_x_second), 1);
		} else if (delta < 60 * 1000) {
			ret = String.format(context.getString(R.string.wy_label_before_x_second), delta / 1000);
		} else if (delta < 60 * 60 * 1000) {
			ret = String.format(context.getString(R.string.wy_label_before_x_minute), delta / (60 * 1000));
		} else if (delta < 24 * 60 * 60 * 1000) {
			// Example: a delta of 5,400,000 ms gives hour 1 and minute 30; a whole number of hours
			// uses the hour-only label.
			long hour = delta / (3600 * 1000);
			long minute = (delta % (3600 * 1000)) / (60 * 1000);
			if (minute == 0) {
				ret = String.format(context.getString(R.string.wy_label_before_x_hour), hour);
			} else {
				ret = String.format(context.getString(R.string.wy_label_before_x_hour_minute), hour, minute);
			}
		} else {
			calendar.setTimeInMillis(now);
			int nowYear = calendar.get(Calendar.YEAR);
			// Calendar months are zero-based, hence the + 1.
			int nowMonth = calendar.get(Calendar.MONTH) + 1;
			int nowDay = calendar.get(Calendar.DAY_OF_MONTH);

			calendar.setTimeInMillis(milli);
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);

			if (nowYear == year && nowMonth == month) {
				ret = String.format(context.getString(R.string.wy_label_before_x_day), nowDay - day);
			} else if (nowYear == year) {
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE);
				if (includeTime) {
					ret = String.format(context.getString(R.string.wy_date_format_MMddHHmm), month, day, hour, minute);
				} else {
					// String.format ignores the hour and minute arguments when the format does not
					// use them.
					ret = String.format(context.getString(R.string.wy_date_format_MMdd), month, day, hour, minute);
				}
			} else {
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE);
				if (includeTime) {
					ret = String.format(
						context.getString(R.string.wy_date_format_yyyyMMddHHmm),
						year,
						month,
						day,
						hour,
						minute);
				} else {
					ret = String.format(context.getString(R.string.wy_date_format_yyyyMMdd), year, month, day, hour,
							minute);
				}
			}
		}
		return ret;
	}
}
