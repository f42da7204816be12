/*
 * Stand-in for the Atlas conference-control server: the "pleiades" plugin over HTTP long-poll, as the client in
 * daldario.atlas3ccl speaks it (frames "[%08d]{json}", POST /atlas/pleiades/send, GET /recv, POST /getservertime).
 * It keeps each conference (session, client sessions, user groups, their properties and permissions), answers
 * commands, relays application messages between client sessions and acts as the audio bridge for dial-outs.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class AtlasServer implements HttpHandler
{
	static final String PLUGIN = "pleiades";
	static final int READ = 0x01, UPDATE = 0x02, REMOVE = 0x04, SETPERM = 0x08, ALL = 0x0F;
	static final long POLL_HOLD_MS = 20000, DROP_AFTER_MS = 60000, DIAL_STEP_MS = 700;
	static final int ERR_DENIED = -110, ERR_UNKNOWN = -111, ERR_TOKEN = -101, ERR_PLUGIN = -102, ERR_SESSION = -104,
			ERR_CLIENTSESSION = -105, ERR_MULTIPLEXER = -113, ERR_FULL = -121;

	/** A member of a session: the session itself, a client session or a user group; each has a property bag. */
	static class Member
	{
		final String id;
		final Map<String, Prop> props = new LinkedHashMap<String, Prop>();
		List<Map<String, Object>> perms = new ArrayList<Map<String, Object>>();

		Member(String id)
		{
			this.id = id;
		}
	}

	static final class Prop
	{
		final String name;
		final String type;
		Object value;
		List<Map<String, Object>> perms;

		Prop(String name, String type, Object value, List<Map<String, Object>> perms)
		{
			this.name = name;
			this.type = type;
			this.value = value;
			this.perms = perms;
		}
	}

	static final class Client extends Member
	{
		Mux mux; // null for a phone participant the bridge dialled
		Conference conf;
		final StandInServer.Grant grant;
		String pac1 = "", pac2 = "";

		Client(String id, Conference conf, StandInServer.Grant grant, Mux mux)
		{
			super(id);
			this.conf = conf;
			this.grant = grant;
			this.mux = mux;
		}
	}

	static final class Group extends Member
	{
		final String name, type;
		final Set<String> members = new LinkedHashSet<String>();

		Group(String id, String name, String type)
		{
			super(id);
			this.name = name;
			this.type = type;
		}
	}

	static final class Conference extends Member
	{
		final StandInServer.Account account;
		final Map<String, Client> clients = new LinkedHashMap<String, Client>();
		final Map<String, Group> groups = new LinkedHashMap<String, Group>();
		Group moderator, comoderator, presenter, main, waiting;

		Conference(StandInServer.Account account)
		{
			super(account.webroom());
			this.account = account;
		}

		Member member(String id)
		{
			if (this.id.equals(id))
				return this;
			Member m = clients.get(id);
			return m != null ? m : groups.get(id);
		}

		boolean isModerator(Client c)
		{
			return moderator.members.contains(c.id) || comoderator.members.contains(c.id);
		}
	}

	/** One client multiplexer: its queue of messages for the long-poll GET. */
	static final class Mux
	{
		final String id;
		final LinkedList<Object> out = new LinkedList<Object>();
		long lastSeen = System.currentTimeMillis();
		int polling;
		int ackSeq = -1;
		boolean closed;
		Client client;
		Conference leftConf; // the conference its client left, and whether it left as a moderator
		boolean leftModerator;

		Mux(String id)
		{
			this.id = id;
		}

		synchronized void push(Object msg)
		{
			if (!closed)
			{
				out.add(msg);
				notifyAll();
			}
		}

		synchronized void close()
		{
			closed = true;
			notifyAll();
		}
	}

	final StandInServer m_web;
	final Map<String, Mux> m_muxes = new HashMap<String, Mux>();
	final Map<String, Conference> m_conferences = new HashMap<String, Conference>();
	final ScheduledExecutorService m_timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "standin-atlas-timer");
		t.setDaemon(true);
		return t;
	});
	int m_ids;

	AtlasServer(StandInServer web)
	{
		m_web = web;
		m_timer.scheduleWithFixedDelay(this::dropSilentClients, 5, 5, TimeUnit.SECONDS);
	}

	void shutdown()
	{
		m_timer.shutdownNow();
		synchronized (this)
		{
			for (Mux m : m_muxes.values())
			{
				m.close();
			}
		}
	}

	synchronized List<String> participants(String webroom)
	{
		List<String> names = new ArrayList<String>();
		Conference conf = m_conferences.get(webroom);
		if (conf != null)
		{
			for (Client c : conf.clients.values())
			{
				String name = str(value(c, "client.displayname"));
				String phone = str(value(c, "client.audio.phonenumber"));
				names.add(!name.isEmpty() ? name : !phone.isEmpty() ? phone : c.id);
			}
		}
		return names;
	}

	String nextId(String prefix)
	{
		return prefix + (++m_ids);
	}

	// ------------------------------------------------------------------ HTTP and frames

	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String[] parts = ex.getRequestURI().getPath().split("/"); // "", atlas, plugin, op, [mid=..], seq=..
			String op = parts.length > 3 ? parts[3] : "";
			String mid = null;
			for (String part : parts)
			{
				if (part.startsWith("mid="))
					mid = part.substring(4);
			}
			if (parts.length < 4 || !PLUGIN.equals(parts[2]))
			{
				StandInServer.reply(ex, 404, "text/plain", "no such plugin");
				return;
			}
			if ("recv".equals(op))
			{
				Mux mux;
				synchronized (this)
				{
					mux = m_muxes.get(mid);
				}
				if (mux == null)
					StandInServer.reply(ex, 200, "text/plain", frame(Collections.singletonList(error(ERR_MULTIPLEXER, "no multiplexer " + mid)), -1));
				else
					poll(ex, mux);
				return;
			}
			List<Map<String, Object>> frames = parseFrames(StandInServer.readAll(ex.getRequestBody()));
			List<Object> replies = new ArrayList<Object>();
			int ack = -1;
			if ("getservertime".equals(op))
			{
				for (Map<String, Object> msg : messages(frames))
				{
					Map<String, Object> f = fields(msg);
					if ("cmd.get_servertime".equals(name(msg)))
						replies.add(atlas("result.get_servertime", tid(msg), "-1", "-1", map("clt_ts", f.get("clt_ts"), "svr_ts", System.currentTimeMillis())));
				}
			}
			else if ("send".equals(op))
			{
				synchronized (this)
				{
					Mux mux = mid == null ? null : m_muxes.get(mid);
					if (mid != null && mux == null)
					{
						replies.add(error(ERR_MULTIPLEXER, "no multiplexer " + mid));
					}
					else
					{
						for (Map<String, Object> frame : frames)
						{
							Object seq = frame.get("seq");
							if (seq instanceof Number && ((Number) seq).intValue() > ack)
								ack = ((Number) seq).intValue();
							for (Map<String, Object> msg : messages(Collections.singletonList(frame)))
							{
								mux = receive(mux, msg, replies);
							}
						}
						if (mux != null)
							mux.lastSeen = System.currentTimeMillis();
					}
				}
			}
			StandInServer.reply(ex, 200, "text/plain", frame(replies, ack));
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			StandInServer.reply(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	/** Holds the GET until messages are queued (or POLL_HOLD_MS pass), then returns them in one frame. */
	void poll(HttpExchange ex, Mux mux) throws IOException
	{
		List<Object> msgs;
		synchronized (mux)
		{
			mux.polling++;
			long end = System.currentTimeMillis() + POLL_HOLD_MS;
			try
			{
				while (mux.out.isEmpty() && !mux.closed && System.currentTimeMillis() < end)
				{
					mux.wait(Math.max(1, end - System.currentTimeMillis()));
				}
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			msgs = new ArrayList<Object>(mux.out);
			mux.out.clear();
			mux.polling--;
			mux.lastSeen = System.currentTimeMillis();
		}
		StandInServer.reply(ex, 200, "text/plain", frame(msgs, -1));
	}

	/** The client's frame header is "[" + 8 chars + "]": its length, padded with '*' on either side or with zeros. */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> parseFrames(byte[] body) throws IOException
	{
		List<Map<String, Object>> frames = new ArrayList<Map<String, Object>>();
		int i = 0;
		while (i + 10 <= body.length && body[i] == '[' && body[i + 9] == ']')
		{
			int size = Integer.parseInt(new String(body, i + 1, 8, StandardCharsets.US_ASCII).replace("*", "").trim());
			Map<String, Object> top = StandInServer.JSON.readValue(new String(body, i + 10, size, StandardCharsets.UTF_8), Map.class);
			i += 10 + size;
			Map.Entry<String, Object> e = top.entrySet().iterator().next();
			Map<String, Object> frame = (Map<String, Object>) e.getValue();
			frame.put("type", e.getKey());
			if ("FrameBinary".equals(e.getKey()) && frame.get("size") instanceof Number)
				i += ((Number) frame.get("size")).intValue();
			frames.add(frame);
		}
		return frames;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> messages(List<Map<String, Object>> frames)
	{
		List<Map<String, Object>> msgs = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> frame : frames)
		{
			Object array = frame.get("msgarray");
			if (array instanceof List)
			{
				for (Object o : (List<Object>) array)
				{
					msgs.add((Map<String, Object>) ((Map<String, Object>) o).get("Msg"));
				}
			}
		}
		return msgs;
	}

	static String frame(List<Object> msgs, int ackSeq) throws IOException
	{
		if (msgs.isEmpty() && ackSeq <= 0)
			return "";
		Map<String, Object> frame = new LinkedHashMap<String, Object>();
		frame.put("seq", -1);
		if (ackSeq > 0)
			frame.put("ackseq", ackSeq);
		frame.put("msgarray", msgs);
		String json = StandInServer.JSON.writeValueAsString(Collections.singletonMap("Frame", frame));
		return String.format("[%08d]", json.getBytes(StandardCharsets.UTF_8).length) + json;
	}

	// ------------------------------------------------------------------ message helpers

	@SuppressWarnings("unchecked")
	static Map<String, Object> hdr(Map<String, Object> msg)
	{
		return (Map<String, Object>) msg.get("hdr");
	}

	@SuppressWarnings("unchecked")
	static Object body(Map<String, Object> msg)
	{
		Object payload = msg.get("payload");
		return payload instanceof List && !((List<Object>) payload).isEmpty() ? ((List<Object>) payload).get(0) : payload;
	}

	static String name(Map<String, Object> msg)
	{
		Object body = body(msg);
		return body instanceof Map && !((Map<?, ?>) body).isEmpty() ? String.valueOf(((Map<?, ?>) body).keySet().iterator().next()) : "";
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> fields(Map<String, Object> msg)
	{
		Object f = ((Map<String, Object>) body(msg)).get(name(msg));
		return f instanceof Map ? (Map<String, Object>) f : new HashMap<String, Object>();
	}

	static String tid(Map<String, Object> msg)
	{
		Object tid = hdr(msg).get("tid");
		return tid != null ? tid.toString() : UUID.randomUUID().toString();
	}

	static String str(Object o)
	{
		return o == null ? "" : o.toString();
	}

	static int num(Object o, int otherwise)
	{
		try
		{
			return o == null ? otherwise : Integer.parseInt(o.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return otherwise;
		}
	}

	static Map<String, Object> map(Object... kv)
	{
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
		{
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static Map<String, Object> message(String ht, String tid, String sid, String csid, String did, Object body)
	{
		Map<String, Object> hdr = map("ht", ht, "ts", System.currentTimeMillis(), "pr", 5, "tid", tid != null ? tid : UUID.randomUUID().toString(),
				"sid", sid, "csid", csid, "did", did);
		return Collections.singletonMap("Msg", (Object) map("hdr", hdr, "payload", Collections.singletonList(body)));
	}

	static Map<String, Object> atlas(String name, String tid, String sid, String csid, Map<String, Object> fields)
	{
		return message("a", tid, sid, csid, "", Collections.singletonMap(name, fields));
	}

	static Map<String, Object> error(int code, String descr)
	{
		return atlas("msg.error", null, "-1", "-1", map("result", map("code", code, "descr", descr)));
	}

	static Map<String, Object> failure(int code, String descr)
	{
		return map("result", map("code", code, "descr", descr));
	}

	static List<Map<String, Object>> perms(Object... whoWhat)
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < whoWhat.length; i += 2)
		{
			list.add(map("who", whoWhat[i], "what", whoWhat[i + 1]));
		}
		return list;
	}

	static List<Map<String, Object>> propmap(Object... nameTypeValue)
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < nameTypeValue.length; i += 3)
		{
			list.add(map("name", nameTypeValue[i], "type", nameTypeValue[i + 1], "value", String.valueOf(nameTypeValue[i + 2])));
		}
		return list;
	}

	static Object value(Member m, String prop)
	{
		Prop p = m.props.get(prop);
		return p == null ? null : p.value;
	}

	/** The rights a client session has by a permission list: as itself, as one of the session, as a group member. */
	static int rights(Client c, List<Map<String, Object>> perms)
	{
		int r = 0;
		for (Map<String, Object> e : perms)
		{
			String who = str(e.get("who"));
			Group g = c.conf.groups.get(who);
			if (who.equals(c.id) || who.equals(c.conf.id) || (g != null && g.members.contains(c.id)))
				r |= num(e.get("what"), 0);
		}
		return r;
	}

	void send(Client c, Map<String, Object> msg)
	{
		if (c.mux != null)
			c.mux.push(msg);
	}

	void toAll(Conference conf, Map<String, Object> msg, Client except)
	{
		for (Client c : conf.clients.values())
		{
			if (c != except)
				send(c, msg);
		}
	}

	// ------------------------------------------------------------------ incoming messages

	/** Handles one message of a POST; returns the multiplexer of the messages that follow (set by start_multiplexer). */
	Mux receive(Mux mux, Map<String, Object> msg, List<Object> replies)
	{
		String tid = tid(msg);
		String name = name(msg);
		Map<String, Object> f = fields(msg);
		StandInServer.log("atlas " + (mux != null ? mux.id : "-") + " " + ("p".equals(hdr(msg).get("ht")) ? "app " : "") + name);
		if ("p".equals(hdr(msg).get("ht")))
		{
			if (mux != null && mux.client != null && mux.client.conf != null)
				application(mux.client, msg);
			return mux;
		}
		switch (name)
		{
			case "cmd.version_info":
				replies.add(atlas("result.version_info", tid, "-1", "-1", map()));
				return mux;
			case "cmd.start_multiplexer":
				if (!PLUGIN.equals(f.get("plugin")))
				{
					replies.add(atlas("result.start_multiplexer", tid, "-1", "-1", failure(ERR_PLUGIN, "unknown plugin " + f.get("plugin"))));
					return mux;
				}
				mux = new Mux(nextId("m"));
				m_muxes.put(mux.id, mux);
				replies.add(atlas("msg.atlas_settings", tid, "-1", "-1", map("clt_ack_count", 10, "svr_ack_count", 0, "frame_size", 65536)));
				replies.add(atlas("result.start_multiplexer", tid, "-1", "-1", map("mid", mux.id)));
				return mux;
			case "msg.ping":
				long now = System.currentTimeMillis();
				replies.add(atlas("msg.ping", tid, "-1", mux != null ? mux.id : "-1", map("cqt", f.get("cqt"), "cst", f.get("cst"), "srt", now, "sqt", now, "sst", now)));
				return mux;
			case "cmd.stop_multiplexer":
				if (mux != null)
				{
					if (mux.client != null && mux.client.conf != null)
						leave(mux.client, tid, 201, "LEAVE_REASON_CLIENT_LEFT");
					mux.close();
				}
				replies.add(atlas("result.stop_multiplexer", tid, "-1", "-1", map()));
				return mux;
			case "cmd.client_log":
				return mux;
			default:
		}
		if (mux == null)
			return null;
		if ("cmd.session_connect".equals(name))
		{
			sessionConnect(mux, f, tid);
			return mux;
		}
		Client c = mux.client;
		String result = "result." + (name.startsWith("cmd.") ? name.substring(4) : name);
		if ("cmd.leave_session".equals(name))
		{
			if (c != null && c.conf != null)
				leave(c, tid, 201, "LEAVE_REASON_CLIENT_LEFT");
			replies.add(atlas(result, tid, c != null ? c.id : "-1", c != null ? c.id : "-1", map("reason_id", 201, "reason_str", "LEAVE_REASON_CLIENT_LEFT")));
			return mux;
		}
		if ("cmd.close_session".equals(name) && (c == null || c.conf == null) && mux.leftConf != null)
		{
			closeSession(mux.leftConf, null, mux.leftModerator, tid, replies);
			return mux;
		}
		if (c == null || c.conf == null)
		{
			replies.add(atlas(result, tid, "-1", mux.id, failure(ERR_CLIENTSESSION, "not in a session")));
			return mux;
		}
		command(c, name, f, tid);
		return mux;
	}

	void sessionConnect(Mux mux, Map<String, Object> f, String tid)
	{
		StandInServer.Grant g = m_web.grant(str(f.get("token")), "conference");
		String sid = str(f.get("sid"));
		int code = 0;
		String descr = null;
		if (g == null)
		{
			code = ERR_TOKEN;
			descr = "token is not valid";
		}
		else if (!PLUGIN.equals(f.get("plugin")))
		{
			code = ERR_PLUGIN;
			descr = "unknown plugin";
		}
		else if (!sid.isEmpty() && !sid.equals(g.account.webroom()))
		{
			code = ERR_SESSION;
			descr = "the token is not for session " + sid;
		}
		if (code != 0)
		{
			mux.push(atlas("result.session_connect", tid, "-1", mux.id, failure(code, descr)));
			return;
		}
		Conference conf = m_conferences.get(g.account.webroom());
		String resume = str(f.get("csid"));
		if (!resume.isEmpty())
		{
			Client c = conf == null ? null : conf.clients.get(resume);
			if (c == null || c.mux == null)
			{
				mux.push(atlas("result.session_connect", tid, "-1", mux.id, failure(ERR_CLIENTSESSION, "no client session " + resume)));
				return;
			}
			if (c.mux != mux)
				c.mux.close();
			c.mux = mux;
			mux.client = c;
			mux.push(atlas("result.session_connect", tid, conf.id, c.id, map("sid", conf.id, "csid", c.id)));
			dump(conf, c, tid);
			return;
		}
		if (conf == null)
			m_conferences.put(g.account.webroom(), conf = newConference(g.account));
		int web = 0;
		for (Client other : conf.clients.values())
		{
			if (other.mux != null)
				web++;
		}
		if (web >= conf.account.i("maxParticipants") && conf.account.i("maxParticipants") > 0)
		{
			mux.push(atlas("result.session_connect", tid, "-1", mux.id, failure(ERR_FULL, "the conference is full")));
			return;
		}
		Client c = new Client(nextId("c"), conf, g, mux);
		mux.client = c;
		mux.push(atlas("result.session_connect", tid, conf.id, c.id, map("sid", conf.id, "csid", c.id)));
		dump(conf, c, tid);
		conf.clients.put(c.id, c);
		join(conf, c, tid);
	}

	/** A new conference: its session properties and its rooms (moderator, co-moderator, presenter, main, waiting). */
	Conference newConference(StandInServer.Account a)
	{
		Conference conf = new Conference(a);
		conf.moderator = newGroup(conf, "Moderator Room", "Moderator");
		conf.comoderator = newGroup(conf, "CoModerator Room", "CoModerator");
		conf.presenter = newGroup(conf, "Presenter Room", "Presenter");
		conf.main = newGroup(conf, "Main Room", "Main");
		conf.waiting = newGroup(conf, "Waiting Room", "Waiting");
		List<Map<String, Object>> p = serverPerms(conf, null);
		define(conf, conf, "session.audio.service", "INT", 1, p);
		define(conf, conf, "session.audio.status", "STRING", "paused", p);
		define(conf, conf, "session.audio.leader", "STRING", "", p);
		define(conf, conf, "session.door", "INT", 1, p);
		define(conf, conf, "session.topic", "STRING", a.holder() + "'s meeting", p);
		define(conf, conf, "session.audio.moh", "INT", 0, p);
		define(conf, conf, "session.audio.rollcall", "INT", 0, p);
		define(conf, conf, "permission.archive.audio.enabled", "INT", a.b("recording") ? 1 : 0, p);
		define(conf, conf, "permission.audio.dialout.enabled", "INT", a.b("dialOut") ? 1 : 0, p);
		define(conf, conf, "permission.audio.moh.mute.disabled", "INT", 0, p);
		define(conf, conf, "permission.appshare.enabled", "INT", a.i("appShare"), p);
		define(conf, conf, "permission.chat.togroups", "STRING", conf.id, p);
		define(conf, conf, "account.moderator.firstname", "STRING", a.s("firstName"), p);
		define(conf, conf, "account.moderator.lastname", "STRING", a.s("lastName"), p);
		define(conf, conf, "account.moderator.displayname", "STRING", a.holder(), p);
		define(conf, conf, "account.moderator.audioconferencecode", "STRING", a.code(), p);
		if (a.b("voip"))
		{
			String host = "127.0.0.1";
			define(conf, conf, "session.audio.voip.codec", "STRING", "g722", p);
			define(conf, conf, "session.audio.voip.registrar", "STRING", host, p);
			define(conf, conf, "session.audio.voip.sip_user", "STRING", "mm" + a.code(), p);
			define(conf, conf, "session.audio.voip.sip_password", "STRING", a.sipPassword(), p);
			define(conf, conf, "session.audio.voip.sip_domain", "STRING", host, p);
			define(conf, conf, "session.audio.voip.transport_mode", "STRING", "1", p);
			define(conf, conf, "session.audio.voip.srtp", "STRING", "0", p);
			define(conf, conf, "session.audio.voip.sip_uri", "STRING", "sip:" + a.code() + "@" + host, p);
			define(conf, conf, "session.audio.voip.access_tunnel", "STRING", host, p);
			define(conf, conf, "session.audio.voip.access_tunnel_target", "STRING", host, p);
			define(conf, conf, "session.audio.voip.rtp_rtpbuff_sz_tunnel", "INT", 1, p);
		}
		define(conf, conf.main, "room.audio.state", "INT", 0, p);
		if (!a.s("waitingRoomMessage").isEmpty())
			define(conf, conf.waiting, "waiting.room.message", "STRING", a.s("waitingRoomMessage"), p);
		return conf;
	}

	Group newGroup(Conference conf, String name, String type)
	{
		Group g = new Group(nextId("g"), name, type);
		conf.groups.put(g.id, g);
		g.perms = serverPerms(conf, g.id);
		return g;
	}

	/** Everyone reads, the moderators and co-moderators may do all (the moderator room is the first room made). */
	static List<Map<String, Object>> serverPerms(Conference conf, String moderatorRoom)
	{
		List<Map<String, Object>> p = perms(conf.id, READ, conf.moderator != null ? conf.moderator.id : moderatorRoom, ALL);
		if (conf.comoderator != null)
			p.addAll(perms(conf.comoderator.id, ALL));
		return p;
	}

	static void define(Conference conf, Member owner, String name, String type, Object value, List<Map<String, Object>> perms)
	{
		owner.props.put(name, new Prop(name, type, value, new ArrayList<Map<String, Object>>(perms)));
	}

	/** What a client session that connects (or resumes) must learn: the others, the rooms, every property it may read. */
	void dump(Conference conf, Client c, String tid)
	{
		for (Client other : conf.clients.values())
		{
			if (other != c)
				send(c, atlas("msg.client_status", tid, conf.id, other.id, map("csid", other.id, "status", 1)));
		}
		for (Group g : conf.groups.values())
		{
			send(c, atlas("msg.usergroup_created", tid, conf.id, "-1", groupFields(g)));
		}
		List<Member> owners = new ArrayList<Member>();
		owners.add(conf);
		owners.addAll(conf.groups.values());
		owners.addAll(conf.clients.values());
		for (Member owner : owners)
		{
			for (Prop p : owner.props.values())
			{
				if (owner == c || (rights(c, p.perms) & READ) != 0)
					send(c, atlas("msg.property_defined", tid, conf.id, "-1", propFields(owner, p)));
			}
		}
	}

	static Map<String, Object> groupFields(Group g)
	{
		return map("ugid", g.id, "ug_name", g.name, "ug_type", g.type, "permission", new ArrayList<Object>(g.perms), "csids", new ArrayList<Object>(g.members));
	}

	static Map<String, Object> propFields(Member owner, Prop p)
	{
		return map("prop", map("name", p.name, "type", p.type, "value", p.value instanceof List ? new ArrayList<Object>((List<?>) p.value) : p.value),
				"propmgr", owner.id, "permission", new ArrayList<Object>(p.perms));
	}

	/** A client session enters: the others hear of it, it gets its properties and a room (the leader's two). */
	void join(Conference conf, Client c, String tid)
	{
		toAll(conf, atlas("msg.client_status", tid, conf.id, c.id, map("csid", c.id, "status", 1)), c);
		List<Map<String, Object>> own = serverPerms(conf, null);
		own.addAll(perms(c.id, READ | UPDATE));
		List<Map<String, Object>> server = serverPerms(conf, null);
		setProp(conf, c, "client.connection", "INT", c.mux == null ? 0 : 1, server, tid, null);
		if (c.mux == null)
			return;
		setProp(conf, c, "client.displayname", "STRING", c.grant.leader ? conf.account.holder() : "", own, tid, null);
		setProp(conf, c, "client.audio.mute", "INT", 0, own, tid, null);
		setProp(conf, c, "client.raise_hand", "STRING", "0", own, tid, null);
		setProp(conf, c, "client.chat.toone.enabled", "INT", 1, own, tid, null);
		setProp(conf, c, "participant.ready", "INT", 1, server, tid, null);
		if (c.grant.leader)
		{
			addMember(conf, conf.moderator, c, tid);
			addMember(conf, conf.main, c, tid);
			setProp(conf, conf, "session.audio.leader", "STRING", c.id, null, tid, null);
			setProp(conf, conf, "session.audio.status", "STRING", "started", null, tid, null);
		}
		else
		{
			boolean leaderHere = !conf.moderator.members.isEmpty();
			addMember(conf, leaderHere && num(value(conf, "session.door"), 1) == 1 ? conf.main : conf.waiting, c, tid);
		}
	}

	void addMember(Conference conf, Group g, Client c, String tid)
	{
		if (g.members.add(c.id))
			toAll(conf, atlas("msg.addedto_usergroup", tid, conf.id, c.id, map("ugid", g.id, "csid", c.id)), null);
	}

	void removeMember(Conference conf, Group g, Client c, String tid)
	{
		if (g.members.remove(c.id))
			toAll(conf, atlas("msg.removedfrom_usergroup", tid, conf.id, c.id, map("ugid", g.id, "csid", c.id)), null);
	}

	/** A client session goes: out of every room and permission list; the conference ends with its last web client. */
	void leave(Client c, String tid, int reasonId, String reason)
	{
		Conference conf = c.conf;
		if (c.mux != null)
		{
			c.mux.leftConf = conf;
			c.mux.leftModerator = conf.isModerator(c);
		}
		conf.clients.remove(c.id);
		c.conf = null;
		List<Member> owners = new ArrayList<Member>();
		owners.add(conf);
		owners.addAll(conf.groups.values());
		owners.addAll(conf.clients.values());
		for (Member owner : owners)
		{
			removeWho(owner.perms, c.id);
			for (Prop p : owner.props.values())
			{
				removeWho(p.perms, c.id);
			}
		}
		for (Group g : conf.groups.values())
		{
			g.members.remove(c.id);
		}
		toAll(conf, atlas("msg.client_status", tid, conf.id, c.id, map("csid", c.id, "status", 2, "reason_id", reasonId, "reason_str", reason)), null);
		if (c.id.equals(value(conf, "session.audio.leader")))
		{
			String next = conf.moderator.members.isEmpty() ? "" : conf.moderator.members.iterator().next();
			setProp(conf, conf, "session.audio.leader", "STRING", next, null, tid, null);
		}
		boolean webLeft = false;
		for (Client other : conf.clients.values())
		{
			webLeft |= other.mux != null;
		}
		if (!webLeft)
		{
			for (Client phone : conf.clients.values())
			{
				phone.conf = null;
			}
			m_conferences.remove(conf.id);
		}
	}

	static void removeWho(List<Map<String, Object>> perms, String who)
	{
		for (Iterator<Map<String, Object>> it = perms.iterator(); it.hasNext();)
		{
			if (who.equals(str(it.next().get("who"))))
				it.remove();
		}
	}

	/**
	 * Defines or updates a property as the server (perms used only when it is new) and tells every client session
	 * that may read it; the sender of the request that caused it, if any, gets the result.
	 */
	void setProp(Conference conf, Member owner, String name, String type, Object value, List<Map<String, Object>> perms, String tid, Client sender)
	{
		Prop p = owner.props.get(name);
		boolean isNew = p == null;
		if (isNew)
			owner.props.put(name, p = new Prop(name, type, value, new ArrayList<Map<String, Object>>(perms)));
		else
			p.value = value;
		notifyProp(conf, owner, p, isNew ? "property_define" : "property_update", isNew ? "property_defined" : "property_updated", tid, sender);
	}

	void notifyProp(Conference conf, Member owner, Prop p, String result, String notice, String tid, Client sender)
	{
		Map<String, Object> fields = propFields(owner, p);
		for (Client c : conf.clients.values())
		{
			if (c == sender)
				send(c, atlas("result." + result, tid, conf.id, sender.id, fields));
			else if (owner == c || (rights(c, p.perms) & READ) != 0)
				send(c, atlas("msg." + notice, tid, conf.id, sender != null ? sender.id : "-1", fields));
		}
	}

	// ------------------------------------------------------------------ commands

	@SuppressWarnings("unchecked")
	void command(Client c, String name, Map<String, Object> f, String tid)
	{
		Conference conf = c.conf;
		String result = "result." + name.substring(4);
		switch (name)
		{
			case "cmd.property_define":
			case "cmd.property_update":
			case "cmd.property_remove":
			case "cmd.property_permission_change":
			{
				Member owner = conf.member(str(f.get("propmgr")));
				Map<String, Object> prop = f.get("prop") instanceof Map ? (Map<String, Object>) f.get("prop") : map("name", f.get("prop_name"));
				String propName = str(prop.get("name"));
				Prop p = owner == null ? null : owner.props.get(propName);
				if (owner == null || (p == null && !name.equals("cmd.property_define")))
				{
					send(c, atlas(result, tid, conf.id, c.id, failure(ERR_UNKNOWN, "no property " + propName + " of " + f.get("propmgr"))));
					return;
				}
				int need = name.equals("cmd.property_update") ? UPDATE : name.equals("cmd.property_remove") ? REMOVE : SETPERM;
				boolean allowed = name.equals("cmd.property_define")
						? owner == c || conf.isModerator(c) || (rights(c, owner.perms) & UPDATE) != 0 || (p != null && (rights(c, p.perms) & UPDATE) != 0)
						: (rights(c, p.perms) & need) != 0;
				if (!allowed)
				{
					send(c, atlas(result, tid, conf.id, c.id, failure(ERR_DENIED, "not permitted: " + name + " " + propName)));
					return;
				}
				if (name.equals("cmd.property_define"))
				{
					List<Map<String, Object>> perms = f.get("permission") instanceof List ? (List<Map<String, Object>>) f.get("permission") : new ArrayList<Map<String, Object>>();
					owner.props.put(propName, p = new Prop(propName, str(prop.get("type")), prop.get("value"), new ArrayList<Map<String, Object>>(perms)));
					notifyProp(conf, owner, p, "property_define", "property_defined", tid, c);
					changed(conf, owner, p, tid);
				}
				else if (name.equals("cmd.property_update"))
				{
					p.value = prop.get("value");
					notifyProp(conf, owner, p, "property_update", "property_updated", tid, c);
					changed(conf, owner, p, tid);
				}
				else if (name.equals("cmd.property_remove"))
				{
					owner.props.remove(propName);
					Map<String, Object> fields = map("prop_name", propName, "propmgr", owner.id);
					send(c, atlas(result, tid, conf.id, c.id, fields));
					for (Client other : conf.clients.values())
					{
						if (other != c && (owner == other || (rights(other, p.perms) & READ) != 0))
							send(other, atlas("msg.property_removed", tid, conf.id, c.id, fields));
					}
				}
				else
				{
					p.perms = new ArrayList<Map<String, Object>>((List<Map<String, Object>>) f.get("permission"));
					Map<String, Object> fields = map("prop_name", propName, "propmgr", owner.id, "permission", new ArrayList<Object>(p.perms));
					send(c, atlas(result, tid, conf.id, c.id, fields));
					toAll(conf, atlas("msg.property_permission_changed", tid, conf.id, c.id, fields), c);
				}
				return;
			}
			case "cmd.create_usergroup":
			{
				Group g = new Group(nextId("g"), str(f.get("ug_name")), str(f.get("ug_type")));
				if (f.get("permission") instanceof List)
					g.perms = new ArrayList<Map<String, Object>>((List<Map<String, Object>>) f.get("permission"));
				for (String csid : str(f.get("csids")).split(","))
				{
					if (conf.clients.containsKey(csid.trim()))
						g.members.add(csid.trim());
				}
				conf.groups.put(g.id, g);
				send(c, atlas(result, tid, conf.id, c.id, groupFields(g)));
				toAll(conf, atlas("msg.usergroup_created", tid, conf.id, c.id, groupFields(g)), c);
				return;
			}
			case "cmd.delete_usergroup":
			case "cmd.addto_usergroup":
			case "cmd.removefrom_usergroup":
			case "cmd.usergroup_permission_change":
			{
				Group g = conf.groups.get(str(f.get("ugid")));
				Client member = conf.clients.get(str(f.get("csid")));
				boolean needsMember = name.equals("cmd.addto_usergroup") || name.equals("cmd.removefrom_usergroup");
				if (g == null || (needsMember && member == null))
				{
					send(c, atlas(result, tid, conf.id, c.id, failure(ERR_UNKNOWN, "no group " + f.get("ugid") + " or client session " + f.get("csid"))));
					return;
				}
				int need = name.equals("cmd.delete_usergroup") ? REMOVE : name.equals("cmd.usergroup_permission_change") ? SETPERM : UPDATE;
				boolean self = member == c && "Chat".equals(g.type);
				if (!conf.isModerator(c) && (rights(c, g.perms) & need) == 0 && !self)
				{
					send(c, atlas(result, tid, conf.id, c.id, failure(ERR_DENIED, "not permitted: " + name + " " + g.name)));
					return;
				}
				if (name.equals("cmd.delete_usergroup"))
				{
					conf.groups.remove(g.id);
					send(c, atlas(result, tid, conf.id, c.id, map("ugid", g.id)));
					toAll(conf, atlas("msg.usergroup_deleted", tid, conf.id, c.id, map("ugid", g.id)), c);
				}
				else if (name.equals("cmd.usergroup_permission_change"))
				{
					g.perms = new ArrayList<Map<String, Object>>((List<Map<String, Object>>) f.get("permission"));
					send(c, atlas(result, tid, conf.id, c.id, map("ugid", g.id, "permission", new ArrayList<Object>(g.perms))));
					toAll(conf, atlas("msg.usergroup_permission_changed", tid, conf.id, c.id, map("ugid", g.id, "permission", new ArrayList<Object>(g.perms))), c);
				}
				else if (name.equals("cmd.addto_usergroup") ? g.members.add(member.id) : g.members.remove(member.id))
				{
					Map<String, Object> fields = map("ugid", g.id, "csid", member.id);
					send(c, atlas(result, tid, conf.id, c.id, fields));
					toAll(conf, atlas(name.equals("cmd.addto_usergroup") ? "msg.addedto_usergroup" : "msg.removedfrom_usergroup", tid, conf.id, c.id, fields), c);
				}
				else
				{
					send(c, atlas(result, tid, conf.id, c.id, map("ugid", g.id, "csid", member.id)));
				}
				return;
			}
			case "cmd.close_session":
				closeSession(conf, c, conf.isModerator(c), tid, null);
				return;
			default:
				send(c, atlas(result, tid, conf.id, c.id, failure(ERR_UNKNOWN, "unknown command " + name)));
		}
	}

	/** A moderator ends the meeting for everyone; the sender's answer goes to replies when it has already left. */
	void closeSession(Conference conf, Client c, boolean moderator, String tid, List<Object> replies)
	{
		String sid = c != null ? c.id : "-1";
		if (!moderator)
		{
			Map<String, Object> denied = atlas("result.close_session", tid, conf.id, sid, failure(ERR_DENIED, "only a moderator may close the session"));
			if (c != null)
				send(c, denied);
			else
				replies.add(denied);
			return;
		}
		Map<String, Object> reason = map("reason_id", 101, "reason_str", "CLOSE_REASON_SESSION_CLOSED_BY_MODERATOR");
		if (c != null)
			send(c, atlas("result.close_session", tid, conf.id, sid, reason));
		else
			replies.add(atlas("result.close_session", tid, conf.id, sid, reason));
		toAll(conf, atlas("msg.session_closed", tid, conf.id, sid, reason), c);
		for (Client other : conf.clients.values())
		{
			other.conf = null;
		}
		conf.clients.clear();
		m_conferences.remove(conf.id);
	}

	/**
	 * The bridge's reaction to a property a client set: a room's audio state mutes its participants, a music-on-hold
	 * mute request gives its result, a codec report means the client's VoIP audio is in the conference.
	 */
	void changed(Conference conf, Member owner, Prop p, String tid)
	{
		List<Map<String, Object>> server = serverPerms(conf, null);
		if (owner instanceof Group && p.name.equals("room.audio.state"))
		{
			for (String csid : new ArrayList<String>(((Group) owner).members))
			{
				Client member = conf.clients.get(csid);
				if (member != null && !conf.isModerator(member))
					setProp(conf, member, "client.audio.mute", "INT", num(p.value, 0) != 0 ? 1 : 0, server, tid, null);
			}
		}
		else if (owner instanceof Client && p.name.equals("client.mute.moh"))
		{
			setProp(conf, owner, "client.audio.mute.moh", "INT", num(p.value, 0), server, tid, null);
		}
		else if (owner instanceof Client && p.name.equals("client.audio.current_codec") && !str(p.value).isEmpty() && ((Client) owner).mux != null)
		{
			setProp(conf, owner, "client.audio.connection.type", "INT", 1, server, tid, null);
			setProp(conf, owner, "client.connection", "INT", 3, server, tid, null);
			setProp(conf, owner, "client.audio.ready", "INT", 1, server, tid, null);
		}
	}

	// ------------------------------------------------------------------ application messages

	/** Requests to the bridge are carried out; any other application message goes to its destination. */
	@SuppressWarnings("unchecked")
	void application(Client c, Map<String, Object> msg)
	{
		Object body = body(msg);
		String tid = tid(msg);
		boolean handled = false;
		if (body instanceof Map)
		{
			for (Map.Entry<String, Object> e : ((Map<String, Object>) body).entrySet())
			{
				Map<String, Object> a = e.getValue() instanceof Map ? (Map<String, Object>) e.getValue() : map("value", e.getValue());
				handled |= request(c, e.getKey(), a, tid, body);
				if (c.conf == null)
					return;
			}
		}
		if (handled)
			return;
		Conference conf = c.conf;
		String did = str(hdr(msg).get("did"));
		Group g = conf.groups.get(did);
		for (Client other : conf.clients.values())
		{
			if (other != c && (did.isEmpty() || did.equals(conf.id) || did.equals(other.id) || (g != null && g.members.contains(other.id))))
				send(other, message("p", tid, conf.id, c.id, did, body));
		}
	}

	/** Carries out one request of an application message; false when it is not one for the bridge. */
	boolean request(Client c, String name, Map<String, Object> a, String tid, Object body)
	{
		Conference conf = c.conf;
		boolean moderator = conf.isModerator(c);
		Client target = conf.clients.get(str(a.get("csid")));
		List<Map<String, Object>> server = serverPerms(conf, null);
		switch (name)
		{
			case "session.audio.callparticipant":
				dialOut(c, a, tid);
				return true;
			case "session.audio.paccode":
				c.pac1 = str(a.get("value"));
				return true;
			case "session.audio.paccode.secondary":
				c.pac2 = str(a.get("value"));
				return true;
			case "session.disconnect_clientsession":
				if (target != null && (target == c || moderator))
					disconnect(target, num(a.get("conn_type"), 3), tid, target == c);
				return true;
			case "session.audio.mute":
			{
				Group room = conf.groups.get(str(a.get("ugid")));
				if (moderator && room != null)
				{
					setProp(conf, room, "room.audio.state", "INT", num(a.get("value"), 1), server, tid, null);
					changed(conf, room, room.props.get("room.audio.state"), tid);
				}
				return true;
			}
			case "session.archive.start":
			case "session.archive.stop":
			{
				boolean start = name.endsWith("start");
				if (!moderator || num(value(conf, "permission.archive.audio.enabled"), 0) != 1)
				{
					setProp(conf, conf, "session.archive.event.audio", "PROPMAP", propmap("event_id", "INT", -1, "error_code", "INT", 1), server, tid, null);
					return true;
				}
				setProp(conf, conf, "session.archive.event.audio", "PROPMAP", propmap("event_id", "INT", start ? 0 : 1, "error_code", "INT", 0), server, tid, null);
				if (start)
					m_timer.schedule(() -> {
						synchronized (AtlasServer.this)
						{
							if (m_conferences.get(conf.id) == conf)
								setProp(conf, conf, "session.archive.event.audio", "PROPMAP", propmap("event_id", "INT", 2, "error_code", "INT", 0), server, tid, null);
						}
					}, DIAL_STEP_MS, TimeUnit.MILLISECONDS);
				return true;
			}
			case "client.to.comoderator":
				if (moderator && target != null && target.mux != null)
				{
					if (num(a.get("value"), 0) == 1)
						addMember(conf, conf.comoderator, target, tid);
					else
						removeMember(conf, conf.comoderator, target, tid);
				}
				return true;
			case "client.move.room":
			{
				Group from = conf.groups.get(str(a.get("from"))), to = conf.groups.get(str(a.get("to")));
				if (moderator && target != null && to != null)
				{
					if (from != null && from != to)
						removeMember(conf, from, target, tid);
					addMember(conf, to, target, tid);
				}
				return true;
			}
			case "room.chat.send":
			{
				String group = str(a.get("group"));
				Group room = conf.groups.get(group);
				Map<String, Object> chat = Collections.singletonMap("room.chat.message", (Object) map("group", group, "sender", c.id, "message", str(a.get("message"))));
				// a room's chat goes to its members; the waiting room's also to the moderators, who keep it
				for (Client member : conf.clients.values())
				{
					if (group.equals(conf.id) || (room != null && (room.members.contains(member.id) || room == conf.waiting && conf.isModerator(member))))
						send(member, message("p", tid, conf.id, c.id, group, chat));
				}
				return true;
			}
			case "session.request_client_answer":
			case "session.request_client_answer.result":
			{
				// requests to share (4) go to the moderators; anything else, and every answer, to its destination
				boolean toModerators = name.equals("session.request_client_answer") && num(a.get("reqid"), 0) == 4;
				Client dest = conf.clients.get(str(a.get("destid")));
				for (Client other : conf.clients.values())
				{
					if (other != c && (toModerators ? conf.isModerator(other) : other == dest))
						send(other, message("p", tid, conf.id, c.id, other.id, body));
				}
				Group room = conf.groups.get(str(a.get("ugid")));
				if (name.endsWith(".result") && num(a.get("answerid"), 0) == 1 && room != null && dest != null)
					addMember(conf, room, dest, tid);
				return true;
			}
			case "session.syncparticipant":
			{
				// the phone line (audio_csid) becomes the audio of the web client session (web_csid)
				Client web = conf.clients.get(str(a.get("web_csid"))), audio = conf.clients.get(str(a.get("audio_csid")));
				if (web != null && audio != null && web.mux != null && audio.mux == null && (moderator || web == c))
				{
					String number = str(value(audio, "client.audio.phonenumber"));
					leave(audio, tid, 201, "LEAVE_REASON_CLIENT_LEFT");
					setProp(conf, web, "client.audio.phonenumber", "STRING", number, server, tid, null);
					setProp(conf, web, "client.connection", "INT", 3, server, tid, null);
					setProp(conf, web, "client.audio.connection.status", "PROPMAP", propmap("status", "STRING", "joined"), server, tid, null);
				}
				return true;
			}
			case "session.unsyncparticipant":
				// the audio of a web client session becomes a phone participant of its own again
				if (target != null && target.mux != null && num(value(target, "client.connection"), 0) == 3 && (moderator || target == c))
				{
					String number = str(value(target, "client.audio.phonenumber"));
					setProp(conf, target, "client.connection", "INT", 1, server, tid, null);
					setProp(conf, target, "client.unsync.info", "STRING", str(value(target, "client.audio.current_codec")), server, tid, null);
					Client phone = newPhone(conf, number, number, tid);
					setProp(conf, phone, "client.connection", "INT", 2, server, tid, null);
					setProp(conf, phone, "client.audio.connection.status", "PROPMAP", propmap("status", "STRING", "joined"), server, tid, null);
				}
				return true;
			case "session.audio.play_participant_name":
			case "session.audio.callsupport":
				// only heard on the audio bridge
				return true;
			default:
				return false;
		}
	}

	/** Drops a client session's audio (conn_type 2, when it has both) or the whole client session. */
	void disconnect(Client target, int connType, String tid, boolean self)
	{
		Conference conf = target.conf;
		List<Map<String, Object>> server = serverPerms(conf, null);
		if (target.mux != null && connType == 2 && num(value(target, "client.connection"), 0) == 3)
		{
			setProp(conf, target, "client.audio.connection.status", "PROPMAP", propmap("status", "STRING", "disconnected"), server, tid, null);
			setProp(conf, target, "client.connection", "INT", 1, server, tid, null);
			return;
		}
		if (value(target, "client.audio.connection.status") != null)
			setProp(conf, target, "client.audio.connection.status", "PROPMAP", propmap("status", "STRING", "disconnected"), server, tid, null);
		int reasonId = self ? 201 : 204;
		String reason = self ? "LEAVE_REASON_CLIENT_LEFT" : "LEAVE_REASON_REMOVED_BY_MODERATOR";
		send(target, atlas("msg.session_leave", tid, conf.id, target.id, map("reason_id", reasonId, "reason_str", reason)));
		leave(target, tid, reasonId, reason);
	}

	/**
	 * The bridge calls a phone: for "call me" (dialme 1) the requester's own audio, otherwise a new phone participant.
	 * Its client.audio.connection.status goes dialing, ringing, then joined (or failed with the reason).
	 */
	void dialOut(Client c, Map<String, Object> a, String tid)
	{
		Conference conf = c.conf;
		StandInServer.Account acct = conf.account;
		boolean self = num(a.get("dialme"), 0) == 1;
		String number = str(a.get("phonenumber"));
		if (!self && !conf.isModerator(c))
			return;
		String digits = number.replaceAll("[\\s()+\\-.]", "");
		String fail = null;
		if (!acct.b("dialOut"))
			fail = "Account_Error";
		else if (!digits.matches("[0-9]+"))
			fail = "Invalid_Alpha";
		else if (digits.length() < 7 || digits.length() > 15)
			fail = "Invalid_Number";
		else if (self && acct.securityRequired() && !acct.s("securityCode").equals(str(a.get("sec_passcode"))))
			fail = "Auth_Error";
		else if (self && acct.i("billingPrompt") >= 1 && str(a.get("pac")).isEmpty())
			fail = "Account_Error";
		Client target = c;
		List<Map<String, Object>> server = serverPerms(conf, null);
		if (!self)
			target = newPhone(conf, str(a.get("displayname")).isEmpty() ? number : str(a.get("displayname")), number, tid);
		final Client callee = target;
		final String reason = fail;
		setProp(conf, callee, "client.audio.connection.status", "PROPMAP", propmap("status", "STRING", "dialing"), server, tid, null);
		m_timer.schedule(() -> {
			synchronized (AtlasServer.this)
			{
				if (callee.conf == conf)
					setProp(conf, callee, "client.audio.connection.status", "PROPMAP",
							reason == null ? propmap("status", "STRING", "ringing") : propmap("status", "STRING", "failed", "reason", "STRING", reason), server, tid, null);
				if (reason != null && callee.mux == null && callee.conf == conf)
					leave(callee, tid, 206, "LEAVE_REASON_CALL_FAILED");
			}
		}, DIAL_STEP_MS, TimeUnit.MILLISECONDS);
		if (reason != null)
			return;
		m_timer.schedule(() -> {
			synchronized (AtlasServer.this)
			{
				if (callee.conf != conf)
					return;
				setProp(conf, callee, "client.audio.phonenumber", "STRING", number, server, tid, null);
				setProp(conf, callee, "client.connection", "INT", callee.mux == null ? 2 : 3, server, tid, null);
				setProp(conf, callee, "client.audio.ready", "INT", 1, server, tid, null);
				setProp(conf, callee, "client.audio.connection.status", "PROPMAP", propmap("status", "STRING", "joined"), server, tid, null);
			}
		}, 2 * DIAL_STEP_MS, TimeUnit.MILLISECONDS);
	}

	/**
	 * A phone call from callerNumber reaches the bridge of a conference: the web client that asked for its audio to
	 * come from that number (client.audio.autosync) gets it. False when no such client is in the conference.
	 */
	synchronized boolean callIn(String webroom, String callerNumber)
	{
		Conference conf = m_conferences.get(webroom);
		for (Client c : conf == null ? new ArrayList<Client>() : conf.clients.values())
		{
			if (callerNumber.equals(str(value(c, "client.audio.autosync"))))
			{
				List<Map<String, Object>> server = serverPerms(conf, null);
				setProp(conf, c, "client.audio.phonenumber", "STRING", callerNumber, server, null, null);
				setProp(conf, c, "client.connection", "INT", 3, server, null, null);
				setProp(conf, c, "client.audio.ready", "INT", 1, server, null, null);
				setProp(conf, c, "client.audio.connection.status", "PROPMAP", propmap("status", "STRING", "joined"), server, null, null);
				return true;
			}
		}
		return false;
	}

	/** A phone participant of the bridge: in the main room, not yet connected. */
	Client newPhone(Conference conf, String name, String number, String tid)
	{
		List<Map<String, Object>> server = serverPerms(conf, null);
		Client phone = new Client(nextId("c"), conf, null, null);
		conf.clients.put(phone.id, phone);
		join(conf, phone, tid);
		setProp(conf, phone, "client.displayname", "STRING", name, server, tid, null);
		setProp(conf, phone, "client.audio.phonenumber", "STRING", number, server, tid, null);
		setProp(conf, phone, "client.audio.mute", "INT", 0, server, tid, null);
		addMember(conf, conf.main, phone, tid);
		return phone;
	}

	/** A web client session whose multiplexer has stopped polling for DROP_AFTER_MS has gone away. */
	void dropSilentClients()
	{
		synchronized (this)
		{
			long now = System.currentTimeMillis();
			for (Iterator<Mux> it = m_muxes.values().iterator(); it.hasNext();)
			{
				Mux m = it.next();
				boolean silent;
				synchronized (m)
				{
					silent = m.polling == 0 && now - m.lastSeen > DROP_AFTER_MS;
				}
				if (!silent)
					continue;
				if (!m.closed && m.client != null && m.client.conf != null && m.client.mux == m)
					leave(m.client, null, 207, "LEAVE_REASON_CONNECTION_LOST");
				m.close();
				it.remove();
			}
		}
	}
}
