/*
 * Mutable holder for a key, a name, an isdefault flag and an int count. Its fields are
 * package-private, so classes in this package can read them without the accessors.
 */
package com.cyneno.models;

public class Bizstate {
	String bizstatekey;
	String bizstatename;
	boolean isdefault;
	int cnt;
	public String getBizstatekey() {
		return bizstatekey;
	}
	public void setBizstatekey(String bizstatekey) {
		this.bizstatekey = bizstatekey;
	}
	public String getBizstatename() {
		return bizstatename;
	}
	public void setBizstatename(String bizstatename) {
		this.bizstatename = bizstatename;
	}
	public boolean isIsdefault() {
		return isdefault;
	}
	public void setIsdefault(boolean isdefault) {
		this.isdefault = isdefault;
	}
	public int getCnt() {
		return cnt;
	}
	public void setCnt(int cnt) {
		this.cnt = cnt;
	}
	
	
}
