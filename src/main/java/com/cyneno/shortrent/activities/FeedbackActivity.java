/*
 * Sends the user's opinion and phone number to the server as feedback. onCreate loads the stored
 * "userid" and wires the two buttons. Pressing send URL-encodes both fields into content and
 * phonenum, then runs a SearchTask whose searchBack submits them and parses the reply. On success
 * a toast is shown and the screen closes; on failure any server message is shown and the screen
 * stays open for another try. The fields written in onClick are read later in searchBack, so they
 * must be set before the task executes.
 */
package com.cyneno.shortrent.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.umeng.analytics.MobclickAgent;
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
import java.net.URLEncoder;

/**
 * 返回意见类
 */
public class FeedbackActivity extends Activity implements View.OnClickListener, SearchBGAsyncInterface {
	private Button btn_feedback_more,btn_feedback_send;
	private EditText et_feedback_opinion,et_phonenum;
	/**
	 * Read once in onCreate, so a change to the stored id while this screen is open is not picked
	 * up.
	 */
	private int userid;
	private String content,phonenum;
	private SearchTask feedbackTask;
	private JsonResult feedbackResult;
	private MainTabActivity mparent;
	private boolean isshowDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.back_opinion);
		ActivityManagerUtils.getScreenManager().pushActivity(this);
		mparent = (MainTabActivity) this.getParent();
		initxml();
		userid=ShareData.getInt(this,"userid");
		
		et_feedback_opinion.setHint(this.getResources().getString(R.string.hint_opinion));
		et_feedback_opinion.setHintTextColor(Color.GRAY);
	}
	
	private void initxml(){
		btn_feedback_more= (Button) findViewById(R.id.btn_feedback_more);
		btn_feedback_send=(Button) findViewById(R.id.btn_feedback_send);
		et_feedback_opinion= (EditText) findViewById(R.id.et_feedback_opinion);
		et_phonenum=(EditText) findViewById(R.id.et_phonenum);
		btn_feedback_more.setOnClickListener(this);
		btn_feedback_send.setOnClickListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	

	@Override
	public void onPreExecute(SearchTask task) {
		
	}

	@Override
	public boolean searchBack(SearchTask task) {
		try {
			String resultStr=SeverManage.submitFeedback(userid, content, phonenum);
			MyLog.i("loginresult string is :",resultStr );
			JsonResult jsonResult=JsonResultResolve.getRequestResult(resultStr);
			// The server's error text is stored even when the call succeeds; only searchFail uses
			// it, and it shows the text only when it is non-empty.
			task.setErrorMessage(jsonResult.getErrMessage());
			if(jsonResult.isSuccessful()){
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Network and parse exceptions reach this line with no error message set, so searchFail
		// shows no toast.
		return false;
	}

	@Override
	public void searchSuccessful(SearchTask task) {
		Globle.showToast(this, this.getResources().getString(R.string.feedback_success));
		finish();
	}

	@Override
	public void searchFail(SearchTask task) {
		if(task.getErrorMessage()!=null&&!"".equals(task.getErrorMessage())){
			Globle.showToast(this, task.getErrorMessage());
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// The "more" button closes this screen without sending anything.
		case R.id.btn_feedback_more:finish();break;
		case R.id.btn_feedback_send:
			String cont=et_feedback_opinion.getText().toString();
			// Encoding an empty string still gives "", so the emptiness check below works on the
			// encoded text; an empty opinion sends nothing and shows no message.
			content=URLEncoder.encode(cont);
			MyLog.i("FeedbackActivity", content);
			phonenum=URLEncoder.encode(et_phonenum.getText().toString());
			if(!"".equals(content)&&content!=null){
				feedbackTask  = new SearchTask(this,this, false);
				// The task was built with false, and this flag matches it, so onPause never calls
				// closeProgressDialog for this task.
				isshowDialog=false;
				feedbackTask.execute();
			}break;
		default:break;
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		if (feedbackTask != null&&isshowDialog) {
			feedbackTask.closeProgressDialog();
		}
		MobclickAgent.onPause(this);
	}
}
