/*
 * Shows a paged list of recommended rooms for the userid and luid passed in the launching intent,
 * and returns the chosen room's link to the caller. onCreate starts a SearchTask that calls back
 * into searchBack, which fetches one page of step rows from offset and parses it into
 * hourseResources. searchSuccessful then appends that page to alldate, the list the adapter
 * renders. The scroll listener asks for the next page once the last row is visible, but only after
 * the first page has loaded, while no fetch is running, and while the previous page was not empty.
 * Tapping a room sets a result carrying its URL and closes the screen.
 */
package com.cyneno.shortrent.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.cyneno.models.HourseResource;
import com.cyneno.models.JsonResult;
import com.cyneno.shortrent.R;
import com.cyneno.shortrent.service.JsonResultResolve;
import com.cyneno.shortrent.service.SeverManage;
import com.cyneno.utils.ActivityManagerUtils;
import com.cyneno.utils.AsyncBitmapLoader;
import com.cyneno.utils.AsyncImageLoader;
import com.cyneno.utils.Globle;
import com.cyneno.utils.ImageUtil;
import com.cyneno.utils.MyLog;
import com.cyneno.utils.SearchBGAsyncInterface;
import com.cyneno.utils.SearchTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 房间推荐界面
 */
public class RoomRecomActivity extends Activity implements SearchBGAsyncInterface {
    private ListView lv_roomrecom;
    private RoomRecomAdapter adapter;
    /**
     * Every row loaded so far, in page order; the adapter reads it and each successful fetch
     * appends to it.
     */
    private List<HourseResource> alldate;
    /**
     * Holds only the most recent page, replaced by each successful searchBack; an empty page here
     * stops further paging in onScroll.
     */
    private List<HourseResource> hourseResources;
    private SearchTask roomrecomTask;
    private Button btn_back;
    private String userid;
    private LayoutInflater mInflater;
    private MainTabActivity mparent;
    /**
     * Read from the intent with 0 as default and sent unchanged with every page request.
     */
    private int luid;
    private boolean isfirst; //首次加载是否完成
    /**
     * Shown only while a later page is loading; onScroll adds it and both result callbacks remove
     * it.
     */
    private View footer;// 底部布局

    private HourseResource hourseResource;
    private JsonResult searchStateResult;
    private SearchTask hourseStateTask;
    /**
     * Index of the first row to request: 0 for the first page, later set to the row count reached
     * at the bottom of the list.
     */
    private int offset = 0;
    /**
     * Rows requested per page.
     */
    private int step = 10;
    /**
     * False while a fetch is in flight, so scrolling cannot start a second overlapping request. It
     * is set true again in searchSuccessful or searchFail.
     */
    private boolean finish = true;
    private boolean flag = true;
    /**
     * onPause closes the task's progress dialog only when this is true; each task start here sets
     * it false.
     */
    private boolean isshowdialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.roomrecom);
        ActivityManagerUtils.getScreenManager().pushActivity(this);
        mparent = (MainTabActivity) getParent();
        alldate = new ArrayList<HourseResource>();
        btn_back = (Button) findViewById(R.id.btn_back);
        lv_roomrecom = (ListView) findViewById(R.id.lv_roomrecom);
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footer = mInflater.inflate(R.layout.footer, null);

        isfirst = false;
        // Must run before the first task starts, since searchBack sends userid and luid with the
        // request.
        getintentdate();
        // 返回Activity
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 选中推荐房间后带着其链接返回
        lv_roomrecom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The loading footer sits at position alldate.size() and is no room.
                if (position >= alldate.size()) {
                    return;
                }
                hourseResource = (HourseResource) adapter.getItem(position);
                String luUrl = hourseResource.getLuurl();
                String luname = hourseResource.getLuname();
                MyLog.i("roomrecom", luname + "推荐房间的名称");
                // A room without a URL is ignored and the screen stays open.
                if (luUrl != null) {
                    Intent intent = new Intent(RoomRecomActivity.this, MsgDetailActivity.class);
                    intent.putExtra("url", luUrl);
                    // The caller receives result code 200 with the url extra, and finish() hands
                    // it back.
                    setResult(200, intent);
                    finish();
                }
            }
        });

        // The first page is requested with offset 0; its rows appear once searchSuccessful appends
        // them to alldate.
        roomrecomTask = new SearchTask(this, this, false);
        isshowdialog = false;
        roomrecomTask.execute();
        adapter = new RoomRecomAdapter();
        // Adding the footer before setAdapter makes the list wrap the adapter so footers can be
        // added later, which older Android versions do not allow after setAdapter; it is removed
        // at once so it shows only during paging loads.
        lv_roomrecom.addFooterView(footer);
        lv_roomrecom.setAdapter(adapter);
        lv_roomrecom.removeFooterView(footer);
        lv_roomrecom.setOnScrollListener(new MyOnScallListener());

    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause in onPause for session analytics.
        MobclickAgent.onResume(this);
    }

    /**
     * 得到页面跳转时传来的值
     */
    private void getintentdate() {
        Intent intent = getIntent();
        userid = intent.getStringExtra("userid");
        luid = intent.getIntExtra("luid", 0);
    }

    /**
     * 刚开始加载时调用
     *
     * @param task
     */
    @Override
    public void onPreExecute(SearchTask task) {

    }

    /**
     * 异步回调
     *
     * @param task
     */
    @Override
    public boolean searchBack(SearchTask task) {
        // Shadows the field of the same name; it becomes true only when the server reports success
        // and the page parses, while any exception leaves it false.
        boolean flag = false;
        finish = false;
        try {
            MyLog.i("recominfo", userid + luid + offset + step);
            String resultString = SeverManage.searchRoomRecom(userid, luid, offset, step);

            MyLog.i("room recom result string is :", resultString);
            searchStateResult = JsonResultResolve.getResult(resultString);
            if (searchStateResult.isSuccessful()) {
                hourseResources = JsonResultResolve.getHourseStates(searchStateResult.getValueObj());

                // The storage check and loop only log each picture path; no image is fetched here.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    for (HourseResource hourse : hourseResources) {
                        String path = hourse.getLupic();
                        MyLog.i("lupic_path", path);
                    }
                }
                flag = true;
            } else {
                // The server's message is kept on the task so searchFail can show it as a toast.
                task.setErrorMessage(searchStateResult.getErrMessage());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    @Override
    public void searchSuccessful(SearchTask task) {
        // Appends rather than replaces, so earlier pages stay on screen; with offsets 0 and 10 the
        // list grows to 10, then 20 rows.
        alldate.addAll(hourseResources);
        finish = true;
        // From now on onScroll may request further pages.
        isfirst = true;
        if (lv_roomrecom.getFooterViewsCount() > 0) {
            lv_roomrecom.removeFooterView(footer);
        }
        // An empty page adds nothing and leaves hourseResources empty, which makes onScroll stop
        // asking for more.
        if (hourseResources.size() > 0) {
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void searchFail(SearchTask task) {
        // Paging may start again, and the loading footer goes.
        finish = true;
        if (lv_roomrecom.getFooterViewsCount() > 0) {
            lv_roomrecom.removeFooterView(footer);
        }
        // A null or empty message shows no toast.
        if (task.getErrorMessage() != null && !"".equals(task.getErrorMessage())) {
            Globle.showToast(this, task.getErrorMessage());
        }
    }

    /**
     * listview适配器
     *
     */
    private class RoomRecomAdapter extends BaseAdapter {
        private LayoutInflater lf;
        AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
        /**
         * Supplies row pictures; getView handles both the bitmap returned at once and the one
         * delivered later through the callback.
         */
        AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();

        public RoomRecomAdapter() {
            this.lf = LayoutInflater.from(RoomRecomActivity.this);
        }

        @Override
        public int getCount() {
            // Counts only loaded rooms, so the footer is never an item.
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
            View v = null;
            ViewHolder viewHolder = null;
            // Rows are inflated once and then recycled; the holder stored as the tag keeps their
            // child views, so findViewById runs only on first inflation.
            if (convertView == null) {
                v = getLayoutInflater()
                        .inflate(R.layout.roomrecom_item, null);

                viewHolder = new ViewHolder();
                viewHolder.iv_msg_lupic = (ImageView) v
                        .findViewById(R.id.iv_msg_lupic);
                viewHolder.tv_ludescription = (TextView) v
                        .findViewById(R.id.tv_ludescription);
                viewHolder.tv_luaddres = (TextView) v
                        .findViewById(R.id.tv_luaddres);
                viewHolder.tv_luprice = (TextView) v
                        .findViewById(R.id.tv_luprice);
                v.setTag(viewHolder);
            } else {
                v = convertView;
                viewHolder = (ViewHolder) v.getTag();
            }
            // Also overwrites the activity's hourseResource field, which the click handler sets
            // again before it uses it.
            hourseResource = alldate.get(position);

            ImageView iv_msg_lupic = viewHolder.iv_msg_lupic;

            // A non-null returned bitmap is drawn now; the callback draws a bitmap delivered
            // later, both with corners rounded to radius 10.
            Bitmap lupic = asyncBitmapLoader.loadBitmap(
                    iv_msg_lupic, hourseResource.getLupic(),
                    new AsyncBitmapLoader.ImageCallBack() {
                        @Override
                        public void imageLoad(
                                ImageView imageView,
                                Bitmap bitmap) {

                            Bitmap lupic = ImageUtil
                                    .getRoundedCornerBitmap(
                                            bitmap, 10);

                            imageView.setImageBitmap(lupic);
                        }
                    });

            // With no bitmap yet, the default house image is shown, so a recycled row does not
            // keep another room's picture.
            if (lupic == null) {
                lupic = BitmapFactory.decodeResource(
                        getResources(), R.drawable.default_hourse_img);
                lupic = ImageUtil.getRoundedCornerBitmap(lupic, 10);
                iv_msg_lupic.setImageBitmap(lupic);
            } else {
                Bitmap roundedCornerBitmap = ImageUtil
                        .getRoundedCornerBitmap(lupic, 10);
                iv_msg_lupic.setImageBitmap(roundedCornerBitmap);
            }

            viewHolder.tv_ludescription.setText(hourseResource.getLuname());

            viewHolder.tv_luaddres.setText(hourseResource.getLuaddr());
            // The price reads as the yuan string, then the value, then the per-night string.
            viewHolder.tv_luprice.setText(getResources()
                    .getString(R.string.yuan)
                    + hourseResource.getLuprice()
                    + getResources().getString(R.string.everynight));

            return v;
        }

    }

    /**
     * 滑动监听事件
     *
     */
    private final class MyOnScallListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            MyLog.i("i", " scrollState " + scrollState);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // With firstVisibleItem 3 and 7 rows visible out of 10, lastItemId is 10, equal to
            // totalItemCount, so the bottom has been reached.
            int lastItemId = firstVisibleItem + visibleItemCount;
            if (hourseResources != null && isfirst
                    && lastItemId == totalItemCount && finish
                    && hourseResources.size() > 0) {
                // Set here, not only in searchBack, so scroll callbacks before the task runs start
                // no second request.
                finish = false;
                lv_roomrecom.addFooterView(footer);
                // With 10 rows shown and the last one visible, the next page skips those 10
                // (offset 10).
                offset = lastItemId;
                MyLog.i("tabmessage", "加载到了第" + offset + "页");
                roomrecomTask = new SearchTask(RoomRecomActivity.this, RoomRecomActivity.this, false);
                isshowdialog = false;
                roomrecomTask.execute();

            }
        }
    }

    static class ViewHolder {
        ImageView iv_msg_lupic;
        TextView tv_ludescription;
        TextView tv_luaddres;
        TextView tv_luprice;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a task started with a dialog needs closing; every start in this class sets
        // isshowdialog false.
        if (roomrecomTask != null && isshowdialog) {
            roomrecomTask.closeProgressDialog();
        }
        MobclickAgent.onPause(this);
    }
}
