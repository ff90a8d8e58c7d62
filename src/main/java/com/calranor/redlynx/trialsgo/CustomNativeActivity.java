/*
 * Loads the native engine library once when the class is first used. On creation it keeps this
 * activity and the application context in static fields for other code to reach, starts the
 * network and music helpers, and follows the system auto-rotate setting through a content
 * observer. Lifecycle changes are passed on to the sound-effect and music players, and the
 * observer is unregistered on destroy.
 */
package com.calranor.redlynx.trialsgo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * The launcher activity: loads the native engine and sets the Java side going. Everything else is
 * the engine's.
 */
public class CustomNativeActivity extends Activity
{
	static
	{
		// Runs at class load, before onCreate, so the library is in place before any lifecycle
		// code runs.
		System.loadLibrary("engine");
	}

	private static CustomNativeActivity m_nativeActivity;
	private static Context m_appContext;
	private SettingObserver m_settingObserver;

	public static CustomNativeActivity getNativeActivity()
	{
		return m_nativeActivity;
	}

	public static Context getAppContext()
	{
		return m_appContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_nativeActivity = this;
		m_appContext = getApplicationContext();
		NetworkController.init();
		CustomMediaPlayer.init(m_appContext);
		m_settingObserver = new SettingObserver(new Handler(), this);
		getContentResolver().registerContentObserver(
				Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, m_settingObserver);
		// Registering the observer only reports later changes, so the current value is applied
		// here once.
		m_settingObserver.setRotation();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		SFXPlayer.onResume();
		CustomMediaPlayer.resume();
	}

	@Override
	protected void onPause()
	{
		SFXPlayer.onPause();
		CustomMediaPlayer.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		getContentResolver().unregisterContentObserver(m_settingObserver);
		super.onDestroy();
	}

	public boolean isGoogleTV()
	{
		return getPackageManager().hasSystemFeature("com.google.android.tv");
	}

	/**
	 * Shows the url in a WebView laid over the activity.
	 */
	public void openLinkinWebView(final String url)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				WebView webView = new WebView(CustomNativeActivity.this);
				webView.loadUrl(url);
				addContentView(webView, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		});
	}
}
