/*
 * Serializable description of one guesthouse listing, with introduction text, address,
 * modification date and price.
 */
package com.cyneno.models;

import java.io.Serializable;

public class Hourse implements Serializable{
	
		
	private static final long serialVersionUID = 1L;
	private String hourseintroduce;
	// 民宿地址
	private String hourseadress;
	//民宿修改日期
	private String modifydate;
	//价格
	private Float price;
	public String getHourseintroduce() {
		return hourseintroduce;
	}
	public void setHourseintroduce(String hourseintroduce) {
		this.hourseintroduce = hourseintroduce;
	}
	public String getHourseadress() {
		return hourseadress;
	}
	public void setHourseadress(String hourseadress) {
		this.hourseadress = hourseadress;
	}
	public String getModifydate() {
		return modifydate;
	}
	public void setModifydate(String modifydate) {
		this.modifydate = modifydate;
	}
	/**
	 * Stores the price as given and divides it by 100 on read, so a stored 12800 comes back as
	 * 128.0. Call setPrice first, because a null Float cannot be unboxed for the division.
	 */
	public Float getPrice() {
		return price/100.0f;
	}
	public void setPrice(Float price) {
		this.price = price;
	}
	
	
}
