/*
 * Plain data holder for one chat message: sender id, name and avatar URL, receiver id and name,
 * text and time, all stored as given with no checks.
 */
package com.cyneno.models;

/**
 * 会话中的一条聊天记录
 */
public class Immsg {
	private int id;
	private int senderid;
	private String senderheadimgurl;
	private String sendername;
	private int receiverid;
	private String receivername;
	private String msg;
	/**
	 * Kept as a string in whatever form the caller supplies; nothing here parses it.
	 */
	private String time;

	public void setId(int id) {
		this.id = id;
	}
	public int getSenderid() {
		return senderid;
	}
	public void setSenderid(int senderid) {
		this.senderid = senderid;
	}
	public String getSenderheadimgurl() {
		return senderheadimgurl;
	}
	public void setSenderheadimgurl(String senderheadimgurl) {
		this.senderheadimgurl = senderheadimgurl;
	}
	public String getSendername() {
		return sendername;
	}
	public void setSendername(String sendername) {
		this.sendername = sendername;
	}
	public int getReceiverid() {
		return receiverid;
	}
	public void setReceiverid(int receiverid) {
		this.receiverid = receiverid;
	}
	public String getReceivername() {
		return receivername;
	}
	public void setReceivername(String receivername) {
		this.receivername = receivername;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	@Override
	public String toString() {
		// senderheadimgurl is left out of the text. id has a setter but no getter, so this is the
		// only place it is read.
		return "Immsg [id=" + id + ", senderid=" + senderid + ", sendername="
				+ sendername + ", receiverid=" + receiverid + ", receivername="
				+ receivername + ", msg=" + msg + ", time=" + time + "]";
	}
}
