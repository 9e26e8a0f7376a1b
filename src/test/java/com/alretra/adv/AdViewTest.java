package com.alretra.adv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.alretra.Await;
import com.alretra.game.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.DeviceStart;
import standin.HostRunner;
import standin.StandInServer;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdViewTest {

	/**
	 * The controller is kept so the rotation test can recreate the activity; both launch overloads
	 * set all three fields together.
	 */
	private ActivityController<testActivity> controller;
	private testActivity activity;
	private DdyAdvView view;

	@Before
	public void clear() throws Exception {
		StandInServer.start();
		// Waiting before the clears matters: a request or download thread left over from an
		// earlier test could otherwise add an entry after the lists were emptied.
		Await.requestsEnded();
		StandInServer.requests.clear();
		AdManager.ads.clear();
		AdImageDownloader.loadedBitmaps = new ArrayList();
		AdImageDownloader.imageAds = new ArrayList();
		DdyAdvView.serviceStats.clear();
	}

	@After
	public void stopTimers() {
		// The view stays null in a test that never launches, such as the server-timestamp test at
		// the end.
		if (view != null) {
			view.stopTimers();
		}
	}

	private static void store(String adtime, String adId, String type, String pos, String image) {
		ContentValues row = new ContentValues();
		row.put("adtime", adtime);
		row.put("adplaytime", "10");
		row.put("ad_id", adId);
		row.put("adtype", type);
		row.put("adpos", pos);
		row.put(type.equals("1") ? "adicon" : "adimg_url", "http://ads.example:8090/img/" + image);
		row.put("addesc", type.equals("1") ? "desc " + adId : "");
		row.put("adres_url", "http://ads.example:8090/ad/" + adId);
		row.put("ImagePath", new File("stubs/images", image).getAbsolutePath());
		SQLiteDatabase db = new AdvDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		db.insert("AdvImageList", null, row);
		db.close();
	}

	/**
	 * A pending pv entry shaped like DdyAdvView.serviceStats entries; pv is 2 so a report can be
	 * checked for that exact count.
	 */
	private static HashMap stat(String serviceId) {
		HashMap stat = new HashMap();
		stat.put("service_id", serviceId);
		stat.put("type", "1");
		stat.put("pv", 2);
		stat.put("last_datetime", "2026-11-16 9:5");
		return stat;
	}

	private void launch() {
		launch(Robolectric.buildActivity(testActivity.class).setup());
	}

	/**
	 * Both tests and recreate go through this overload, so the fields always refer to the screen
	 * currently shown.
	 */
	private void launch(ActivityController<testActivity> controller) {
		this.controller = controller;
		activity = controller.get();
		view = (DdyAdvView) activity.findViewById(R.id.ddyview);
	}

	/**
	 * Runs the task on the test thread, then idles the main looper so that whatever the task
	 * posted there takes effect before the next assertion.
	 */
	private void tick(Runnable task) {
		task.run();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the bitmap the view now shows, for identity checks against loadedBitmaps.
	 */
	private Object shown() {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void storedAdsLoadWithTheirTypesAndRotateWrappingPastTheLast() throws Exception {
		store("20261216", "7", "2", "A", "ad1.png");
		store("20261216", "8", "1", "A", "ad2.png");
		store("20261216", "9", "2", "B", "ad3.png");
		launch();
		assertEquals(3, AdManager.ads.size());
		HashMap image = (HashMap) AdManager.ads.get(0);
		HashMap icon = (HashMap) AdManager.ads.get(1);
		assertTrue(image.get("adimg_url").toString().endsWith("ad1.png") && !image.containsKey("adicon"));
		assertEquals("desc 8", icon.get("addesc"));
		assertFalse(icon.containsKey("adimg_url"));
		assertEquals(2, AdImageDownloader.loadedBitmaps.size());
		tick(new AdPlayTask(view));
		assertSame(AdImageDownloader.loadedBitmaps.get(0), shown());
		tick(new AdPlayTask(view));
		assertSame(AdImageDownloader.loadedBitmaps.get(1), shown());
		tick(new AdPlayTask(view));
		tick(new AdPlayTask(view));
		assertSame(AdImageDownloader.loadedBitmaps.get(0), shown());
		// a new screen, as on rotation: the old view's timers stop, and the ads load once
		DdyAdvView old = view;
		// Because the lists are static, the unchanged counts of 3 ads and 2 bitmaps after recreate
		// show the new screen did not fill them a second time.
		launch(controller.recreate());
		Await.cancelled(old, "switchTimer");
		Await.cancelled(old, "statTimer");
		assertEquals(3, AdManager.ads.size());
		assertEquals(2, AdImageDownloader.loadedBitmaps.size());
	}

	@Test
	public void liveReportSendsTheCountsAndAnOkAnswerClearsThem() throws Exception {
		store("20261216", "7", "2", "A", "ad1.png");
		DdyAdvView.serviceStats.add(stat("55"));
		launch();
		JSONObject live = Await.request("_CA0000", "live");
		assertEquals("480*800", live.getJSONObject("device_info").getString("screen"));
		JSONObject sent = live.getJSONObject("body").getJSONArray("service_pvs").getJSONObject(0);
		assertEquals("55", sent.getString("service_id"));
		assertEquals(2, sent.getInt("pv"));
		// The answer is handled on another thread, so this polls instead of asserting at once.
		Await.until("the counts cleared", () -> DdyAdvView.serviceStats.isEmpty());
	}

	@Test
	public void aNewerListReplacesStoredAdsStoresBothTypesAndDownloadsTheImages() throws Exception {
		// The stored adtime "1" is older than the server's list, so an adlist request goes out.
		// Its three ads replace the single stored row rather than adding to it (3 rows, not 4),
		// and two of them download images.
		store("1", "7", "2", "A", "ad3.png");
		launch();
		Await.request("_CA0000", "adlist");
		Await.until("the images", () -> AdImageDownloader.loadedBitmaps.size() == 2);
		assertEquals(3, AdManager.ads.size());
		SQLiteDatabase db = new AdvDbHelper(activity).getReadableDatabase();
		Cursor rows = db.query("AdvImageList", null, null, null, null, null, "id asc");
		assertEquals(3, rows.getCount());
		rows.moveToFirst();
		assertEquals("https://ads.example:8090/img/ad1.png", rows.getString(rows.getColumnIndex("adimg_url")));
		assertEquals("/sdcard/ddy/DownLoad/ADVimage/ad1.png", rows.getString(rows.getColumnIndex("ImagePath")));
		rows.moveToNext();
		assertEquals("102", rows.getString(rows.getColumnIndex("ad_id")));
		assertEquals("second ad", rows.getString(rows.getColumnIndex("addesc")));
		assertEquals("/sdcard/ddy/DownLoad/ADVimage/ad2.png", rows.getString(rows.getColumnIndex("ImagePath")));
		rows.close();
		db.close();
		tick(new AdPlayTask(view));
		// After one tick the first listed ad is shown, so a click opens ad 101's resource URL.
		view.performClick();
		assertEquals("https://ads.example:8090/ad/101", shadowOf(activity).getNextStartedActivity().getDataString());
		// an ad of unknown type first: it has no image, the others still download
		HashMap unknown = new HashMap();
		unknown.put("ad_id", "104");
		unknown.put("adtype", "3");
		unknown.put("adpos", "A");
		AdManager.ads.add(0, unknown);
		AdImageDownloader.loadedBitmaps = new ArrayList();
		// Running the downloader on the test thread makes the count final as soon as it returns.
		new AdImageDownloader(activity).run();
		assertEquals(2, AdImageDownloader.loadedBitmaps.size());
	}

	@Test
	public void clicksCountPvsOfTheShownAdAndTheNextReportCarriesThem() throws Exception {
		// pv entries from clicks take the shown ad's ad_id as service_id, here 7.
		store("20261216", "7", "2", "A", "ad1.png");
		// the answer to the first report clears the counts: wait for it before clicking
		DdyAdvView.serviceStats.add(stat("55"));
		launch();
		Await.until("the first answer", () -> DdyAdvView.serviceStats.isEmpty());
		tick(new AdPlayTask(view));
		view.performClick();
		assertEquals("http://ads.example:8090/ad/7", shadowOf(activity).getNextStartedActivity().getDataString());
		HashMap pv = (HashMap) DdyAdvView.serviceStats.get(0);
		assertEquals("7", pv.get("service_id"));
		assertEquals("1", pv.get("type"));
		assertEquals(1, pv.get("pv"));
		Calendar now = Calendar.getInstance();
		// The expected date has no zero padding and a month shifted from Calendar's 0-based value,
		// e.g. the 3rd day of the 5th month gives a prefix of year-5-3 followed by a space.
		String today = now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH) + " ";
		assertTrue(pv.get("last_datetime").toString().startsWith(today));
		// A second click on the same ad raises the same map's pv to 2 instead of adding an entry;
		// pv is that same object, so its count can be read without fetching it again.
		view.performClick();
		assertEquals(1, DdyAdvView.serviceStats.size());
		assertEquals(2, pv.get("pv"));
		StandInServer.requests.clear();
		// The refresh task sends a new live report, and it carries the clicked ad's count of 2.
		tick(new AdRefreshTask(view));
		JSONObject sent = Await.request("_CA0000", "live").getJSONObject("body").getJSONArray("service_pvs").getJSONObject(0);
		assertEquals("7", sent.getString("service_id"));
		assertEquals(2, sent.getInt("pv"));
	}

	@Test
	public void adScreenShowsTheViewAndBackEndsTheProcess() {
		launch();
		assertTrue(view.isShown());
		// no ad loaded yet: a click opens nothing
		view.performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		// catchExit turns System.exit into a SecurityException whose message carries the status.
		// The finally block removes the manager so later tests run without it.
		DeviceStart.catchExit();
		try {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			fail("BACK did not end the process");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
	}

	@Test
	public void onlyANewerServerTimestampAsksForTheListAndOnlyOkClearsTheCounts() {
		store("500", "7", "2", "A", "ad1.png");
		// No view is created here, so the handler is set by hand; the assertions only check which
		// message codes the answers queue on it.
		DdyAdvView.handler = new Handler(Looper.getMainLooper());
		new AdManager(RuntimeEnvironment.getApplication())
				.onServerMessage("{\"type\":\"live\",\"result\":\"0000\",\"body\":{\"advertisement_timestamp\":\"500\"}}");
		assertFalse(DdyAdvView.handler.hasMessages(3));
		// An ok answer with a timestamp equal to the stored 500 queues 4 but not 3.
		assertTrue(DdyAdvView.handler.hasMessages(4));
		// Removing 4 lets the next check show that the failed "1001" answer queues no 4 of its
		// own.
		DdyAdvView.handler.removeMessages(4);
		new AdManager(RuntimeEnvironment.getApplication())
				.onServerMessage("{\"type\":\"live\",\"result\":\"1001\",\"body\":{}}");
		assertFalse(DdyAdvView.handler.hasMessages(4));
		new AdManager(RuntimeEnvironment.getApplication())
				.onServerMessage("{\"type\":\"live\",\"result\":\"0000\",\"body\":{\"advertisement_timestamp\":\"501\"}}");
		assertTrue(DdyAdvView.handler.hasMessages(3));
	}
}
