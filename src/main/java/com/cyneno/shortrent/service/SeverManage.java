/*
 * Wraps each call to the rental API as a static method: it puts the arguments into a JSONObject
 * under fixed keys, and builds a sign string by joining chosen argument values in a fixed order.
 * doPost hashes that string with toMD5 and adds the hash under "sign", then hands the object and
 * method name to ConnectionClient.doPost. searchUserState and searchSilence skip doPost and talk
 * HTTP directly: the first with a GET whose sign comes from MD5.encode, the second with a form
 * POST to a separate endpoint. The class keeps no state, so calls may come in any order.
 */
package com.cyneno.shortrent.service;

import com.cyneno.test.MD5;
import com.cyneno.utils.MyLog;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @Title: SeverManage.java
 * @Package com.cyneno.shortrent.service
 * @Description: 与API接口交互
 */
public class SeverManage {
	/**
	 * Names ending in METHOD are passed as the method argument of doPost. The others are JSON
	 * keys, and many calls share the same key.
	 */
	private static final String USER_STATE_METHOD="userstate";
	static final String USERNAME_PARAMS="username";
	static final String SETCALENDAR__METHOD="lusetcalendar";
	static final String PARAMS_MD5Sign = "sign";
	static final String PASSWD_PARAMS="passwd";
	
	static final String LOGIN_METHOD="login";
	static final String VERSION_METHOD = "version";
	static final String FEEDBACKCONTENT_METHOD = "feedback";
	static final String FEEDBACKCONTENT_PARAMS = "content";
	static final String FEEDBACKPHONE_PARAMS = "phone";
	
	/*公用参数*/
	static final String USERID_PARAMS="userid";
	static final String USERIDS_PARAMS="userids";
	static final String OFFSET = "offset";
	static final String STEP = "step";
	static final String USERTYPE_PARAMS = "usertype";
	static final String ORDERID_PARAMS="orderid";
	static final String FLOWTYPE_PARAMS= "flow";
	
	//获取订单状态
	static final String ORDER_STATE_METHOD = "orderstat";
	//通知消息
	private static final String NOTICE_SEARCH_LIST_METHOD = "noticelist";
	static final String IMTALKID = "imtalkid";
	
	static final String MSG_SEARCH_TALKLIST__METHOD = "imtalklist";
	static final String IMTALKDETAIL_METHOD = "imtalkdetail";
	
	static final String BIZSTATEKEY = "bizstatekey";
	static final String ORDER_DETAIL_METHOD = "orderlist";
	static final String ORDER_ACCEPT_REQEUST_METHOD = "orderconfirm";
	static final String ORDER_REJECT_REQEUST_METHOD = "orderreject";
	
	static final String SETCALENDAR__LUORDER="luorder";
	static final String SETCALENDAR__LUSTOCK="lustock";
	static final String SETCALENDAR__STARTDATE="startdate";
	static final String SETCALENDAR__ENDDATE="enddate";
	
	static final String HOURSESTATE_SEARCH_LIST_METHOD = "lulist";
	static final String HOURSESTATE_ORDERBY = "orderby";
	
	static final String PERIODHOURSE_SEARCH__METHOD = "lugetcalendar";
	static final String PERIODHOURSE_LUID = "luid";
	
	//房源推荐
	static final String ROOMRECOM_METHOD = "lurecommendlist"; 
	
	/**
	 * doPost(签名并发送请求)
	 * 
	 * @param params
	 * @param method
	 * @param signString
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	static String doPost(JSONObject params,String method,String signString) throws IOException, JSONException {
		// The sign comes only from signString and not from params, so any value left out of
		// signString is not covered by it. An existing "sign" entry is replaced.
		params.put(PARAMS_MD5Sign, SeverManage.toMD5(signString));
		return ConnectionClient.doPost(params, method);
	}
	/*此部分提供的方法 均无返回的数据 ，
	 * 直接返回获得的信息
	 * 其余正常的方法由M层的接口负责解析返回的方法
	 */
	public static String login(String  username,String passwd) 
			throws JSONException, IOException {
		JSONObject params = new JSONObject();
		params.put(USERNAME_PARAMS, username);
		params.put(PASSWD_PARAMS, passwd);
		// The values are joined with no separator, so "ab" + "c" and "a" + "bc" produce the same
		// sign.
		return doPost(params, LOGIN_METHOD, username + passwd);
	}
    
	/**
	 * 
	 * @description 房东设置房源预购日历
	 * @param userid 房东编号
	 * @param luid 房间编号
	 * @param startdate 设置开始时间
	 * @param enddate 设置结束 时间
	 * @param luorder 房态（0：可预订，1：不可预订）
	 * @param lustock 最大可预订的间数
	 * @return
	 * @throws JSONException
	 * @throws IOException
	 *
	 */
	public static String setRentCalendar(String  userid,String luid,
			String startdate,String enddate,int luorder,String lustock) 
	    throws JSONException, IOException
	{
		JSONObject params = new JSONObject();
		params.put(USERID_PARAMS, userid);
		params.put(PERIODHOURSE_LUID, luid);
		params.put(SETCALENDAR__STARTDATE,startdate);
		params.put(SETCALENDAR__ENDDATE, enddate);
		params.put(SETCALENDAR__LUORDER, luorder);
		params.put(SETCALENDAR__LUSTOCK, lustock);
		// luorder is an int and is appended as its decimal text. For example "7" + "12" +
		// "2024-01-01" + … + 0 + "3" ends with "03".
		return doPost(params, SETCALENDAR__METHOD, 
				userid + luid +startdate + enddate + luorder + lustock);
	}
	/**
	 * 
	 * @description 获取版本号
	 * @return
	 * @throws JSONException
	 * @throws IOException
	 *
	 */
	
	public static String checkVersion() 
			throws JSONException, IOException {
		JSONObject params = new JSONObject();
		// No parameters are sent, and the sign string is empty, so the hash depends only on the
		// suffix that toMD5 appends.
		return doPost(params, VERSION_METHOD, "");
	}
	/**
	 * 
	 * @description 提交意见反馈
	 * @param uid
	 * @param content 意见反馈的内容
	 * @param phone 联系电话
	 * @return
	 * @throws JSONException
	 * @throws IOException
	 *
	 */
	public static String submitFeedback(int uid,
			String content, String phone) throws JSONException, IOException
	{
		JSONObject params = new JSONObject();
		params.put(USERID_PARAMS,uid);
		params.put(FEEDBACKCONTENT_PARAMS,content);
		params.put(FEEDBACKPHONE_PARAMS,phone);
		// phone goes into the request but not into the sign string. Only uid and content are
		// signed.
		return doPost(params, FEEDBACKCONTENT_METHOD, "" + uid + content );
	}
	/**
	 * 
	 * @description 通知-消息 
	 * @param userid
	 * @param usertype
	 * @param offset
	 * @param step
	 * @return
	 * @throws JSONException
	 * @throws IOException
	 *
	 */
	public static String searchNotice(int userid,
			int usertype,int offset,int step) throws JSONException, IOException{
		JSONObject params = new JSONObject();
		params.put(USERID_PARAMS, userid);
		params.put(USERTYPE_PARAMS, usertype);
		params.put(OFFSET, offset);
		params.put(STEP, step);
		// The leading "" makes every + a string concatenation. Without it the four ints would be
		// added: userid=5, usertype=1, offset=0, step=10 gives "51010" rather than 16.
		return doPost(params, NOTICE_SEARCH_LIST_METHOD, "" + userid + usertype + offset + step);
	}
	/**
	 * 
	 * @description 查询一组会话的明细
	 * @param userid
	 * @param imtalkid
	 * @param offset
	 * @param step
	 * @return
	 * @throws JSONException
	 * @throws IOException
	 *
	 */
	public static String searchMsgDetail(String userid,String imtalkid,
			String offset,String step) throws JSONException, IOException
	{
		JSONObject params = new JSONObject();
		params.put(USERID_PARAMS,userid);
		params.put(IMTALKID,imtalkid);
		params.put(OFFSET,offset);
		params.put(STEP,step);
		return doPost(params, IMTALKDETAIL_METHOD, 
				userid+imtalkid+offset+step);
	}
	public static String searchRoomRecom(String userid,int luid,int offset ,int step) 
			throws JSONException, IOException
	{
		JSONObject params = new JSONObject();
		params.put(USERID_PARAMS,userid);
		params.put(PERIODHOURSE_LUID,luid);
		params.put(OFFSET,offset);
		params.put(STEP,step);
		// userid is a String, so the ints that follow are appended as text. For example "7", 3, 0,
		// 20 gives "73020".
		return doPost(params, ROOMRECOM_METHOD, 
				userid+luid+offset+step);
	}
	/**
	 * 
	 * @description 查询普通用户订单状态
	 * @param userId
	 * @return
	 * @throws JSONException
	 * @throws IOException
	 *
	 */
	public static String searchOrderState(int userId,int flow) 
			throws JSONException, IOException
	{
		JSONObject params = new JSONObject();
		params.put(USERID_PARAMS, userId);
		params.put(FLOWTYPE_PARAMS, flow);
		// The leading "" again prevents int addition. For example userId=12, flow=1 gives "121",
		// not 13.
		return doPost(params, ORDER_STATE_METHOD,""+userId+flow);
	}
	
	/**
	 * 查询用户的登录信息
	 * @param userid
	 * @return
	 */
	public static String searchUserState(String userid ){
		// This request is signed with MD5.encode over userid plus a fixed suffix, and not with
		// toMD5. The id goes in the query string under the userids key.
		String useridString = userid + "YOUR_SIGN_SALT";
	    String sign= MD5.encode(useridString);
	    String path = "http://mobile.rental.example/android/userstate?userids="+userid+"&sign="+sign;
        HttpGet httpRequest = new HttpGet(path); 
        // A new client is made on each call, and the finally block shuts down its connection
        // manager whether the request succeeds, fails or throws.
        HttpClient httpclient = new DefaultHttpClient(); 
        try{
	        HttpResponse httpResponse = httpclient.execute(httpRequest); 
            // The body is returned only on HTTP 200. Any other status, or any exception, which the
            // catch block swallows, falls through to return null.
            if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK ){
            	String strResult = EntityUtils.toString(httpResponse.getEntity());
            	MyLog.i("==================", strResult);
            	return strResult;
            }else{
            	MyLog.i("==================", "失败");
            }
        }catch(Exception e){
        	
        }finally{
        	httpclient.getConnectionManager().shutdown();
        }
        return null;
	}
	
	/**
	 * 
	 * @description 查询普通用户订单明细
	 * @param userId 用户的编号
	 * @param flow 1：主动订，2：被动订
	 * @param bizstatekey 查询订单按状态查询
	 * @param offset 分页数据的开始位置
	 * @param step 获取多少条数据
	 * @return
	 * @throws JSONException
	 * @throws IOException
	 *
	 */
	public static String searchOrderDetail(int userId,int flow,
			String bizstatekey,int offset,int step)
			throws JSONException, IOException{
		JSONObject params = new JSONObject();
		params.put(USERID_PARAMS, userId);
		params.put(FLOWTYPE_PARAMS, flow);
		params.put(BIZSTATEKEY, bizstatekey);
		params.put(OFFSET, offset);
		params.put(STEP, step);
		return doPost(params, ORDER_DETAIL_METHOD, 
				""+userId+flow+bizstatekey+offset+step);
	}
	

	
	
	/**
	 * 
	 * @description 房东获取房态
	 * @param userid 房东ID
	 * @param orderby 查询类型
	 * @param offset 分页数据的开始位置
	 * @param step 获取多少条数据
	 * @return
	 * @throws JSONException
	 * @throws IOException
	 *
	 */
	public static String searchHourseState(int userid,int orderby,
			int offset,int step) throws JSONException, IOException
		{
		JSONObject params = new JSONObject();
		params.put(USERID_PARAMS, userid);
		params.put(HOURSESTATE_ORDERBY, orderby);
		params.put(OFFSET, offset);
		params.put(STEP, step);
		return doPost(params, HOURSESTATE_SEARCH_LIST_METHOD, "" + userid + orderby + offset + step );
		}
	
	/**
	 * 
	 * @description 房东查询日历房态
	 * @param userid 房东编号
	 * @param luid 房源编号
	 * @param stime 开始时间
	 * @param etime 结束时间
	 * @return
	 * @throws JSONException
	 * @throws IOException
	 *
	 */
	public static String searchHourse(String userid,String luid,
			String stime,String etime) 
			throws JSONException, IOException {
		JSONObject params = new JSONObject();
		params.put(USERID_PARAMS, userid);
		params.put(PERIODHOURSE_LUID, luid);
		params.put(SETCALENDAR__STARTDATE,stime);
		params.put(SETCALENDAR__ENDDATE, etime);
		return doPost(params, PERIODHOURSE_SEARCH__METHOD, userid+luid+stime+etime);
		}
	
	
	/**
	 * 查询会话列表（历史聊天记录）
	 * @param userid
	 * @param offset
	 * @param step
	 * @return
	 * @throws JSONException
	 * @throws IOException
	 */
	public static String searchTalkRecorder(int userid,int offset,int step ) throws JSONException, IOException
	{
		JSONObject params = new JSONObject();
		params.put(USERID_PARAMS, userid);
		params.put(OFFSET, offset);
		params.put(STEP, step);
		return doPost(params, MSG_SEARCH_TALKLIST__METHOD, "" +userid+offset+step);
	}
	

	/**
	 * 出租者确认接受请求
	 * @param userId
	 * @param orderid 
	 * @return
	 * @throws JSONException
	 * @throws IOException
	 */
	public static String acceptRequest(int userId,String orderid ) 
			throws JSONException, IOException
	{
		JSONObject params = new JSONObject();
		params.put(USERID_PARAMS, userId);
		params.put(ORDERID_PARAMS, orderid);
		return doPost(params, ORDER_ACCEPT_REQEUST_METHOD, 
				""+userId+orderid);
	}
	
	
	/**
	 * 出租者确认拒绝请求
	 * @param userId
	 * @param orderid 
	 * @return
	 * @throws JSONException
	 * @throws IOException
	 */
	public static String rejectRequest(int userId,String orderid ) 
			throws JSONException, IOException
	{
		JSONObject params = new JSONObject();
		params.put(USERID_PARAMS, userId);
		params.put(ORDERID_PARAMS, orderid);
		return doPost(params, ORDER_REJECT_REQEUST_METHOD, 
				""+userId+orderid);
	}
	
	/**
	 * Appends a fixed suffix to the input and returns the MD5 digest as 32 lowercase hex
	 * characters. It returns "" only when the MD5 algorithm cannot be obtained.
	 */
	public static String toMD5(String string){
	    string = string + "YOUR_SIGN_SALT";
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		// Each char is cast to a byte, which keeps only its low 8 bits. The bytes match the
		// string's own encoding only when every char is below 0x80.
		char[] charArray = string.toCharArray();
		byte[] byteArray = new byte[charArray.length];
		for (int i = 0; i < charArray.length; i++) {
			byteArray[i] = (byte) charArray[i];
		}
		byte[] md5 = md.digest(byteArray);
		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < md5.length; i++) {
			// Masking turns the signed byte into 0..255; for example the byte -1 becomes 255 and
			// prints as "ff".
			int val = md5[i] & 0xff;
			// The zero pad keeps every byte at two digits: 10 becomes "0a", not "a". That is what
			// fixes the length at 32.
			if (val < 16)
				hexValue.append("0");
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString();
	}
	
	/**
	 * Sends a message payload to a separate endpoint as form fields content, type and sign. It
	 * returns the response body on HTTP 200, and "" on any other status or exception, where
	 * searchUserState returns null.
	 */
	public static String searchSilence(long userId,long toUserId,String message,long roomId)  {
        try { 
            // The JSON text is built by hand. JSONObject.quote escapes message and adds its
            // surrounding quotes, so quotes or newlines in the text cannot break the object.
            String contents =  "{\"userId\":" + userId + ",\"toUserId\":" + toUserId + ",\"content\":" + JSONObject.quote(message) + ",\"objId\":" + roomId +"}";
            // The sign covers the exact contents string followed by the type value and a fixed
            // suffix. Changing the field order or spacing in contents changes the sign.
            String sign = MD5.encode(contents + "mobileim" + "YOUR_GREATWALL_SECRET");
            String URL = "http://greatwall.rental.example/greatwall.php";
            HttpPost httpPost = new HttpPost(URL); 
            List <NameValuePair> params = new ArrayList<NameValuePair>(); 
            params.add(new BasicNameValuePair("content", contents)); 
            params.add(new BasicNameValuePair("type", "mobileim")); 
            params.add(new BasicNameValuePair("sign", sign)); 

            // Form values are URL-encoded as UTF-8, so non-ASCII message text survives the
            // transfer.
            HttpEntity httpentity = new UrlEncodedFormEntity(params, "utf-8"); 


            httpPost.setEntity(httpentity); 
            HttpClient httpClient = new DefaultHttpClient(); 

            HttpResponse httpResponse = httpClient.execute(httpPost);    
            if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK ){
                return EntityUtils.toString(httpResponse.getEntity());
            }

        }
        catch (Exception e) { 
            e.printStackTrace(); 
        }
        return "";
    }
}
