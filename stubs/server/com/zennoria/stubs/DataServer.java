// Stand-in for the app's data server: every answer is computed from soccer-data.json and the request.
package com.zennoria.stubs;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class DataServer {
	private static final DateTimeFormatter DF = DateTimeFormatter.ofPattern("dd-MM-yyyy");
	private static final String POS = "GK,DC,MC,FW", POS_NAME = "Goalkeeper,Defender,Midfielder,Forward", PLACE = "GK,D,M,FW";
	private static final String ST = "possession_percentage,total_scoring_att,ontarget_scoring_att,won_corners,total_offside,total_tackle,total_pass";
	private static final String[][] SUMARIO = {{"g", "goals", "possession_percentage", "yellow", "red"},
			{"a", "total_scoring_att", "ontarget_scoring_att", "won_corners", "total_offside"}, {"d", "total_tackle"}, {"p", "total_pass"}};
	// per-match player numbers derived from the player's G/A/P/D profile: key, letter, amount per 90 minutes
	private static final String[] DER = {"aerial D.5", "touches P6", "was_fouled A.3", "dispossessed A.25", "turnover G.25", "offsides G.2",
			"dribbles A.5", "tackles D.5", "interceptions D.35", "clearances D.5", "shots_blocked D.2", "offside_won D.15", "fouls D.25",
			"pass P5", "crosses A.5", "long_balls P.5", "through_balls A.25"};

	private final ServerSocket socket;
	private final JSONObject data;
	private final Map<Integer, JSONObject> teams = new HashMap<>(), players = new HashMap<>(), matches = new HashMap<>(),
			seasons = new HashMap<>(), comps = new HashMap<>();
	private final Map<Integer, List<JSONObject>> squads = new HashMap<>();
	private final List<JSONObject> all = new ArrayList<>();
	private final List<Integer> current = new ArrayList<>();
	private final Map<String, JSONArray> chats = new HashMap<>();
	private final Map<String, String> nicks = new HashMap<>(), tokens = new HashMap<>();
	private MqttClient mqtt;
	// for tests: the requests received, and answers to give once (by s= value) instead of the computed one
	public final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());
	public final Map<String, String> once = new java.util.concurrent.ConcurrentHashMap<>();

	private DataServer(int port) throws Exception {
		data = new JSONObject(new String(DataServer.class.getResourceAsStream("/soccer-data.json").readAllBytes(), StandardCharsets.UTF_8));
		for (JSONObject t : list(data.getJSONArray("teams"))) teams.put(t.getInt("id"), t);
		for (JSONObject p : list(data.getJSONArray("players"))) {
			players.put(p.getInt("id"), p);
			squads.computeIfAbsent(p.getInt("id") / 1000, k -> new ArrayList<>()).add(p);
		}
		for (JSONObject c : list(data.getJSONArray("competitions"))) {
			JSONObject s = null;
			for (JSONObject x : list(c.getJSONArray("seasons"))) {
				seasons.put((s = x).getInt("id"), x);
				comps.put(x.getInt("id"), c);
			}
			current.add(s.getInt("id"));
		}
		for (JSONObject m : list(data.getJSONArray("matches"))) matches.put(m.getInt("id"), m);
		all.addAll(matches.values());
		all.sort(Comparator.comparingInt((JSONObject m) -> m.optInt("d")).thenComparing(m -> m.optString("h")).thenComparingInt(m -> m.optInt("id")));
		int i = 0;
		for (JSONObject c : list(data.getJSONArray("chat"))) {
			nicks.put(c.getString("n"), "dev-" + c.getString("n"));
			addChat(o("id", "c" + i++, "tipo", "mensaje", "canal", c.getString("ch"), "nick", c.getString("n"), "device_id", "dev-" + c.getString("n"),
					"texto", c.getString("t"), "tiempo", Instant.now().getEpochSecond() - c.getInt("ago"), "extra", o("app", "3.17", "lang", c.getString("l"))));
		}
		socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		daemon(() -> {
			while (!socket.isClosed()) try {
				Socket s = socket.accept();
				daemon(() -> serve(s));
			} catch (Exception e) {
			}
		});
	}

	public static DataServer start(int port) {
		try {
			return new DataServer(port);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String host() {
		return "http://127.0.0.1:" + socket.getLocalPort();
	}

	public String baseUrl() {
		return host() + "/soccer";
	}

	public void stop() {
		try {
			socket.close();
			if (mqtt != null) {
				mqtt.disconnectForcibly(1000);
				mqtt.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void listenTo(String mqttUrl) {
		for (int i = 0;; i++) {
			try {
				MqttConnectOptions o = new MqttConnectOptions();
				o.setAutomaticReconnect(true);
				o.setCleanSession(false);
				o.setConnectionTimeout(60);
				mqtt = new MqttClient(mqttUrl, "data-server", new MemoryPersistence());
				mqtt.connect(o);
				mqtt.subscribe("server", 1, (topic, msg) -> addChat(new JSONObject(new String(msg.getPayload(), StandardCharsets.UTF_8))));
				return;
			} catch (Exception e) {
				// a loaded machine may drop the first connection: try again
				if (i == 2)
					throw new RuntimeException(e);
			}
		}
	}

	/** The old token the app sent with a new one (s=fcm), or null when that token never came. */
	public synchronized String oldToken(String token) {
		return tokens.get(token);
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket s) {
		try (s) {
			BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			String line = r.readLine();
			for (String h = line; h != null && !h.isEmpty(); h = r.readLine());
			String target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
			String status = "200 OK", type = "application/json; charset=utf-8";
			byte[] body;
			try {
				Object a = answer(target);
				if (a instanceof byte[]) type = "image/png";
				else if (a instanceof String) type = target.contains("/video/") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
				body = a == null ? null : a instanceof byte[] ? (byte[]) a : a.toString().getBytes(StandardCharsets.UTF_8);
				if (body == null) status = "404 Not Found";
			} catch (Exception e) {
				e.printStackTrace();
				status = "500 Internal Server Error";
				body = null;
			}
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + (body == null ? 0 : body.length)
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			if (body != null) out.write(body);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized Object answer(String target) throws Exception {
		int qm = target.indexOf('?');
		String path = qm < 0 ? target : target.substring(0, qm);
		Map<String, String> q = new HashMap<>();
		if (qm >= 0) for (String kv : target.substring(qm + 1).split("&")) {
			int e = kv.indexOf('=');
			String k = e < 0 ? kv : kv.substring(0, e), v = e < 0 ? "" : kv.substring(e + 1);
			try {
				v = URLDecoder.decode(v, "UTF-8");
			} catch (Exception x) {
			}
			if (!v.isEmpty() || !q.containsKey(k)) q.put(k, v);
		}
		// No translation happens in this stub, unlike a translation endpoint, which returns text
		// in the target language. The reply echoes the text with the target code in brackets, so
		// tl=fr and tx=Hello give "[fr] Hello".
		if (path.endsWith("/translate.php"))
			return o("id", q.get("id"), "translation", o("code", 200, "message", "", "text", new JSONArray().put("[" + q.get("tl") + "] " + q.get("tx"))));
		// Here a shield is a generated picture (see png) rather than the team's crest. Unknown
		// team ids, and ids listed in the data's nst array, get a 404.
		if (path.contains("/shields/")) {
			int t = num(path.substring(path.lastIndexOf('/') + 1, path.indexOf('.', path.lastIndexOf('/'))));
			return teams.containsKey(t) && !data.getJSONArray("nst").toString().matches(".*\\b" + t + "\\b.*") ? png(path) : null;
		}
		if (path.contains("/img/")) return png(path);
		// A video link leads to a small HTML page that names the requested clip, not to a video.
		if (path.contains("/video/")) return "<html><body>Video " + path.substring(path.lastIndexOf('/') + 1) + "</body></html>";
		// Any other path that does not end in .php gets a 404 here. This includes the news and
		// site links that newsList and covers hand out, which in the app point at real content.
		if (!path.endsWith(".php")) return null;
		String s = q.getOrDefault("s", "");
		requests.add(target);
		if (once.containsKey(s)) return once.remove(s);
		int t = num(q.get("t")), ss = num(q.get("ss")), m = num(q.get("m")), p = num(q.get("p"));
		switch (s) {
			case "startup": return startup(q);
			case "s": return seasonList(q.getOrDefault("ic", ""));
			case "sth": return seasons.containsKey(num(q.get("to"))) ? seasonObj(num(q.get("to"))) : null;
			case "td": return seasonData(t, q);
			case "t": return standings(ss);
			case "rnk": return ranking(num(q.get("to")), q.getOrDefault("d", "Goals"));
			case "lm": case "dm": return dayList(s, q);
			case "m": return matchList(seasonMatches(ss, q.getOrDefault("sfs", "")), 1, "");
			case "tm": return matchList(teamMatches(t, ss), 2, "");
			case "pm": return matchList(filter(x -> line(x, players.get(p))[0] > 0), 0, "");
			case "th": return teams.containsKey(t) ? teamObj(t) : null;
			case "ti": return teams.containsKey(t) ? teamInfo(t) : null;
			case "tp": return playerRows(t, ss);
			case "tmlu": return teamLineup(t, matches.get(m));
			case "mh": return matches.containsKey(m) ? item(matches.get(m)) : null;
			case "md": return matches.containsKey(m) ? matchData(matches.get(m), q.getOrDefault("d", "")) : null;
			case "mps": return mps(matches.get(m));
			case "mlu2": return lineup2(matches.get(m));
			case "ph": return players.containsKey(p) ? o("info", "s", "id", p, "pms", "s", "nombre", players.get(p).getString("n")) : o("info", "n");
			case "pd": return players.containsKey(p) ? playerData(players.get(p)) : null;
			case "pms": return pms(players.get(p));
			case "srch": return search(q.getOrDefault("t", "").trim().toLowerCase());
			case "ch": return o("mensajes", chat(q.getOrDefault("ch", "")));
			case "cnk": return nick(q.getOrDefault("d", ""), q.getOrDefault("n", ""));
			case "nwic": return newsCountries(q);
			case "nw": return newsList(q);
			case "cov": return covers(q);
			case "tra": return transfers(q.getOrDefault("ic", ""));
			case "fcm":
				tokens.put(q.getOrDefault("tk", ""), q.getOrDefault("ol", ""));
				return o("result", "ok");
		}
		return null;
	}

	// ---- helpers ----

	static JSONObject o(Object... kv) {
		return put(new JSONObject(), kv);
	}

	static JSONObject put(JSONObject j, Object... kv) {
		try {
			for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return j;
	}

	static List<JSONObject> list(JSONArray a) {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) l.add(a.optJSONObject(i));
		return l;
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static String f2(double d) {
		return String.format(java.util.Locale.US, "%.2f", d);
	}

	static String f1(double d) {
		return String.format(java.util.Locale.US, "%.1f", d);
	}

	/**
	 * Every date here is an offset in days from the local clock's today. The bundled fixtures
	 * therefore always fall around the day the tests run, instead of keeping fixed calendar dates.
	 */
	static String day(int off) {
		return LocalDate.now().plusDays(off).format(DF);
	}

	/**
	 * Every image is drawn when requested instead of being stored artwork. It is 64 pixels square,
	 * or 128 for paths with .big. or /covers/, filled with a colour whose hue comes from the
	 * path's hash. Covers and news get a full square and everything else a circle, and the same
	 * path always gives the same picture.
	 */
	private byte[] png(String key) throws Exception {
		int size = key.contains(".big.") || key.contains("/covers/") ? 128 : 64;
		BufferedImage im = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = im.createGraphics();
		g.setColor(Color.getHSBColor((key.hashCode() & 0xFFFF) / 65536f, 0.6f, 0.85f));
		if (key.contains("/covers/") || key.contains("/news/")) g.fillRect(0, 0, size, size);
		else g.fillOval(2, 2, size - 4, size - 4);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(im, "png", out);
		return out.toByteArray();
	}

	private void addChat(JSONObject msg) {
		synchronized (chats) {
			JSONArray a = chats.computeIfAbsent(msg.optString("canal"), k -> new JSONArray());
			if (!msg.has("id")) put(msg, "id", "m" + msg.optLong("tiempo") + a.length());
			a.put(msg);
		}
	}

	private JSONArray chat(String ch) {
		synchronized (chats) {
			return chats.getOrDefault(ch, new JSONArray());
		}
	}

	private JSONObject nick(String dev, String n) {
		String owner = nicks.get(n.toLowerCase());
		if (n.isEmpty() || owner != null && !owner.equals(dev)) return o("result", "taken", "nick", n);
		nicks.values().remove(dev);
		nicks.put(n.toLowerCase(), dev);
		return o("result", "ok", "nick", n);
	}

	private String country(String code) {
		return data.optJSONObject("countries").optString(code);
	}

	private String name(int team) {
		return teams.get(team).optString("n");
	}

	private String hasNews(int team) {
		for (JSONObject n : list(data.optJSONArray("news"))) if (n.optString("k").equals("team") && n.optInt("i") == team) return "s";
		return "n";
	}

	private interface Test {
		boolean ok(JSONObject m) throws Exception;
	}

	private List<JSONObject> filter(Test t) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject m : all) if (t.ok(m)) l.add(m);
		return l;
	}

	// ---- seasons ----

	private JSONObject seasonObj(int sid) {
		JSONObject c = comps.get(sid);
		return o("id", sid, "idc", c.optInt("idc"), "tipo", c.optInt("tipo"), "rk", c.optString("rk"), "nw", c.optString("nw"),
				"nombre", c.optString("n"), "pais", c.optString("c"), "nombre_pais", country(c.optString("c")), "periodo", seasons.get(sid).optString("pe"));
	}

	private int currentOf(int idc) {
		for (int sid : current) if (comps.get(sid).optInt("idc") == idc) return sid;
		return 0;
	}

	private List<Integer> teamSeasons(int team) {
		List<Integer> l = new ArrayList<>();
		for (int sid : current) if (seasons.get(sid).optJSONArray("teams").toString().matches(".*\\b" + team + "\\b.*")) l.add(sid);
		return l;
	}

	private JSONObject startup(Map<String, String> q) throws Exception {
		JSONArray items = new JSONArray(), top = new JSONArray();
		StringBuilder ids = new StringBuilder();
		List<Integer> fav = new ArrayList<>();
		for (String x : q.getOrDefault("fav", "").split(",")) if (currentOf(num(x)) > 0 && !fav.contains(num(x))) fav.add(num(x));
		if (fav.isEmpty()) for (int i = 0; i < data.getJSONArray("fav").length(); i++) fav.add(data.getJSONArray("fav").getInt(i));
		for (int idc : fav) {
			ids.append(",").append(idc);
			items.put(seasonObj(currentOf(idc)));
		}
		for (int sid : current) top.put(seasonObj(sid));
		String dh = data.getJSONArray("dh").join(","), sbk = "";
		for (String x : q.getOrDefault("sbk", "").split(","))
			if (!x.isEmpty()) sbk += (sbk.isEmpty() ? "" : ",") + (seasons.containsKey(num(x)) ? currentOf(comps.get(num(x)).optInt("idc")) : num(x));
		return o("gu", o("result", "ok", "url", baseUrl()), "cv", o("result", "ok"), "ntf", data.getJSONObject("ntf"),
				"fvs", o("ids", ids.toString(), "items", items), "top", top, "dh", dh.isEmpty() ? "0" : dh,
				"nst", "," + data.getJSONArray("nst").join(",") + ",", "cl", "" + data.getInt("cl"), "sbk", sbk);
	}

	private JSONArray seasonList(String ic) {
		List<JSONObject> l = new ArrayList<>();
		for (int sid : current) {
			String c = comps.get(sid).optString("c");
			l.add(put(seasonObj(sid), "groupvalue", country(c), "defvisible", "S", "vivo", "s", "activo", "S", "o", (c.equals(ic) ? "0" : "1") + country(c)));
		}
		l.sort(Comparator.comparing(x -> x.optString("o")));
		for (JSONObject x : l) x.remove("o");
		return new JSONArray(l);
	}

	private List<JSONObject> seasonMatches(int sid, String sfs) throws Exception {
		return filter(m -> m.getInt("s") == sid && shown(m, "", "", sfs));
	}

	private JSONObject seasonData(int sid, Map<String, String> q) throws Exception {
		if (!seasons.containsKey(sid)) return null;
		JSONObject c = comps.get(sid);
		JSONArray per = new JSONArray();
		int cur = 0;
		StringBuilder t = new StringBuilder();
		for (JSONObject x : list(c.getJSONArray("seasons"))) {
			if (x.getInt("id") == sid) cur = per.length();
			per.put(o("periodo", x.getString("pe"), "data", seasonObj(x.getInt("id"))));
		}
		JSONArray ts = seasons.get(sid).getJSONArray("teams");
		for (int i = 0; i < ts.length(); i++) t.append(i > 0 ? "<" : "").append(name(ts.getInt(i))).append("|t").append(ts.getInt(i)).append("_|").append(ts.getInt(i)).append("|@1@");
		JSONObject r = o("v", "2", "info", o("id", sid, "newid", sid, "idc", c.optInt("idc"), "nw", c.optString("nw"), "rk", c.optString("rk"), "tipo", c.optInt("tipo"), "newperiodo", seasons.get(sid).optString("pe")),
				"partidos", matchList(seasonMatches(sid, q.getOrDefault("sfs", "")), 1, ""), "equipos", standings(sid),
				"datos", new JSONArray().put("Goals").put("Assists").put("Yellow").put("Minutes"), "periodos", o("periodos", per, "current", cur),
				"objetos", o("t", t.toString(), "s", c.optString("n"), "si", "1"), "chat", o("mensajes", chat("chat_season_" + sid)));
		return put(r, "hash", "" + r.toString().hashCode());
	}

	// rows of a season's table, best first, computed from finished results
	private List<JSONObject> table(int sid) throws Exception {
		JSONObject c = comps.get(sid);
		JSONArray ts = seasons.get(sid).getJSONArray("teams");
		List<JSONObject> rows = new ArrayList<>();
		for (int i = 0; i < ts.length(); i++) {
			int team = ts.getInt(i);
			int[] n = new int[7];
			String wdl = "";
			boolean live = false;
			for (JSONObject m : all) {
				int side = side(m, team);
				if (m.getInt("s") != sid || side == 0) continue;
				live |= state(m) == 2;
				if (state(m) != 1) continue;
				int[] g = score(m);
				int d = side == 1 ? g[0] - g[1] : g[1] - g[0];
				n[0]++;
				n[d > 0 ? 1 : d == 0 ? 2 : 3]++;
				n[4] += g[side - 1];
				n[5] += g[2 - side];
				n[6] += d > 0 ? 3 : d == 0 ? 1 : 0;
				wdl += d > 0 ? "W" : d == 0 ? "D" : "L";
			}
			rows.add(o("id", team, "id_temporada", sid, "nombre", name(team), "pl", "s", "nw", hasNews(team), "lu", "s",
					"partidos", c.optInt("tipo") == 1 ? "-1" : "" + n[0], "puntos", "" + n[6], "win", "" + n[1], "draw", "" + n[2], "lost", "" + n[3],
					"gfavor", "" + n[4], "gcontra", "" + n[5], "live", live ? "1" : "0", "wdl", wdl.substring(Math.max(0, wdl.length() - 5)),
					"msg", "" + chat("chat_team_" + team).length()));
		}
		rows.sort(Comparator.comparingInt((JSONObject r) -> -r.optInt("puntos")).thenComparingInt(r -> r.optInt("gcontra") - r.optInt("gfavor"))
				.thenComparingInt(r -> -r.optInt("gfavor")).thenComparing(r -> r.optString("nombre")));
		for (int i = 0; i < rows.size(); i++)
			put(rows.get(i), "posicion", "" + (i + 1), "ib", i < c.optInt("zb") ? 0 : -1, "im", i >= rows.size() - c.optInt("zm") ? 0 : -1);
		return rows;
	}

	private JSONObject row(int sid, int team) throws Exception {
		for (JSONObject r : table(sid)) if (r.getInt("id") == team) return r;
		return o();
	}

	private JSONObject standings(int sid) throws Exception {
		if (!seasons.containsKey(sid)) return null;
		JSONObject c = comps.get(sid);
		return o("tipo", c.optInt("tipo"), "temporadas", new JSONArray().put(o("nombre", c.optString("n"), "mb", c.getJSONArray("mb"), "mm", c.getJSONArray("mm"), "ex", 1)),
				"equipos", new JSONArray().put(new JSONArray(table(sid))));
	}

	private JSONArray ranking(int sid, String key) throws Exception {
		int k = List.of("Games", "Minutes", "Goals", "Assists", "Yellow", "Red").indexOf(key);
		List<JSONObject> l = new ArrayList<>();
		if (k < 0 || !seasons.containsKey(sid)) return new JSONArray();
		JSONArray ts = seasons.get(sid).getJSONArray("teams");
		for (int i = 0; i < ts.length(); i++)
			for (JSONObject p : squads.get(ts.getInt(i))) {
				int[] a = agg(sid, p);
				int v = k == 5 ? a[5] + a[6] : a[k];
				if (v > 0) l.add(o("id_jugador", p.getInt("id"), "nombre", p.getString("n"), "pais", p.getString("c"), "valor", "" + v,
						"nombre_equipo", name(ts.getInt(i)), "partidos", "" + a[0]));
			}
		l.sort(Comparator.comparingInt(x -> -x.optInt("valor")));
		return new JSONArray(l);
	}

	// ---- matches ----

	static int state(JSONObject m) {
		String e = m.optString("e");
		return e.equals("f") ? 1 : e.equals("l") ? 2 : 4;
	}

	static String fecha(JSONObject m) {
		return day(m.optInt("d"));
	}

	// goals of each side, then shoot-out goals of each side
	static int[] score(JSONObject m) {
		int[] g = new int[4];
		for (int i = 0; m.has("ev") && i < m.optJSONArray("ev").length(); i++) {
			JSONArray e = m.optJSONArray("ev").optJSONArray(i);
			String a = e.optString(0);
			int s = e.optInt(1);
			if (a.equals("goal") || a.equals("penalty-goal")) g[s - 1]++;
			else if (a.equals("owngoal")) g[2 - s]++;
			else if (a.equals("penaltyshootout-scored")) g[s + 1]++;
		}
		return g;
	}

	static String result(JSONObject m) {
		if (state(m) == 4) return "vs";
		int[] g = score(m);
		String r = g[0] + " : " + g[1];
		return g[2] + g[3] == 0 ? r : g[2] > g[3] ? "*" + r : r + "*";
	}

	private int count(JSONObject m, int side, String acts) {
		int n = 0;
		for (JSONArray e : events(m)) if (e.optInt(1) == side && acts.contains("," + e.optString(0) + ",")) n++;
		return n;
	}

	private List<JSONArray> events(JSONObject m) {
		List<JSONArray> l = new ArrayList<>();
		for (int i = 0; m.has("ev") && i < m.optJSONArray("ev").length(); i++) l.add(m.optJSONArray("ev").optJSONArray(i));
		return l;
	}

	private JSONObject item(JSONObject m) throws Exception {
		int id = m.getInt("id"), st = state(m), t1 = m.getInt("t1"), t2 = m.getInt("t2");
		JSONObject c = comps.get(m.getInt("s"));
		int[] g = score(m);
		String f = st == 4 ? "n" : "s";
		return o("id", id, "id_torneo", m.getInt("s"), "idc", c.getInt("idc"), "ssc", c.getString("c"), "gv", country(c.getString("c")) + " - " + c.getString("n"),
				"gv2", "", "fecha", fecha(m), "hora", m.getString("h"), "estado", st,
				"tiempo", st == 2 ? m.getString("m") : st == 1 ? (g[2] + g[3] > 0 ? "PEN" : "FT") : "", "resultado", result(m),
				"equipo_1", name(t1), "equipo_2", name(t2), "id_equipo_1", t1, "id_equipo_2", t2,
				"rc", "" + count(m, 1, ",red,secondyellow,") + count(m, 2, ",red,secondyellow,"), "gs", "", "d", 0, "tv", "n",
				"msg", chat("chat_match_" + id).length(), "pns", g[2] + g[3] > 0 ? "(" + g[2] + "-" + g[3] + ")" : "",
				"lu", f, "lu2", f, "ev", f, "su", f, "av", "s", "n1", hasNews(t1), "n2", hasNews(t2));
	}

	// ctx 0: grouped by competition, 1: by round (season), 2: by state (team)
	private JSONObject matchList(List<JSONObject> ms, int ctx, String day) throws Exception {
		Map<String, JSONArray> groups = new LinkedHashMap<>(), live = new LinkedHashMap<>();
		StringBuilder lids = new StringBuilder(), msg = new StringBuilder();
		int sel = -1;
		for (JSONObject m : ms) {
			JSONObject it = item(m);
			int st = state(m);
			String k = ctx == 0 ? it.getString("gv") : ctx == 1 ? m.getString("r") : st == 2 ? "In live" : st == 4 ? "Next matches" : "Played matches";
			if (ctx > 0) put(it, "gv", k);
			if (ctx == 2) put(it, "gv2", comps.get(m.getInt("s")).getString("n"));
			groups.computeIfAbsent(k, x -> new JSONArray()).put(it);
			if (sel < 0 && st != 1) sel = groups.size() - 1;
			if (st == 2) {
				JSONArray l = live.computeIfAbsent(k, x -> new JSONArray());
				lids.append(",").append(m.getInt("id")).append("|").append(new ArrayList<>(live.keySet()).indexOf(k)).append("|").append(l.length());
				l.put(it);
			}
			if (it.getInt("msg") > 0) msg.append(",").append(m.getInt("id")).append(",").append(it.getInt("msg"));
		}
		if (lids.length() > 0) lids.append(",");
		int nl = 0;
		for (JSONArray l : live.values()) nl += l.length();
		return o("info", o("msg_ids", msg.toString(), "play_ids", "", "live_ids", lids.toString(), "count_live", "" + nl,
				"select_group", ctx == 1 ? (sel < 0 ? groups.size() - 1 : sel) : 0, "day", day, "ol", 0),
				"all", new JSONArray(groups.values()), "live", new JSONArray(live.values()));
	}

	private boolean shown(JSONObject m, String oct, String ids, String sfs) throws Exception {
		int t1 = m.getInt("t1"), t2 = m.getInt("t2");
		if (oct.contains("," + comps.get(m.getInt("s")).getInt("idc") + ",")) return false;
		if (!sfs.isEmpty() && !sfs.contains("t" + t1 + "_") && !sfs.contains("t" + t2 + "_")) return false;
		if (ids.isEmpty()) return true;
		for (String p : ids.split("\\|")) {
			String l = "," + p.substring(p.indexOf(':') + 1) + ",";
			char c = p.charAt(0);
			if (c == 's' && l.contains("," + m.getInt("s") + ",") || c == 't' && (l.contains("," + t1 + ",") || l.contains("," + t2 + ","))
					|| c == 'm' && l.contains("," + m.getInt("id") + ",")) return true;
		}
		return false;
	}

	private JSONObject dayList(String s, Map<String, String> q) throws Exception {
		String d = q.getOrDefault("d", day(0)), fvt = q.getOrDefault("fvt", "") + ",";
		int ss = num(q.get("ss")), t = num(q.get("t"));
		List<JSONObject> l = filter(m -> shown(m, q.getOrDefault("oct", ""), q.getOrDefault("ids", ""), q.getOrDefault("sfs", ""))
				&& (s.equals("dm") ? fecha(m).equals(d) : (state(m) == 2 || fecha(m).equals(day(0))) && (ss == 0 || m.getInt("s") == ss)
				&& (t == 0 || m.getInt("t1") == t || m.getInt("t2") == t)));
		l.sort(Comparator.comparingInt((JSONObject m) -> {
			int i = fvt.indexOf("," + comps.get(m.optInt("s")).optInt("idc") + ",");
			return i < 0 ? 9999 : i;
		}).thenComparingInt(m -> current.indexOf(m.optInt("s"))).thenComparing(m -> m.optString("h")));
		return matchList(l, 0, s.equals("dm") ? d : day(0));
	}

	private List<JSONObject> teamMatches(int team, int sid) throws Exception {
		List<JSONObject> l = filter(m -> (m.getInt("t1") == team || m.getInt("t2") == team) && (sid == 0 || m.getInt("s") == sid));
		List<JSONObject> r = new ArrayList<>();
		for (int st : new int[]{2, 4}) for (JSONObject m : l) if (state(m) == st) r.add(m);
		for (int i = l.size() - 1; i >= 0; i--) if (state(l.get(i)) == 1) r.add(l.get(i));
		return r;
	}

	// ---- players in a match ----

	private List<JSONObject> lineup(int team, boolean bench) {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject p : squads.get(team)) if (!p.has("out")) l.add(p);
		return bench ? l.subList(Math.min(11, l.size()), l.size()) : l.subList(0, Math.min(11, l.size()));
	}

	static int side(JSONObject m, JSONObject p) {
		return side(m, p.optInt("id") / 1000);
	}

	// 1 when the team plays at home, 2 away, 0 when it does not play the match
	static int side(JSONObject m, int team) {
		return m.optInt("t1") == team ? 1 : m.optInt("t2") == team ? 2 : 0;
	}

	static int total(JSONObject m) {
		return state(m) == 2 ? num(m.optString("m")) : 90;
	}

	static int shirt(JSONObject p) {
		return p.optInt("id") % 1000;
	}

	// played, minutes, goals, assists, yellow, second yellow, red, own goals, minute on, minute off, rating x100
	private int[] line(JSONObject m, JSONObject p) {
		int[] l = new int[11];
		int side = p == null ? 0 : side(m, p), pid = p == null ? 0 : p.optInt("id");
		if (side == 0 || state(m) == 4) return l;
		int in = lineup(pid / 1000, false).contains(p) ? 0 : -1, off = total(m);
		for (JSONArray e : events(m)) {
			String a = e.optString(0);
			int min = e.optInt(2);
			if (a.equals("subst") && e.optInt(4) == pid) in = l[8] = min;
			if (e.optInt(3) == pid) {
				if (a.equals("subst")) off = l[9] = min;
				if (a.equals("goal") || a.equals("penalty-goal")) l[2]++;
				if (a.equals("yellow")) l[4]++;
				if (a.equals("secondyellow") || a.equals("red")) {
					l[a.equals("red") ? 6 : 5]++;
					off = min;
				}
				if (a.equals("owngoal")) l[7]++;
			}
			if (a.equals("goal") && e.optInt(4) == pid) l[3]++;
		}
		if (in < 0) return l;
		l[0] = 1;
		l[1] = Math.max(1, off - in);
		int[] g = score(m);
		int d = g[side - 1] - g[2 - side];
		JSONArray su = p.optJSONArray("su");
		// A rating in this stub is computed from a formula rather than graded from real play. For
		// example, an outfield player with one goal in a won match, whose four profile values sum
		// to 20, gets r = 6.0 + 1 + 0.4 + 20/40 = 7.9. That is stored as 790, and every result is
		// clamped between 3 and 10.
		double r = 6.0 + l[2] + 0.6 * l[3] - 0.4 * l[4] - (l[5] + l[6]) - 0.8 * l[7] + (d > 0 ? 0.4 : d < 0 ? -0.3 : 0)
				+ (p.optString("p").equals("GK") && g[2 - side] == 0 ? 0.6 : 0) + (su.optInt(0) + su.optInt(1) + su.optInt(2) + su.optInt(3)) / 40.0;
		l[10] = (int) Math.round(Math.max(3, Math.min(10, r)) * 100);
		return l;
	}

	private int motm(JSONObject m) {
		int best = 0, id = 0;
		for (int team : new int[]{m.optInt("t1"), m.optInt("t2")})
			for (JSONObject p : squads.get(team)) {
				int r = line(m, p)[10];
				if (r > best) {
					best = r;
					id = p.optInt("id");
				}
			}
		return id;
	}

	// season totals: games, minutes, goals, assists, yellow, second yellow, red, own goals, -, -, rating x100 sum, man of the match
	private int[] agg(int sid, JSONObject p) {
		int[] a = new int[12];
		for (JSONObject m : all) {
			if (m.optInt("s") != sid) continue;
			int[] l = line(m, p);
			for (int i = 0; i < 11; i++) a[i] += i == 8 || i == 9 ? 0 : l[i];
			if (l[0] > 0 && motm(m) == p.optInt("id")) a[11]++;
		}
		return a;
	}

	private int der(JSONObject p, String key, int min) {
		for (String d : DER)
			if (d.startsWith(key + " "))
				return (int) Math.round(p.optJSONArray("su").optInt("GAPD".indexOf(d.charAt(key.length() + 1))) * Double.parseDouble(d.substring(key.length() + 2)) * min / 90.0);
		return 0;
	}

	private String pos(JSONObject p, String names) {
		return names.split(",")[List.of(POS.split(",")).indexOf(p.optString("p"))];
	}

	private int age(JSONObject p) {
		return Period.between(LocalDate.parse(p.optString("b"), DF), LocalDate.now()).getYears();
	}

	private JSONObject statRow(JSONObject m, JSONObject p) {
		int[] l = line(m, p);
		int team = p.optInt("id") / 1000;
		JSONArray su = p.optJSONArray("su");
		double r = l[10] / 100.0;
		JSONObject j = o("id_equipo", team, "equipo", name(team), "id_jugador", p.optInt("id"), "nombre", p.optString("n"),
				"manofthematch", motm(m) == p.optInt("id") ? "1" : "0", "jposicion", l[8] > 0 ? "Sub" : p.optString("p"),
				"shots", "" + (l[2] + Math.round(su.optInt(0) * 0.4 * l[1] / 90)), "assists", "" + l[3], "goles", "" + l[2], "own_goals", "" + l[7],
				"rating", f2(r), "minutos", "" + l[1], "total", "" + total(m), "amarilla", l[4] > 0 ? "1" : "0", "doble_amarilla", l[5] > 0 ? "1" : "0",
				"roja", l[5] + l[6] > 0 ? "1" : "0", "rating_offensive", f2(r + (su.optInt(0) + su.optInt(1) - 10) / 20.0),
				"rating_defensive", f2(r + (su.optInt(3) - 5) / 10.0), "pass_percent", "" + Math.min(95, 60 + 3 * su.optInt(2)));
		for (String d : DER) put(j, d.split(" ")[0], "" + der(p, d.split(" ")[0], l[1]));
		return j;
	}

	private JSONArray mps(JSONObject m) {
		JSONArray a = new JSONArray();
		if (m != null) for (int team : new int[]{m.optInt("t1"), m.optInt("t2")})
			for (JSONObject p : squads.get(team)) if (line(m, p)[0] > 0) a.put(statRow(m, p));
		return a;
	}

	private JSONArray pms(JSONObject p) throws Exception {
		JSONArray a = new JSONArray();
		if (p == null) return a;
		for (int sid : teamSeasons(p.getInt("id") / 1000))
			for (JSONObject m : teamMatches(p.getInt("id") / 1000, sid)) {
				if (line(m, p)[0] == 0) continue;
				JSONObject j = statRow(m, p), it = item(m), c = comps.get(sid);
				for (java.util.Iterator<String> k = it.keys(); k.hasNext(); ) {
					String key = k.next();
					put(j, key, it.get(key));
				}
				a.put(put(j, "id_temporada", sid, "nequipo", "" + side(m, p), "pais_temporada", c.getString("c"), "nombre_temporada", c.getString("n")));
			}
		return a;
	}

	private JSONArray playerRows(int team, int sid) {
		JSONArray a = new JSONArray();
		if (!squads.containsKey(team)) return a;
		List<JSONObject> sq = new ArrayList<>(squads.get(team));
		sq.sort(Comparator.comparingInt(p -> POS.indexOf(p.optString("p"))));
		for (JSONObject p : sq) {
			int[] g = agg(sid, p);
			a.put(o("id", p.optInt("id"), "id_temporada", sid, "groupvalue", name(team), "groupvalue2", pos(p, POS_NAME), "nombre", p.optString("n"),
					"iscurrentplayer", "1", "regioncode", p.optString("c"), "totalmatches", "" + g[0], "goals", "" + g[2], "assists", "" + g[3],
					"tackles", "" + der(p, "tackles", g[1]), "interceptions", "" + der(p, "interceptions", g[1]), "dribbles", "" + der(p, "dribbles", g[1]),
					"manofthematch", "" + g[11], "rating", g[0] > 0 ? f2(g[10] / 100.0 / g[0]) : "null", "pms", "s"));
		}
		return a;
	}

	private JSONObject playerData(JSONObject p) throws Exception {
		JSONArray su = new JSONArray(), stats = new JSONArray();
		for (int i = 0; i < 4; i++) su.put("GAPD".charAt(i) + "|" + p.getJSONArray("su").getInt(i));
		int team = p.getInt("id") / 1000;
		for (int sid : teamSeasons(team)) {
			int[] g = agg(sid, p);
			JSONObject c = comps.get(sid);
			if (g[0] > 0) stats.put(o("ti", team, "tn", name(team), "rt", f2(g[10] / 100.0 / g[0]), "gp", g[0], "keys", "Games|Minutes|Goals|Assists|Yellow|Red",
					"values", new JSONArray().put(g[0]).put(g[1]).put(g[2]).put(g[3]).put(g[4]).put(g[5] + g[6]), "h", "", "hl", "",
					"cf", c.getString("c"), "cn", c.getString("n"), "ci", sid));
		}
		String n = p.getString("n");
		return o("info", o("position", pos(p, POS_NAME), "region_name", country(p.getString("c")), "region_code", p.getString("c"), "name", n,
				"age", "" + age(p), "date_of_birth", p.getString("b"), "played_positions", p.getString("p"), "height", "" + p.getInt("h"),
				"weight", "" + p.getInt("w"), "first_name", n.substring(0, n.indexOf(' ')), "last_name", n.substring(n.indexOf(' ') + 1), "su", su,
				"chat", o("mensajes", chat("chat_play_" + p.getInt("id")))), "stats", stats);
	}

	// ---- teams ----

	private JSONObject teamObj(int team) throws Exception {
		return o("id", team, "id_temporada", teamSeasons(team).get(0), "nombre", name(team), "pl", "s", "nw", hasNews(team), "lu", "s");
	}

	private JSONObject teamInfo(int team) throws Exception {
		JSONArray stand = new JSONArray(), prior = new JSONArray(), next = new JSONArray(), ps = new JSONArray(), lus = new JSONArray();
		List<Integer> ss = teamSeasons(team);
		for (int sid : ss) {
			JSONObject c = comps.get(sid), r = row(sid, team);
			ps.put(o("n", c.getString("n"), "p", seasons.get(sid).getString("pe"), "ic", c.getString("c"), "id_torneo", sid, "tid", team, "id", sid));
			if (c.getInt("tipo") == 0) stand.put(o("id", sid, "cn", country(c.getString("c")), "ic", c.getString("c"), "po", r.getString("posicion"),
					"p", r.getString("puntos"), "w", r.getString("win"), "d", r.getString("draw"), "l", r.getString("lost"),
					"pe", seasons.get(sid).getString("pe"), "sn", c.getString("n"), "wdl", r.getString("wdl")));
		}
		List<JSONObject> ms = teamMatches(team, 0), nx = new ArrayList<>();
		for (JSONObject m : ms) {
			JSONObject c = comps.get(m.getInt("s"));
			JSONObject x = o("id", m.getInt("id"), "sid", m.getInt("s"), "st", state(m), "mi", m.optString("m") + "'", "ic", c.getString("c"), "sn", c.getString("n"),
					"tn1", name(m.getInt("t1")), "tn2", name(m.getInt("t2")), "re", result(m), "dt", fecha(m), "ho", m.getString("h"),
					"t1", m.getInt("t1"), "t2", m.getInt("t2"), "rc", "" + count(m, 1, ",red,secondyellow,") + count(m, 2, ",red,secondyellow,"));
			if (state(m) == 1 && prior.length() == 0) prior.put(x);
			if (state(m) != 1) nx.add(x);
			if (state(m) != 4) lus.put(new JSONArray().put(m.getInt("id")).put(m.getInt("t1") == team ? 1 : 2).put(fecha(m) + " " + m.getString("h"))
					.put(name(m.getInt(m.getInt("t1") == team ? "t2" : "t1"))).put(c.getString("n") + ", " + m.getString("r")).put(result(m)));
		}
		nx.sort(Comparator.comparingInt(x -> x.optInt("sid")));
		for (JSONObject x : nx) next.put(x);
		return o("info", o("country", o("cn", country(teams.get(team).getString("c"))), "stand", stand, "prior", prior, "next", next, "stats", teamStats(team)),
				"players_s", ps, "players", playerRows(team, ss.get(0)), "matches", matchList(ms, 2, ""), "lus", lus,
				"chat", o("mensajes", chat("chat_team_" + team)));
	}

	// finished matches of a team: matches, w, d, l, goals, against, shots, on target, opponents on target, possession sum
	private int[] record(int team, int sid, int where) {
		int[] n = new int[10];
		for (JSONObject m : all) {
			int side = side(m, team);
			if (side == 0 || state(m) != 1 || sid != 0 && m.optInt("s") != sid || where != 0 && where != side) continue;
			int[] g = score(m);
			JSONArray st = m.optJSONArray("st");
			int d = g[side - 1] - g[2 - side];
			n[0]++;
			n[d > 0 ? 1 : d == 0 ? 2 : 3]++;
			n[4] += g[side - 1];
			n[5] += g[2 - side];
			n[6] += st.optJSONArray(1).optInt(side - 1);
			n[7] += st.optJSONArray(2).optInt(side - 1);
			n[8] += st.optJSONArray(2).optInt(2 - side);
			n[9] += st.optJSONArray(0).optInt(side - 1);
		}
		return n;
	}

	private JSONObject teamStats(int team) {
		int[] n = record(team, 0, 0);
		double age = 0, h = 0;
		List<JSONObject> sq = squads.get(team);
		for (JSONObject p : sq) {
			age += age(p);
			h += p.optInt("h");
		}
		JSONObject j = o("players", sq.size(), "age", f1(age / sq.size()), "height", f1(h / sq.size()));
		if (n[0] == 0 || n[7] + n[8] == 0 || n[4] + n[5] == 0) return j;
		String[] gm = {"", ""};
		for (int k = 0; k < 2; k++) {
			int[] b = new int[6];
			for (JSONObject m : all) {
				int side = side(m, team);
				if (side != 0 && state(m) == 1) for (JSONArray e : events(m)) {
					String a = e.optString(0);
					boolean ours = (a.equals("owngoal") ? 3 - e.optInt(1) : e.optInt(1)) == side;
					if ((a.equals("goal") || a.equals("penalty-goal") || a.equals("owngoal")) && ours == (k == 0)) b[Math.min(5, (e.optInt(2) - 1) / 15)]++;
				}
			}
			for (int i = 0; i < 6; i++) gm[k] += (i + 1) * 15 + "=" + b[i] + ",";
			gm[k] += "x=" + n[4 + k] + ",y=" + n[0];
		}
		return put(j, "total_matches", n[0], "total_ved", n[1] + "," + n[2] + "," + n[3], "total_goals", n[4], "total_against", n[5],
				"matches", n[0], "ved", n[1] + "," + n[2] + "," + n[3], "goals", n[4], "against", n[5], "ontarget", n[7], "owntarget", n[8],
				"accuracy", f1(n[6] == 0 ? 0 : 100.0 * n[7] / n[6]), "calamity", f1(n[8] == 0 ? 0 : 100.0 * n[5] / n[8]), "possession", f1((double) n[9] / n[0]),
				"goal_minute", gm[0], "goal_minute_ag", gm[1]);
	}

	private JSONArray teamLineup(int team, JSONObject m) {
		JSONArray a = new JSONArray();
		if (m == null || !squads.containsKey(team)) return a;
		for (JSONObject p : lineup(team, false)) {
			int[] l = line(m, p);
			a.put((POS.indexOf(p.optString("p")) / 3 + 1) + "|" + p.optInt("id") + "|" + shirt(p) + "|" + p.optString("n") + "|" + f2(l[10] / 100.0));
		}
		return a;
	}

	// ---- match screen ----

	private JSONObject matchData(JSONObject m, String d) throws Exception {
		List<String> parts = List.of(d.split(","));
		int sid = m.getInt("s"), st = state(m), t1 = m.getInt("t1"), t2 = m.getInt("t2");
		JSONObject c = comps.get(sid), it = item(m);
		boolean league = c.getInt("tipo") == 0;
		String min = m.optString("m");
		put(it, "inicio", m.getString("h"), "hora", st == 2 ? min + "'" : st == 1 ? it.getString("tiempo") : m.getString("h"),
				"sec", st == 2 ? min + ":00" : "", "minuto", st == 2 ? min : st == 1 ? "FT" : "", "fase", st == 2 ? (num(min) <= 45 ? 1 : 3) : 0,
				"agregado", "", "p1", league ? num(row(sid, t1).optString("posicion")) : 0, "p2", league ? num(row(sid, t2).optString("posicion")) : 0,
				"ph", m.getString("r"), "mps", st == 4 ? "n" : "s", "vi", st == 1 ? videos(m).toString() : "n", "id_temporada", sid, "shortlu", shortLineup(m),
				"preview", preview(m), "wdl_1", form(t1), "wdl_2", form(t2));
		averages(m, it);
		JSONObject r = o("temporada", put(seasonObj(sid), "id_torneo", sid), "partido", it);
		int[] p = odds(m);
		if (parts.contains("ev")) put(r, "eventos", events(m, sid), "evextra", o("predict", new JSONArray().put(p[0] + ";" + p[1] + ";" + p[2])));
		if (st != 4 && parts.contains("lu")) put(r, "alineacion", lineup(m), "xistats", xiStats(m));
		if (st != 4 && parts.contains("lu2")) put(r, "alineacion_2", lineup2(m));
		if (st != 4 && parts.contains("su")) put(r, "sumario", sumario(m));
		if (parts.contains("ch")) put(r, "chat", o("mensajes", chat("chat_match_" + m.getInt("id"))));
		return r;
	}

	private String form(int team) {
		String w = "";
		for (JSONObject m : all) {
			int side = side(m, team);
			if (side == 0 || state(m) != 1) continue;
			int[] g = score(m);
			w += g[side - 1] > g[2 - side] ? "W" : g[side - 1] == g[2 - side] ? "D" : "L";
		}
		return w.substring(Math.max(0, w.length() - 5));
	}

	private String video(JSONObject m, int n) {
		return baseUrl() + "/video/" + m.optInt("id") + "-" + n;
	}

	// videos of a finished match on this server: highlights, then one clip per goal
	private JSONArray videos(JSONObject m) {
		JSONArray a = new JSONArray().put(o("title", "Highlights", "url", video(m, 0)));
		for (JSONArray e : events(m)) {
			String x = e.optString(0), t = x.equals("goal") ? "Goal" : x.equals("penalty-goal") ? "Penalty kick" : x.equals("owngoal") ? "Own goal" : null;
			if (t != null) a.put(o("title", t + " - " + players.get(e.optInt(3)).optString("n"), "url", video(m, a.length())));
		}
		return a;
	}

	private JSONArray events(JSONObject m, int sid) {
		List<JSONObject> l = new ArrayList<>();
		int g1 = 0, g2 = 0, v = 0;
		for (JSONArray e : events(m)) {
			String a = e.optString(0);
			int s = e.optInt(1), p1 = e.optInt(3), p2 = e.optInt(4);
			boolean goal = a.equals("goal") || a.equals("penalty-goal") || a.equals("owngoal");
			int to = a.equals("owngoal") ? 3 - s : s;
			if (goal && to == 1) g1++;
			if (goal && to == 2) g2++;
			JSONObject x = o("accion", a, "pos", "" + s, "minuto", e.optString(2), "resultado", goal ? g1 + "-" + g2 : "",
					"jugador_1", players.get(p1).optString("n"), "id_jugador_1", p1, "jugador_2", p2 > 0 ? players.get(p2).optString("n") : "",
					"id_jugador_2", p2, "extra", "", "extra_2", "", "vurl", goal && state(m) == 1 ? video(m, ++v) : "");
			if (a.equals("goal") || a.equals("penalty-goal"))
				put(x, "extra_2", agg(sid, players.get(p1))[2] + "|" + (p2 > 0 ? agg(sid, players.get(p2))[3] : 0));
			if (a.equals("subst")) {
				JSONObject o1 = players.get(p1), o2 = players.get(p2);
				JSONArray s1 = new JSONArray(), s2 = new JSONArray();
				for (int i = 0; i < 4; i++) {
					s1.put("GAPD".charAt(i) + "|" + o1.optJSONArray("su").optInt(i));
					s2.put("GAPD".charAt(i) + "|" + o2.optJSONArray("su").optInt(i));
				}
				put(x, "extra_2", o1.optString("p") + "|" + o2.optString("p") + "|" + shirt(o1) + "|" + shirt(o2), "psu", new JSONArray().put(s1).put(s2));
			}
			l.add(0, x);
		}
		return new JSONArray(l);
	}

	private JSONObject row(JSONObject m, JSONObject p, int side, boolean sub) {
		int[] l = line(m, p);
		return o("posicion", sub ? "Sub" : p.optString("p"), "id_jugador", p.optInt("id"), "nequipo", side, "linea", POS.indexOf(p.optString("p")) / 3 + 1,
				"nombre", p.optString("n"), "camiseta", "" + shirt(p), "rating", l[0] > 0 ? f2(l[10] / 100.0) : "0", "p", pos(p, PLACE),
				"goles", "" + l[2], "goles_pp", "" + l[7], "dentro", "" + l[8], "fuera", "" + l[9], "hdp", motm(m) == p.optInt("id") ? "1" : "0",
				"ta", "" + l[4], "tda", "" + l[5], "tr", "" + l[6]);
	}

	private JSONArray lineup(JSONObject m) {
		List<JSONObject> rows = new ArrayList<>(), subs = new ArrayList<>();
		for (int side = 1; side <= 2; side++) {
			int team = m.optInt(side == 1 ? "t1" : "t2");
			for (JSONObject p : lineup(team, false)) rows.add(row(m, p, side, false));
			for (JSONObject p : lineup(team, true)) subs.add(row(m, p, side, true));
		}
		rows.addAll(subs);
		for (JSONArray e : events(m))
			if (e.optString(0).equals("subst"))
				for (JSONObject r : rows) if (r.optInt("id_jugador") == e.optInt(3))
					for (int i = 0; i < rows.size(); i++) if (rows.get(i).optInt("id_jugador") == e.optInt(4)) put(r, "sup", i);
		return new JSONArray(rows);
	}

	private JSONArray lineup2(JSONObject m) {
		JSONArray a = new JSONArray();
		if (m == null || state(m) == 4) return a;
		for (int side = 1; side <= 2; side++)
			for (int b = 0; b < 2; b++)
				for (JSONObject p : lineup(m.optInt(side == 1 ? "t1" : "t2"), b == 1)) {
					JSONArray acts = new JSONArray();
					for (JSONArray e : events(m)) {
						String x = e.optString(0);
						if (e.optInt(3) == p.optInt("id") && !x.startsWith("penaltyshootout") && !x.equals("penalty-missed"))
							acts.put(o("accion", x.equals("subst") ? "subst-out" : x, "minuto", e.optString(2)));
						if (x.equals("subst") && e.optInt(4) == p.optInt("id")) acts.put(o("accion", "subst-in", "minuto", e.optString(2)));
					}
					JSONObject r = row(m, p, side, b == 1);
					a.put(o("nequipo", side, "posicion", b == 1 ? "substitute" : "starter", "id", p.optInt("id"), "nombre", p.optString("n"),
							"pais", p.optString("c"), "rating", r.optString("rating"), "mom", r.optString("hdp"), "acciones", acts));
				}
		return a;
	}

	private JSONObject shortLineup(JSONObject m) {
		JSONArray t = new JSONArray(), s = new JSONArray();
		boolean ok = state(m) != 4;
		for (int side = 1; side <= 2; side++) {
			int team = m.optInt(side == 1 ? "t1" : "t2");
			ok &= lineup(team, false).size() == 11;
			JSONArray lines = new JSONArray(), subs = new JSONArray();
			for (int i = 0; i < 4; i++) lines.put(new JSONArray());
			for (JSONObject p : lineup(team, false)) {
				int[] l = line(m, p);
				lines.optJSONArray(POS.indexOf(p.optString("p")) / 3).put(shirt(p) + ";;" + (l[6] + l[5] > 0 ? "r" : "") + (l[4] > 0 ? "y" : "") + (l[9] > 0 ? "o" : ""));
			}
			for (JSONObject p : lineup(team, true)) if (line(m, p)[0] > 0) subs.put(shirt(p) + ";;i");
			t.put(lines);
			s.put(subs);
		}
		return o("ok", ok ? 1 : -1, "t", t, "s", s);
	}

	private JSONObject xiStats(JSONObject m) {
		JSONObject v = o();
		String[] k = {"gc", "gs", "dh", "tm"};
		int[][] n = new int[4][2];
		for (int side = 1; side <= 2; side++) {
			int team = m.optInt(side == 1 ? "t1" : "t2"), dc = 0, out = 0;
			for (JSONObject p : lineup(team, false)) {
				int[] a = agg(m.optInt("s"), p);
				if (p.optString("p").equals("GK")) {
					n[0][side - 1] = record(team, m.optInt("s"), 0)[5] * 10;
					n[1][side - 1] = a[0] * 10;
				} else {
					n[3][side - 1] += a[0] * 10;
					out++;
				}
				if (p.optString("p").equals("DC")) {
					n[2][side - 1] += p.optInt("h") * 10;
					dc++;
				}
			}
			n[2][side - 1] /= Math.max(1, dc);
			n[3][side - 1] /= Math.max(1, out);
		}
		for (int i = 0; i < 4; i++) put(v, k[i], n[i][0] + "|" + n[i][1]);
		return o("k", String.join(",", k), "v", v);
	}

	private JSONArray sumario(JSONObject m) {
		JSONArray a = new JSONArray();
		int[] g = score(m);
		List<String> st = List.of(ST.split(","));
		for (String[] grp : SUMARIO) {
			JSONArray d = new JSONArray();
			for (int i = 1; i < grp.length; i++) {
				String k = grp[i];
				int v1, v2;
				if (k.equals("goals")) {
					v1 = g[0];
					v2 = g[1];
				} else if (k.equals("yellow") || k.equals("red")) {
					String acts = k.equals("red") ? ",red,secondyellow," : ",yellow,";
					v1 = count(m, 1, acts);
					v2 = count(m, 2, acts);
				} else {
					JSONArray p = m.optJSONArray("st").optJSONArray(st.indexOf(k));
					v1 = p.optInt(0);
					v2 = p.optInt(1);
				}
				d.put(o("clave", k, "valor_1", "" + v1, "valor_2", "" + v2));
			}
			a.put(o("c", grp[0], "d", d));
		}
		return a;
	}

	// win/draw/loss chances of the home side, from points per game in the league table
	private int[] odds(JSONObject m) throws Exception {
		double[] ppg = new double[2];
		for (int i = 0; i < 2; i++) {
			int team = m.getInt(i == 0 ? "t1" : "t2");
			int sid = teamSeasons(team).get(0);
			JSONObject r = row(sid, team);
			ppg[i] = r.optInt("partidos") > 0 ? r.optDouble("puntos") / r.optInt("partidos") : 1;
		}
		// These chances come from a fixed formula, not from bookmakers. The draw is always 26 and
		// the home share is round(74 × (ppg1 + 1.3) / (ppg1 + ppg2 + 2.3)). For example, points
		// per game of 2 and 1 give round(74 × 3.3 / 5.3) = 46, so the result is 46/26/28.
		int x = 26, p1 = (int) Math.round((100 - x) * (ppg[0] + 1.3) / (ppg[0] + ppg[1] + 2.3));
		return new int[]{p1, x, 100 - x - p1};
	}

	private JSONArray matchesOf(int team, int st, int where, JSONObject skip) {
		JSONArray a = new JSONArray();
		List<JSONObject> l = new ArrayList<>(all);
		if (st == 1) java.util.Collections.reverse(l);
		for (JSONObject x : l) {
			int side = side(x, team);
			if (side == 0 || x == skip || state(x) != st || where != 0 && side != where || a.length() == 5) continue;
			int[] g = score(x);
			a.put(o("id", x.optInt("id"), "lugar", side == 1 ? "home" : "away", "nombre", name(x.optInt(side == 1 ? "t2" : "t1")), "fecha", fecha(x),
					"hora", x.optString("h"), "resultado", result(x).replace("*", ""),
					"res", st != 1 ? "" : g[side - 1] > g[2 - side] ? "W" : g[side - 1] == g[2 - side] ? "D" : "L"));
		}
		return a;
	}

	private JSONObject preview(JSONObject m) throws Exception {
		int t1 = m.getInt("t1"), t2 = m.getInt("t2"), sid = m.getInt("s"), id = m.getInt("id");
		int[] p = odds(m);
		JSONArray side = new JSONArray(), odds = new JSONArray(), cmp = new JSONArray(), pos = new JSONArray(), posEx = new JSONArray();
		JSONArray refs = data.getJSONArray("referees"), houses = data.getJSONArray("houses");
		for (int team : new int[]{t1, t2}) {
			JSONArray out = new JSONArray();
			for (JSONObject x : squads.get(team)) if (x.has("out")) out.put(o("t", x.getString("out"), "n", x.getString("n"), "i", x.getInt("id")));
			side.put(out);
		}
		for (int i = 0; i < houses.length(); i++) {
			JSONObject h = o("ho", houses.getString(i), "u1", 0, "uX", 0, "u2", 0);
			for (int k = 0; k < 3; k++) put(h, "v" + "1X2".charAt(k), Math.round(100.0 / p[k] * (0.92 + 0.03 * i) * 100) / 100.0);
			if (i == 0) for (int k = 0; k < 3; k++) put(h, "m" + "1X2".charAt(k), Math.round(100.0 / p[k] * (0.92 + 0.03 * (houses.length() - 1)) * 100) / 100.0);
			odds.put(h);
		}
		JSONObject s1 = teamStats(t1), s2 = teamStats(t2);
		String[] keys = {"age", "height", "goals", "against", "ontarget", "possession"};
		for (String k : keys) {
			boolean avg = k.equals("goals") || k.equals("against") || k.equals("ontarget");
			cmp.put(new JSONArray().put(cmpValue(s1, k, avg)).put(cmpValue(s2, k, avg)));
		}
		if (comps.get(sid).getInt("tipo") == 0) for (JSONObject r : table(sid)) {
			posEx.put(r);
			if (r.getInt("id") == t1 || r.getInt("id") == t2) pos.put(r);
		}
		JSONObject info = o("stadium", teams.get(t1).getString("std"), "ch1", teams.get(t1).getString("co"), "ch2", teams.get(t2).getString("co"), "tv", "");
		for (int i = 0; i < 4; i++) put(info, "r" + i, i < 3 ? refs.getString((id + i) % refs.length()) : "");
		return o("last_matches", new JSONArray().put(matchesOf(t1, 1, 0, m)).put(matchesOf(t2, 1, 0, m)),
				"hoaw_matches", new JSONArray().put(matchesOf(t1, 1, 1, m)).put(matchesOf(t2, 1, 2, m)),
				"next_matches", new JSONArray().put(matchesOf(t1, 4, 0, m)).put(matchesOf(t2, 4, 0, m)),
				"comparative", o("k", new JSONArray(List.of(keys)), "v", cmp), "sidelined", side,
				"betting", new JSONArray().put(p[0]).put(p[1]).put(p[2]), "odds", odds, "positions", pos, "positionsEx", posEx, "info", info);
	}

	private String cmpValue(JSONObject s, String k, boolean avg) {
		double v = s.optDouble(k, 0);
		return avg ? f1(s.optInt("matches") > 0 ? v / s.optInt("matches") : 0) : s.optString(k, "0");
	}

	// goal averages (this competition / all) and win-draw-loss records of both sides
	private void averages(JSONObject m, JSONObject it) throws Exception {
		JSONArray av = new JSONArray(), res = new JSONArray();
		int[] g = score(m);
		for (int k = 0; k < 2; k++) {
			JSONObject a = o();
			for (String key : new String[]{"L6MT", "1YT", "L6MO", "1YO"}) {
				int sid = key.endsWith("T") ? m.getInt("s") : 0;
				JSONArray v = new JSONArray();
				for (int[] r : new int[][]{record(m.getInt("t1"), sid, 1), record(m.getInt("t1"), sid, 0), record(m.getInt("t2"), sid, 2), record(m.getInt("t2"), sid, 0)})
					v.put(r[0] == 0 ? -1 : Math.round(10.0 * r[4 + k] / r[0]) / 10.0);
				put(a, key, v);
			}
			av.put(a);
		}
		for (int side = 1; side <= 2; side++) {
			int[] a = record(m.getInt(side == 1 ? "t1" : "t2"), m.getInt("s"), side), b = record(m.getInt(side == 1 ? "t1" : "t2"), 0, 0);
			res.put(o("tid", side, "idc", comps.get(m.getInt("s")).getInt("idc"), "tipo", "exact", "ref", g[0] + "-" + g[1],
					"WA", a[1], "DA", a[2], "LA", a[3], "TA", a[0], "WB", b[1], "DB", b[2], "LB", b[3], "TB", b[0]));
		}
		put(it, "averages", av, "results", res);
	}

	// ---- search, news, covers, transfers ----

	private JSONArray search(String t) {
		JSONArray ps = new JSONArray(), ts = new JSONArray(), r = new JSONArray();
		if (t.length() < 3) return r;
		for (JSONObject p : list(data.optJSONArray("players")))
			if (p.optString("n").toLowerCase().contains(t)) {
				int team = p.optInt("id") / 1000;
				ps.put(o("tipo", "player", "id", p.optInt("id"), "nombre", p.optString("n"), "pais", p.optString("c"), "edad", "" + age(p),
						"nombre_equipo", name(team), "pais_equipo", teams.get(team).optString("c")));
			}
		for (JSONObject x : list(data.optJSONArray("teams")))
			if (x.optString("n").toLowerCase().contains(t)) ts.put(o("tipo", "team", "id", x.optInt("id"), "nombre", x.optString("n")));
		if (ps.length() > 0) r.put(ps);
		if (ts.length() > 0) r.put(ts);
		return r;
	}

	private List<JSONObject> news(Map<String, String> q) {
		String k = q.getOrDefault("t", ""), i = q.getOrDefault("i", "");
		if (k.equals("match")) {
			k = "team";
			i = i.substring(i.indexOf('|') + 1);
		}
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject n : list(data.optJSONArray("news"))) if (k.equals("transf") || n.optString("k").equals(k) && ("" + n.optInt("i")).equals(i)) l.add(n);
		return l;
	}

	private String newsCountries(Map<String, String> q) {
		LinkedHashSet<String> ics = new LinkedHashSet<>();
		for (JSONObject n : news(q)) if (n.optString("ic").equals(q.get("ic"))) ics.add(n.optString("ic"));
		for (JSONObject n : news(q)) ics.add(n.optString("ic"));
		StringBuilder b = new StringBuilder();
		for (String ic : ics) b.append(b.length() > 0 ? "," : "").append(ic).append(":").append(country(ic));
		return b.toString();
	}

	private JSONArray newsList(Map<String, String> q) {
		JSONArray a = new JSONArray();
		JSONArray src = data.optJSONArray("news");
		for (JSONObject n : news(q)) {
			String ic = q.getOrDefault("ic", "");
			if (!ic.isEmpty() && !n.optString("ic").equals(ic)) continue;
			int i = 0;
			while (src.optJSONObject(i) != null && !src.optJSONObject(i).toString().equals(n.toString())) i++;
			a.put(o("ti", n.optString("ti"), "ds", n.optString("ds"), "sr", n.optString("sr"),
					"dt", ZonedDateTime.now(ZoneId.of("Europe/London")).minusMinutes(n.optInt("ago")).format(DateTimeFormatter.ofPattern("dd-MM-yyyy H:mm")),
					"ct", "t", "ic", n.optString("ic"), "im", host() + "/img/news/" + i + ".png", "ur", baseUrl() + "/news/" + i));
		}
		return a;
	}

	private JSONArray covers(Map<String, String> q) {
		JSONArray a = new JSONArray(), cs = data.optJSONArray("covers");
		String ic = q.getOrDefault("ic", ""), d = q.getOrDefault("d", day(0)), h = host().substring(7);
		boolean any = cs.toString().contains("\"ic\":\"" + ic + "\"");
		for (int i = 0; i < cs.length(); i++) {
			JSONObject c = cs.optJSONObject(i);
			if (any && !c.optString("ic").equals(ic)) continue;
			a.put(o("th", h + "/img/covers/" + i + "-" + d + ".png", "big", h + "/img/covers/" + i + "-" + d + ".big.png", "ic", c.optString("ic"),
					"cn", country(c.optString("ic")), "nm", c.optString("nm"), "site", baseUrl() + "/site/" + i));
		}
		return a;
	}

	private JSONArray transfers(String ic) throws Exception {
		Map<Integer, JSONArray> days = new java.util.TreeMap<>(java.util.Collections.reverseOrder());
		for (JSONObject x : list(data.getJSONArray("transfers"))) {
			JSONObject p = players.get(x.getInt("pl"));
			int from = p.getInt("id") / 1000, to = x.getInt("to");
			JSONObject c1 = comps.get(teamSeasons(from).get(0)), c2 = to > 0 ? comps.get(teamSeasons(to).get(0)) : null;
			String ic1 = c1.getString("c"), ic2 = x.has("ru") ? "" : c2 != null ? c2.getString("c") : ic1;
			if (!ic.isEmpty() && !ic.equals(ic1) && !ic.equals(ic2)) continue;
			days.computeIfAbsent(x.getInt("day"), k -> new JSONArray()).put(o("pn", p.getString("n"), "pos", pos(p, POS_NAME), "age", "" + age(p),
					"mv", x.getString("mv"), "tn1", name(from), "tn2", to > 0 ? name(to) : "noteam", "t1", 0, "t2", 0, "ic1", ic1, "ic2", ic2,
					"pr", x.getString("pr"), "sn1", c1.getString("n"), "sn2", c2 != null ? c2.getString("n") : "", "ics", p.getString("c"), "pid", p.getInt("id"), "xid", x.optInt("xid")));
		}
		JSONArray a = new JSONArray();
		for (Map.Entry<Integer, JSONArray> e : days.entrySet()) a.put(o("d", day(e.getKey()), "t", e.getValue()));
		return a;
	}
}
