/*
 * Handles JSON replies from the ad server. A "live" reply carries the server's ad timestamp; if it
 * is newer than the one known locally, the handler is asked to fetch the ad list, and on every
 * successful live reply the play stats are cleared. An "adlist" reply is parsed into maps that
 * replace the static ads list, are written to the AdvImageList table, and then feed a new
 * AdImageDownloader thread.
 */
package com.alretra.adv;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdManager {
	private AdvDbHelper dbHelper;
	private Context context;
	private Message message;
	private JSONObject rootJson;
	private String result;
	private String type;
	private String body;
	private JSONObject bodyJson;
	/**
	 * Newest ad timestamp known to this instance; it starts at 0 and is raised from the table and
	 * from server replies.
	 */
	private int localTimestamp;
	private int serverTimestamp;
	/**
	 * Replaced by a new list on each successful ad-list parse; AdImageDownloader reads it when
	 * constructed.
	 */
	public static ArrayList ads = new ArrayList();
	/**
	 * Seconds per ad as sent in play_time; 10 until a list arrives.
	 */
	public static int playTime = 10;
	private JSONArray advertisements;
	private String adId;
	private String adType;
	private String adPos;
	private String icon;
	private String desc;
	private String resUrl;
	private String imgUrl;
	@SuppressWarnings("unused")
	private static boolean active = true;

	public AdManager(Context context) {
		this.context = context;
		this.message = new Message();
		this.dbHelper = new AdvDbHelper(this.context);
	}

	/**
	 * Walks every row in id order, keeping the adtime of the last one read. Since every saved row
	 * carries the same list timestamp, that is the stored list's timestamp; with no rows the loop
	 * never runs and 0 is returned.
	 */
	private int getLocalTimestamp() {
		int rets;
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		Cursor cursor = db.query("AdvImageList", null, null, null, null, null,
				"id asc");
		if (cursor.getColumnCount() != 0) {
			int timestampColumnIndex = cursor.getColumnIndex("adtime");
			rets = 0;
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String timestamp = cursor.getString(timestampColumnIndex);
				rets = Integer.parseInt(timestamp);
				cursor.moveToNext();
			}
		} else {
			rets = 0;
		}
		cursor.close();
		db.close();
		return rets;
	}

	// 存储广告列表到本地数据库
	private void saveAds() {
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		Cursor cursor = db.query("AdvImageList", null, null, null, null, null,
				"id asc");
		if (cursor.getCount() != 0) {
			db.delete("AdvImageList", "1", null);
		}
		for (int i = 0; i < ads.size(); i++) {
			ContentValues values = new ContentValues();
			HashMap adMap = (HashMap) ads.get(i);
			String adtimetamp = adMap.get("adtimetamp").toString();
			String adplay_time = adMap.get("adplay_time").toString();
			String ad_id = adMap.get("ad_id").toString();
			String type = adMap.get("adtype").toString();
			String adpos = adMap.get("adpos").toString();
			String adres_url = adMap.get("adres_url").toString();
			String imagepath = adMap.get("imagepath").toString();
			// Columns that don't fit the type are filled with "", and an unknown type leaves all
			// three unset.
			if (type.equals("1")) {
				String adicon = adMap.get("adicon").toString();
				String addesc = adMap.get("addesc").toString();
				values.put("adicon", adicon);
				values.put("addesc", addesc);
				values.put("adimg_url", "");
			} else if (type.equals("2")) {
				String adimg_url = adMap.get("adimg_url").toString();
				values.put("adicon", "");
				values.put("addesc", "");
				values.put("adimg_url", adimg_url);
			}
			values.put("adtime", adtimetamp);
			values.put("adplaytime", adplay_time);
			values.put("ad_id", ad_id);
			values.put("adtype", type);
			values.put("adpos", adpos);
			values.put("adres_url", adres_url);
			values.put("Imagepath", imagepath);
			db.insert("AdvImageList", null, values);
		}
		cursor.close();
		db.close();
	}

	/**
	 * The reply's body is itself a JSON string holding timestamp, play_time and the advertisements
	 * array.
	 */
	private void parseAdList(String response) {
		ArrayList adList = new ArrayList();
		try {
			rootJson = new JSONObject(response);
			result = rootJson.getString("result");
			body = rootJson.getString("body");
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		if (result.equals("0000")) {
			try {
				bodyJson = new JSONObject(body);
				localTimestamp = Integer.parseInt(bodyJson
						.getString("timestamp"));
				playTime = Integer
						.parseInt(bodyJson.getString("play_time"));
				advertisements = bodyJson.getJSONArray("advertisements");
			} catch (JSONException ex) {
				ex.printStackTrace();
			}

			for (int i = 0; i < advertisements.length(); i++) {
				try {
					JSONObject advItem = advertisements.getJSONObject(i);
					adId = advItem.getString("ad_id");
					adType = advItem.getString("type");
					adPos = advItem.getString("pos");
					// Type "1" needs icon and desc and type "2" needs img_url; res_url is required
					// for every ad.
					if (adType.equals("1")) {
						icon = advItem.getString("icon");
						desc = advItem.getString("desc");
					}
					if (adType.equals("2")) {
						imgUrl = advItem.getString("img_url");
					}
					resUrl = advItem.getString("res_url");
				} catch (JSONException ex) {
					// 字段不全的广告不保存
					ex.printStackTrace();
					continue;
				}
				HashMap adMap = new HashMap();
				// Every ad stores the list-level timestamp and play time, so all saved rows share
				// one adtime.
				adMap.put("adtimetamp", localTimestamp);
				adMap.put("adplay_time", playTime);
				adMap.put("ad_id", adId);
				adMap.put("adtype", adType);
				adMap.put("adpos", adPos);
				adMap.put("imagepath", "");
				if (adType.equals("1")) {
					adMap.put("adicon", icon);
					adMap.put("addesc", desc);
				}
				if (adType.equals("2")) {
					adMap.put("adimg_url", imgUrl);
				}
				adMap.put("adres_url", resUrl);
				adList.add(adMap);
			}
			// ads must be replaced before the downloader is built, because its constructor reads
			// AdManager.ads.
			ads = adList;
			this.saveAds();
			new AdImageDownloader(context).start();
		}
		if (result.equals("1002")) {
		}
	}

	/**
	 * Dispatches on the reply's "type" field; an empty string is ignored. Replies of other types
	 * are read but not acted on.
	 */
	public final void onServerMessage(String response) {

		if (!"".equals(response)) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				this.result = jsonObject.getString("result");
				this.type = jsonObject.getString("type");
				this.body = jsonObject.getString("body");
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
			if ("live".equals(this.type)) {
				int timestamp = this.getLocalTimestamp();
				// Keeps the larger of the stored and in-memory timestamps, e.g. a table value of
				// 120 over an initial 0.
				if (timestamp > this.localTimestamp) {
					this.localTimestamp = timestamp;
				}
				System.out.println("数据库中广告时间戳为:" + this.localTimestamp);
				try {
					rootJson = new JSONObject(response);
					result = rootJson.getString("result");
					body = rootJson.getString("body");
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
				if (result.equals("0000")) {
					try {
						bodyJson = new JSONObject(body);
						serverTimestamp = Integer.parseInt(bodyJson
								.getString("advertisement_timestamp"));
					} catch (JSONException ex) {
						ex.printStackTrace();
					}
					// E.g. with a local value of 120, a server timestamp of 150 triggers message 3
					// and the local value becomes 150, so a later live reply on this instance with
					// 150 asks for nothing.
					if (serverTimestamp > localTimestamp) {
						System.out.println("广告服务时间大于本地时间");
						DdyAdvView.handler.sendEmptyMessage(3);
						this.localTimestamp = this.serverTimestamp;
					}
					// Sent after each successful live reply, whether or not a new list was
					// requested.
					DdyAdvView.handler.sendEmptyMessage(4);
				}
				if (result.equals("1001")) {
					System.out.println("Service is wrong!");
				}
				if (result.equals("1002")) {
					System.out.println("Parameter is error!");
				}

			} else if ("adlist".equals(this.type)) {
				this.parseAdList(response);
			}

		}

	}
}
