/*
 * Builds JSON requests for the game server and sends each one on its own RequestThread. The
 * constructor gathers fixed identifiers plus the device model, screen size and the phone's device
 * ID. buildRequest puts these into a common envelope whose "type" field names the call.
 * checkUpdate adds the engine version as the body, and reportLive turns the shared page-view list
 * into a service_pvs array. The context passed in must be a GameActivity, because it is cast to
 * one.
 */
package com.alretra.network;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;

import com.alretra.game.GameActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//发送请求到服务器的类
public final class ServerReporter {

	private RequestThread requestThread;
	private Context context;

	private GameActivity gameActivity;

	private String engineId;
	private String version;
	private String engineVersion;
	private String screenSize;
	private String model;
	private String imei;
	private String idKey;
	private String idValue;
	/**
	 * JSONObject.put with a null value removes the key, so requests carry no msisdn field.
	 */
	private static final Object msisdn = null;

	public ServerReporter(Context context) {
		
		engineId = "Android_cartoon";
		version = "1.2";
		engineVersion = "01.01.01";
		screenSize = "";
		model = "";
		imei = "";
		idKey = "cartoon_id";
		idValue = "_CA9999";

		this.context = context;
		gameActivity = (GameActivity) context;

		TelephonyManager phoneManager = (TelephonyManager) gameActivity
				.getSystemService(Context.TELEPHONY_SERVICE);
		
		// 查询屏幕大小
		Display display = gameActivity.getWindowManager().getDefaultDisplay();
		// Stored as width*height, e.g. "480*800".
		screenSize = display.getWidth() + "*" + display.getHeight();
		
		model = Build.MODEL;
		
		// Read once here and reused in every request.
		imei = phoneManager.getDeviceId();
	}

	// 生成报文模板
	private JSONObject buildRequest(String funcName) {

		JSONObject request = new JSONObject();

		try {
			request.put("version", version);
			request.put("engine_id", engineId);
			request.put(idKey, idValue);
			request.put("type", funcName);
			request.put("msisdn", msisdn);
			request.put("imei", imei);

			// 构造设备信息
			JSONObject deviceInfo = new JSONObject();
			deviceInfo.put("model", model);
			deviceInfo.put("screen", screenSize);

			request.put("device_info", deviceInfo);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return request;
	}

	// 开启请求线程
	private void startRequest(String requestData) {

		// A fresh thread is made for each call, since a Thread can be started only once; the field
		// keeps only the most recent one.
		requestThread = new RequestThread(context, requestData);

		try {
			requestThread.start();
		} catch (IllegalThreadStateException e) {
			e.printStackTrace();
		}

	}

	// 检测升级版本
	public final void checkUpdate() {

		JSONObject request = buildRequest("update");

		try {
			JSONObject body = new JSONObject();
			body.put("engine_version", engineVersion);
			// The body is nested as an object, e.g. {"engine_version":"01.01.01"}.
			request.put("body", body);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 开启请求线程
		startRequest(request.toString());
	}

	// 发送实况数据
	public final void reportLive(ArrayList servicePvList) {

		JSONObject request = buildRequest("live");

		try {
			JSONObject body = new JSONObject();
			JSONArray servicePvs = new JSONArray();

			// With an empty list the body stays {}, with no service_pvs key.
			if (!servicePvList.isEmpty()) {
				for (int i = 0; i < servicePvList.size(); i++) {
					// Each entry must be a HashMap with non-null service_id, type, pv and
					// last_datetime, and pv must be an integer string such as "3". Otherwise the
					// catch skips adding body, and the request is still sent without it.
					HashMap servicePv = (HashMap) servicePvList.get(i);
					String serviceId = servicePv.get("service_id").toString();
					String type = servicePv.get("type").toString();
					int pv = Integer.parseInt(servicePv.get("pv").toString());
					String lastTime = servicePv.get("last_datetime").toString();

					JSONObject servicePvJson = new JSONObject();
					servicePvJson.put("service_id", serviceId);
					servicePvJson.put("type", type);
					servicePvJson.put("pv", pv);
					servicePvJson.put("last_datetime", lastTime);
					servicePvs.put(servicePvJson);

					// Putting the same array again on each pass leaves the key pointing at the
					// full array.
					body.put("service_pvs", servicePvs);

				}

			}

			request.put("body", body);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 开启请求线程
		startRequest(request.toString());
	}

}
