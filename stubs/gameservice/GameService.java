/*
 * Stand-in for the game service that the plug-in posts to (api.dorlavia.com, api.service.example)
 * and fetches the dialog's images from (img.service.example). It is not the real service: an
 * HTTPS server on 127.0.0.1:443, in-process, keeping its state in memory, for tests and the
 * example only. The JVM reaches it through stubs/hosts (jdk.net.hosts.file) and trusts it through
 * the key store that the build makes (stub.keystore, stub.password). Billing answers unpaid until
 * a test's own call to markPaid.
 */
package gameservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameService {
	static final int SEASON = 1;

	final String appID, serviceKey, secretKey;
	final Set<String> coupons, usedCoupons = new HashSet<>(), paid = new HashSet<>();
	final Map<String, Integer> accessEvents = new HashMap<>();
	final Map<String, Map<String, JSONObject>> postboxes = new HashMap<>();
	final Map<String, Map<String, String>> subscriptions = new HashMap<>();
	final Map<String, JSONObject> storage = new HashMap<>();
	final Map<String, Map<String, JSONObject>> rankings = new HashMap<>();
	final Map<String, String> stats = new HashMap<>();
	final Map<String, Map<String, String>> lastForms = new HashMap<>();
	int nextItem = 1;
	HttpsServer server;

	public GameService(String appID, String serviceKey, String secretKey, String... couponCodes) {
		this.appID = appID;
		this.serviceKey = serviceKey;
		this.secretKey = secretKey;
		this.coupons = new HashSet<>(Arrays.asList(couponCodes));
	}

	public void start() throws Exception {
		char[] password = System.getProperty("stub.password").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** Marks a store purchase (its purchase, or OneStore's purchase_id) as paid. */
	public synchronized void markPaid(String purchase) {
		paid.add(purchase);
	}

	/** The last form posted to a path, or null. */
	public synchronized Map<String, String> lastForm(String path) {
		return lastForms.get(path);
	}

	synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		System.out.println("[game service] " + exchange.getRequestMethod() + " " + path + " " + form);
		lastForms.put(path, form);
		int status = 200;
		byte[] answer;
		String type = "application/json";
		try {
			if (path.equals("/webview/" + appID + "/logo") || path.equals("/webview/" + appID + "/close")) {
				answer = Files.readAllBytes(Paths.get("stubs/gameservice", path.substring(path.lastIndexOf('/') + 1) + ".png"));
				type = "image/png";
			} else {
				answer = new JSONObject().put("value", answer(path, form.get("uuid"), form)).toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Refusal refusal) {
			status = refusal.status;
			answer = message(refusal.getMessage());
		} catch (JSONException | RuntimeException e) {
			status = 400;
			answer = message(e.toString());
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	/** A URL-encoded form's fields; a repeated name keeps its last value. */
	public static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int at = pair.indexOf('=');
			if (at > 0) form.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
		}
		return form;
	}

	static byte[] message(String text) {
		return ("{\"message\":" + JSONObject.quote(text) + "}").getBytes(StandardCharsets.UTF_8);
	}

	Object answer(String path, String uuid, Map<String, String> form) throws JSONException, Refusal {
		switch (path) {
			case "/v3/access/event": {
				accessEvents.merge(uuid, 1, Integer::sum);
				return new JSONObject().put("uuid", uuid).put("count", accessEvents.get(uuid));
			}
			case "/v3/forum/thread":
				return new JSONObject().put("section", form.get("section")).put("language", form.get("language"))
						.put("limit", Integer.parseInt(form.get("limit"))).put("threads", new JSONArray());
			case "/v3/coupon/use": {
				String code = form.get("code");
				if (!coupons.contains(code)) throw new Refusal(404, "unknown coupon " + code);
				if (!usedCoupons.add(uuid + "\n" + code)) throw new Refusal(409, "coupon " + code + " already used");
				return new JSONObject().put("code", code).put("hash", sign(uuid, code));
			}
			case "/v3/purchase/receipt_aos":
				return purchase(uuid, form, form.get("purchase"));
			case "/v3/purchase/kr_validation_onestore_purchase_details_by_product_id":
				return purchase(uuid, form, form.get("purchase_id"));
			case "/v3/postbox/item_send":
				return send(uuid, form);
			case "/v3/postbox/item_send_friend":
				return send(form.get("friend_uuid"), form);
			case "/v3/postbox/item":
				return new JSONArray(postbox(uuid).values());
			case "/v3/postbox/item_use": {
				JSONObject item = postbox(uuid).remove(form.get("uid"));
				if (item == null) throw new Refusal(404, "no item " + form.get("uid"));
				return new JSONObject(item.toString()).put("hash", sign(uuid, item.getString("uid") + item.getString("item_code")));
			}
			case "/v3/postbox/clear": {
				int cleared = postbox(uuid).size();
				postbox(uuid).clear();
				return new JSONObject().put("cleared", cleared);
			}
			case "/v3/postbox/subscription_register":
				subscriptions.computeIfAbsent(uuid, k -> new LinkedHashMap<>()).put(form.get("product_uid"), form.get("offset"));
				return new JSONObject(subscriptions.get(uuid));
			case "/v3/postbox/subscription_cancel": {
				Map<String, String> kept = subscriptions.getOrDefault(uuid, new HashMap<>());
				if (kept.remove(form.get("product_uid")) == null) throw new Refusal(404, "no subscription " + form.get("product_uid"));
				return new JSONObject(kept);
			}
			case "/v3/storage/save":
				storage.put(uuid + "\n" + form.get("skey"), new JSONObject().put("skey", form.get("skey"))
						.put("svalue", form.get("svalue")).put("private", form.get("private")));
				return new JSONObject().put("skey", form.get("skey"));
			case "/v3/storage/load": {
				JSONObject saved = storage.get(uuid + "\n" + form.get("skey"));
				if (saved == null) throw new Refusal(404, "no value under " + form.get("skey"));
				return new JSONObject(saved.toString()).put("hash", sign(uuid, ""));
			}
			case "/v3/ranking/record": {
				Map<String, JSONObject> ranking = rankings.computeIfAbsent(form.get("uid"), k -> new HashMap<>());
				long score = Long.parseLong(form.get("score"));
				JSONObject best = ranking.get(uuid);
				if (best == null || best.getLong("score") < score) {
					best = new JSONObject().put("uuid", uuid).put("score", score).put("player_data", form.get("player_data"));
					ranking.put(uuid, best);
				}
				return best;
			}
			case "/v3/ranking/order": {
				JSONArray list = new JSONArray();
				List<JSONObject> order = order(form);
				int limit = Integer.parseInt(form.get("limit"));
				for (int rank = 1; rank <= Math.min(limit, order.size()); rank++) {
					list.put(new JSONObject(order.get(rank - 1).toString()).put("rank", rank));
				}
				return list;
			}
			case "/v3/ranking/personal": {
				List<JSONObject> order = order(form);
				for (int rank = 1; rank <= order.size(); rank++) {
					if (order.get(rank - 1).getString("uuid").equals(uuid)) {
						return new JSONObject(order.get(rank - 1).toString()).put("rank", rank);
					}
				}
				throw new Refusal(404, "no record in " + form.get("uid"));
			}
			case "/v3/ranking/season":
				return new JSONObject().put("uid", form.get("uid")).put("season", SEASON);
			case "/stats/call/connect":
				stats.put(form.get("adid"), form.get("state"));
				return new JSONObject().put("adid", form.get("adid")).put("state", form.get("state"));
			default:
				throw new Refusal(404, "no such call " + path);
		}
	}

	JSONObject purchase(String uuid, Map<String, String> form, String purchase) throws JSONException, Refusal {
		if (!paid.contains(purchase)) throw new Refusal(402, "purchase " + purchase + " is not paid");
		return new JSONObject().put("product_id", form.get("product_id")).put("currency", form.get("currency"))
				.put("price", Double.parseDouble(form.get("price"))).put("hash", sign(uuid, form.get("product_id")));
	}

	JSONObject send(String owner, Map<String, String> form) throws JSONException {
		JSONObject item = new JSONObject().put("uid", String.valueOf(nextItem++)).put("item_code", form.get("item_code"))
				.put("item_count", Integer.parseInt(form.get("item_count"))).put("item_message", form.get("item_message"))
				.put("item_expire_day", Integer.parseInt(form.get("item_expire_day")));
		postbox(owner).put(item.getString("uid"), item);
		return item;
	}

	Map<String, JSONObject> postbox(String owner) {
		return postboxes.computeIfAbsent(owner, k -> new LinkedHashMap<>());
	}

	/** The ranking's records best first; another season than the current one has none. */
	List<JSONObject> order(Map<String, String> form) {
		List<JSONObject> order = new ArrayList<>();
		String season = form.get("season");
		if (season == null || Integer.parseInt(season) == SEASON) {
			order.addAll(rankings.getOrDefault(form.get("uid"), new HashMap<>()).values());
		}
		order.sort((a, b) -> Long.compare(b.optLong("score"), a.optLong("score")));
		return order;
	}

	/** Signs appID, serviceKey, the user and what follows, as the plug-in checks an answer. */
	public String sign(String uuid, String rest) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			byte[] hash = mac.doFinal((appID + serviceKey + uuid + rest).getBytes(StandardCharsets.UTF_8));
			return java.util.Base64.getEncoder().encodeToString(hash);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static class Refusal extends Exception {
		final int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}
}
