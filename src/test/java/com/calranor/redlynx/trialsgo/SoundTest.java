/*
 * Checks SFXPlayer's feed loop and output scaling, and CustomMediaPlayer's in-memory music, by
 * swapping a recording AudioTrack into SFXPlayer's static field through reflection. The feed
 * loop's thread is seen only through what the track records, so the tests poll with sleeps and
 * time limits. The @After method stops the loop and clears the field so no feed or track outlives
 * a test.
 */
package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

/** Sound effects fed by the engine, and music played from memory. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest
{
	/** Keeps what the feed loop writes, which Android's AudioTrack plays and Robolectric's drops. */
	private static final class RecordingTrack extends AudioTrack
	{
		final List<short[]> written = Collections.synchronizedList(new ArrayList<>());
		/**
		 * Holds the common volume from the last setStereoVolume call, or -1 if left and right
		 * differed.
		 */
		float volume;

		RecordingTrack()
		{
			// 22050 Hz mono 16-bit in streaming mode, the same rate passed to SFXPlayer.init.
			super(AudioManager.STREAM_MUSIC, 22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 4096, MODE_STREAM);
		}

		@Override
		public int write(short[] samples, int offset, int size)
		{
			// Clones each block, since the caller may reuse the array for the next one.
			written.add(samples.clone());
			return size;
		}

		@Override
		public int setStereoVolume(float left, float right)
		{
			volume = left == right ? left : -1;
			return super.setStereoVolume(left, right);
		}
	}

	@Before
	public void start() throws Exception
	{
		Launcher.launch();
	}

	@After
	public void stopTheFeed() throws Exception
	{
		SFXPlayer.uninit();
		ReflectionHelpers.setStaticField(SFXPlayer.class, "m_audioTrack", null);
	}

	@Test
	public void feedLoopWritesTheEnginesSamplesAmplifiedAtTheVolumeUntilPaused() throws Exception
	{
		SFXPlayer.init(22050);
		RecordingTrack track = new RecordingTrack();
		track.play();
		ReflectionHelpers.setStaticField(SFXPlayer.class, "m_audioTrack", track);

		waitForMoreThan(track, 0);
		for (short sample : track.written.get(0))
			assertEquals(4500, Math.abs(sample));
		SFXPlayer.setVolume(0.5f);
		assertEquals(0.5f, track.volume, 0f);

		SFXPlayer.onPause();
		int written = assertNoMoreWrites(track);
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());

		SFXPlayer.onResume();
		waitForMoreThan(track, written);

		SFXPlayer.uninit();
		assertNoMoreWrites(track);
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
	}

	@Test
	public void writeOutputScalesInPlaceAndClipsAtTheShortRange() throws Exception
	{
		ReflectionHelpers.setStaticField(SFXPlayer.class, "m_audioTrack", new RecordingTrack());
		// At a gain of 4.5, 1000 becomes 4500 and -2 becomes -9, while 10000 and -10000 give plus
		// or minus 45000, clipped to 32767 and -32768; the array is changed in place.
		short[] samples = {1000, -2, 10000, -10000};

		SFXPlayer.writeOutput(samples);

		assertArrayEquals(new short[] {4500, -9, 32767, -32768}, samples);
	}

	@Test
	public void musicPlaysTheGivenBytesLoopingAndKeepsItsPlaceWhenPaused() throws Exception
	{
		// Reports every source as 60 seconds long, so the playback position can advance during the
		// sleeps.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		byte[] track = {'I', 'D', '3', 1, 2, 3};

		CustomMediaPlayer.createMp3FromMemory(track);
		CustomMediaPlayer.playMp3();
		MediaPlayer player = ReflectionHelpers.getStaticField(CustomMediaPlayer.class, "m_mediaPlayer");
		File source = ReflectionHelpers.getStaticField(CustomMediaPlayer.class, "m_tempMp3File");
		assertArrayEquals(track, Files.readAllBytes(source.toPath()));
		assertEquals(State.STARTED, shadowOf(player).getState());
		assertTrue(player.isLooping());

		// SystemClock.sleep advances Robolectric's clock, so the position moves while playing and
		// must stay fixed across the paused sleep.
		SystemClock.sleep(1500);
		CustomMediaPlayer.pause();
		int position = player.getCurrentPosition();
		SystemClock.sleep(1500);
		CustomMediaPlayer.resume();
		assertEquals(State.STARTED, shadowOf(player).getState());
		assertEquals(position, player.getCurrentPosition());

		CustomMediaPlayer.pause();
		// Loading the same bytes again while paused is expected to leave the existing player
		// paused rather than start it.
		CustomMediaPlayer.createMp3FromMemory(track);
		CustomMediaPlayer.playMp3();
		assertEquals(State.PAUSED, shadowOf(player).getState());

		CustomMediaPlayer.setVolume(0.25f);
		assertEquals(0.25f, shadowOf(player).getLeftVolume(), 0f);

		source = ReflectionHelpers.getStaticField(CustomMediaPlayer.class, "m_tempMp3File");
		// close is expected to end the player and delete its temporary file.
		CustomMediaPlayer.close();
		assertEquals(State.END, shadowOf(player).getState());
		assertFalse(source.exists());
	}

	private static void waitForMoreThan(RecordingTrack track, int count) throws InterruptedException
	{
		// Polls up to 500 times at 10 ms, about five seconds in all.
		for (int i = 0; i < 500 && track.written.size() <= count; i++)
			Thread.sleep(10);
		assertTrue(track.written.size() > count);
	}

	/** Lets the loop finish the block it is in, then sees that no more come; returns how many were written. */
	private static int assertNoMoreWrites(RecordingTrack track) throws InterruptedException
	{
		Thread.sleep(100);
		int written = track.written.size();
		Thread.sleep(200);
		assertEquals(written, track.written.size());
		return written;
	}
}
