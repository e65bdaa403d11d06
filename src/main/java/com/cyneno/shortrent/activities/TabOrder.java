/*
 * Shows the order screen inside the parent MainTabActivity. Two toggle buttons pick a flow type, 0
 * or 1. Each press and each resume asks the server, through a SearchTask, for order-state counts
 * in that flow. searchBack stores the parsed states in bizstates and the other flow's count in
 * anotherflowcnt. searchSuccessful then attaches a new adapter that reads both fields. flowType is
 * shared state: the listeners set it before searching, and the query, the row clicks and the badge
 * choice all read it.
 */
package com.cyneno.shortrent.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.cyneno.models.Bizstate;
import com.cyneno.models.JsonResult;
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
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TabOrder extends Activity implements SearchBGAsyncInterface {
    /**
     * Extra keys under which a tapped row's data travels on the detail intent.
     */
    private static String USERID = "userid";
    private static String FLOWTYPE = "flow";
    private static String BIZSTATEKEY = "bizstatekey";
    private static String BIZSTATENAME = "bizstatename";
    /**
     * 0 is chosen by the pd button and 1 by the sd button; it starts at 0, so the first search on
     * resume asks for flow 0.
     */
    private int flowType = 0;

    /**
     * Count for the flow that is not selected, kept as the server's string and parsed to an int in
     * getView.
     */
    private String anotherflowcnt = "";
    TextView btn_pd;
    TextView btn_sd;
    RelativeLayout rl_pd_btn;
    RelativeLayout rl_sd_btn;
    TextView tv_tip_pd;
    TextView tv_tip_sd;
    ListView listView;
    RelativeLayout pd;

    private OrderSateAdapter adapter;
    private MainTabActivity mparent;
    private List<Bizstate> bizstates;
    private JsonResult searchResult;
    private Bizstate bizstate;
    private int userId;
    private boolean isshowdialog;
    private SearchTask searchTask;
    private static Boolean isExit = false;
    private static Boolean hasTask = false;
    Timer tExit = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_order);
		ActivityManagerUtils.getScreenManager().pushActivity(this);
        ShareData.setfunCount(this, "orderCount", 0);
        MyLog.i("taborder","订单模块访问了"+ ShareData.getfunCount(this, "orderCount", 1));
        initXML();
        // The cast assumes the host is MainTabActivity; mparent is used to swap the visible body
        // when a row is tapped.
        mparent = (MainTabActivity) getParent();

        PdOnClickListener pdOnclick = new PdOnClickListener();
        rl_pd_btn.setOnClickListener(pdOnclick);
        SdOnClickListener sdOnclick = new SdOnClickListener();
        rl_sd_btn.setOnClickListener(sdOnclick);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                // bizstates is the list the current adapter was built over, so the tapped position
                // indexes it directly.
                bizstate = bizstates.get(position);
                Intent intent = new Intent(TabOrder.this,
                        OrderDetailActivity.class);
                intent.putExtra(USERID, userId);
                intent.putExtra(FLOWTYPE, flowType);
                intent.putExtra(BIZSTATEKEY, bizstate.getBizstatekey());
                intent.putExtra(BIZSTATENAME, bizstate.getBizstatename());
                // The parent shows the detail screen in its own body rather than this activity
                // starting it.
                mparent.updateBodyView(OrderDetailActivity.class, intent);
            }
        });
    }

    protected void onResume() {

        ShareData.setString(this, "activeindex", "order");
		
        super.onResume();
        MobclickAgent.onResume(this);
        // Searching on every resume reloads the counts each time this screen comes back to the
        // front.
        searchOrderState();
    }

    private void searchOrderState() {
        // userId is read again on every search, so the query uses whatever id is stored at that
        // moment.
        userId = ShareData.getInt(this, "userid");
        if (!Globle.isNullString(userId + "")) {
            searchTask = new SearchTask(this, this, false);
            // isshowdialog records whether this task was created with a progress dialog (false
            // here), which onPause checks.
            isshowdialog = false;
            searchTask.execute();
        }
    }

    void initXML() {
        rl_pd_btn = (RelativeLayout) findViewById(R.id.order_btn_pd);
        rl_sd_btn = (RelativeLayout) findViewById(R.id.order_btn_sd);
        btn_pd = (TextView) findViewById(R.id.order_tv_pd);
        btn_sd = (TextView) findViewById(R.id.order_tv_sd);
        tv_tip_pd = (TextView) findViewById(R.id.order_tv_tip_pd);
        tv_tip_sd = (TextView) findViewById(R.id.order_tv_tip_sd);
        listView = (ListView) findViewById(R.id.order_listview);
        pd = (RelativeLayout) findViewById(R.id.order_load_pb);
    }

    @Override
    public void onPreExecute(SearchTask task) {
        // Both badges are hidden before each query; getView shows one again only when the new
        // other-flow count is non-zero.
        tv_tip_pd.setVisibility(View.INVISIBLE);
        tv_tip_sd.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean searchBack(SearchTask task) {
        try {
            MyLog.i("FLOW", flowType+"----------------");
            // The request uses the flowType set by the last button press, or 0 if none was
            // pressed.
            String s = SeverManage.searchOrderState(userId, flowType);
            MyLog.i("searchresult string is :", s);
            searchResult = JsonResultResolve.getResult(s);
            if (searchResult.isSuccessful()) {
                anotherflowcnt=searchResult.getValueObj().getString("anotherflowcnt");
                bizstates = JsonResultResolve.getBizstates(searchResult
                        .getValueObj());
                return true;
            } else {
                // An unsuccessful reply stores the server's message on the task for searchFail to
                // toast; an exception returns false without setting a message.
                task.setErrorMessage(searchResult.getErrMessage());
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
        // A new adapter over the freshly assigned bizstates replaces the old one, so switching
        // flows redraws the whole list.
        adapter = new OrderSateAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void searchFail(SearchTask task) {
        // A null or empty message, as after an exception, shows nothing.
        if (task.getErrorMessage() != null
                && !("").equals(task.getErrorMessage())) {
            Globle.showToast(this, task.getErrorMessage());
        }
    }

    private class OrderSateAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return bizstates.size();
        }

        @Override
        public Object getItem(int position) {
            return bizstates.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            convertView = getLayoutInflater().inflate(R.layout.order_item, null);
            TextView orderitemname = (TextView) convertView
                    .findViewById(R.id.tv_OrderItemName);
            TextView orderitemcount = (TextView) convertView
                    .findViewById(R.id.tv_OrderItemCount);
            // Writes the shared bizstate field, the same field the row-click handler overwrites.
            bizstate = bizstates.get(position);
            String bizstatename = bizstate.getBizstatename();
            int cnt = bizstate.getCnt();
            MyLog.i("taborder", bizstatename+"----"+cnt);
            orderitemname.setText((bizstatename == null) ? "" : bizstatename);
            // A count of zero or less hides the count view: cnt 0 shows only the name, while cnt 3
            // shows "3".
            if (cnt <= 0) {
                orderitemcount.setVisibility(View.GONE);
            } else {
                orderitemcount.setText(String.valueOf(cnt));
            }
            // The other flow's count goes on the opposite tab's badge: with flow 1 selected it
            // appears on the pd tip, and with flow 0 on the sd tip. For example, anotherflowcnt
            // "2" while on flow 0 shows 2 on sd. This runs for every row drawn and sets the same
            // badge each time.
            if(flowType==1){
                if(Integer.parseInt(anotherflowcnt)!=0){
                    tv_tip_pd.setText(anotherflowcnt);
                    tv_tip_pd.setVisibility(View.VISIBLE);
                }
            }else if(flowType==0){
                if(Integer.parseInt(anotherflowcnt)!=0){
                    tv_tip_sd.setText(anotherflowcnt);
                    tv_tip_sd.setVisibility(View.VISIBLE);
                }
            }
            return convertView;
        }
    }

    private class PdOnClickListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Selecting pd highlights it, dims sd and searches flow 0; the sd listener mirrors
            // this with flow 1.
            flowType = 0;
            rl_pd_btn.setBackgroundResource(R.drawable.pd_btn_bg_on);
            rl_sd_btn.setBackgroundResource(R.drawable.sd_btn_bg_off);
            btn_pd.setTextColor(getResources().getColor(R.color.white));
            btn_sd.setTextColor(getResources().getColor(R.color.help_item));
            searchOrderState();
        }
    }

    private class SdOnClickListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            flowType = 1;
            rl_pd_btn.setBackgroundResource(R.drawable.pd_btn_bg_off);
            rl_sd_btn.setBackgroundResource(R.drawable.sd_btn_bg_on);
            btn_sd.setTextColor(getResources().getColor(R.color.white));
            btn_pd.setTextColor(getResources().getColor(R.color.help_item));
            searchOrderState();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // A task's dialog is closed when leaving the screen only if the task was created to show
        // one.
        if (searchTask != null && isshowdialog) {
            searchTask.closeProgressDialog();
        }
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

    /**
     * When run, this resets isExit and sets hasTask; both are static, so every instance of this
     * class shares them.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            isExit = false; // 取消退出
            hasTask = true;
        }
    };
}
