/*
 * Loads five raw clips into a SoundPool under keys 1 to 5 and plays one by key at a volume scaled
 * to the music stream; call initSoundPool before playSounds.
 */
package com.quaberio.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.quaberio.alarm.R;

import java.util.HashMap;

public class MySoundPool {

	/**
	 * When false, playSounds plays nothing.
	 */
	public boolean isOpen = true;
	private HashMap<Integer, Integer> spMap;
	SoundPool sp;

	public MySoundPool() {
		this.spMap = new HashMap<Integer, Integer>();
	}

	public void initSoundPool(Context con) {
		// Up to three clips can sound at once on the music stream.
		sp = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		spMap.put(1, sp.load(con, R.raw.slot_begin, 1));
		spMap.put(2, sp.load(con, R.raw.slot_fast, 1));
		spMap.put(3, sp.load(con, R.raw.slot_slowdown, 1));
		spMap.put(4, sp.load(con, R.raw.bet_animation, 1));
		spMap.put(5, sp.load(con, R.raw.slot_end, 1));
	}

	public void playSounds(Context con, int sound, int number) {
		try {
			if (isOpen) {
				AudioManager am = (AudioManager) con.getSystemService(Context.AUDIO_SERVICE);
				float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				float audioCurrentVolumn = am.getStreamVolume(AudioManager.STREAM_MUSIC);
				// Play at half of the current music stream volume
				float volumnRatio = audioCurrentVolumn / (audioMaxVolumn * 2);
				// The number argument is the loop count; with volume 10 of max 15, the ratio is
				// 10/30, about 0.33.
				sp.play(this.spMap.get(sound).intValue(), 1.0f * volumnRatio, 1.0f * volumnRatio, 1, number, 1.0f);
			}
		} catch (Exception e) {
			// Errors such as an unmapped key or a call before initSoundPool are printed, not
			// rethrown.
			e.printStackTrace();
		}
	}
}
