/*
 * Shadows Activity.getParent() so that when Robolectric's own answer is null, the parent comes
 * from the real activity's private mParent field, read by reflection.
 */
package com.cyneno.shortrent;

import android.app.Activity;

import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host set-up, not app code: Robolectric's ShadowActivity answers getParent() from a field only
 * its tests set, so an activity that LocalActivityManager starts inside MainTabActivity (TabOrder,
 * OrderDetailActivity, TabStates, BaseCalendar...) sees no parent. Android gives the parent that
 * Activity.attach stored in Activity.mParent.
 */
@Implements(Activity.class)
public class ShadowChildActivity extends ShadowActivity {

	@Implementation
	@Override
	protected Activity getParent() {
		// A parent set through the shadow wins, and only a null answer falls through to the field.
		Activity parent = super.getParent();
		if (parent != null) {
			return parent;
		}
		try {
			// getDeclaredField looks only at Activity itself, which declares mParent. A missing
			// field or refused access becomes an IllegalStateException instead of a silent null.
			Field field = Activity.class.getDeclaredField("mParent");
			field.setAccessible(true);
			return (Activity) field.get(realActivity);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
