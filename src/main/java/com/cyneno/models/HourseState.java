/*
 * Snapshot of one guesthouse on one day, holding the day, luprice, luorder, lustock, lunum and an
 * int promotion marker. luorder and lustock are kept as strings exactly as set, so callers parse
 * them before doing arithmetic. toString leaves out lunum and prints the stored price before
 * scaling.
 */
package com.cyneno.models;

public class HourseState {
	//day: String,那天的时间
	private String day;
	//luprice: 当前售价
	private Float luprice;
	//luorder: String,当前订单数
	private String luorder;
	//lustock: String,目前剩余房间数
	private String lustock;
	
	private String lunum;
	//促销标记
	private int ispromotion;

	public String getLunum() {
		return lunum;
	}


	public void setLunum(String lunum) {
		this.lunum = lunum;
	}


	public String getDay() {
		return day;
	}


	public void setDay(String day) {
		this.day = day;
	}


	/**
	 * Returns the stored price divided by 100, so 25000 becomes 250.0. luprice must be non-null,
	 * or unboxing fails.
	 */
	public Float getLuprice() {
		return luprice/100.0f;
	}


	public void setLuprice(Float luprice) {
		this.luprice = luprice;
	}


	public String getLuorder() {
		return luorder;
	}


	public void setLuorder(String luorder) {
		this.luorder = luorder;
	}


	public String getLustock() {
		return lustock;
	}


	public void setLustock(String lustock) {
		this.lustock = lustock;
	}


	

	public int getIspromotion() {
		return ispromotion;
	}


	public void setIspromotion(int ispromotion) {
		this.ispromotion = ispromotion;
	}


	@Override
	public String toString() {
		return "HourseState [day=" + day + ", luprice=" + luprice
				+ ", luorder=" + luorder + ", lustock=" + lustock
				+ ", ispromotion=" + ispromotion + "]";
	}
	
	
}
