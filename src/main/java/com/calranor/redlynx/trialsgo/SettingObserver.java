/*
 * Maps the system auto-rotate setting to the activity's requested orientation: sensor-driven
 * landscape when the setting is on and fixed landscape when it is off. Two specific device models
 * always get fixed landscape. The last applied value is cached, so orientation is only requested
 * again when the setting actually changes.
 */
package com.calranor.redlynx.trialsgo;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

public class SettingObserver extends ContentObserver
{
	private Activity m_listenerActivity;
	/**
	 * This starts at 1, so a first call while auto-rotate is on changes nothing and only logs.
	 */
	private int m_RotaionON = 1;

	public SettingObserver( Handler handler, Activity activity)
	{
		super(null);
		m_listenerActivity = activity;
	}

	@Override
	public void onChange( boolean selfChange )
	{
		super.onChange(selfChange);
		setRotation();
	}

	public void setRotation()
	{   
		// If the setting is missing, the default of 0 is used, which is treated as off.
		int isOn = Settings.System.getInt(m_listenerActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);

		// The model check takes priority, and this branch leaves the cached value untouched.
		if (isArchosGamepad())
		{
			m_listenerActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else if (m_RotaionON != isOn)
		{
			if( 1 == isOn)
				m_listenerActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			else
				m_listenerActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			m_RotaionON = isOn;
		}
		else
		{
			Log.e("CustomNativeActivity","inside setRotation NO NEED");
		}
	}


	public static boolean isArchosGamepad()
	{
		// Build.MODEL is compared exactly and case-sensitively against both names.
		return (Build.MODEL.equals("ARCHOS GAMEPAD") || Build.MODEL.equals("ARCHOS GAMEPAD2"));
	}
}
