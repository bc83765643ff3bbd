/*
 * Plays short sound effects through one process-wide instance. init creates the instance once,
 * loadSounds maps the fixed ids 1 to 9 to loaded clips, and playSound plays a clip at the device's
 * current music volume. All state sits in static fields. cleanup releases the pool and clears
 * everything, after which init must run again before getInstance or loadSounds.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

public class SoundManager {
	private static SoundManager instance = null;
	private static SoundPool soundPool = null;
	private static SparseIntArray soundIds = null;
	private static AudioManager audioManager = null;

	private SoundManager (Context context) {
		// With maxStreams set to 1, at most one clip plays at a time.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundIds = new SparseIntArray();
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public static synchronized void cleanup() {
		if(soundPool != null) {
			try {
				soundPool.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		soundPool = null;
		if(soundIds != null)
			soundIds.clear();
		soundIds = null;
		audioManager = null;
		instance = null;
	}

	/**
	 * Throws rather than creating the instance, because creating it needs a Context and only init
	 * receives one.
	 */
	public static synchronized SoundManager getInstance() {
		if(instance == null)
			throw new NullPointerException("SoundManager must be initialized first with \"init\"");
		return instance;
	}

	public static synchronized SoundManager init(Context context) {
		if(instance == null)
			instance = new SoundManager(context);
		return instance;
	}

	public static synchronized boolean isInitialized() {
		return instance != null;
	}

	public synchronized void loadSounds(Context context) {
		soundIds.put(1, soundPool.load(context, R.raw.joined, 1));
		soundIds.put(2, soundPool.load(context, R.raw.pop, 1));
		soundIds.put(3, soundPool.load(context, R.raw.shuffle, 1));
		soundIds.put(4, soundPool.load(context, R.raw.tick, 1));
		soundIds.put(5, soundPool.load(context, R.raw.warn, 1));
		soundIds.put(6, soundPool.load(context, R.raw.notify, 1));
		soundIds.put(7, soundPool.load(context, R.raw.cardflip, 1));
		soundIds.put(8, soundPool.load(context, R.raw.attention, 1));
		soundIds.put(9, soundPool.load(context, R.raw.levelup, 1));
	}

	public synchronized void playSound(int id, float playbackRate) {
		if(audioManager != null) {
			// The float cast avoids integer division: volume 7 of maximum 15 gives about 0.47
			// instead of 0. Ids not mapped by loadSounds are skipped without error.
			float curVolume = (float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / 
					audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			if(soundPool != null && soundIds != null && soundIds.indexOfKey(id) >= 0)
				soundPool.play(soundIds.get(id), curVolume, curVolume, 1, 0, playbackRate);
		}
	}
}
