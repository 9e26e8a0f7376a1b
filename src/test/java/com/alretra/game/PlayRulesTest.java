/*
 * Checks game rules on objects built directly, without a running loop: when the Rabbit collides
 * with a bird or a bell, how BellPool reuses and resets bells, and how Background's near-start
 * band follows scrolling and updates.
 */
package com.alretra.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.DeviceStart;
import standin.HostRunner;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void rabbitHitsWithinTwentyPixelsButNotAnExplodingBell() {
		// centre (260, 581)
		Rabbit rabbit = new Rabbit(context, 480, 750);
		Bird bird = new Bird(context);
		// An offset of (12, 16) is exactly 20 px away and misses, while (12, 15) is about 19.2 px
		// away and hits.
		bird.setX(260 + 12);
		bird.setY(581 + 16);
		assertFalse(rabbit.collidesWith(bird));
		bird.setY(581 + 15);
		assertTrue(rabbit.collidesWith(bird));
		Bell bell = new Bell(context);
		bell.setX(260);
		bell.setY(581);
		assertTrue(rabbit.collidesWith(bell));
		// A bell in state 1, which is exploding, is no longer hit, even in the same place.
		bell.setState(1);
		assertFalse(rabbit.collidesWith(bell));
	}

	@Test
	public void bellPoolHandsOutRecycledBellsAnewAndEmptiesPastTwenty() {
		BellPool pool = new BellPool(context, 480);
		Bell bell = pool.obtain();
		assertNotSame(bell, pool.obtain());
		bell.setState(3);
		bell.setY(700);
		// A recycled bell comes back reset: state 0, y at 10 and x at least 48 on a 480-wide
		// field.
		pool.recycle(bell);
		assertSame(bell, pool.obtain());
		assertEquals(0, bell.getState());
		assertEquals(10f, bell.getY(), 0f);
		assertTrue(bell.getX() >= 48);
		// Recycling the same bell 22 times pushes the pool past twenty, so by the second obtain a
		// different bell comes out.
		for (int i = 0; i < 22; i++) {
			pool.recycle(bell);
		}
		pool.obtain();
		assertNotSame(bell, pool.obtain());
	}

	@Test
	public void backgroundNearStartBandIsFromMinusFiveToTen() {
		DeviceStart.giveDevice();
		GameActivity activity = Robolectric.setupActivity(GameActivity.class);
		activity.advView.stopTimers();
		// A scroll of 30 leaves the band from −5 to 10. One update brings it back, and the next
		// update leaves it again.
		Background background = activity.surfaceView.background;
		assertTrue(background.isNearStart());
		background.scrollBy(30);
		assertFalse(background.isNearStart());
		background.update();
		assertTrue(background.isNearStart());
		background.update();
		assertFalse(background.isNearStart());
	}
}
