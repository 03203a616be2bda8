package app.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's sound output: samples are loaded into one SoundPool of maxStreams streams and played
 * as streams. load returns the sample id, the play methods return the stream id (0 when the pool
 * had no free stream), and the other methods act on a stream id. The pool is made on first use
 * and again after release, which drops every loaded sample.
 */
public class SoundPlayer {
	public static int                  maxStreams = 16;
	/** Plays since the last reset, and how many of them got no stream. */
	public static long                 playCount = 0;
	public static long                 trackFailures = 0;
	/** Samples whose loading has started but not finished. */
	public static final AtomicInteger  pendingLoads = new AtomicInteger();

	private static SoundPool           pool;

	private static synchronized SoundPool pool() {
		if (pool == null) {
			pool = new SoundPool.Builder()
					.setMaxStreams(maxStreams)
					.setAudioAttributes(new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_GAME)
							.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
							.build())
					.build();
			pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					pendingLoads.decrementAndGet();
				}
			});
		}
		return pool;
	}

	/**
	 * Loads a raw resource and returns its sample id.
	 */
	public static int load(Context context, int resId) {
		pendingLoads.incrementAndGet();
		return pool().load(context, resId, 1);
	}

	public static int play(int sampleId) {
		return playWithVolume(sampleId, 1.0f);
	}

	public static int playWithVolume(int sampleId, float volume) {
		return playWithOptions(sampleId, volume, volume, 1, 1.0f);
	}

	/**
	 * Plays the sample once at the given left and right volume (0 to 1), priority and rate (0.5 to
	 * 2, 1 is the recorded pitch).
	 */
	public static int playWithOptions(int sampleId, float leftVolume, float rightVolume, int priority, float rate) {
		int streamId = pool().play(sampleId, leftVolume, rightVolume, priority, 0, rate);
		playCount++;
		if (streamId == 0)
			trackFailures++;
		return streamId;
	}

	public static void setRate(int streamId, float rate) {
		pool().setRate(streamId, rate);
	}

	public static void setVolume(int streamId, float leftVolume, float rightVolume) {
		pool().setVolume(streamId, leftVolume, rightVolume);
	}

	public static void setUniformVolume(int streamId, float volume) {
		setVolume(streamId, volume, volume);
	}

	/**
	 * Stops the stream.
	 */
	public static void mute(int streamId) {
		pool().stop(streamId);
	}

	public static synchronized void release() {
		if (pool != null) {
			pool.release();
			pool = null;
			pendingLoads.set(0);
		}
	}
}
