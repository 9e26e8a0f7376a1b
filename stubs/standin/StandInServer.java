/*
 * Stand-in for the game server and the ad server, which can't be had here: one plain HTTPS server
 * on 127.0.0.1:8090, where stubs/hosts sends www.gameserver.example and ads.example. Its key is
 * target/standin.p12, which the build makes and the tests' JVM trusts. A POST's form
 * field duk holds the request; its "type" (live, update, adlist) picks the answer from
 * stubs/server.json, read anew for each request. GET /img/NAME serves stubs/images/NAME. Each
 * request is printed and kept in requests.
 */
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
	private static final Path DIR = Paths.get("stubs");
	public static final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());
	private static HttpsServer server;

	public static synchronized void start() throws IOException, GeneralSecurityException {
		if (server != null) {
			return;
		}
		char[] password = "standin".toCharArray();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(new File("target/standin.p12"), password), password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/duk/npaper/sbianMsg.action", StandInServer::answer);
		server.createContext("/img/", StandInServer::image);
		server.start();
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String duk = "";
		for (String field : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
			if (field.startsWith("duk=")) {
				duk = URLDecoder.decode(field.substring(4), UTF_8);
			}
		}
		System.out.println("stand-in " + exchange.getRequestHeaders().getFirst("Host") + " <- " + duk);
		try {
			JSONObject request = new JSONObject(duk);
			requests.add(request);
			String type = request.getString("type");
			JSONObject answer = new JSONObject(Files.readString(DIR.resolve("server.json")))
					.getJSONObject(type).put("type", type);
			send(exchange, 200, answer.toString().getBytes(UTF_8));
		} catch (JSONException e) {
			send(exchange, 400, e.getMessage().getBytes(UTF_8));
		}
	}

	private static void image(HttpExchange exchange) throws IOException {
		System.out.println("stand-in GET " + exchange.getRequestURI());
		Path file = DIR.resolve("images").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
		if (Files.isRegularFile(file)) {
			send(exchange, 200, Files.readAllBytes(file));
		} else {
			send(exchange, 404, new byte[0]);
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
