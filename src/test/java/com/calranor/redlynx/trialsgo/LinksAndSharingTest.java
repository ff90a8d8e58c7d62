/*
 * Drives NetworkController's link, app-query, mail and sharing calls on a launched activity and
 * checks what they start. Robolectric's package manager is used to install packages, declare
 * system features and register activities that accept plain-text sends. getNextStartedActivity
 * removes each intent it returns, so each check sees only the intent from the call just before it.
 */
package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTelephony;

/** Links, installed apps, support mail, and sharing, as the engine asks for them. */
@RunWith(RobolectricTestRunner.class)
public class LinksAndSharingTest
{
	/**
	 * A compose component registered as a text/plain send handler; the share test expects it as
	 * the explicit target.
	 */
	private static final ComponentName GMAIL = new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
	private Activity activity;
	private ShadowPackageManager packages;

	@Before
	public void start() throws Exception
	{
		activity = Launcher.launch();
		packages = shadowOf(activity.getPackageManager());
	}

	@Test
	public void openUrlPrefersTheFacebookAppThenTheBrowserOrOnTvAWebView()
	{
		// With no app for the first link and an empty fallback, nothing is started.
		NetworkController.openURL("fb://page/1", "");
		assertNull(shadowOf(activity).getNextStartedActivity());

		NetworkController.openURL("fb://page/1", "https://example.com/page");
		assertView("https://example.com/page", shadowOf(activity).getNextStartedActivity());

		// Once this package is installed, the first link itself is opened instead of the fallback.
		packages.installPackage(packageInfo("com.facebook.katana"));
		NetworkController.openURL("fb://page/1", "https://example.com/page");
		assertView("fb://page/1", shadowOf(activity).getNextStartedActivity());

		packages.deletePackage("com.facebook.katana");
		// With that package gone and the TV feature declared, the fallback is loaded in a WebView
		// laid over the activity instead of being sent as an intent; it is the content view's last
		// child.
		packages.setSystemFeature("com.google.android.tv", true);
		NetworkController.openURL("fb://page/1", "https://example.com/page");
		assertNull(shadowOf(activity).getNextStartedActivity());
		ViewGroup content = activity.findViewById(android.R.id.content);
		WebView webView = (WebView) content.getChildAt(content.getChildCount() - 1);
		assertEquals("https://example.com/page", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void canOpenUrlTellsWhetherAnAppIsInstalledAndSupportMailOpensTheUri()
	{
		packages.installPackage(packageInfo("com.example.chat"));
		assertTrue(NetworkController.canOpenURL("com.example.chat"));
		assertFalse(NetworkController.canOpenURL("com.example.missing"));

		// The third argument is opened as a VIEW intent, with the subject and body passed as
		// extras.
		NetworkController.maitToSupport("Help", "My ride", "mailto:support@example.com");
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertView("mailto:support@example.com", mail);
		assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("My ride", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void featuresAreAvailableByModuleAndTheAppsThatHandleThem()
	{
		// Module 0 becomes available once any text/plain send handler exists, while 1, 2 and 4
		// stay unavailable with only that unrelated handler registered.
		assertFalse(NetworkController.isFeatureAvailable(0));
		handleText(new ComponentName("com.example.notes", "com.example.notes.Share"));
		assertTrue(NetworkController.isFeatureAvailable(0));
		assertFalse(NetworkController.isFeatureAvailable(1));
		assertFalse(NetworkController.isFeatureAvailable(2));
		assertFalse(NetworkController.isFeatureAvailable(4));

		// Registering the message compose component and GMAIL makes modules 3 and 4 available.
		handleText(new ComponentName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity"));
		handleText(GMAIL);
		assertTrue(NetworkController.isFeatureAvailable(3));
		assertTrue(NetworkController.isFeatureAvailable(4));

		// With the message handler removed, module 2 is still expected to be available through the
		// default SMS package alone.
		packages.removeResolveInfosForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.android.mms");
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
		assertTrue(NetworkController.isFeatureAvailable(2));
	}

	@Test
	public void sharingSendsTheFileToTheChosenAppThroughTheFileProvider() throws Exception
	{
		handleText(GMAIL);
		File shot = screenshot();

		// The screenshot is expected to reach the target as a content URI under the package's
		// .provider authority, with read permission granted, and not as a raw file path.
		NetworkController.sharing(4, "My ride", "Look", shot.getPath());

		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(GMAIL, sent.getComponent());
		assertEquals("My ride", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Look", sent.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(Uri.parse("content://" + activity.getPackageName() + ".provider/files/shot.jpg"), stream);

		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
		// Passing the text "null" as the path is expected to send no stream extra, with the intent
		// addressed to the default SMS package by package name only.
		NetworkController.sharing(2, "My ride", "Look", "null");
		sent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.example.sms", sent.getPackage());
		assertNull(sent.getComponent());
		assertFalse(sent.hasExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void savingAScreenshotCopiesItIntoPicturesAndScansIt() throws Exception
	{
		File shot = screenshot();

		// Module 5 with empty texts saves instead of sharing: the file is copied into
		// Pictures/Trials under a name of eight digits, a dash and six digits, and the last
		// broadcast asks the media scanner to index it.
		NetworkController.sharing(5, "", "", shot.getPath());

		List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
		Intent scan = broadcasts.get(broadcasts.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		File saved = new File(scan.getData().getPath());
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Trials"), saved.getParentFile());
		assertTrue(saved.getName(), saved.getName().matches("screenshot_\\d{8}-\\d{6}\\.jpg"));
		assertArrayEquals(Files.readAllBytes(shot.toPath()), Files.readAllBytes(saved.toPath()));
	}

	private File screenshot() throws Exception
	{
		File shot = new File(activity.getFilesDir(), "shot.jpg");
		// Any few bytes will do, since the saving test only compares the copy's bytes with these.
		Files.write(shot.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
		return shot;
	}

	/**
	 * Registers the component as a resolver for ACTION_SEND of type text/plain, the same intent
	 * the availability test later removes a handler from.
	 */
	private void handleText(ComponentName component)
	{
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.name = component.getClassName();
		info.activityInfo.packageName = component.getPackageName();
		info.activityInfo.applicationInfo = packageInfo(component.getPackageName()).applicationInfo;
		packages.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
	}

	/**
	 * Fills in only the package name, on the PackageInfo and on a fresh ApplicationInfo.
	 */
	private static PackageInfo packageInfo(String name)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		return info;
	}

	/**
	 * Checks only the action and the data URI, not extras or the target.
	 */
	private static void assertView(String uri, Intent intent)
	{
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(uri), intent.getData());
	}
}
