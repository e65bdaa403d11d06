package com.cyneno.shortrent;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host set-up, not app code: Robolectric's ShadowActivity answers getParent() from its own field
 * (setParent), so a child that LocalActivityManager started inside MainTabActivity sees null. As
 * Android does, getParent() here is the activity's own parent.
 */
@Implements(Activity.class)
public class ShadowChildActivity extends ShadowActivity {
	@RealObject
	private Activity real;

	@Override
	@Implementation
	protected Activity getParent() {
		Activity parent = super.getParent();
		return parent != null ? parent : ReflectionHelpers.<Activity>getField(real, "mParent");
	}
}
