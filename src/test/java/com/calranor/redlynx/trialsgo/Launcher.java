package com.calranor.redlynx.trialsgo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts the app as Android's launcher does: the manifest's MAIN/LAUNCHER activity, created, started and resumed. */
final class Launcher
{
	static Activity launch() throws ClassNotFoundException
	{
		// A call in the wrong state reports an error, as on a device, instead of running on.
		ShadowMediaPlayer.setCreateListener((player, shadow) ->
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launched = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launched, intent).setup().get();
	}
}
