/*
 * Result holder for a silence check, with a state flag, errMessage, the int flags isSpam and
 * isShowTips2User, and the Tips text. A caller can build it empty and fill it through setters, or
 * fill every field at once with the five-argument constructor.
 */
package com.cyneno.models;

public class Silence {
	boolean state;
	String errMessage;
	int isSpam;
	int isShowTips2User;
	String Tips;
	
	public Silence() {
	}
	public Silence(boolean state, String errMessage, int isSpam, int isShowTips2User, String tips) {
		this.state = state;
		this.errMessage = errMessage;
		this.isSpam = isSpam;
		this.isShowTips2User = isShowTips2User;
		this.Tips = tips;
	}
	public boolean isState() {
		return state;
	}
	public void setState(boolean state) {
		this.state = state;
	}
	public String getErrMessage() {
		return errMessage;
	}
	public void setErrMessage(String errMessage) {
		this.errMessage = errMessage;
	}
	public int getIsSpam() {
		return isSpam;
	}
	public void setIsSpam(int isSpam) {
		this.isSpam = isSpam;
	}
	public int getIsShowTips2User() {
		return isShowTips2User;
	}
	public void setIsShowTips2User(int isShowTips2User) {
		this.isShowTips2User = isShowTips2User;
	}
	public String getTips() {
		return Tips;
	}
	/**
	 * The field is named Tips with a capital T, so this bare assignment cannot be confused with
	 * the lowercase parameter and needs no this prefix.
	 */
	public void setTips(String tips) {
		Tips = tips;
	}
	@Override
	public String toString() {
		return "Silence [state=" + state + ", errMessage=" + errMessage
				+ ", isSpam=" + isSpam + ", isShowTips2User=" + isShowTips2User
				+ ", Tips=" + Tips + "]";
	}
	
	

}
