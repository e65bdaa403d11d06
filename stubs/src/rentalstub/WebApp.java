/*
 * Stand-in for the rental service's XMPP bot web_app@xmpp.lodging.example (Globle.WEB_APP), which
 * can't be had. RentalServer starts it: it logs in to the XMPP server (stubs/prosody, port 5222,
 * password as in stubs/prosody/start.sh) and retries every 2 s while that fails, so the HTTP part
 * runs without it. It works on RentalServer's data, under the same lock.
 * Packets are messages whose body is a JSON array of objects (the format SaveListUtils writes and
 * ImJsonUtils.parseImPacket reads), each named by p_event:
 *   state {p_from, contents "mobileonline" | "offline"}: the sender's online state (userstate)
 *   hb / offlinehb {p_from}: heartbeat (app in front / in the background); a user who sent a state
 *     or heartbeat goes offline after 3 minutes without one (the app beats every Globle.HEART_TIME)
 *   chat {p_from, p_to, contents, objid = luid, p_msgid = imtalkid or ""}: stored in the talk of that
 *     landlord, tenant and listing (a new one if there is none yet), counted unread for the landlord
 *     when the tenant wrote it, and relayed to p_to with p_msgid = the talk's id (the chats of one
 *     packet go to each user in one message)
 *   updatemessage {p_msgid, contents "reach" | "read"}: receipts; "read" of a talk by its landlord
 *     clears its unread count, a receipt of a notify sets that notify's state
 * state, heartbeats and chat count only from the JID named by p_from. What web_app sends (relayed
 * chat, notify) goes out as headline messages: the service keeps talks itself, so a user who is
 * not connected gets nothing stored (he finds it in imtalklist). Packets the XMPP server kept for
 * web_app while it was away carry a <delay/>: they were meant for an earlier run and are dropped.
 * The stand-in's HTTP part (for tests):
 *   GET /stub/notify?userid=1001&p_type=order|notice|announcement&content=...: sends that user a
 *     notify {p_from = title, contents, p_type, p_msgid}, answers {msgid, state "sent"}; 503 while
 *     web_app is not logged in
 *   GET /stub/notify?msgid=n1: that notify, state "sent", "reach" or "read"
 *   GET /stub/user?userid=1001: the user's IM state {userid, userstate, heartbeats, seen}
 */
package rentalstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class WebApp implements PacketListener {
	static final String DOMAIN = "xmpp.lodging.example", PASSWORD = "webapp-stand-in";
	static final long OFFLINE_AFTER = 3 * 60000;
	/** Titles of the notices a notify announces, by p_type. */
	static final Map<String, String> TITLES = Map.of("order", "订单消息", "notice", "系统通知", "announcement", "公告");
	static volatile XMPPConnection conn;
	static String lastError;
	/** Notifies sent, by msgid; RentalServer.load empties it. */
	static Map<String, JSONObject> notifies = new LinkedHashMap<>();

	/** the connection this listener serves */
	final XMPPConnection xmpp;

	WebApp(XMPPConnection xmpp) {
		this.xmpp = xmpp;
	}

	static {
		SASLAuthentication.supportSASLMechanism("PLAIN", 0);
	}

	/** Serves the /stub/ triggers and logs in (and back in) in the background as resource. */
	static void start(HttpServer server, String resource) {
		server.createContext("/stub/notify", WebApp::notifyHttp);
		server.createContext("/stub/user", WebApp::userHttp);
		Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "web_app login");
			t.setDaemon(true);
			return t;
		}).scheduleWithFixedDelay(() -> login(resource), 0, 2, TimeUnit.SECONDS);
	}

	static void login(String resource) {
		if (conn != null && conn.isConnected() && conn.isAuthenticated())
			return;
		ConnectionConfiguration config = new ConnectionConfiguration(DOMAIN, 5222, DOMAIN);
		config.setSecurityMode(SecurityMode.disabled);
		config.setReconnectionAllowed(false);
		XMPPConnection c = new XMPPConnection(config);
		try {
			c.connect();
			c.addPacketListener(new WebApp(c), new PacketTypeFilter(Message.class));
			c.login("web_app", PASSWORD, resource);
			conn = c;
			lastError = null;
			System.out.println("WebApp: logged in as " + c.getUser());
		} catch (XMPPException | RuntimeException e) {
			c.disconnect();
			if (!e.toString().equals(lastError))
				System.out.println("WebApp: XMPP login failed, retrying every 2 s: " + e);
			lastError = e.toString();
		}
	}

	/** online as userstate answers it */
	static boolean online(JSONObject u) {
		return u.optBoolean("online") && (!u.has("seen") || System.currentTimeMillis() - u.optLong("seen") < OFFLINE_AFTER);
	}

	public void processPacket(Packet p) {
		Message m = (Message) p;
		if (m.getBody() == null || m.getType() == Message.Type.error)
			return;
		if (m.getExtension("delay", "urn:xmpp:delay") != null) {
			System.out.println("WebApp: dropped, kept while away: " + m.getBody());
			return;
		}
		String sender = StringUtils.parseName(m.getFrom());
		List<Message> out = new ArrayList<>();
		synchronized (RentalServer.class) {
			try {
				JSONObject user = RentalServer.users.get(Integer.parseInt(sender));
				JSONArray a = new JSONArray(m.getBody());
				for (int i = 0; user != null && i < a.length(); i++)
					handle(user, a.getJSONObject(i), out);
				System.out.println("WebApp: " + sender + " " + m.getBody() + (user == null ? " (no such user)" : ""));
			} catch (JSONException | IllegalArgumentException e) {
				System.out.println("WebApp: bad packet from " + m.getFrom() + ": " + m.getBody() + " (" + e + ")");
			}
		}
		// what one packet brings for one user goes to him as one batch: a body of several objects
		Map<String, Message> batches = new LinkedHashMap<>();
		for (Message o : out) {
			Message batch = batches.putIfAbsent(o.getTo(), o);
			if (batch != null) {
				// a new message: Smack's setBody adds a second body to one that has a body
				Message both = new Message(o.getTo(), o.getType());
				both.setBody(batch.getBody().substring(0, batch.getBody().length() - 1) + "," + o.getBody().substring(1));
				batches.put(o.getTo(), both);
			}
		}
		for (Message o : batches.values())
			xmpp.sendPacket(o);
	}

	static void handle(JSONObject user, JSONObject o, List<Message> out) throws JSONException {
		String event = o.optString("p_event"), contents = o.optString("contents");
		int uid = user.getInt("userid");
		boolean own = String.valueOf(uid).equals(o.optString("p_from"));
		if (event.equals("updatemessage"))
			receipt(uid, o.optString("p_msgid"), contents);
		else if (!own)
			System.out.println("WebApp: p_from is not the sender " + uid);
		else if (event.equals("chat"))
			chat(uid, o, out);
		else if (event.equals("state") || event.equals("hb") || event.equals("offlinehb")) {
			if (event.equals("state"))
				user.put("online", !"offline".equals(contents));
			else
				user.put("online", true).put("heartbeats", user.optInt("heartbeats") + 1);
			user.put("seen", System.currentTimeMillis());
		}
	}

	static void chat(int from, JSONObject o, List<Message> out) throws JSONException {
		int to = Integer.parseInt(o.optString("p_to").trim()), luid = Integer.parseInt(o.optString("objid").trim());
		JSONObject a = RentalServer.users.get(from), b = RentalServer.users.get(to), lu = RentalServer.listing(luid);
		String contents = o.optString("contents");
		boolean fromLandlord = "landlord".equals(a.getString("role"));
		RentalServer.check(b != null && fromLandlord != "landlord".equals(b.getString("role")) && !contents.isEmpty(), "not a landlord-tenant chat");
		int landlord = fromLandlord ? from : to, tenant = fromLandlord ? to : from;
		RentalServer.check(lu != null && lu.getInt("owner") == landlord, "no such listing of the landlord");
		JSONObject talk = null;
		int next = 1;
		for (JSONObject t : RentalServer.talks) {
			if (String.valueOf(t.getInt("imtalkid")).equals(o.optString("p_msgid")) && t.getInt("landlord") == landlord && t.getInt("tenant") == tenant)
				talk = t;
			JSONArray msgs = t.getJSONArray("messages");
			for (int i = 0; i < msgs.length(); i++)
				next = Math.max(next, msgs.getJSONObject(i).getInt("id") + 1);
		}
		if (talk == null)
			talk = RentalServer.talkOf(landlord, tenant, luid);
		if (talk == null) {
			int id = 5001;
			for (JSONObject t : RentalServer.talks)
				id = Math.max(id, t.getInt("imtalkid") + 1);
			talk = new JSONObject().put("imtalkid", id).put("landlord", landlord).put("tenant", tenant).put("luid", luid)
					.put("unread", 0).put("messages", new JSONArray());
			RentalServer.talks.add(talk);
		}
		talk.getJSONArray("messages").put(new JSONObject().put("id", next).put("from", from).put("msg", contents)
				.put("time", LocalDateTime.now().withNano(0).format(RentalServer.TIME)));
		if (from == tenant)
			talk.put("unread", talk.getInt("unread") + 1);
		out.add(packet(to, new JSONObject().put("p_event", "chat").put("p_subject", "/chat").put("p_from", String.valueOf(from))
				.put("p_to", String.valueOf(to)).put("contents", contents).put("objid", String.valueOf(talk.getInt("luid")))
				.put("landlordid", String.valueOf(landlord)).put("p_msgid", String.valueOf(talk.getInt("imtalkid")))
				.put("p_time", String.valueOf(System.currentTimeMillis()))));
	}

	static void receipt(int uid, String msgid, String kind) throws JSONException {
		JSONObject n = notifies.get(msgid);
		if (n != null) {
			if (n.getInt("userid") == uid && (kind.equals("read") || kind.equals("reach") && n.getString("state").equals("sent")))
				n.put("state", kind);
			return;
		}
		// a "reach" of a chat needs nothing kept
		for (JSONObject t : RentalServer.talks)
			if (kind.equals("read") && String.valueOf(t.getInt("imtalkid")).equals(msgid) && t.getInt("landlord") == uid)
				t.put("unread", 0);
	}

	static Message packet(int to, JSONObject o) {
		Message m = new Message(to + "@" + DOMAIN, Message.Type.headline);
		m.setBody(new JSONArray().put(o).toString());
		return m;
	}

	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<>();
		RentalServer.form(ex.getRequestURI().getRawQuery(), q);
		q.replaceAll((k, v) -> RentalServer.decode(v));
		return q;
	}

	static void notifyHttp(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		JSONObject n;
		Message m = null;
		XMPPConnection c = conn;
		synchronized (RentalServer.class) {
			try {
				if (q.containsKey("msgid")) {
					n = notifies.get(q.get("msgid"));
				} else if (c == null || !c.isAuthenticated()) {
					RentalServer.send(ex, 503, "text/plain; charset=utf-8", "web_app is not logged in to the XMPP server");
					return;
				} else {
					int uid = RentalServer.num(q, "userid");
					String type = q.getOrDefault("p_type", ""), content = RentalServer.arg(q, "content");
					RentalServer.check(RentalServer.users.containsKey(uid), "no such user");
					RentalServer.check(TITLES.containsKey(type), "p_type is one of " + TITLES.keySet());
					String id = "n" + (notifies.size() + 1);
					n = new JSONObject().put("msgid", id).put("userid", uid).put("p_type", type).put("content", content).put("state", "sent");
					notifies.put(id, n);
					m = packet(uid, new JSONObject().put("p_event", "notify").put("p_subject", "/notify").put("p_from", TITLES.get(type))
							.put("p_type", type).put("contents", content).put("p_msgid", id).put("p_time", String.valueOf(System.currentTimeMillis())));
				}
			} catch (JSONException | IllegalArgumentException e) {
				RentalServer.send(ex, 400, "text/plain; charset=utf-8", e.getMessage());
				return;
			}
			if (m != null)
				c.sendPacket(m);
			RentalServer.send(ex, n == null ? 404 : 200, "application/json; charset=utf-8", n == null ? "{}" : n.toString());
		}
	}

	static void userHttp(HttpExchange ex) throws IOException {
		synchronized (RentalServer.class) {
			try {
				JSONObject u = RentalServer.users.get(RentalServer.num(query(ex), "userid"));
				RentalServer.check(u != null, "no such user");
				RentalServer.send(ex, 200, "application/json; charset=utf-8", new JSONObject().put("userid", u.getInt("userid"))
						.put("userstate", online(u) ? "online" : "offline").put("heartbeats", u.optInt("heartbeats"))
						.put("seen", u.optLong("seen")).toString());
			} catch (JSONException | IllegalArgumentException e) {
				RentalServer.send(ex, 400, "text/plain; charset=utf-8", String.valueOf(e.getMessage()));
			}
		}
	}
}
