/*
 * Runs a search supplied by a delegate off the UI thread, optionally behind a progress dialog.
 * onPreExecute checks connectivity and either lets the delegate prepare or records a no-network
 * message. doInBackground skips the delegate's searchBack when that message is set. onPostExecute
 * then sends the boolean result to searchSuccessful or searchFail and closes the dialog. The
 * shared finish flag, false while the background step runs, gates both showing and dismissing the
 * dialog.
 */
package com.cyneno.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public class SearchTask extends AsyncTask<String, Void, Boolean> {

	Context context;
	SearchBGAsyncInterface delegate;
	boolean showProdialog;
	public ProgressDialog progressDialog;
	public boolean isProcessing;
	/**
	 * True until doInBackground starts and again once onPostExecute finishes.
	 */
	boolean finish = true;
	String errorMessage;

	public SearchTask(Context context, SearchBGAsyncInterface delegate,
			boolean showProdialog) {
		this.context = context;
		this.delegate = delegate;
		this.showProdialog = showProdialog;
		errorMessage = "无法获取数据，请检查网络是否正常?";
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (showProdialog && finish)
			showProgressDialog(context);
		if(Connection.isNetWork(context)){
			delegate.onPreExecute(this);			
		}else {			
			errorMessage = "未检测到网络连接，请稍后尝试";
		}
	}

	@Override
	protected Boolean doInBackground(String... params) {
		finish = false;
		// The message text itself marks a failed connectivity check, so if setErrorMessage stores
		// the same text the search is skipped too.
		if("未检测到网络连接，请稍后尝试".equals(errorMessage))//没网络就拉倒。
			return false;
		return delegate.searchBack(this);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (result) {
			delegate.searchSuccessful(this);
			MyLog.i("search succes", "查询成功");
		} else {
			MyLog.i("search fail", "查询失败");
			delegate.searchFail(this);
		}
		// Must be set before closing, because closeProgressDialog dismisses only when finish is
		// true.
		finish = true;
		if (showProdialog)
			closeProgressDialog();
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void showProgressDialog(Context context) {
		if (progressDialog == null)
			progressDialog = new ProgressDialog(context);
		progressDialog.setTitle("请稍后");
		progressDialog.setMessage("正在读取数据中...");
		isProcessing = true;
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	public void closeProgressDialog() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				isProcessing = false;
				if (finish) {
					if (progressDialog != null
							&& progressDialog.isShowing()
							&& context != null)
						progressDialog.dismiss();
				}
			}
		}
	}
	
}
