/*
 * Turns the server's JSON responses into model objects. Most responses share an envelope: an
 * integer state (1 means success), an errMessage string and a value payload. getResult,
 * getRequestResult and getSilence read that envelope. The list parsers either parse the whole
 * string and loop over its value array, or take an object that has already been extracted, such as
 * the valueObj stored by getResult, and read a named array from it. Every get* lookup throws
 * JSONException when its key is missing or has the wrong type; opt* lookups fall back to an empty
 * string or zero.
 */
package com.cyneno.shortrent.service;

import com.cyneno.models.Bizstate;
import com.cyneno.models.HourseResource;
import com.cyneno.models.HourseState;
import com.cyneno.models.Immsg;
import com.cyneno.models.JsonResult;
import com.cyneno.models.Notice;
import com.cyneno.models.OrderDetail;
import com.cyneno.models.Silence;
import com.cyneno.models.TalkDetail;
import com.cyneno.models.TalkRecorder;
import com.cyneno.models.UserInfo;
import com.cyneno.models.UserState;
import com.cyneno.models.VersionInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonResultResolve {
	
	/**
	 * Key names shared by the parsers. Several constants hold the same text (luid, luprice,
	 * senderheadimgurl, time), and ORDER_ARR is read by both getBizstates and getTalkRecorders.
	 * Editing one constant therefore changes only the parsers that use that exact constant.
	 */
	static final String STATE = "state";
	static final String ORDER_cnt = "cnt";
	static final String ORDER_bizstatekey = "bizstatekey";
	static final String ORDER_bizstatename = "bizstatename";
	static final String ORDER_isdefault = "isdefault";
	static final String ORDER_ARR = "stateinfo";
	static final String ERRMESSAGE  ="errMessage";
	static final String VALUE  ="value";
	static final String HOURSESTATE_luid ="luid";
	static final String HOURSESTATE_luname ="luname";
	static final String HOURSESTATE_lupic ="lupic";
	static final String HOURSESTATE_luaddr ="luaddr";
	static final String HOURSESTATE_luprice ="luprice";
	/**
	 * Unlike its neighbours this field is not final, so code in the package can reassign the key
	 * that getOrderDetails reads.
	 */
	static  String ORDERDETAIL_luid ="luid";
	static final String HOURSESTATE_luurl ="luurl";
	static final String HOURSESTATE_luupdatetime ="luupdatetime";
	static final String HOURSESTATE_total ="total";
	static final String SATE_ARR ="lus";
	static final String USERSTATE = "userstate";
	static final String GETCALENDAR_DAY = "day";
	static final String GETCALENDAR_LUPRICE = "luprice";
	static final String GETCALENDAR_LUORDER = "luorder";
	static final String GETCALENDAR_LUNUM = "lunum";
	static final String GETCALENDAR_LUSTOCK = "lustock";
	static final String GETCALENDAR_ISPROMOTION = "ispromotion";
	static final String NOTICE_id  ="id";
	static final String NOTICE_type  ="type";
	static final String NOTICE_content  ="content";
	static final String NOTICE_time  ="time";
	static final String TALKRECORDER_imtalkid ="imtalkid";
	static final String TALKRECORDER_imtalkname ="imtalkname";
	static final String TALKRECORDER_senderheadimgurl ="senderheadimgurl";
	static final String TALKRECORDER_lastimmsgtime ="lastimmsgtime";
	static final String TALKRECORDER_lastimmsg ="lastimmsg";
	static final String TALKRECORDER_unreadmsgcnt ="unreadmsgcnt";
	static final String HEADIMGURL ="headimgurl";
	static final String IMTALK_immsgs ="immsgs";
	static final String IMMSGS_senderid ="senderid";
	static final String IMMSGS_senderheadimgurl ="senderheadimgurl";
	static final String IMMSGS_sendername ="sendername";
	static final String IMMSGS_receiverid ="receiverid";
	static final String IMMSGS_receivername ="receivername";
	static final String IMMSGS_msg ="msg";
	static final String IMMSGS_time ="time";
	static final String IMMSGS_id ="id";
	static final String LOGIN_USERID ="userid";
	static final String LOGIN_USERNAME ="username";
	static final String LOGIN_NICKNAME ="nickname";
	static final String VERSION ="version";
	static final String VERSION_downloadurl ="downloadurl";
	

	static final String ORDERDETAIL_tenantid ="tenantid";
	static final String ORDERDETAIL_tenamename ="tenamename";
	static final String ORDERDETAIL_tenamemobile ="tenamemobile";
	static final String ORDERDETAIL_orderid ="orderid";
	static final String ORDERDETAIL_luaddr ="luaddr";
	static final String ORDERDETAIL_luprice ="luprice";
	static final String ORDERDETAIL_luurl ="luurl";
	static final String ORDERDETAIL_imtalkid ="imtalkid";
	static final String ORDERDETAIL_lupic ="lupic";
	static final String ORDERDETAIL_luname ="luname";
	static final String ORDERDETAIL_checkinday ="checkinday";
	static final String ORDERDETAIL_checkoutday ="checkoutday";
	static final String ORDERDETAIL_roomnum ="roomnum";
	static final String ORDERDETAIL_totalprice ="totalprice";
	static final String ORDERDETAIL_preprice ="preprice";
	static final String ORDERDETAIL_balanceprice ="balanceprice";
	static final String ORDERDETAIL_comefrom ="comefrom";
	static final String ORDERDETAIL_showconfirmbtn ="showconfirmbtn";
	static final String ORDERDETAIL_showrejectbtn ="showrejectbtn";
	
	
	/**
	 * state and errMessage are both required, so a missing one throws. value is read only when
	 * state is 1, so failed responses may omit it and valueObj stays unset. For example,
	 * {"state":1,"errMessage":"","value":{}} gives success with an empty valueObj, while
	 * {"state":0,"errMessage":"x"} gives failure with message "x". Any state other than 1,
	 * including 2 or -1, counts as failure.
	 */
	public static JsonResult getResult(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		JsonResult jsonResult = new JsonResult();
		int state = obj.getInt(STATE);
		String errmessage = obj.getString(ERRMESSAGE);
		jsonResult.setSuccessful(state == 1 ? true : false);
		jsonResult.setErrMessage(errmessage);
		if (jsonResult.isSuccessful()) {
			JSONObject value = obj.getJSONObject(VALUE);
			jsonResult.setValueObj(value);
		}
		return jsonResult;
	}
	
	
	/**
	 * Uses only opt* lookups, so a missing field becomes 0 or an empty string. The method throws
	 * only when the input is not a JSON object. Success again means state == 1.
	 */
	public static Silence getSilence(String s) throws JSONException{
		JSONObject obj  = new JSONObject(s);
		int state = obj.optInt("state");
		String errMessage = obj.optString("errMessage");
		int isShowTips2User = obj.optInt("isShowTips2User");
		int isSpam = obj.optInt("isSpam");
		String tips = obj.optString("tips");
		Silence silence = new Silence(state == 1 ,errMessage,
				isSpam,isShowTips2User,tips);
		return silence;
	}
	
	/**
	 * Reads the same envelope as getResult but never touches value, so it suits responses that
	 * carry no payload.
	 */
	public static JsonResult getRequestResult(String s) throws JSONException{
		JSONObject json = new JSONObject(s);
		JsonResult jsonResult = new JsonResult();
		int state = json.getInt("state");
		String errmessage = json.getString("errMessage");
		jsonResult.setSuccessful(state == 1 ? true : false);
		jsonResult.setErrMessage(errmessage);
		return jsonResult;
	}

	/**
	 * Expects the whole response with a top-level value array. unreadmsgcnt is optional; every
	 * other field is required and throws if absent.
	 */
	public static List<TalkRecorder> getAllTalkRecorder(String s) throws JSONException {
		List<TalkRecorder> list = new ArrayList<TalkRecorder>();
		JSONObject ho = new JSONObject(s);
		JSONArray ja = ho.getJSONArray(VALUE);
		for (int i = 0; i < ja.length(); i++) {
			TalkRecorder talkRecorder = new TalkRecorder();
			JSONObject jobj = ja.getJSONObject(i);
			talkRecorder.setImtalkid(jobj.getInt(TALKRECORDER_imtalkid));
			talkRecorder.setLastimmsgtime(jobj.getString(TALKRECORDER_lastimmsgtime));
			String slm = jobj.getString(TALKRECORDER_lastimmsg);
			String lastimmsg;
			// When the last message is a link, the text between its first and second single quotes
			// is kept. For "<a href='abc'>x</a>", the quotes sit at indexes 8 and 12;
			// substring(0,12) gives "<a href='abc", and the part after index 8 is "abc". With
			// fewer than two single quotes, indexOf returns -1 and substring throws
			// StringIndexOutOfBoundsException, which is not a JSONException.
			if(slm.startsWith("<a href=")) {
				  String sss=slm.substring(0, slm.indexOf("'",slm.indexOf("'")+1));
				  lastimmsg = sss.substring( sss.indexOf("'")+1);
			}else{
				lastimmsg = slm;
			}
			talkRecorder.setLastimmsg(lastimmsg);
			talkRecorder.setUnreadmsgcnt(jobj.optString(TALKRECORDER_unreadmsgcnt));
			talkRecorder.setImtalkname(jobj.getString(TALKRECORDER_imtalkname));
			talkRecorder.setSenderheadimgurl(jobj.getString(TALKRECORDER_senderheadimgurl));
			list.add(talkRecorder);
		}
		return list;
	}
	/**
	 * Only userid is required; nickname, username and headimgurl default to empty strings.
	 */
	public static UserInfo getLoginUserInfo(JSONObject jobj) throws JSONException{
		  UserInfo userInfo  = new UserInfo();
		 userInfo.setNickname(jobj.optString(LOGIN_NICKNAME));
		 userInfo.setUsername(jobj.optString(LOGIN_USERNAME));
		 userInfo.setUserid(jobj.getInt(LOGIN_USERID));
		 userInfo.setHeadimgurl(jobj.optString(HEADIMGURL));
		 return userInfo;
	}
	/**
	 * The value object must be present, but version and downloadurl fall back to empty strings.
	 */
	public static VersionInfo getNewVersion(String s) throws JSONException{
	JSONObject json = new JSONObject(s);
	JSONObject jobj = json.getJSONObject(VALUE);
	VersionInfo version = new VersionInfo();
	version.setVersion(jobj.optString(VERSION));
	version.setDownloadurl(jobj.optString(VERSION_downloadurl));
	return version;
	}
	
	/**
	 * Reads the listing fields through the HOURSESTATE_ keys; the double price is narrowed to
	 * float.
	 */
	public static TalkDetail getImTalkDetail(JSONObject jobj) throws JSONException{
		 TalkDetail talkDetail = new TalkDetail();
		 talkDetail.setLuid(jobj.getInt(HOURSESTATE_luid));
		 talkDetail.setLuname(jobj.getString(HOURSESTATE_luname));
		 talkDetail.setLupic(jobj.getString(HOURSESTATE_lupic));
		 talkDetail.setLuaddr(jobj.getString(HOURSESTATE_luaddr));
		 talkDetail.setLuprice((float) jobj.getDouble(HOURSESTATE_luprice));
		 return talkDetail;
	}
	
	/**
	 * Takes an object that already holds the immsgs array. All fields are required, and links in
	 * msg are reduced to their quoted target with the same two-quote rule used in
	 * getAllTalkRecorder.
	 */
	public static List<Immsg> getImmsgs(JSONObject ho) throws JSONException{
		List<Immsg> list = new ArrayList<Immsg>();
		JSONArray arr = ho.getJSONArray(IMTALK_immsgs);
		for (int i = 0; i < arr.length(); i++) {
			Immsg imsg = new Immsg();
			JSONObject bobj = arr.getJSONObject(i);
			imsg.setId(bobj.getInt(IMMSGS_id));
			imsg.setSenderid(bobj.getInt(IMMSGS_senderid));
			imsg.setSenderheadimgurl(bobj.getString(IMMSGS_senderheadimgurl));
			imsg.setSendername(bobj.getString(IMMSGS_sendername));
			imsg.setReceiverid(bobj.getInt(IMMSGS_receiverid));
			imsg.setReceivername(bobj.getString(IMMSGS_receivername));
			String wm = bobj.getString(IMMSGS_msg);
			String msg;
			if(wm.startsWith("<a href=")) {
				  String sss=wm.substring(0, wm.indexOf("'",wm.indexOf("'")+1));
				  msg = sss.substring( sss.indexOf("'")+1);
			}else{
				msg = wm;
			}
			imsg.setMsg(msg);
			imsg.setTime(bobj.getString(IMMSGS_time));
			list.add(imsg);
		}
		return list;
	}
	
	public static int getHourseStateTotal(JSONObject jobj) throws JSONException{
		return jobj.getInt(HOURSESTATE_total);
	}
	
	/**
	 * Reads the stateinfo array; each entry needs a key, a name and an integer count.
	 */
	public static List<Bizstate> getBizstates(JSONObject ho) throws JSONException{
		List<Bizstate> list = new ArrayList<Bizstate>();
		JSONArray arr = ho.getJSONArray(ORDER_ARR);
		for (int i = 0; i < arr.length(); i++) {
			Bizstate bizstate = new Bizstate();
			JSONObject bobj = arr.getJSONObject(i);
			bizstate.setBizstatekey(bobj.getString(ORDER_bizstatekey));
			bizstate.setBizstatename(bobj.getString(ORDER_bizstatename));
			bizstate.setCnt(bobj.getInt(ORDER_cnt));
			list.add(bizstate);
		}
		return list;
	}
	/**
	 * luid is optional through optInt, so an absent id becomes "0". The four prices are fetched as
	 * strings and parsed with Float.parseFloat, which throws NumberFormatException on text that is
	 * not a number. Both button flags must be present as booleans.
	 */
	public static List<OrderDetail> getOrderDetails(String s) throws JSONException{
		JSONObject ho = new JSONObject(s);
		List<OrderDetail> list = new ArrayList<OrderDetail>();
		JSONArray arr = ho.getJSONArray(VALUE);
		for (int i = 0; i < arr.length(); i++) {
			OrderDetail detail = new OrderDetail();
			JSONObject bobj = arr.getJSONObject(i);
			detail.setTenantid(bobj.getString(ORDERDETAIL_tenantid));
			detail.setTenamename(bobj.getString(ORDERDETAIL_tenamename));
			detail.setTenamemobile(bobj.getString(ORDERDETAIL_tenamemobile));
			detail.setOrderid(bobj.getString(ORDERDETAIL_orderid));
			detail.setLuid(String.valueOf(bobj.optInt(ORDERDETAIL_luid)));
			detail.setLuaddr(bobj.getString(ORDERDETAIL_luaddr));
			detail.setLuprice(Float.parseFloat(bobj.getString(ORDERDETAIL_luprice)));
			detail.setLuurl(bobj.getString(ORDERDETAIL_luurl));
			detail.setImtalkid(bobj.getString(ORDERDETAIL_imtalkid));
			detail.setLupic(bobj.getString(ORDERDETAIL_lupic));
			detail.setLuname(bobj.getString(ORDERDETAIL_luname));
			detail.setCheckinday(bobj.getString(ORDERDETAIL_checkinday));
			detail.setCheckoutday(bobj.getString(ORDERDETAIL_checkoutday));
			detail.setRoomnum(bobj.getString(ORDERDETAIL_roomnum));
			detail.setTotalprice(Float.parseFloat(bobj.getString(ORDERDETAIL_totalprice)));
			detail.setPreprice(Float.parseFloat(bobj.getString(ORDERDETAIL_preprice)));
			detail.setBalanceprice(Float.parseFloat(bobj.getString(ORDERDETAIL_balanceprice)));
			detail.setComefrom(bobj.getString(ORDERDETAIL_comefrom));
			detail.setShowconfirmbtn(bobj.getBoolean(ORDERDETAIL_showconfirmbtn));
			detail.setShowrejectbtn(bobj.getBoolean(ORDERDETAIL_showrejectbtn));
			list.add(detail);
		}
		
		
		return list;
	}
	
	/**
	 * Reads the lus array from an extracted object; every listing field is required.
	 */
	public static List<HourseResource> getHourseStates(JSONObject hobj) throws JSONException {
		List<HourseResource> list = new ArrayList<HourseResource>();
		JSONArray ja = hobj.getJSONArray(SATE_ARR);
		for (int i = 0; i < ja.length(); i++) {
			HourseResource hr = new HourseResource();
			JSONObject jobj = ja.getJSONObject(i);
			hr.setLuid(jobj.getInt(HOURSESTATE_luid));
			hr.setLuname(jobj.getString(HOURSESTATE_luname));
			hr.setLupic(jobj.getString(HOURSESTATE_lupic));
			hr.setLuurl(jobj.getString(HOURSESTATE_luurl));
			hr.setLuaddr(jobj.getString(HOURSESTATE_luaddr));
			hr.setLuupdatetime(jobj.getString(HOURSESTATE_luupdatetime));
			hr.setLuprice((float) jobj.getDouble(HOURSESTATE_luprice));
			list.add(hr);
		}
		return list;

	}
	
	/**
	 * Each entry needs both a userid and a userstate, and both are kept as strings.
	 */
	public static List<UserState> getUserStates(String states) throws JSONException {
		List<UserState> list = new ArrayList<UserState>();
		JSONObject hobj = new JSONObject(states);
		JSONArray ja = hobj.getJSONArray(VALUE);
		for (int i = 0; i < ja.length(); i++) {
			UserState userState = new UserState();
			JSONObject jobj = ja.getJSONObject(i);
			userState.setUserid(jobj.getString("userid"));
			userState.setUserstate(jobj.getString(USERSTATE));
			list.add(userState);
		}
		return list;
	}
	
	/**
	 * luorder and lunum must be integers in the JSON but are stored as strings, for example 3
	 * becomes "3". lustock is taken as a string as-is, and ispromotion stays an int.
	 */
	public static List<HourseState> getPeriodHourses(String s) throws JSONException {
		List<HourseState> list = new ArrayList<HourseState>();
		JSONObject hobj = new JSONObject(s);
		JSONArray ja = hobj.getJSONArray(VALUE);
		for (int i = 0; i < ja.length(); i++) {
			HourseState hs = new HourseState();
			JSONObject jobj = ja.getJSONObject(i);
			hs.setDay(jobj.getString(GETCALENDAR_DAY));
			hs.setLuprice((float) jobj.getDouble(GETCALENDAR_LUPRICE));
			hs.setLuorder(String.valueOf(jobj.getInt(GETCALENDAR_LUORDER)));
			hs.setLustock(jobj.getString(GETCALENDAR_LUSTOCK));
			hs.setLunum(String.valueOf(jobj.getInt(GETCALENDAR_LUNUM)));
			hs.setIspromotion(jobj.getInt(GETCALENDAR_ISPROMOTION));
			list.add(hs);
		}
		return list;

	}
	
	/**
	 * Also reads the stateinfo array, but fills only four fields and stores lastimmsg raw, without
	 * the link trimming done in getAllTalkRecorder.
	 */
	public static List<TalkRecorder> getTalkRecorders(JSONObject ho) throws JSONException{
		List<TalkRecorder> list = new ArrayList<TalkRecorder>();
		JSONArray ja = ho.getJSONArray(ORDER_ARR);
		for (int i = 0; i < ja.length(); i++) {
			TalkRecorder talkRecorder = new TalkRecorder();
			JSONObject jobj = ja.getJSONObject(i);
			talkRecorder.setImtalkid(jobj.getInt(TALKRECORDER_imtalkid));
			talkRecorder.setLastimmsgtime(jobj.getString(TALKRECORDER_lastimmsgtime));
			talkRecorder.setLastimmsg(jobj.getString(TALKRECORDER_lastimmsg));
			talkRecorder.setUnreadmsgcnt(jobj.optString(TALKRECORDER_unreadmsgcnt));
			list.add(talkRecorder);
		}
		return list;
	}
	/**
	 * Each notice needs an integer id and type plus content and time strings.
	 */
	public static List<Notice> getNotices(String s) throws JSONException {
		List<Notice> list = new ArrayList<Notice>();
		JSONObject hobj = new JSONObject(s);
		JSONArray ja = hobj.getJSONArray(VALUE);
		for (int i = 0; i < ja.length(); i++) {
			Notice notice = new Notice();
			JSONObject jobj = ja.getJSONObject(i);
			notice.setId(jobj.getInt(NOTICE_id));
			notice.setType(jobj.getInt(NOTICE_type));
			notice.setContent(jobj.getString(NOTICE_content));
			notice.setTime(jobj.getString(NOTICE_time));
			list.add(notice);
		}
		return list;
	}
	
}
