/*
 * A ScrollView whose touch handling is off until setCanTouch(true) is called. While the flag keeps
 * its default of false, onTouchEvent returns false and the ScrollView's own touch handling never
 * runs.
 */
package com.cyneno.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class LoginScroll extends ScrollView {

	boolean isCanTouch = false;
	
	/**
	 * @return the isCanTouch
	 */
	public boolean isCanTouch() {
		return isCanTouch;
	}
	/**
	 * @param isCanTouch the isCanTouch to set
	 */
	public void setCanTouch(boolean isCanTouch) {
		this.isCanTouch = isCanTouch;
	}
	/**
	 * @param context
	 * @param attrs
	 */
	public LoginScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return isCanTouch ? super.onTouchEvent(ev) : false ;
	}
	
}
