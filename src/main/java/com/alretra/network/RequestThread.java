/*
 * Sends one request payload to the game server on a background thread as a form-encoded POST with
 * a single "duk" field, then hands the reply text to ResponseParser. A new instance is made for
 * each request. The client's connection manager is shut down after each attempt, whether it
 * succeeds or fails.
 */
package com.alretra.network;

import android.content.Context;
import android.os.Message;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

//发送请求到服务器的thread
public final class RequestThread extends Thread {

	private Context context;
	private ResponseParser responseParser;

	private Message message;
	private String requestData;
	private String responseText;

	private static String serverUrl = "https://www.gameserver.example:8090/duk/npaper/sbianMsg.action";

	public RequestThread(Context context, String requestData) {

		this.context = context;
		responseParser = new ResponseParser(context);
		message = new Message();
		this.requestData = requestData;
	}

	@Override
	public final void run() {

		HttpPost httpPost = null;
		HttpClient httpClient = null;

		try {
			BasicHttpParams httpParams = new BasicHttpParams();
			// Connecting and reading each time out after 10 s, and redirects are not followed.
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
			HttpConnectionParams.setSoTimeout(httpParams, 10000);
			HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
			HttpClientParams.setRedirecting(httpParams, false);

			httpClient = new DefaultHttpClient(httpParams);
			httpPost = new HttpPost(serverUrl);

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("duk", requestData));

			System.out.println(nvps);

			// The JSON text is URL-encoded as UTF-8 into a single duk=... pair.
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			httpPost.setParams(httpParams);

			responseText = EntityUtils.toString(httpClient.execute(httpPost)
					.getEntity());
			System.out.println(responseText);
			// Parsing runs on this background thread, so the parser's work, such as clearing
			// servicePvList, happens off the UI thread.
			responseParser.handleResponse(responseText);

		} catch (SocketTimeoutException e) {
			System.out.println("Timeout");
			// Aborting releases this request's connection before the finally block shuts the
			// manager down.
			httpPost.abort();
		} catch (Exception e) {
			System.out.println("Exception");
			e.printStackTrace();
		} finally {
			// Runs after success and after every caught failure; httpClient is null only if its
			// construction failed.
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
	}
}
