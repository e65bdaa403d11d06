/*
 * Hosts five tab screens inside one ActivityGroup, each tab running its own activity from an
 * intent through the local activity manager, and lets a row of five radio buttons switch between
 * them by index. onCreate builds the tabs before looking up the buttons, then starts the
 * notification service through ServiceManager. The back key asks for confirmation before closing
 * the whole group.
 */
package com.cyneno.shortrent.activities;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.cyneno.im.ServiceManager;
import com.cyneno.shortrent.R;
import com.cyneno.utils.ActivityManagerUtils;

/**
 * Tab引导页
 *
 */

public class TABHostActivity extends ActivityGroup implements View.OnClickListener {
    /**
     * Set up in initTabHost; onClick moves between its tabs.
     */
    TabHost tabHost;
    RadioButton btn1;
    RadioButton btn2;
    RadioButton btn3;
    RadioButton btn4;
    RadioButton btn5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabhost);
        ActivityManagerUtils.getScreenManager().pushActivity(this);
        initTabHost();

        // Buttons btn1 to btn5 map to tab indices 0 to 4, in the order the tabs are added.
        btn1 = (RadioButton) findViewById(R.id.tabitem_order);
        btn2 = (RadioButton) findViewById(R.id.tabitem_states);
        btn3 = (RadioButton) findViewById(R.id.tabitem_messsage);
        btn4 = (RadioButton) findViewById(R.id.tabitem_noti);
        btn5 = (RadioButton) findViewById(R.id.tabitem_more);

        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn4.setOnClickListener(this);

        btn5.setOnClickListener(this);

        // 开启服务
        ServiceManager serviceManager = new ServiceManager(this);
        // The launcher icon is set before the service starts.
        serviceManager.setNotificationIcon(R.drawable.ic_launcher);
        serviceManager.startService();
    }

    void initTabHost() {
        tabHost = (TabHost) findViewById(R.id.tb_tabhost);
        // Tabs whose content is an intent need the local activity manager passed to setup, or
        // addTab cannot start their activities.
        tabHost.setup(this.getLocalActivityManager());
        Intent intent1 = new Intent(this, TabOrder.class);
        TabSpec tabSpec1 = tabHost.newTabSpec("tab1")
                .setIndicator("书架", null).setContent(intent1);
        tabHost.addTab(tabSpec1);

        Intent intent2 = new Intent(this, TabStates.class);
        TabSpec tabSpec2 = tabHost.newTabSpec("tab2")
                .setIndicator("推荐", null).setContent(intent2);
        tabHost.addTab(tabSpec2);

        Intent intent3 = new Intent(this, TabMessage.class);
        TabSpec tabSpec3 = tabHost.newTabSpec("tab3")
                .setIndicator("分类", null).setContent(intent3);
        tabHost.addTab(tabSpec3);

        Intent intent4 = new Intent(this, TabNoti.class);
        TabSpec tabSpec4 = tabHost.newTabSpec("tab4")
                .setIndicator("搜索", null).setContent(intent4);
        tabHost.addTab(tabSpec4);

        Intent intent5 = new Intent(this, TabMore.class);
        TabSpec tabSpec5 = tabHost.newTabSpec("tab5")
                .setIndicator("更多", null).setContent(intent5);
        tabHost.addTab(tabSpec5);
        // The first tab is selected at start.
        tabHost.setCurrentTab(0);
    }

    @Override
    public void onClick(View v) {

        // A view that matches no button leaves index 0, so it selects the first tab; for btn3 the
        // index becomes 2.
        int index = 0;
        if (v.equals(btn1)) {
            index = 0;
        }

        if (v.equals(btn2)) {
            index = 1;

        }
        if (v.equals(btn3)) {
            index = 2;
        }
        if (v.equals(btn4)) {
            index = 3;
        }
        if (v.equals(btn5)) {
            index = 4;
        }
        tabHost.setCurrentTab(index);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the dialog's yes button finishes the activity; no dismisses the dialog and the
            // screen stays.
            new AlertDialog.Builder(this)
                    .setTitle("确认")
                    .setMessage("确定要退出此程序吗？")
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            finish();
                        }
                    }).setNegativeButton("否", null).show();
            // Back is handled here, so the superclass must not finish the activity as well.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
