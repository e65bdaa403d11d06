/*
 * A month grid for a calendar: seven equal columns, one per weekday, with one-pixel gaps between
 * cells and a transparent background, filled by whatever adapter is set on it.
 */
package com.cyneno.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.GridView;

/**
 * ClassName CalendarGridView     
 * Description 日历的月份表格：7列，每列一个星期几，单元格由适配器提供
 */
public class CalendarGridView extends GridView {

	public CalendarGridView(Context context) {
		super(context);
		// 与 BaseCalendar.setGirdView() 相同的设置
		setNumColumns(7);
		setGravity(Gravity.CENTER_VERTICAL);
		setVerticalSpacing(1);
		setHorizontalSpacing(1);
		setBackgroundColor(Color.TRANSPARENT);
	}
}
