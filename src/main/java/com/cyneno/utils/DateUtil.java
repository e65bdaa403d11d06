/*
 * Date helpers that use yyyy-MM-dd for dates and yyyy-MM-dd HH:mm:ss for timestamps, in the
 * default time zone and locale. Each call creates its own SimpleDateFormat, so no formatter is
 * shared between calls or threads.
 */
package com.cyneno.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * ClassName DateUtil
 * Description 日期工具，日期格式 yyyy-MM-dd
 */
public class DateUtil {
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** 今天 yyyy-MM-dd */
	public static String currentDate() {
		return formatDate(new Date());
	}

	/** 现在 yyyy-MM-dd HH:mm:ss */
	public static String currentDatetime() {
		return new SimpleDateFormat(DATETIME_FORMAT).format(new Date());
	}

	public static String formatDate(Date date) {
		return new SimpleDateFormat(DATE_FORMAT).format(date);
	}

	/** 解析 yyyy-MM-dd HH:mm:ss */
	public static Date parseDate(String datetime) throws ParseException {
		// Expects a full timestamp; a date without the time part throws ParseException.
		return new SimpleDateFormat(DATETIME_FORMAT).parse(datetime);
	}

	/** cal所在月的第一天，不改变cal */
	public static String firstdayofcurrentmonth(Calendar cal) {
		// Cloned so the caller's calendar is left unchanged.
		Calendar c = (Calendar) cal.clone();
		c.set(Calendar.DATE, 1);
		return formatDate(c.getTime());
	}

	/** cal所在月的最后一天，不改变cal */
	public static String lastdayofcurrentmonth(Calendar cal) {
		Calendar c = (Calendar) cal.clone();
		// getActualMaximum gives the real length of that month, for example 30 in April and 31 in
		// May.
		c.set(Calendar.DATE, c.getActualMaximum(Calendar.DATE));
		return formatDate(c.getTime());
	}

	/**
	 * 下个月的第一天。注意：cal本身被移到下个月的1号(调用者随后add(MONTH,-1)退回)
	 */
	public static String getNextMonthFirst(Calendar cal) {
		// Setting day 1 first makes the result the 1st of the next month, whatever the starting
		// day.
		cal.set(Calendar.DATE, 1);
		cal.add(Calendar.MONTH, 1);
		return formatDate(cal.getTime());
	}

	/** 前一天，格式不对时原样返回 */
	public static String getbeforeday(String date) {
		return addDays(date, -1);
	}

	/** 后一天，格式不对时原样返回 */
	public static String getlastday(String date) {
		return addDays(date, 1);
	}

	private static String addDays(String date, int days) {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		try {
			Calendar c = Calendar.getInstance();
			// parse reads from the start of the string and ignores trailing text, so a full
			// timestamp also works and only its date part is used.
			c.setTime(sdf.parse(date));
			// add rolls over months and years; for example, the 1st of a month minus one day gives
			// the last day of the month before.
			c.add(Calendar.DATE, days);
			return sdf.format(c.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
			return date;
		}
	}
}
