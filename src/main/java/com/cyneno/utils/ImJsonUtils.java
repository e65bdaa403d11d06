/*
 * Turns a batch of IM packets, sent as a JSON array, into model objects grouped by their p_event
 * value. parseImPacket reads each element's p_event, copies the matching fields into a StateInfo,
 * ChatInfo, NoticeInfo or UpMsgInfo, and hands the object to add, which keeps one list per event.
 * Elements whose event is missing or not one of these four are skipped.
 */
package com.cyneno.utils;

import com.cyneno.models.ChatInfo;
import com.cyneno.models.NoticeInfo;
import com.cyneno.models.StateInfo;
import com.cyneno.models.UpMsgInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析im发送的数据包
 */
public class ImJsonUtils {  
  
	/**
	 * JSON field names read from each packet; the parser reads p_type through Globle.P_TYPE, which
	 * has the same value.
	 */
	public static final String P_EVENT="p_event";
	public static final String P_FROM="p_from";
	public static final String P_TIME="p_time";
	public static final String CONTENTS="contents";
	public static final String P_SUBJECT="p_subject"; 
	public static final String P_MSGID= "p_msgid";
	public static final String P_TO = "p_to";
	public static final String LANDLORDID = "landlordid";
	public static final String OBJID = "objid";
	public static final String P_TYPE = "p_type";

    /**
     * The input must be a JSON array of objects. A non-array or a non-object element throws
     * JSONException. An empty array gives an empty map. Each event name maps to its packets in the
     * order they came, so a batch of two chats keeps both.
     */
    public static Map<String,List<Object>> parseImPacket(String json) throws JSONException{
	  Map<String,List<Object>> packetsByEvent=new HashMap<String,List<Object>>();
      JSONArray jsonarray=new JSONArray(json);
		for(int i=0;i<jsonarray.length();i++){
			 JSONObject jsonObject= jsonarray.getJSONObject(i);//获取对象时，用get方法，或者opt也可以
			// optString gives an empty string when p_event is absent, so such a packet matches no
			// branch and is left out of the map.
			String p_event=jsonObject.optString(P_EVENT);
			if(Globle.STATE.equals(p_event)){
						StateInfo info=new StateInfo();
						info.setP_event(jsonObject.optString(P_EVENT));
						info.setP_from(jsonObject.optString(P_FROM));
						info.setP_time(jsonObject.optString(P_TIME));
						info.setContents(jsonObject.optString(CONTENTS));
						info.setP_subject(jsonObject.optString(P_SUBJECT));
						add(packetsByEvent, p_event, info);
						MyLog.i("imjsonutils state",info.toString());
					   } else if(Globle.CHAT.equals(p_event)){
						// Only chat packets carry p_to, objid and landlordid; state packets are
						// the only ones read without p_msgid.
						ChatInfo info = new ChatInfo();
						info.setP_from(jsonObject.optString(P_FROM));
						info.setP_to(jsonObject.optString(P_TO));
						info.setContents(jsonObject.optString(CONTENTS));
						info.setObjid(jsonObject.optString(OBJID));
						info.setLandlordid(jsonObject.optString(LANDLORDID));
					    info.setP_event(jsonObject.optString(P_EVENT));
					    info.setP_time(jsonObject.optString(P_TIME));
					    info.setP_msgid(jsonObject.optString(P_MSGID));
					    info.setP_subject(jsonObject.optString(P_SUBJECT)) ;
					    add(packetsByEvent, p_event, info);
					    MyLog.i("imjsonutils chat",info.toString());
					} else if(Globle.NOTIFY.equals(p_event)){//订单信息和系统通知
						NoticeInfo noticeInfo = new NoticeInfo();//订单信息和系统通知
						noticeInfo.setP_from(jsonObject.optString(P_FROM));
						noticeInfo.setP_event(jsonObject.optString(P_EVENT));
						noticeInfo.setP_time(jsonObject.optString(P_TIME));
						noticeInfo.setContents(jsonObject.optString(CONTENTS));
						noticeInfo.setP_subject(jsonObject.optString(P_SUBJECT));
						noticeInfo.setP_msgid(jsonObject.optString(P_MSGID));
						// p_type tells an order message from a system announcement within the
						// single notify packet type.
						noticeInfo.setP_type(jsonObject.optString(Globle.P_TYPE));
						add(packetsByEvent, p_event, noticeInfo);
						MyLog.i("imjsonutils notice",noticeInfo.toString());
					}else if(Globle.UPDATEMESSAGE.equals(p_event)){//未能送达的消息
						// Undelivered-message packets are read without p_subject.
						UpMsgInfo upMsgInfo = new UpMsgInfo();
						upMsgInfo.setP_from(jsonObject.optString(P_FROM));
						upMsgInfo.setP_event(jsonObject.optString(P_EVENT));
						upMsgInfo.setP_time(jsonObject.optString(P_TIME));
						upMsgInfo.setP_msgid(jsonObject.optString(P_MSGID));
						upMsgInfo.setContents(jsonObject.optString(CONTENTS));
						add(packetsByEvent, p_event, upMsgInfo);
						MyLog.i("imjsonutils updatemsg",upMsgInfo.toString());
					}
					}
				// Events that did not occur in the batch have no key, so get returns null for them
				// rather than an empty list.
				return packetsByEvent;
	   
    }

    /**
     * Creates the list the first time an event is seen and appends after that; a batch of chat,
     * state, chat gives chat with two entries in arrival order and state with one.
     */
    private static void add(Map<String,List<Object>> packetsByEvent, String p_event, Object info) {
		if (!packetsByEvent.containsKey(p_event)) {
			packetsByEvent.put(p_event, new ArrayList<Object>());
		}
		packetsByEvent.get(p_event).add(info);
    }

}
