/*
 * Streams sound produced by native code through one mono 16-bit PCM AudioTrack at the sample rate
 * given to init. init builds and starts the track, then posts a loop to a dedicated handler thread
 * that keeps calling runNative until the volatile stop flag is set. writeOutput amplifies a block
 * of samples and writes it to the track. onPause sets the flag and pauses the track, while
 * onResume clears the flag, resumes playback and posts the loop again to the same thread. uninit
 * sets the flag, then stops and flushes the track.
 */
package com.calranor.redlynx.trialsgo;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

public class SFXPlayer
{
    private static final String TAG = "JAVA-SFXPlayer";
	
	private static AudioTrack audioTrack; 
		
	/**
	 * Volatile so that the loop on the handler thread sees flag changes made by lifecycle calls on
	 * other threads.
	 */
	private static volatile boolean m_stop;
	private static Handler m_noiseThread;

	private static AudioTrack m_audioTrack;
	private static boolean m_needToAmplify;

	/**
	 * The loop only checks the flag between runNative calls, so it ends after the current call
	 * returns and leaves the handler thread free for a later post.
	 */
	private static Runnable m_runnable = new Runnable()
		{
			public void run()
			{
				while (m_stop == false) {
					runNative();					
				}
			}
		};

	public static void init(int _smpRate)
	{	
		m_stop = false;

        final int bits_per_sample = 16;
        // Because bits_per_sample is fixed at 16, the 16-bit encoding is always chosen here and
        // below.
        int bufferSize = AudioTrack.getMinBufferSize(
            _smpRate, 
            AudioFormat.CHANNEL_CONFIGURATION_MONO, 
            ((bits_per_sample == 16) ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT));
        
        m_audioTrack = new AudioTrack(
            AudioManager.STREAM_MUSIC, 
            _smpRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
            ((bits_per_sample == 16) ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT),
            bufferSize,
            AudioTrack.MODE_STREAM);
		try
		{
			// If construction failed, the track is never played, but the loop thread is still
			// started below.
			if ( m_audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
			{
				m_audioTrack.play();			
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Exception in playing track: " + ex.getMessage());
		}
        // Create thread on which noise player runs and play it
        HandlerThread thread = new HandlerThread("SFXPlayer");
        thread.start();            
        m_noiseThread = new Handler(thread.getLooper());
        m_noiseThread.post(m_runnable);	        
	}
	
	static public void onResume()
	{
		try
		{
			if (m_audioTrack != null && m_audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
			{
				// Clearing the flag before posting matters, because otherwise the reposted loop
				// would exit at once.
				m_stop = false;		
				m_audioTrack.play();
				m_noiseThread.post(m_runnable);
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Exception in playing track: " + ex.getMessage());
		}
	}

	static public void onPause()
	{
		if (m_audioTrack != null)
		{
			// The flag is set first, so the loop stops once its current native call returns.
			m_stop = true;
			if (m_audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
			{
				m_audioTrack.pause();
			}
		}
	}

	static public void uninit()
	{
		try
		{
			m_stop = true;
			if (m_audioTrack != null)
			{
				// The track is stopped only while playing, and the flush then discards any queued
				// samples.
				if (m_audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
					m_audioTrack.stop();
				m_audioTrack.flush();
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Exception in stop track: " + ex.getMessage());
		}				
	}

	public static native void runNative(); 
	/**
	 * Scales in place by 4.5, so the caller's array changes. The product is clipped to the short
	 * range: 10000 becomes 45000, stored as 32767.
	 */
	public static void writeOutput( short[] samples )
    {
	    if (m_audioTrack != null)
	    {
	    	for (int i = 0; i < samples.length; i++)
	    	{
	    		// Multiplication is done in float and the cast truncates toward zero, so 3 becomes
	    		// 13.5 and is stored as 13.
	    		samples[i] = (short)Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, samples[i] * 4.5F));	
	    	}
	    	
	    	m_audioTrack.write(samples, 0, samples.length);
	    }
    }     
	public static void setVolume( float f )
	{
		if (m_audioTrack != null)
		{
			m_audioTrack.setStereoVolume(f, f);
		}
	}
	
}
