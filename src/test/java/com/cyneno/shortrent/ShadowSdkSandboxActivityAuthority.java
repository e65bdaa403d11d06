/*
 * Stands in for the static SdkSandboxActivityAuthority check by class name, since the class is not
 * in the public SDK, and answers false for every intent so LocalActivityManager starts child
 * activities the usual way.
 */
package com.cyneno.shortrent;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host set-up, not app code: on SDK 35 LocalActivityManager (MainTabActivity, TABHostActivity) asks
 * SdkSandboxActivityAuthority about each child intent, which fails under Robolectric. No intent of
 * this app is an SDK sandbox activity.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
