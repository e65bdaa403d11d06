/*
 * State message as a Smack Packet subclass, also marked Serializable, with the strings p_from,
 * contents, p_time, p_subject and p_event. It declares no serialVersionUID, so Java derives one
 * from the class structure. toString shows all five fields, and toXML returns null.
 */
package com.cyneno.models;

import java.io.Serializable;

import org.jivesoftware.smack.packet.Packet;

public class StateInfo extends Packet implements Serializable{

	/**
	 * These fields are set and read only through the accessors below, and nothing validates their
	 * values.
	 */
	private String p_from;
	private String contents;
	private String p_time;
	private String p_subject;
	private String p_event;
	
	
	public String getP_subject() {
		return p_subject;
	}
	public void setP_subject(String p_subject) {
		this.p_subject = p_subject;
	}
	public String getP_from() {
		return p_from;
	}
	public void setP_from(String p_from) {
		this.p_from = p_from;
	}
	public String getP_time() {
		return p_time;
	}
	public void setP_time(String p_time) {
		this.p_time = p_time;
	}
	public String getP_event() {
		return p_event;
	}
	public void setP_event(String p_event) {
		this.p_event = p_event;
	}
	
	public String getContents() {
		return contents;
	}
	public void setContents(String contents) {
		this.contents = contents;
	}
	@Override
	public String toString() {
		return "StateInfo [p_from=" + p_from + ", contents=" + contents
				+ ", p_time=" + p_time + ", p_subject=" + p_subject
				+ ", p_event=" + p_event + "]";
	}
	@Override
	public String toXML() {
		return null;
	}
	
}
