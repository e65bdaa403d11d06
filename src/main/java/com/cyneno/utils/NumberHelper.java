package com.cyneno.utils;

import java.text.DecimalFormat;

/**
 * ClassName NumberHelper     
 * Description 输出两位数字，用于拼接欲显示的日期字符串
 */
public class NumberHelper {
	
	/**
	 * @FunctionName LeftPad_Tow_Zero     
	 * @Description TODO 为了显示更加合适，输出给定数字，若小于10输出0X，否则如正常显示。         
	 * @param number
	 * @return
	 */
	public static String LeftPad_Tow_Zero(int number)
	{
		// "00" pads to at least two digits: 5 gives "05", 12 gives "12", 123 gives "123", and -5
		// gives "-05".
		DecimalFormat format = new DecimalFormat("00");
		return format.format(number);
	}
}
