/*
 * Plays one in-memory MP3 at a time through a single static MediaPlayer. init must run first,
 * because it stores the context whose cache directory holds the temp file and creates the player
 * with its error listener. createMp3FromMemory loads the bytes and playMp3 prepares and starts
 * them. pause and resume keep the position in m_playbackOffset, and close deletes the file and
 * releases the player. A pause requested before playMp3 is honoured because the paused flag
 * outlives each loaded track.
 */
package com.calranor.redlynx.trialsgo;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CustomMediaPlayer {
	private static Context m_appContext;
	private static File m_tempMp3File;
	private static MediaPlayer m_mediaPlayer;
	private static int m_playbackOffset;
	private static boolean m_isplayerPaused;
	private static MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.e("CustomMediaPlayer", String.format("onError. What: %s Extra: %s", what, extra));
			// Only errors from the current player are handled. On an unknown error or a dead media
			// server the player is released and replaced, and true marks the error as handled.
			if (mp == CustomMediaPlayer.m_mediaPlayer) {
				switch (what) {
					case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
						CustomMediaPlayer.close();
						CustomMediaPlayer.resetMediaPlayer();
						return true;
				}
			}
			return false;
		}
	};

	private static void resetMediaPlayer() {
		m_mediaPlayer = new MediaPlayer();
		m_mediaPlayer.setOnErrorListener(onErrorListener);
	}

	public static void init(Context context) {
		m_appContext = context;
		resetMediaPlayer();
	}

	/**
	 * Each call writes a new temp file in place of the last, resets the player to idle and sets a
	 * looping source played from its start; playMp3 must follow to prepare it.
	 */
	public static void createMp3FromMemory(byte[] audioBuffer) {
		try {
			if (m_tempMp3File != null) {
				m_tempMp3File.delete();
			}
			m_tempMp3File = File.createTempFile("temp", "mp3", m_appContext.getCacheDir());
			m_tempMp3File.deleteOnExit();
			FileOutputStream fos = new FileOutputStream(m_tempMp3File);
			fos.write(audioBuffer);
			fos.close();
			FileInputStream fis = new FileInputStream(m_tempMp3File);
			if (m_mediaPlayer == null) {
				m_mediaPlayer = new MediaPlayer();
			}
			m_mediaPlayer.reset();
			m_playbackOffset = 0;
			m_mediaPlayer.setDataSource(fis.getFD());
			m_mediaPlayer.setLooping(true);
			// setDataSource holds its own reference to the descriptor, so the stream can be closed
			// straight away.
			fis.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public static void playMp3() {
		try {
			if (m_mediaPlayer != null) {
				m_mediaPlayer.prepare();
				m_mediaPlayer.start();
				// Starting and then pausing leaves a track loaded during a pause prepared but
				// silent, ready for resume to seek and start it.
				if (m_isplayerPaused) {
					m_mediaPlayer.pause();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void close() {
		if (m_mediaPlayer != null) {
			if (m_tempMp3File != null) {
				m_tempMp3File.delete();
			}
			m_mediaPlayer.stop();
			m_mediaPlayer.release();
			// Nulling the field makes later setVolume, pause, resume and playMp3 calls skip the
			// player until createMp3FromMemory builds a new one.
			m_mediaPlayer = null;
		}
	}

	public static void setVolume(float volume) {
		try {
			if (m_mediaPlayer != null) {
				m_mediaPlayer.setVolume(volume, volume);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void pause() {
		try {
			if (m_mediaPlayer != null) {
				m_mediaPlayer.pause();
				// The position saved here is where resume seeks back to; createMp3FromMemory
				// resets it to 0 for a new track.
				m_playbackOffset = m_mediaPlayer.getCurrentPosition();
			}
			m_isplayerPaused = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void resume() {
		try {
			if (m_mediaPlayer != null) {
				m_mediaPlayer.seekTo(m_playbackOffset);
				m_mediaPlayer.start();
			}
			m_isplayerPaused = false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
