/*
 * Background thread that POSTs one payload to the ad endpoint and hands the reply text to a fresh
 * AdManager, whose work then runs on this same thread. Timeouts and other errors are only printed,
 * so the manager gets nothing when a request fails.
 */
package com.alretra.adv;

import android.content.Context;
import android.os.Message;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public final class AdRequestThread extends Thread {
	private String response;
	private String payload;
	private static String adUrl = "https://ads.example:8090/duk/npaper/sbianMsg.action";
	private Message message;
	private AdManager adManager;
	private Context context;

	/**
	 * Each request gets its own AdManager, so its in-memory timestamp starts at 0 and is seeded
	 * from the table.
	 */
	public AdRequestThread(Context context,String payload) {
		this.context = context;
		this.adManager = new AdManager(this.context);
		this.message = new Message();
		this.payload = payload;
	}

	@Override
	public void run() {
		// 创建HttpClient实例,并设置参数
		HttpClient httpClient = null;
		// 创建POST方法的HTTP请求实例
		HttpPost httpPost = null;

		try {
			HttpParams httpParameters = new BasicHttpParams();
			// Both the connect and read timeouts are 10 seconds; the socket buffer is 8 KB.
			int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);

			// Redirects are not followed, so a redirect reply's body is passed on as is.
			HttpClientParams.setRedirecting(httpParameters, false);

			httpClient = new DefaultHttpClient(httpParameters);

			httpPost = new HttpPost(adUrl);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The whole payload travels as the single form field "duk", URL-encoded as UTF-8.
			params.add(new BasicNameValuePair("duk", this.payload));
			System.out.println(params);

			// 把需要给服务器发送数据的实体，放入到httpPost中
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			// 把HTTP请求参数，放入到httpPost中
			httpPost.setParams(httpParameters);
			// 执行httpPost请求
			HttpResponse httpResponse = httpClient.execute(httpPost);

			response = EntityUtils.toString(httpResponse.getEntity());
			System.out.println(response);
			// Runs on this thread; the manager may post messages to DdyAdvView.handler and start a
			// download thread.
			adManager.onServerMessage(response);

		} catch (SocketTimeoutException e) {
			System.out.println("Timeout");
			// A timeout can only come from execute, after httpPost was assigned, so it is non-null
			// here.
			httpPost.abort();
		} catch (Exception e) {
			System.out.println("Exception");
			e.printStackTrace();
		} finally {
			// Releases the client's connections on success and on every caught error.
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
	}
}
