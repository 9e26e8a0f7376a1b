/*
 * Drives the start screen with touches. Two releases pass the first screens and leave a
 * SoundToggleView as the content's first child. On that view, a press in the yes or no area marks
 * the choice and the release starts GameActivity with the audio extra set to true or false. A
 * touch outside both areas hides the choice and starts nothing. The last test checks that
 * returning to a stopped start screen finishes it.
 */
package com.alretra.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import standin.HostRunner;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DolphinActivityTest {

	/**
	 * Each test gets a new instance, so each test starts from a fresh activity; width and height
	 * come from the default display.
	 */
	private final DolphinActivity activity = Robolectric.setupActivity(DolphinActivity.class);
	private final int width = activity.getWindowManager().getDefaultDisplay().getWidth();
	private final int height = activity.getWindowManager().getDefaultDisplay().getHeight();

	private void touch(int action, float x, float y) {
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private SoundToggleView tapToSoundQuestion() {
		touch(MotionEvent.ACTION_UP, 10, 10);
		touch(MotionEvent.ACTION_UP, 10, 10);
		return (SoundToggleView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void introHelpAndYesStartGameWithAudioOn() {
		SoundToggleView question = tapToSoundQuestion();
		// On the 480x800 screen this presses at (170, 542), just inside the lower third, left of
		// centre, which is the yes area.
		touch(MotionEvent.ACTION_DOWN, width / 3 + 10, height / 3 * 2 + 10);
		assertTrue(question.choiceShown && question.yesHighlighted);
		touch(MotionEvent.ACTION_UP, width / 3 + 10, height / 3 * 2 + 10);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("audio", false));
	}

	@Test
	public void noStartsGameWithAudioOffAndAMissStartsNothing() {
		SoundToggleView question = tapToSoundQuestion();
		// A press and release at (5, 5) fall outside both choices, so the choice closes and
		// nothing starts.
		touch(MotionEvent.ACTION_DOWN, 5, 5);
		touch(MotionEvent.ACTION_UP, 5, 5);
		assertFalse(question.choiceShown);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// At (320, 532) on the 480x800 screen, the two-thirds corner belongs to no, so yes stays
		// unhighlighted and the release starts the game with audio off.
		touch(MotionEvent.ACTION_DOWN, width / 3 * 2, height / 3 * 2);
		assertFalse(question.yesHighlighted);
		touch(MotionEvent.ACTION_UP, width / 3 * 2, height / 3 * 2);
		assertFalse(shadowOf(activity).getNextStartedActivity().getBooleanExtra("audio", true));
	}

	@Test
	public void comingBackFinishes() {
		// The activity is stopped and restarted as when the user comes back, and that alone
		// finishes it.
		DolphinActivity back = Robolectric.buildActivity(DolphinActivity.class).setup().stop().restart().get();
		assertTrue(back.isFinishing());
	}
}
