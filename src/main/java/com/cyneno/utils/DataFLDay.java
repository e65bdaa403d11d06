/*
 * Returns the first day of the current month as yyyy-MM-dd, using a calendar in the default time
 * zone.
 */
package com.cyneno.utils;

import java.util.Calendar;

/**
 * ClassName DataFLDay
 * Description 当前月的第一天
 */
public class DataFLDay {

	/** 今天所在月的1号 yyyy-MM-dd */
	public String getFirstDayOfMonth() {
		return DateUtil.firstdayofcurrentmonth(Calendar.getInstance());
	}
}
