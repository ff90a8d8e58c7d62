/*
 * Runs one streaming HTTP download on its own looper thread and passes the body to native code
 * chunk by chunk through NetworkController callbacks. getDownloadServerData posts the work;
 * downloadRequestDataFromServer opens the connection, follows one redirect and checks the status,
 * and downloadReadBinary forwards each buffer until the stream ends or the download is cancelled.
 * A download succeeds when the byte count equals Content-Length, which fires downloadComplete;
 * otherwise downloadLoadError gets the last status. m_cancelDownloadRequest is set from outside
 * and stops the final callback.
 */
package com.calranor.redlynx.trialsgo;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkFileDownloader
{
	private static final String TAG = "DLC";
	private Handler m_getDownloadServerDataThread;
	/**
	 * The timeout for reading data.
	 */
	private final int TIMEOUT = 60000;
	private HttpURLConnection m_downloadUrlConnection = null;
	/**
	 * volatile because cancelDownloadableConnection sets it from the caller's thread while the
	 * worker reads it between chunks.
	 */
	public volatile boolean m_cancelDownloadRequest = false;
	private int m_downloadResponseCode = 0;


	public NetworkFileDownloader()
	{
		init();
	}	
	
	/**
	 * Each instance starts its own HandlerThread; this class never quits that looper.
	 */
	public void init()
	{
		Log.d(TAG, "NetworkFileDownloader init()");
		HandlerThread serverDataHandler = new HandlerThread("getDownloadServerData");
		serverDataHandler.start();
		m_getDownloadServerDataThread = new Handler(serverDataHandler.getLooper());
	}
	
	public void getDownloadServerData(final String url,
			final String[] requestHeader, final String[] requestValue,
			final String requestMethod, final int requestId)
	{
		Log.d(TAG, "NetworkFileDownloader getDownloadServerData() " + url + " " + requestId);
		final Runnable getFromServerRunnable = new Runnable()
		{
			public void run()
			{
				boolean downloadSuccess = downloadRequestDataFromServer(url,
						requestHeader, requestValue, requestMethod, 0, requestId);
				// When cancelled, no callback is sent here because the controller has already
				// reported -1. The flag is then cleared so that a later download on this instance
				// is not treated as cancelled.
				if(!m_cancelDownloadRequest)
				{
					if(!downloadSuccess)
					{
						NetworkController.downloadLoadError(m_downloadResponseCode, requestId);
					}
					else
					{
						NetworkController.downloadComplete(requestId);
					}
				}
				m_cancelDownloadRequest = false;
			}
		};
		m_getDownloadServerDataThread.post(getFromServerRunnable);
	}
	
	/**
	 * Returns true only when the status is 200 to 206 and the whole declared length was read. Any
	 * exception returns false, with m_downloadResponseCode holding the last status seen, or 0.
	 */
	private boolean downloadRequestDataFromServer(String url,
			String[] requestHeader, String[] requestValue,
			final String requestMethod, int retry, final int requestId)
	{
		Log.d(TAG, "NetworkFileDownloader : downloadRequestDataFromServer() : " + url + " " + requestId);
		
		boolean downloadSuccess = false;
		
		try
		{
			m_downloadResponseCode = 0;
			m_downloadUrlConnection = (HttpURLConnection) (new URL(url))
					.openConnection();

			/* Dont allow to follow to redirect */
			m_downloadUrlConnection.setInstanceFollowRedirects(false);
			/* Set Time out limit for reading response */
			m_downloadUrlConnection.setReadTimeout(TIMEOUT);
			/* Set Time out limit for connecting */
			m_downloadUrlConnection.setConnectTimeout(TIMEOUT);
			/* Set Request Method*/
			m_downloadUrlConnection.setRequestMethod(requestMethod);
			/* Set request for read an input */
			m_downloadUrlConnection.setDoInput(true);

			/* Setting header parameters if has any */
			for (int index = 0; index < requestHeader.length; index++)
			{
				m_downloadUrlConnection.setRequestProperty(requestHeader[index],
						requestValue[index]);
			}
			
			m_downloadResponseCode = m_downloadUrlConnection.getResponseCode();
			/* Get the response code to check for redireciton */
			if (m_downloadResponseCode == HttpURLConnection.HTTP_MOVED_TEMP
					|| m_downloadResponseCode == HttpURLConnection.HTTP_MOVED_PERM
					|| m_downloadResponseCode == HttpURLConnection.HTTP_SEE_OTHER)
			{
				URL newURL = new URL(
						m_downloadUrlConnection.getHeaderField("Location"));
				/* Disconnect first */
				if (m_downloadUrlConnection != null)
				{
					m_downloadUrlConnection.disconnect();
				}
				/* Dont allow to follow to redirect */
				m_downloadUrlConnection = (HttpURLConnection) newURL.openConnection();
				m_downloadUrlConnection.setInstanceFollowRedirects(false);
				/* Set Time out limit for reading response */
				m_downloadUrlConnection.setReadTimeout(TIMEOUT);
				/* Set Time out limit for connecting */
				m_downloadUrlConnection.setConnectTimeout(TIMEOUT);
				/* Set Request Method */
				m_downloadUrlConnection.setRequestMethod(requestMethod);
				/* Set request for read an input */
				m_downloadUrlConnection.setDoInput(true);
				
				m_downloadResponseCode = m_downloadUrlConnection.getResponseCode();
			}

			boolean isResponseOk;
			// 206 is accepted, so partial-content replies count as success, unlike the 200 to 203
			// range in NetworkController.
			if (m_downloadResponseCode >= HttpURLConnection.HTTP_OK && m_downloadResponseCode <= HttpURLConnection.HTTP_PARTIAL)
			{
				Log.d(TAG, "downloadRequestDataFromServer : The response is OK : " + m_downloadUrlConnection.getResponseMessage());
				isResponseOk = true;
			}
			else
			{
				Log.d(TAG, "downloadRequestDataFromServer : The response message is: " + m_downloadUrlConnection.getResponseMessage());
				isResponseOk = false;
			}

			if(isResponseOk)
			{
				InputStream is = m_downloadUrlConnection.getInputStream();
				downloadSuccess = this.downloadReadBinary(is, requestId);
				is.close();
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "downloadRequestDataFromServer : INSIDE EXCEPTION <<"
					+ e.toString());
		}
		finally
		{
			if (m_downloadUrlConnection != null)
				m_downloadUrlConnection.disconnect();
		}
		
		return downloadSuccess;
	}
	
	private boolean downloadReadBinary(InputStream is, final int requestId) throws IOException,
			UnsupportedEncodingException
	{
		// getContentLength gives -1 when the length is unknown, which can never equal the count,
		// so such downloads return false. Example: a 10000-byte body read as 4096, 4096 and 1808
		// totals 10000 and matches.
		int lengthOfFile = m_downloadUrlConnection.getContentLength();
		int totalReadFileLength = 0;
		byte[] buffer = new byte[4096];
		int chunkSize = 0;
		
		/* Pass each chunk to native until the stream ends or the download is cancelled */
		while ((chunkSize = is.read(buffer)) > 0
				&& !m_cancelDownloadRequest)
		{
			totalReadFileLength += chunkSize;
			// The next read overwrites the buffer, so only the first chunkSize bytes are valid for
			// this call.
			NetworkController.downloadLoadComplete(buffer, chunkSize, requestId);
		}
		
		return lengthOfFile == totalReadFileLength;
	}
}
