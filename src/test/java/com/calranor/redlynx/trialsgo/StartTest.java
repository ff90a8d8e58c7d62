/*
 * Launches the app as Android's launcher does and checks the application class, the activity and
 * context CustomNativeActivity keeps statically, and how the requested orientation follows
 * auto-rotate. With the setting 1 at start, UNSPECIFIED is requested so the manifest's sensor
 * landscape holds. Setting 0 then requests LANDSCAPE, a later 1 requests SENSOR_LANDSCAPE, and the
 * gamepad model gets LANDSCAPE either way.
 */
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
import org.robolectric.shadows.ShadowBuild;

/** The app starts as the manifest joins it, and follows the auto-rotate setting. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void launcherBringsUpTheAppThatFollowsTheRotationSetting() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// Set before launch, so the value read at start is 1.
		setRotation(1);

		Activity activity = Launcher.launch();

		assertTrue(app instanceof DexApplicationClass);
		assertSame(activity, CustomNativeActivity.getNativeActivity());
		assertSame(app, CustomNativeActivity.getAppContext());
		// Rotation on at the start keeps the manifest's own orientation.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
				app.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

		setRotation(0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		setRotation(1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

		System.out.println("Up: application " + app.getClass().getName() + ", activity "
				+ activity.getClass().getName() + " of " + activity.getPackageName()
				+ ", requested orientation " + activity.getRequestedOrientation());
	}

	@Test
	public void archosGamepadsStayLandscapeWhateverTheSetting() throws Exception
	{
		// The setting is on as well, so only the model can account for the LANDSCAPE result.
		ShadowBuild.setModel("ARCHOS GAMEPAD2");
		setRotation(1);

		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, Launcher.launch().getRequestedOrientation());
	}

	/** Changes the setting as the system settings app does; the start's observer hears of it. */
	private static void setRotation(int on)
	{
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, on);
		// The observer is called through a Handler on the main looper, so idling it delivers the
		// change before the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
