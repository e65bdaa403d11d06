/*
 * Shows demo pictures in the ViewFlipper from R.layout.demostrate: each tap on the flipper shows
 * the next picture, and the back button finishes the activity. The activity registers with
 * ActivityManagerUtils so logout can close it, and it reports resume and pause to MobclickAgent
 * for analytics.
 */
package com.cyneno.shortrent.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ViewFlipper;

import com.umeng.analytics.MobclickAgent;
import com.cyneno.shortrent.R;
import com.cyneno.utils.ActivityManagerUtils;

/**
 * 操作演示：点击翻到下一页演示图片，返回键或返回按钮关闭
 */
public class DemonstrateActivity extends Activity {
	private ViewFlipper vf_pic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.demostrate);
		ActivityManagerUtils.getScreenManager().pushActivity(this);
		vf_pic = (ViewFlipper) findViewById(R.id.vf_pic);
		vf_pic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// showNext wraps from the last picture back to the first, so tapping alone never
				// leaves the demo.
				vf_pic.showNext();
			}
		});
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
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
}
