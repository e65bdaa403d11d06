/*
 * Builds the guide screen in code: a ViewFlipper holding the four GUIDE_LAYOUTS pages in order,
 * with the activity itself as click listener. Each tap moves forward one page; a tap on the last
 * page opens MainTabActivity and finishes this activity.
 */
package com.cyneno.shortrent.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ViewFlipper;

import com.umeng.analytics.MobclickAgent;
import com.cyneno.shortrent.R;
import com.cyneno.utils.ActivityManagerUtils;

/**
 * 登录后的操作引导：依次显示 layout1~layout4，点击翻到下一页，最后一页点击进入主界面
 */
public class LaunchGuideAcitivty extends Activity implements View.OnClickListener {
	private static final int[] GUIDE_LAYOUTS = { R.layout.layout1, R.layout.layout2,
			R.layout.layout3, R.layout.layout4 };

	private ViewFlipper viewFlipper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityManagerUtils.getScreenManager().pushActivity(this);
		viewFlipper = new ViewFlipper(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int layout : GUIDE_LAYOUTS) {
			// Inflated with the flipper as parent but not attached, so the flipper's layout params
			// apply when addView adds the page.
			viewFlipper.addView(inflater.inflate(layout, viewFlipper, false));
		}
		viewFlipper.setOnClickListener(this);
		setContentView(viewFlipper);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		// With four pages the last index is 3: taps on pages 0 to 2 move forward, and a tap on
		// page 3 leaves. Comparing with getChildCount keeps this right if GUIDE_LAYOUTS changes
		// length.
		if (viewFlipper.getDisplayedChild() < viewFlipper.getChildCount() - 1) {
			viewFlipper.showNext();
		} else {
			goMain();
		}
	}

	/**
	 * 跳转MainTabActivity
	 */
	private void goMain() {
		Intent intent = new Intent(this, MainTabActivity.class);
		startActivity(intent);
		finish();
	}
}
