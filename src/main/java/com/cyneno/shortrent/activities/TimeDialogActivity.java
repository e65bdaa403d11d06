/*
 * Shows a dialog-style screen for changing the rental calendar of one listing. It reads a date
 * range, a user id, a listing id and a maximum room count from the launching intent. The user can
 * move either date by one day with arrow buttons and pick a room count from a drop-down list. Each
 * date change reparses both fields and refreshes the inclusive day count. A rent or no-rent press
 * hands a SearchTask, built with this activity as its callback interface, the shared fields
 * starttime, endtime, luorder and lustock, and the result callbacks store the outcome in shared
 * data under issetcal.
 */
package com.cyneno.shortrent.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.cyneno.models.JsonResult;
import com.cyneno.shortrent.R;
import com.cyneno.shortrent.service.JsonResultResolve;
import com.cyneno.shortrent.service.SeverManage;
import com.cyneno.shortrent.service.ShareData;
import com.cyneno.utils.ActivityManagerUtils;
import com.cyneno.utils.DateUtil;
import com.cyneno.utils.Globle;
import com.cyneno.utils.MyLog;
import com.cyneno.utils.SearchBGAsyncInterface;
import com.cyneno.utils.SearchTask;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * 日历修改dialog
 */
public class TimeDialogActivity extends Activity implements OnClickListener,
		SearchBGAsyncInterface {

	private EditText et_starttime, et_endtime, et_setcal_roomcount;
	private TextView tv_daynum;
	private Button btn_rent, btn_norent;
	private ImageButton ib_setcal_sleft, ib_setcal_sright, ib_setcal_eleft,
			ib_setcal_eright, ib_setcal_roomcount;
	/**
	 * starttime and endtime hold the dates last read from the fields as yyyy-MM-dd text, and
	 * lustock is the room count sent with the request.
	 */
	private String starttime, endtime, userid, luid, lustock;
	/**
	 * Day count that includes both ends, so equal start and end dates give 1.
	 */
	private long daynum;
	private boolean isshowdialog;
	/**
	 * Row count of LustockAdapter, so it is the highest room count the drop-down offers.
	 */
	private int lunum;
	private LinearLayout ll_timedialog;
	private RelativeLayout rl_setcal_bg;
	private RelativeLayout rl;
	private PopupWindow pw;
	private LustockAdapter adapter;
	/**
	 * 1 asks the server to mark the range as rented and 2 as not rented; searchBack passes it to
	 * setRentCalendar.
	 */
	private int luorder = 1;

	/**
	 * A plain flag despite sharing its name with Activity.finish(); the bare finish() calls below
	 * still close the screen.
	 */
	private boolean finish = true;

	private SearchTask requestRentTask;
	private SearchTask requestNoRentTask;

	private JsonResult rentResult;

	private String roomcount;
	private MainTabActivity mparent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timedialog);
		ActivityManagerUtils.getScreenManager().pushActivity(this);
		mparent = (MainTabActivity) getParent();
		// initXML must run first because initdate writes into the views, and getdataIntent must
		// run before initdate because initdate parses starttime and endtime.
		initXML();
		getdataIntent();
		initdate();
		et_setcal_roomcount.setFocusable(false);
		// This drops the last character of the text that initdate just set to 1 followed by the
		// room label, so it depends on running after initdate; with a one-character label the
		// result is "1".
		String stock = et_setcal_roomcount.getText().toString();
		lustock = stock.substring(0, stock.length() - 1);
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 初始化日期
	 */
	private void initdate() {
		SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd");
		Date date1 = null;
		Date date2 = null;
		try {
			date1 = myFmt.parse(starttime);
			date2 = myFmt.parse(endtime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 时间天数计算
		long days = Math.abs((date2.getTime() - date1.getTime()))
				/ (24 * 60 * 60 * 1000);
		MyLog.i("i", String.valueOf(days) + "==============");
		// Math.abs makes reversed dates give the same count, and the +1 counts both ends: dates
		// two days apart give days = 2 and daynum = 3.
		daynum = days + 1;
		tv_daynum.setText(String.valueOf(daynum));
		// If the end date is before the start date, the two fields are swapped so the start field
		// always shows the earlier date.
		if (date2.getTime() >= date1.getTime()) {
			et_starttime.setText(starttime);
			et_endtime.setText(endtime);
		} else {
			et_starttime.setText(endtime);
			et_endtime.setText(starttime);
		}
		// The arrows step from starttime and endtime, so they follow the fields as shown.
		starttime = et_starttime.getText().toString();
		endtime = et_endtime.getText().toString();
		// The initial count of 1 matches the first row of the drop-down list.
		et_setcal_roomcount.setText(1
				+ getResources().getString(R.string.room));
	}

	/**
	 * 接收前一个Activity的数值
	 */
	private void getdataIntent() {
		Intent intent = this.getIntent();
		starttime = intent.getStringExtra("starttime");
		endtime = intent.getStringExtra("endtime");
		userid = intent.getStringExtra("userid");
		luid = intent.getStringExtra("luid");
		if (intent.getStringExtra("lunum") != null
				&& isNum(intent.getStringExtra("lunum"))) {
			// lunum stays 0 when the extra is missing or fails isNum, and that gives an empty
			// room-count list. A decimal count keeps its whole rooms.
			lunum = Double.valueOf(intent.getStringExtra("lunum")).intValue();
		}
		MyLog.i("TimeDialogActivity", starttime);
		MyLog.i("TimeDialogActivity", endtime);
	}

	/**
	 * 判断一个string是不是浮点型数
	 * 
	 * @param str
	 */
	public static boolean isNum(String str) {

		// This accepts an optional sign followed by digits with an optional fraction, or a bare
		// fraction such as ".5".
		Pattern pattern = Pattern
				.compile("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+)))$");

		// matches() needs the whole string to fit, so "12", "-3", "2.5" and ".5" pass, while "3.",
		// "1e2" and an empty string fail.
		return pattern.matcher(str).matches();

	}

	/**
	 * findViewById
	 */
	private void initXML() {
		et_starttime = (EditText) findViewById(R.id.timestart);
		et_endtime = (EditText) findViewById(R.id.timeend);
		tv_daynum = (TextView) findViewById(R.id.daynum);
		et_setcal_roomcount = (EditText) findViewById(R.id.et_setcal_roomcount);
		btn_rent = (Button) findViewById(R.id.rent);
		btn_norent = (Button) findViewById(R.id.norent);

		ll_timedialog = (LinearLayout) findViewById(R.id.ll_timedialog);

		ib_setcal_sleft = (ImageButton) findViewById(R.id.ib_setcal_sleft);
		ib_setcal_sright = (ImageButton) findViewById(R.id.ib_setcal_sright);
		ib_setcal_eleft = (ImageButton) findViewById(R.id.ib_setcal_eleft);
		ib_setcal_eright = (ImageButton) findViewById(R.id.ib_setcal_eright);
		ib_setcal_roomcount = (ImageButton) findViewById(R.id.ib_setcal_roomcount);
		rl_setcal_bg = (RelativeLayout) findViewById(R.id.rl_setcal_bg);
		rl = (RelativeLayout) findViewById(R.id.popuproomcount);
		// Giving the dialog body a listener makes it clickable, so taps inside it are handled by
		// the default case and do not reach rl_setcal_bg, which closes the screen.
		ll_timedialog.setOnClickListener(this);
		rl_setcal_bg.setOnClickListener(this);
		rl.setOnClickListener(this);
		btn_norent.setOnClickListener(this);
		btn_rent.setOnClickListener(this);
		ib_setcal_sleft.setOnClickListener(this);
		ib_setcal_sright.setOnClickListener(this);
		ib_setcal_eleft.setOnClickListener(this);
		ib_setcal_eright.setOnClickListener(this);
		ib_setcal_roomcount.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The formatter is lenient by default, so text such as a month of 13 rolls over into the
		// next year instead of failing to parse.
		SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd");
		Date date1 = null;
		Date date2 = null;
		switch (v.getId()) {
		// 日历dialog的背景
		case R.id.rl_setcal_bg:
			this.finish();
			break;
		case R.id.ib_setcal_sleft:// 开始时间减少一天
			// The step starts from the stored starttime, not the field text, so a date typed into
			// the field since the last refresh is replaced by a day next to the older stored
			// value.
			if (starttime != null && !"".equals(starttime)) {
				et_starttime.setText(DateUtil.getbeforeday(starttime));
			}

			starttime = et_starttime.getText().toString();
			endtime = et_endtime.getText().toString();

			try {

				date1 = myFmt.parse(starttime);
				date2 = myFmt.parse(endtime);
			} catch (Exception e) {
				// 输入框里不是日期时不计算天数
				e.printStackTrace();
				break;
			}
			// 时间天数计算
			long days = Math.abs((date2.getTime() - date1.getTime()))
					/ (24 * 60 * 60 * 1000);
			MyLog.i(
					"i",
					String.valueOf(days) + "=============="
							+ (date2.getTime() - date1.getTime()));
			daynum = days + 1;
			// A start after the end blanks the count instead of showing the absolute difference
			// that daynum still holds.
			if (date2.getTime() - date1.getTime() < 0) {
				tv_daynum.setText("");
			} else {
				tv_daynum.setText(String.valueOf(daynum));
			}
			break;
		case R.id.ib_setcal_sright:// 开始时间增加一天
			if (starttime != null && !"".equals(starttime)) {
				et_starttime.setText(DateUtil.getlastday(starttime));
			}

			starttime = et_starttime.getText().toString();
			endtime = et_endtime.getText().toString();

			try {

				date1 = myFmt.parse(starttime);
				date2 = myFmt.parse(endtime);
			} catch (Exception e) {
				// 输入框里不是日期时不计算天数
				e.printStackTrace();
				break;
			}
			// 时间天数计算
			long day = Math.abs((date2.getTime() - date1.getTime()))
					/ (24 * 60 * 60 * 1000);
			MyLog.i("i", String.valueOf(day) + "==============");
			daynum = day + 1;
			if (date2.getTime() - date1.getTime() < 0) {
				tv_daynum.setText("");
			} else {
				tv_daynum.setText(String.valueOf(daynum));
			}
			break;
		case R.id.ib_setcal_eleft:// 结束时间减少一天
			if (endtime != null && !"".equals(endtime)) {
				et_endtime.setText(DateUtil.getbeforeday(endtime));
			}

			starttime = et_starttime.getText().toString();
			endtime = et_endtime.getText().toString();

			try {

				date1 = myFmt.parse(starttime);
				date2 = myFmt.parse(endtime);
			} catch (Exception e) {
				// 输入框里不是日期时不计算天数
				e.printStackTrace();
				break;
			}
			// 时间天数计算
			long daydays = Math.abs((date2.getTime() - date1.getTime()))
					/ (24 * 60 * 60 * 1000);
			MyLog.i("i", String.valueOf(daydays) + "==============");
			daynum = daydays + 1;
			if (date2.getTime() - date1.getTime() < 0) {
				tv_daynum.setText("");
			} else {

				tv_daynum.setText(String.valueOf(daynum));
			}
			break;
		case R.id.ib_setcal_eright:// 结束时间增加一天

			if (endtime != null && !"".equals(endtime)) {
				et_endtime.setText(DateUtil.getlastday(endtime));
			}

			starttime = et_starttime.getText().toString();
			endtime = et_endtime.getText().toString();

			try {

				date1 = myFmt.parse(starttime);
				date2 = myFmt.parse(endtime);
			} catch (Exception e) {
				// 输入框里不是日期时不计算天数
				e.printStackTrace();
				break;
			}
			// 时间天数计算
			long dayday = Math.abs((date2.getTime() - date1.getTime()))
					/ (24 * 60 * 60 * 1000);
			MyLog.i("i", String.valueOf(dayday) + "==============");
			daynum = dayday + 1;
			if (date2.getTime() - date1.getTime() < 0) {
				tv_daynum.setText("");
			} else {
				tv_daynum.setText(String.valueOf(daynum));
			}
			break;
		// Tapping the room-count row or its arrow button opens the same list.
		case R.id.popuproomcount:
			showpopupwindow();
			break;
		case R.id.ib_setcal_roomcount:// 设置房间数
			showpopupwindow();
			break;
		case R.id.rent:// 出租
			luorder = 1;
			// Reading the fields here picks up any date typed by hand since the last arrow press.
			starttime = et_starttime.getText().toString();
			endtime = et_endtime.getText().toString();
			// finish blocks a second request while one is running. It is cleared here, as soon as
			// the task is made, and searchSuccessful or searchFail set it back to true.
			if (!Globle.isNullString(starttime)
					&& !Globle.isNullString(endtime) && finish) {
				finish = false;
				requestRentTask = new SearchTask(this, TimeDialogActivity.this,
						false);
				requestRentTask.execute();
			}

			break;
		case R.id.norent:// 不出租
			luorder = 2;
			starttime = et_starttime.getText().toString();
			endtime = et_endtime.getText().toString();
			if (!Globle.isNullString(starttime)
					&& !Globle.isNullString(endtime) && finish) {
				finish = false;
				requestNoRentTask = new SearchTask(this,
						TimeDialogActivity.this, false);
				requestNoRentTask.execute();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 房间数的下拉弹出窗
	 */
	private void showpopupwindow() {
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The popup takes the width of the room-count row, and passing true makes it focusable so
		// it receives the list taps.
		pw = new PopupWindow(rl, rl.getWidth(), LayoutParams.WRAP_CONTENT, true);
		View contentView = mLayoutInflater.inflate(
				R.layout.pw_room_count_item, null);
		ListView lv_room_count = (ListView) contentView
				.findViewById(R.id.lv_room_count);
		adapter = new LustockAdapter();
		lv_room_count.setAdapter(adapter);
		lv_room_count.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItem returns the position, so tapping the third row (position 2) sets lustock
				// to "3", the same number the row shows.
				int valueid = (Integer) adapter.getItem(position) + 1;
				lustock = String.valueOf(valueid);
				et_setcal_roomcount.setText(valueid
						+ getResources().getString(R.string.room));
				MyLog.i("i", lustock + "---" + position);
				pw.dismiss();
			}
		});
		pw.setAnimationStyle(android.R.style.Animation_Dialog);
		pw.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		// Together with the background drawable set above, this lets a touch outside the popup
		// dismiss it without changing lustock.
		pw.setOutsideTouchable(true);
		pw.setContentView(contentView);
		pw.showAsDropDown(rl);
		pw.update();
	}

	/**
	 * Lists the room counts 1 to lunum, one row per position, with position p labelled p + 1.
	 */
	private class LustockAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return lunum;
		}

		@Override
		public Object getItem(int position) {
			// The boxed position is what the item click listener unboxes and adds 1 to.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is built on every call and convertView is not reused; each text row is 60
			// pixels high with margins on the top and left.
			LinearLayout linear = new LinearLayout(TimeDialogActivity.this);
			linear.setOrientation(LinearLayout.VERTICAL);
			TextView tv = new TextView(TimeDialogActivity.this);
			tv.setText((position + 1)
					+ getResources().getString(R.string.room));
			tv.setTextColor(getResources().getColor(R.color.black));
			tv.setTextSize(20);
			LayoutParams linearparams = new LayoutParams(
					LayoutParams.FILL_PARENT, 60);
			linearparams.topMargin = 10;
			linearparams.leftMargin = 15;
			linearparams.gravity = Gravity.CENTER_HORIZONTAL;
			tv.setLayoutParams(linearparams);
			linear.addView(tv);
			return linear;
		}
	}

	@Override
	public void onPreExecute(SearchTask task) {
	}

	@Override
	public boolean searchBack(SearchTask task) {
		finish = false;
		// The task is matched by identity to the one created in onClick, which sets luorder to the
		// same value it had when the button was pressed.
		if (task.equals(requestRentTask)) {
			luorder = 1;
		} else if (task.equals(requestNoRentTask)) {
			luorder = 2;
		}

		try {
			// The dates sent are the field values read at button press, and lustock is whatever
			// the drop-down or onCreate last set.
			String result = SeverManage.setRentCalendar(userid, luid,
					starttime, endtime, luorder, lustock);
			MyLog.i("calendar result string is :", result);
			JsonResult jsonResult = JsonResultResolve.getRequestResult(result);
			MyLog.i("TimeDialogActivity",
					"error=" + jsonResult.getErrMessage());
			MyLog.i("TimeDialogActivity",
					"isok=" + jsonResult.isSuccessful());
			// The server's message is stored on the task so that searchFail can show it.
			task.setErrorMessage(jsonResult.getErrMessage());
			return jsonResult.isSuccessful();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception from the call or the parsing also ends here as false, with no error
		// message set on the task.
		return false;
	}

	@Override
	public void searchSuccessful(SearchTask task) {
		Globle.showToast(this, "修改日历成功");
		finish = true;
		// The stored true flag marks the calendar as changed for other screens that read issetcal,
		// and finish() then closes this dialog.
		ShareData.setBool(this, "issetcal", true);
		finish();
	}

	@Override
	public void searchFail(SearchTask task) {
		finish = true;
		ShareData.setBool(this, "issetcal", false);
		MyLog.i("TimeDialogActivity", "fail=" + task.getErrorMessage());
		// A failure without a message, such as a thrown exception, shows no toast and leaves the
		// dialog open for another attempt.
		if (task.getErrorMessage() != null
				&& !"".equals(task.getErrorMessage())) {
			Globle.showToast(this, task.getErrorMessage());
		}
	}
}
