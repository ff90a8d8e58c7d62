/*
 * Bridges native code to Android networking and sharing. getServerData and setServerData post
 * blocking HTTP calls onto two background looper threads and report each result back through the
 * native loadComplete or loadError callbacks. Large downloads go to a NetworkFileDownloader per
 * request id, kept in a map so that cancelDownloadableConnection can flag them. The other methods
 * open links, check for installed packages, and send share or media-scan intents. init must run
 * before any request or download, because it creates the handlers and the map, and response codes
 * and active connections live in static fields shared by the worker threads and cancel.
 */
package com.calranor.redlynx.trialsgo;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Telephony;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.buongiorno.wrapper.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class NetworkController
{
	private static final String TAG = "DLC";

	/**
	 * Holds the body read by the latest getServerData request; each request overwrites it and sets
	 * it to null on failure.
	 */
	public static byte[] m_bytecontent;
	public static byte[] m_bytedownloadcontent;
	private static Thread m_thread;
	private static Handler m_getServerDataThread;
	private static Handler m_setServerDataThread;
	private static Handler m_getDownloadServerDataThread;
	private static HttpURLConnection m_downloadUrlConnection;
	private static boolean m_cancelDownloadRequest;
	private static int downloadResponseCode;
	/**
	 * Set by isActivitySupported to the share target it examined last; sharing uses it as the
	 * explicit component when no default SMS package was found.
	 */
	private static ComponentName m_componentName;
	/**
	 * Reset to null at the start of every isActivitySupported call and set only by its SMS
	 * fallback, so a non-null value tells sharing to target a package instead of a component.
	 */
	private static String defaultSmsPackageName = null;
	//to check when server is not responding
	private static int responseCode;
	/**
	 * Status of the latest send, 0 until a status line arrives; it is passed to loadError when the
	 * send returns no body.
	 */
	private static int sendResponseCode;

	/**
	 * Keyed by request id so that cancelDownloadableConnection can reach the running downloader;
	 * this class adds entries and never removes them, and a repeated id replaces the older entry.
	 */
	private static HashMap<Integer, NetworkFileDownloader> m_fileDownloaderHash;

	/**
	 * The timeout for reading data.
	 */
	private static final int TIMEOUT = 60000;

	/**
	 * Starts two separate looper threads, one for reads and one for sends, so a slow upload never
	 * waits behind a read; requests of the same kind run one at a time in the order they were
	 * posted.
	 */
	public static void init()
	{
		m_fileDownloaderHash = new HashMap<Integer, NetworkFileDownloader>();
		HandlerThread serverDataHandler = new HandlerThread("getServerData");
		serverDataHandler.start();
		m_getServerDataThread = new Handler(serverDataHandler.getLooper());

		serverDataHandler = new HandlerThread("setServerData");
		serverDataHandler.start();
		m_setServerDataThread = new Handler(serverDataHandler.getLooper());
	}

	/**
	 * Tries the app link first: getPackageInfo throws when the package is not installed, which
	 * jumps to the catch and the web fallback. Any exception, including a failed startActivity for
	 * the link, reaches the same fallback. An empty fbURL means there is no fallback, so nothing
	 * opens.
	 */
	public static void openURL(final String fbIntent, final String fbURL)
	{
		try
		{
			//Verify the existence of Facebook App.
			PackageInfo fb = CustomNativeActivity.getNativeActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);

			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fbIntent));
			CustomNativeActivity.getNativeActivity().startActivity(intent);
		}
		catch (Exception e)
		{
			//Verify the existence of any android web browser.
			if(!"".equals(fbURL))
			{
				//Open link for TV
				if(CustomNativeActivity.getNativeActivity().isGoogleTV())
				{
					// On TV devices the link goes to openLinkinWebView instead of an external
					// ACTION_VIEW intent.
					CustomNativeActivity.getNativeActivity().openLinkinWebView(fbURL);
				}
				else
				{
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fbURL));
					CustomNativeActivity.getNativeActivity().startActivity(intent);
				}
			}
		}
	}

	/**
	 * Reports whether a package with the given name is installed: a failed lookup leaves
	 * packageInfo null and returns false, and the contains check needs the found name to include
	 * the input string.
	 */
	public static boolean canOpenURL(String input)
	{
		PackageInfo packageInfo = null;
		try
		{
			packageInfo = CustomNativeActivity.getNativeActivity().getPackageManager().getPackageInfo(input, 0);
			Utils.filterPackageInfo(packageInfo);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (packageInfo != null && packageInfo.packageName.contains(input))
			return true;
		return false;
	}

	/*
	 * Opens the given support URI with a subject and text.
	*/
	public static void maitToSupport(String subject,String text,String supportUri)
	{
		// No try block surrounds startActivity, so an ActivityNotFoundException for an
		// unresolvable URI reaches the caller.
		Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(supportUri));
        i.putExtra(Intent.EXTRA_SUBJECT,subject);
        i.putExtra(Intent.EXTRA_TEXT,text);
        CustomNativeActivity.getNativeActivity().startActivity(i);
	}

	/**
	 * Lists every activity that accepts a plain-text ACTION_SEND and checks it against the module:
	 * 0 accepts the first result, 2 and 3 look for the listed messaging composers, and 4 looks for
	 * the listed mail composers. As a side effect it stores the examined component in
	 * m_componentName. For 2 or 3 with no match it stores the default SMS package, and sharing
	 * targets whichever of these is set. It returns false on any exception and on an empty result
	 * list, unless the SMS fallback applies.
	 */
	private static boolean isActivitySupported(int module) {
		Intent intent = null;
		try
		{
			defaultSmsPackageName = null;
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, "test");
			intent.putExtra(Intent.EXTRA_TEXT, "test");
			List<ResolveInfo> resInfo = CustomNativeActivity
					.getNativeActivity().getPackageManager()
					.queryIntentActivities(intent, 0);
			// Example: with module 4 and results [messaging composer, mail composer], the first
			// pass stores the messaging component and goes on; the second pass stores the mail one
			// and returns true.
			for (int i = 0, size = resInfo.size(); i < size; i++)
			{
				ResolveInfo info = resInfo.get(i);
				ActivityInfo ai = info.activityInfo;
				m_componentName = new ComponentName(
						ai.applicationInfo.packageName, ai.name);

				if (module == 0)
				{
					return true;
				}
				else if (module == 3	||
						 module == 2	  )
				{
					if ("com.android.mms.ui.ConversationComposer"
							.equals(info.activityInfo.name) ||
						"com.android.mms.ui.ComposeMessageActivity"
							.equals(info.activityInfo.name) ||
						"com.sonyericsson.conversations.ui.ConversationListActivity"
							.equals(info.activityInfo.name) ||
						"com.jb.gosms.ui.ComposeMessageActivity"
							.equals(info.activityInfo.name) ||
						"com.motorola.messaging.activity.ComposeMessageActivity"
							.equals(info.activityInfo.name))
						return true;
				}
				else if (module == 4)
				{
					if ("com.google.android.gm.ComposeActivityGmail"
							.equals(info.activityInfo.name)
							|| "com.android.email.activity.MessageCompose"
							.equals(info.activityInfo.name))
					{
						return true;
					}
				}
			}
			// Fall back to the default messaging app
			if (module == 3 ||
				module == 2  )
			{
				// Reached only when no listed composer matched; a null result, meaning no default
				// SMS app, falls through to false.
				defaultSmsPackageName = Telephony.Sms
						.getDefaultSmsPackage(CustomNativeActivity.getNativeActivity());
				if (defaultSmsPackageName != null)
				{
					return true;
				}
			}
		}
		catch (ActivityNotFoundException e)
		{
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Uses the same check that sharing relies on, so it also resets and refills the stored share
	 * target.
	 */
	public static boolean isFeatureAvailable(int module)
	{
		return isActivitySupported(module);
	}

	/**
	 * Apps 2, 3 and 4 send an image/jpeg share to the target chosen by isActivitySupported. App 5
	 * copies the file into a public Pictures subfolder and asks the media scanner to index it. Any
	 * other value does nothing.
	 */
	public static void sharing(int app, String subject, String headerText,
			String filePath) {

		if (app == 2 || app == 3 || app == 4) {
			try {
				// The returned boolean is not used here; the call matters for the two fields it
				// sets, which choose the target below.
				isActivitySupported(app);
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				shareIntent.putExtra(Intent.EXTRA_TEXT, headerText);
				shareIntent.putExtra("sms_body", headerText);
				// The literal string "null" marks a share with no attachment; a Java null here
				// throws inside the try and is only logged.
				if (!filePath.equals("null")) {
					Uri uri = null;

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						uri = FileProvider.getUriForFile(
								CustomNativeActivity.getAppContext(),
								CustomNativeActivity.getAppContext()
										.getApplicationContext()
										.getPackageName()
										+ ".provider", new File(filePath));
						shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					} else {
						uri = Uri.parse("file://" + filePath);
					}
					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				}
				// A default SMS package from the fallback takes precedence; otherwise the
				// component from the latest check is used.
				if (defaultSmsPackageName == null) {
					shareIntent.setComponent(m_componentName);
				} else {
					shareIntent.setPackage(defaultSmsPackageName);
				}

				CustomNativeActivity.getNativeActivity()
						.startActivity(shareIntent);
			} catch (ActivityNotFoundException e) {
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (app == 5) {
			String extstoragedir = Environment.
					getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
					+ "/Trials";
			File sourceFile = new File(filePath);
			File file = new File(extstoragedir);
			if (!file.exists())
				file.mkdir();
			// The timestamp is taken in GMT with one-second resolution, so two saves in the same
			// second get the same name and the second copy overwrites the first.
			Date dt = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
					.getTime();
			DateFormat formatter = new SimpleDateFormat("yyyMMdd-HHmmss");
			String fileName = "/screenshot_" + formatter.format(dt) + ".jpg";
			String screenshotPath = file + fileName;
			file = new File(screenshotPath);
			// Copy errors are only logged; the scan broadcast below is still sent for the target
			// path.
			try {
				InputStream in = new FileInputStream(sourceFile);
				OutputStream out = new FileOutputStream(file);

				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Broadcasting the file URI asks the media scanner to add the copy to the gallery
			// index.
			Intent mediaScanIntent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(file);
			mediaScanIntent.setData(contentUri);
			CustomNativeActivity.getNativeActivity().sendBroadcast(
					mediaScanIntent);
		}
	}

	/**
	 * Request data from the given url.
	 *
	 * @param url
	 * @param requestHeader
	 * @param requestValue
	 * @param requestMethod
	 */

	public static void getServerData(final String url,final String[] requestHeader,final String[] requestValue,final String requestMethod)
	{
		// Runs on the read thread. A null body counts as failure and sends responseCode to
		// loadError; that code stays 0 when no status line was received, for example after a
		// connection exception.
		final Runnable getFromServerRunnable = new Runnable() {
			public void run() {
				m_bytecontent = requestDataFromServer(url, requestHeader,
						requestValue, requestMethod, 0);
				if (m_bytecontent == null) {
					loadError(responseCode);
				}
				else {
					loadComplete(m_bytecontent, m_bytecontent.length);
				}
			}
		};
		m_getServerDataThread.post(getFromServerRunnable);
	}

	/**
	 * Set data to the given url.
	 */
	public static void setServerData(final String url,final byte[] content,final String[] requestHeader,
			final String[] requestValue,final String requestMethod)
	{
		// Runs on the send thread and reports the same way as getServerData, using
		// sendResponseCode for failures.
		final Runnable setToServerRunnable = new Runnable() {
			public void run() {
				final byte[] response = sendDataToServer(url, content, requestHeader,
						requestValue, requestMethod, 0);
				if (response == null) {
					loadError(sendResponseCode);
				}
				else {
					loadComplete(response, response.length);
				}
			}
		};
		m_setServerDataThread.post(setToServerRunnable);
	}

	/* Private member variables */
	private static volatile HttpURLConnection m_urlConnection;
	private static volatile HttpURLConnection m_sendUrlConnection;
	/**
	 * A timed-out call retries while attempt is below this value, so one request makes at most
	 * four attempts: attempt 0, 1, 2 and 3.
	 */
	private static final int ATTEMPTS_COUNT = 3;

	/**
	 * this method will request the data from server
	 *
	 * @param url
	 * @param requestHeader
	 * @param requestValue
	 * @param requestMethod
	 * @param attempt
	 * @return
	 */
	private static byte[] requestDataFromServer(String url, String[] requestHeader, String[] requestValue,
			final String requestMethod, int attempt)
	{
		// Makes one blocking request, follows at most one redirect by hand, and then recurses to
		// retry if the status was 408. It returns the body for status 200 to 203, and null for any
		// other status or on any exception.
		boolean retry = false;
		byte[] response = null;

		try
		{
			responseCode = 0;
			m_urlConnection = (HttpURLConnection) (new URL(url))
					.openConnection();

			/* Dont allow to follow to redirect */
			m_urlConnection.setInstanceFollowRedirects(false);
			/* Set Time out limit for reading response */
			m_urlConnection.setReadTimeout(TIMEOUT);
			/* Set Time out limit for connecting */
			m_urlConnection.setConnectTimeout(TIMEOUT);
			/* Set Request Method*/
			m_urlConnection.setRequestMethod(requestMethod);
			/* Set request for read an input */
			m_urlConnection.setDoInput(true);

			/* Setting header parameters if has any */
			for (int index = 0; index < requestHeader.length; index++) {
				// Headers and values are paired by index, so requestValue must be at least as long
				// as requestHeader.
				m_urlConnection.setRequestProperty(requestHeader[index],
						requestValue[index]);
			}

			// getResponseCode sends the request and blocks until the status line arrives or
			// TIMEOUT expires.
			responseCode = m_urlConnection.getResponseCode();
			/* Get the response code to check for redireciton */
			if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
					|| responseCode == HttpURLConnection.HTTP_MOVED_PERM
					|| responseCode == HttpURLConnection.HTTP_SEE_OTHER) {

				// Only one hop is followed: the new connection is not checked for a further
				// redirect, so a second 3xx ends as a non-success status and null. The custom
				// headers are not sent again to the new target, and a missing Location header
				// makes the URL constructor throw.
				URL newURL = new URL(
						m_urlConnection.getHeaderField("Location"));
				/* Disconnect first */
				if (m_urlConnection != null)
				{
					m_urlConnection.disconnect();
				}
				/* Dont allow to follow to redirect */
				m_urlConnection = (HttpURLConnection) newURL.openConnection();
				m_urlConnection.setInstanceFollowRedirects(false);
				/* Set Time out limit for reading response */
				m_urlConnection.setReadTimeout(TIMEOUT);
				/* Set Time out limit for connecting */
				m_urlConnection.setConnectTimeout(TIMEOUT);
				/* Set Request Method */
				m_urlConnection.setRequestMethod(requestMethod);
				/* Set request for read an input */
				m_urlConnection.setDoInput(true);

				responseCode = m_urlConnection.getResponseCode();
			}

			/* Retry only when the server reports a timeout */
			retry = attempt < ATTEMPTS_COUNT && responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT;

			// Only 200 through 203 count as success; 204, 206 and every other status return null.
			boolean isReadingSuccessful = responseCode >= HttpURLConnection.HTTP_OK && responseCode <= HttpURLConnection.HTTP_NOT_AUTHORITATIVE;

			if (isReadingSuccessful)
			{
				InputStream is = m_urlConnection.getInputStream();
				response = readBinary(is);
				is.close();
			}

		}
		catch (Exception e) {
			Log.d(TAG, "==== INSIDE EXCEPTION <<" + e.toString());
		}
		finally {
			// Every path disconnects the connection; the null check matters because cancel can
			// clear this field from another thread.
			if (m_urlConnection != null)
				m_urlConnection.disconnect();
		}

		// The retry happens after the finally block, so the old connection is already closed; each
		// level recurses with attempt increased by one.
		if (retry) {
			Log.d(TAG, "Retrying the previous timed out call ");
			response = requestDataFromServer(url, requestHeader,
					requestValue, requestMethod, ++attempt);
		}

		return response;
	}

	/**
	 * Send data to server
	 *
	 * @param url
	 * @param request
	 * @param requestHeader
	 * @param requestValue
	 * @param requestMethod
	 * @param attempt
	 * @return
	 */
	public static byte[] sendDataToServer(String url, byte[] request, String[] requestHeader,
		String[] requestValue, String requestMethod, int attempt)
	{
		// Writes the request bytes as the body and then reads the reply as requestDataFromServer
		// does. setInstanceFollowRedirects is not called, so redirect handling is the connection's
		// default and no hop is followed by hand. A null request throws inside the try and returns
		// null.
		boolean retry = false;
		byte[] returnval = null;
		try
		{
			sendResponseCode = 0;
			m_sendUrlConnection = (HttpURLConnection) (new URL(url))
					.openConnection();
			/* Set Time out limit for reading response */
			m_sendUrlConnection.setReadTimeout(TIMEOUT);
			/* Set Time out limit for connecting */
			m_sendUrlConnection.setConnectTimeout(TIMEOUT);
			/* Set Request Method*/
            m_sendUrlConnection.setRequestMethod(requestMethod);
			/* Set request for read an input */
			m_sendUrlConnection.setDoInput(true);
			/* Set request for write an output */
			m_sendUrlConnection.setDoOutput(true);

			/* Setting header parameters if has any */
			for (int index = 0; index < requestHeader.length; index++) {
				m_sendUrlConnection.setRequestProperty(requestHeader[index],
						requestValue[index]);
			}
			/* Write content */
			OutputStream os = m_sendUrlConnection.getOutputStream();
			os.write(request);
			os.flush();
			os.close();
			// The output stream is closed first, so the whole body has been sent before the call
			// waits for the status.
			sendResponseCode = m_sendUrlConnection.getResponseCode();
			/* Retry only when the server reports a timeout */
			retry = attempt < ATTEMPTS_COUNT && sendResponseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT;

			boolean isReadingSuccessful = sendResponseCode >= HttpURLConnection.HTTP_OK && sendResponseCode <= HttpURLConnection.HTTP_NOT_AUTHORITATIVE;

			if (isReadingSuccessful)
			{
				InputStream is = m_sendUrlConnection.getInputStream();
				returnval = readBinary(is);
				is.close();
			}

		} catch (Exception e)
		{
			Log.d(TAG, "==== INSIDE EXCEPTION >>" + e.toString());
		}
		finally
		{
			if (m_sendUrlConnection != null)
			{
				m_sendUrlConnection.disconnect();
			}
		}

		if (retry) {
			Log.d(TAG, "Retrying the previous timed out call ");
			returnval = sendDataToServer(url, request, requestHeader,
					requestValue, requestMethod, ++attempt);
		}
		return returnval;
	}

	/**
	 * Cancels the current network request.
	 */
	public static void cancel() {
		// Disconnects whichever read or send connection is current and clears the field, which is
		// why the workers check for null in their finally blocks. File downloads are not touched
		// here.
		Log.d(TAG, "canceling network requests");
		if (m_urlConnection != null) {
			m_urlConnection.disconnect();
			m_urlConnection = null;
		}
		if (m_sendUrlConnection != null) {
			m_sendUrlConnection.disconnect();
			m_sendUrlConnection = null;
		}
	}

	/**
	 * Read the binary data from the InputStream.
	 *
	 * @param is
	 * @return
	 * @throws IOException
	 * @throws UnsupportedEncodingException
	 */
	private static byte[] readBinary(InputStream is) throws IOException,
			UnsupportedEncodingException
	{
		// Reads until end of stream and grows the output as needed; an empty body returns an empty
		// array, not null.
		byte[] buffer = new byte[2048];
		int chunkSize = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		while ((chunkSize = is.read(buffer)) != -1)
		{
			baos.write(buffer, 0, chunkSize);
		}
		return baos.toByteArray();
	}

	/**
	 Download get server data
	 **/
	public static void getDownloadServerData(final String url,
			final String[] requestHeader, final String[] requestValue,
			final String requestMethod, int requestId)
	{
		// Each download gets its own NetworkFileDownloader with its own thread, so downloads run
		// in parallel while reads and sends each stay one at a time.
		Log.d(TAG, "getDownloadServerData " + url + " " + requestId);
		NetworkFileDownloader fileObj = new NetworkFileDownloader();
		fileObj.getDownloadServerData(url, requestHeader, requestValue, requestMethod, requestId);
		m_fileDownloaderHash.put(requestId, fileObj);
	}
	
	public static void cancelDownloadableConnection(final int requestId)
	{
		Log.d(TAG, "cancelDownloadableConnection " + requestId);
		// For a known id, sets the flag that the downloader checks between chunks and reports -1
		// to native at once; the worker sends no callback of its own when it sees the flag. An
		// unknown id does nothing.
		if(m_fileDownloaderHash.containsKey(requestId))
		{
			m_fileDownloaderHash.get(requestId).m_cancelDownloadRequest = true;
			downloadLoadError(-1, requestId);
		}
	}

	/* Call backs to the native */
	/* When load is done */
	public native static void loadComplete(byte[] content, int dataSize);

	/* When load is having an error */
	public native static void loadError(int responseCode);

	/* When file is completely downloaded */
	public native static void downloadComplete(int requestId);
	
	/* When downloading */
	public native static void downloadLoadComplete(byte[] content, int dataSize, int requestId);
	
	/* When there is an issue during downlod */
	public native static void downloadLoadError(int responseCode, int requestId);

}
