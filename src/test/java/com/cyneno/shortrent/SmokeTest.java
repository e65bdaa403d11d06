package com.cyneno.shortrent;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.cyneno.shortrent.activities.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void loginOpens() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertNotNull(a.findViewById(R.id.login_btn_login));
	}
}
