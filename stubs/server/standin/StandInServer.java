/*
 * Stand-in for the two servers the app talks to and that can't be had here: the conferencing web API
 * (validation, join info, participant login, dial-in numbers, e-mail templates, account recovery, dial-out
 * country list, invite regexes, push registration, the marketing form) and the Atlas conference server
 * (AtlasServer), with the SIP registrar and bridge its VoIP credentials are for (/sip/ on the Atlas port). Loopback only;
 * accounts come from a small data file (accounts.json beside this file).
 *
 * Start: StandInServer [webPort [atlasPort [dataFile]]]   (defaults 8080, 80, stubs/server/standin/accounts.json)
 * The app reaches it with mm.environment=dockerbat and mm.docker.host=http://127.0.0.1:<webPort>/gcc/ (Atlas then on
 * port 80 of the host named by server.conf); push registration at <web>/push/, the marketing form at <web>/marketing/form.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.codehaus.jackson.map.ObjectMapper;

public class StandInServer implements HttpHandler
{
	static final ObjectMapper JSON = new ObjectMapper();
	static volatile boolean s_verbose = false;

	/** One conferencing account of the data file. */
	static final class Account
	{
		final Map<String, Object> m;

		Account(Map<String, Object> m)
		{
			this.m = m;
		}

		String s(String key)
		{
			Object o = m.get(key);
			return o == null ? "" : o.toString();
		}

		boolean b(String key)
		{
			return Boolean.TRUE.equals(m.get(key));
		}

		int i(String key)
		{
			Object o = m.get(key);
			return o == null ? 0 : Integer.parseInt(o.toString());
		}

		@SuppressWarnings("unchecked")
		List<Object> list(String key)
		{
			Object o = m.get(key);
			return o == null ? new ArrayList<Object>() : (List<Object>) o;
		}

		String code()
		{
			return s("conferenceCode");
		}

		String webroom()
		{
			return m.containsKey("webroom") ? s("webroom") : "room" + code();
		}

		String holder()
		{
			return (s("firstName") + " " + s("lastName")).trim();
		}

		/** The password of the conference's SIP account (user "mm" + code) that Atlas hands out for VoIP. */
		String sipPassword()
		{
			return Integer.toHexString((code() + webroom()).hashCode());
		}

		boolean dualPasscode()
		{
			return !s("participantCode").equals(code());
		}

		boolean securityRequired()
		{
			return s("securityCode").length() > 0;
		}
	}

	/** What an issued token lets its bearer do. */
	static final class Grant
	{
		final Account account;
		final boolean leader;
		final String kind; // auth, lobby or conference
		final String participantId;
		final long expires;

		Grant(Account account, boolean leader, String kind, String participantId, long expires)
		{
			this.account = account;
			this.leader = leader;
			this.kind = kind;
			this.participantId = participantId;
			this.expires = expires;
		}
	}

	static final int TOKEN_HOURS = 24;

	final List<Account> m_accounts = new ArrayList<Account>();
	final Map<String, Grant> m_tokens = Collections.synchronizedMap(new HashMap<String, Grant>());
	/** challenge handed out -> its login: each stands until it is answered, so two logins to one code at once both pass */
	final Map<String, String> m_challenges = Collections.synchronizedMap(new HashMap<String, String>());
	final List<Map<String, String>> m_marketingForms = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** push device token -> its record (appKey, userKey, deviceId, ...); tags per appKey|userKey */
	final Map<String, Map<String, String>> m_pushDevices = new LinkedHashMap<String, Map<String, String>>();
	final Map<String, Set<String>> m_pushTags = new HashMap<String, Set<String>>();
	String m_pushAuth;
	final SecureRandom m_random = new SecureRandom();
	int m_participantCounter = 0;

	final AtlasServer m_atlas;
	final List<HttpServer> m_servers = new ArrayList<HttpServer>();
	final ExecutorService m_executor;
	int m_webPort;
	int m_atlasPort;

	public static void main(String[] args) throws Exception
	{
		int webPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		int atlasPort = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		String dataFile = args.length > 2 ? args[2] : "stubs/server/standin/accounts.json";
		s_verbose = true;
		StandInServer server = start(webPort, atlasPort, dataFile);
		System.out.println("stand-in server: web API http://127.0.0.1:" + server.webPort() + "/gcc/  Atlas http://127.0.0.1:"
				+ server.atlasPort() + "/atlas/pleiades/  accounts from " + dataFile);
		Thread.currentThread().join();
	}

	/** Starts both servers on loopback (port 0 picks a free port) and returns the running instance. */
	public static StandInServer start(int webPort, int atlasPort, String dataFile) throws IOException
	{
		StandInServer server = new StandInServer(dataFile != null ? dataFile : "stubs/server/standin/accounts.json");
		server.listen(webPort, atlasPort);
		return server;
	}

	@SuppressWarnings("unchecked")
	StandInServer(String dataFile) throws IOException
	{
		Map<String, Object> data = JSON.readValue(new File(dataFile), Map.class);
		for (Object o : (List<Object>) data.get("accounts"))
		{
			m_accounts.add(new Account((Map<String, Object>) o));
		}
		m_pushAuth = "Basic " + Base64.getEncoder().encodeToString((data.get("pushApiUser") + ":" + data.get("pushApiPass")).getBytes(StandardCharsets.UTF_8));
		m_executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-http");
			t.setDaemon(true);
			return t;
		});
		m_atlas = new AtlasServer(this);
	}

	private void listen(int webPort, int atlasPort) throws IOException
	{
		InetAddress loopback = InetAddress.getLoopbackAddress();
		HttpServer web = HttpServer.create(new InetSocketAddress(loopback, webPort), 50);
		web.createContext("/", this);
		m_servers.add(web);
		m_webPort = web.getAddress().getPort();
		HttpServer atlas = web;
		if (atlasPort != webPort || atlasPort == 0)
		{
			atlas = HttpServer.create(new InetSocketAddress(loopback, atlasPort), 50);
			m_servers.add(atlas);
		}
		atlas.createContext("/atlas/", m_atlas);
		atlas.createContext("/sip/", this);
		m_atlasPort = atlas.getAddress().getPort();
		for (HttpServer s : m_servers)
		{
			s.setExecutor(m_executor);
			s.start();
		}
	}

	public void stop()
	{
		m_atlas.shutdown();
		for (HttpServer s : m_servers)
		{
			s.stop(0);
		}
		m_executor.shutdownNow();
	}

	public int webPort()
	{
		return m_webPort;
	}

	public int atlasPort()
	{
		return m_atlasPort;
	}

	/** The marketing forms received, each as its form fields. */
	public List<Map<String, String>> marketingForms()
	{
		synchronized (m_marketingForms)
		{
			return new ArrayList<Map<String, String>>(m_marketingForms);
		}
	}

	/** Registered push devices: device token -> its tags, comma separated. */
	public synchronized Map<String, String> pushRegistrations()
	{
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Map<String, String>> e : m_pushDevices.entrySet())
		{
			Map<String, String> d = e.getValue();
			result.put(e.getKey(), join(m_pushTags.get(d.get("appKey") + "|" + d.get("userKey"))));
		}
		return result;
	}

	/** The participants now in the conference of a conference code: display name, else phone number, else id. */
	public List<String> participants(String conferenceCode)
	{
		Account a = byConferenceCode(conferenceCode);
		if (a == null)
		{
			a = byParticipantCode(conferenceCode);
		}
		return a == null ? new ArrayList<String>() : m_atlas.participants(a.webroom());
	}

	/**
	 * The phone network: callerNumber dials a dial-in string ("number,,,code#*pin#,,,..."). The bridge takes the first
	 * code as the conference's (leader or participant code) and, after "*", the leader PIN; true when the call is
	 * answered into that conference.
	 */
	public boolean callIn(String dialString, String callerNumber)
	{
		String[] codes = dialString.substring(dialString.indexOf(',') + 1).replaceAll("[^0-9*#]", " ").trim().split("[ #]+");
		Account a = byConferenceCode(codes[0]);
		if (a == null)
		{
			a = byParticipantCode(codes[0]);
		}
		if (a == null || (codes.length > 1 && codes[1].startsWith("*") && !codes[1].substring(1).equals(a.s("leaderPin"))))
		{
			return false;
		}
		return m_atlas.callIn(a.webroom(), callerNumber);
	}

	static void log(String text)
	{
		if (s_verbose)
		{
			System.out.println("[standin] " + text);
		}
	}

	Account byConferenceCode(String code)
	{
		for (Account a : m_accounts)
		{
			if (a.code().equals(code))
				return a;
		}
		return null;
	}

	Account byParticipantCode(String code)
	{
		for (Account a : m_accounts)
		{
			if (a.s("participantCode").equals(code))
				return a;
		}
		return null;
	}

	String newToken(String prefix)
	{
		byte[] b = new byte[12];
		m_random.nextBytes(b);
		StringBuilder sb = new StringBuilder(prefix);
		for (byte x : b)
		{
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	String issue(String prefix, Account a, boolean leader, String kind, String participantId)
	{
		String token = newToken(prefix);
		m_tokens.put(token, new Grant(a, leader, kind, participantId, System.currentTimeMillis() + TOKEN_HOURS * 3600000L));
		return token;
	}

	Grant grant(String token, String... kinds)
	{
		Grant g = token == null ? null : m_tokens.get(token);
		if (g == null || g.expires < System.currentTimeMillis())
			return null;
		for (String k : kinds)
		{
			if (k.equals(g.kind))
				return g;
		}
		return null;
	}

	/** ValidationManager.pinHasher: Base64(HmacMD5(key = upper-case MD5 hex of the PIN, data = challenge + "," + login)). */
	static String pinHash(String challenge, String login, String pin)
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(pin.getBytes(StandardCharsets.UTF_8)))
			{
				hex.append(String.format("%02x", x));
			}
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(hex.toString().toUpperCase().getBytes(StandardCharsets.UTF_8), "HmacMD5"));
			return Base64.getEncoder().encodeToString(mac.doFinal((challenge + "," + login).getBytes(StandardCharsets.UTF_8)));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ HTTP plumbing

	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		try
		{
			// the push and marketing-form addresses are resource values, with or without the /gcc/ base
			String path = ex.getRequestURI().getPath();
			path = path.startsWith("/gcc/") ? path.substring("/gcc/".length()) : path.substring(1);
			Map<String, String> p = params(ex);
			log("web " + path + " " + p.keySet());
			switch (path)
			{
				case "ext_api/gmcauthenticateuser.do":
					authenticate(ex, p);
					break;
				case "getJoinInfoAsJSONAPI.do":
					joinInfo(ex, p);
					break;
				case "partLoginAsJSON.do":
					participantLogin(ex, p);
					break;
				case "ccapi/getPhoneNumbers.do":
					phoneNumbers(ex, p);
					break;
				case "ext_api/getemailtemplate.do":
					emailTemplate(ex, p);
					break;
				case "icmm/recoverAccounts.do":
					recoverAccounts(ex, p);
					break;
				case "ext_api/getDialoutCountryList.do":
					countryList(ex, p);
					break;
				case "ext_api/getRegex.do":
					regex(ex);
					break;
				case "marketing/form":
					marketingForm(ex, p);
					break;
				case "sip/register":
				case "sip/invite":
					sip(ex, path, p);
					break;
				default:
					if (path.startsWith("push/"))
						push(ex, path.substring("push/".length()), p);
					else
						reply(ex, 404, "text/plain", "not found: " + path);
			}
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			reply(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	/** Form fields of the body and the query; "+" of the raw query stays as written (Base64 text). */
	static Map<String, String> params(HttpExchange ex) throws IOException
	{
		Map<String, String> p = new LinkedHashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null)
		{
			decodeInto(p, query.replace("+", "%2B"));
		}
		decodeInto(p, new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
		return p;
	}

	static void decodeInto(Map<String, String> p, String form)
	{
		for (String pair : form.split("&"))
		{
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
		{
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	static void reply(HttpExchange ex, int status, String contentType, String body) throws IOException
	{
		reply(ex, status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	static void reply(HttpExchange ex, int status, String contentType, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
		{
			OutputStream out = ex.getResponseBody();
			out.write(body);
		}
		ex.close();
	}

	static void replyJson(HttpExchange ex, Object value) throws IOException
	{
		reply(ex, 200, "application/json; charset=UTF-8", JSON.writeValueAsString(value));
	}

	/** XML of one level: element name, text, element name, text ... (empty values left out). */
	static String xml(String... pairs)
	{
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
		for (int i = 0; i < pairs.length; i += 2)
		{
			if (pairs[i + 1] != null && pairs[i + 1].length() > 0)
				sb.append('<').append(pairs[i]).append('>').append(escape(pairs[i + 1])).append("</").append(pairs[i]).append('>');
		}
		return sb.append("</response>").toString();
	}

	static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String join(Set<String> tags)
	{
		StringBuilder sb = new StringBuilder();
		if (tags != null)
		{
			for (String t : tags)
			{
				sb.append(t).append(',');
			}
		}
		return sb.toString();
	}

	/** The host the request came to, without port: Atlas runs on the same host. */
	static String host(HttpExchange ex)
	{
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null)
			return ex.getLocalAddress().getAddress().getHostAddress();
		int colon = host.lastIndexOf(':');
		return colon > 0 && host.indexOf(']') < colon ? host.substring(0, colon) : host;
	}

	static String baseUrl(HttpExchange ex)
	{
		String host = ex.getRequestHeaders().getFirst("Host");
		return "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort()) + "/gcc/";
	}

	// ------------------------------------------------------------------ web API

	/** First call (no strPassword) hands out a challenge; the second checks the PIN hash against it. */
	void authenticate(HttpExchange ex, Map<String, String> p) throws IOException
	{
		String login = p.get("strLogin");
		if (login == null || login.isEmpty())
		{
			reply(ex, 200, "text/xml; charset=UTF-8", xml("SCODE", "-130", "AceErrorMessage", "strLogin missing"));
			return;
		}
		String password = p.get("strPassword");
		if (password == null)
		{
			String challenge = newToken("");
			m_challenges.put(challenge, login);
			reply(ex, 200, "text/xml; charset=UTF-8", xml("ServerChallenge", challenge));
			return;
		}
		Account a = byConferenceCode(login);
		String challenge = null;
		synchronized (m_challenges)
		{
			for (Map.Entry<String, String> e : m_challenges.entrySet())
			{
				if (a != null && login.equals(e.getValue()) && pinHash(e.getKey(), login, a.s("leaderPin")).equals(password.trim()))
					challenge = e.getKey();
			}
			m_challenges.remove(challenge);
		}
		if (challenge == null)
		{
			reply(ex, 200, "text/xml; charset=UTF-8", xml("SCODE", "-115", "AceErrorMessage", "The conference code or leader PIN is not valid"));
			return;
		}
		String authToken = issue("at", a, true, "auth", null);
		reply(ex, 200, "text/xml; charset=UTF-8",
				xml("AUTHTOKEN", authToken, "webroomcode", a.webroom(), "ownerId", a.s("ownerId"), "token.conference.expiry.hh", String.valueOf(TOKEN_HOURS)));
	}

	/** Join info of a room: for the leader (authToken) or for a participant (user.userName). */
	void joinInfo(HttpExchange ex, Map<String, String> p) throws IOException
	{
		String room = p.get("room");
		Account a;
		boolean leader;
		String participantId;
		if (p.containsKey("authToken"))
		{
			Grant g = grant(p.get("authToken"), "auth", "lobby");
			if (g == null || !g.leader)
			{
				replyJson(ex, Collections.singletonMap("error", "authToken is not valid"));
				return;
			}
			a = g.account;
			leader = true;
			participantId = "p" + a.s("ownerId");
		}
		else
		{
			String code = p.get("user.userName");
			a = code == null ? null : byParticipantCode(code);
			if (a == null && code != null && (a = byConferenceCode(code)) != null && a.dualPasscode())
				a = null;
			if (a == null)
			{
				replyJson(ex, Collections.singletonMap("error", "conference code not found"));
				return;
			}
			leader = false;
			synchronized (this)
			{
				participantId = "p" + a.s("ownerId") + "-" + (++m_participantCounter);
			}
		}
		if (!a.webroom().equals(room))
		{
			replyJson(ex, Collections.singletonMap("error", "room " + room + " is not this conference's"));
			return;
		}
		String who = leader ? "moderator" : "participant";
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("owner_id", a.s("ownerId"));
		r.put("server.conf", host(ex));
		r.put("webroom", a.webroom());
		r.put("token.conference", issue("tc-" + a.webroom() + "-", a, leader, "conference", participantId));
		r.put("server.athena", host(ex));
		r.put("token.athena", issue("ta", a, leader, "athena", participantId));
		r.put("participant.id", participantId);
		r.put("participant.synccode", participantId.replaceAll("[^0-9]", ""));
		r.put("moderator.audioconferencecode", leader ? a.code() : a.s("participantCode"));
		r.put("moderator.firstname", a.s("firstName"));
		r.put("moderator.lastname", a.s("lastName"));
		r.put("client.permission", leader ? "elevated" : "basic");
		if (leader)
			r.put("token.lobby", issue("tl", a, true, "lobby", participantId));
		r.put("conference.invitation.url", baseUrl(ex) + "join/");
		r.put("conference.shortinvitation.url", "");
		r.put("audio.selfdialout." + who + ".enabled", a.b("dialOut") ? "1" : "0");
		r.put("audio.account.voip.enabled", a.b("voip") ? "1" : "0");
		r.put("audio.bridge.push.enabled", a.b("push") ? "1" : "0");
		r.put("moderator.dual.passcode.enabled", a.dualPasscode() ? "1" : "0");
		r.put("audio.security.enabled", a.securityRequired() ? "1" : "0");
		r.put("moderator.phone.pac.enabled", a.i("billingPrompt") >= 1 ? "1" : "0");
		r.put("moderator.phone.pac.secondary.enabled", a.i("billingPrompt") >= 2 ? "1" : "0");
		r.put("moderator.icmm.pinprotected.enabled", a.b("pinProtected") ? "1" : "0");
		r.put("audio.icmm.wifionly.voip.enabled", a.b("wifiOnlyVoip") ? "1" : "0");
		r.put("background_icmm_color", a.s("brandColor"));
		r.put("icmm.defaultlogo.enabled", "1");
		r.put("brand.lastmodified", "0");
		r.put("icmm.dialin.removepause.enabled", "0");
		r.put("disclaimer." + who + ".enabled", "0");
		r.put("moderator.main.room", "1");
		replyJson(ex, r);
	}

	/** Participant login by code: the web room of the conference, or an ACE error text. */
	void participantLogin(HttpExchange ex, Map<String, String> p) throws IOException
	{
		String code = p.get("user.userName");
		Account a = code == null ? null : byParticipantCode(code);
		if (a == null && code != null && (a = byConferenceCode(code)) != null && a.dualPasscode())
			a = null;
		replyJson(ex, Collections.singletonList(a != null ? a.webroom() : "8667:The conference code " + code + " was not found"));
	}

	/** The dial-in numbers of a conference code, of the requested types only. */
	void phoneNumbers(HttpExchange ex, Map<String, String> p) throws IOException
	{
		String code = p.get("conferenceCode");
		Account a = code == null ? null : byConferenceCode(code);
		if (a == null && code != null)
			a = byParticipantCode(code);
		if (a == null)
		{
			Map<String, String> error = new LinkedHashMap<String, String>();
			error.put("errorCode", "-100");
			error.put("errorMessage", "Conference code " + code + " not found");
			replyJson(ex, Collections.singletonList(error));
			return;
		}
		Set<String> types = new LinkedHashSet<String>();
		for (String t : p.getOrDefault("types", "").split(","))
		{
			types.add(t.trim());
		}
		List<Object> numbers = new ArrayList<Object>();
		for (Object o : a.list("dialIn"))
		{
			Object type = ((Map<?, ?>) o).get("type");
			if (types.contains(String.valueOf(type)))
				numbers.add(o);
		}
		replyJson(ex, numbers);
	}

	/**
	 * The invitation template. format=xml (EmailTemplateManager): the text with this server's tokens filled in, or an
	 * empty body when the client's copy (strTS) is current. With a Base64 "json" request (MeetingEmailTemplateManager):
	 * template, tokens and sections for the client to fill in.
	 */
	void emailTemplate(HttpExchange ex, Map<String, String> p) throws IOException
	{
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		if (p.containsKey("json"))
		{
			Map<?, ?> request = JSON.readValue(Base64.getMimeDecoder().decode(p.get("json").replace(' ', '+')), Map.class);
			Grant g = grant(p.get("authToken"), "lobby", "auth");
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			if (g == null || !g.leader || !g.account.webroom().equals(request.get("room")))
			{
				r.put("scode", "-115");
				r.put("errmsg", "authToken is not valid for this room");
				replyJson(ex, r);
				return;
			}
			Account a = g.account;
			String lang = "EN";
			List<?> wanted = (List<?>) request.get("templates");
			if (wanted != null && !wanted.isEmpty() && ((Map<?, ?>) wanted.get(0)).get("lang") != null)
				lang = ((Map<?, ?>) wanted.get(0)).get("lang").toString();
			List<Object> tokens = new ArrayList<Object>();
			for (Map.Entry<String, String> t : templateTokens(a, baseUrl(ex)).entrySet())
			{
				Map<String, String> token = new LinkedHashMap<String, String>();
				token.put("lang", lang);
				token.put("name", t.getKey());
				token.put("value", b64(t.getValue()));
				tokens.add(token);
			}
			Map<String, Object> section = new LinkedHashMap<String, Object>();
			section.put("start", "%MM_START_SEC");
			section.put("end", "%MM_END_SEC");
			section.put("state", a.securityRequired() ? 0 : 1);
			Map<String, String> template = new LinkedHashMap<String, String>();
			template.put("lang", lang);
			template.put("template", b64(a.s("emailTemplate")));
			r.put("scode", "0");
			r.put("errmsg", "");
			r.put("encoding", "base64");
			r.put("lastmodified", a.s("emailTemplateModified"));
			r.put("templates", Collections.singletonList(template));
			r.put("tokens", tokens);
			r.put("sections", Collections.singletonList(section));
			replyJson(ex, r);
			return;
		}
		Grant g = grant(p.get("authtoken"), "lobby", "auth");
		if (g == null || !g.leader || !g.account.code().equals(p.get("strLogin")))
		{
			reply(ex, 200, "text/xml; charset=UTF-8", xml("SCODE", "-115", "AceErrorMessage", "authtoken is not valid for " + p.get("strLogin")));
			return;
		}
		Account a = g.account;
		String ts = p.getOrDefault("strTS", "-1");
		try
		{
			if (!"-1".equals(ts) && !utc.parse(ts).before(utc.parse(a.s("emailTemplateModified"))))
			{
				reply(ex, 200, "text/xml; charset=UTF-8", new byte[0]);
				return;
			}
		}
		catch (java.text.ParseException e)
		{
			// an unreadable time counts as no stored copy
		}
		String text = a.s("emailTemplate");
		String start = "%MM_START_SEC", end = "%MM_END_SEC";
		int s = text.indexOf(start), e = text.indexOf(end);
		if (s >= 0 && e > s)
			text = a.securityRequired() ? text.replace(start, "").replace(end, "") : text.substring(0, s) + text.substring(e + end.length());
		for (Map.Entry<String, String> t : templateTokens(a, baseUrl(ex)).entrySet())
		{
			text = text.replace(t.getKey(), t.getValue());
		}
		reply(ex, 200, "text/xml; charset=UTF-8", xml("invitationtext", text, "ts", a.s("emailTemplateModified")));
	}

	static Map<String, String> templateTokens(Account a, String baseUrl)
	{
		Map<String, String> t = new LinkedHashMap<String, String>();
		t.put("%PC", a.s("participantCode"));
		t.put("%HN", a.holder());
		t.put("%URL", baseUrl + "join/" + a.webroom());
		return t;
	}

	static String b64(String s)
	{
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/** How many accounts an e-mail address holds (the details themselves would go out by e-mail). */
	void recoverAccounts(HttpExchange ex, Map<String, String> p) throws IOException
	{
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		if (!"emailAddress".equals(p.get("searchBy")))
		{
			r.put("SCODE", -1);
			r.put("FOUND", 0);
		}
		else
		{
			int found = 0;
			for (Account a : m_accounts)
			{
				if (a.s("email").equalsIgnoreCase(p.getOrDefault("searchFor", "").trim()))
					found++;
			}
			r.put("SCODE", 0);
			r.put("FOUND", found);
		}
		replyJson(ex, Collections.singletonList(r));
	}

	/** The countries a conference may dial out to, for a token of that conference. */
	void countryList(HttpExchange ex, Map<String, String> p) throws IOException
	{
		Grant g = grant(p.get("authToken"), "lobby", "auth", "conference");
		String code = p.get("conferenceCode");
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		if (g == null || !(g.account.code().equals(code) || g.account.s("participantCode").equals(code)))
		{
			r.put("retCode", "-115");
			r.put("payload", new ArrayList<Object>());
		}
		else
		{
			r.put("retCode", "0");
			r.put("payload", g.account.list("dialOutCountries"));
		}
		replyJson(ex, r);
	}

	/**
	 * The SIP side of the VoIP credentials Atlas hands out, answered with the SIP status: a REGISTER of a conference's
	 * SIP user with its password 200, with another password 401, of an unknown user 404; an INVITE to a conference with
	 * VoIP 200, to any other 404.
	 */
	void sip(HttpExchange ex, String path, Map<String, String> p) throws IOException
	{
		// Real SIP carries REGISTER and INVITE as SIP messages, not HTTP form posts. A real
		// registrar first answers 401 with a digest challenge, and the client's retry carries a
		// digest response rather than the password itself. Here each request is judged at once on
		// a plain "password" form field, with no challenge round. Only a final status comes back,
		// with no headers, provisional responses or session description.
		String user = path.equals("sip/register") ? p.get("user") : "mm" + p.get("conference");
		Account a = user != null && user.startsWith("mm") ? byConferenceCode(user.substring(2)) : null;
		int status = a == null || !a.b("voip") ? 404 : path.equals("sip/invite") || a.sipPassword().equals(p.get("password")) ? 200 : 401;
		log("sip " + path + " " + user + " -> " + status);
		reply(ex, status, "text/plain", "");
	}

	/** Patterns that find this server's join links and conference codes in invitation texts. */
	void regex(HttpExchange ex) throws IOException
	{
		String url = "(" + java.util.regex.Pattern.quote(baseUrl(ex) + "join/") + "[A-Za-z0-9]+)";
		String code = "(?:participant code|conference code|code)\\D{0,3}([0-9]{6,12})";
		Map<String, Object> regexes = new LinkedHashMap<String, Object>();
		regexes.put("um_url_and_conf_code_regex", regexList(code + "[\\s\\S]*?" + url, "conf_code", "1", "um_url", "2"));
		regexes.put("um_url_regex", regexList(url, "um_url", "1"));
		regexes.put("conf_code_regex", regexList(code, "conf_code", "1"));
		replyJson(ex, Collections.singletonMap("android", Collections.singletonMap("regexes", regexes)));
	}

	static Map<String, Object> regexList(String regex, String... groups)
	{
		Map<String, String> tokens = new LinkedHashMap<String, String>();
		for (int i = 0; i < groups.length; i += 2)
		{
			tokens.put(groups[i], groups[i + 1]);
		}
		Map<String, Object> entry = new LinkedHashMap<String, Object>();
		entry.put("tokens", tokens);
		entry.put("regex", regex);
		return Collections.singletonMap("regex_list", (Object) Collections.singletonList(entry));
	}

	/** The marketing report form: recorded, answered with the ELQSTATUS cookie. */
	void marketingForm(HttpExchange ex, Map<String, String> p) throws IOException
	{
		boolean ok = p.get("elqFormName") != null && p.get("elqSiteId") != null;
		if (ok)
			m_marketingForms.add(p);
		ex.getResponseHeaders().add("Set-Cookie", "ELQSTATUS=" + (ok ? "OK" : "ERROR") + "; Path=/");
		reply(ex, ok ? 200 : 400, "text/html; charset=UTF-8", ok ? "<html><body>Thank you</body></html>" : "<html><body>form missing</body></html>");
	}

	/** Push registration: devices by token, tags by app key and user key. */
	void push(HttpExchange ex, String op, Map<String, String> p) throws IOException
	{
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		if (!m_pushAuth.equals(ex.getRequestHeaders().getFirst("Authorization")))
		{
			r.put("success", "false");
			r.put("error", "not authorized");
			reply(ex, 401, "application/json; charset=UTF-8", JSON.writeValueAsString(r));
			return;
		}
		String user = p.get("appKey") + "|" + p.get("userKey");
		synchronized (this)
		{
			Set<String> tags = m_pushTags.get(user);
			if (tags == null)
				m_pushTags.put(user, tags = new LinkedHashSet<String>());
			String token = p.get("token");
			switch (op)
			{
				case "device/register":
					if (token == null || token.isEmpty())
					{
						r.put("success", "false");
						r.put("error", "token missing");
						break;
					}
					Map<String, String> device = new LinkedHashMap<String, String>(p);
					device.remove("tags");
					m_pushDevices.put(token, device);
					for (String t : p.getOrDefault("tags", "").split(","))
					{
						if (!t.trim().isEmpty())
							tags.add(t.trim());
					}
					r.put("success", "true");
					break;
				case "device/deregister":
					r.put("success", m_pushDevices.remove(token) != null ? "true" : "false");
					break;
				case "user/addtag":
					tags.add(p.get("tag"));
					r.put("success", "true");
					break;
				case "user/deltag":
					tags.remove(p.get("tag"));
					r.put("success", "true");
					break;
				case "user/get":
					break;
				default:
					reply(ex, 404, "text/plain", "not found: push/" + op);
					return;
			}
			r.put("tags", join(tags));
		}
		replyJson(ex, r);
	}
}
