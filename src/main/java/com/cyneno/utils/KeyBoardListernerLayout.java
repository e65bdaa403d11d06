/*
 * A LinearLayout that reports the soft keyboard opening or closing by watching its own height.
 * When onSizeChanged sees the height shrink, it calls the listener with TYPE_SHOW. When the height
 * grows, it calls it with TYPE_HIDDEN.
 */
package com.cyneno.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * ClassName KeyBoardListernerLayout     
 * Description TODO  该布局是为了判断键盘是否遮挡输入框                   
 */
public class KeyBoardListernerLayout extends LinearLayout{
	//hidden代表已经隐藏，show代表已经弹出
	public  static int TYPE_SHOW = 1 , TYPE_HIDDEN = 0;
	private OnKeyBoardChange onKeyBoardChange;
	/**
	 * Counts size changes; the first one is the initial layout and is never reported.
	 */
	int mCount = 0;
	
	public KeyBoardListernerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	
	}	
	/**
	 * @return the onKeyBoardChange
	 */
	public OnKeyBoardChange getOnKeyBoardChange() {
		return onKeyBoardChange;
	}
	/**
	 * @param onKeyBoardChange the onKeyBoardChange to set
	 */
	public void setOnKeyBoardChange(OnKeyBoardChange onKeyBoardChange) {
		this.onKeyBoardChange = onKeyBoardChange;
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if(onKeyBoardChange!=null && mCount!=0){
			// Example: a height change from 1200 to 700 reports TYPE_SHOW; a change of width alone
			// reports nothing.
			if(oldh > h){
				onKeyBoardChange.onKeyBoardChange(TYPE_SHOW);
			}
			else if(h > oldh){
				onKeyBoardChange.onKeyBoardChange(TYPE_HIDDEN);
			}
		}
		mCount ++;
		super.onSizeChanged(w, h, oldw, oldh);
	}
	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	
	/**
	 * ClassName KeyBoardListernerLayout.OnKeyBoardChange
	 * Description TODO 监听键盘变化的接口
	 */
	public interface OnKeyBoardChange {
		public void onKeyBoardChange(int type);
	}
}
