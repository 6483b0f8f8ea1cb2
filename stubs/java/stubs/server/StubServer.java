package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the SDK's server (sign-in and billing service, also holding the game info the app
 * posts). Loopback only. Seeded from stubs/data (app.json, accounts.json, switches.json,
 * payconfigs.json). Every SDK request carries a sign: MD5 of the field values sorted by field
 * name, then the app key (stats: app key + appid + channelid + jsonparam), and names app.json's
 * app id. Answers are JSON {code, msg, data}, code 0 = success. Orders stay unpaid, coins start
 * at 0 and phone cards are refused; only the test-only calls mark orders paid, credit coins or
 * accept cards.
 */
public class StubServer {
	private HttpServer http;
	private ExecutorService pool;
	private final String appId;
	private final String appKey;
	private final Map<String, JSONObject> accounts = new HashMap<>();
	private final Map<String, JSONObject> orders = new HashMap<>();
	private final Map<String, JSONObject> gameInfos = new HashMap<>();
	private final Map<String, List<Map<String, String>>> received = new HashMap<>();
	private final JSONObject switches;
	private final JSONArray payConfigs;
	private int[] payTypes;
	private boolean acceptCards;
	private int refuseReports;
	private String lastTradeNo;

	private StubServer() throws Exception {
		JSONObject app = new JSONObject(data("app.json"));
		appId = String.valueOf(app.getLong("app_id"));
		appKey = app.getString("app_key");
		JSONArray list = new JSONArray(data("accounts.json"));
		for (int i = 0; i < list.length(); i++) {
			JSONObject a = list.getJSONObject(i);
			a.put("coin", 0);
			accounts.put(a.getString("username"), a);
		}
		switches = new JSONObject(data("switches.json"));
		payConfigs = new JSONArray(data("payconfigs.json"));
	}

	public static StubServer start(int port) {
		try {
			StubServer s = new StubServer();
			s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			s.pool = Executors.newCachedThreadPool();
			s.http.setExecutor(s.pool);
			s.http.createContext("/", s::handle);
			s.http.start();
			return s;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String getUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public synchronized void stop() {
		if (!pool.isShutdown()) {
			http.stop(0);
			pool.shutdownNow();
		}
	}

	// ---- test-only calls ----

	public synchronized void markOrderPaid(String tradeNo) {
		try {
			paid(tradeNo);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void paid(String tradeNo) throws Exception {
		JSONObject o = orders.get(tradeNo);
		if (o != null && !o.optBoolean("paid")) {
			o.put("paid", true);
			// A paid recharge (any target but 1, the game's order) credits its coins; every paid order its bonus.
			int yuan = o.getInt("money") / 100;
			creditCoins(o.getString("username"), (o.getInt("target") != 1 ? yuan : 0) + bonus(o.getInt("paytype"), yuan));
		}
	}

	public synchronized String lastTradeNo() {
		return lastTradeNo;
	}

	public synchronized void creditCoins(String userName, int n) {
		JSONObject a = accounts.get(userName);
		try {
			a.put("coin", a.getInt("coin") + n);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public synchronized int getCoins(String userName) {
		return accounts.get(userName).optInt("coin");
	}

	public synchronized void acceptPhoneCards(boolean accept) {
		acceptCards = accept;
	}

	/** names: identityCheck, bindPhone, payResultMode */
	public synchronized void setSwitch(String name, int value) {
		try {
			switches.put(name.toLowerCase(), value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public synchronized void setPayTypes(int... types) {
		payTypes = types;
	}

	public synchronized void refuseCertificateReports(int count) {
		refuseReports = count;
	}

	private String googlePlayKey;

	/** The googleplay_public_key that pay type 19 orders carry from now on (default: the store's). */
	public synchronized void setGooglePlayKey(String key) {
		googlePlayKey = key;
	}

	/** The sign-checked requests of an endpoint such as "stats" or "user/login". */
	public synchronized List<Map<String, String>> received(String endpoint) {
		List<Map<String, String>> l = received.get(endpoint);
		return l == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(l);
	}

	// ---- serving ----

	private void handle(HttpExchange ex) {
		try {
			String endpoint = ex.getRequestURI().getPath().substring(1);
			String query = ex.getRequestURI().getRawQuery();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> f = decode(query == null ? body : query + "&" + body);
			byte[] out;
			synchronized (this) {
				out = answer(endpoint, f).getBytes(StandardCharsets.UTF_8);
			}
			ex.sendResponseHeaders(200, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private String answer(String ep, Map<String, String> f) throws Exception {
		if (ep.startsWith("files/")) {
			return "stub file " + ep;
		}
		if (ep.equals("pay/page")) {
			return "<html><body>pay page of order " + f.get("tradeno") + "</body></html>";
		}
		if (ep.startsWith("game/")) {
			record(ep, f);
			if (ep.equals("game/set")) {
				gameInfos.put(f.get("userid"), new JSONObject(f));
				return ok(null);
			}
			JSONObject g = gameInfos.get(f.get("userid"));
			return g == null ? fail("no game info") : ok(g);
		}
		String sign = ep.equals("stats") ? md5(appKey + f.get("appid") + f.get("channelid") + f.get("jsonparam"))
				: formSign(f);
		if (!sign.equals(f.get("sign"))) {
			return new JSONObject().put("code", -1).put("msg", "sign error").toString();
		}
		record(ep, f);
		if (!appId.equals(f.get("appid"))) {
			return fail("unknown app");
		}
		JSONObject user = accounts.get(f.get("username"));
		switch (ep) {
		case "stats":
		case "role/submit":
			return ok(null);
		case "switch":
			return ok(switches);
		case "pay/config":
			JSONArray configs = new JSONArray();
			for (int i = 0; i < payConfigs.length(); i++) {
				if (offered(payConfigs.getJSONObject(i).getInt("paytype"))) {
					configs.put(payConfigs.getJSONObject(i));
				}
			}
			return ok(configs);
		case "user/login":
			if (user == null || !user.getString("password").equals(f.get("password"))) {
				return fail("wrong user name or password");
			}
			JSONObject u = new JSONObject(user.toString());
			u.remove("password");
			u.put("unixtime", String.valueOf(System.currentTimeMillis() / 1000));
			u.put("token", UUID.randomUUID().toString());
			return ok(u);
		case "user/identity":
			if (user == null || f.getOrDefault("realname", "").isEmpty() || !String.valueOf(f.get("idnumber")).matches("\\d{17}[\\dXx]")) {
				return fail("invalid identity");
			}
			user.put("realnamestate", 1);
			return ok(null);
		case "user/bindphone":
			if (user == null || !String.valueOf(f.get("phone")).matches("\\d{6,15}")) {
				return fail("invalid phone number");
			}
			user.put("phone", f.get("phone"));
			return ok(null);
		case "order/create":
			if (user == null || parse(f.get("money")) <= 0) {
				return fail("order refused");
			}
			String tradeNo = newOrder(f, f.get("paytype"));
			JSONObject pay = new JSONObject().put("url", getUrl() + "pay/page?tradeno=" + tradeNo)
					.put("html", "<html><body>alipay order " + tradeNo + "</body></html>")
					.put("plugpackage", "com.zenlanor.weixinplugin").put("plugcode", 1)
					.put("plugurl", getUrl() + "files/weixinplugin.apk");
			pay.put("data", URLEncoder.encode(pay.getString("url"), StandardCharsets.UTF_8));
			if ("19".equals(f.get("paytype"))) {
				pay.put("googleplay_public_key", googlePlayKey != null ? googlePlayKey : stubs.store.StubStore.publicKeyBase64());
			}
			return ok(new JSONObject().put("tradeno", tradeNo).put("status", 0).put("paydata", pay.toString()));
		case "order/query":
			JSONObject order = orders.get(f.get("tradeno"));
			if (order == null) {
				return fail("order not found");
			}
			return order.getBoolean("paid") ? ok(null) : fail("order not paid");
		case "coin/pay":
			int amount = parse(f.get("money"));
			if (user == null || !user.getString("password").equals(f.get("password"))) {
				return fail("wrong user name or password");
			}
			if (amount <= 0 || user.getInt("coin") < amount) {
				return fail("coin not enough");
			}
			user.put("coin", user.getInt("coin") - amount);
			String coinTrade = newOrder(f, "99999");
			orders.get(coinTrade).put("paid", true);
			return ok(new JSONObject().put("tradeno", coinTrade).put("coin", user.getInt("coin")));
		case "card/pay":
			if (user == null || !acceptCards) {
				return fail("phone card refused");
			}
			String cardTrade = newOrder(f, "30");
			paid(cardTrade);
			return ok(new JSONObject().put("tradeno", cardTrade).put("money", parse(f.get("money")))
					.put("coin", user.getInt("coin")));
		case "certificate/report":
			if (refuseReports > 0) {
				refuseReports--;
				return fail("report refused");
			}
			if (orders.get(f.get("orderid")) == null) {
				return fail("order not found");
			}
			paid(f.get("orderid"));
			return ok(null);
		default:
			return fail("unknown endpoint " + ep);
		}
	}

	private String newOrder(Map<String, String> f, String payType) throws Exception {
		lastTradeNo = "T" + (100000 + orders.size());
		orders.put(lastTradeNo, new JSONObject().put("username", f.get("username")).put("paytype", parse(payType))
				.put("target", parse(f.get("target"))).put("money", parse(f.get("money"))).put("paid", false)
				.put("outorderid", f.get("outorderid")));
		return lastTradeNo;
	}

	private boolean offered(int payType) {
		if (payTypes == null) {
			return true;
		}
		for (int t : payTypes) {
			if (t == payType) {
				return true;
			}
		}
		return false;
	}

	private int bonus(int payType, int yuan) throws Exception {
		for (int i = 0; i < payConfigs.length(); i++) {
			JSONObject c = payConfigs.getJSONObject(i);
			JSONArray ranges = c.optJSONArray("ranges");
			for (int j = 0; c.getInt("paytype") == payType && ranges != null && j < ranges.length(); j++) {
				JSONObject r = ranges.getJSONObject(j);
				if (yuan >= r.getInt("min") && yuan <= r.getInt("max")) {
					return r.getInt("present");
				}
			}
		}
		return 0;
	}

	private void record(String ep, Map<String, String> f) {
		received.computeIfAbsent(ep, k -> new ArrayList<>()).add(Collections.unmodifiableMap(f));
	}

	private String formSign(Map<String, String> f) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<>(f).entrySet()) {
			if (!e.getKey().equals("sign")) {
				sb.append(e.getValue());
			}
		}
		return md5(sb.append(appKey).toString());
	}

	private static String ok(Object data) throws Exception {
		JSONObject o = new JSONObject().put("code", 0).put("msg", "ok");
		return (data == null ? o : o.put("data", data)).toString();
	}

	private static String fail(String msg) throws Exception {
		return new JSONObject().put("code", 1).put("msg", msg).toString();
	}

	private static int parse(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return 0;
		}
	}

	private static Map<String, String> decode(String form) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String pair : form.split("&")) {
			if (!pair.isEmpty()) {
				int i = pair.indexOf('=');
				String k = i < 0 ? pair : pair.substring(0, i);
				String v = i < 0 ? "" : pair.substring(i + 1);
				m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String data(String name) throws Exception {
		InputStream in = StubServer.class.getResourceAsStream("/stubs/data/" + name);
		if (in == null) {
			return new String(Files.readAllBytes(new File("stubs/data", name).toPath()), StandardCharsets.UTF_8);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}
}
