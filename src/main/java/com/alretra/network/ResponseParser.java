/*
 * Interprets one server reply: a JSON object with result, type and body fields, where body is
 * itself JSON text. For an "update" reply with result "0000" and update_type 2, it reads the
 * nested new_engine object, stores its url in apkUrl and posts message 1002 to
 * GameActivity.handler. For a "live" reply with "0000", it clears GameActivity.servicePvList.
 */
package com.alretra.network;

import android.content.Context;
import android.os.Message;

import com.alretra.game.GameActivity;

import org.json.JSONException;
import org.json.JSONObject;

//服务器返回结果分析类
public final class ResponseParser {

	/**
	 * Static, so the value outlives this parser instance; it is set only by an update reply of
	 * type 2.
	 */
	public static String apkUrl;

	private Context context;
	private Message message;

	private String resultType;
	private String result;
	private String body;

	private int updateType;
	private String newEngineText;
	private int forceUpdate;

	private JSONObject responseJson;
	private JSONObject bodyJson;
	private JSONObject engineJson;

	public ResponseParser(Context context) {
		this.context = context;
		message = new Message();
	}

	public final void handleResponse(String responseText) {

		// An empty reply is skipped entirely.
		if (!"".equals(responseText)) {

			try {
				JSONObject obj = new JSONObject(responseText);
				// getString throws if a key is absent, which skips the remaining reads in this
				// block.
				result = obj.getString("result");
				resultType = obj.getString("type");
				body = obj.getString("body");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// 根据处理结果类型分别处理
			if (resultType.equals("update")) {// 更新检测

				try {
					responseJson = new JSONObject(responseText);
					result = responseJson.getString("result");
					body = responseJson.getString("body");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// 检查结果，0000表示成功
				if (result.equals("0000")) {

					try {
						bodyJson = new JSONObject(body);
						// update_type arrives as a string and is parsed to an int. For example,
						// "2" selects the engine branch, and every other value does nothing.
						updateType = Integer.parseInt(bodyJson.getString(
								"update_type"));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					switch (updateType) {
					case 2:// 检测下载引擎
						// After these reads, message 1002 is posted through the handler, which
						// delivers it on the thread that created the handler rather than on this
						// request thread.
						try {
							newEngineText = bodyJson.getString("new_engine");
							engineJson = new JSONObject(newEngineText);
							forceUpdate = Integer.parseInt(engineJson.getString(
									"force_update"));
							apkUrl = engineJson.getString("url");

						} catch (JSONException e) {
							e.printStackTrace();
						}

						// 发送通知消息
						GameActivity.handler
								.sendEmptyMessage(1002);

						break;

					default:

						break;
					}

				}

				if (result.equals("1001")) {
				}
				if (result.equals("1002")) {
				}

			} else if (resultType.equals("live")) {// 上报实况结果处理

				try {
					responseJson = new JSONObject(responseText);
					// 获取数据
					result = responseJson.getString("result");
					body = responseJson.getString("body");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (result.equals("0000")) {
					// Runs on the request thread once the server has acknowledged the live report.
					GameActivity.servicePvList.clear();
				}

			}

		}

	}

}
