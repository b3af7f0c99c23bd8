package com.quaberio.server;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The back-end's work: answers one request of the protocol from the seed data and the in-memory
 * state of each device (keyed by the request's uuid). Lists are paged by 10 rows from the offset
 * the client sends.
 */
class Backend {
	static final int PAGE = 10;

	final JSONObject data;
	final long start = System.currentTimeMillis() / 1000;
	final long today;
	final Random random = new Random();
	final Map<Integer, JSONObject> games = new HashMap<Integer, JSONObject>();
	final List<JSONObject> gameList = new ArrayList<JSONObject>();
	final List<JSONObject> servers, codes, news, guides, hots, tasks, guilds;
	final Map<String, Device> devices = new HashMap<String, Device>();
	final Map<String, String[]> accounts = new HashMap<String, String[]>();
	final List<JSONObject> feedback = new ArrayList<JSONObject>();
	final List<JSONObject> downlog = new ArrayList<JSONObject>();

	static class Device {
		String uuid;
		int coins;
		String bound;
		final Map<String, String> taken = new HashMap<String, String>();
		final Map<String, Long> lasttime = new HashMap<String, Long>();
		final List<JSONObject> log = new ArrayList<JSONObject>();
		final Map<Long, Integer> grabs = new HashMap<Long, Integer>();
		final List<JSONObject> subs = new ArrayList<JSONObject>();
		int subseq;
		String lotteryday = "";
		int freeused;
		final Map<Integer, long[]> tasks = new HashMap<Integer, long[]>();
		String captcha = "";
	}

	Backend(JSONObject data) throws JSONException {
		this.data = data;
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		today = c.getTimeInMillis() / 1000;
		JSONArray a = data.getJSONArray("games");
		for (int i = 0; i < a.length(); i++) {
			JSONObject g = a.getJSONObject(i);
			int id = g.getInt("id");
			g.put("picurl", "pic/game" + id + ".png");
			g.put("regurl", "apk/game" + id + ".apk");
			g.put("packname", "com.example.game" + id);
			games.put(id, g);
			gameList.add(g);
		}
		servers = list("servers", 1000, "kftime");
		codes = list("codes", 0, "kftime");
		news = list("news", 1000, "time");
		guides = list("guides", 2000, "time");
		hots = list("hot", 3000, "senddate");
		tasks = list("tasks", 0, "time");
		guilds = list("guilds", 4000, "time");
		for (JSONObject b : codes) {
			if (b.has("end")) {
				b.put("end", at(b.getString("end")));
			}
			b.put("handed", 0);
		}
		Collections.sort(servers, byTime("kftime", 1));
		Collections.sort(codes, byTime("kftime", -1));
		Collections.sort(news, byTime("time", -1));
		Collections.sort(guides, byTime("time", -1));
		Collections.sort(hots, byTime("senddate", -1));
	}

	/** Rows of a seed array, with an id when the row has none and the time offset made absolute. */
	List<JSONObject> list(String key, int firstid, String timekey) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		JSONArray a = data.getJSONArray(key);
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			if (!o.has("id")) {
				o.put("id", firstid + i + 1);
			}
			o.put(timekey, at(o.getString(timekey)));
			rows.add(o);
		}
		return rows;
	}

	/**
	 * Turns an offset such as "+1d+10h", "-2d", "+90m" into Unix seconds: from the start of today
	 * (local midnight) when it names days, else from now.
	 */
	long at(String offset) {
		long t = offset.contains("d") ? today : start;
		Matcher m = Pattern.compile("([+-]\\d+)([dhm])").matcher(offset);
		while (m.find()) {
			long n = Long.parseLong(m.group(1).replace("+", ""));
			t += n * ("d".equals(m.group(2)) ? 86400 : "h".equals(m.group(2)) ? 3600 : 60);
		}
		return t;
	}

	static Comparator<JSONObject> byTime(final String key, final int order) {
		return new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return order * Long.compare(a.optLong(key), b.optLong(key));
			}
		};
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String day() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.YEAR) + "-" + c.get(Calendar.DAY_OF_YEAR);
	}

	JSONObject game(int id) {
		return games.get(id);
	}

	JSONObject gameByName(String name) {
		for (JSONObject g : gameList) {
			if (g.optString("gamename").equalsIgnoreCase(name)) {
				return g;
			}
		}
		return null;
	}

	Device device(String uuid) throws JSONException {
		Device d = devices.get(uuid);
		if (d == null) {
			d = new Device();
			d.uuid = uuid;
			d.coins = data.getInt("start_coin");
			JSONArray dy = data.getJSONArray("dingyue");
			for (int i = 0; i < dy.length(); i++) {
				subscribe(d, dy.getLong(i));
			}
			devices.put(uuid, d);
		}
		return d;
	}

	interface Row {
		JSONObject make(JSONObject o) throws JSONException;
	}

	/** One page of rows from offset: {"list":[...], "isover": no row after this page, "offset"}. */
	static JSONObject page(List<JSONObject> rows, int offset, Row row) throws JSONException {
		JSONArray a = new JSONArray();
		for (int i = Math.max(offset, 0); i < rows.size() && i < offset + PAGE; i++) {
			a.put(row.make(rows.get(i)));
		}
		return new JSONObject().put("list", a).put("isover", offset + PAGE >= rows.size()).put("offset", offset);
	}

	// ---- rows in the property names of the app's beans ----

	JSONObject gameFields(JSONObject g, JSONObject r, String base) throws JSONException {
		for (String k : new String[] {"gamename", "picurl", "typeid", "typeid2", "interestnum", "preparenum"}) {
			r.put(k, g.get(k));
		}
		r.put("regurl", base + g.getString("regurl"));
		return r;
	}

	Row kfRow(final String base) {
		return new Row() {
			public JSONObject make(JSONObject s) throws JSONException {
				JSONObject r = gameFields(game(s.getInt("game")), new JSONObject(), base);
				return r.put("id", s.getLong("id")).put("funame", s.getString("funame"))
						.put("title", s.getString("funame")).put("kftime", s.getLong("kftime"))
						.put("coins", 0).put("state", 0).put("showtype", 0);
			}
		};
	}

	Row qhRow(final String base) {
		return new Row() {
			public JSONObject make(JSONObject b) throws JSONException {
				JSONObject g = game(b.getInt("game"));
				JSONObject r = gameFields(g, new JSONObject(), base);
				boolean ended = b.has("end") && b.getLong("end") < now();
				return r.put("id", b.getLong("id")).put("title", g.getString("gamename"))
						.put("gamename", b.getString("gamename")).put("kftime", b.getLong("kftime"))
						.put("coins", b.getInt("coins")).put("state", ended ? 1 : 0)
						.put("showtype", 1).put("gameid", g.getInt("id"));
			}
		};
	}

	Row desRow(final String base) {
		return new Row() {
			public JSONObject make(JSONObject s) throws JSONException {
				JSONObject g = game(s.getInt("game"));
				return new JSONObject().put("id", s.getLong("id")).put("gamename", g.getString("gamename"))
						.put("funame", s.getString("funame")).put("kftime", s.getLong("kftime"))
						.put("registurl", base + g.getString("regurl")).put("type", 0);
			}
		};
	}

	final Row newsRow = new Row() {
		public JSONObject make(JSONObject n) throws JSONException {
			return new JSONObject().put("id", n.getLong("id")).put("title", n.getString("title"))
					.put("time", n.getLong("time")).put("flag", n.getString("flag"))
					.put("gamename", game(n.getInt("game")).getString("gamename"));
		}
	};

	final Row hotRow = new Row() {
		public JSONObject make(JSONObject h) throws JSONException {
			return new JSONObject().put("id", h.getLong("id")).put("title", h.getString("title"))
					.put("senddate", h.getLong("senddate")).put("litpic", h.getString("litpic"));
		}
	};

	JSONObject gameInfo(JSONObject g, boolean isover, String base) throws JSONException {
		int id = g.getInt("id");
		JSONArray imgs = new JSONArray();
		StringBuilder html = new StringBuilder("<h3>" + g.getString("gamename") + "</h3><p>"
				+ g.getString("intro") + "</p><p>类型：" + g.getString("gamebigtype") + "　题材："
				+ g.getString("theme") + "　画面：" + g.getString("picture") + "</p>");
		for (int i = 1; i <= 3; i++) {
			imgs.put("pic/game" + id + "_" + i + ".png");
			html.append("<img src=\"pic/game" + id + "_" + i + ".png\"/>");
		}
		JSONObject r = gameFields(g, new JSONObject(), base);
		for (String k : new String[] {"gamebigtype", "theme", "picture", "size", "xingji"}) {
			r.put(k, g.get(k));
		}
		return r.put("id", id).put("gamecontext", html.toString()).put("moreimg", imgs).put("isover", isover);
	}

	List<JSONObject> serversOf(String name) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject s : servers) {
			if (game(s.getInt("game")).getString("gamename").equalsIgnoreCase(name)) {
				rows.add(s);
			}
		}
		Collections.sort(rows, byTime("kftime", -1));
		return rows;
	}

	/** Servers from the start of today on, of one platform (typeid 3 PC, 8 mobile; 0 both). */
	List<JSONObject> kaifu(int typeid, boolean firstonly) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject s : servers) {
			JSONObject g = game(s.getInt("game"));
			if (s.getLong("kftime") >= today && (typeid == 0 || g.getInt("typeid") == typeid)
					&& (!firstonly || s.optBoolean("first"))) {
				rows.add(s);
			}
		}
		return rows;
	}

	JSONObject kfPages(int yeoff, int shouoff, int type, String base) throws JSONException {
		JSONObject ye = page(kaifu(3, false), yeoff, kfRow(base));
		JSONObject shou = page(kaifu(8, false), shouoff, kfRow(base));
		// The hot list's 查看更多 asks type 2 with both offsets and stops on shouover alone, so it
		// gets both kinds and shouover says when both are over.
		return new JSONObject().put("yeyou", ye.get("list"))
				.put("shouyou", type == 1 ? new JSONArray() : shou.get("list"))
				.put("yeover", ye.get("isover")).put("shouover", ye.getBoolean("isover") && shou.getBoolean("isover"));
	}

	List<JSONObject> batches(String kind, String game, String key) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject b : codes) {
			String gname = game(b.getInt("game")).getString("gamename");
			if ((kind == null || kind.equals(b.getString("kind"))) && (game == null || gname.equalsIgnoreCase(game))
					&& (key == null || gname.contains(key) || b.getString("gamename").contains(key))) {
				rows.add(b);
			}
		}
		return rows;
	}

	JSONObject batch(long id) throws JSONException {
		for (JSONObject b : codes) {
			if (b.getLong("id") == id) {
				return b;
			}
		}
		return null;
	}

	/** The i-th code of a batch: letters and digits made from the batch id and the index. */
	static String code(long id, int i) {
		long h = (id * 1000003L + i) * 2654435761L;
		return "XM" + id + "-" + Long.toString((h & 0xffffffffL) | 0x100000000L, 36).toUpperCase();
	}

	JSONObject news(long id) {
		for (List<JSONObject> l : java.util.Arrays.asList(news, guides, hots)) {
			for (JSONObject n : l) {
				if (n.optLong("id") == id) {
					return n;
				}
			}
		}
		return null;
	}

	String article(JSONObject n) throws JSONException {
		String title = n.getString("title");
		StringBuilder html = new StringBuilder("<h3>" + title + "</h3>");
		if (n.has("game")) {
			JSONObject g = game(n.getInt("game"));
			html.append("<p>" + g.getString("gamename") + "：" + g.getString("intro") + "</p>");
		}
		if (n.optString("flag").length() > 0 || n.has("litpic")) {
			html.append("<img src=\"" + n.optString("litpic", "pic/news" + n.getLong("id") + ".png") + "\"/>");
		}
		return html.append("<p>" + title + "。更多内容请关注开服闹钟。</p>").toString();
	}

	/**
	 * Appends to the coin log, oldest first: the app asks getTaskLog(rows it holds) after a
	 * reward, so the rows past that offset are the new ones.
	 */
	void addLog(Device d, int type, int coin, String gamename) throws JSONException {
		d.log.add(new JSONObject().put("type", type).put("coin", coin).put("gamename", gamename).put("time", now()));
	}

	void subscribe(Device d, long qhid) throws JSONException {
		JSONObject b = batch(qhid);
		JSONObject g = game(b.getInt("game"));
		d.subs.add(new JSONObject().put("id", ++d.subseq).put("qhid", qhid).put("gameid", g.getInt("id"))
				.put("gamename", g.getString("gamename")).put("picurl", g.getString("picurl")).put("time", now()));
	}

	/** Free lottery draws left today. */
	int freeLeft(Device d) throws JSONException {
		if (!day().equals(d.lotteryday)) {
			d.lotteryday = day();
			d.freeused = 0;
		}
		return Math.max(0, data.getJSONObject("lottery").getInt("free_times") - d.freeused);
	}

	/** Per device and task game: {states[0], states[1], start0, start1, sign count, sign day}. */
	long[] taskState(Device d, JSONObject t) throws JSONException {
		long[] s = d.tasks.get(t.getInt("id"));
		if (s == null) {
			s = new long[6];
			d.tasks.put(t.getInt("id"), s);
		}
		int review = data.getInt("review_seconds");
		for (int i = 0; i < 2; i++) {
			if (s[i] == 2 && now() - s[2 + i] >= review) {
				s[i] = 3;
			}
		}
		if (s[1] == 1 && s[5] != day().hashCode() && s[4] < t.optInt("daytimes")) {
			s[1] = 0;
		}
		return s;
	}

	JSONObject task(int gameid) throws JSONException {
		for (JSONObject t : tasks) {
			if (t.getInt("id") == gameid) {
				return t;
			}
		}
		return null;
	}

	Row taskRow(final Device d) {
		return new Row() {
			public JSONObject make(JSONObject t) throws JSONException {
				JSONObject g = game(t.getInt("id"));
				long[] s = taskState(d, t);
				boolean sign = "试玩+签到".equals(t.getString("tasktype"));
				int all = t.getInt("xmcoin") + (sign ? data.getInt("sign_coin") * t.getInt("daytimes") : 0);
				return new JSONObject().put("id", t.getInt("id")).put("title", g.getString("gamename"))
						.put("picurl", g.getString("picurl")).put("url", g.getString("regurl"))
						.put("packname", g.getString("packname")).put("packagename", g.getString("packname"))
						.put("size", g.getString("size")).put("content", g.getString("intro"))
						.put("tasktype", t.getString("tasktype")).put("xmcoin", t.getInt("xmcoin"))
						.put("daytimes", t.optInt("daytimes")).put("allcoin", all)
						.put("versioncode", t.getString("versioncode")).put("version", t.getString("version"))
						.put("time", t.getLong("time"))
						.put("states", new JSONArray().put((int) s[0]).put(sign ? (int) s[1] : 0));
			}
		};
	}

	/** Grants the reward of a kind once a day: {coin, xmcoin, info}. */
	JSONObject grant(Device d, String kind) throws JSONException {
		JSONObject r = new JSONObject();
		if (!data.getJSONObject("rewards").has(kind)) {
			return r.put("coin", 0).put("xmcoin", d.coins).put("info", "没有这种奖励！");
		}
		if (day().equals(d.taken.get(kind))) {
			return r.put("coin", 0).put("xmcoin", d.coins).put("info", "今天已经领取过了，明天再来吧！");
		}
		int coin = data.getJSONObject("rewards").getInt(kind);
		d.coins += coin;
		d.taken.put(kind, day());
		d.lasttime.put(kind, now());
		addLog(d, 1, coin, data.getJSONObject("reward_names").getString(kind));
		return r.put("coin", coin).put("xmcoin", d.coins).put("info", "恭喜你获得" + coin + "熊猫币！");
	}

	String bindHint(Device d) {
		return d.bound != null ? "已绑定账号：" + d.bound : "绑定账号后，更换手机也能保留熊猫币";
	}

	/** Draws a prize index by weight. */
	int draw(JSONArray prizes) throws JSONException {
		int total = 0;
		for (int i = 0; i < prizes.length(); i++) {
			total += prizes.getJSONObject(i).getInt("weight");
		}
		int n = random.nextInt(total);
		for (int i = 0; i < prizes.length(); i++) {
			n -= prizes.getJSONObject(i).getInt("weight");
			if (n < 0) {
				return i;
			}
		}
		return 0;
	}

	/** Answers one request; base is the HTTP prefix for absolute links. */
	synchronized JSONObject handle(JSONObject req, String base) throws JSONException {
		String cmd = req.getString("cmd");
		JSONArray args = req.optJSONArray("args");
		if (args == null) {
			args = new JSONArray();
		}
		Device d = device(req.optString("uuid"));
		JSONObject reply = new JSONObject().put("cmd", cmd);
		Object out = answer(cmd, args, d, base);
		if (out == null) {
			return reply.put("error", "未知请求：" + cmd);
		}
		return reply.put("data", out);
	}

	Object answer(String cmd, JSONArray args, Device d, String base) throws JSONException {
		JSONObject lottery = data.getJSONObject("lottery");
		if ("connect".equals(cmd)) {
			return new JSONObject().put("xmcoin", d.coins).put("gonggao", data.getString("gonggao"))
					.put("showad", data.getInt("showad")).put("gamepic", data.getString("gamepic"))
					.put("bindtype", d.bound != null ? 1 : 0).put("info", bindHint(d)).put("isapp", true);
		} else if ("getKaiFuList".equals(cmd)) {
			return kfPages(args.getInt(0), args.getInt(0), 0, base);
		} else if ("updataGameMessage".equals(cmd)) {
			return kfPages(args.getInt(0), args.getInt(1), args.getInt(2), base);
		} else if ("getSFKaiFuList".equals(cmd) || "updataSFMessage".equals(cmd)) {
			return page(kaifu(0, true), args.optInt(0), kfRow(base));
		} else if ("getGameDes".equals(cmd) || "updataGameDes".equals(cmd) || "getGameContext".equals(cmd)) {
			JSONObject g = gameByName(args.getString(0));
			if (g == null) {
				return null;
			}
			JSONObject p = page(serversOf(g.getString("gamename")), args.optInt(1), desRow(base));
			return p.put("gameinfo", gameInfo(g, p.getBoolean("isover"), base));
		} else if ("getGongLueList".equals(cmd) || "updataGongLueList".equals(cmd)
				|| "getXinWenList".equals(cmd) || "updataXinWenList".equals(cmd)) {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject n : cmd.contains("GongLue") ? guides : news) {
				if (game(n.getInt("game")).getString("gamename").equalsIgnoreCase(args.getString(0))) {
					rows.add(n);
				}
			}
			return page(rows, args.optInt(1), newsRow);
		} else if ("getXinWenInfo".equals(cmd)) {
			JSONObject n = news(args.getLong(0));
			if (n == null) {
				return null;
			}
			return new JSONObject().put("id", n.getLong("id")).put("title", n.getString("title"))
					.put("time", n.optLong("time", n.optLong("senddate"))).put("flag", n.optString("flag"))
					.put("context", article(n));
		} else if ("getReMenWangYou".equals(cmd) || "updataReMenWangYou".equals(cmd)) {
			return page(hots, args.optInt(0), hotRow);
		} else if ("getQiangHao".equals(cmd) || "UpdateQiangHao".equals(cmd)) {
			return page(batches("free", null, null), args.optInt(0), qhRow(base));
		} else if ("getlimitqh".equals(cmd) || "UpdateLimit".equals(cmd)) {
			return page(batches("limit", null, null), args.optInt(0), qhRow(base));
		} else if ("getSameQH".equals(cmd)) {
			return page(batches(null, args.getString(0), null), args.getInt(1), qhRow(base));
		} else if ("SearchGift".equals(cmd)) {
			return page(batches(args.getInt(1) == 1 ? "limit" : "free", null, args.getString(0)), args.getInt(2),
					qhRow(base));
		} else if ("getQiangHaoInfo".equals(cmd)) {
			JSONObject b = batch(args.getLong(0));
			JSONObject g = b != null ? game(b.getInt("game")) : gameByName(args.getString(1));
			return g == null ? null : gameInfo(g, true, base);
		} else if ("getCardInfo".equals(cmd)) {
			return cardInfo(d, Long.parseLong(args.getString(0)));
		} else if ("getCardYanZheng".equals(cmd)) {
			d.captcha = String.valueOf(1000 + random.nextInt(9000));
			return java.util.Base64.getEncoder().encodeToString(Server.captcha(d.captcha));
		} else if ("ReturnYanZheng".equals(cmd)) {
			boolean ok = d.captcha.length() > 0 && d.captcha.equals(args.getString(1).trim());
			d.captcha = "";
			return new JSONObject().put("ok", ok).put("info", ok ? "验证成功！" : "验证码错误，请重试！");
		} else if ("getSCList".equals(cmd)) {
			return new JSONArray(d.subs);
		} else if ("addShouCang".equals(cmd)) {
			long qhid = args.getLong(0);
			if (batch(qhid) == null) {
				return "订阅失败，礼包不存在！";
			}
			for (JSONObject s : d.subs) {
				if (s.getLong("qhid") == qhid) {
					return "已经订阅过了！";
				}
			}
			subscribe(d, qhid);
			return "订阅成功！开服前会提醒您";
		} else if ("RemoveShouCang".equals(cmd)) {
			for (JSONObject s : d.subs) {
				if (s.getLong("id") == args.getLong(0)) {
					d.subs.remove(s);
					return "取消订阅成功！";
				}
			}
			return "取消订阅失败，没有这个订阅！";
		} else if ("SearchPage".equals(cmd)) {
			JSONArray rec = data.getJSONArray("recommend");
			int pages = (rec.length() + 8) / 9;
			int p = ((args.getInt(0) % pages) + pages) % pages;
			JSONArray a = new JSONArray();
			for (int i = p * 9; i < rec.length() && i < p * 9 + 9; i++) {
				JSONObject g = game(rec.getInt(i));
				a.put(gameFields(g, new JSONObject(), base).put("id", g.getInt("id")));
			}
			return a;
		} else if ("SearchGame".equals(cmd)) {
			String key = args.getString(0).trim();
			JSONArray list = new JSONArray();
			for (JSONObject g : gameList) {
				if (key.length() > 0 && g.getString("gamename").toLowerCase().contains(key.toLowerCase())) {
					List<JSONObject> ss = serversOf(g.getString("gamename"));
					JSONObject next = ss.isEmpty() ? null : ss.get(0);
					for (JSONObject s : ss) {
						if (s.getLong("kftime") >= now()) {
							next = s;
						}
					}
					if (next != null) {
						list.put(kfRow(base).make(next));
					}
				}
			}
			JSONArray gift = new JSONArray();
			for (JSONObject b : key.length() > 0 ? batches(null, null, key) : new ArrayList<JSONObject>()) {
				gift.put(qhRow(base).make(b));
			}
			return new JSONObject().put("list", list).put("gift", gift);
		} else if ("getGuild".equals(cmd) || "UpdateGuild".equals(cmd)) {
			return page(guilds, args.optInt(0), new Row() {
				public JSONObject make(JSONObject o) throws JSONException {
					return new JSONObject(o.toString()).put("picurl", game(o.getInt("game")).getString("picurl"));
				}
			});
		} else if ("getMGame".equals(cmd) || "UpdateMGame".equals(cmd)) {
			return page(tasks, args.optInt(0), taskRow(d));
		} else if ("addTaskInfo".equals(cmd)) {
			JSONObject t = task(args.getInt(0));
			if (t == null) {
				return null;
			}
			long[] s = taskState(d, t);
			int i = args.getInt(1) == 1 && "试玩+签到".equals(t.getString("tasktype")) ? 1 : 0;
			if (s[i] == 0) {
				s[i] = 2;
				s[2 + i] = now();
			}
			return new JSONObject().put("state", s[i]);
		} else if ("ComTask".equals(cmd)) {
			JSONObject t = task(args.getInt(0));
			if (t == null) {
				return null;
			}
			long[] s = taskState(d, t);
			int i = args.getInt(1) == 2 ? 1 : 0;
			JSONObject r = new JSONObject().put("task", args.getInt(1));
			if (s[i] != 3) {
				return r.put("ok", false).put("xmcoin", d.coins)
						.put("info", s[i] == 1 ? "奖励已经领取过了！" : "任务尚未完成，请完成后耐心等待审核！");
			}
			int coin = i == 0 ? t.getInt("xmcoin") : data.getInt("sign_coin");
			s[i] = 1;
			if (i == 1) {
				s[4]++;
				s[5] = day().hashCode();
			}
			d.coins += coin;
			addLog(d, 1, coin, game(t.getInt("id")).getString("gamename") + (i == 0 ? "下载试玩" : "每日签到"));
			return r.put("ok", true).put("xmcoin", d.coins).put("info", "恭喜您获得" + coin + "熊猫币！");
		} else if ("getTaskLog".equals(cmd)) {
			return page(d.log, args.getInt(0), new Row() {
				public JSONObject make(JSONObject o) {
					return o;
				}
			});
		} else if ("GetDayJL".equals(cmd)) {
			int fx = 0;
			for (String k : new String[] {"weixint", "wxpyqt"}) {
				fx += day().equals(d.taken.get(k)) ? 0 : 1;
			}
			return new JSONObject().put("istime", !day().equals(d.taken.get("denglu"))).put("isfx", fx)
					.put("maxtimes", "2").put("cjtimes", freeLeft(d));
		} else if ("getxmcoin".equals(cmd)) {
			return new JSONObject().put("xmcoin", d.coins).put("showad", data.getInt("showad"))
					.put("gamepic", data.getString("gamepic")).put("info", bindHint(d));
		} else if ("getLastTime".equals(cmd)) {
			boolean taken = day().equals(d.taken.get(args.getString(0)));
			Long last = d.lasttime.get(args.getString(0));
			return new JSONObject().put("lasttime", last == null ? 0 : last).put("needday", taken ? "1" : "0");
		} else if ("getxmcjlist".equals(cmd)) {
			JSONArray cj = new JSONArray();
			JSONArray prizes = lottery.getJSONArray("prizes");
			for (int i = 0; i < prizes.length(); i++) {
				JSONObject p = prizes.getJSONObject(i);
				cj.put(new JSONObject().put("title", p.get("title")).put("picurl", p.get("picurl"))
						.put("type", p.get("type")).put("num", p.get("num")));
			}
			return new JSONObject().put("cjlist", cj).put("lasttimes", freeLeft(d))
					.put("min_coin", lottery.getInt("min_coin")).put("info1", lottery.getString("info1"))
					.put("info2", lottery.getString("info2")).put("isopen", lottery.getBoolean("isopen"));
		} else if ("getxmcj".equals(cmd)) {
			return lottery(d, args.getInt(0), lottery);
		} else if ("addCoin".equals(cmd)) {
			// native: [addtype, type]; MGameActivity: [device, text, addtype, type]
			return grant(d, args.length() == 2 ? args.getString(1) : args.getString(2));
		} else if ("BindImei".equals(cmd)) {
			return bind(d, args.getString(0).trim(), args.getString(1), args.getInt(2));
		} else if ("getAds".equals(cmd)) {
			JSONArray a = new JSONArray();
			JSONArray ads = data.getJSONArray("ads");
			for (int i = 0; i < ads.length(); i++) {
				JSONObject ad = ads.getJSONObject(i);
				a.put(new JSONObject().put("id", i + 1).put("title", ad.get("title")).put("img", ad.get("img"))
						.put("url", base + ad.getString("url")));
			}
			return a;
		} else if ("getApkList".equals(cmd)) {
			return data.getJSONArray("apks");
		} else if ("addInterestNum".equals(cmd) || "addPrepareNum".equals(cmd)) {
			String key = "addInterestNum".equals(cmd) ? "interestnum" : "preparenum";
			JSONObject g = gameByName(args.optString(0));
			if (g == null) {
				return null;
			}
			g.put(key, g.getInt(key) + 1);
			return new JSONObject().put(key, g.getInt(key));
		} else if ("AddDownLog".equals(cmd)) {
			downlog.add(new JSONObject().put("title", args.get(0)).put("url", args.get(1)).put("state", args.get(2))
					.put("pageindex", args.get(3)).put("time", now()));
			return downlog.size();
		} else if ("addliuYan".equals(cmd)) {
			feedback.add(new JSONObject().put("text", args.getString(0)).put("time", now()));
			return feedback.size();
		}
		return null;
	}

	/**
	 * Hands out the next unused code of a batch, at most "limit" per device; a code of a paid batch
	 * costs the batch's coins, whatever type the app sends. cardinfo: the code, "" when none is
	 * left, "qhfalse" past the limit, or a message.
	 */
	JSONObject cardInfo(Device d, long id) throws JSONException {
		JSONObject b = batch(id);
		JSONObject r = new JSONObject();
		if (b == null) {
			return r.put("cardinfo", "没有这个礼包！").put("xmcoin", d.coins);
		}
		Integer got = d.grabs.get(id);
		int handed = b.getInt("handed");
		if (got != null && got >= b.getInt("limit")) {
			return r.put("cardinfo", "qhfalse").put("xmcoin", d.coins);
		}
		if (handed >= b.getInt("count")) {
			return r.put("cardinfo", "").put("xmcoin", d.coins);
		}
		int coins = b.getInt("coins");
		if (coins > 0) {
			if (d.coins < coins) {
				return r.put("cardinfo", "熊猫币不足，需要" + coins + "熊猫币！").put("xmcoin", d.coins);
			}
			d.coins -= coins;
		}
		b.put("handed", handed + 1);
		d.grabs.put(id, got == null ? 1 : got + 1);
		return r.put("cardinfo", code(id, handed)).put("xmcoin", d.coins);
	}

	/**
	 * One lottery draw: free while free draws are left today, else paid at mul*min_coin with the
	 * prize multiplied by mul. Reply as LotteryActivity reads it.
	 */
	JSONObject lottery(Device d, int mul, JSONObject lottery) throws JSONException {
		JSONObject r = new JSONObject();
		if (!lottery.getBoolean("isopen")) {
			return r.put("hastimes", false).put("info", "此功能已关闭！");
		}
		JSONArray prizes = lottery.getJSONArray("prizes");
		int free = freeLeft(d);
		int cost = 0;
		if (free > 0) {
			mul = 1;
			d.freeused++;
		} else {
			mul = Math.max(1, Math.min(9, mul));
			cost = mul * lottery.getInt("min_coin");
			if (d.coins < cost) {
				return r.put("hastimes", false).put("info", "您的熊猫币余额不足");
			}
			d.coins -= cost;
		}
		int i = draw(prizes);
		int coin = prizes.getJSONObject(i).getInt("num") * mul;
		d.coins += coin;
		addLog(d, cost == 0 ? 2 : 3, coin, cost == 0 ? "" : String.valueOf(cost));
		return r.put("hastimes", true).put("times", freeLeft(d))
				.put("xmgift", new JSONObject().put("id", i + 1).put("title", prizes.getJSONObject(i).get("title"))
						.put("num", coin))
				.put("xmcoin", d.coins);
	}

	/**
	 * Binds an account (name, password) to the device. A name bound to another device asks to
	 * confirm (type 2) unless mode is 2, which moves the account and its coins here.
	 */
	JSONObject bind(Device d, String name, String pwd, int mode) throws JSONException {
		JSONObject r = new JSONObject();
		String[] acc = accounts.get(name);
		int type;
		String info;
		if (acc == null) {
			if (d.bound != null) {
				accounts.remove(d.bound);
			}
			accounts.put(name, new String[] {pwd, d.uuid});
			d.bound = name;
			type = 1;
			info = "绑定成功！账号：" + name;
		} else if (!acc[0].equals(pwd)) {
			type = 0;
			info = "密码错误，绑定失败！";
		} else if (acc[1].equals(d.uuid)) {
			type = 1;
			info = "该账号已绑定本机！";
		} else if (mode != 2) {
			type = 2;
			info = "账号" + name + "已绑定其他设备，确定改绑到本机吗？";
		} else {
			Device old = devices.get(acc[1]);
			if (old != null) {
				d.coins += old.coins;
				old.coins = 0;
				old.bound = null;
			}
			acc[1] = d.uuid;
			d.bound = name;
			type = 1;
			info = "改绑成功！账号的熊猫币已转到本机";
		}
		return r.put("type", type).put("info", info).put("xmcoin", d.coins).put("bindtype", d.bound != null ? 1 : 0)
				.put("bindinfo", bindHint(d));
	}
}
