/*
 * Shows a paged list of server notices for the stored user, greys the ones already read, and opens
 * a small popup with a notice's text when its row is tapped. onCreate loads the ids of notices
 * read in earlier sessions from the local notice table, cancels posted notifications and starts
 * the first request. searchBack fetches a page of 10 from offset; searchSuccessful sorts it and
 * appends it to alldate, and the scroll listener asks for the next page once the last row is
 * visible. The finish flag, shared by the scroll listener and the callbacks, keeps at most one
 * request running. Ids tapped this session are kept in memory and written to the table in
 * onDestroy.
 */
package com.cyneno.shortrent.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.cyneno.db.PigOpenHelper;
import com.cyneno.models.JsonResult;
import com.cyneno.models.Notice;
import com.cyneno.shortrent.R;
import com.cyneno.shortrent.service.JsonResultResolve;
import com.cyneno.shortrent.service.SeverManage;
import com.cyneno.shortrent.service.ShareData;
import com.cyneno.utils.ActivityManagerUtils;
import com.cyneno.utils.Globle;
import com.cyneno.utils.MyLog;
import com.cyneno.utils.SearchBGAsyncInterface;
import com.cyneno.utils.SearchTask;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 通知模块
 */
public class TabNoti extends Activity implements SearchBGAsyncInterface {

    private static Boolean isExit = false;
    private static Boolean hasTask = false;
    private JsonResult searchNoticeResult;
    private List<Notice> notices;
    private List<Notice> alldate;
    private LayoutInflater mInflater;
    private MainTabActivity mparent;
    private ListView lv_notice;
    private NoticeAdapter adapter;
    private View footer;
    private PopupWindow pw;
    private PigOpenHelper helper;

    private SearchTask searchNoticeTask;
    /**
     * Number of rows the next request skips; set from the row count in onScroll, 0 for the first
     * page.
     */
    private int offset = 0;

    private int usertype = 2;
    private int userid;
    /**
     * True while no page request is running; onScroll starts a load only when it is true.
     */
    private boolean finish = true;
    private Notice notice;
    /**
     * Notice ids marked read in earlier sessions, loaded from the notice table by searchId.
     */
    List<Integer> sqlId;
    /**
     * Ids tapped in this session that are not in sqlId yet; written to the table in onDestroy, and
     * used by getView to grey rows.
     */
    List<Integer> inseartId;
    /**
     * True only while the current task is the first-page one built with true, so onPause closes
     * only that task's progress dialog.
     */
    boolean isshowdialog;

    /**
     * Removes TabStates from the parent tab host and shows TabOrder in its place.
     */
    public void goBack() {
        mparent.removeStartedActivity(TabStates.class);
        mparent.updateBodyView(TabOrder.class, new Intent(this, TabOrder.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_noti);
        ActivityManagerUtils.getScreenManager().pushActivity(this);
        mparent = (MainTabActivity) this.getParent();
        adapter = new NoticeAdapter();

        // Both id lists must exist before searchId fills sqlId and before any row is drawn or
        // tapped.
        sqlId = new ArrayList<Integer>();

        inseartId = new ArrayList<Integer>();

        helper = new PigOpenHelper(this);

        searchId();

        // Resets the stored "noticeCount" counter to zero each time this screen is created.
        ShareData.setfunCount(this, "noticeCount", 0);
        MyLog.i("tabnotice", "系统通知模块访问了" + ShareData.getfunCount(this, "noticeCount", 1));

        mInflater = (LayoutInflater) TabNoti.this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        footer = mInflater.inflate(R.layout.footer, null);


        lv_notice = (ListView) findViewById(R.id.lv_notice);

        // alldate must exist before the first page arrives, since searchSuccessful appends to it
        // and the adapter counts it.
        initdate();

        // The first page is fetched with offset 0 and the third argument true; later pages are
        // started from onScroll with false.
        searchNoticeTask = new SearchTask(TabNoti.this, TabNoti.this, true);
        isshowdialog = true;
        searchNoticeTask.execute();

        lv_notice.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The loading footer sits after the last notice, so its position equals
                // getCount(); this check ignores taps on it.
                if (position < adapter.getCount() && position >= 0) {

                    notice = (Notice) adapter.getItem(position);

                    // Ids already stored from earlier sessions or queued in this one are not queued
                    // again.
                    if (!sqlId.contains(notice.getId()) && !inseartId.contains(notice.getId())) {
                        inseartId.add(notice.getId());
                    }

                    // The tapped row is greyed straight away; later redraws keep it grey because
                    // getView finds its id in inseartId or sqlId.
                    TextView tv_content = (TextView) view
                            .findViewById(R.id.tv_notice_content);
                    TextView tv_dt = (TextView) view
                            .findViewById(R.id.tv_notice_time);
                    TextView tv_notice_date = (TextView) view
                            .findViewById(R.id.tv_notice_date);

                    tv_content.setTextColor(Color.GRAY);
                    tv_dt.setTextColor(Color.GRAY);
                    tv_notice_date.setTextColor(Color.GRAY);

                    // 靠近列表底部的条目在上方弹出，其余在下方弹出
                    int lastPostion = lv_notice.getLastVisiblePosition();
                    // With 8 rows and last visible position 7, tapping row 6 or 7 opens the popup
                    // above; any other row, or any row when there are 5 or fewer, opens it below.
                    if (adapter.getCount() > 5) {
                        if (position == lastPostion) {
                            showPopUp(view, notice);
                        } else if (position == lastPostion - 1) {
                            showPopUp(view, notice);
                        } else {
                            showpopupwindow(view, notice);
                        }
                    } else {
                        showpopupwindow(view, notice);
                    }
                }
            }
        });

        lv_notice.setOnScrollListener(new MyOnScallListener());

        clearNotices();
    }

    private void clearNotices() {
        // Each key of the "noticeid" preferences is a notification id; it must be a decimal
        // integer, or parseInt throws here.
        SharedPreferences sp = getSharedPreferences("noticeid", Context.MODE_PRIVATE);
        Map<String, ?> storedIds = sp.getAll();
        List<String> notificationIds = new ArrayList<String>(
                storedIds.keySet());

        NotificationManager nm = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
        for (String notificationId : notificationIds) {
            nm.cancel(Integer.parseInt(notificationId));
        }

        // Once every stored notification is cancelled, the ids are cleared so they are not
        // cancelled again.
        sp.edit().clear().commit();
    }

    private void searchId() {
        // Reads every row of the notice table and collects its noticeid column into sqlId; it runs
        // once, before the first page is requested.
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor cursor = db.query("notice", null, null, null, null, null, null);

        while (cursor.moveToNext()) {

            int noticeId = cursor.getInt(cursor.getColumnIndex("noticeid"));
            MyLog.i("TabNoti", "以前的通知id=" + noticeId);

            sqlId.add(noticeId);
        }
        if (cursor != null) {

            cursor.close();
        }
        db.close();
    }

    @Override
    protected void onResume() {
        // Records "notice" as the active tab index in shared data.
        ShareData.setString(this, "activeindex", "notice");
        super.onResume();
        MobclickAgent.onResume(this);
    }

    private void initdate() {
        userid = ShareData.getInt(this, "userid");
        alldate = new ArrayList<Notice>();
    }

    // 在条目上方弹出PopupWindow
    private void showPopUp(View v, Notice notice) {

        LayoutInflater inflater = (LayoutInflater) TabNoti.this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.notice_pw, null);
        // The popup has the tapped row's width and is 150 pixels tall.
        PopupWindow popupWindow = new PopupWindow(view, v.getWidth(), 150);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable()); // 要为popupWindow设置一个背景才有效

        TextView tv_content = (TextView) view
                .findViewById(R.id.notice_tv_content);
        TextView tv_dt = (TextView) view.findViewById(R.id.notice_tv_dt);
        tv_content.setText(notice.getContent());
        tv_content.setTextColor(Color.BLACK);
        tv_dt.setText(notice.getTime());
        tv_dt.setTextColor(Color.BLACK);

        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // The popup's top is set one popup height above the row's top on screen, so it ends where
        // the row starts; a row at y=900 gives a popup at y=750.
        popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, location[0],
                location[1] - popupWindow.getHeight());
    }

    /**
     * Opens a full-width popup 150 pixels tall right below the tapped row, keeping it in pw.
     */
    private void showpopupwindow(View view, Notice notice) {
        LayoutInflater inflater = (LayoutInflater) TabNoti.this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.notice_pw, null);
        pw = new PopupWindow(v, LayoutParams.MATCH_PARENT, 150);

        TextView tv_content = (TextView) v.findViewById(R.id.notice_tv_content);
        TextView tv_dt = (TextView) v.findViewById(R.id.notice_tv_dt);
        tv_content.setText(notice.getContent());
        tv_content.setTextColor(Color.BLACK);
        tv_dt.setText(notice.getTime());
        tv_dt.setTextColor(Color.BLACK);

        pw.setAnimationStyle(android.R.style.Animation_Dialog);
        pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // 要为popupWindow设置一个背景才有效
        pw.setOutsideTouchable(true);
        pw.showAsDropDown(view);
        pw.update();
    }

    @Override
    public void onPreExecute(SearchTask task) {

    }

    @Override
    public boolean searchBack(SearchTask task) {
        boolean result = false;
        // finish stays false from here until searchSuccessful or searchFail, so onScroll starts
        // no second request while this one runs.
        finish = false;
        try {
            // Requests 10 notices from offset; the parsed error message goes on the task so
            // searchFail can show it.
            String str = SeverManage.searchNotice(userid, usertype, offset, 10);
            MyLog.i("noticeresult string is :", str);
            JsonResult jsonResult = JsonResultResolve.getRequestResult(str);
            task.setErrorMessage(jsonResult.getErrMessage());

            if (jsonResult.isSuccessful()) {
                // notices holds only the newest page, not the whole list; on failure or an
                // exception it keeps the previous page and false is returned.
                notices = JsonResultResolve.getNotices(str);
                result = true;
            } else {
                result = false;
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 0 until the first page succeeds, then 1; it decides whether the adapter still has to be
     * attached.
     */
    int flag = 0;

    @Override
    public void searchSuccessful(SearchTask task) {
        // Only the new page is sorted newest first before it is appended, so order is kept within
        // each page, not across pages.
        Collections.sort(notices, new DateComparator());
        alldate.addAll(notices);
        finish = true;

        if (flag == 0) {

            // Adding the footer before setAdapter makes the ListView wrap the adapter so footers
            // can be added and removed later; older Android versions refuse addFooterView after
            // setAdapter otherwise.
            lv_notice.addFooterView(footer);

            lv_notice.setAdapter(adapter);

            lv_notice.removeFooterView(footer);

        } else {
            // Later pages remove the loading footer that onScroll added.
            if (lv_notice.getFooterViewsCount() > 0) {
                lv_notice.removeFooterView(footer);
            }
        }

        // An empty page skips the refresh, and because notices is then empty, onScroll stops
        // asking for more.
        if (notices.size() > 0) {
            adapter.notifyDataSetChanged();
        }
        flag = 1;
    }

    @Override
    public void searchFail(SearchTask task) {
        // Paging may start again, and the loading footer goes.
        finish = true;
        if (lv_notice.getFooterViewsCount() > 0) {
            lv_notice.removeFooterView(footer);
        }
        // A toast is shown only for a non-null, non-empty message.
        if (task.getErrorMessage() != null
                && !"".equals(task.getErrorMessage())) {
            Globle.showToast(this, task.getErrorMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

        if (searchNoticeTask != null && isshowdialog)
            searchNoticeTask.closeProgressDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels the exit timer and drops its reference.
        if (tExit != null) {
            tExit.cancel();// 将原任务从队列中移除
            tExit = null;
        }

        // Reports the number of loaded notices as an analytics event of type "notice".
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("type", "notice");
        map.put("quantity", alldate.size() + "");
        MobclickAgent.onEvent(TabNoti.this, "nmcount", map);

        // Queued ids are inserted in one transaction; none is already in sqlId, since the click
        // handler only queues ids in neither list.
        if (inseartId.size() > 0) {
            SQLiteDatabase sqliteDB = helper.getWritableDatabase();
            sqliteDB.beginTransaction();

            for (Integer id : inseartId) {

                sqliteDB.execSQL("insert into notice(noticeid) values(" + id + ");");
                MyLog.i("TabMoti", "刚才已读通知的id=" + id);
            }
            sqliteDB.setTransactionSuccessful();
            sqliteDB.endTransaction();
            sqliteDB.close();
        }
    }


    /**
     * Serves alldate to the list; positions map straight onto alldate, and the item id is the
     * position.
     */
    private class NoticeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return alldate.size();
        }

        @Override
        public Object getItem(int position) {
            return alldate.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;

            if (convertView == null) {
                view = getLayoutInflater().inflate(R.layout.notice_item, null);
                holder = new ViewHolder();
                holder.tv_notice_content = (TextView) view
                        .findViewById(R.id.tv_notice_content);
                holder.tv_notice_time = (TextView) view
                        .findViewById(R.id.tv_notice_time);
                holder.tv_notice_date = (TextView) view
                        .findViewById(R.id.tv_notice_date);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            // Uses the activity's notice field; the click handler sets it again before each use.
            notice = alldate.get(position);
            String dt = notice.getTime();

            MyLog.i("通知内容：", notice.getContent());
            MyLog.i("通知时间：", notice.getTime());
            // The time is parsed as yyyy-MM-dd HH:mm:ss and split into a time view and a date
            // view; if parsing fails, the row is returned without new text or colours, so a
            // recycled row keeps its old ones.
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date date = sd.parse(dt);
                String t = new SimpleDateFormat("HH" + ":mm:ss").format(date);
                String d = new SimpleDateFormat("yyyy-MM-dd").format(date);

                int id = notice.getId();

                // A row is grey if its id was tapped this session or read before, black otherwise.
                if (inseartId.contains(id)) {
                    holder.tv_notice_content.setTextColor(Color.GRAY);
                    holder.tv_notice_time.setTextColor(Color.GRAY);
                    holder.tv_notice_date.setTextColor(Color.GRAY);
                } else if (sqlId.contains(id)) {
                    holder.tv_notice_content.setTextColor(Color.GRAY);
                    holder.tv_notice_time.setTextColor(Color.GRAY);
                    holder.tv_notice_date.setTextColor(Color.GRAY);
                } else {
                    holder.tv_notice_content.setTextColor(Color.BLACK);
                    holder.tv_notice_time.setTextColor(Color.BLACK);
                    holder.tv_notice_date.setTextColor(Color.BLACK);
                }

                holder.tv_notice_content.setText(notice.getContent());
                holder.tv_notice_time.setText(t);
                holder.tv_notice_date.setText(d);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return view;
        }
    }

    /**
     * Holds the three text views of a row, stored as the view's tag so recycled rows skip
     * findViewById.
     */
    static class ViewHolder {
        TextView tv_notice_content;
        TextView tv_notice_time;
        TextView tv_notice_date;
    }

    private final class MyOnScallListener implements
            android.widget.AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            MyLog.i("i", " scrollState " + scrollState);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

            // A new page loads only when the last row is visible, no load is running and the
            // previous page was not empty. With 10 rows all shown, itemCount is 10 and the next
            // page skips those 10 (offset 10). finish is cleared here so that scroll callbacks
            // before the task runs start no second load.
            int itemCount = firstVisibleItem + visibleItemCount;
            if (notices != null && itemCount == totalItemCount && finish
                    && notices.size() > 0) {
                finish = false;
                // The footer shows as the loading row until searchSuccessful or searchFail removes
                // it.
                lv_notice.addFooterView(footer);
                offset = itemCount;
                // A new task is made for each page, with false and isshowdialog false, so onPause
                // leaves its dialog alone.
                searchNoticeTask = new SearchTask(TabNoti.this, TabNoti.this,
                        false);
                isshowdialog = false;
                searchNoticeTask.execute();
            }
        }
    }

    /**
     * Orders notices newest first by their parsed time.
     */
    private class DateComparator implements Comparator<Notice> {

        @Override
        public int compare(Notice notice1, Notice notice2) {

            long ms1 = 0;
            long ms2 = 0;
            try {
                ms1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .parse(notice1.getTime()).getTime();
                ms2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .parse(notice2.getTime()).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // ms2 is compared to ms1, giving descending order. If notice1's time fails to parse,
            // both stay 0 and the pair counts as equal; if only notice2's fails, it counts as 0
            // and sorts after notice1.
            return Long.compare(ms2, ms1);
        }
    }

    /**
     * Cancelled and cleared in onDestroy; when run, task resets isExit and sets hasTask.
     */
    Timer tExit = new Timer();
    TimerTask task = new TimerTask() {

        @Override
        public void run() {
            isExit = false;
            hasTask = true;
        }
    };
}
