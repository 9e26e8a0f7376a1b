package com.alretra.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.alretra.Await;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import standin.DeviceStart;
import standin.HostRunner;
import standin.StandInServer;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameActivityTest {

	private ActivityController<GameActivity> controller;
	private GameActivity activity;
	private GameSurfaceView view;

	private void launch(boolean audio) throws Exception {
		StandInServer.start();
		// This must come before setup so that the activity finds an accelerometer and the raw
		// sounds have media info.
		DeviceStart.giveDevice();
		controller = Robolectric.buildActivity(GameActivity.class, new Intent().putExtra("audio", audio)).setup();
		activity = controller.get();
		view = activity.surfaceView;
		// no bell to catch unless a test places one
		view.obstacles.clear();
	}

	@After
	public void stopLoop() {
		// Clearing running ends the game loop, so it does not outlive the test; the ad timers are
		// stopped for the same reason.
		view.running = false;
		activity.advView.stopTimers();
	}

	/**
	 * A press and release at one point, as a finger tap.
	 */
	private void tap(float x, float y) {
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	private void key(int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** A bell and the bird where the rabbit stands. */
	private Bell placeBellAndBird() {
		// The bell sits 20 px right of the rabbit and the bird 35 px right, both at its centre
		// height. Frame 0 and setActive make the bird a live target from the first frame.
		view.player.setY(300);
		Bell bell = view.obstaclePool.obtain();
		bell.setX(view.player.getX() + 20);
		bell.setY(view.player.getCenterY());
		view.obstacles.add(bell);
		view.flyingObject.setFrame(0);
		view.flyingObject.setX(view.player.getX() + 35);
		view.flyingObject.setY(view.player.getCenterY());
		view.flyingObject.setActive(true);
		return bell;
	}

	@Test
	public void startButtonJumpsAndFallingBackToTheStartEndsTheGame() throws Exception {
		launch(false);
		DeviceStart.surfaces(activity, true);
		float start = view.player.getY();
		tap(view.getWidth() / 2, view.getHeight() - 30);
		// The rabbit must first rise more than 60 px, so that the later game over comes from
		// falling back rather than from never leaving the ground.
		Await.until("a jump", () -> view.player.getY() < start - 60);
		assertFalse(view.gameOver);
		Await.until("game over", () -> view.gameOver);
		// Game over leaves the rabbit exactly at its start Y, with no tolerance.
		assertEquals(start, view.player.getY(), 0f);
	}

	@Test
	public void touchesAndTiltSteerTheRabbit() throws Exception {
		launch(false);
		DeviceStart.surfaces(activity, true);
		float x = view.player.getX();
		// Tilt -2 sets the target to the left edge (0), tilt 2 sets it to the view's width, and a
		// tap sets it to the tap's x, here 100.
		DeviceStart.tilt(activity, -2f);
		assertEquals(0f, view.player.getTargetX(), 0f);
		Await.until("a step left", () -> view.player.getX() < x - 20);
		DeviceStart.tilt(activity, 2f);
		assertEquals(view.getWidth(), view.player.getTargetX(), 0f);
		tap(100, 300);
		assertEquals(100f, view.player.getTargetX(), 0f);
	}

	@Test
	public void aBellScoresTwentyAndExplodesInThreeStepsAndTheBirdDoubles() throws Exception {
		launch(false);
		Bell bell = placeBellAndBird();
		// The score and the targets are set before the surface exists, so the loop meets them on
		// its first frames.
		view.score = 30;
		DeviceStart.surfaces(activity, true);
		Await.until("the bell pooled", () -> !view.obstacles.contains(bell));
		// Traced: 30 plus 20 for the bell is 50, and the bird doubles that to 100. Both hits
		// count, the bell reaches state 3 before it leaves the list, and the recycled bell is the
		// next one the pool hands out.
		assertEquals((30 + 20) * 2, view.score);
		assertEquals(2, view.hitCount);
		assertEquals(3, bell.getState());
		assertTrue(view.flyingObject.isDead());
		assertSame(bell, view.obstaclePool.obtain());
	}

	@Test
	public void resultShowsScoreOrNewBestAndReplayResets() throws Exception {
		// getPreferences(0) in the activity reads the file named after the class, so seeding
		// "GameActivity" here gives a stored best of 100.
		RuntimeEnvironment.getApplication().getSharedPreferences("GameActivity", 0).edit()
				.putInt("highestscore", 100).commit();
		launch(false);
		view.gameOver = true;
		// 60 is below the best of 100, so the best-score text and 100 are drawn.
		view.score = 60;
		List<String> drawn = drawn();
		assertTrue(drawn.contains("最高分") && drawn.contains("100"));
		// the banner is four fifths of the width, centred; the replay button is bottom right
		assertTrue(drawn.contains("384x256@48,247") && drawn.contains("73x26@407,724"));
		// 140 beats 100, so the congratulation text and 140 are drawn instead.
		view.score = 140;
		drawn = drawn();
		assertTrue(drawn.contains("恭喜你!") && drawn.contains("140") && drawn.contains("73x26@407,724"));
		// A tap 5 px inside the bottom right corner hits the replay button, which zeroes the score
		// and keeps 140 as the best.
		tap(view.getWidth() - 5, view.getHeight() - 5);
		assertFalse(view.gameOver);
		assertEquals(0, view.score);
		assertEquals(140, view.getHighestScore());
	}

	/** The texts, and the bitmaps as WxH@X,Y, that the game view draws. */
	private List<String> drawn() {
		List<String> drawn = new ArrayList<>();
		// Only the two overloads the game uses are recorded; every other drawing call still paints
		// the real bitmap.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
			}

			@Override
			public void drawBitmap(Bitmap bitmap, float x, float y, Paint paint) {
				drawn.add(bitmap.getWidth() + "x" + bitmap.getHeight() + "@" + (int) x + "," + (int) y);
			}
		});
		return drawn;
	}

	@Test
	public void highScoreIsSavedWhenTheSurfaceGoesAndReadBack() throws Exception {
		launch(false);
		view.score = 120;
		// Destroying the surface writes the score into the activity's own preferences.
		DeviceStart.surfaces(activity, false);
		assertEquals(120, activity.getPreferences(0).getInt("highestscore", 0));
		// The first loop and its timers are ended before a second launch reads the saved best
		// back.
		stopLoop();
		launch(false);
		assertEquals(120, view.getHighestScore());
	}

	@Test
	public void soundPlaysMusicDingAndTwitterWithAudioOn() throws Exception {
		List<MediaPlayer> players = new ArrayList<>();
		// Every MediaPlayer created is collected, and the last one is taken as the music player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		launch(true);
		Bell bell = placeBellAndBird();
		DeviceStart.surfaces(activity, true);
		MediaPlayer music = players.get(players.size() - 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(music).getState());
		assertTrue(music.isLooping());
		Await.until("both hits", () -> view.hitCount == 2);
		// soundPool is private to SoundManager, so it is read by reflection to ask the shadow
		// which raw resources were played.
		Field pool = SoundManager.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		SoundPool sounds = (SoundPool) pool.get(view.soundManager);
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.ding));
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.twitter));
		DeviceStart.surfaces(activity, false);
		// Destroying the surface brings the music player to END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
	}

	@Test
	public void audioOffMakesNoSoundAndVolumeKeysSetTheMusicStream() throws Exception {
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		launch(false);
		DeviceStart.surfaces(activity, true);
		// With audio off no SoundManager exists and no MediaPlayer is created at all.
		assertNull(view.soundManager);
		assertTrue(players.isEmpty());
		// with a key pad the game view holds the focus and gets the keys first
		view.requestFocusFromTouch();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Starting the music stream at 5, one up gives 6 and two downs give 4.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		key(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void backAsksAndOnlyConfirmExits() throws Exception {
		launch(false);
		DeviceStart.surfaces(activity, true);
		Await.until("the update prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		view.requestFocusFromTouch();
		key(KeyEvent.KEYCODE_BACK);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出?", shadowOf(dialog).getMessage().toString());
		// The negative button only closes the dialog; the loop keeps running and the activity
		// stays open.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertTrue(view.running);
		assertFalse(activity.isFinishing());
		key(KeyEvent.KEYCODE_BACK);
		// The positive button both stops the loop and finishes the activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(view.running);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void wakeLockAndTheReportTimerLastUntilDestroy() throws Exception {
		launch(false);
		// The wake lock is held from launch, survives pause and stop, and is released only by
		// destroy, which also cancels the activity's report timer.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		Await.cancelled(activity, "timer");
	}
}
