/*
 * Runs the chat screen for one conversation about a rental listing: it loads the message history
 * from the server, sends typed messages over XMPP, and shows incoming chat broadcasts. Every
 * visible row lives in lists, a LinkedList of string maps that ImmsgsAdapter renders. History
 * pages are prepended with addFirst, while sent and received messages are appended. searchBack
 * does the network work for three SearchTask instances, telling them apart by identity. It leaves
 * results in fields (immsgs, talkDetail, silence) that searchSuccessful then turns into rows. The
 * XMPP connection is fetched on a separate thread, and two broadcast receivers live from onCreate
 * to onDestroy.
 */
package com.cyneno.shortrent.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.cyneno.adapter.MyListView;
import com.cyneno.im.XmppManager;
import com.cyneno.models.ChatInfo;
import com.cyneno.models.Immsg;
import com.cyneno.models.JsonResult;
import com.cyneno.models.Silence;
import com.cyneno.models.TalkDetail;
import com.cyneno.models.UpMsgInfo;
import com.cyneno.shortrent.R;
import com.cyneno.shortrent.service.JsonResultResolve;
import com.cyneno.shortrent.service.SeverManage;
import com.cyneno.shortrent.service.ShareData;
import com.cyneno.utils.ActivityManagerUtils;
import com.cyneno.utils.AsyncBitmapLoader;
import com.cyneno.utils.DateUtil;
import com.cyneno.utils.DownloadManager;
import com.cyneno.utils.Globle;
import com.cyneno.utils.ImageUtil;
import com.cyneno.utils.InterLogUtils;
import com.cyneno.utils.MyLog;
import com.cyneno.utils.SaveListUtils;
import com.cyneno.utils.SearchBGAsyncInterface;
import com.cyneno.utils.SearchTask;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;

public class MsgDetailActivity extends Activity implements OnClickListener, SearchBGAsyncInterface {


	private MyListView lv_msg;
	private EditText et_msg_content;
	private Button btn_msg_send; 
	

	private ImmsgsAdapter adapter;
	
	private Button btn_msgmanager, btn_recommend;
	private Intent intent;
	
	private ImageView iv_msg_lupic;
	private TextView tv_ludescription, tv_luaddres, tv_luprice;
	
	private ChatRece chatRece;
	// 在另一个线程里取得，UI线程发送时要看得到
	volatile XMPPConnection connection;

	/**
	 * Start index for the next history page: the count of message rows (empty type) already in
	 * lists, recomputed on every pull-to-refresh.
	 */
	private int offset=0;
	
	private SearchTask msgDetailTask;
	private JsonResult msgdetailResult;
	private List<Immsg> immsgs;
	private Immsg immsg;
	
	/**
	 * Listing details shown in the header; they come from the launch intent when resfrom is 0 and
	 * from TalkDetail when resfrom is 1.
	 */
	private String luaddr, luprice, imtalkid, luurl;
	private int luid;
	private Silence silence;
	/**
	 * resfrom defaults to 1 when the intent has no extra; 0 means the caller passed the listing
	 * and tenant details itself.
	 */
	private int resfrom,lookrecorder=0;
	private AsyncBitmapLoader asyncBitmapLoader;
	private String lupic,luname;
	private String userid, tenantid;
	private MainTabActivity mparent;
	
	private TextView msg_talk_tenantname;//房客昵称
	private TextView msg_tv_other_msg;//收到一条新消息时在imtalkdetail页面顶部弹出的提示
	private TextView tv_msg_tip;
	
	private boolean isTranscriptMode = true;
	
	String from, username;
	/**
	 * meuserid and heuserid start null and are set by the first own and the first other-party
	 * message in a history page, so the title and the other avatar are handled once.
	 */
	String landlordid, objid, meuserid, heuserid;
	/**
	 * p_to is the other party's id, taken from the intent tenantid for resfrom 0, otherwise from
	 * history. It is both the outgoing recipient field and the filter for incoming broadcasts.
	 */
	String p_from, p_to, p_event, p_msgid, p_time;
	String contents;
	private Stack<Immsg> stack;
	private List<Immsg> tempList;
	/**
	 * True only while the initial history load runs, so onPause closes a progress dialog only for
	 * that task.
	 */
	private boolean isshowdialog;
	
	private SearchTask silenceTask,upmsgTask;

	private ClipboardManager manager;
	
	private BroadcastReceiver imloginReceiver;

	/**
	 * Each row map has the keys time, msgcontent, name, sendid and type. A non-empty type marks a
	 * date-separator row whose type holds the full timestamp; message rows carry an empty type.
	 */
	LinkedList<Map<String, String>> lists;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLog.i("msgdetailactivity onCreate", "oncreate is starting");
		
		setContentView(R.layout.msgdetail);
		ActivityManagerUtils.getScreenManager().pushActivity(this);
		
		// Both receivers registered here are unregistered in onDestroy; registering without the
		// matching unregister would leak them.
		chatRece = new ChatRece();
		imloginReceiver = new LoginStateReceiver();
		IntentFilter loginfilter = new IntentFilter();
		loginfilter.addAction("action_im_loginstate");

		registerReceiver(imloginReceiver, loginfilter);

		IntentFilter filter = new IntentFilter();
		filter.addAction("action_im_chat");
		registerReceiver(chatRece, filter);
		
		intent = getIntent();
		// getParent is null when this activity is not hosted inside MainTabActivity; that case is
		// only logged.
		mparent = (MainTabActivity) getParent();
		if (mparent == null) 
			MyLog.i("mparent oncreate", "mparent is null");
		
		manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		
		initXML();

		// Must run after initXML and before the resfrom branch below, which reads resfrom,
		// tenantname and imtalkid set here.
		getIntentData();
		lists = new LinkedList<Map<String, String>>();
		asyncBitmapLoader = new AsyncBitmapLoader();
		//将连接建立放到一个线程中去进行
		new Thread(){
			public void run() {
				// Until this assignment finishes, connection stays null and a send reports failure
				// through handler message 0.
				connection = XmppManager.getConnection();
			};
		}.start();
		
		// resfrom 1 always loads history. resfrom 0 sets the title from the intent and loads
		// history only when imtalkid is not the empty string; otherwise it just fills the listing
		// header.
		if (resfrom == 1) {
			searchMsgDetail();
		} else if (resfrom == 0) {
			msg_talk_tenantname.setText(tenantname);
			if (!"".equals(imtalkid)) {
				searchMsgDetail();
			} else {
				setdate();
			}

		}

		 adapter = new ImmsgsAdapter();
		lv_msg.setAdapter(adapter);

		lv_msg.setonRefreshListener(new MyListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// 日期行不算消息：跳过已加载的消息数
				offset = 0;
				// Example: two date rows plus five messages in lists gives offset 5, so the server
				// returns messages from index 5 onward.
				for (Map<String, String> row : lists) {
					if ("".equals(row.get("type"))) {
						offset++;
					}
				}
				msgDetailTask = new SearchTask(MsgDetailActivity.this,
						MsgDetailActivity.this, false);
				// Pull-to-refresh loads quietly, so onPause must not try to close a dialog for
				// this task.
				isshowdialog = false;
				msgDetailTask.execute();
			}
		});
		try{
			MyLog.i("headimag", "头像路径"+headimag);
			// Own avatar is downloaded only when a saved url exists; otherwise the adapter falls
			// back to the default drawable.
			if(headimag!=null&&!"".equals(headimag))
				loadAvatar(headimag, true);
			
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		

	}
	
	/**
	 * The rounded bitmaps the adapter draws; while a field is null the adapter uses the matching
	 * default drawable.
	 */
	Bitmap bitmapme1, bitmapyou1;
	Bitmap bitmapme, bitmapyou;

	/** 在后台线程下载头像(UI线程不能访问网络)，下载完刷新列表 */
	private void loadAvatar(final String url, final boolean me) {
		new Thread() {
			public void run() {
				try {
					Bitmap b = BitmapFactory.decodeStream(DownloadManager.downloadImage(url));
					if (me) {
						bitmapme1 = ImageUtil.getRoundedCornerBitmap(b, 10);
					} else {
						bitmapyou = b;
						bitmapyou1 = ImageUtil.getRoundedCornerBitmap(b, 10);
					}
					runOnUiThread(new Runnable() {
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result with code 200 and a non-empty url extra puts that url into the input box for
		// the user to send; requestCode is not checked.
		if(resultCode == 200)
		{
			String url = data.getStringExtra("url");
			if(url != null && !"".equals(url))
			{
				et_msg_content.setText(url);
				
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	

	/**
	 * Initial load: the task is built with true and isshowdialog is set to match, so onPause will
	 * close its dialog.
	 */
	private void searchMsgDetail() {
		msgDetailTask = new SearchTask(this, this, true);
		isshowdialog = true;
		msgDetailTask.execute();
	}

	private String tenantname, headimag;

	private void getIntentData() {
		headimag = ShareData.getString(this, "headimag");
	
		// luid arrives as a string extra and is parsed; objid is its string form and is later
		// compared with the objid of incoming ChatInfo.
		resfrom = intent.getIntExtra("resfrom", 1);
		userid = intent.getStringExtra("userid");
		imtalkid = intent.getStringExtra("imtalkid");
		if (resfrom == 0) {
			tenantid = intent.getStringExtra("tenantid");
			p_to = tenantid;
			luprice = String.valueOf(intent.getFloatExtra("luprice", 0));
			luaddr = intent.getStringExtra("luaddr");
			tenantname = intent.getStringExtra("tenantname");
			MyLog.i("orderdetailactiivity",
					"ii得到房客名称：" + intent.getStringExtra("tenantname"));
			MyLog.i("orderdetailactiivity",
					"ii得到会话id：" + intent.getStringExtra("imtalkid"));
			luurl = intent.getStringExtra("luurl");

			luname = intent.getStringExtra("luname");
			lupic = intent.getStringExtra("lupic");
			luid = Integer.parseInt(intent.getStringExtra("luid"));
			objid = String.valueOf(luid);
			

		}
		// Own user id, the event name and the conversation id are copied into the fields every
		// outgoing ChatInfo is built from.
		p_from = userid;
		landlordid = userid;
		p_event = "chat";
		p_msgid = imtalkid;
		// The sender address is the stored numeric user id followed by the IM domain.
		from = ShareData.getInt(this, "userid")+Globle.IM_DOMAIN;
		username = ShareData.getString(this, "usernick");
	}
	private void initXML() {
		btn_msgmanager = (Button) findViewById(R.id.btn_msgmanager);
		btn_recommend = (Button) findViewById(R.id.btn_recommend);
		iv_msg_lupic = (ImageView) findViewById(R.id.iv_msg_lupic);
		tv_ludescription = (TextView) findViewById(R.id.tv_ludescription);
		tv_luaddres = (TextView) findViewById(R.id.tv_luaddres);
		tv_luprice = (TextView) findViewById(R.id.tv_luprice);
		
		et_msg_content = (EditText) findViewById(R.id.et_msg_content);
		tv_msg_tip = (TextView) findViewById(R.id.msg_tv_tip);//格式提示文字
		
		btn_msg_send =( Button) findViewById(R.id.btn_msg_send);
		
		
		lv_msg = (MyListView) findViewById(R.id.lv_msg);
		lv_msg.setCacheColorHint(Color.TRANSPARENT);
		
		msg_talk_tenantname = (TextView) findViewById(R.id.msg_talk_tenantname);
		msg_tv_other_msg = (TextView) findViewById(R.id.msg_tv_other_msg);
		
		stack = new Stack<Immsg>();
		tempList = new ArrayList<Immsg>();
		
		btn_msgmanager.setOnClickListener(this);
		btn_recommend.setOnClickListener(this);
		btn_msg_send.setOnClickListener(this);
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_msgmanager:
				finish();
				break;
			case R.id.btn_recommend://闲置房间
			{
				 Intent intent = new Intent(MsgDetailActivity.this, RoomRecomActivity.class);
				 intent.putExtra("userid", userid);
	   			 intent.putExtra("luid", luid);
	   			 if(mparent == null)
	   			 {
	   				 MyLog.i("mparent", "mparent is null");
	   			 }
				 // Request code 100; the result is handled by onActivityResult without checking
				 // this code.
				 startActivityForResult(intent, 100);
			}
			break;
				
			case R.id.btn_msg_send:
			{
				//获取系统时间
				SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    
				String time = sDateFormat.format(new java.util.Date());  
				String msgcontent = et_msg_content.getText().toString();
				MyLog.i("time", time+"--------------"+msgcontent);
				
				// getText().toString() never yields null here, so in practice only an empty input
				// is skipped.
				if(msgcontent!=null&&!"".equals(msgcontent))//如果输入框不为空，发送消息
				{
					Map<String, String> map = new HashMap<String, String>();
					map.put("time", time);  //time
					
					map.put("msgcontent", msgcontent);  //msgcontent
					map.put("name", username);
					// Empty type marks a message row, and sendid equal to userid makes the adapter
					// draw it as outgoing.
					map.put("type", "");
					map.put("sendid", userid);
					
					ChatInfo chatInfo = new ChatInfo();
					chatInfo.setFrom(from);
					chatInfo.setP_from(p_from);
					chatInfo.setP_to(p_to);
					//如果输入html超链接，发送href标进行超链接
					if(msgcontent.startsWith("http"))
					{
						String encoded = TextUtils.htmlEncode(msgcontent);
						String url = "<a href='"+encoded+"' target='_blank'>"+encoded+"</a>";
						chatInfo.setContents(url);
					}
					else
					{
						chatInfo.setContents(msgcontent);
					}
					chatInfo.setP_event(p_event);
					chatInfo.setP_msgid(p_msgid);
					chatInfo.setP_time(System.currentTimeMillis()+"");
					chatInfo.setLandlordid(landlordid);
					chatInfo.setObjid(objid);
					chatInfo.setP_subject("/chat");

					
					//发送json
					final Message msg = new Message(Globle.WEB_APP);
					try {
						// The body is ChatInfo serialized to JSON and passed through
						// SaveListUtils.jsontoarr; the same string is logged and appended to the
						// imout log file.
						msg.setBody(SaveListUtils.jsontoarr(SaveListUtils.objTojson(chatInfo)));
						MyLog.i("msgdetailactivity", SaveListUtils.jsontoarr(SaveListUtils.objTojson(chatInfo)));
						InterLogUtils.saveLog("cyneno", "imout", msg.getBody()+"\r\n\r\n\r\n\r\n\r\n");
						
						if(connection != null)
						{
							if(connection.isConnected())
							{
								// sendPacket runs on its own thread to keep network work off the
								// UI thread. The row is added at once, without waiting for the
								// send to complete or checking it.
								new Thread()
								{
									@Override
									public void run() {
										connection.sendPacket(msg);
									}
								}.start();
					
								// 发出去的消息才显示在列表里
								lists.add(map);
								handler.obtainMessage(1).sendToTarget();
							}
							else
							{
								handler.obtainMessage(0).sendToTarget();
							}
						}
						else
						{
							handler.obtainMessage(0).sendToTarget();
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}

					
				}
			}
			break;
			
			default:
				break;
			
		}
	}
	
	/**
	 * Created on the main thread, so handleMessage runs there. what 1 refreshes the list and
	 * clears the input; what 0 shows a send-failure toast.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(android.os.Message msg) 
		{
			switch(msg.what)
			{
			case 1:
			{
				adapter.notifyDataSetChanged();
				lv_msg.onRefreshComplete();
				et_msg_content.setText("");
			}
			break;
			case 0:
			{
				Globle.showToast(MsgDetailActivity.this, "发送消息失败");
			}
			break;
				
			}
		}
	};
	
	/**
	 * Builds a fresh view on every getView call with no convertView reuse, choosing among a date
	 * pill, an outgoing bubble and an incoming bubble.
	 */
	private class ImmsgsAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		@Override
		public int getCount() {
			return lists.size();
		}

		@Override
		public Object getItem(int position) {
			return lists.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);				
			
			String type = "";
			
			if (position < lists.size()) {
				type = lists.get(position).get("type");

			}
			
			MyLog.i("getview() type", "type="+type);

			// Date row: the stored timestamp is reparsed and shown as month and day. A
			// ParseException leaves the pill empty.
			if (type != null && (!"".equals(type))) {
				LinearLayout ll = new LinearLayout(MsgDetailActivity.this);
				ll.setGravity(Gravity.CENTER);
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.topMargin = 5;
				params.bottomMargin = 5;
				params.gravity = Gravity.CENTER;
				
				TextView tv = new TextView(MsgDetailActivity.this);
				tv.setBackgroundResource(R.drawable.order_count_bg);
				tv.setGravity(Gravity.CENTER);
				tv.setPadding(5, 3, 5, 3);
				
				tv.setTextColor(Color.WHITE);
				try {
					SimpleDateFormat sdf1 = new SimpleDateFormat(
							"MM月dd日");
					String t = sdf1
							.format((new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss")).parse(type));
					tv.setText(t);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				ll.addView(tv);
				convertView = ll;
				

			} 
			else if(position<lists.size()&&lists.get(position).get("sendid").equals(userid))
			{
				convertView = inflater.inflate(R.layout.formclient_chat_out, null);
				
			
				ImageView avater = (ImageView) convertView.findViewById(R.id.msg_iv_out_avater);
				TextView dateView = (TextView) convertView.findViewById(R.id.formclient_row_date);
				final TextView msgView = (TextView) convertView.findViewById(R.id.formclient_row_msg);
				
				if(bitmapme1==null)
				{
					Bitmap me = BitmapFactory.decodeResource(getResources(), R.drawable.default_me_img);
					avater.setImageBitmap(ImageUtil.getRoundedCornerBitmap(me, 10));
				}else
				{
					avater.setImageBitmap(bitmapme1);
				}
				
				// 前台显示字符转化为时间
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					String s = lists.get(position).get("time");
					java.util.Date date = df.parse(s);
					dateView.setText((new SimpleDateFormat("HH:mm"))
							.format(date));
				} catch (Exception e) {
					e.printStackTrace();
				}
				msgView.setText(lists.get(position).get("msgcontent"));
				
					
				// Content starting with http is underlined and made clickable; other rows are not
				// focusable or clickable.
				if(lists.get(position).get("msgcontent").startsWith("http"))
				{
					msgView.setFocusable(true);
					msgView.setClickable(true);
					msgView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

				}else
				{
					msgView.setFocusable(false);
					msgView.setClickable(false);
				
					
				}
					// The listener reads lists by position at click time and opens
					// RecomWebActivity with the displayed text as luurl, but only for http
					// content.
					msgView.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if(lists.get(position).get("msgcontent").startsWith("http"))
								{
									Intent intent = new Intent(MsgDetailActivity.this, RecomWebActivity.class);
									intent.putExtra("luurl", msgView.getText().toString());
									MyLog.i("msgdetailactivity luurl", msgView.getText().toString());
									startActivity(intent);
									}
							
							}
						});
				
			}else
			{
				// The incoming layout uses the same avatar id, msg_iv_out_avater, as the outgoing
				// one.
				convertView = inflater.inflate(R.layout.formclient_chat_in, null);
				
				ImageView avater = (ImageView) convertView.findViewById(R.id.msg_iv_out_avater);
				TextView dateView = (TextView) convertView.findViewById(R.id.formclient_row_date);
				final TextView msgView = (TextView) convertView.findViewById(R.id.formclient_row_msg);
				
				if(bitmapyou1==null)
				{
					Bitmap you = BitmapFactory.decodeResource(getResources(), R.drawable.default_fri_img);
					avater.setImageBitmap(ImageUtil.getRoundedCornerBitmap(you, 10));
				
				}else
				{
					avater.setImageBitmap(bitmapyou1);
				
				}
				
				// 前台显示字符转化为时间
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					String s = lists.get(position).get("time");
					java.util.Date date = df.parse(s);
					dateView.setText((new SimpleDateFormat("HH:mm"))
							.format(date));
				} catch (Exception e) {
					e.printStackTrace();
				}
				msgView.setText(lists.get(position).get("msgcontent")+"");
					
				if(lists.get(position).get("msgcontent").startsWith("http"))
				{
					msgView.setFocusable(true);
					msgView.setClickable(true);
					msgView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
				}else
				{
					msgView.setFocusable(false);
					msgView.setClickable(false);
				}
				MyLog.i("msgdetailactivity", lists.get(position).get("msgcontent"));
					msgView.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if(lists.get(position).get("msgcontent").startsWith("http"))
								{
									Intent intent = new Intent(MsgDetailActivity.this, RecomWebActivity.class);
									intent.putExtra("luurl", msgView.getText().toString());
									MyLog.i("msgdetailactivity luurl", msgView.getText().toString());
									startActivity(intent);
								}
							}
						});
				
				
			}
			
		
			return convertView;
		}

	}

	@Override
	public void onPreExecute(SearchTask task) {
	}

	/**
	 * Dispatches on task identity: upmsgTask sends a read receipt, silenceTask asks the server
	 * whether the text may be sent, and any other task loads a history page. The returned boolean
	 * is the task's outcome.
	 */
	@Override
	public boolean searchBack(SearchTask task) {
		String jsonStr = "";
		if(task.equals(upmsgTask))
		{
			// With no live connection, the receipt is skipped and the task still reports success.
			if (connection==null||!connection.isConnected()) {
				return true;
			}
			// These locals shadow the fields. The receipt's p_from is the incoming message's p_to
			// and its p_msgid is that message's id, sent with event updatemessage and contents
			// read.
			String p_from = chatvalue.getP_to();
			String p_msgid = chatvalue.getP_msgid();
			String p_event = "updatemessage";
			String p_time = System.currentTimeMillis() + "";
			String type = "read";
			
			UpMsgInfo info = new UpMsgInfo();
			info.setFrom(from);
			info.setP_event(p_event);
			info.setP_from(p_from);
			info.setP_msgid(p_msgid);
			info.setP_time(p_time);
			info.setContents(type);
			
			Message msg = new Message(Globle.WEB_APP);
			try {
				MyLog.i("updatesmg is read", SaveListUtils.jsontoarr(SaveListUtils.objTojson(info)));
				msg.setBody(SaveListUtils.jsontoarr(SaveListUtils.objTojson(info)));
				
				connection.sendPacket(msg);
				MyLog.i("updatesmg is read", "send updatamsg is read successful");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(task.equals(silenceTask))//禁言检查
		{
			// The silence check runs only for non-empty input. Silence state true means sending is
			// allowed; false stores the server's error message on the task.
			String content = et_msg_content.getText().toString();
			if(!"".equals(content))
			{
				jsonStr = SeverManage.searchSilence(Long.parseLong(userid), Long.parseLong(p_to), content, Long.parseLong(objid));
				try {
					if (!"".equals(jsonStr)) {
						MyLog.i("msgDetailActivity", jsonStr);
						silence = JsonResultResolve.getSilence(jsonStr);
						if(silence.isState())
							return true;
						else {
							task.setErrorMessage(silence.getErrMessage());
							return false;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else{//获取 消息内容结果
			try {
				// Pages hold 50 messages: offset 0 asks for the first 50, offset 50 for the next
				// 50.
				jsonStr = SeverManage.searchMsgDetail(userid, imtalkid, String.valueOf(offset), String.valueOf(50));
				// 从offset起每次取50条
				MyLog.i("imtalkdetailresult string is :", jsonStr);
				msgdetailResult = JsonResultResolve.getResult(jsonStr);
				task.setErrorMessage(msgdetailResult.getErrMessage());
				// On success, luid and objid are replaced with the conversation's listing, which
				// the incoming-message filter then compares against.
				if (msgdetailResult.isSuccessful()) {
					talkDetail = JsonResultResolve.getImTalkDetail(msgdetailResult.getValueObj());
					
					MyLog.i("talkDetail", talkDetail.toString());
					luid = talkDetail.getLuid();
					objid = String.valueOf(luid);
					
					immsgs = JsonResultResolve.getImmsgs(msgdetailResult.getValueObj());
					MyLog.i("immsgs的条数：", immsgs.size()+"条");
					return true;
				}else
				{
					return false;
				}

			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	private TalkDetail talkDetail;

	@Override
	public void searchSuccessful(SearchTask task) {
			if (immsgs != null) {
				if (task.equals(msgDetailTask)) {
					// Each message is prepended, so the batch ends up in reverse array order:
					// immsgs [m0, m1, m2] yields lists starting m2, m1, m0, followed by rows
					// loaded earlier.
					for (int i = 0; i < immsgs.size(); i++) {
						immsg = immsgs.get(i);
						Map<String, String> map = new HashMap<String, String>();
						if(immsg.getMsg()!=null) {
							map.put("time", immsg.getTime());  //time
							
							map.put("msgcontent", immsg.getMsg());  //msgcontent
							map.put("name", immsg.getSendername());
							map.put("sendid", immsg.getSenderid()+"");
					
							map.put("type", "");
							
							// p_to becomes whichever of receiver or sender is not the own userid;
							// the last message processed wins.
							if(!String.valueOf(immsg.getReceiverid()).equals(userid))
								p_to = String.valueOf(immsg.getReceiverid());
							if(!String.valueOf(immsg.getSenderid()).equals(userid))
								p_to = String.valueOf(immsg.getSenderid());
							
							// 对方的第一条消息时在后台下载他的头像
							if(bitmapyou==null&&heuserid==null&&!String.valueOf(immsg.getSenderid()).equals(userid))
							{
								loadAvatar(immsg.getSenderheadimgurl(), false);
							}
							
							if(meuserid==null&&String.valueOf(immsg.getSenderid()).equals(userid)) {
								meuserid = String.valueOf(immsg.getSenderid());
								String tenantname =immsg.getReceivername();
								// Names longer than six characters are cut to six and followed by
								// an ellipsis, e.g. abcdefghij becomes abcdef...
								if(tenantname.length()>6)
								{
									String name2 =tenantname.substring(0, 6);
									msg_talk_tenantname.setText(name2+"...");
								}else
								{
									msg_talk_tenantname.setText(tenantname);
								}
							}
							if(heuserid==null&&!String.valueOf(immsg.getSenderid()).equals(userid)) {
								heuserid = String.valueOf(immsg.getSenderid());
								String tenantname =immsg.getSendername();
								if(tenantname.length()>6)
								{
									String name2 =tenantname.substring(0, 6);
									msg_talk_tenantname.setText(name2+"...");
								}else
								{
									msg_talk_tenantname.setText(tenantname);
								}
							}
							lists.addFirst(map);
						}
						// Compares this message with the next array element; this runs even when
						// the current message had no text and added no row.
						if (i + 1 < immsgs.size()) {
							Immsg immsg1 = immsgs.get(i + 1);
							String lasttime = immsg.getTime();
							String nexttime = immsg1.getTime();

							MyLog.i("success", "ltime=" + lasttime);
							MyLog.i("success", "ntime=" + nexttime);
							if (lasttime != null && !"".equals(lasttime)
									&& nexttime != null && !"".equals(nexttime)) {
								String ltime, ntime;
								try {
									ltime = DateUtil
											.formatDate(DateUtil
													.parseDate(lasttime));
									ntime = DateUtil
											.formatDate(DateUtil
													.parseDate(nexttime));

									MyLog.i("success", "ltime=" + ltime);
									MyLog.i("success", "ntime=" + ntime);
									// When DateUtil's formatted forms of the two times differ, a
									// separator carrying this message's time is prepended, so it
									// sits above this message. The last element of the batch never
									// gets a separator.
									if (!ltime.equals(ntime)) {
										Map<String, String> map1 = new HashMap<String, String>();
										map1.put("type", immsg.getTime());
										map1.put("time", "");
										map1.put("msgcontent", "");
										map1.put("name", "");
										map1.put("sendid", "");
		
										lists.addFirst(map1);
									}

								} catch (ParseException e) {
									e.printStackTrace();
								}
							}
						}
						MyLog.i(MsgDetailActivity.class.getSimpleName(),
								immsg.toString());
					}

					// With resfrom 1, the header comes from TalkDetail; with resfrom 0, the intent
					// values read in getIntentData are shown.
					if (resfrom == 1) {
						if (talkDetail != null) {
							lupic = talkDetail.getLupic();
							luname = talkDetail.getLuname();
							luaddr = talkDetail.getLuaddr();
							luprice = String.valueOf(talkDetail.getLuprice());
							setdate();
						}
					} else if (resfrom == 0) {
						setdate();
					}
					adapter.notifyDataSetChanged();
					lv_msg.onRefreshComplete();
				}else if(task.equals(silenceTask)){
					//显示禁言的提示
					int isshowtip =silence.getIsShowTips2User();
					//判断是否显示气泡  
					int istip = silence.getIsSpam();//判断是否显示定时取消
					// When both server flags are 1, the tip fades in for three seconds and the
					// text is not added to the list. Otherwise it is appended as an outgoing row.
					// The input is cleared in both cases.
					if(isshowtip==1&&istip==1)
					{
						if(silence.getTips()!=null&&!"".equals(silence.getTips()))
						{
							tv_msg_tip.setText(silence.getTips());
							tv_msg_tip.setAnimation(new AlphaAnimation(0, 1));
							tv_msg_tip.setVisibility(View.VISIBLE);
							new Handler().postDelayed(new Runnable() {
								
								@Override
								public void run() {
									tv_msg_tip.setAnimation(new AlphaAnimation(1, 0));
									tv_msg_tip.setVisibility(View.GONE);
								}
							}, 3000);
						}
					}else
					{
						String time = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss").format(new Date());

						String msgcontent = et_msg_content.getText().toString();

						Map<String, String> map = new HashMap<String, String>();
						map.put("time", time); // time

						map.put("msgcontent", msgcontent); // msgcontent
						map.put("name", username);
						map.put("type", "");
						map.put("sendid", userid);

						lists.add(map);
				
						adapter.notifyDataSetChanged();
						lv_msg.onRefreshComplete();
					}
					et_msg_content.setText("");
					
					
				}
			}
	}

	/**
	 * A null bitmap from loadBitmap shows the rounded default house image, while the callback sets
	 * whatever bitmap it is later handed. Errors while loading the image are only printed, and the
	 * text fields are still filled.
	 */
	private void setdate() {
		try {
			MyLog.i("lupic", "图片路径："+lupic);
			Bitmap b = ImageUtil.getRoundedCornerBitmap( asyncBitmapLoader.loadBitmap(iv_msg_lupic, lupic,
						new AsyncBitmapLoader.ImageCallBack() {

							@Override
							public void imageLoad(ImageView v,
									Bitmap bitmap) {
								v.setImageBitmap(bitmap);
							}
						}), 10);
			if (b == null) {
				Bitmap b1 = BitmapFactory.decodeResource(getResources(), R.drawable.default_hourse_img);
				iv_msg_lupic.setImageBitmap(ImageUtil.getRoundedCornerBitmap(b1, 10));
			}else
			{
				iv_msg_lupic.setImageBitmap(b);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		tv_ludescription.setText(luname);
		tv_luaddres.setText(luaddr);
		// The price line is the dayprice string, then luprice, then the everynight string. For
		// resfrom 0, luprice is a float's text such as 120.0.
		tv_luprice.setText(getResources().getString(R.string.dayprice)
				+ luprice + getResources().getString(R.string.everynight));

	}

	@Override
	public void searchFail(SearchTask task) {
		// Only the history task is handled: the refresh spinner stops, and a non-empty error
		// message is shown as a toast.
		if(task.equals(msgDetailTask))//如果主任务失败
		{
			lv_msg.onRefreshComplete();
			if(task.getErrorMessage()!=null&&!"".equals(task.getErrorMessage()))
			{
				Globle.showToast(this, task.getErrorMessage());
			}else if(task.equals(silenceTask)&&task.getErrorMessage()!=null&&!"".equals(task.getErrorMessage()))
			{
				Globle.showToast(this, task.getErrorMessage());
			}
		}
		
	}
	/**
	 * Holds the last accepted broadcast. receiveHandler and the read-receipt branch of searchBack
	 * read it later, so a newer broadcast replaces what they see.
	 */
	private ChatInfo chatvalue;
//接收到消息
	private Handler receiveHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			// what 1 refreshes the list; what 2 shows the received contents in a top banner for
			// five seconds.
			if (msg.what == 1) {
				adapter.notifyDataSetChanged();
				lv_msg.onRefreshComplete();
			}else if(msg.what == 2)
			{
				msg_tv_other_msg.setText(chatvalue.getContents());
				msg_tv_other_msg.setVisibility(View.VISIBLE);
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						msg_tv_other_msg.setVisibility(View.GONE);
					}
				}, 5000);
			}
		}
		
	};
	
	

	private class ChatRece extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only messages with the same listing objid and from the current partner p_to are
			// appended and acknowledged; all others are dropped silently.
			if ("action_im_chat".equals(action)) {
				chatvalue = (ChatInfo) intent
						.getSerializableExtra("chat");
				if (chatvalue == null) {
					return;
				}
				MyLog.i("MsgDetailActivity is send msg", ""
						+ chatvalue.toString());

			
					SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    
					String accepttime = sDateFormat.format(new java.util.Date());
					MyLog.i("MsgDetailActivity", "接收时间："+accepttime);
					Map<String, String> m = new HashMap<String, String>();
					m.put("time", accepttime);  //time
					m.put("msgcontent", chatvalue.getContents());  //msgcontent
					// The row's name is the sender's XMPP from value and sendid is its p_from, so
					// the adapter draws the row as incoming unless p_from equals the own userid.
					m.put("name", chatvalue.getFrom());
					m.put("sendid", chatvalue.getP_from());

					m.put("type", "");
					//防止chatvalue内容为空
					if(objid!=null&&chatvalue!=null&&objid.equals(chatvalue.getObjid())&&chatvalue.getP_from().equals(p_to))
					{
						if(lists!=null)
						{
						lists.add(m);
						adapter.notifyDataSetChanged();
						}
						
						receiveHandler.sendEmptyMessage(1);
						updatemsg();
					}
				
			}
		}

	};
	
	/**
	 * Starts the read-receipt task without a dialog; the work happens in the upmsgTask branch of
	 * searchBack.
	 */
	private void updatemsg() {
		upmsgTask = new SearchTask(this, this,false);
		isshowdialog = false;
		upmsgTask.execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Marks the user online and the message tab active in shared preferences each time the
		// screen returns.
		ShareData.setBool(this, "isonline", true);
		System.out.println("kkk"+ShareData.getBool(this, "isonline"));
		ShareData.setString(this, "activeindex", "msg");
		// The clipboard is read only for logging and then emptied on every resume.
		CharSequence cs  = manager.getText();
		MyLog.i("cs", cs+"fff");
		manager.setText("");
		// luname is reloaded from the launch intent each resume, replacing any value set from
		// TalkDetail.
		luname = intent.getStringExtra("luname");
		MyLog.i("url", "url=" + luname);
	}

	@Override
	protected void onPause() {
		// Progress dialogs are closed only when the last started task was the initial load, since
		// isshowdialog tracks the most recent assignment.
		if (msgDetailTask != null && isshowdialog) {
			msgDetailTask.closeProgressDialog();
		}
		if (upmsgTask != null && isshowdialog) {
			upmsgTask.closeProgressDialog();
		}
		super.onPause();
		MobclickAgent.onPause(this);
	}


	@Override
	protected void onStop() {
		super.onStop();

		
	}

	@Override
	protected void onDestroy() {
		// Reports the row count to analytics, which includes date-separator rows as well as
		// messages.
		HashMap<String,String> notices = new HashMap<String, String>();
		notices .put("type","message");
		notices.put("quantity", "" + lists.size());
		MobclickAgent.onEvent(this, "nmcount", notices);
		unregisterReceiver(chatRece);
		unregisterReceiver(imloginReceiver);
		super.onDestroy();
		
	}
	private class LoginStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any login-state broadcast is treated as a login from another location: show a toast,
			// pop every tracked activity, then finish this one.
			if (intent.getAction().equals("action_im_loginstate")) {
				
				Globle.showToast(MsgDetailActivity.this, "当前账户已在其它地点登陆");
				
				
				ActivityManagerUtils.getScreenManager().popAllActivity();
				
				finish();
			}

		}

	}
	
}
