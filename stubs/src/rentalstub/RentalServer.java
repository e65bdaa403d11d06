/*
 * Stand-in for the rental service's server, which can't be had: the HTTP API the app calls at
 * SeverData.SEVERHEADER (POST http://mobile.rental.example/android/<method>, form body, checked
 * "sign"; GET .../android/userstate), the files its replies point to (/files/<name>: listing and
 * head images, the APK that "version" names) and the listing pages that recommended links open
 * (/room/<luid>). The service's XMPP bot web_app is WebApp.java, started from here.
 * State is loaded from data.json (default stubs/data.json; files from the "files" folder beside it)
 * and kept in memory: passwords and signs are checked, lists are paged, orders change state,
 * calendars change, feedback is kept. Days in the data are offsets from today; prices are in fen
 * (分), as on the wire (the app's models divide them by 100). GET /stub/reset reloads the data.
 * GET /stub/fail?name=X makes the next call of method X, or the next fetch of file X, fail with
 * HTTP 500 (for tests of the app's failure paths); a reset forgets it.
 * Run from the project root, as root (port 80 on the address stubs/hosts gives the service's name):
 *   java -Djdk.net.hosts.file=stubs/hosts -cp <test class path> rentalstub.RentalServer [stubs/data.json]
 */
package rentalstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class RentalServer {
	static final String SALT = "YOUR_SIGN_SALT";
	static final String FILES = "http://mobile.rental.example/files/";
	static final String ROOMS = "http://mobile.rental.example/room/";
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/** Order states (key, name) in the order the order tab lists them. */
	static final String[][] STATES = { { "wait", "待确认" }, { "confirm", "待付款" }, { "waitcheckin", "待入住" },
			{ "using", "入住中" }, { "bizsuccess", "已完成" }, { "cancel", "已取消" }, { "timeout", "已过期" } };
	/** The parameters whose raw values make each method's sign, in SeverManage's order. */
	static final Map<String, String[]> SIGNED = new HashMap<>();
	static {
		String[][] m = { { "login", "username", "passwd" }, { "version" }, { "feedback", "userid", "content" },
				{ "orderstat", "userid", "flow" }, { "orderlist", "userid", "flow", "bizstatekey", "offset", "step" },
				{ "orderconfirm", "userid", "orderid" }, { "orderreject", "userid", "orderid" },
				{ "lulist", "userid", "orderby", "offset", "step" }, { "lugetcalendar", "userid", "luid", "startdate", "enddate" },
				{ "lusetcalendar", "userid", "luid", "startdate", "enddate", "luorder", "lustock" },
				{ "imtalklist", "userid", "offset", "step" }, { "imtalkdetail", "userid", "imtalkid", "offset", "step" },
				{ "lurecommendlist", "userid", "luid", "offset", "step" }, { "noticelist", "userid", "usertype", "offset", "step" } };
		for (String[] s : m)
			SIGNED.put(s[0], java.util.Arrays.copyOfRange(s, 1, s.length));
	}

	static Path dataFile, filesDir;
	static JSONObject version;
	static Map<Integer, JSONObject> users;
	static List<JSONObject> listings, orders, talks, notices, feedbacks;
	/** methods and file names whose next request fails (GET /stub/fail) */
	static final Set<String> failNext = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws Exception {
		dataFile = Paths.get(args.length > 0 ? args[0] : "stubs/data.json").toAbsolutePath();
		filesDir = dataFile.getParent().resolve("files");
		load();
		InetAddress address = InetAddress.getByName("mobile.rental.example");
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress(address, 80), 0);
		} catch (BindException e) {
			System.out.println("RentalServer: " + address + ":80 is taken (" + e.getMessage() + "), another instance is serving; exiting");
			return;
		}
		server.createContext("/android/", RentalServer::api);
		server.createContext("/files/", RentalServer::file);
		server.createContext("/room/", RentalServer::room);
		server.createContext("/stub/reset", ex -> {
			try {
				load();
				send(ex, 200, "text/plain; charset=utf-8", "reloaded " + dataFile);
			} catch (JSONException e) {
				send(ex, 500, "text/plain; charset=utf-8", e.toString());
			}
		});
		server.createContext("/stub/fail", ex -> {
			String name = ex.getRequestURI().getQuery().substring("name=".length());
			failNext.add(name);
			send(ex, 200, "text/plain; charset=utf-8", "the next " + name + " fails");
		});
		WebApp.start(server, "stand-in-" + address.getHostAddress());
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("RentalServer: " + dataFile + " on http://" + address.getHostAddress() + ":80");
	}

	/** Reads data.json; day offsets become dates and times relative to now. */
	static synchronized void load() throws IOException, JSONException {
		JSONObject d = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
		LocalDate today = LocalDate.now();
		version = d.getJSONObject("version");
		users = new LinkedHashMap<>();
		for (JSONObject u : list(d, "users"))
			users.put(u.getInt("userid"), u);
		listings = list(d, "listings");
		for (JSONObject lu : listings) {
			lu.put("luupdatetime", at(lu.getInt("updated"), "10:00:00"));
			JSONObject days = new JSONObject();
			for (JSONObject c : list(lu, "calendar"))
				for (int i = c.getInt("from"); i <= c.getInt("to"); i++)
					days.put(today.plusDays(i).toString(), c);
			lu.put("days", days);
		}
		orders = list(d, "orders");
		for (JSONObject o : orders) {
			LocalDate in = today.plusDays(o.getInt("checkin"));
			o.put("checkinday", in.toString()).put("checkoutday", in.plusDays(o.getInt("nights")).toString());
		}
		talks = list(d, "talks");
		int id = 1;
		for (JSONObject t : talks)
			for (JSONObject m : list(t, "messages"))
				m.put("id", id++).put("time", at(m.getInt("day"), m.getString("at")));
		notices = list(d, "notices");
		for (JSONObject n : notices)
			n.put("time", at(n.getInt("day"), n.getString("at")));
		notices.sort((a, b) -> b.optString("time").compareTo(a.optString("time")));
		feedbacks = new ArrayList<>();
		WebApp.notifies.clear();
		failNext.clear();
	}

	/** The given clock time, daysAgo days back; today's times not yet reached become now. */
	static String at(int daysAgo, String clock) {
		LocalDateTime t = LocalDate.now().minusDays(daysAgo).atTime(LocalTime.parse(clock));
		LocalDateTime now = LocalDateTime.now().withNano(0);
		return (t.isAfter(now) ? now : t).format(TIME);
	}

	static List<JSONObject> list(JSONObject o, String key) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		JSONArray a = o.optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++)
			l.add(a.getJSONObject(i));
		return l;
	}

	// ---- HTTP ----

	static void api(HttpExchange ex) throws IOException {
		String method = ex.getRequestURI().getPath().substring("/android/".length());
		if (failNext.remove(method)) {
			send(ex, 500, "text/plain; charset=utf-8", "made to fail: " + method);
			return;
		}
		Map<String, String> raw = new LinkedHashMap<>();
		form(ex.getRequestURI().getRawQuery(), raw);
		form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), raw);
		JSONObject reply;
		try {
			reply = call(method, raw);
		} catch (JSONException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", e.toString());
			return;
		}
		System.out.println(ex.getRequestMethod() + " " + method + " " + raw + " -> "
				+ (reply == null ? "404" : reply.optInt("state") + " " + reply.optString("errMessage")));
		if (reply == null)
			send(ex, 404, "text/plain; charset=utf-8", "no such method: " + method);
		else
			send(ex, 200, "application/json; charset=utf-8", reply.toString());
	}

	/** Splits k=v&k=v on & and the first =, keeping the values as sent. */
	static void form(String s, Map<String, String> into) {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			into.put(i < 0 ? kv : kv.substring(0, i), i < 0 ? "" : kv.substring(i + 1));
		}
	}

	static void file(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/files/".length());
		Path f = filesDir.resolve(name);
		if (failNext.remove(name)) {
			send(ex, 500, "text/plain; charset=utf-8", "made to fail: " + name);
			return;
		}
		if (name.isEmpty() || name.contains("/") || name.startsWith(".") || !Files.isRegularFile(f)) {
			send(ex, 404, "text/plain; charset=utf-8", "no such file: " + name);
			return;
		}
		String type = name.endsWith(".png") ? "image/png"
				: name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
		send(ex, 200, type, Files.readAllBytes(f));
	}

	/** The page a recommended link (luurl) opens. */
	static void room(HttpExchange ex) throws IOException {
		String html = null;
		synchronized (RentalServer.class) {
			try {
				JSONObject lu = listing(Integer.parseInt(ex.getRequestURI().getPath().substring("/room/".length())));
				if (lu != null)
					html = "<html><head><meta charset=\"utf-8\"><title>" + lu.getString("luname") + "</title></head><body><h1>"
							+ lu.getString("luname") + "</h1><img src=\"/files/" + lu.getString("pic") + "\"><p>"
							+ lu.getString("luaddr") + "</p><p>￥" + lu.getInt("luprice") / 100 + "/晚，共" + lu.getInt("lunum")
							+ "间</p></body></html>";
			} catch (NumberFormatException | JSONException e) {
				// no such listing
			}
		}
		if (html == null)
			send(ex, 404, "text/plain; charset=utf-8", "no such listing");
		else
			send(ex, 200, "text/html; charset=utf-8", html);
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	// ---- API ----

	/** Answers one call, or null for an unknown method. Refusals are state 0 with the message the app shows. */
	static synchronized JSONObject call(String method, Map<String, String> raw) throws JSONException {
		try {
			if (method.equals("userstate"))
				return userstate(raw);
			String[] signed = SIGNED.get(method);
			if (signed == null)
				return null;
			StringBuilder s = new StringBuilder();
			for (String k : signed)
				s.append(raw.containsKey(k) ? raw.get(k) : "");
			check(toMD5(s.toString()).equals(raw.get("sign")), "签名错误");
			Map<String, String> p = new HashMap<>();
			for (Map.Entry<String, String> e : raw.entrySet())
				p.put(e.getKey(), decode(e.getValue()));
			switch (method) {
			case "login": return login(p);
			case "version": return ok(new JSONObject().put("version", version.getString("version"))
					.put("downloadurl", FILES.substring("http://".length()) + version.getString("apk")));
			case "feedback": return feedback(p);
			case "orderstat": return orderstat(p);
			case "orderlist": return orderlist(p);
			case "orderconfirm": return setOrder(p, "confirm", "wait");
			case "orderreject": return setOrder(p, "cancel", "wait", "confirm");
			case "lulist": return lulist(p);
			case "lugetcalendar": return getCalendar(p);
			case "lusetcalendar": return setCalendar(p);
			case "imtalklist": return talklist(p);
			case "imtalkdetail": return talkdetail(p);
			case "lurecommendlist": return recommend(p);
			case "noticelist": return noticelist(p);
			default: return null;
			}
		} catch (NumberFormatException | DateTimeException e) {
			return fail("参数错误");
		} catch (IllegalArgumentException e) {
			return fail(e.getMessage());
		}
	}

	static JSONObject login(Map<String, String> p) throws JSONException {
		JSONObject u = null;
		for (JSONObject x : users.values())
			if (x.getString("username").equals(p.get("username")))
				u = x;
		check(u != null && u.getString("password").equals(p.get("passwd")), "用户名或密码错误");
		check("landlord".equals(u.getString("role")), "该账号不是房东账号");
		return ok(new JSONObject().put("userid", u.getInt("userid")).put("username", u.getString("username"))
				.put("nickname", u.getString("nickname")).put("headimgurl", FILES + u.getString("headimg")));
	}

	static JSONObject feedback(Map<String, String> p) throws JSONException {
		check(users.containsKey(num(p, "userid")), "用户不存在");
		String content = p.containsKey("content") ? p.get("content").trim() : "";
		check(!content.isEmpty(), "反馈内容不能为空");
		feedbacks.add(new JSONObject().put("userid", num(p, "userid")).put("content", content).put("phone", p.get("phone"))
				.put("time", LocalDateTime.now().format(TIME)));
		System.out.println("feedback " + feedbacks.size() + " from " + num(p, "userid") + ": " + content);
		return ok(new JSONObject().put("id", feedbacks.size()));
	}

	/** GET userstate?userids=a,b&sign=md5(userids + salt): each user's online state. */
	static JSONObject userstate(Map<String, String> raw) throws JSONException {
		String ids = decode(raw.containsKey("userids") ? raw.get("userids") : "");
		check(md5((ids + SALT).getBytes(StandardCharsets.UTF_8)).equals(raw.get("sign")), "签名错误");
		JSONArray a = new JSONArray();
		for (String id : ids.split(",")) {
			if (id.trim().isEmpty())
				continue;
			JSONObject u = users.get(Integer.parseInt(id.trim()));
			a.put(new JSONObject().put("userid", id.trim()).put("userstate", u != null && WebApp.online(u) ? "online" : "offline"));
		}
		return ok(a);
	}

	static JSONObject orderstat(Map<String, String> p) throws JSONException {
		int uid = landlord(p), flow = flow(p);
		JSONArray info = new JSONArray();
		for (String[] s : STATES)
			info.put(new JSONObject().put("bizstatekey", s[0]).put("bizstatename", s[1])
					.put("cnt", orders(uid, flow, s[0]).size()).put("isdefault", s[0].equals("wait") ? 1 : 0));
		// the other flow's orders waiting for an answer, for the tip on its button
		return ok(new JSONObject().put("anotherflowcnt", String.valueOf(orders(uid, 1 - flow, "wait").size())).put("stateinfo", info));
	}

	static JSONObject orderlist(Map<String, String> p) throws JSONException {
		int uid = landlord(p), flow = flow(p);
		String key = arg(p, "bizstatekey");
		boolean known = false;
		for (String[] s : STATES)
			known |= s[0].equals(key);
		check(known, "订单状态错误");
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject o : orders(uid, flow, key)) {
			JSONObject lu = listing(o.getInt("luid")), t = users.get(o.getInt("tenant")), talk = talkOf(uid, t.getInt("userid"), lu.getInt("luid"));
			int rooms = o.getInt("roomnum"), total = lu.getInt("luprice") * o.getInt("nights") * rooms, pre = total * 3 / 10;
			String state = o.getString("state");
			rows.add(luJson(lu).put("luprice", String.valueOf(lu.getInt("luprice"))).put("orderid", o.getString("orderid"))
					.put("tenantid", String.valueOf(t.getInt("userid"))).put("tenamename", t.getString("nickname"))
					.put("tenamemobile", t.getString("mobile")).put("imtalkid", talk == null ? "" : String.valueOf(talk.getInt("imtalkid")))
					.put("checkinday", o.getString("checkinday")).put("checkoutday", o.getString("checkoutday"))
					.put("roomnum", String.valueOf(rooms)).put("totalprice", String.valueOf(total)).put("preprice", String.valueOf(pre))
					.put("balanceprice", String.valueOf(total - pre)).put("comefrom", o.getString("comefrom"))
					.put("showconfirmbtn", state.equals("wait")).put("showrejectbtn", state.equals("wait") || state.equals("confirm")));
		}
		return ok(page(rows, p));
	}

	/** orderconfirm / orderreject: moves one of the landlord's orders from one of the states in from to to. */
	static JSONObject setOrder(Map<String, String> p, String to, String... from) throws JSONException {
		int uid = landlord(p);
		String id = arg(p, "orderid");
		JSONObject order = null;
		for (JSONObject o : orders)
			if (o.getString("orderid").equals(id) && listing(o.getInt("luid")).getInt("owner") == uid)
				order = o;
		check(order != null, "订单不存在");
		check(java.util.Arrays.asList(from).contains(order.getString("state")),
				to.equals("confirm") ? "该订单不是待确认订单，不能接受" : "该订单已不能拒绝");
		order.put("state", to);
		return ok(new JSONObject().put("orderid", id).put("bizstatekey", to));
	}

	/** The landlord's listings, orderby 1 = price high to low, 2 = low to high. */
	static JSONObject lulist(Map<String, String> p) throws JSONException {
		int uid = landlord(p), orderby = num(p, "orderby");
		check(orderby == 1 || orderby == 2, "排序方式错误");
		List<JSONObject> mine = listingsOf(uid);
		mine.sort((a, b) -> orderby == 1 ? b.optInt("luprice") - a.optInt("luprice") : a.optInt("luprice") - b.optInt("luprice"));
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject lu : mine)
			rows.add(luJson(lu));
		return ok(new JSONObject().put("total", rows.size()).put("lus", page(rows, p)));
	}

	/** One record per day from startdate up to (not including) enddate. */
	static JSONObject getCalendar(Map<String, String> p) throws JSONException {
		JSONObject lu = ownListing(p);
		LocalDate from = LocalDate.parse(arg(p, "startdate")), to = LocalDate.parse(arg(p, "enddate"));
		check(!to.isBefore(from) && to.isBefore(from.plusDays(400)), "查询的日期范围有误");
		JSONArray a = new JSONArray();
		for (LocalDate d = from; d.isBefore(to); d = d.plusDays(1))
			a.put(day(lu, d));
		return ok(a);
	}

	/** luorder 0 = not set (bookable), 1 = rent, 2 = no rent; lustock = rooms bookable that day, of lunum. */
	static JSONObject day(JSONObject lu, LocalDate d) throws JSONException {
		JSONObject o = lu.getJSONObject("days").optJSONObject(d.toString());
		if (o == null)
			o = new JSONObject();
		return new JSONObject().put("day", d.toString()).put("luprice", o.optInt("luprice", lu.getInt("luprice")))
				.put("luorder", o.optInt("luorder", 0)).put("lustock", String.valueOf(o.optInt("lustock", lu.getInt("lunum"))))
				.put("lunum", lu.getInt("lunum")).put("ispromotion", o.optInt("ispromotion", 0));
	}

	/** Sets startdate..enddate (both included) to luorder (1 rent, 2 no rent) with lustock rooms. */
	static JSONObject setCalendar(Map<String, String> p) throws JSONException {
		JSONObject lu = ownListing(p);
		LocalDate from = LocalDate.parse(arg(p, "startdate")), to = LocalDate.parse(arg(p, "enddate"));
		int luorder = num(p, "luorder"), lustock = num(p, "lustock"), rooms = lu.getInt("lunum");
		check(!to.isBefore(from), "结束日期不能早于开始日期");
		check(!from.isBefore(LocalDate.now()), "不能修改今天以前的房态");
		check(to.isBefore(from.plusDays(366)), "一次最多设置一年的房态");
		check(luorder == 1 || luorder == 2, "房态参数错误");
		check(lustock >= 0 && lustock <= rooms, "房间数应在0到" + rooms + "之间");
		JSONObject days = lu.getJSONObject("days");
		int n = 0;
		for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1), n++) {
			JSONObject old = days.optJSONObject(d.toString());
			days.put(d.toString(), (old == null ? new JSONObject() : new JSONObject(old.toString())).put("luorder", luorder).put("lustock", lustock));
		}
		lu.put("luupdatetime", LocalDateTime.now().format(TIME));
		return ok(new JSONObject().put("luid", lu.getInt("luid")).put("days", n));
	}

	/** The landlord's talks, latest message first. */
	static JSONObject talklist(Map<String, String> p) throws JSONException {
		int uid = landlord(p);
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject t : talks) {
			JSONArray msgs = t.getJSONArray("messages");
			if (t.getInt("landlord") != uid || msgs.length() == 0)
				continue;
			JSONObject last = msgs.getJSONObject(msgs.length() - 1), tenant = users.get(t.getInt("tenant"));
			rows.add(new JSONObject().put("imtalkid", t.getInt("imtalkid")).put("imtalkname", tenant.getString("nickname"))
					.put("senderheadimgurl", FILES + tenant.getString("headimg")).put("lastimmsgtime", last.getString("time"))
					.put("lastimmsg", last.getString("msg")).put("unreadmsgcnt", String.valueOf(t.getInt("unread"))));
		}
		rows.sort((a, b) -> b.optString("lastimmsgtime").compareTo(a.optString("lastimmsgtime")));
		return ok(page(rows, p));
	}

	/** A talk's listing and its messages newest first; reading it clears the unread count. */
	static JSONObject talkdetail(Map<String, String> p) throws JSONException {
		int uid = landlord(p), id = num(p, "imtalkid");
		JSONObject talk = null;
		for (JSONObject t : talks)
			if (t.getInt("imtalkid") == id && t.getInt("landlord") == uid)
				talk = t;
		check(talk != null, "会话不存在");
		JSONArray msgs = talk.getJSONArray("messages");
		List<JSONObject> rows = new ArrayList<>();
		for (int i = msgs.length() - 1; i >= 0; i--) {
			JSONObject m = msgs.getJSONObject(i), from = users.get(m.getInt("from"));
			JSONObject to = users.get(m.getInt("from") == uid ? talk.getInt("tenant") : uid);
			rows.add(new JSONObject().put("id", m.getInt("id")).put("senderid", from.getInt("userid"))
					.put("senderheadimgurl", FILES + from.getString("headimg")).put("sendername", from.getString("nickname"))
					.put("receiverid", to.getInt("userid")).put("receivername", to.getString("nickname"))
					.put("msg", m.getString("msg")).put("time", m.getString("time")));
		}
		talk.put("unread", 0);
		return ok(luJson(listing(talk.getInt("luid"))).put("immsgs", page(rows, p)));
	}

	/** The landlord's other listings that are still free today, to send as links in a chat. */
	static JSONObject recommend(Map<String, String> p) throws JSONException {
		int uid = landlord(p), luid = num(p, "luid");
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject lu : listingsOf(uid)) {
			JSONObject today = day(lu, LocalDate.now());
			if (lu.getInt("luid") != luid && today.getInt("luorder") != 2 && Integer.parseInt(today.getString("lustock")) > 0)
				rows.add(luJson(lu));
		}
		return ok(new JSONObject().put("total", rows.size()).put("lus", page(rows, p)));
	}

	static JSONObject noticelist(Map<String, String> p) throws JSONException {
		landlord(p);
		num(p, "usertype");
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject n : notices)
			rows.add(new JSONObject().put("id", n.getInt("id")).put("type", n.getInt("type"))
					.put("content", n.getString("content")).put("time", n.getString("time")));
		return ok(page(rows, p));
	}

	// ---- helpers ----

	/** A listing as lulist, lurecommendlist and imtalkdetail show it. */
	static JSONObject luJson(JSONObject lu) throws JSONException {
		return new JSONObject().put("luid", lu.getInt("luid")).put("luname", lu.getString("luname"))
				.put("lupic", FILES + lu.getString("pic")).put("luurl", ROOMS + lu.getInt("luid"))
				.put("luaddr", lu.getString("luaddr")).put("luupdatetime", lu.getString("luupdatetime")).put("luprice", lu.getInt("luprice"));
	}

	static JSONObject listing(int luid) throws JSONException {
		for (JSONObject lu : listings)
			if (lu.getInt("luid") == luid)
				return lu;
		return null;
	}

	static List<JSONObject> listingsOf(int uid) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject lu : listings)
			if (lu.getInt("owner") == uid)
				l.add(lu);
		return l;
	}

	static JSONObject ownListing(Map<String, String> p) throws JSONException {
		int uid = landlord(p);
		JSONObject lu = listing(num(p, "luid"));
		check(lu != null && lu.getInt("owner") == uid, "房源不存在");
		return lu;
	}

	static List<JSONObject> orders(int uid, int flow, String state) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject o : orders)
			if (o.getInt("flow") == flow && o.getString("state").equals(state) && listing(o.getInt("luid")).getInt("owner") == uid)
				l.add(o);
		return l;
	}

	static JSONObject talkOf(int landlord, int tenant, int luid) throws JSONException {
		for (JSONObject t : talks)
			if (t.getInt("landlord") == landlord && t.getInt("tenant") == tenant && t.getInt("luid") == luid)
				return t;
		return null;
	}

	/** The userid of a landlord, or a refusal. */
	static int landlord(Map<String, String> p) throws JSONException {
		JSONObject u = users.get(num(p, "userid"));
		check(u != null && "landlord".equals(u.getString("role")), "用户不存在");
		return u.getInt("userid");
	}

	static int flow(Map<String, String> p) {
		int flow = num(p, "flow");
		check(flow == 0 || flow == 1, "订单类型错误");
		return flow;
	}

	/** offset is the number of rows before the page (0 for the first page); step rows at most. */
	static JSONArray page(List<JSONObject> rows, Map<String, String> p) {
		int offset = num(p, "offset"), step = num(p, "step");
		check(offset >= 0 && step > 0, "分页参数错误");
		JSONArray a = new JSONArray();
		for (int i = offset; i < rows.size() && a.length() < step; i++)
			a.put(rows.get(i));
		return a;
	}

	static String arg(Map<String, String> p, String key) {
		String v = p.get(key);
		check(v != null && !v.isEmpty(), "缺少参数" + key);
		return v;
	}

	static int num(Map<String, String> p, String key) {
		return Integer.parseInt(arg(p, key).trim());
	}

	static void check(boolean ok, String refusal) {
		if (!ok)
			throw new IllegalArgumentException(refusal);
	}

	static String decode(String v) {
		try {
			return URLDecoder.decode(v, "UTF-8");
		} catch (IllegalArgumentException | IOException e) {
			return v;
		}
	}

	static JSONObject ok(Object value) throws JSONException {
		return new JSONObject().put("state", 1).put("errMessage", "").put("value", value);
	}

	static JSONObject fail(String message) throws JSONException {
		return new JSONObject().put("state", 0).put("errMessage", message).put("value", JSONObject.NULL);
	}

	/** SeverManage.toMD5: the salt appended, the low byte of each char, MD5 as lowercase hex. */
	static String toMD5(String s) {
		s = s + SALT;
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) s.charAt(i);
		return md5(b);
	}

	static String md5(byte[] b) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(b))
				hex.append(String.format("%02x", x & 0xff));
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
