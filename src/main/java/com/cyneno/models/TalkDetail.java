/*
 * Context data kept with a chat thread, holding luid, luname, lupic, luaddr, the immsgs string and
 * a price.
 */
package com.cyneno.models;

public class TalkDetail {
	private int luid;
	private String luname;
	private String lupic;
   private String luaddr;
   private String immsgs;
	private Float luprice;
	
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
	public void setLupic(String lupic) {
		this.lupic = lupic;
	}
	public String getLuaddr() {
		return luaddr;
	}
	public void setLuaddr(String luaddr) {
		this.luaddr = luaddr;
	}
	/**
	 * Reads the stored price divided by 100, so 18800 returns 188.0. luprice must be set, because
	 * a null Float cannot be unboxed. toString prints the value before scaling.
	 */
	public Float getLuprice() {
		return luprice/100.0f;
	}
	public void setLuprice(Float luprice) {
		this.luprice = luprice;
	}
	public String getImmsgs() {
		return immsgs;
	}
	public void setImmsgs(String immsgs) {
		this.immsgs = immsgs;
	}
	@Override
	public String toString() {
		return "TalkDetail [luid=" + luid + ", luname=" + luname + ", lupic="
				+ lupic + ", luaddr=" + luaddr + ", luprice=" + luprice
				+ ", immsgs=" + immsgs + "]";
	}
	
}
