/*
 * Shows ad banners in an ImageView and counts clicks on them. The constructor reads the IMEI,
 * model and screen size, loads the AdvImageList rows into the static AdManager.ads list, and
 * decodes the images of position "A" ads into AdImageDownloader lists. It then creates the static
 * handler and two timers, and sends the stored counts. showNextAd steps through the loaded
 * bitmaps, and onClick adds a pv to the static serviceStats list before opening the ad's URL.
 * reportServicePvs and requestAdList both start from buildRequestJson and send their JSON on a new
 * AdRequestThread. Because the lists and handler are static, every instance shares and resets the
 * same ad data.
 */
package com.alretra.adv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DdyAdvView extends ImageView implements View.OnClickListener {
	private Context context;
	/**
	 * Each entry is a HashMap with keys service_id, type, pv and last_datetime, with at most one
	 * entry per campaign id as written by recordPv and read by reportServicePvs.
	 */
	public static ArrayList serviceStats = new ArrayList();

	private Timer switchTimer, statTimer;
	private TimerTask switchTask, statTask;
	/**
	 * Static, so each new view replaces it in initAds.
	 */
	public static Handler handler;
	private AdRequestThread requestThread;

	/**
	 * Wraps against AdManager.ads.size(), while loadedBitmaps holds only position "A" ads, so
	 * indexes past the bitmap list show nothing.
	 */
	int adIndex = 0;// 显示的图片索引
	/**
	 * Indexes AdImageDownloader.imageAds, which stays aligned with loadedBitmaps because
	 * loadAdBitmaps appends to both lists together.
	 */
	int clickedAdIndex = 0;// 点击的图片索引

	private AdvDbHelper dbHelper;
	private String imei;
	private String model;
	private String screenSize;
	private Calendar calendar;

	public DdyAdvView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		dbHelper = new AdvDbHelper(context);

		// The cast requires the view to be inflated with an Activity context; any other Context
		// throws ClassCastException here.
		Activity activity = (Activity) context;
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		Display display = activity.getWindowManager().getDefaultDisplay();

		// 设置分辨率
		this.screenSize = display.getWidth() + "*" + display.getHeight();
		this.model = Build.MODEL;
		this.imei = telephonyManager.getDeviceId();
		this.initAds();
		// Sends the counts collected so far as soon as a view is created, after initAds has made
		// the handler that the answer posts to. It can run before any ad is shown.
		this.reportServicePvs(serviceStats);
		this.setOnClickListener(this);
	}

	/**
	 * 私有方法-生成请求体
	 * @param cmdType 命令类型
	 * @return 该命令类型的请求体
	 */
	private JSONObject buildRequestJson(String cmdType) {
		// Fills the header fields shared by every request; the command type goes in "type", and
		// callers add "body" afterwards.
		JSONObject reqJson = new JSONObject();
		try {
			reqJson.put("version", "1.0");
			reqJson.put("engine_id", "Android_cartoon");
			reqJson.put("cartoon_id", "_CA0000");
			reqJson.put("type",cmdType);
			reqJson.put("msisdn","00000000000");
			reqJson.put("imei",this.imei);
			
			JSONObject deviceInfo = new JSONObject();
			deviceInfo.put("model", this.model);
			deviceInfo.put("screen", this.screenSize);
			reqJson.put("device_info", deviceInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return reqJson;
	}

	/**
	 * 显示下一张广告图片，图片为空时重新拉取广告列表
	 */
	void showNextAd() {
		System.out.println("广告索引：" + adIndex);
		// With no bitmaps, or an index beyond them, nothing is drawn, but the index still advances
		// below.
		if (!AdImageDownloader.loadedBitmaps.isEmpty()
				&& adIndex < AdImageDownloader.loadedBitmaps.size()) {
			Bitmap bmp = (Bitmap) AdImageDownloader.loadedBitmaps.get(adIndex);
			// decodeFile gives null for a missing or unreadable file; that case asks the server
			// for a new list, and the null bitmap still clears the image.
			if (bmp == null) {
				this.requestAdList();
			}
			this.setImageBitmap(bmp);
			clickedAdIndex = adIndex;
		}
		adIndex++;
		// With three ads the index runs 0, 1, 2, 0.
		if (adIndex >= AdManager.ads.size()) {
			adIndex = 0;
		}
	}

	/**
	 * 私有方法-记录pv数
	 * @param campaignId 广告的campaignId
	 * @param cmdType 广告的命令类型
	 */
	private void recordPv(String campaignId, String cmdType) {
		// 更新Pvs
		this.calendar = Calendar.getInstance();
		int year = this.calendar.get(Calendar.YEAR);
		// Minutes are not padded: 9:05 becomes "9:5".
		int month = this.calendar.get(Calendar.MONTH) + 1;
		// Calendar.MONTH counts from zero, hence the +1 above, so March is 3.
		int date = this.calendar.get(Calendar.DAY_OF_MONTH);
		int hour = this.calendar.get(Calendar.HOUR_OF_DAY);
		int minute = this.calendar.get(Calendar.MINUTE);
		// 创建当前时间的字符串
		String strNowDatetime = "" + year + "-" + month + "-" + date + " "
				+ hour + ":" + minute;
		boolean isFirstCampaignPv = true;
		// Linear search by campaign id; only the first match is updated, and pv is parsed back
		// from its stored form and incremented.
		for (int j = 0; j < DdyAdvView.serviceStats.size(); j++) {
			HashMap stats = (HashMap) DdyAdvView.serviceStats.get(j);
			String campaignIdInStats = stats.get("service_id").toString();
			if (campaignId.equals(campaignIdInStats)) {
				isFirstCampaignPv = false;
				int pv = Integer.parseInt(stats.get("pv").toString()) + 1;

				stats.remove("pv");
				stats.put("pv", pv);
				stats.put("last_datetime", strNowDatetime);

				DdyAdvView.serviceStats.set(j, stats);
				break;
			}
		}

		//如果是第一次点击该Campaign
		if (isFirstCampaignPv) {
			// The type field is written only on a campaign's first click.
			HashMap map = new HashMap();
			map.put("service_id", campaignId);
			map.put("type", cmdType);
			map.put("pv", 1);
			map.put("last_datetime", strNowDatetime);
			DdyAdvView.serviceStats.add(map);
		}
	}

	/**
	 * 私有方法-发送请求
	 * @param requestStr 请求命令
	 */
	private void sendRequest(String requestStr) {
		// 创建请求线程
		requestThread = new AdRequestThread(this.context, requestStr);
		try {
			// 启动请求线程
			requestThread.start();
		} catch (IllegalThreadStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 私有方法-初始化广告列表
	 */
	private void initAds() {
		this.calendar = Calendar.getInstance();

		// 从数据库中取出广告的数据放入广告列表
		AdManager.ads = new ArrayList();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query("AdvImageList", null, null, null, null, null,
				"id asc");
		if (cursor.getColumnCount() != 0) {
			int adtimeIndex = cursor.getColumnIndex("adtime");
			int adplaytimeIndex = cursor.getColumnIndex("adplaytime");
			int adIDIndex = cursor.getColumnIndex("ad_id");
			int adtypeIndex = cursor.getColumnIndex("adtype");
			int adposIndex = cursor.getColumnIndex("adpos");

			// adtype为1时的字段
			int adiconIndex = cursor.getColumnIndex("adicon");
			int adDescIndex = cursor.getColumnIndex("addesc");

			// adtype为2时的字段
			int adimgurlIndex = cursor.getColumnIndex("adimg_url");

			// adtype不确定的字段
			int adresurlIndex = cursor.getColumnIndex("adres_url");
			int imagePathIndex = cursor.getColumnIndex("ImagePath");
			// On an empty table moveToFirst fails and isAfterLast is true, so the loop body never
			// runs.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {

				// Prefixing with "" turns a NULL column into the text "null", so later toString
				// calls on these map values get a string, not a null reference.
				String adtimetamp = "" + cursor.getString(adtimeIndex);
				String adplay_time = "" + cursor.getString(adplaytimeIndex);
				String ad_id = "" + cursor.getString(adIDIndex);
				String adtype = "" + cursor.getString(adtypeIndex);
				String adpos = "" + cursor.getString(adposIndex);

				String adicon = "" + cursor.getString(adiconIndex);
				String addesc = "" + cursor.getString(adDescIndex);
				String adimg_url = "" + cursor.getString(adimgurlIndex);

				String adres_url = "" + cursor.getString(adresurlIndex);
				String imagepath = "" + cursor.getString(imagePathIndex);

				HashMap map = new HashMap();
				map.put("adtimetamp", adtimetamp);
				map.put("adplay_time", adplay_time);
				map.put("ad_id", ad_id);
				map.put("adtype", adtype);
				map.put("adpos", adpos);

				// Type "1" rows keep adicon and addesc, type "2" rows keep adimg_url, and other
				// types keep neither; the remaining keys are always present.
				if (adtype.equals("1")) {
					map.put("adicon", adicon);
					map.put("addesc", addesc);
				}
				if (adtype.equals("2")) {
					map.put("adimg_url", adimg_url);
				}

				map.put("adres_url", adres_url);
				map.put("imagepath", imagepath);
				AdManager.ads.add(map);

				cursor.moveToNext();

			}
			cursor.close();
			db.close();
		}

		// 载入图片（列表加载到内存中，用于广告切换）
		this.loadAdBitmaps();
		switchTimer = new Timer();
		statTimer = new Timer();
		// 创建消息队列
		handler = new AdHandler(this);
		switchTask = new AdPlayTask(this);
		statTask = new AdRefreshTask(this);
		// playTime is in seconds; with 5 the task first runs after 5000 ms and then every 5000 ms.
		switchTimer.schedule(switchTask, AdManager.playTime * 1000,
				AdManager.playTime * 1000);
		// The stat task first runs after one minute and then once a minute.
		statTimer.schedule(statTask, 60000, 60000);
	}

	/**
	 * 私有方法-加载广告列表
	 */
	private static void loadAdBitmaps() {
		Bitmap bmp;
		AdImageDownloader.imageAds = new ArrayList();
		AdImageDownloader.loadedBitmaps = new ArrayList();
		for (int i = 0; i < AdManager.ads.size(); i++) {
			HashMap map = (HashMap) AdManager.ads.get(i);
			// Relies on the "adpos" and "imagepath" keys that initAds always puts, so the toString
			// calls have values.
			String adpos = map.get("adpos").toString();
			String adImagePath = map.get("imagepath").toString();

			// 如果该广告位置为A
			if (adpos.equals("A")) {
				AdImageDownloader.imageAds.add(map);
				// 加载图片
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = false;
				// Sample size 1 decodes the file at full resolution.
				opts.inSampleSize = 1;
				bmp = BitmapFactory.decodeFile(adImagePath, opts);
				AdImageDownloader.loadedBitmaps.add(bmp);
			}
		}
	}

	/**
	 * 停止广告的Timer
	 */
	public final void stopTimers() {
		// A cancelled Timer cannot be scheduled again, so after a stop the ads no longer switch
		// until a new view is created.
		switchTimer.cancel();
		statTimer.cancel();
	}

	/**
	 * 所在Activity销毁时停止广告的Timer
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		this.stopTimers();
	}

	/**
	 * 发送PV数据到服务器
	 * @param serviceStats 需要发送到服务器的所有广告排行数据
	 */
	public final void reportServicePvs(ArrayList serviceStats) {
		JSONObject reqJson = this.buildRequestJson("live");
		try {
			JSONObject bodyJson = new JSONObject();
			JSONArray pvsJsonArray = new JSONArray();

			// With no stats the body is sent as an empty object without a service_pvs key.
			if (serviceStats.isEmpty()) {
				// 什么都不做

			} else {

				// 存放所有广告的统计数据（若无数据，则为空，不做任何操作）
				for (int i = 0; i < serviceStats.size(); i++) {
					HashMap stats = (HashMap) serviceStats.get(i);

					// 取出单个广告的统计数据，放入JSON串
					String service_id = stats.get("service_id").toString();
					// Present for every entry, because recordPv writes it whenever it creates one.
					String type = stats.get("type").toString();
					int pv = Integer.parseInt(stats.get("pv").toString());
					String last_datetime = stats.get("last_datetime")
							.toString();

					JSONObject pvJson = new JSONObject();
					pvJson.put("service_id", service_id);
					pvJson.put("type", type);
					pvJson.put("pv", pv);
					pvJson.put("last_datetime", last_datetime);
					pvsJsonArray.put(pvJson);

					// Puts the same array again on each pass, so the final body holds all entries.
					bodyJson.put("service_pvs", pvsJsonArray);
				}
			}

			reqJson.put("body", bodyJson);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Sent even if a put above failed, carrying whatever fields were added before the failure.
		this.sendRequest(reqJson.toString());
	}

	/**
	 * 公开方法-发送拉取广告请求
	 */
	public final void requestAdList() {
		// The "adlist" command carries an empty body.
		JSONObject reqJson = this.buildRequestJson("adlist");
		try {
			JSONObject bodyJson = new JSONObject();
			reqJson.put("body", bodyJson);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// 发送请求
		this.sendRequest(reqJson.toString());
	}

	/**
	 * 实现OnClickListener接口时需要实现的方法
	 */
	@Override
	public void onClick(View v) {// 点击广告时，调用此方法;
		System.out.println("点击了广告条：" + clickedAdIndex);
		// 还没有载入广告图片时不处理
		if (clickedAdIndex >= AdImageDownloader.imageAds.size()) {
			return;
		}
		HashMap map = (HashMap) AdImageDownloader.imageAds.get(clickedAdIndex);

		String adresurl = map.get("adres_url").toString();
		
		System.out.println("点击的广告URL:" + adresurl);

		// Clicks are counted under type "1" against the ad's ad_id.
		this.recordPv(map.get("ad_id").toString(), "1");

		Uri content_url = Uri.parse(adresurl);
		// ACTION_VIEW lets the system choose an app for the URL, for example a browser for an http
		// link.
		Intent intent = new Intent(Intent.ACTION_VIEW, content_url);
		this.context.startActivity(intent);
	}

	/**
	 * 重写父类onKeyDown方法,在按下返回键时,停止Timer
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Stops both timers before exiting the process.
			switchTimer.cancel();
			statTimer.cancel();
			System.exit(0);
		}
		return super.onKeyDown(keyCode, event);
	}
}
