/*
 * Holds the game's audio: a looping background track in a MediaPlayer and two short effects in a
 * SoundPool. All of them play at one volume, read from the music stream when the object is built.
 * After release neither player can be used again, which is why GameSurfaceView builds a new
 * SoundManager for each new surface.
 */
package com.alretra.game;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

/**
 * 音效管理
 * 
 */
public final class SoundManager {
	private SoundPool soundPool;
	private MediaPlayer bgMusic;
	private int dingSoundId;
	private int twitterSoundId;
	private float volume;

	public SoundManager(final Context context) {

		bgMusic = MediaPlayer.create(context, R.raw.bg);
		bgMusic.setLooping(true);

		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		dingSoundId = soundPool.load(context, R.raw.ding, 1);
		twitterSoundId = soundPool.load(context, R.raw.twitter, 1);

		AudioManager mgr = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// 设置音量
		float streamVolumeCurrent = mgr
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = mgr
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// A ratio from 0 to 1, e.g. a current level of 6 out of a maximum of 15 gives 0.4 for both
		// channels of every effect.
		volume = streamVolumeCurrent / streamVolumeMax;
	}

	/**
	 * 碰到铃铛时的音效
	 */
	public final void playDing() {
		soundPool.play(dingSoundId, volume, volume, 1, 0, 1f);
	}

	/**
	 * 碰到飞行物时的音效
	 */
	public final void playTwitter() {
		soundPool.play(twitterSoundId, volume, volume, 1, 0, 1f);
	}

	/**
	 * 背景音乐
	 */
	public final void startMusic() {
		bgMusic.start();
	}

	public final void release() {
		if (bgMusic.isPlaying()) {
			bgMusic.stop();
		}
		bgMusic.release();
		soundPool.release();
	}

}
