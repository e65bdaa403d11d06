/*
 * Shows the user's chat conversations in the message tab, grouped under Today, Yesterday and
 * Earlier headings, and loads them ten at a time. onCreate prepares the lists, registers a chat
 * broadcast receiver and starts a SearchTask. The task calls back into searchBack, which fetches a
 * page by userid and offset and sorts its records into three day buckets. searchSuccessful then
 * rebuilds totalTalk, which the adapter renders. The finish flag stops a new request from starting
 * while one is pending. A chat broadcast clears everything and reloads from offset 0, while
 * scrolling to the bottom fetches the next page.
 */
package com.cyneno.shortrent.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.cyneno.models.JsonResult;
import com.cyneno.models.TalkRecorder;
import com.cyneno.shortrent.R;
import com.cyneno.shortrent.service.JsonResultResolve;
import com.cyneno.shortrent.service.SeverManage;
import com.cyneno.shortrent.service.ShareData;
import com.cyneno.utils.ActivityManagerUtils;
import com.cyneno.utils.AsyncBitmapLoader;
import com.cyneno.utils.AsyncImageLoader;
import com.cyneno.utils.Globle;
import com.cyneno.utils.ImageUtil;
import com.cyneno.utils.SearchBGAsyncInterface;
import com.cyneno.utils.SearchTask;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 消息tab的一级Activity
 */
public class TabMessage1 extends Activity implements SearchBGAsyncInterface {


	private ListView lv_talkrecorder;

	private View footer;

	private LayoutInflater mInflater;

	private TalkRecorderAdapter adapter;

	private List<TalkRecorder> talkRecorders;

	private JsonResult searchTalkResult;

	private MainTabActivity mparent;

	private int userid;

	private SearchTask searchTalk;

	// 偏移量
	private int offset = 0;

	// 是否可以再次点击，防止多次点击
	private boolean finish = true;

	private BroadcastReceiver chatRece;

	private boolean isshowdialog;

	private boolean isfirst;

	private List<TalkRecorder> todayTalk, yesterdayTalk, earlierTalk, totalTalk,currentTalk,groupkey, alldate;

	private TalkRecorder talkRecorder, ttalk, ytalk, etalk;

	private AsyncBitmapLoader asyncBitmapLoader;

	private boolean flag = true;
	
	/**
	 * Static, so it counts onCreate calls across every instance of this activity in the process,
	 * and each create prints the running total.
	 */
	public static int ia = 0;

	/**
	 * Relies on mparent, which onCreate sets, to drop TabStates from the host's started activities
	 * and show TabOrder in the host's body.
	 */
	public void goBack() {
		mparent.removeStartedActivity(TabStates.class);
		mparent.updateBodyView(TabOrder.class, new Intent(this, TabOrder.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.tab_message);
		
		TabMessage1.ia ++;
		System.out.println("ia is " + TabMessage1.ia);

		ActivityManagerUtils.getScreenManager().pushActivity(TabMessage1.this);
		ShareData.setString(TabMessage1.this, "activeindex", "msg");// 标识当前为消息tab

		// The activity must be hosted inside a MainTabActivity; any other parent fails this cast
		// with ClassCastException.
		mparent = (MainTabActivity) this.getParent();
		isfirst = false;
		lv_talkrecorder = (ListView) findViewById(R.id.lv_msg_list);
		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		footer = mInflater.inflate(R.layout.footer, null);

		 initdata();

		lv_talkrecorder
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// Rejects taps beyond the data, such as the loading footer, whose position
						// equals totalTalk.size(); heading rows are already blocked by the
						// adapter's isEnabled.
						if (position < totalTalk.size() && totalTalk.size() > 0) // 判断位置在列表数据范围内
						{

							talkRecorder = (TalkRecorder) adapter.getItem(position);
							Intent intent = new Intent(TabMessage1.this,
									MsgDetailActivity.class);
							intent.putExtra("resfrom", 1);
							intent.putExtra("userid", String.valueOf(userid));
							intent.putExtra("imtalkid", String
									.valueOf(talkRecorder.getImtalkid()));
							// A tap made while a search is pending opens nothing.
							if (finish) {
								startActivity(intent);
							}
							;
							offset = 0;
						}
					}
				});

		
		// The receiver is unregistered in onDestroy, so the two calls must stay paired.
		chatRece = new ChatRece();
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_im_chat");
		registerReceiver(chatRece, filter);

			// 设置消息条数为0
			ShareData.setfunCount(this, "msgCount", 0);
			// 清空消息
			clearNotices();
			// 搜索数据
			if (finish) {
				// Only this first load shows a progress dialog (third argument true); isshowdialog
				// records that so onPause knows to close it.
				searchTalk = new SearchTask(TabMessage1.this,
						TabMessage1.this, true);
				isshowdialog = true;
				searchTalk.execute();
			}
			adapter = new TalkRecorderAdapter();
			// On Android versions before 4.4, a footer can only be added before setAdapter; adding
			// and removing one here lets onScroll add the footer again later.
			lv_talkrecorder.addFooterView(footer);
			lv_talkrecorder.setAdapter(adapter);
			lv_talkrecorder.removeFooterView(footer);
			lv_talkrecorder.setOnScrollListener(new MyOnScallListener());
	}

	/**
	 * 清空消息
	 */
	private void clearNotices() {

		// Each key in the "msgid" preferences is a notification id stored as text;
		// Integer.parseInt needs it numeric. Clearing the file afterwards stops the same ids from
		// being cancelled twice.
		SharedPreferences sp = this.getSharedPreferences("msgid", MODE_PRIVATE);

		Map<String, ?> storedIds = sp.getAll();

		List<String> notificationIds = new ArrayList<String>(storedIds
				.keySet());

		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		for (String notificationId : notificationIds) {

			nm.cancel(Integer.parseInt(notificationId));

			System.out.println("ooo2" + notificationId);

		}

		sp.edit().clear().commit();
	}

	/**
	 * Must run before the receiver, adapter or search touch these lists, since all of them start
	 * out null.
	 */
	private void initdata() {

		this.userid = ShareData.getInt(TabMessage1.this, "userid");

		totalTalk = new ArrayList<TalkRecorder>();

		todayTalk = new ArrayList<TalkRecorder>();

		yesterdayTalk = new ArrayList<TalkRecorder>();

		earlierTalk = new ArrayList<TalkRecorder>();

		groupkey = new ArrayList<TalkRecorder>();

		alldate = new ArrayList<TalkRecorder>();

		
		
		currentTalk = new ArrayList<TalkRecorder>();
		
		asyncBitmapLoader = new AsyncBitmapLoader();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		
		//友盟统计开始
		MobclickAgent.onResume(this);
		 
		ShareData.setString(TabMessage1.this, "activeindex", "msg");

		super.onResume();
	}

    //结束前处理程序
	@Override
	protected void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
		// The dialog is closed only when the current task was created with one.
		if(searchTalk !=null){
			if(isshowdialog)
	    		searchTalk.closeProgressDialog();
		}
		
		HashMap<String, String> map = new HashMap<String, String>();
		
		map.put("type", "message");//消息
		
		// Counts totalTalk, which includes the three heading rows after a successful load: five
		// records report 8.
		map.put("quantity", "" + totalTalk.size());//数量
		
		MobclickAgent.onEvent(this, "nmcount", map);
		
		
		offset=0;

    }


	@Override
	public void onPreExecute(SearchTask searchTask) {

	}

	/**
	 * Returns true only when the server reports success and parsing throws nothing. The error
	 * message is stored on the task first, so searchFail can show it.
	 */
	@Override
	public boolean searchBack(SearchTask searchTask) {

		boolean isSuccessful = false;
		// While false, this blocks item taps, broadcast reloads and paging. It goes back to true
		// in searchSuccessful or searchFail.
		finish = false;
		try {
			String result = SeverManage.searchTalkRecorder(userid,
							offset, 10);
			JsonResult jsonResult = JsonResultResolve
					.getRequestResult(result);
			searchTask.setErrorMessage(jsonResult.getErrMessage());
			if (jsonResult.isSuccessful()) {

				talkRecorders = JsonResultResolve
						.getAllTalkRecorder(result);
				// currentTalk keeps every record from every page, and its size becomes the paging
				// offset.
				currentTalk.addAll(talkRecorders);
				// The buckets are appended to and never cleared here, so pages accumulate; only
				// the chat broadcast empties them.
				separateTalk(talkRecorders);
				isSuccessful = true;

			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isSuccessful;
	}

	/**
	 * 按日期分离聊天记录
	 * 
	 * @param talkRecorders
	 */
	private void separateTalk(List<TalkRecorder> talkRecorders) {
		// Records are sorted by the date part of getLastimmsgtime; a record with no time goes
		// straight to earlierTalk.
		for (TalkRecorder talkRecorder : talkRecorders) {
			
			String talktime = talkRecorder.getLastimmsgtime();

			if(talktime == null) {
				earlierTalk.add(talkRecorder);
				continue;
			}
                                    
			Calendar yescal = Calendar.getInstance();// 获取当前日期
			yescal.add(Calendar.DATE, -1);
			// All three date formats end in the same trailing space, so the strings compare equal;
			// changing only one pattern breaks every match.
			SimpleDateFormat yesterdayformat = new SimpleDateFormat(
					"yyyy-MM-dd ");
			String yesterday = yesterdayformat.format(yescal.getTime());

			Calendar tocal = Calendar.getInstance();// 获取当前日期
			tocal.add(Calendar.DATE, 0);
			SimpleDateFormat todayformat = new SimpleDateFormat("yyyy-MM-dd ");
			String today = todayformat.format(tocal.getTime());

			// If parsing fails this stays null, matches neither day and the record lands in
			// earlierTalk.
			String talkrecordertime = null;

			try {
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
				Date date = df.parse(talktime);
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd ");
				talkrecordertime = format.format(date);

			} catch (ParseException e) {
				e.printStackTrace();
			}

			if (today.equals(talkrecordertime)) {

				todayTalk.add(talkRecorder);
			} else if (yesterday.equals(talkrecordertime)) {
				yesterdayTalk.add(talkRecorder);
			} else {
				earlierTalk.add(talkRecorder);
			}

		}

	}

	@Override
	public void searchSuccessful(SearchTask searchTask) {

		// Each heading is created once and kept in groupkey, because the adapter recognises
		// heading rows by membership in groupkey, so the same objects must be reused on every
		// rebuild.
		if (ttalk == null) {
			ttalk = new TalkRecorder(getResources().getString(R.string.today));
			groupkey.add(ttalk);
		}
		if (ytalk == null) {
			ytalk = new TalkRecorder(
					getResources().getString(R.string.yesterday));
			groupkey.add(ytalk);
		}
		if (etalk == null) {
			etalk = new TalkRecorder(
					getResources().getString(R.string.earlier));
			groupkey.add(etalk);
		}
		
		// Rebuilt from the buckets each time as heading, records, heading, records. With 2 today,
		// 0 yesterday and 3 earlier there are 8 rows, and the yesterday heading at index 3 is
		// hidden by getView.
		totalTalk.clear();

		totalTalk.add(ttalk);
		totalTalk.addAll(todayTalk);
		totalTalk.add(ytalk);
		totalTalk.addAll(yesterdayTalk);
		totalTalk.add(etalk);
		totalTalk.addAll(earlierTalk);
		
		finish = true;
		// isfirst enables paging in onScroll only after a successful load; the broadcast sets it
		// back to false until its reload succeeds.
		isfirst = true;
		if (lv_talkrecorder.getFooterViewsCount() > 0) {

			lv_talkrecorder.removeFooterView(footer);

		}

		// totalTalk changed, if only by its three headings
		adapter.notifyDataSetChanged();

			
			flag = false;
	}

	@Override
	public void searchFail(SearchTask searchTask) {
		// Reopens taps and paging; a toast appears only for a non-empty error message.
		finish = true;
		if (searchTask.getErrorMessage() != null
				&& !"".equals(searchTask.getErrorMessage())) {
			Globle.showToast(this, searchTask.getErrorMessage());
		}

		lv_talkrecorder.removeFooterView(footer);
	}

	Timer tExit = new Timer();

	TimerTask task = new TimerTask() {

		@Override
		public void run() {
			isExit = false;
			hasTask = true;
		}
	};

	@Override
	protected void onDestroy() {
		// Cancels the timer and unregisters the receiver registered in onCreate.
		if (tExit != null) {
			tExit.cancel();
			tExit = null;
		}
		unregisterReceiver(chatRece);
		 super.onDestroy();
	}

	
	private static Boolean isExit = false;
	private static Boolean hasTask = false;
    
	
	/**
	 * 即时聊天 广播接收类
	 */
	private class ChatRece extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Ignored while a search is pending. Otherwise every list is emptied and the list
			// shown empty, then a dialog-free reload starts from offset 0.
			if ("action_im_chat".equals(action) && finish) {
				isfirst = false;
				offset = 0;
				currentTalk.clear();
				totalTalk.clear();
				todayTalk.clear();
				yesterdayTalk.clear();
				earlierTalk.clear();
				adapter.notifyDataSetChanged();
			
				searchTalk = new SearchTask(TabMessage1.this, TabMessage1.this,
						false);
				
				isshowdialog = false;
				searchTalk.execute();

			}
		}

	}

	// 聊天记录列表adapter
	private class TalkRecorderAdapter extends BaseAdapter {

		private AsyncImageLoader asyncImageLoader;

		public TalkRecorderAdapter() {
			
			asyncImageLoader = new AsyncImageLoader();
			
		}

		@Override
		public int getCount() {
			return totalTalk.size();
		}

		@Override
		public Object getItem(int position) {
			return totalTalk.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Heading rows return false, so ListView does not deliver taps on them.
		 */
		@Override
		public boolean isEnabled(int position) {

			if (groupkey.contains(getItem(position))) // 当列标的项目名称不能被点击
			{
				return false;
			} else {
				return super.isEnabled(position);
			}

		}
		/**
		 * A fresh view is inflated on every call and convertView is ignored. A heading whose
		 * bucket is empty is hidden with GONE.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater lf = LayoutInflater.from(TabMessage1.this);
			View v;

			if (groupkey.contains(getItem(position))) // 当列标的项目名称时的 使用的项目列标布局
			{
				v = lf.inflate(R.layout.msgmanager_item_tag, null);
				v.setVisibility(View.VISIBLE);
				if (ttalk.equals(getItem(position))) {
					if (todayTalk.size() <= 0)
						v.setVisibility(View.GONE);
				} else if (ytalk.equals(getItem(position))) {
					if (yesterdayTalk.size() <= 0)
						v.setVisibility(View.GONE);
				} else {
					if (etalk.equals(getItem(position))) {
						if (earlierTalk.size() <= 0)
							v.setVisibility(View.GONE);
					}
				}

			} else { // 普通的列标布局
				v = lf.inflate(R.layout.msgmanager_item, null);

				 
			}
			final TextView tv_tenantname = (TextView) v .findViewById(R.id.tv_tenantname);
				final TextView tv_lastimmsgtime = (TextView) v.findViewById(R.id.tv_lastimmsgtime);
				 TextView tv_lastimmsg = (TextView) v.findViewById(R.id.tv_lastimmsg);
				 final TextView tv_unreadmsgcnt = (TextView) v.findViewById(R.id.tv_unreadmsgcnt);
				final ImageView iv_tenantpic = (ImageView)v.findViewById(R.id.iv_msg_tenantpic);

				
		
		
			 // Overwrites the shared talkRecorder field that onItemClick also sets, so it holds
			 // whichever row was drawn last.
			 talkRecorder = totalTalk.get(position);
			
			if(groupkey.contains(getItem(position))) {
				tv_lastimmsg.setText(talkRecorder.getLastimmsg());
			
			}
				else{	
					
			
			
		
			
			try {
			

				// A bitmap returned at once is drawn right away; otherwise the default picture is
				// drawn, and the callback draws whatever bitmap it is later given. Every picture
				// gets corner radius 10.
				Bitmap bitmap = asyncBitmapLoader.loadBitmap(iv_tenantpic,
				talkRecorder.getSenderheadimgurl(), new AsyncBitmapLoader.ImageCallBack() {
					@Override
					public void imageLoad(ImageView imageView, Bitmap bitmap)
					{
				      //设置图片圆角角度
						imageView.setImageBitmap(ImageUtil.getRoundedCornerBitmap(bitmap, 10.0F));
					}

				});
				if (bitmap == null) {
					
					 Bitmap b =  BitmapFactory.decodeResource(getResources(),
									R.drawable.default_fri_img);
					
					 //设置图片圆角角度
					iv_tenantpic.setImageBitmap(ImageUtil.getRoundedCornerBitmap(b, 10.0F));
				} else {
					//设置图片圆角角度
					iv_tenantpic.setImageBitmap(ImageUtil.getRoundedCornerBitmap(bitmap, 10.0F));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			tv_tenantname.setText(talkRecorder.getImtalkname() + ":");
			String time = talkRecorder.getLastimmsgtime();
			// Only the hour and minute are shown, since the heading already gives the day.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			if (time != null && !"".equals(time)) {

				try {

					Date date = df.parse(time);
					SimpleDateFormat format = new SimpleDateFormat("HH:mm");
					tv_lastimmsgtime.setText(format.format(date));

				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			
			tv_lastimmsg.setText(talkRecorder.getLastimmsg());
			String msgcnt = talkRecorder.getUnreadmsgcnt();
			// The count may arrive as null or the text "null", and Integer.parseInt needs anything
			// else to be numeric. A positive count shows the badge; zero or less hides it with
			// INVISIBLE, which keeps its layout space.
			if (msgcnt != null && !"null".equals(msgcnt)) {
				int cnt = Integer.parseInt(msgcnt);
				if (cnt > 0) {
					tv_unreadmsgcnt.setText(msgcnt);
					tv_unreadmsgcnt.setVisibility(View.VISIBLE);
				} else {
					tv_unreadmsgcnt.setVisibility(View.INVISIBLE);
				}

			} else {
				tv_unreadmsgcnt.setVisibility(View.INVISIBLE);
			}
			
		}

			return v;
		}

	}

	// listview滚动监听
	private final class MyOnScallListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// Equals totalItemCount once the last row is visible: first 3, visible 5, total 8
			// gives 8, which triggers a load.
			int lastItemIndex = firstVisibleItem + visibleItemCount;

			// 滚动到底部时加载下一页
			if (talkRecorders != null && isfirst
					&& lastItemIndex == totalItemCount) {

				// talkRecorders holds the last page. Clearing it blocks repeat triggers until the
				// next page refills it, and an empty page stops paging altogether.
				if (finish && talkRecorders.size() > 0) {
						talkRecorders.clear();
                        // The footer shows a loading row; searchSuccessful or searchFail removes
                        // it.
                        lv_talkrecorder.addFooterView(footer);
				
						// The next request skips the records loaded so far, headings not
						// counted: after 10 records it starts at offset 10.
						offset = currentTalk.size();
						searchTalk = new SearchTask(TabMessage1.this,
								TabMessage1.this, false);
						isshowdialog = false;
						searchTalk.execute();
				
				}

			}

		}

	}

	static class ViewHolder {
		TextView tv_tenantname;
		ImageView iv_tenantpic;
		TextView tv_lastimmsgtime;
		TextView tv_lastimmsg;
		TextView tv_unreadmsgcnt;
	
	}
}
