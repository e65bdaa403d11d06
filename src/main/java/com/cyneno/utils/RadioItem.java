/*
 * A radio button with its button graphic removed, whose background and text colors show its
 * checked state by switching between two color pairs read from RadioItem attributes.
 */
package com.cyneno.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.cyneno.shortrent.R;

public class RadioItem extends RadioButton {
	
	int background, textcolor, backgroundCheck, textcolorCheck;

	public RadioItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.RadioItem);
		// Defaults, when attributes are missing: unchecked is a white background with black text,
		// and checked is a black background with white text.
		background = a.getColor(R.styleable.RadioItem_background, Color.WHITE);
		backgroundCheck = a
				.getColor(R.styleable.RadioItem_backgroundcheck, Color.BLACK);
		textcolor = a.getColor(R.styleable.RadioItem_textcolor, Color.BLACK);
		textcolorCheck = a.getColor(R.styleable.RadioItem_textcolorcheck, Color.WHITE);
		a.recycle();

		// Passing null removes the indicator, so color is the only sign of the checked state.
		setButtonDrawable(null);
		
		// The listener fires only on later changes, so the colors for the starting state are
		// applied here.
		if (isChecked()) {
			setBackgroundColor(backgroundCheck);
			setTextColor(textcolorCheck);
		}else {
			setBackgroundColor(background);
			setTextColor(textcolor);
		}
		
		this.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					RadioItem.this.setBackgroundColor(backgroundCheck);
					RadioItem.this.setTextColor(textcolorCheck);
				}else {
					RadioItem.this.setBackgroundColor(background);
					RadioItem.this.setTextColor(textcolor);
				}
			}
		});
	}

	/**
	 * This constructor reads no attributes and sets no listener, so the four color fields stay 0
	 * and the colors do not follow the checked state.
	 */
	public RadioItem(Context context) {
		super(context);
	}
	


}
