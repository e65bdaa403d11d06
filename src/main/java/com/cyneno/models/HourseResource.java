/*
 * Listing summary for one guesthouse, with fields luid, luname, lupic, luaddr, luupdatetime,
 * luprice and luurl, each behind a getter and setter. toString prints the stored luprice before
 * any scaling and leaves out luurl.
 */
package com.cyneno.models;

public class HourseResource {
	//luid: Int,民宿id
	private int luid;
	//luname: String,民宿名称
	private String luname;
	//lupic: String,民宿图片地址
	private String lupic;
	//luaddr: String,民宿地址
	private String luaddr;
	//luupdatetime: String,上架时间
	private String luupdatetime;
	//luprice: 民宿价格
	private Float luprice;
	private String luurl;
	
	public int getLuid() {
		return luid;
	}
	public void setLuid(int luid) {
		this.luid = luid;
	}
	public String getLuname() {
		return luname;
	}
	public void setLuname(String luname) {
		this.luname = luname;
	}
	public String getLupic() {
		return lupic;
	}
	public String getLuurl() {
		return luurl;
	}
	public void setLuurl(String luurl) {
		this.luurl = luurl;
	}
	
	public void setLupic(String lupic) {
		this.lupic = lupic;
	}
	public String getLuaddr() {
		return luaddr;
	}
	public void setLuaddr(String luaddr) {
		this.luaddr = luaddr;
	}
	public String getLuupdatetime() {
		return luupdatetime;
	}
	public void setLuupdatetime(String luupdatetime) {
		this.luupdatetime = luupdatetime;
	}
	/**
	 * Divides the stored value by 100, so setLuprice(9900f) later reads back as 99.0. luprice must
	 * be set before this call, because a null Float cannot be unboxed here.
	 */
	public Float getLuprice() {
		return luprice/100.0f;
	}
	public void setLuprice(Float luprice) {
		this.luprice = luprice;
	}
	@Override
	public String toString() {
		return "HourseResource [luid=" + luid + ", luname=" + luname
				+ ", lupic=" + lupic + ", luaddr=" + luaddr + ", luupdatetime="
				+ luupdatetime + ", luprice=" + luprice + "]";
	}
	
	
	
}
