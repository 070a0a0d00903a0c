/*
 * Loads three short sounds once into a single shared SoundPool and plays them on request.
 */
package de.raltatia.whatsinthefoto.adapter;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import de.raltatia.whatsinthefoto.R;
import de.raltatia.whatsinthefoto.WhatsInTheFoto;

/**
 * Short sounds from res/raw, played only while WhatsInTheFoto.SOUND_ENABLED.
 */
public class SoundAdapter {

	private static SoundAdapter instance;

	/**
	 * Up to four sounds can play at once. Loading is asynchronous, so a sound asked for right
	 * after creation may not play yet.
	 */
	private final SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	private final int soundClick;
	private final int soundChooseKey;
	private final int soundJoker;

	private SoundAdapter(Context context) {
		soundClick = soundPool.load(context, R.raw.click, 1);
		soundChooseKey = soundPool.load(context, R.raw.choose_key, 1);
		soundJoker = soundPool.load(context, R.raw.joker, 1);
	}

	public static synchronized SoundAdapter getInstance(Context context) {
		// Only the first caller's context is used; later calls return the same pool.
		if (instance == null) {
			instance = new SoundAdapter(context.getApplicationContext());
		}
		return instance;
	}

	private void play(int soundId) {
		if (WhatsInTheFoto.SOUND_ENABLED) {
			// Full volume on both sides, priority 1, no loop, normal speed.
			soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
		}
	}

	public void click() {
		play(soundClick);
	}

	public void chooseKey() {
		play(soundChooseKey);
	}

	public void joker() {
		play(soundJoker);
	}
}
