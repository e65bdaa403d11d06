/*
 * Shows the user's conversations as one list under three header rows (today, yesterday and
 * earlier), loaded from the server page by page. A load starts in onResume when isRefresh is set,
 * from the scroll listener at the end of the list, and on an action_im_chat broadcast. Each load
 * passes this activity to a SearchTask as its callback: searchBack fetches a page into currentTalk
 * and sorts every loaded talk into the day buckets, and searchSuccessful rebuilds totalTalk with
 * the headers for the adapter. The finish flag is false while a load runs, which blocks further
 * loads and the opening of a talk. Because searchBack re-sorts all of currentTalk, every place
 * that starts a load clears the buckets first.
 */
package com.cyneno.shortrent.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import com.cyneno.utils.ImageLoader;
import com.cyneno.utils.SearchBGAsyncInterface;
import com.cyneno.utils.SearchTask;

import java.io.IOException;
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

public class TabMessage extends Activity implements SearchBGAsyncInterface {
	/**
	 * Rows the adapter shows: each header record followed by the talks in its bucket; rebuilt only
	 * in searchSuccessful.
	 */
	private List<TalkRecorder> totalTalk;
	private List<TalkRecorder> todayTalk;
	private List<TalkRecorder> yesterdayTalk;
	private List<TalkRecorder> earlierTalk;
	/**
	 * The header records; the adapter tells header rows from talk rows by membership in this list.
	 */
	private List<TalkRecorder> groupkey;
	private List<TalkRecorder> alldate;
	/**
	 * Every talk loaded since the last reset, across all pages; its size becomes the offset of the
	 * next page.
	 */
	private List<TalkRecorder> currentTalk;
	private AsyncBitmapLoader asyncBitmapLoader;
	private ListView lv_talkrecorder;
	private TalkRecorderAdapter adapter;
	private SearchTask searchTalk;
	private View footer;

	private LayoutInflater mInflater;
	private int userid;
	private TalkRecorder talkRecorder;
	private MainTabActivity mparent;
	private TalkRecorder ttalk;
	/**
	 * Counts onCreate calls in this process and is printed to standard output.
	 */
	public static int ia = 0;
	private TalkRecorder ytalk;
	private TalkRecorder etalk;
	private int offset = 0;
	private JsonResult searchTalkResult;
	/**
	 * The last page returned by the server; when it is empty or cleared, scroll paging stops.
	 */
	private List<TalkRecorder> talkRecorders;
	private ImageLoader mImageLoader;
	private BroadcastReceiver chatRece;
	private boolean finish = true;
	/**
	 * True once a load has succeeded since the last reset. The scroll listener pages only then, so
	 * scroll events fired while the list first lays out start no load.
	 */
	private boolean isfirst;
	private boolean flag = true;
	/**
	 * Records whether the running task was started with the progress dialog flag, so onPause knows
	 * whether to close a dialog.
	 */
	private boolean isshowdialog;
	/**
	 * Starts true so the first onResume loads the list; after that it is set only by opening a
	 * talk that has unread messages.
	 */
	private boolean isRefresh = true;

	/**
	 * Asks the hosting tab activity to drop the TabStates screen and show TabOrder in its body.
	 */
	public void goBack() {
		mparent.removeStartedActivity(TabStates.class);
		mparent.updateBodyView(TabOrder.class, new Intent(this, TabOrder.class));

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_message);
		ia++;
		System.out.println("ia is " + ia);
		ActivityManagerUtils.getScreenManager().pushActivity(this);
		mImageLoader = ImageLoader.getInstance(this);
		ShareData.setString(this, "activeindex", "msg");
		// The activity must be hosted by MainTabActivity, otherwise this cast throws
		// ClassCastException.
		mparent = (MainTabActivity) getParent();
		isfirst = false;
		lv_talkrecorder = (ListView) this.findViewById(R.id.lv_msg_list);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Footer shown under the list while the next page loads.
		footer = mInflater.inflate(R.layout.footer, null);
		initdata();
		lv_talkrecorder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The size check keeps a tap on the footer row, whose position equals
				// totalTalk.size(), away from getItem. Header rows never reach here because
				// isEnabled returns false for them.
				if (position < totalTalk.size() && totalTalk.size() > 0) {
					talkRecorder = (TalkRecorder) adapter.getItem(position);
					Intent intent = new Intent(TabMessage.this,
							MsgDetailActivity.class);
					intent.putExtra("resfrom", 1);
					intent.putExtra("userid", userid + "");
					intent.putExtra("imtalkid", talkRecorder.getImtalkid() + "");
					// While a load runs, the detail screen is not opened, but the refresh decision
					// below is still made.
					if (finish) {
						startActivity(intent);
					}
					offset = 0;
					// A talk with unread messages is reloaded on return so its count updates. A
					// non-numeric count makes Integer.valueOf throw.
					String cnt = talkRecorder.getUnreadmsgcnt();
					if (cnt != null && !"null".equals(cnt)
							&& Integer.valueOf(cnt) > 0) {
						isRefresh = true;
					} else {
						isRefresh = false;
					}

				}

			}
		});
		chatRece = new ChatRece();
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_im_chat");
		// Registered here and unregistered in onDestroy.
		registerReceiver(chatRece, filter);


		ShareData.setfunCount(this, "msgCount", 0);

		clearNotices();
	}

	/**
	 * Each key in the msgid preferences is a notification id stored as text. Each key is parsed
	 * and its notification cancelled, then the whole store is emptied. A key that is not an
	 * integer makes parseInt throw before clear runs.
	 */
	private void clearNotices() {
		SharedPreferences sp = getSharedPreferences("msgid",
				Context.MODE_PRIVATE);
		Map<String, ?> storedIds = sp.getAll();
		List<String> notificationIds = new ArrayList<String>(
				storedIds.keySet());
		NotificationManager nm = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		for (String notificationId : notificationIds) {
			nm.cancel(Integer.parseInt(notificationId));
		}

		// Clear shareData
		sp.edit().clear().commit();
	}

	private static Boolean isExit = false;
	private static Boolean hasTask = false;
	Timer tExit = new Timer();
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			isExit = false;
			hasTask = true;
		}
	};

	/**
	 * Creates the lists once; later loads clear them instead of replacing them, so the adapter
	 * keeps reading the same objects.
	 */
	private void initdata() {
		userid = ShareData.getInt(this, "userid");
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
		MobclickAgent.onResume(this);
		ShareData.setString(TabMessage.this, "activeindex", "msg");

		// Reloads only when a reload was requested. If a load is still running, no new one starts,
		// yet a new adapter is still attached.
		if (isRefresh) {
			if (finish) {
				offset = 0;
				currentTalk.clear();
				totalTalk.clear();
				todayTalk.clear();
				yesterdayTalk.clear();
				earlierTalk.clear();
				groupkey.clear();

				// The third argument is true here and false for paging and broadcasts;
				// isshowdialog records which was used, for onPause.
				searchTalk = new SearchTask(this, TabMessage.this, true);
				isshowdialog = true;
				searchTalk.execute();
				isRefresh = false;
			}
			isfirst = false;
			adapter = new TalkRecorderAdapter();
			// Adding the footer before setAdapter makes the ListView wrap the adapter, so the
			// footer can be added again during paging. Older Android versions reject addFooterView
			// after setAdapter.
			lv_talkrecorder.addFooterView(footer);
			lv_talkrecorder.setAdapter(adapter);
			lv_talkrecorder.removeFooterView(footer);
			lv_talkrecorder.setOnScrollListener(new MyOnScallListener());
		}
		super.onResume();
	}

	@Override
	public void onPreExecute(SearchTask task) {

	}

	@Override
	public boolean searchBack(SearchTask task) {
		boolean flag = false;
		try {
			finish = false;
			// Requests one page of at most 10 records starting at offset. finish stays false until
			// searchSuccessful or searchFail, which blocks item clicks from opening the detail
			// screen and blocks any new load.
			String s = SeverManage.searchTalkRecorder(userid, offset, 10);
			JsonResult jsonResult = JsonResultResolve.getRequestResult(s);
			task.setErrorMessage(jsonResult.getErrMessage());
			if (jsonResult.isSuccessful()) {
				talkRecorders = JsonResultResolve.getAllTalkRecorder(s);
				// The page is appended to earlier pages and the buckets are refilled from all of
				// them, so a talk from page one still has a bucket after page two loads.
				currentTalk.addAll(talkRecorders);
				separateTalk(currentTalk);
				flag = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// True only when the server reported success and the page was parsed. Any exception is
		// printed and leaves it false.
		return flag;

	}

	/**
	 * Rebuilds the three buckets from every record passed in, so callers must clear the buckets
	 * first or records are counted twice. A record without a last message time goes into the
	 * earlier bucket.
	 */
	private void separateTalk(List<TalkRecorder> talkRecorders) {
		for (TalkRecorder talkRecorder : talkRecorders) {
			String talktime = talkRecorder.getLastimmsgtime();
			if (talktime == null) {
				earlierTalk.add(talkRecorder);
				continue;
			}
			// Today and yesterday are recomputed for each record as "yyyy-MM-dd " strings,
			// trailing space included, so they compare equal to the record's date formatted with
			// the same pattern.
			Calendar yescal = Calendar.getInstance();
			yescal.add(Calendar.DATE, -1);
			String yesterday = new SimpleDateFormat("yyyy-MM-dd ")
					.format(yescal.getTime());

			Calendar tocal = Calendar.getInstance();
			tocal.add(Calendar.DATE, 0);
			String today = new SimpleDateFormat("yyyy-MM-dd ").format(tocal
					.getTime());

			String talkrecordertime = null;
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd hh:mm:ss");
			try {
				Date date = format.parse(talktime);
				talkrecordertime = new SimpleDateFormat("yyyy-MM-dd ")
						.format(date);

			} catch (ParseException e) {
				e.printStackTrace();
			}
			// If parsing failed, talkrecordertime is null, matches neither day, and the record
			// goes into the earlier bucket. A time stamped on the day before today formats to the
			// same string as yescal and lands in yesterday.
			if (today.equals(talkrecordertime)) {
				todayTalk.add(talkRecorder);
			} else if (yesterday.equals(talkrecordertime)) {
				yesterdayTalk.add(talkRecorder);
			} else {
				earlierTalk.add(talkRecorder);
			}

		}
	}

	/**
	 * Adapter over totalTalk; rows whose record is in groupkey are drawn as disabled section
	 * headers.
	 */
	private class TalkRecorderAdapter extends BaseAdapter {
		private  AsyncImageLoader asyncImageLoader;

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

		@Override
		public boolean isEnabled(int position) {
			if (groupkey.contains(getItem(position))) {
				return false;
			} else {
				return super.isEnabled(position);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is never reused; each call inflates a fresh row from either the header
			// layout or the talk layout.
			LayoutInflater lf = LayoutInflater.from(TabMessage.this);
			View v;
			if (groupkey.contains(getItem(position))) {
				// Group header; hidden when its group is empty
				v = lf.inflate(R.layout.msgmanager_item_tag, null);
				v.setVisibility(View.VISIBLE);
				if (ttalk.equals(getItem(position))) {
					if (todayTalk.size() <= 0) {
						v.setVisibility(View.GONE);
					}
				} else if (ytalk.equals(getItem(position))) {
					if (yesterdayTalk.size() <= 0) {
						v.setVisibility(View.GONE);
					}
				} else if (etalk.equals(getItem(position))) {
					if (earlierTalk.size() <= 0) {
						v.setVisibility(View.GONE);
					}
				}
			} else {
				v = lf.inflate(R.layout.msgmanager_item, null);
			}
			TextView tv_tenantname = (TextView) v
					.findViewById(R.id.tv_tenantname);
			TextView tv_lastimmsgtime = (TextView) v
					.findViewById(R.id.tv_lastimmsgtime);
			TextView tv_lastimmsg = (TextView) v.findViewById(R.id.tv_lastimmsg);
			TextView tv_unreadmsgcnt = (TextView) v
					.findViewById(R.id.tv_unreadmsgcnt);
			ImageView iv_tenantpic = (ImageView) v

			.findViewById(R.id.iv_msg_tenantpic);

			// Writes the shared talkRecorder field; the click handler sets it again before reading
			// it.
			talkRecorder = totalTalk.get(position);

			if (groupkey.contains(getItem(position))) {
				// A header row shows only the getLastimmsg text of its header record.
				tv_lastimmsg.setText(talkRecorder.getLastimmsg());
			} else {

					try {
						mImageLoader.addTask(
								talkRecorder.getSenderheadimgurl(), iv_tenantpic,
								true, 10, R.drawable.default_fri_img);
					} catch (Exception e) {
						e.printStackTrace();
					}

				tv_tenantname.setText(talkRecorder.getImtalkname() + ":");

				String time = talkRecorder.getLastimmsgtime();

				// Only the clock time is shown, with no date. An empty or unparsable time leaves
				// the view as inflated.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				if (time != null && !"".equals(time)) {
					try {
						Date date = df.parse(time);
						tv_lastimmsgtime.setText(new SimpleDateFormat("HH:mm")
								.format(date));
					} catch (ParseException e1) {
						e1.printStackTrace();
					}
				}

				tv_lastimmsg.setText(talkRecorder.getLastimmsg());
				String msgcnt = talkRecorder.getUnreadmsgcnt();
				// The badge shows only for a positive count. Null or the text "null" hides it, and
				// non-numeric text makes parseInt throw.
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

	@Override
	public void searchSuccessful(SearchTask task) {
		// Fresh header records are made on every successful load and appended to groupkey.
		ttalk = new TalkRecorder(getResources().getString(R.string.today));
		ytalk = new TalkRecorder(getResources().getString(R.string.yesterday));
		etalk = new TalkRecorder(getResources().getString(R.string.earlier));
		groupkey.add(ttalk);
		groupkey.add(ytalk);
		groupkey.add(etalk);
		// For example, 2 talks today, none yesterday and 3 earlier give 8 rows: header, 2 talks,
		// header (hidden by getView), header, 3 talks.
		totalTalk.clear();
		totalTalk.add(ttalk);
		totalTalk.addAll(todayTalk);
		totalTalk.add(ytalk);
		totalTalk.addAll(yesterdayTalk);
		totalTalk.add(etalk);
		totalTalk.addAll(earlierTalk);
		finish = true;
		// Lets the scroll listener request the next page.
		isfirst = true;
		if (lv_talkrecorder.getFooterViewsCount() > 0) {
			lv_talkrecorder.removeFooterView(footer);
		}
		// totalTalk changed, if only by its three headers
		adapter.notifyDataSetChanged();
		flag = false;
	}

	@Override
	public void searchFail(SearchTask task) {
		// Taps, reloads and paging may go on.
		finish = true;
		if (task.getErrorMessage() != null
				&& !"".equals(task.getErrorMessage())) {
			Globle.showToast(this, task.getErrorMessage());
		}
		lv_talkrecorder.removeFooterView(footer);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Only a task started with the dialog flag has a dialog to close.
		if (searchTalk != null && isshowdialog) {
			searchTalk.closeProgressDialog();
		}
		HashMap<String, String> notices = new HashMap<String, String>();
		notices.put("type", "message");
		// Once a load has succeeded, the reported quantity includes the three header rows.
		notices.put("quantity", "" + totalTalk.size());
		MobclickAgent.onEvent(this, "nmcount", notices);
		offset = 0;
	}

	private final class MyOnScallListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Image loading is locked while the list is touched or flung and unlocked once it
			// comes to rest.
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				mImageLoader.lock();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				mImageLoader.unlock();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				mImageLoader.lock();
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Load the next page once the end of the list is reached
			int talkCount = firstVisibleItem + visibleItemCount;
			// Pages only when a load has succeeded since the last reset, the last row is visible,
			// no load is running and the last page was not empty. totalItemCount includes the
			// footer while it is attached.
			if (talkRecorders != null && isfirst && talkCount == totalItemCount
					&& finish && talkRecorders.size() > 0) {
				// Clearing the last page means a failed request leaves it empty, so paging stops
				// until a full reload. An empty next page ends paging the same way.
				talkRecorders.clear();
				lv_talkrecorder.addFooterView(footer);
				// The next request skips the talks loaded so far, headers not counted: after 10
				// talks it starts at offset 10.
				offset = currentTalk.size();
				// searchBack refills these from the whole of currentTalk, so they must start
				// empty.
				todayTalk.clear();
				yesterdayTalk.clear();
				earlierTalk.clear();
				searchTalk = new SearchTask(TabMessage.this, TabMessage.this,
						false);
				isshowdialog = false;
				searchTalk.execute();
			}

		}

	}

	static class ViewHolder {
		TextView tv_tenantname;
		TextView tv_lastimmsgtime;
		TextView tv_lastimmsg;
		TextView tv_unreadmsgcnt;
		ImageView iv_tenantpic;
	}

	@Override
	protected void onDestroy() {
		// Cancelling discards any scheduled task and ends the timer's thread with the activity.
		if (tExit != null) {
			tExit.cancel();
			tExit = null;
		}
		
		unregisterReceiver(chatRece);
		super.onDestroy();
	}

	private class ChatRece extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A chat broadcast that arrives during a running load is ignored. Otherwise all lists
			// are reset, the list is redrawn empty, and the talks are reloaded without a dialog.
			if ("action_im_chat".equals(action)) {
				if (finish) {
					// Stops paging until the reload succeeds.
					isfirst = false;
					offset=0;
					currentTalk.clear();
					totalTalk.clear();
					todayTalk.clear();
					yesterdayTalk.clear();
					earlierTalk.clear();
					groupkey.clear();
					adapter.notifyDataSetChanged();
					searchTalk = new SearchTask(TabMessage.this,
							TabMessage.this, false);
					isshowdialog = false;
					searchTalk.execute();

				}
			}
		}
	}
}
