/*
 * Holds a heartbeat as a Smack Packet subclass, with the strings contents, p_from, p_time and
 * p_event, each set and read through its own accessor pair. Unlike ChatInfo, it does not implement
 * Serializable. toString lists all four fields, and toXML returns null.
 */
package com.cyneno.models;

import org.jivesoftware.smack.packet.Packet;

public class Heartbeat extends Packet{
	private String contents;
	private String p_from;
	private String p_time;
	private String p_event;
	
	
	
	
	public String getContents() {
		return contents;
	}




	public void setContents(String contents) {
		this.contents = contents;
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




	@Override
	public String toString() {
		return "Heartbeat [p_from=" + p_from + ", p_time=" + p_time
				+ ", p_event=" + p_event + ", contents=" + contents + "]";
	}




	@Override
	public String toXML() {
		return null;
	}
	
}
