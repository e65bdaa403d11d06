/*
 * Shows a paged list of the user's listings with two price-order buttons, loaded from the server
 * through SearchTask. Each request sends orderby, offset and step (10 per page). searchBack stores
 * the page in hourseResources along with the total, and searchSuccessful appends that page to
 * alldata, which the adapter displays. Scrolling to the bottom requests the next page. The price
 * buttons reset offset, clear alldata and search again. Scroll and button searches start only
 * while finish is true, and tapping a row swaps the parent's body to BaseCalendar for that
 * listing.
 */
package com.cyneno.shortrent.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.cyneno.models.HourseResource;
import com.cyneno.models.JsonResult;
import com.cyneno.shortrent.R;
import com.cyneno.shortrent.service.JsonResultResolve;
import com.cyneno.shortrent.service.SeverManage;
import com.cyneno.shortrent.service.ShareData;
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
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TabStates extends Activity implements View.OnClickListener,
        SearchBGAsyncInterface {
	private static Boolean isExit = false;
	private static Boolean hasTask = false;
    private RelativeLayout highpriceBtn;
    private RelativeLayout lowpriceBtn;
    private TextView tv_hightprice;
    private TextView tv_lowprice;
    private ListView statelistview;
    private TextView totalHourse;

    private HourseStateAdapter adapter;
    private LayoutInflater mInflater;
    private ImageLoader mLoader;
    private View footer;
    /**
     * 1 is sent for the high-price button and 2 for the low-price button.
     */
    private int orderby = 1;
    // 搜索偏移量
    private int offset = 0;
    // 搜索记录步数
    private int step = 10;

    private MainTabActivity mParent;
    private SearchTask hourseStateTask;
    private boolean isshowdialog;
    private JsonResult searchStateResult;
    private List<HourseResource> hourseResources;
    /**
     * Every page loaded since the last reset; hourseResources holds only the latest page.
     */
    private List<HourseResource> alldata;
    private int total;
    private int userid;
    /**
     * Stays false until the first successful load, so onScroll cannot page before the list has
     * been filled once.
     */
    private boolean isfirst;
    private String filePath;
    private AsyncBitmapLoader asyncBitmapLoader;
    private boolean isUpSort = true;
    /**
     * Gate that onScroll and the price buttons check before they start a search.
     */
    private boolean finish = true;
    private boolean flag = true;

    /**
     * 0 until the first successful load; it selects the branch of searchSuccessful that attaches
     * the adapter.
     */
    int flag1 = 0;

    Timer tExit = new Timer();

    /**
     * When run, this resets the static isExit and sets hasTask; the statics are shared by all
     * instances.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            isExit = false; // 取消退出
            hasTask = true;
        }
    };

    /**
     * Drops this screen from the parent's started activities and shows TabOrder in the body
     * instead.
     */
    public void goBack() {

        mParent.removeStartedActivity(TabStates.class);

        Intent i = new Intent(this, TabOrder.class);

        mParent.updateBodyView(TabOrder.class, i);

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_states);
		ActivityManagerUtils.getScreenManager().pushActivity(this);

        // A shared image loader used by the rows; the scroll listener pauses and resumes it.
        mLoader = ImageLoader.getInstance(this);
        ShareData.setfunCount(this,"stateCount",0);
        MyLog.i("tabstates","房态模块访问了" + ShareData.getfunCount(this,"stateCount",1));



        mParent = (MainTabActivity) getParent();
        isfirst = false;
        initXML();
        // initdata must run before searchHourseState, because the search reads userid and
        // searchSuccessful appends to alldata.
        initdata();

        searchHourseState();
        // The adapter is attached to the list only in the first searchSuccessful.
        adapter = new HourseStateAdapter();
        statelistview.setOnScrollListener(new MyOnScallListener());
    }

    protected void onResume() {

        ShareData.setString(this, "activeindex", "state");
        super.onResume();
        MobclickAgent.onResume(this);
    }

    private void searchHourseState() {
        if (!Globle.isNullString(userid + "")) {
            // This search is created with true, unlike the paging search in onScroll; isshowdialog
            // follows it so onPause knows to close the dialog.
            hourseStateTask = new SearchTask(this, this, true);
            isshowdialog = true;
            finish = false;
            hourseStateTask.execute();
        }
    }

    private void initdata() {
        userid = ShareData.getInt(this, "userid");
        filePath = Environment.getExternalStorageDirectory() + "/hourseresource.txt";
        alldata = new ArrayList<HourseResource>();

    }

    // 初始化界面
    private void initXML() {
        // 高价位
        highpriceBtn = (RelativeLayout) findViewById(R.id.highprice);
        // 低价位
        lowpriceBtn = (RelativeLayout) findViewById(R.id.lowprice);
        // 房态列表
        statelistview = (ListView) findViewById(R.id.statelistview);
        // 总共房源多少条
        totalHourse = (TextView) findViewById(R.id.totalhourse);
        // 高价位字体颜色
        tv_hightprice = (TextView) findViewById(R.id.state_tv_hightprice);
        // 低价位字体颜色
        tv_lowprice = (TextView) findViewById(R.id.state_tv_lowprice);
        // 为按钮添加事件
        highpriceBtn.setOnClickListener(this);
        lowpriceBtn.setOnClickListener(this);
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 添加底部View
        footer = mInflater.inflate(R.layout.footer, null);
    }

    @Override
    public void onPreExecute(SearchTask task) {
    }

    @Override
    public boolean searchBack(SearchTask task) {
        // Cleared at the start of every request (and before it, where it is started) and set back
        // in searchSuccessful or searchFail.
        finish = false;
        try {
            String s = SeverManage.searchHourseState(userid, orderby, offset,
                    step);
            MyLog.i("loginresult string is :", s);
            searchStateResult = JsonResultResolve.getResult(s);
            if (searchStateResult.isSuccessful()) {
                total = JsonResultResolve
                        .getHourseStateTotal(searchStateResult.getValueObj());
                hourseResources = JsonResultResolve
                        .getHourseStates(searchStateResult.getValueObj());
                // This loop only logs each listing's address, name and price, and only when
                // external storage is mounted; the returned result does not depend on it.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    for (HourseResource hourses : hourseResources) {
                        hourses.getLupic();
                        MyLog.i("房间地址：", hourses.getLuaddr());
                        MyLog.i("房间名称：", hourses.getLuname());
                        MyLog.i("房间价格", hourses.getLuprice() + "元");

                    }
                }
                return true;
            } else {
                // An unsuccessful reply keeps the server's message for searchFail; exceptions
                // return false without one.
                task.setErrorMessage(searchStateResult.getErrMessage());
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
        // The label is built as prefix text, then the total count, then suffix text.
        totalHourse.setText(getResources().getString(R.string.totalpublisher)
                + String.valueOf(total)
                + getResources().getString(R.string.totalhourse));
        // Appends rather than replaces, so pages pile up; the price buttons clear alldata before a
        // new sort.
        alldata.addAll(hourseResources);
        finish = true;
        isfirst = true;
        // On the first load the footer is added before setAdapter and removed right after. On
        // Android before 4.4, a ListView accepts footers added later only if one existed when the
        // adapter was set.
        if (flag1 == 0) {
            statelistview.addFooterView(footer);
            statelistview.setAdapter(adapter);
            statelistview.removeFooterView(footer);
        } else {
            // Later loads remove the footer that onScroll added while the page was loading.
            if (statelistview.getFooterViewsCount() > 0) {
                statelistview.removeFooterView(footer);
            }
        }
        // An empty page needs no redraw, and it also ends paging, since onScroll requires a
        // non-empty last page.
        if (hourseResources.size() > 0) {
            adapter.notifyDataSetChanged();
        }
        flag1 = 1;
    }

    @Override
    public void searchFail(SearchTask task) {
        // Sorting and paging may search again, and the loading footer goes.
        finish = true;
        if (statelistview.getFooterViewsCount() > 0) {
            statelistview.removeFooterView(footer);
        }
        if (task.getErrorMessage() != null
                && !("").equals(task.getErrorMessage())) {
            Globle.showToast(this, task.getErrorMessage());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.highprice:
                // 将offset置为0
                offset = 0;
                // 更新适配的标识
                isUpSort = true;
                // 更新网络请求的排序方式
                orderby = 1;
                // 更新标识
                flag = true;
                // 清除到所有的数据
                alldata.clear();
                adapter.notifyDataSetChanged();
                // 按钮背景效果
                lowpriceBtn.setBackgroundResource(R.drawable.sd_btn_bg_off);
                highpriceBtn.setBackgroundResource(R.drawable.pd_btn_bg_on);
                tv_hightprice.setTextColor(getResources().getColor(R.color.white));
                tv_lowprice.setTextColor(getResources().getColor(R.color.help_item));
                // 判断是否请求完成
                MyLog.i("tabstates hight1", String.valueOf(finish));
                // If a request is still running, the new sort and the cleared list apply, but no
                // new search starts.
                if (finish) {
                    MyLog.i("tabstates hight", String.valueOf(finish));
                    // 调用网路请求
                    searchHourseState();
                }
                break;
            // Mirrors the high-price case with orderby 2 and isUpSort false.
            case R.id.lowprice:
                offset = 0;
                isUpSort = false;
                orderby = 2;
                flag = true;
                alldata.clear();
                adapter.notifyDataSetChanged();
                highpriceBtn.setBackgroundResource(R.drawable.pd_btn_bg_off);
                lowpriceBtn.setBackgroundResource(R.drawable.sd_btn_bg_on);
                tv_lowprice.setTextColor(getResources().getColor(R.color.white));
                tv_hightprice.setTextColor(getResources().getColor(R.color.help_item));
                MyLog.i("tabstates low1", String.valueOf(finish));
                if (finish) {
                    MyLog.i("tabstates low", String.valueOf(finish));
                    searchHourseState();
                }
                break;
        }
        if (hourseResources == null) {
            return;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        if (hourseStateTask != null && isshowdialog) {
            hourseStateTask.closeProgressDialog();
        }
    }

    private class HourseStateAdapter extends BaseAdapter {
        public HourseStateAdapter() {
            asyncBitmapLoader = new AsyncBitmapLoader();
            asyncImageLoader = new AsyncImageLoader();

        }

        @Override
        public long getItemId(int position) {

            return position;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater lf = LayoutInflater.from(TabStates.this);
            View stateview;
            ViewHolder holder;
            // A recycled row keeps its ViewHolder, so only a newly inflated row pays for the view
            // lookups.
            if (convertView != null) {
                stateview = convertView;
                holder = (ViewHolder) stateview.getTag();
            } else {
                stateview = lf.inflate(R.layout.stateprice, null);
                holder = new ViewHolder();
                holder.hourseImage = (ImageView) stateview
                        .findViewById(R.id.hourseImage);
                holder.hourseintroduce = (TextView) stateview
                        .findViewById(R.id.hourseintroduce);
                holder.hourseadress = (TextView) stateview
                        .findViewById(R.id.hourseadress);
                holder.modifydate = (TextView) stateview
                        .findViewById(R.id.modifydate);
                holder.price = (TextView) stateview
                        .findViewById(R.id.price);
                holder.modifystate = (TextView) stateview
                        .findViewById(R.id.modifystate);
                stateview.setTag(holder);
            }

            final HourseResource hourseResource = alldata.get(position);

            // Queues the picture load into this row's image view with a default image; the loader
            // is paused while the list scrolls.
            mLoader.addTask(hourseResource.getLupic(), holder.hourseImage, true, 10, R.drawable.default_hourse_img);
            holder.hourseintroduce.setText(hourseResource.getLuname());
            holder.hourseadress.setText(hourseResource.getLuaddr());
            holder.modifydate.setText(getResources().getString(R.string.modifytime)
                    + hourseResource.getLuupdatetime());
            holder.price.setText(getResources().getString(R.string.yuan)
                    + hourseResource.getLuprice()
                    + getResources().getString(R.string.everynight));
            // A new listener on each bind captures this row's listing, so a recycled view opens
            // the listing it now shows.
            stateview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TabStates.this,
                            BaseCalendar.class);
                    // Both ids are passed as strings.
                    intent.putExtra("userid", String.valueOf(userid));
                    intent.putExtra("luid",
                            String.valueOf(hourseResource.getLuid()));
                    MyLog.i("i",
                            hourseResource.getLuid() + "传过去");
                    mParent.updateBodyView(BaseCalendar.class, intent);
                }
            });
            return stateview;
        }

        private AsyncImageLoader asyncImageLoader;
    }

    /**
     * listview的滑动监听器
     */
    private final class MyOnScallListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            MyLog.i("i", " scrollState " + scrollState);
            // Image loading pauses while the finger drags or the list flings, and resumes once it
            // is idle.
            switch (scrollState) {
                case SCROLL_STATE_IDLE:
                    mLoader.unlock();
                    break;
                case SCROLL_STATE_TOUCH_SCROLL:
                    mLoader.lock();
                    break;
                case SCROLL_STATE_FLING:
                    mLoader.lock();
                    break;
            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // This sum equals totalItemCount only when the last item is on screen; for example,
            // first index 3 plus 7 visible items is 10 of 10.
            int totalCount = firstVisibleItem + visibleItemCount;
            if (hourseResources != null && isfirst && totalCount == totalItemCount
                    && finish) {
                // An empty last page means there is no more data, so paging stops here.
                if (hourseResources.size() > 0) {
                    // No second request from scroll callbacks before the task runs.
                    finish = false;
                    statelistview.addFooterView(footer);
                    // For example, with 10 rows scrolled to the end, totalCount is 10 and the next
                    // page skips those 10 (offset 10).
                    offset = totalCount;
                    hourseStateTask = new SearchTask(TabStates.this,
                            TabStates.this, false);
                    isshowdialog = false;
                    hourseStateTask.execute();
                }
            }

        }
    }

    /**
     * 按价格排序，isUpSort 为真时从高到低
     *
     */
    private class HourseStateSort implements Comparator<HourseResource> {

        @Override
        public int compare(HourseResource lhs, HourseResource rhs) {
            // When isUpSort is true, lhs 200 and rhs 300 give 100, placing the 300 listing first;
            // when false, the same pair gives -100 and 200 comes first.
            return isUpSort ? (int) (rhs.getLuprice() - lhs.getLuprice())
                    : (int) (lhs.getLuprice() - rhs.getLuprice());
        }
    }

    /**
     * Holds one row's child views, so a recycled row skips findViewById.
     */
    static class ViewHolder {
        ImageView hourseImage;
        TextView hourseintroduce;
        TextView hourseadress;
        TextView modifydate;
        TextView price;
        TextView modifystate;
    }

    @Override
    protected void onDestroy() {
        // Cancels the timer and drops the reference before the activity is torn down.
        if (tExit != null) {
            tExit.cancel();
            tExit = null;
		}
        super.onDestroy();
    }
}
