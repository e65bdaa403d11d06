/*
 * Shows a month calendar for one rental unit, marks each day with data fetched for a date range,
 * and turns a touch-drag across days into a start and end date passed to TimeDialogActivity.
 * generateContentView builds a control bar, a weekday header and a ViewFlipper holding three month
 * grids (the shown month, the next and the previous), all derived from the shared calStartDate.
 * The arrow buttons step calStartDate by a month, set stime and etime, and start searchHourse;
 * when a flip animation ends, CreateGirdView rebuilds all three grids. searchBack stores the
 * fetched records in calendarHourses and clears finish, searchSuccessful sets it again, and
 * getView paints records onto cells only while finish is true.
 */
package com.cyneno.shortrent.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.umeng.analytics.MobclickAgent;
import com.cyneno.adapter.CalendarGridView;
import com.cyneno.models.HourseState;
import com.cyneno.models.JsonResult;
import com.cyneno.shortrent.R;
import com.cyneno.shortrent.service.JsonResultResolve;
import com.cyneno.shortrent.service.SeverManage;
import com.cyneno.shortrent.service.ShareData;
import com.cyneno.utils.ActivityManagerUtils;
import com.cyneno.utils.DataFLDay;
import com.cyneno.utils.DateUtil;
import com.cyneno.utils.Globle;
import com.cyneno.utils.MyLog;
import com.cyneno.utils.SearchBGAsyncInterface;
import com.cyneno.utils.SearchTask;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Registered as the OnTouchListener of every month grid and passed to each SearchTask, so the
 * touch handler and the search callbacks below all read and write this activity's fields.
 */
public class BaseCalendar extends Activity implements OnTouchListener,
		SearchBGAsyncInterface {

	/**
	 * Parent tab activity from getParent; the state button uses it to swap this screen for
	 * TabStates. The cast in onCreate throws ClassCastException when the parent is some other
	 * Activity type.
	 */
	private MainTabActivity mparent;
	private Context mContext = this;

	private RelativeLayout mainLayout;
	private ViewFlipper viewFlipper;
	GestureDetector mGesture = null;

	private GridView title_gView;

	/**
	 * gView1 holds the month before calStartDate, gView2 the month of calStartDate and gView3 the
	 * month after. CreateGirdView replaces all three, and touch selection reads only gView2 and
	 * gAdapter.
	 */
	private GridView gView1;
	private GridView gView2;
	private GridView gView3;

	private CalendarGridViewAdapter gAdapter1;
	private CalendarGridViewAdapter gAdapter;
	private CalendarGridViewAdapter gAdapter3;

	/**
	 * View ids used as anchors for RelativeLayout BELOW rules in generateContentView: the top bar
	 * gets titleLayoutID, the weekday header caltitleLayoutID and each month grid calLayoutID.
	 */
	private final static int mainLayoutID = 88;
	private final static int titleLayoutID = 77;
	private final static int calLayoutID = 55;
	private final static int caltitleLayoutID = 66;
	
	private boolean isshowdialog;

	private ImageButton btnLast;
	private ImageButton btnNext;
	boolean bIsSelection = false;

	/**
	 * Shared month cursor. UpdateStartDateForMonth, setPrevViewItem, setNextViewItem and the arrow
	 * handlers move it, and CreateGirdView gives each adapter a copy so the adapters' own stepping
	 * leaves it alone.
	 */
	private Calendar calStartDate = Calendar.getInstance();
	private Calendar calSelected = Calendar.getInstance();
	private Calendar calToday = Calendar.getInstance();

	private Button btnToday = null;

	private TextView tv_title_year;
	private TextView tv_title_month;
	private LinearLayout ll_title_ym;

	/**
	 * Month (0 to 11) and year of the shown month. UpdateStartDateForMonth captures them before it
	 * moves calStartDate back to a Monday, and setPrevViewItem and setNextViewItem step them.
	 */
	private int iMonthViewCurrentMonth = 0;
	private int iMonthViewCurrentYear = 0;

	/**
	 * Both UpdateStartDateForMonth copies read this value. With MONDAY, the outer copy lands on
	 * the Monday on or before the 1st; the adapter's copy subtracts one more day, so each grid row
	 * begins on the Sunday that matches the Sun-first header.
	 */
	private int iFirstDayOfWeek = Calendar.MONDAY;

	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;
	
	/**
	 * Day records from the last successful search, replaced by searchBack. getView matches them to
	 * grid cells by comparing each record's day with the cell date formatted as yyyy-MM-dd.
	 */
	private List<HourseState> calendarHourses;
	private SearchTask searchHourse;
	/**
	 * Touch selection state: grid positions of the last press and release, and starttime and
	 * endtime as yyyy-MM-dd strings for the pressed day and the last day moved over. starttime and
	 * endtime are set back to null after each release.
	 */
	int downPosition;
	int upPosition;
	String starttime;
	String endtime;
	private String userid;
	private String luid;
	private JsonResult searchCalendarResult;
	private Button stateManager;
	/**
	 * False while a search is pending or right after a month change; getView draws house data only
	 * while it is true, and searchSuccessful sets it back.
	 */
	private boolean finish = true;
	/**
	 * Cells painted blue during the current press. Moving over one cell can add it more than once;
	 * every reset just repaints each entry transparent and clears the list.
	 */
	List<View> list = new ArrayList<View>();
	String[] menu_toolbar_name_array;
	/**
	 * stime and etime are the range searchBack sends to the server. lunum is taken from the last
	 * record getView drew and is passed on to TimeDialogActivity.
	 */
	String stime;
	String etime;
	String lunum;
	/**
	 * Screen size in pixels, read in onCreate. The adapters pick text sizes and cell heights by
	 * exact matches against 320x480, 540x960 and 720x1280.
	 */
	int disPlayWidth;
	int disPlayhigh;
	/**
	 * Grid position whose date equals the first record's day; getView maps cell position p to
	 * record p - pos.
	 */
	int pos;

	/**
	 * Set on all four slide animations in onCreate. A flip plays one in-animation and one
	 * out-animation, so CreateGirdView runs once for each of them as it ends.
	 */
	AnimationListener animationListener = new AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Rebuilds the grids from calStartDate, which the arrow handler has already moved.
			// removeAllViews also resets the flipper to its first child, gView2.
			CreateGirdView();
		}
	};
	/**
	 * Fling thresholds in pixels and pixels per second: a horizontal fling must travel more than
	 * 120 px at more than 200 px/s and drift no more than 250 px vertically.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;     
	private static final int SWIPE_MAX_OFF_PATH = 250;     
	private static final int SWIPE_THRESHOLD_VELOCITY = 200; 
	int mpos;

	private LinearLayout createLayout(int iOrientation) {
		LinearLayout lay = new LinearLayout(this);
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		lay.setLayoutParams(params);
		lay.setOrientation(iOrientation);
		lay.setGravity(Gravity.LEFT);
		return lay;
	}

	/**
	 * Builds the top bar with the previous arrow on the left, the year and month labels centred,
	 * and the next arrow on the right, and wires the arrows to change the month and reload data.
	 */
	private void generateTopButtons(LinearLayout layTopControls) {

		RelativeLayout rl_topcontrol = new RelativeLayout(this);
		LinearLayout.LayoutParams rl_params = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		 // These local width and height variables shadow the fields of the same names, which
		 // onCreate fills only after this method runs. Example: a 720x1184 screen takes the second
		 // branch because width 720 alone is enough, which gives a top margin of 22.
		 Display display = getWindowManager().
		 getDefaultDisplay(); int disPlayWidth = display.getWidth(); int
		 disPlayhigh = display.getHeight(); 
		 if(disPlayWidth==540&&disPlayhigh==960){ 
			 rl_params.topMargin = 28;
		 }else if(disPlayWidth==720||disPlayhigh==1280){ rl_params.topMargin
		 = 22; }else if(disPlayWidth==320&&disPlayhigh==480){
		 rl_params.topMargin = 7; }else{ rl_params.topMargin = 10; }
		rl_topcontrol.setLayoutParams(rl_params);

		btnToday = new Button(this);
		ll_title_ym = new LinearLayout(this);
		tv_title_year = new TextView(this);
		tv_title_month = new TextView(this);
		tv_title_month.setTextColor(getResources()
				.getColor(R.color.cal_title_ym));
		tv_title_year.setTextColor(getResources()
				.getColor(R.color.cal_title_ym));
		tv_title_month
				.setTextSize(getResources().getDimension(R.dimen.cal_title_ym));
		tv_title_year
				.setTextSize(getResources().getDimension(R.dimen.cal_title_ym));

		btnLast = new ImageButton(this);
		btnNext = new ImageButton(this);

		ll_title_ym.setGravity(Gravity.CENTER);
		ll_title_ym.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lp8 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		tv_title_year.setLayoutParams(lp8);
		ll_title_ym.addView(tv_title_year);
		LinearLayout.LayoutParams lp9 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp9.leftMargin = 20;
		tv_title_month.setLayoutParams(lp9);
		ll_title_ym.addView(tv_title_month);

		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp1.leftMargin = 30;
		lp1.addRule(RelativeLayout.CENTER_VERTICAL, 1);
		btnLast.setLayoutParams(lp1);
		btnLast.setBackgroundResource(R.drawable.cal_lastmonth_btn);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		lp.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		ll_title_ym.setLayoutParams(lp);

		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp3.rightMargin = 30;
		lp3.addRule(RelativeLayout.CENTER_VERTICAL, 1);
		lp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
		btnNext.setLayoutParams(lp3);
		btnNext.setBackgroundResource(R.drawable.cal_nextmonth_off);

		btnLast.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing finish hides house data until searchSuccessful runs. Clearing isadddata
				// makes getView search again for the cell that holds the first new record.
				finish = false;
				isadddata = false;
				MyLog.i("i", "点击了上月");
				MyLog.i("i", "上一月是否完成" + finish);
				viewFlipper.setInAnimation(slideRightIn);
				viewFlipper.setOutAnimation(slideRightOut);
				// From the first child, showPrevious wraps to the last child, gView1, which is the
				// previous month; when the animation ends, all grids are rebuilt.
				viewFlipper.showPrevious();
				// Moves calStartDate to the 1st of the month before iMonthViewCurrentMonth and
				// iMonthViewCurrentYear.
				setPrevViewItem();

				String cur = DateUtil.formatDate(calStartDate.getTime());
				DataFLDay fld = new DataFLDay();
				String cur2 = fld.getFirstDayOfMonth();
				Log.i("BaseCalendar", "cur=" + cur);
				Log.i("BaseCalendar", "cur2=" + cur2);
				// If the formatted calStartDate equals the string DataFLDay returns, stime comes
				// from DateUtil.currentDate() instead of DateUtil.firstdayofcurrentmonth. Both
				// branches take etime from getNextMonthFirst and then step calStartDate back one
				// month after the DateUtil calls.
				if (cur2.equals(cur)) {
					Log.i("BaseCalendar", "点击的上一月就是今天");
					etime = DateUtil.getNextMonthFirst(calStartDate);
					calStartDate.add(Calendar.MONTH, -1);
					stime = DateUtil.currentDate();
				} else {
					stime = DateUtil.firstdayofcurrentmonth(calStartDate);
					etime = DateUtil.getNextMonthFirst(calStartDate);

					calStartDate.add(Calendar.MONTH, -1);
				}
				// The reloaded records reach the screen when searchSuccessful refreshes gAdapter,
				// or when the grids are next rebuilt.
				searchHourse();

			}
		});

		btnNext.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View view) {
				MyLog.i("i", "点击了下月");
				MyLog.i("i", "下一月是否完成" + finish);
				// Mirrors the previous arrow: showNext moves to the second child, gView3, and
				// setNextViewItem moves calStartDate to the 1st of the following month.
				finish = false;
				isadddata = false;
				viewFlipper.setInAnimation(slideLeftIn);
				viewFlipper.setOutAnimation(slideLeftOut);
				viewFlipper.showNext();
				setNextViewItem();

				String cur = DateUtil.formatDate(calStartDate.getTime());
				DataFLDay fld = new DataFLDay();
				String cur2 = fld.getFirstDayOfMonth();
				Log.i("BaseCalendar", "cur=" + cur);
				Log.i("BaseCalendar", "cur2=" + cur2);
				// As in the previous-arrow handler, both branches step calStartDate back one month
				// after the range is computed.
				if (cur2.equals(cur)) {

					Log.i("BaseCalendar", "点击的下一月就是今天");

					stime = DateUtil.currentDate();
					etime = DateUtil.getNextMonthFirst(calStartDate);
					calStartDate.add(Calendar.MONTH, -1);
				} else {
					stime = DateUtil.firstdayofcurrentmonth(calStartDate);
					etime = DateUtil.getNextMonthFirst(calStartDate);
					calStartDate.add(Calendar.MONTH, -1);
				}
				searchHourse();
			}
		});
		rl_topcontrol.addView(btnLast);
		rl_topcontrol.addView(ll_title_ym);
		rl_topcontrol.addView(btnNext);
		layTopControls.addView(rl_topcontrol);
	}

	/**
	 * True once getView has found pos for the current calendarHourses. It is an activity field, so
	 * all three adapters share it; it is cleared before each reload so the alignment is searched
	 * again.
	 */
	boolean isadddata = false;


	/**
	 * Builds the seven-column Sun-to-Sat header grid. Its id is the anchor the month flipper is
	 * placed below.
	 */
	private void setTitleGirdView() {

		title_gView = setGirdView();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params.topMargin = 5;
		params.leftMargin = 10;
		params.rightMargin = 10;

		title_gView.setLayoutParams(params);
		title_gView.setVerticalSpacing(0);
		title_gView.setHorizontalSpacing(0);
		TitleGridAdapter titleAdapter = new TitleGridAdapter(this);
		title_gView.setAdapter(titleAdapter);
		title_gView.setId(caltitleLayoutID);

	}

	/**
	 * Each adapter gets its own copy of calStartDate because CalendarGridViewAdapter moves the
	 * Calendar it receives while listing its 42 dates. Example: with calStartDate on the 10th of a
	 * month, the three adapters start from the 10th of the month before, of that month and of the
	 * month after, and each lists its month's grid.
	 */
	private void CreateGirdView() {

		Calendar tempSelected1 = Calendar.getInstance();
		Calendar tempSelected2 = Calendar.getInstance();
		Calendar tempSelected3 = Calendar.getInstance();
		tempSelected1.setTime(calStartDate.getTime());
		tempSelected2.setTime(calStartDate.getTime());
		tempSelected3.setTime(calStartDate.getTime());

		gView1 = new CalendarGridView(mContext);
		tempSelected1.add(Calendar.MONTH, -1);
		gAdapter1 = new CalendarGridViewAdapter(this, tempSelected1);
		gView1.setAdapter(gAdapter1);
		gView1.setId(calLayoutID);
		gView2 = new CalendarGridView(mContext);
		gAdapter = new CalendarGridViewAdapter(this, tempSelected2);
		gView2.setAdapter(gAdapter);
		gView2.setId(calLayoutID);

		gView3 = new CalendarGridView(mContext);
		tempSelected3.add(Calendar.MONTH, 1);
		gAdapter3 = new CalendarGridViewAdapter(this, tempSelected3);
		gView3.setAdapter(gAdapter3);
		gView3.setId(calLayoutID);
		
		   gView2.setOnTouchListener(this);
		   gView1.setOnTouchListener(this);
		   gView3.setOnTouchListener(this);
		
		// Clearing first keeps exactly three children, in the order shown, next, previous.
		// showNext and showPrevious depend on that order to reach the neighbouring months.
		if (viewFlipper.getChildCount() != 0) {
			viewFlipper.removeAllViews();
		}
		viewFlipper.addView(gView2);
		viewFlipper.addView(gView3);
		viewFlipper.addView(gView1);

		tv_title_year.setText(calStartDate.get(Calendar.YEAR) + "");
		String[] sarr = getResources().getStringArray(R.array.cal_month);
		MyLog.i("basecalendar  month", Calendar.MONTH + "当前显示月份");
		// The month title indexes cal_month by Calendar.MONTH, 0 for January to 11 for December,
		// so the array needs at least twelve entries.
		tv_title_month.setText(sarr[calStartDate.get(Calendar.MONTH)]);
	}

	/**
	 * Seven columns give one row per week. Here it is used only for the header; the month grids
	 * are CalendarGridView instances.
	 */
	private GridView setGirdView() {

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		GridView gridView = new GridView(this);
		gridView.setLayoutParams(params);
		gridView.setNumColumns(7);
		gridView.setGravity(Gravity.CENTER_VERTICAL);
		gridView.setVerticalSpacing(1);
		gridView.setHorizontalSpacing(1);
		gridView.setBackgroundColor(Color.TRANSPARENT);

		return gridView;
	}

	class GestureListener extends SimpleOnGestureListener {     
		/**
		 * Ignores a fling whose vertical travel exceeds SWIPE_MAX_OFF_PATH. A right-to-left fling
		 * goes to the next month and a left-to-right fling to the previous one, using the same
		 * flipper steps as the arrows but without a reload. Example: moving from x=400 to x=250 at
		 * 300 px/s covers 150 px leftward, more than 120, so showNext runs.
		 */
		@Override     
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,     
		                float velocityY) {     
		        try {     
		            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)     
		                    return false;     
		            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE     
		                   && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {     
		            	viewFlipper.setInAnimation(slideLeftIn);
						viewFlipper.setOutAnimation(slideLeftOut);
						viewFlipper.showNext();
						setNextViewItem();
		                return true;
		            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE     
		                   && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {     
		            	viewFlipper.setInAnimation(slideRightIn);
						viewFlipper.setOutAnimation(slideRightOut);
						viewFlipper.showPrevious();
						setPrevViewItem();
		            	
		                return true;     
		            }     
		        } catch (Exception e) {     
		        }     
		        return false;    
		}   
        /**
         * Maps the tap to a gView2 position and finds that cell by its position + 5000 id. If the
         * cell carries a Date tag, the same calSelected object goes to all three adapters.
         * Returning false leaves the tap unconsumed.
         */
        public boolean onSingleTapUp(MotionEvent e) {     
        	   int pos = gView2.pointToPosition((int)e.getX(), (int)e.getY());     
        	   LinearLayout dayCell = (LinearLayout)gView2.findViewById(pos + 5000);     
        	   if (dayCell != null && dayCell.getTag() != null) {     
        	         
        	   Date date = (Date) dayCell.getTag();     
        	   calSelected.setTime(date);     
        	   gAdapter.setSelectedDate(calSelected);     
        	   gAdapter.notifyDataSetChanged();   
        	   gAdapter1.setSelectedDate(calSelected);     
        	   gAdapter1.notifyDataSetChanged();   
        	   gAdapter3.setSelectedDate(calSelected);     
        	   gAdapter3.notifyDataSetChanged();   
        	   }
			MyLog.i("TEST", "onSingleTapUp -  pos=" + pos);
			return false;
		}
	}; 

	   /**
	    * Runs for touches on any of the three grids, but always maps coordinates through gView2
	    * and gAdapter. A press on today or later starts a selection, moves extend it, and the
	    * release opens TimeDialogActivity with the range; a day before today at any step drops the
	    * selection. Every event returns Activity.onTouchEvent's result.
	    */
	   @Override      
	public boolean onTouch(View v, MotionEvent event) { 
	       switch(event.getAction()) 
	       {
	       case MotionEvent.ACTION_DOWN:
	    	   
	    	             
	    	   downPosition = gView2.pointToPosition((int)event.getX(), (int)event.getY()); 
					MyLog.i("base downPosition", downPosition+"");
					if (downPosition != AdapterView.INVALID_POSITION) {
						
						Date date1 = (Date) gAdapter.getItem(downPosition);
							String d1 = DateUtil.formatDate(date1);
							String d2 = DateUtil.currentDate();

							// Both dates go through the same yyyy-MM-dd parse, so each compares at
							// midnight of its day and today itself is not past. Example: pressing
							// yesterday makes s1 one day of milliseconds below s2, and the break
							// skips the highlight.
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd");
							try {
								long s1 = sdf.parse(d1).getTime();
								long s2 = sdf.parse(d2).getTime();
								
								MyLog.i("BaseCalendar 当前时间：",s2+"");
								MyLog.i("BaseCalendar 获取的时间：",s1+"");
								if( s1 < s2){
									break;
								}
							} catch (ParseException e) {
								
								e.printStackTrace();
							}
							
					    	   // getView gives each cell the id position + 5000, so this finds the
					    	   // pressed cell in gView2; it is painted blue and recorded for the
					    	   // reset on release.
					    	   View vitem = gView2.findViewById(downPosition + 5000);   
					    	   MyLog.i("downPosition is ", downPosition+"");
					    	   vitem.setBackgroundColor(Color.BLUE);
					    	   list.add(vitem);
					             
						    	    Date t = (Date) gAdapter.getItem(downPosition);  
									SimpleDateFormat sd = new SimpleDateFormat(
											"yyyy-MM-dd");
									starttime = sd.format(t);
						
					       }
			
	    	            break;

	       case MotionEvent.ACTION_UP:                         
	    	   upPosition = gView2.pointToPosition((int)event.getX(), (int)event.getY());
					MyLog.i("base upPosition", upPosition+"");
					// A release outside any cell ends handling without clearing the highlights or
					// opening the dialog.
					if (upPosition == AdapterView.INVALID_POSITION) {
						  break;
					  }
					Date date1 = (Date) gAdapter.getItem(upPosition);
					
					String d1 = DateUtil.formatDate(date1);
					String d2 = DateUtil.currentDate();

					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd");
					try {
						long s1 = sdf.parse(d1).getTime();
						long s2 = sdf.parse(d2).getTime();
						
						MyLog.i("BaseCalendar 当前时间：",s2+"");
						MyLog.i("BaseCalendar 获取的时间：",s1+"");
						// Releasing on a past day discards the whole selection.
						if( s1 < s2){
							for (int i = 0; i < list.size(); i++) {
								View vitem = list.get(i);
								vitem.setBackgroundColor(Color.TRANSPARENT);
							}
							starttime = null;
							endtime = null;
							gView2.invalidate();
							list.clear();
							break;
						}
					} catch (ParseException e) {
						
						e.printStackTrace();
					}
					
					
						// A press and release on the same cell gives a one-day range. After a
						// drag, endtime already holds the last day moved over.
						if (downPosition == upPosition) {
							endtime = starttime;
						}

						Intent intent = new Intent(BaseCalendar.this,
								TimeDialogActivity.class);
						intent.putExtra("starttime", starttime);
						intent.putExtra("endtime", endtime);
						intent.putExtra("userid", userid);
						intent.putExtra("luid", luid);
						intent.putExtra("lunum",lunum);
						// The dialog starts only when both ends are set. A press that began on a
						// past day leaves starttime null, so nothing opens.
						if (!("".equals(starttime)) && starttime != null) {
							if (!("".equals(endtime)) && endtime != null) {
								
								startActivity(intent);
							}
						}
						MyLog.i("BaseCalendar——-----------starttime", starttime
								+ "");
						MyLog.i("BaseCalendar_------------endtime", "" + endtime);
						// Highlights and the range are cleared after every release, whether or not
						// the dialog opened.
						for (int i = 0; i < list.size(); i++) {
							View vitem = list.get(i);
							vitem.setBackgroundColor(Color.TRANSPARENT);
						}
						starttime = null;
						endtime = null;
						gView2.invalidate();
						list.clear();

	            break;     

	        case MotionEvent.ACTION_MOVE:
	        	// Reuses d1, d2 and sdf, which are declared in the ACTION_UP case. Java switch
	        	// cases share one scope, and each is assigned here before use.
	        	mpos = gView2.pointToPosition((int)event.getX(), (int)event.getY());
				MyLog.i("base mpos", mpos+"");
				if (mpos != AdapterView.INVALID_POSITION) {
					
					Date date = (Date) gAdapter.getItem(mpos);
					d1 = DateUtil.formatDate(date);
					d2 = DateUtil.currentDate();

					sdf = new SimpleDateFormat(
							"yyyy-MM-dd");
					try {
						long s1 = sdf.parse(d1).getTime();
						long s2 = sdf.parse(d2).getTime();
						
						MyLog.i("BaseCalendar 当前时间：",s2+"");
						MyLog.i("BaseCalendar 获取的时间：",s1+"");
						// Dragging onto a past day drops the selection, starttime included, so the
						// later release opens nothing.
						if( s1 < s2){
							for (int i = 0; i < list.size(); i++) {
								View vitem = list.get(i);
								vitem.setBackgroundColor(Color.TRANSPARENT);
							}
							starttime = null;
							endtime = null;
							gView2.invalidate();
							list.clear();
							break;
						}
					} catch (ParseException e) {
						
						e.printStackTrace();
					}
					
				
			    	   MyLog.i("mpos is ", mpos+"");
			    	   View vitem = gView2.findViewById(mpos + 5000);
			    	   if(vitem == null){
			    		   MyLog.i("vitem", "vitem is null");
			    	   }
			    	   vitem.setBackgroundColor(Color.BLUE);
			    	  
			    	   list.add(vitem);
			    	   
			    	   
			    	    Date t = (Date) gAdapter.getItem(mpos);  
			    	    
						SimpleDateFormat sd = new SimpleDateFormat(
								"yyyy-MM-dd");
						// endtime follows the finger: each move over a valid cell replaces it with
						// that cell's date.
						endtime = null;
						endtime = sd.format(t);
			    	   
				}
	              break;     

	  default:

	        }        
	   
	       return super.onTouchEvent(event);     
	}    
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters. generateContentView must run before UpdateStartDateForMonth, which writes
		// to the title TextViews it creates. initdata must run before searchHourse so that userid,
		// luid, stime and etime are set.
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		View decorView = window.getDecorView();
		decorView.setBackgroundColor(Color.WHITE);
		setContentView(R.layout.maincalendar);
		ActivityManagerUtils.getScreenManager().pushActivity(this);
		
		mparent = (MainTabActivity) getParent();
		
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.maincalendar);
		rl.addView(generateContentView());
		stateManager = (Button) findViewById(R.id.statemanager);
		initdata();
		// Moves calStartDate to the Monday on or before the 1st of the current month and records
		// that month and year, which the arrow handlers step from.
		UpdateStartDateForMonth();
		  // These display fields are set after the grids exist; the adapters read them only in
		  // getView, which runs at layout time after onCreate returns.
		  Display display = getWindowManager().getDefaultDisplay();
			disPlayWidth = display.getWidth();
			disPlayhigh = display.getHeight();
		 
		 stateManager.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Drops this activity from the parent's started list before TabStates is shown in
				// the tab body.
				mparent.removeStartedActivity(BaseCalendar.class);
				mparent.updateBodyView(TabStates.class, new Intent(
						BaseCalendar.this, TabStates.class));
				
			}
		});

		slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		slideLeftOut = AnimationUtils
				.loadAnimation(this, R.anim.slide_left_out);
		slideRightIn = AnimationUtils
				.loadAnimation(this, R.anim.slide_right_in);
		slideRightOut = AnimationUtils.loadAnimation(this,
				R.anim.slide_right_out);

		slideLeftIn.setAnimationListener(animationListener);
		slideLeftOut.setAnimationListener(animationListener);
		slideRightIn.setAnimationListener(animationListener);
		slideRightOut.setAnimationListener(animationListener);

		mGesture = new GestureDetector(this, new GestureListener());   

		// finish is set true just before the test, so the block always runs: the issetcal flag is
		// cleared, the first search starts, and the three grids are asked to redraw.
		finish = true;

		if (finish) {
			ShareData.setBool(this, "issetcal", false);
			searchHourse();
			gAdapter.notifyDataSetChanged();
			gAdapter1.notifyDataSetChanged();
			gAdapter3.notifyDataSetChanged();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		// A true issetcal flag makes this reload the current stime-to-etime range. The flag is
		// cleared first, so one set flag causes one reload.
		boolean issetcal = ShareData.getBool(this, "issetcal");
		if (issetcal) {
			// Until the reload succeeds, getView draws no house data.
			finish = false;
			isadddata = false;
			ShareData.setBool(this, "issetcal", false);
			searchHourse();
		}
	}

	/**
	 * The empty-parameter check only shows a toast; the task starts either way. isshowdialog is
	 * set false for each new task, and onPause reads it before closing the task's progress dialog.
	 */
	private void searchHourse() {
		if(Globle.isNullString(userid)||Globle.isNullString(luid)||Globle.isNullString(stime)
				||Globle.isNullString(etime)){
			Globle.showToast(this, "查询的日期可能有误！");
		}
		searchHourse = new SearchTask(this, this, true);
		isshowdialog = false;
		
		searchHourse.execute();
	}

	
	/**
	 * Reads userid and luid from the Intent. The first range starts at DateUtil.currentDate();
	 * etime is assigned twice, and only the getNextMonthFirst value is kept.
	 */
	private void initdata() {

		Intent intent = getIntent();
		userid = intent.getStringExtra("userid");
		luid = intent.getStringExtra("luid");
		MyLog.i("i", luid + "接收到");
		stime = DateUtil.currentDate();
		etime = DateUtil.lastdayofcurrentmonth(Calendar.getInstance());
		etime = DateUtil.getNextMonthFirst(Calendar.getInstance());
	
	}

	/**
	 * Builds the content from top to bottom: the control bar, the weekday header below it, the
	 * flipper below the header, then a one-pixel spacer. Margins are chosen by exact screen size.
	 */
	private View generateContentView() {

		Display display1 = getWindowManager().getDefaultDisplay();
		int disPlayWidth1 = display1.getWidth();
		int disPlayhigh1 = display1.getHeight();

		viewFlipper = new ViewFlipper(this);
		mainLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams params_main = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		mainLayout.setLayoutParams(params_main);
		mainLayout.setId(mainLayoutID);
		mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);

		LinearLayout layTopControls = createLayout(LinearLayout.HORIZONTAL);
		generateTopButtons(layTopControls);

		RelativeLayout.LayoutParams params_title = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// A rule value of 0 leaves CENTER_VERTICAL unset, so the bar stays at the top of
		// mainLayout.
		params_title.addRule(RelativeLayout.CENTER_VERTICAL, 0);

		layTopControls.setId(titleLayoutID);
		mainLayout.addView(layTopControls, params_title);

		// getCalendarStartDate returns calStartDate itself, so this keeps the same object the rest
		// of the class shares.
		calStartDate = getCalendarStartDate();
		setTitleGirdView();
		RelativeLayout.LayoutParams params_cal_title = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params_cal_title.addRule(RelativeLayout.BELOW, titleLayoutID);
		
		// Example: a 720x1280 screen gets a header top margin of 38, while 480x800 falls through
		// to the last branch and gets 28.
		if (disPlayWidth1 == 320 && disPlayhigh1 == 480) {

			params_cal_title.leftMargin = 10;
			params_cal_title.rightMargin = 10;
			params_cal_title.topMargin = 23;
		} else if ((disPlayWidth1 == 720) || (disPlayhigh1 == 1280)) {

			params_cal_title.leftMargin = 10;
			params_cal_title.rightMargin = 10;
			params_cal_title.topMargin = 38;
		} else {

			params_cal_title.leftMargin = 10;
			params_cal_title.rightMargin = 10;
			params_cal_title.topMargin = 28;
		}

		mainLayout.addView(title_gView, params_cal_title);
		CreateGirdView();

		RelativeLayout.LayoutParams params_cal = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		params_cal.addRule(RelativeLayout.BELOW, caltitleLayoutID);
		params_cal.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		// Branches are tried in order. Example: 540x960 gets side margins of 15 and a top margin
		// of 30; a size that matches no branch gets 13 and 10.
		if ((disPlayWidth1 == 720) || (disPlayhigh1 == 1280)) {
			MyLog.i("ii", "s720");

			params_cal.leftMargin = 24;
			params_cal.rightMargin = 24;
			params_cal.topMargin = 35;
		} else if (disPlayWidth1 == 800 && disPlayhigh1 == 1280) {

			params_cal.leftMargin = 25;
			params_cal.rightMargin = 25;
			params_cal.topMargin = 35;
		} else if (disPlayWidth1 == 540 && disPlayhigh1 == 960) {

			params_cal.leftMargin = 15;
			params_cal.rightMargin = 15;
			params_cal.topMargin = 30;
		} else if (disPlayWidth1 == 320 && disPlayhigh1 == 480) {
			params_cal.leftMargin = 10;
			params_cal.rightMargin = 10;
			params_cal.topMargin = 10;
		} else {

			params_cal.leftMargin = 13;
			params_cal.rightMargin = 13;
			params_cal.topMargin = 10;
		}

		mainLayout.addView(viewFlipper, params_cal);

		LinearLayout br = new LinearLayout(this);
		RelativeLayout.LayoutParams params_br = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 1);
		params_br.addRule(RelativeLayout.BELOW, calLayoutID);
		br.setBackgroundColor(Color.TRANSPARENT);
		mainLayout.addView(br, params_br);

		return mainLayout;

	}

	/**
	 * Seven header cells built from string resource ids, Sunday first, matching the month grids,
	 * whose rows start on a Sunday.
	 */
	public class TitleGridAdapter extends BaseAdapter {

		private Activity activity;
		int titles[] = { R.string.Sun, R.string.Mon, R.string.Tue,
				R.string.Wed, R.string.Thu, R.string.Fri, R.string.Sat };

		public TitleGridAdapter(Activity a) {
			this.activity = a;

		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Object getItem(int position) {

			return titles[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			MyLog.i("BaseCalendar", "屏幕高度：" + disPlayhigh);
			MyLog.i("BaseCalendar", "屏幕宽度：" + disPlayWidth);

			LinearLayout iv = new LinearLayout(activity);
			TextView txtDay = new TextView(activity);
			txtDay.setFocusable(false);
			if (disPlayWidth == 540 && disPlayhigh == 960) {
				txtDay.setTextSize(15);
			} else if ((disPlayWidth == 720) && (disPlayhigh == 1280)) {
				txtDay.setTextSize(20);
			}
			txtDay.setBackgroundColor(Color.TRANSPARENT);
			iv.setOrientation(LinearLayout.VERTICAL);
			txtDay.setGravity(Gravity.CENTER);
			LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
			// getItem returns the resource id boxed as an Integer, and setText(int) resolves it as
			// a string resource, so the cell shows the day name rather than a number.
			int intDay = (Integer) getItem(position);
			txtDay.setText(intDay);
			iv.addView(txtDay, lp);
			return iv;
		}

	}

	/**
	 * Its calStartDate, calSelected, calToday and iMonthViewCurrentMonth fields shadow the
	 * activity's fields of the same names. calendarHourses, finish, isadddata, pos, lunum and the
	 * display size are read or written on the activity.
	 */
	public class CalendarGridViewAdapter extends BaseAdapter {

		private Activity activity;
		private Calendar calStartDate = Calendar.getInstance();
		private Calendar calSelected = Calendar.getInstance();
		private Calendar calToday = Calendar.getInstance();

		private int iMonthViewCurrentMonth = 0;

		Resources resources;
		ArrayList<Date> titles;

		/**
		 * titles stays null with this constructor; getCount and getItem work only after the
		 * two-argument constructor.
		 */
		public CalendarGridViewAdapter(Activity a) {

			this.activity = a;
			resources = activity.getResources();
		}

		/**
		 * Keeps the given Calendar itself and lists its dates immediately, which moves it, so
		 * callers pass a copy.
		 */
		public CalendarGridViewAdapter(Activity a, Calendar cal) {
			this.calStartDate = cal;
			this.activity = a;
			resources = activity.getResources();
			titles = getDates();
		}

		public void setSelectedDate(Calendar cal) {
			this.calSelected = cal;
		}

		/**
		 * Example: for a month whose 1st is a Wednesday, DAY_OF_WEEK 4 minus MONDAY 2 gives iDay
		 * 2, back to Monday, then one more day to Sunday. A 1st on Sunday gives -1, raised to 6,
		 * so the grid starts a full week before it.
		 */
		private void UpdateStartDateForMonth() {

			calStartDate.set(Calendar.DATE, 1);
			iMonthViewCurrentMonth = calStartDate.get(Calendar.MONTH);

			int iDay = 0;
			int iStartDay = iFirstDayOfWeek;

			if (iStartDay == Calendar.MONDAY) {
				iDay = calStartDate.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
				if (iDay < 0)
					iDay = 6;
			}
			if (iStartDay == Calendar.SUNDAY) {
				iDay = calStartDate.get(Calendar.DAY_OF_WEEK)
						- Calendar.SUNDAY;
				if (iDay < 0)
					iDay = 6;
			}
			calStartDate.add(Calendar.DAY_OF_WEEK, -iDay);
			calStartDate.add(Calendar.DAY_OF_MONTH, -1);

		}

		/**
		 * Fills 42 cells, six weeks, starting at the computed Sunday (up to 7 days before the 1st),
		 * so the month's last days are on the grid too. This moves the Calendar passed to the
		 * constructor, which ends 42 days past the first cell.
		 */
		private ArrayList<Date> getDates() {
			
			UpdateStartDateForMonth();

			ArrayList<Date> alArrayList = new ArrayList<Date>();

			for (int n = 1; n <= 42; n++) {
				alArrayList.add(calStartDate.getTime());
				calStartDate.add(Calendar.DAY_OF_MONTH, 1);
			}
			return alArrayList;
		}

		@Override
		public int getCount() {
			return titles.size();
		}

		@Override
		public Object getItem(int position) {
			return titles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a new cell on every call, ignoring convertView. The inner layout iv gets the id
		 * position + 5000 and the cell's Date as its tag, which the touch handlers look up on
		 * gView2.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			

			MyLog.i("BaseCalendar", "屏幕高度：" + disPlayhigh);
			MyLog.i("BaseCalendar", "屏幕宽度：" + disPlayWidth);

			LinearLayout ll_main = new LinearLayout(activity);
			ll_main.setGravity(Gravity.CENTER);
			ll_main.setOrientation(LinearLayout.VERTICAL);
			ll_main.setBackgroundResource(R.drawable.cal_i_bg);
			LinearLayout itemLayout = new LinearLayout(activity);
			itemLayout.setGravity(Gravity.CENTER);
			itemLayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams lp5;

			// Cell height in pixels by exact screen size: 46 for 320x480, 85 for 540x960, 120 for
			// 720x1280, and FILL_PARENT otherwise.
			if (disPlayWidth == 320 && disPlayhigh == 480) {
				MyLog.i("BaseCalendar", "是小屏的");
				lp5 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 46);
			}else if(disPlayWidth == 540 && disPlayhigh == 960){
				MyLog.i("BaseCalendar", "是大屏的");
				lp5 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 85);
			}else if(disPlayWidth == 720 && disPlayhigh == 1280){
				MyLog.i("BaseCalendar", "是大屏的");
				lp5 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 120);
				
			}else{
				lp5 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			}
			
			
			ll_main.setLayoutParams(lp5);

			LinearLayout iv = new LinearLayout(activity);
			iv.setId(position + 5000);
			LinearLayout imageLayout = new LinearLayout(activity);
			imageLayout.setOrientation(LinearLayout.HORIZONTAL);
			iv.setOrientation(LinearLayout.VERTICAL);
			iv.setBackgroundColor(Color.TRANSPARENT);
			LinearLayout.LayoutParams lp6 = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			iv.setLayoutParams(lp6);

			Date myDate = (Date) getItem(position);
			Calendar calCalendar = Calendar.getInstance();
			calCalendar.setTime(myDate);

			int iMonth = calCalendar.get(Calendar.MONTH);

			TextView txtToDay = new TextView(activity);
			if (disPlayWidth == 540 && disPlayhigh == 960) {
				txtToDay.setTextSize(10);
			} else if ((disPlayWidth == 720) && (disPlayhigh == 1280)) {
				txtToDay.setTextSize(13);
			} else {
				txtToDay.setTextSize(9);
			}
			txtToDay.setGravity(Gravity.RIGHT);

			TextView txtDay = new TextView(activity);
			txtDay.setGravity(Gravity.CENTER_HORIZONTAL);
			if (disPlayWidth == 540 && disPlayhigh == 960) {
				txtDay.setTextSize(13);
			} else if ((disPlayWidth == 720) && (disPlayhigh == 1280)) {
				txtDay.setTextSize(15);
			}
			// Days outside this adapter's month, the leading and trailing days of the 42-cell
			// grid, are drawn in the noMonth colour.
			if (iMonth == iMonthViewCurrentMonth) {
				txtToDay.setTextColor(resources.getColor(R.color.ToDayText));
				txtDay.setTextColor(resources.getColor(R.color.Text));
			} else {
				txtDay.setTextColor(resources.getColor(R.color.noMonth));
				txtToDay.setTextColor(resources.getColor(R.color.noMonth));
			}


			txtDay.setText(String.valueOf(myDate.getDate()));
			txtDay.setId(position + 500);
			iv.setTag(myDate);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			iv.addView(txtDay, lp);

			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			lp1.rightMargin = 2;

			LinearLayout ll = new LinearLayout(activity);
			android.widget.LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			ll.setLayoutParams(l);
			ll.setOrientation(LinearLayout.VERTICAL);

			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			lp2.leftMargin = 2;

			TextView tv_hourse = new TextView(activity);
			if (disPlayWidth == 540 && disPlayhigh == 960) {
				tv_hourse.setTextSize(10);
			} else if (disPlayWidth == 720 && disPlayhigh == 1280) {
				tv_hourse.setTextSize(13);
			} else {
				tv_hourse.setTextSize(9);
			}

			// House data is drawn only when a load has completed (finish) and returned at least
			// one record.
			if ((calendarHourses != null) && (calendarHourses.size() > 0)
					&& finish) {
				MyLog.i("calendarHourses.size()", "calendarHourses.size()="
						+ calendarHourses.size());
				SimpleDateFormat sd1 = new SimpleDateFormat("yyyy-MM-dd");
				String t1 = sd1.format(myDate);
				String t2 = calendarHourses.get(0).getDay();
				// The first cell whose date equals the first record's day fixes pos once per load,
				// and records are then taken as consecutive days from there. Example: a first
				// record in cell 19 makes cell 25 use record 6, drawn only if that record's day
				// equals cell 25's date. A cell drawn before the matching cell gets no data on
				// that pass.
				if (t1.equals(t2)) {
					if (!isadddata) {
						pos = position;
						isadddata = true;
					}
				}
				if (isadddata
						&& ((position - pos) < calendarHourses.size() && (position - pos) >= 0)) {

					HourseState hourseState = calendarHourses.get((position - pos));
					String calenarday = hourseState.getDay();
					System.out.println(calenarday);
					Float luprice = hourseState.getLuprice();
					String luorder = hourseState.getLuorder();
					String lustock = hourseState.getLustock();
					int ispromotion = hourseState.getIspromotion();
					// Each drawn record overwrites lunum, so the activity keeps the unit number of
					// the last cell drawn for the TimeDialogActivity Intent.
					lunum = hourseState.getLunum();
					SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
					String time = sd.format(myDate);
					if (time.equals(calenarday)) {

						tv_hourse.setText(lustock
								+ BaseCalendar.this.getResources().getString(
										R.string.room));
						txtToDay.setText(BaseCalendar.this.getResources()
								.getString(R.string.yuan)
								+ String.valueOf(luprice));

						// luorder must parse as an integer, or Integer.parseInt throws. 1 chooses
						// rent_bg and 2 chooses norent_bg; only for other values does an
						// ispromotion of 1 choose tejia_bg.
						if (1 == (Integer.parseInt(luorder))) {
							ll_main.setBackgroundResource(R.drawable.rent_bg);
						} else if (2 == (Integer.parseInt(luorder))) {
							ll_main.setBackgroundResource(R.drawable.norent_bg);
						} else if (1 == ispromotion) {
							ll_main.setBackgroundResource(R.drawable.tejia_bg);
						}
					}

				}
			}

			ll.addView(tv_hourse, lp2);
			ll.addView(txtToDay, lp1);
			iv.addView(ll);
			ll_main.addView(iv);
			itemLayout.addView(ll_main);
			return itemLayout;
		}

		@Override
		public void notifyDataSetChanged() {

			super.notifyDataSetChanged();
		}

		/**
		 * Compares only year, month and day, ignoring the time of day, through the Date getters,
		 * which read in the default time zone.
		 */
		private Boolean equalsDate(Date date1, Date date2) {
			if (date1.getYear() == date2.getYear()
					&& date1.getMonth() == date2.getMonth()
					&& date1.getDate() == date2.getDate())
				return true;
			else
				return false;
		}

	}

	/**
	 * Wraps January back to December of the previous year. DAY_OF_MONTH is set to 1 so that a day
	 * such as 31 cannot roll the lenient Calendar into the following month once MONTH changes.
	 */
	private void setPrevViewItem() {
		iMonthViewCurrentMonth--;

		if (iMonthViewCurrentMonth == -1) {
			iMonthViewCurrentMonth = Calendar.DECEMBER;
			iMonthViewCurrentYear--;
		}
		calStartDate.set(Calendar.DAY_OF_MONTH, 1);
		calStartDate.set(Calendar.MONTH, iMonthViewCurrentMonth);
		calStartDate.set(Calendar.YEAR, iMonthViewCurrentYear);
	}

	/**
	 * Copies the time by milliseconds, so calSelected and calStartDate stay separate objects from
	 * calToday.
	 */
	private void setToDayViewItem() {
		calSelected.setTimeInMillis(calToday.getTimeInMillis());
		calSelected.setFirstDayOfWeek(iFirstDayOfWeek);
		calStartDate.setTimeInMillis(calToday.getTimeInMillis());
		calStartDate.setFirstDayOfWeek(iFirstDayOfWeek);
	}

	private void setNextViewItem() {
		// 12 wraps to January, and the year goes up by one, so December of year Y becomes January
		// of Y+1.
		iMonthViewCurrentMonth++;
		if (iMonthViewCurrentMonth == 12) {
			iMonthViewCurrentMonth = Calendar.JANUARY;
			iMonthViewCurrentYear++;
		}
		calStartDate.set(Calendar.DAY_OF_MONTH, 1);
		calStartDate.set(Calendar.MONTH, iMonthViewCurrentMonth);
		calStartDate.set(Calendar.YEAR, iMonthViewCurrentYear);
	}

	/**
	 * Unlike the adapter's copy, this stops on the Monday with no extra day. Month and year are
	 * recorded before the move, so they name the month of the 1st even when that Monday falls in
	 * the previous month.
	 */
	private void UpdateStartDateForMonth() {
		calStartDate.set(Calendar.DATE, 1);

		iMonthViewCurrentMonth = calStartDate.get(Calendar.MONTH);
		iMonthViewCurrentYear = calStartDate.get(Calendar.YEAR);
		

		tv_title_year
				.setText(calStartDate.get(Calendar.YEAR) + ""
				);
		String[] sarr = getResources().getStringArray(R.array.cal_month);
		tv_title_month.setText(sarr[calStartDate.get(Calendar.MONTH)]);

		int iDay = 0;
		int iStartDay = iFirstDayOfWeek;
		if (iStartDay == Calendar.MONDAY) {
			iDay = calStartDate.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
			if (iDay < 0)
				iDay = 6;
		}
		if (iStartDay == Calendar.SUNDAY) {
			iDay = calStartDate.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
			if (iDay < 0)
				iDay = 6;
		}
		calStartDate.add(Calendar.DAY_OF_WEEK, -iDay);
	}

	/**
	 * Sets calToday to now. It then starts calStartDate from calSelected, or from the current time
	 * when calSelected holds millisecond 0, and returns the shared calStartDate object rather than
	 * a copy.
	 */
	private Calendar getCalendarStartDate() {
		calToday.setTimeInMillis(System.currentTimeMillis());
		calToday.setFirstDayOfWeek(iFirstDayOfWeek);

		if (calSelected.getTimeInMillis() == 0) {
			calStartDate.setTimeInMillis(System.currentTimeMillis());
			calStartDate.setFirstDayOfWeek(iFirstDayOfWeek);
		} else {
			calStartDate.setTimeInMillis(calSelected.getTimeInMillis());
			calStartDate.setFirstDayOfWeek(iFirstDayOfWeek);
		}
		return calStartDate;
	}

	@Override
	public void onPreExecute(SearchTask task) {

	}

	/**
	 * Clears finish first so getView draws no stale data during the request. The result is true
	 * only when the reply parses as successful. The reply's error message is stored on the task
	 * whenever it parses, and any exception leaves the result false.
	 */
	@Override
	public boolean searchBack(SearchTask task) {

		boolean searchResult = false;
		finish = false;
		try {
			MyLog.i("BaseCalendar", userid + ":" + luid + ":" + stime + ":"
					+ etime);
			String result = SeverManage.searchHourse(userid, luid, stime, etime);
			MyLog.i("getcalendar result string is :", result);
			JsonResult jsonResult = JsonResultResolve.getRequestResult(result);
			task.setErrorMessage(jsonResult.getErrMessage());
			if (jsonResult.isSuccessful()) {
				calendarHourses = JsonResultResolve.getPeriodHourses(result);
				
				searchResult = true;

			}
		} catch (IOException e) {

			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return searchResult;
	}

	@Override
	public void searchSuccessful(SearchTask task) {
		// Refreshes only gAdapter, the shown month; the neighbouring grids pick up the data when
		// CreateGirdView next rebuilds them.
		finish = true;
		gAdapter.setSelectedDate(calSelected);
		gAdapter.notifyDataSetChanged();

	}

	@Override
	public void searchFail(SearchTask task) {
		// Shows the stored error message only when it is not empty; otherwise a failure shows
		// nothing.
		if (task.getErrorMessage() != null
				&& !"".equals(task.getErrorMessage())) {
			Globle.showToast(this, task.getErrorMessage());
		}
	}

	@Override
	protected void onPause() {
		if (searchHourse != null) {
			if (isshowdialog) {
				searchHourse.closeProgressDialog();
			}
		}
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Finishes the activity on the Back key but returns false, so the dialog's own Back handling
	 * still runs.
	 */
	DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				BaseCalendar.this.finish();
			}
			return false;
		}

	};
}
