package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the app starts as the manifest joins it, and its parts are set going. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void launcherBringsUpTheAppAndFollowsTheRotationSetting() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);

		Activity activity = Launcher.launch();

		assertTrue(app instanceof DexApplicationClass);
		assertSame(activity, CustomNativeActivity.getNativeActivity());
		assertSame(app, CustomNativeActivity.getAppContext());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

		Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

		System.out.println("Up: application " + app.getClass().getName() + ", activity "
				+ activity.getClass().getName() + " of " + activity.getPackageName()
				+ ", requested orientation " + activity.getRequestedOrientation());
	}
}
