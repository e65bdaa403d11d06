/*
 * Shows a paged list of a landlord's orders in one business state, named in the intent, and lets
 * the user accept, reject, call or text each order's tenant. Every server call runs in a
 * SearchTask that calls back into searchBack, which picks the request by which task field it is,
 * and then into searchSuccessful or searchFail. A page load chains two tasks: refreshTask fetches
 * a page into orderDetails, and on success userstateTask fetches those tenants' states, after
 * which the page is appended to alldata and the adapter redraws. The shared finish flag lets only
 * one request run at a time.
 */
package com.cyneno.shortrent.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.cyneno.models.JsonResult;
import com.cyneno.models.OrderDetail;
import com.cyneno.models.UserState;
import com.cyneno.shortrent.R;
import com.cyneno.shortrent.service.JsonResultResolve;
import com.cyneno.shortrent.service.SeverManage;
import com.cyneno.utils.ActivityManagerUtils;
import com.cyneno.utils.AsyncBitmapLoader;
import com.cyneno.utils.AsyncImageLoader;
import com.cyneno.utils.Globle;
import com.cyneno.utils.ImageLoader;
import com.cyneno.utils.MyLog;
import com.cyneno.utils.SearchBGAsyncInterface;
import com.cyneno.utils.SearchTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 
 * 界面-订单详情，返回结果是待确认订单，确认订单，待入住订单，预定成功，取消订单，过期订单的时候查询
 * 
 * 
 */
public class OrderDetailActivity extends Activity implements View.OnClickListener,
		SearchBGAsyncInterface {
	/**
	 * Used here only to inflate the loading footer.
	 */
	private LayoutInflater mInflater;
	/**
	 * Intent extra keys read by getIntentData; the starting code must use the same names.
	 */
	private static String USERID = "userid";
	private static String FLOWTYPE = "flow";
	private static String BIZSTATEKEY = "bizstatekey";
	private static String BIZSTATENAME = "bizstatename";
	/**
	 * Every order shown so far, in page order, and the only list the adapter reads. It grows by
	 * one page per load, loses accepted or rejected orders, and the refresh button clears it.
	 */
	private List<OrderDetail> alldata;
	private Button btn_ordermanager;
	private Button btn_refresh;
	private OrderDetailAdapter adapter;
	private TextView tv_statename;
	/**
	 * Loading row added under the list while a further page is fetched, and removed when any task
	 * ends.
	 */
	private View footer;
	/**
	 * Holder of the row being bound, shared as a field; getView fills it and then passes it to
	 * setParams as a parameter.
	 */
	private ViewHolder holder;
	private int offset = 0;// 上一次点击时列表最后可见的数据的位置
	private MainTabActivity mparent;
	private SearchTask refreshTask;// 刷新任务
	private boolean finish = true;// 控制只有上一个任务完成，页面才进行下一个加载
	/**
	 * Holds only the latest page, not the whole list; onScroll reads its size to stop paging after
	 * an empty page.
	 */
	private List<OrderDetail> orderDetails;// 服务器端返回的原始数据
	private JsonResult orderDetailResult;
	private List<UserState> userstates;// 房客的用户状态
	/**
	 * userid, bizstatekey, flow and bizstatename come from the intent and are sent with every
	 * order query; bizstatekey also picks the row buttons and the no-data text, and flow picks the
	 * icon and the accept toast.
	 */
	private int userid;
	private String bizstatekey;
	private int flow;
	private String bizstatename;
	private SearchTask userstateTask;
	private ListView lv_orderlist;
	/**
	 * Order named by the last confirmed dialog; acceptRequest and rejectRequest send it, and
	 * searchSuccessful drops rows with this id.
	 */
	private String orderid;
	private SearchTask acceptTask;
	private SearchTask rejectTask;
	private RelativeLayout rl_nodata;
	private TextView tv_nodata;
	/**
	 * Stays false until the first load or an accept or reject succeeds; while it is false onScroll
	 * never pages, and an empty result shows the no-data panel.
	 */
	private boolean isfirst;// 第一次进入
	private ImageView iv_order_sd;
	/**
	 * Copied from the row being bound in getView just before setParams reads them.
	 */
	private boolean showconfirmbtn;// 是否显示确定按钮
	private boolean showrejectbtn;// 是否显示拒绝按钮
	/**
	 * Scratch reference reused by the tenant-state loop in getView.
	 */
	private UserState userstate;
	/**
	 * Set true before each task built with true as its third argument and false before the paging
	 * task, so onPause knows whether to close progress dialogs.
	 */
	private boolean isshowdialog;
	/**
	 * The scroll listener locks this loader while the list moves, and setParams queues each row's
	 * house picture on it.
	 */
	ImageLoader mImageLoader;

	/**
	 * initXML must run before getIntentData, which writes the state name into a view initXML
	 * finds, and before the flow check, which uses iv_order_sd.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_list);
		ActivityManagerUtils.getScreenManager().pushActivity(this);

		initXML();
		// Precondition: the activity is hosted by a MainTabActivity, which onClick later uses to
		// switch to the order tab.
		mparent = (MainTabActivity) getParent();
		mImageLoader = ImageLoader.getInstance(this);
		isfirst = false;
		getIntentData();
		// flow 1 swaps the header icon; any other flow keeps the layout's icon.
		if (flow == 1) {
			iv_order_sd.setBackgroundResource(R.drawable.su);
		}
		// First page, at offset 0.
		refreshTask = new SearchTask(this, this, true);
		isshowdialog=true;
		refreshTask.execute();

		adapter = new OrderDetailAdapter();
		// On older Android releases a footer can only be added before setAdapter; adding one and
		// then removing it lets onScroll add the footer later without the list starting on a
		// loading row.
		lv_orderlist.addFooterView(footer);
		lv_orderlist.setAdapter(adapter);
		lv_orderlist.removeFooterView(footer);
		// The listener loads further pages and pauses image loading during scrolls.
		lv_orderlist.setOnScrollListener(new MyOnScallListener());
	}

	

	/**
	 * Reports this page to the Umeng analytics session; onPause closes it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/***
	 * 初始化页面
	 */
	private void initXML() {
		btn_ordermanager = (Button) findViewById(R.id.ordermanager);
		btn_refresh = (Button) findViewById(R.id.refresh);
		tv_statename = (TextView) findViewById(R.id.orderanme);
		lv_orderlist = (ListView) findViewById(R.id.lv_order_list);
		iv_order_sd = (ImageView) findViewById(R.id.iv_order_sd);
		rl_nodata = (RelativeLayout) findViewById(R.id.rl_nodata);
		tv_nodata = (TextView) findViewById(R.id.tv_nodata);
		// Both header buttons send clicks to onClick, which tells them apart by id.
		btn_ordermanager.setOnClickListener(this);
		btn_refresh.setOnClickListener(this);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; the list gives it layout params when it is added.
		footer = mInflater.inflate(R.layout.footer, null);
		// Created here so the adapter, built later in onCreate, always has a list to count.
		alldata = new ArrayList<OrderDetail>();
	}

	/*****
	 * 获取intent中的数据
	 */
	private void getIntentData() {
		Intent intent = getIntent();
		// Missing int extras become 0 and missing strings become null; a null bizstatekey matches
		// none of the state checks, so rows get no action buttons.
		userid = intent.getIntExtra(USERID, 0);
		flow = intent.getIntExtra(FLOWTYPE, 0);
		bizstatekey = intent.getStringExtra(BIZSTATEKEY);
		bizstatename = intent.getStringExtra(BIZSTATENAME);
		tv_statename.setText(bizstatename);
	}

	/**
	 * Nothing has to be prepared before a task starts.
	 */
	@Override
	public void onPreExecute(SearchTask task) {
	}

	@Override
	public boolean searchBack(SearchTask task) {
		finish = false;
		// Dispatch is by task identity. A task matching none of the four fields, or a null field,
		// falls through to refreshOrder. finish is cleared here and set again once a result is
		// merged in searchSuccessful, or in searchFail; the refresh button, the dialogs and paging
		// all check it so requests do not overlap.
		return task.equals(refreshTask) ? refreshOrder(task)
				: task.equals(acceptTask) ? acceptRequest(task)
				: task.equals(rejectTask) ? rejectRequest(task)
						: task.equals(userstateTask) ? userstateRequest(task)
								: refreshOrder(task);
	}

	/*****
	 * 查询房客的用户状态
	 * 
	 * @param task
	 * @return
	 */
	private boolean userstateRequest(SearchTask task) {
		try {
			StringBuilder sb= new StringBuilder();
			// An empty page sends no request and returns true, so searchSuccessful can still show
			// the no-data panel; userstates keeps its old entries.
			if(orderDetails.size()>0){
				for (int i = 0; i < orderDetails.size(); i++) {
					OrderDetail od = orderDetails.get(i);
					String tenantid = od.getTenantid();
					sb.append(tenantid+",");
				}
				// Drops the trailing comma the loop leaves, so tenants 12 and 34 give "12,34".
				sb.deleteCharAt(sb.lastIndexOf(","));
				String userids = sb.toString();
				Log.i("orderdetailactivity userids",userids);
				// One request covers every tenant on the page.
				String s = SeverManage.searchUserState(userids);
				MyLog.i("loginresult string is :", s);

				// 保留前几页房客的状态(新的在后)，否则复用的行会沿用别的房客的在线状态
				List<UserState> states = JsonResultResolve.getUserStates(s);
				if (userstates != null) {
					states.addAll(0, userstates);
				}
				// Example: earlier states [A, B] and new states [C] give [A, B, C].
				userstates = states;

				if (task != null && orderDetailResult != null) {
					task.setErrorMessage(orderDetailResult.getErrMessage());
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure while building or parsing is only logged and returns true like the success
		// path, so the page is shown with the states already held.
		return true;
	}

	/****
	 * 刷新列表
	 * 
	 * @param task
	 * @return
	 */
	private boolean refreshOrder(SearchTask task) {
		boolean success = false;

		try {

			// offset is 0 for the first load and for refresh, and the count of rows visible when
			// paging.
			String s = SeverManage.searchOrderDetail(userid, flow, bizstatekey,
					offset, 10);
			MyLog.i("loginresult string is :", s);

			// Replaced on every reply that parses, before success is checked; userstateRequest and
			// onScroll read this latest page.
			orderDetails = JsonResultResolve.getOrderDetails(s);
			JsonResult jsonResult = JsonResultResolve.getRequestResult(s);
			task.setErrorMessage(jsonResult.getErrMessage());
			if (jsonResult.isSuccessful()) {
				success = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// False on any exception or any reply the server marks unsuccessful.
		return success;

	}

	/****
	 * 接受请求
	 * 
	 * @param task
	 * @return
	 */
	private boolean acceptRequest(SearchTask task) {

		try {

			// orderid was set by the confirmation dialog just before this task started.
			String s = SeverManage.acceptRequest(userid, orderid);
			MyLog.i("loginresult string is :", s);

			// A failed connection or a reply the server marks unsuccessful counts as failure, with
			// the server's message for searchFail.
			if ("服务器连接失败".equals(s)) {
				return false;
			} else {

				return handled(task, s);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Exceptions, including a JSONException from handled, end here as failure.
		return false;

	}

	/** 服务器的回复：成功才算处理了订单，否则记下它的错误信息 */
	private boolean handled(SearchTask task, String s) throws JSONException {
		// A JSONException from parsing passes to the caller, whose catch turns it into false.
		JsonResult jsonResult = JsonResultResolve.getRequestResult(s);
		task.setErrorMessage(jsonResult.getErrMessage());
		return jsonResult.isSuccessful();
	}

	/****
	 * 拒绝请求
	 * 
	 * @param task
	 * @return
	 */
	private boolean rejectRequest(SearchTask task) {

		try {
			// Same steps as acceptRequest, sending the reject call for the order in orderid.
			String s = SeverManage.rejectRequest(userid, orderid);
			MyLog.i("loginresult string is :", s);

			if ("服务器连接失败".equals(s)) {
				return false;
			} else {

				return handled(task, s);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;

	}

	@Override
	public void searchSuccessful(SearchTask task) {
		if (task.equals(refreshTask)) {
			// A successful page load goes on to the tenant-state request; alldata changes only
			// when that second task ends, so rows and their states appear together.
			userstateTask = new SearchTask(this, this, false);
			userstateTask.execute();
		} else if (task.equals(acceptTask)) {

			// Drops the accepted order's row locally instead of reloading the page.
			for (int i = 0; i < alldata.size(); i++) {
				OrderDetail od = alldata.get(i);
				if (od.getOrderid().equals(orderid)) {
					alldata.remove(od);
				}
			}
			// Frees the next request and removes the footer, as after a page load.
			finish = true;
			isfirst = true;
			if (lv_orderlist.getFooterViewsCount() > 0) {
				lv_orderlist.removeFooterView(footer);
			}
			adapter.notifyDataSetChanged();
			// flow 0 and flow 1 use different success texts; any other flow shows no toast.
			if (flow == 0) {
				Globle.showToast(this, getResources().getText(
						R.string.acceptordersuccess).toString());
			} else if (flow == 1) {
				Globle.showToast(this, getResources().getText(
						R.string.acceptsuordersuccess).toString());
			}
		} else if (task.equals(rejectTask)) {

			for (int i = 0; i < alldata.size(); i++) {
				OrderDetail od = alldata.get(i);
				if (od.getOrderid().equals(orderid)) {
					alldata.remove(od);
				}
			}

			finish = true;
			isfirst = true;
			if (lv_orderlist.getFooterViewsCount() > 0) {
				lv_orderlist.removeFooterView(footer);
			}
			adapter.notifyDataSetChanged();
			Globle.showToast(this, getResources().getText(
					R.string.rejectordersuccess).toString());
		} else if (task.equals(userstateTask)) {
			// The no-data panel shows only when the first load is empty; an empty later page just
			// stops paging. A bizstatekey with no case keeps the layout's text.
			if (orderDetails.size() == 0 && isfirst == false) {
				rl_nodata.setVisibility(View.VISIBLE);
				if ("wait".equals(bizstatekey)) {
					tv_nodata.setText("暂无待确认订单...");
				} else if ("confirm".equals(bizstatekey)) {
					tv_nodata.setText("暂无待付款订单...");
				} else if ("waitcheckin".equals(bizstatekey)) {
					tv_nodata.setText("暂无待入住订单...");
				} else if ("bizsuccess".equals(bizstatekey)) {
					tv_nodata.setText("暂无已完成订单...");
				} else if ("cancel".equals(bizstatekey)) {
					tv_nodata.setText("暂无已取消订单...");
				} else if ("timeout".equals(bizstatekey)) {
					tv_nodata.setText("暂无已过期订单...");
				} else if ("using".equals(bizstatekey)) {
					tv_nodata.setText("暂无入住中订单...");
				}
			} else {
				rl_nodata.setVisibility(View.GONE);
			}
			// The new page goes after the rows already shown, matching the offset it was requested
			// with.
			alldata.addAll(orderDetails);

			finish = true;
			isfirst = true;
			if (lv_orderlist.getFooterViewsCount() > 0) {
				lv_orderlist.removeFooterView(footer);
			}
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	public void searchFail(SearchTask task) {
		// The next refresh, page or answer may start, and the loading footer goes.
		finish = true;
		if (lv_orderlist.getFooterViewsCount() > 0) {
			lv_orderlist.removeFooterView(footer);
		}
		// Only a non-empty error message, taken from a server reply, is shown.
		if (task.getErrorMessage() != null && !"".equals(task.getErrorMessage())) {

			Globle.showToast(this, task.getErrorMessage());
		}
	}

	/**
	 * Handles the two header buttons.
	 */
	@Override
	public void onClick(View v) {
		/****
		 * 跳转到订单管理
		 */
		switch (v.getId()) {
		case R.id.ordermanager:
			Intent intent = new Intent(OrderDetailActivity.this,
					TabOrder.class);
			mparent.removeStartedActivity(getClass());// TabOrder重新启动
			mparent.updateBodyView(TabOrder.class, intent);
			break;
		case R.id.refresh:
			/***
			 * 上次请求已经返回的情况下才能点击刷新,不然会出现多次请求
			 */
			if (finish) {
				// 刷新从第一页重新取，已显示的行换成新取的；清空列表引起的滚动回调不再翻页
				finish = false;
				offset = 0;
				alldata.clear();
				adapter.notifyDataSetChanged();
				// A new task object each time, since searchBack and searchSuccessful match tasks
				// by identity.
				refreshTask = new SearchTask(this, this, true);
				isshowdialog=true;
				refreshTask.execute();
			}
			break;

		default:
			break;
		}
	}

	/*****
	 * 页面暂停时关闭任务的进度框
	 */
	@Override
	protected void onPause() {
		// When the last started task used a progress dialog, the dialog of each task started so
		// far is closed; the paging task clears isshowdialog, so none are closed after it.
		if (refreshTask != null&&isshowdialog) {
			refreshTask.closeProgressDialog();
		}
		if (rejectTask != null&&isshowdialog) {
			rejectTask.closeProgressDialog();
		}
		if (acceptTask != null&&isshowdialog) {
			acceptTask.closeProgressDialog();
		}
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Pauses image loading while the list moves and starts the next page when the last row comes
	 * into view.
	 */
	private final class MyOnScallListener implements AbsListView.OnScrollListener {
		private int pageCount = 5;
		private int pageSize = 20;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			MyLog.i("i", " scrollState " + scrollState);
			// Images load again once scrolling stops; touch scrolling and flinging both hold them.
			switch (scrollState) {
			case SCROLL_STATE_IDLE:
				mImageLoader.unlock();
				break;
			case SCROLL_STATE_TOUCH_SCROLL:
				mImageLoader.lock();
				break;
			case SCROLL_STATE_FLING:
				mImageLoader.lock();
				break;
			default:
				break;
			}

		}

		/**
		 * 
		 * 添加记录并重新加载listview数据
		 */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// count is one past the last visible position, so it equals totalItemCount exactly
			// when the last row is on screen.
			int count = firstVisibleItem + visibleItemCount;

			// orderDetails is null until the first reply is parsed, so nothing pages before then.
			if (orderDetails != null) {
				if (isfirst == true) {// 当第一次没有查询到数据，不让其加载更多
					if (count == totalItemCount && finish
							&& orderDetails.size() > 0) {

						lv_orderlist.addFooterView(footer);
						// Paging fires only when the last row is on screen, no task is running and
						// the last page was not empty. Example: 10 rows all visible from row 0
						// gives count 10, and the next page skips those 10 rows (offset 10).
						offset = count;
						// 后台任务开始前的滚动回调不再发请求
						finish = false;
						// Built with false as the third argument, unlike the first load and
						// refresh.
						refreshTask = new SearchTask(OrderDetailActivity.this,
								OrderDetailActivity.this, false);
						isshowdialog=false;
						refreshTask.execute();

					}
				}
			}
		}
	}

	/**
	 * Views of one order row, found once per inflated row and kept in its tag so recycled rows
	 * skip the lookups.
	 */
	static class ViewHolder {
		TextView tenant;
		Button contactTa;
		TextView ordernumber;
		TextView resource;
		ImageView houseimage;
		TextView roomname;
		TextView housingtime;
		TextView checkouttime;
		TextView totalprice;
		TextView roomcount;
		TextView earnest;
		TextView balance;
		Button refuse;
		Button accepted;
		Button refuse_comfirm;
		RelativeLayout ll4;
		RelativeLayout rl_order_item_bg;
	}

	/**
	 * Binds alldata to order rows and wires each row's buttons to the order drawn in it.
	 */
	private class OrderDetailAdapter extends BaseAdapter {
		private LayoutInflater lf = LayoutInflater
				.from(OrderDetailActivity.this);
		AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
		AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();

		public OrderDetailAdapter() {

		}

		@Override
		public int getCount() {
			return alldata.size();
		}

		@Override
		public Object getItem(int position) {
			return alldata.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = null;

			// A recycled row brings its holder in its tag; a new row is inflated and its views are
			// found once.
			if (convertView != null) {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			} else {
				view = lf.inflate(R.layout.order_detail, null);
				holder = new ViewHolder();
				holder.tenant = (TextView) view.findViewById(R.id.tenant);
				holder.contactTa = (Button) view.findViewById(R.id.contactTa);
				holder.ordernumber = (TextView) view
						.findViewById(R.id.ordernumber);
				holder.resource = (TextView) view.findViewById(R.id.resource);
				holder.houseimage = (ImageView) view
						.findViewById(R.id.houseimage);
				holder.roomname = (TextView) view.findViewById(R.id.roomname);
				holder.housingtime = (TextView) view
						.findViewById(R.id.housingtime);
				holder.checkouttime = (TextView) view
						.findViewById(R.id.checkouttime);
				holder.totalprice = (TextView) view
						.findViewById(R.id.totalprice);
				holder.roomcount = (TextView) view.findViewById(R.id.roomcount);
				holder.earnest = (TextView) view.findViewById(R.id.earnest);
				holder.balance = (TextView) view.findViewById(R.id.balance);
				holder.accepted = (Button) view.findViewById(R.id.accepted);
				holder.refuse = (Button) view.findViewById(R.id.refuse);
				holder.refuse_comfirm = (Button) view
						.findViewById(R.id.refuse_comfirm);
				holder.ll4 = (RelativeLayout) view.findViewById(R.id.ll4);
				holder.rl_order_item_bg = (RelativeLayout) view
						.findViewById(R.id.rl_order_item_bg);

				view.setTag(holder);
			}
			// The row flags go into fields before setParams, which reads the fields, not detail.
			final OrderDetail detail = alldata.get(position);
			showconfirmbtn = detail.isShowconfirmbtn();
			showrejectbtn = detail.isShowrejectbtn();
			MyLog.i("i", detail.getCheckinday());
			MyLog.i("showconfirmbtn", detail.isShowconfirmbtn()+"");
			MyLog.i("showrejectbtn", detail.isShowrejectbtn()+"");
			// setParams starts from hidden buttons, so a recycled view shows only this order's.
			setParams(holder, detail);
			// 没有该房客的状态时用默认背景，不沿用复用行的背景
			holder.contactTa.setBackgroundResource(R.drawable.order_contacttabtn);
			// Every entry is checked and the last match wins; since newer states are appended, a
			// tenant's newest state decides.
			if(userstates!=null){
				for (int i = 0; i < userstates.size(); i++) {
					userstate = userstates.get(i);
					// The contact button uses the offline background when the tenant's state is
					// exactly "offline". Any other state, or no matching entry, uses the normal
					// background.
					if (detail.getTenantid().equals(userstate.getUserid())) {
						MyLog.i("userid", "用户id=" + userstate.getUserid());
						MyLog.i("userstate", "用户状态=" + userstate.getUserstate());
						if ("offline".equals(userstate.getUserstate())) {
							holder.contactTa
									.setBackgroundResource(R.drawable.shuadian);
						} else{
							holder.contactTa.setBackgroundResource(R.drawable.order_contacttabtn);
						}
					}
				}
			}
			// The listeners capture this row's detail, so each bind replaces them with listeners
			// for the order now shown.
			holder.contactTa.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(OrderDetailActivity.this,
							MsgDetailActivity.class);
					// resfrom 0, the landlord id as a string, and the tenant, conversation and
					// listing fields are passed to MsgDetailActivity.
					intent.putExtra("resfrom", 0);
					intent.putExtra("userid", String.valueOf(userid));
					intent.putExtra("tenantid", detail.getTenantid());
					intent.putExtra("imtalkid", detail.getImtalkid());
					intent.putExtra("luprice", detail.getLuprice());
					intent.putExtra("luaddr", detail.getLuaddr());
					intent.putExtra("tenantname", detail.getTenamename());
					intent.putExtra("luurl", detail.getLuurl());
					intent.putExtra("luname", detail.getLuname());
					intent.putExtra("lupic", detail.getLupic());
					intent.putExtra("luid", detail.getLuid());
					MyLog.i("tabmessage",
							String.valueOf(detail.getTenantid()));
					MyLog.i("orderdetailactiivity", "ii发送房客名称："
							+ detail.getTenamename());
					MyLog.i("orderdetailactiivity", "ii发送会话id："
							+ detail.getImtalkid());
					startActivity(intent);
				}
			});

			holder.accepted.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// In the wait state the button accepts after confirmation; in waitcheckin,
					// bizsuccess and using it places a call; in other states setParams keeps it
					// hidden.
					if ("wait".equals(bizstatekey)) {// 确定
							new AlertDialog.Builder(
									OrderDetailActivity.this)
									.setTitle(
											getResources().getString(R.string.ok))
									.setMessage(
											getResources().getString(R.string.isacceptorder))
									.setPositiveButton(
											getResources().getString(R.string.yes),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// A confirmed tap while another request runs starts
													// nothing, so the user must confirm again later.
													orderid = detail
															.getOrderid();
													if (finish) {
														acceptTask = new SearchTask(
																OrderDetailActivity.this,
																OrderDetailActivity.this,
																true);
														isshowdialog=true;
														acceptTask.execute();
													}
												}

											})
									.setNegativeButton(
											getResources().getString(R.string.no),
											null).show();
						
					} else if ("waitcheckin".equals(bizstatekey)
							|| "bizsuccess".equals(bizstatekey) || "using".equals(bizstatekey)) {
						// 需要 CALL_PHONE 权限
						Intent intent = new Intent(Intent.ACTION_CALL,
								Uri.parse("tel:" + detail.getTenamemobile()));
						startActivity(intent);

					}

				}
			});

			holder.refuse.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Mirrors the accepted button: rejects after confirmation in wait, and opens
					// an SMS draft to the tenant in the three later states.
					if ("wait".equals(bizstatekey)) {// 拒绝
							new AlertDialog.Builder(
									OrderDetailActivity.this)
									.setTitle(
											getResources().getString(R.string.ok))
									.setMessage(
											getResources().getString(R.string.isrejectorder))
									.setPositiveButton(
											getResources().getString(R.string.yes),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													orderid = detail
															.getOrderid();
													if (finish) {
														rejectTask = new SearchTask(
																OrderDetailActivity.this,
																OrderDetailActivity.this,
																true);
														isshowdialog=true;
														rejectTask.execute();
													}
												}
											})
									.setNegativeButton(
											getResources().getString(R.string.no),
											null).show();
							
					} else if ("waitcheckin".equals(bizstatekey)
							|| "bizsuccess".equals(bizstatekey) || "using".equals(bizstatekey)) {
						Uri smsToUri = Uri
								.parse("smsto:"
										+ detail.getTenamemobile());
						Intent mIntent = new Intent(
								android.content.Intent.ACTION_SENDTO,
								smsToUri);
						// An empty body leaves the draft for the user to write.
						mIntent.putExtra("sms_body", "");
						startActivity(mIntent);

					}

				}
			});
			// Shown only in the confirm state, where it rejects the order through the same
			// confirmation as refuse.
			holder.refuse_comfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(
							OrderDetailActivity.this)
							.setTitle(
									getResources().getString(R.string.ok))
							.setMessage(
									getResources().getString(R.string.isrejectorder))
							.setPositiveButton(
									getResources().getString(R.string.yes),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											orderid = detail
													.getOrderid();
											if (finish) {
												rejectTask = new SearchTask(
														OrderDetailActivity.this,
														OrderDetailActivity.this,
														true);
												isshowdialog=true;
												rejectTask.execute();
											}
										}

									})
							.setNegativeButton(
									getResources().getString(R.string.no), null)
							.show();
				}
			});
			return view;
		}

		/***
		 * 设置参数
		 * 
		 * @param holder
		 * @param detail
		 */
		private void setParams(ViewHolder holder, OrderDetail detail) {
			holder.accepted.setVisibility(View.GONE);
			holder.refuse.setVisibility(View.GONE);
			holder.refuse_comfirm.setVisibility(View.GONE);
			//showconfirmbtn为true，且bizstatekey为待确认的订单
			if (showconfirmbtn&&"wait".equals(bizstatekey)) {
				holder.accepted.setText(getResources().getString(R.string.accepted));
				holder.accepted.setVisibility(View.VISIBLE);
				MyLog.i("showconfirmbtn1111",showconfirmbtn+"");
			} 
			if (showrejectbtn&&"wait".equals(bizstatekey)) {
				MyLog.i("showrejectbtn1111", showrejectbtn+"");
				holder.refuse.setText(getResources().getString(R.string.refuse));
				holder.refuse.setVisibility(View.VISIBLE);
				
			} 
			// These three states turn accepted and refuse into call and SMS buttons, shown
			// whatever the row flags say.
			if ("waitcheckin".equals(bizstatekey)||"bizsuccess".equals(bizstatekey)||"using".equals(bizstatekey)) {
				holder.accepted.setText(getResources().getString(R.string.phonecall));
				holder.refuse.setText(getResources().getString(R.string.smscontact));
				holder.accepted.setBackgroundResource(R.drawable.callbtn);
				holder.refuse.setVisibility(View.VISIBLE);
				holder.accepted.setVisibility(View.VISIBLE);

			}
			if (showrejectbtn&&"confirm".equals(bizstatekey)) {
				holder.refuse_comfirm.setText(getResources().getString(R.string.refuse));
				holder.refuse_comfirm.setVisibility(View.VISIBLE);
			} 
			// cancel and timeout rows get the framed background.
			if ("cancel".equals(bizstatekey) || "timeout".equals(bizstatekey)) {
				holder.rl_order_item_bg
						.setBackgroundResource(R.drawable.order_item_bg_kuang);
			}
			// Prices are Float objects joined after the currency text, so a price of 120 prints as
			// 120.0.
			Float totalprice = detail.getTotalprice();
			Float earnest = detail.getPreprice();
			holder.tenant.setText(detail.getTenamename());
			holder.ordernumber.setText(detail.getOrderid());
			holder.resource.setText(detail.getComefrom());
			// Queues this row's house picture with a default image; the loader is locked while the
			// list scrolls.
			mImageLoader.addTask(detail.getLupic(), holder.houseimage, true, 10,
					R.drawable.default_hourse_img);
			holder.roomname.setText(detail.getLuname());
			holder.housingtime.setText(detail.getCheckinday());
			holder.checkouttime.setText(detail.getCheckoutday());
			holder.totalprice.setText(getResources().getString(R.string.yuan)
					+ totalprice);
			// Room count followed by its unit text from resources.
			holder.roomcount.setText(String.valueOf(detail.getRoomnum())+ getResources().getString(R.string.room));
			holder.earnest.setText(getResources().getString(R.string.yuan)
					+ earnest);
			holder.balance.setText(getResources().getString(R.string.yuan)
					+ detail.getBalanceprice());
		}

	}
}
