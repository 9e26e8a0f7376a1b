package com.alretra.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alretra.Await;
import com.alretra.network.ResponseParser;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.DeviceStart;
import standin.HostRunner;
import standin.StandInServer;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameServerTest {

	private GameActivity activity;

	@Before
	public void launch() throws Exception {
		StandInServer.start();
		Await.requestsEnded();
		StandInServer.requests.clear();
		GameActivity.servicePvList.clear();
		// Device parts are given before any test starts the activity, which needs the
		// accelerometer and sound info.
		DeviceStart.giveDevice();
	}

	@After
	public void stopTimers() {
		if (activity != null) {
			activity.advView.stopTimers();
		}
	}

	/**
	 * A pending entry with pv 3, so the report can be checked for that count.
	 */
	private static HashMap pv(String serviceId) {
		HashMap pv = new HashMap();
		pv.put("service_id", serviceId);
		pv.put("type", "1");
		pv.put("pv", 3);
		pv.put("last_datetime", "2026-11-16 9:5");
		return pv;
	}

	@Test
	public void liveReportsGoAtStartAndOnTheTimerAndAnOkAnswerClearsTheList() throws Exception {
		GameActivity.servicePvList.add(pv("s1"));
		activity = Robolectric.setupActivity(GameActivity.class);
		JSONObject live = Await.request("_CA9999", "live");
		assertEquals("Android_cartoon", live.getString("engine_id"));
		assertEquals("480*800", live.getJSONObject("device_info").getString("screen"));
		JSONObject sent = live.getJSONObject("body").getJSONArray("service_pvs").getJSONObject(0);
		assertEquals("s1", sent.getString("service_id"));
		assertEquals(3, sent.getInt("pv"));
		Await.until("the list cleared", () -> GameActivity.servicePvList.isEmpty());
		// The update request carries the engine version "01.01.01".
		assertEquals("01.01.01", Await.request("_CA9999", "update").getJSONObject("body").getString("engine_version"));

		StandInServer.requests.clear();
		GameActivity.servicePvList.add(pv("s2"));
		// Running the scheduled task directly stands for a timer tick: a second report goes out
		// with the newly added s2 and is cleared on its ok answer.
		new ScheduledMessageTask(activity).run();
		assertEquals("s2", Await.request("_CA9999", "live").getJSONObject("body").getJSONArray("service_pvs")
				.getJSONObject(0).getString("service_id"));
		Await.until("the list cleared", () -> GameActivity.servicePvList.isEmpty());
	}

	@Test
	public void updateAnswerPromptsAndConfirmOpensTheUrlWhileCancelCloses() throws Exception {
		activity = Robolectric.setupActivity(GameActivity.class);
		Await.until("the update prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("更新提示", shadowOf(prompt).getTitle().toString());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://www.gameserver.example:8090/download/game.apk", view.getDataString());

		// The prompt is raised directly a second time to check that the negative button only
		// closes it.
		GameActivity.showUpdateDialog(activity);
		prompt = ShadowAlertDialog.getLatestAlertDialog();
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prompt.isShowing());
	}

	@Test
	public void aFailedLiveAnswerKeepsTheListAndAnotherUpdateTypeAsksNothing() {
		// No activity is started, so the handler is set on the main looper for the parser to post
		// to.
		GameActivity.handler = new Handler(Looper.getMainLooper());
		ResponseParser parser = new ResponseParser(RuntimeEnvironment.getApplication());
		GameActivity.servicePvList.add(pv("s3"));
		// A failed "1001" live answer leaves the pending entry in place.
		parser.handleResponse("{\"type\":\"live\",\"result\":\"1001\",\"body\":{}}");
		assertEquals(1, GameActivity.servicePvList.size());
		// An update answer of type "1" queues nothing, while type "2" with a new_engine block
		// queues 1002.
		parser.handleResponse("{\"type\":\"update\",\"result\":\"0000\",\"body\":{\"update_type\":\"1\"}}");
		assertFalse(GameActivity.handler.hasMessages(1002));
		parser.handleResponse("{\"type\":\"update\",\"result\":\"0000\",\"body\":{\"update_type\":\"2\","
				+ "\"new_engine\":{\"force_update\":\"1\",\"url\":\"http://x.example/a.apk\"}}}");
		assertTrue(GameActivity.handler.hasMessages(1002));
	}
}
