/*
 * Keeps one MINA text-line connection to the back end, turning method calls into requests and
 * replies into TimeData updates. Each request method calls send, which records the line for reSend
 * and passes it to write. write reconnects when the session is gone or the host or port changed,
 * adds the request to pending and arms a timer. The I/O thread parses each reply and posts it to
 * the main thread, where onReply clears the matching pending entry and apply updates TimeData and
 * messages the screens' static handlers. The instance lock guards pending, session and the
 * last-request fields.
 */
package com.quaberio.mina;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.quaberio.alarm.BaseActivity;
import com.quaberio.alarm.BindActivity;
import com.quaberio.alarm.GameInfoActivity;
import com.quaberio.alarm.GongLueActivity;
import com.quaberio.alarm.KaiFuInfoActivity;
import com.quaberio.alarm.KaiFuList;
import com.quaberio.alarm.LotteryActivity;
import com.quaberio.alarm.MGameActivity;
import com.quaberio.alarm.MTaskHallActivity;
import com.quaberio.alarm.PuBuActivity;
import com.quaberio.alarm.QH_KF_InfoActivity;
import com.quaberio.alarm.QiangHaoActivity;
import com.quaberio.alarm.RemenActivity;
import com.quaberio.alarm.SFKaiFuList;
import com.quaberio.alarm.SameQHActivity;
import com.quaberio.alarm.SameQHInfoActivity;
import com.quaberio.alarm.SearchActivity;
import com.quaberio.alarm.TaskList;
import com.quaberio.alarm.TaskLogList;
import com.quaberio.alarm.TimeData;
import com.quaberio.alarm.WebInfoActivity;
import com.quaberio.alarm.WeekTaskList;
import com.quaberio.alarm.XMCoinActivity;
import com.quaberio.alarm.XinWenActivity;
import com.quaberio.alarm.YingYongSZActivity;
import com.quaberio.alarm.YouXikfActivity;
import com.quaberio.dto.GameInfo;
import com.quaberio.dto.KaiFuMessage;
import com.quaberio.dto.QiangHao;
import com.quaberio.model.ADData;
import com.quaberio.model.GameDes;
import com.quaberio.model.GameManagement;
import com.quaberio.model.GameNews;
import com.quaberio.model.Guild;
import com.quaberio.model.MyApkInfo;
import com.quaberio.model.ReMenWangYou;
import com.quaberio.model.ShouCang;
import com.quaberio.model.TaskCoinLog;
import com.quaberio.util.Tools;

/**
 * The back-end connection: one JSON object per line over MINA. Each method sends
 * {"cmd":<method name>,"args":[...],"uuid":"new<device uuid>","imei":...}; the reply
 * {"cmd":..,"data":..} (or "error") fills the TimeData fields the screens read and then posts the
 * message the waiting screen expects. Replies are applied on the main thread. A lost connection
 * posts 98 (the screen calls reSend) and, after 3 retries or 15 s without a reply, 99.
 */
public class SocketClient {
	/**
	 * Applies per request: a timer armed in write reports 99 if the request is still pending this
	 * long after it was written.
	 */
	private static final long TIMEOUT = 15000;

	private final NioSocketConnector connector;
	/**
	 * Replies are posted here, so apply changes TimeData on the main thread, where the screen
	 * handlers run.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * A daemon timer, so pending time-outs never keep the process alive; one thread runs all of
	 * them.
	 */
	private final Timer timer = new Timer(true);
	/**
	 * Requests written but not yet answered, each a {cmd, line} array. Time-outs match entries by
	 * identity, replies match them by cmd, and lost() clears them all.
	 */
	private final LinkedList<String[]> pending = new LinkedList<String[]>();
	/**
	 * Volatile because lost() compares it on the I/O thread before taking the lock.
	 */
	private volatile IoSession session;
	/**
	 * The host:port the current session was opened to, compared in write to notice a changed
	 * server.
	 */
	private String address;
	private String lastCmd;
	/**
	 * The last line built by send, together with its cmd, for reSend to write again unchanged.
	 */
	private String lastLine;

	public SocketClient() {
		connector = new NioSocketConnector();
		connector.setConnectTimeoutMillis(5000);
		TextLineCodecFactory codec = new TextLineCodecFactory(Charset.forName("UTF-8"));
		// 1 << 20 is 1,048,576. The limit is raised so a long reply, such as a picture sent as
		// base64 text, still fits in one line.
		codec.setDecoderMaxLineLength(1 << 20);
		codec.setEncoderMaxLineLength(1 << 20);
		connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(codec));
		connector.setHandler(new IoHandlerAdapter() {
			@Override
			public void messageReceived(IoSession s, Object message) throws Exception {
				// Parsed on the I/O thread. A line that is not JSON throws here, MINA passes that
				// to exceptionCaught, and the session is closed.
				final JSONObject reply = new JSONObject(message.toString());
				main.post(new Runnable() {
					public void run() {
						onReply(reply);
					}
				});
			}

			@Override
			public void sessionClosed(IoSession s) {
				lost(s);
			}

			@Override
			public void exceptionCaught(IoSession s, Throwable cause) {
				// Closing fires sessionClosed, so every error ends in lost() like a dropped
				// connection.
				s.closeNow();
			}
		});
	}

	// ---- connection ----

	/** Opens the connection and logs in; mode 0 (the code-grab screen) also asks for the free code list. */
	public void connect(int mode) {
		send("connect", mode);
		if (mode == 0) {
			// This request becomes the last one, so a later reSend repeats getQiangHao, not
			// connect.
			getQiangHao();
		}
	}

	/** Sends the last request again, on a new connection if the old one is gone. */
	public synchronized void reSend() {
		if (lastLine != null) {
			// Goes through write, not send, so lastCmd and lastLine stay as they are. The repeat
			// gets its own pending entry and timer.
			write(lastCmd, lastLine);
		}
	}

	private void send(String cmd, Object... args) {
		TimeData td = TimeData.getInstance();
		JSONObject req = new JSONObject();
		try {
			req.put("cmd", cmd).put("args", new JSONArray()).put("uuid", "new" + td.uuidutil.getDeviceUuid())
					.put("imei", td.imei);
			for (Object a : args) {
				req.getJSONArray("args").put(a);
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		// Recording and writing under one lock keeps lastLine equal to the line just written when
		// calls come from several threads.
		synchronized (this) {
			lastCmd = cmd;
			lastLine = req.toString();
			write(cmd, lastLine);
		}
	}

	private synchronized void write(String cmd, String line) {
		TimeData td = TimeData.getInstance();
		String to = td.host + ":" + td.port;
		// An existing session is dropped if it is no longer connected or was opened to another
		// host:port, for example after TimeData.port changed.
		if (session != null && (!session.isConnected() || !to.equals(address))) {
			IoSession old = session;
			// Cleared before closing, so when sessionClosed fires for it, lost() sees s != session
			// and ignores it.
			session = null;
			old.closeNow();
		}
		if (session == null) {
			ConnectFuture f = connector.connect(new InetSocketAddress(td.host, td.port));
			// Blocks the caller, while it holds the lock, for up to 5 s, the same as the
			// connector's timeout.
			f.awaitUninterruptibly(5000);
			if (!f.isConnected()) {
				// A failed connect reports 99 at once. The request is not added to pending and no
				// timer is armed.
				status(cmd, 99);
				return;
			}
			session = f.getSession();
			address = to;
		}
		// A fresh array for each write, so the timer removes exactly this entry even when the same
		// cmd is pending twice.
		final String[] request = {cmd, line};
		pending.add(request);
		session.write(line);
		timer.schedule(new TimerTask() {
			public void run() {
				synchronized (SocketClient.this) {
					// remove returns false when a reply or lost() already took the entry, and then
					// nothing is reported.
					if (!pending.remove(request)) {
						return;
					}
				}
				status(request[0], 99);
			}
		}, TIMEOUT);
	}

	/**
	 * The connection went away: a request still waiting is sent again by the screen (98). A session
	 * dropped by write() is ignored before locking, since write() may be waiting for a connect that
	 * this I/O thread completes.
	 */
	private void lost(IoSession s) {
		if (s != session) {
			return;
		}
		synchronized (this) {
			// Checked again under the lock, because write may have replaced the session between
			// the two reads.
			if (s != session) {
				return;
			}
			session = null;
			if (!pending.isEmpty()) {
				// Only the newest waiting request decides which screen is told; the older ones are
				// dropped without a message.
				String cmd = pending.getLast()[0];
				pending.clear();
				// resendtimes is only read here and reset to 0 by a good reply. Values 0, 1 and 2
				// give 98; 3 or more gives 99.
				status(cmd, TimeData.getInstance().resendtimes < 3 ? 98 : 99);
			}
		}
	}

	/** Connection state (9 failed, 98 resend, 99 time-out) to the screen that asked. */
	private void status(String cmd, int what) {
		// The code detail commands go to SameQHInfoActivity's handler. Any other command, or a
		// detail command when that handler is null, goes to the first of the three handlers that
		// is set. For example, getKaiFuList with QiangHaoActivity's handler null and
		// SameQHInfoActivity's handler set goes to SameQHInfoActivity.
		Handler h = "getQiangHaoInfo".equals(cmd) || "getCardYanZheng".equals(cmd) || "ReturnYanZheng".equals(cmd)
				? SameQHInfoActivity.handler : null;
		for (Handler other : new Handler[] {QiangHaoActivity.handler, SameQHInfoActivity.handler,
				YouXikfActivity.handler}) {
			if (h == null) {
				h = other;
			}
		}
		if (h != null) {
			h.sendEmptyMessage(what);
		}
	}

	// ---- the requests ----

	public void getKaiFuList(int offset) {
		send("getKaiFuList", offset);
	}

	/**
	 * The two offsets page the yeyou and shouyou lists separately; apply merges the reply.
	 */
	public void updataGameMessage(int yeyouOffset, int shouyouOffset, int type) {
		send("updataGameMessage", yeyouOffset, shouyouOffset, type);
	}

	public void getSFKaiFuList() {
		send("getSFKaiFuList");
	}

	public void updataSFMessage(int offset) {
		send("updataSFMessage", offset);
	}

	public void getGameDes(String gamename) {
		send("getGameDes", gamename);
	}

	public void updataGameDes(String gamename, int offset) {
		send("updataGameDes", gamename, offset);
	}

	public void getGameContext(String gamename) {
		send("getGameContext", gamename);
	}

	public void getGongLueList(String gamename) {
		send("getGongLueList", gamename);
	}

	public void updataGongLueList(String gamename, int offset) {
		send("updataGongLueList", gamename, offset);
	}

	public void getXinWenList(String gamename) {
		send("getXinWenList", gamename);
	}

	public void updataXinWenList(String gamename, int offset) {
		send("updataXinWenList", gamename, offset);
	}

	public void getXinWenInfo(long id) {
		send("getXinWenInfo", id);
	}

	public void getReMenWangYou() {
		send("getReMenWangYou");
	}

	public void updataReMenWangYou(int offset) {
		send("updataReMenWangYou", offset);
	}

	public void getQiangHao() {
		send("getQiangHao");
	}

	public void UpdateQiangHao(int offset) {
		send("UpdateQiangHao", offset);
	}

	public void getlimitqh() {
		send("getlimitqh");
	}

	public void UpdateLimit(int offset) {
		send("UpdateLimit", offset);
	}

	public void getQiangHaoInfo(long id, String gamename) {
		send("getQiangHaoInfo", id, gamename);
	}

	public void getSameQH(String gamename, int offset) {
		send("getSameQH", gamename, offset);
	}

	public void getCardYanZheng(long id, int type) {
		send("getCardYanZheng", id, type);
	}

	/**
	 * Shares its name with the reply branch in apply and with the routing in status.
	 */
	public void ReturnYanZheng(long id, String code, int type) {
		send("ReturnYanZheng", id, code, type);
	}

	public void getSCList() {
		send("getSCList");
	}

	public void addShouCang(ShouCang sc) {
		send("addShouCang", sc.getQhid());
	}

	public void RemoveShouCang(long id) {
		send("RemoveShouCang", id);
	}

	public void SearchPage(int page) {
		send("SearchPage", page);
	}

	public void SearchGame(String name) {
		send("SearchGame", name);
	}

	public void SearchGift(String name, int type, int offset) {
		send("SearchGift", name, type, offset);
	}

	public void getGuild() {
		send("getGuild");
	}

	public void UpdateGuild(int offset) {
		send("UpdateGuild", offset);
	}

	public void getMGame() {
		send("getMGame");
	}

	public void UpdateMGame(int offset) {
		send("UpdateMGame", offset);
	}

	public void ComTask(int gameid, int task) {
		send("ComTask", gameid, task);
	}

	public void addTaskInfo(int gameid, int taskid) {
		send("addTaskInfo", gameid, taskid);
	}

	public void getTaskLog(int offset) {
		send("getTaskLog", offset);
	}

	public void GetDayJL() {
		send("GetDayJL");
	}

	public void getxmcoin() {
		send("getxmcoin");
	}

	public void getLastTime(String type) {
		send("getLastTime", type);
	}

	public void getxmcjlist() {
		send("getxmcjlist");
	}

	public void getxmcj(int mul) {
		send("getxmcj", mul);
	}

	public void addCoin(String device, String text, int addtype, int type) {
		send("addCoin", device, text, addtype, type);
	}

	public void BindImei(String name, String pwd, int mode) {
		send("BindImei", name, pwd, mode);
	}

	public void getAds() {
		send("getAds");
	}

	public void getApkList() {
		send("getApkList");
	}

	public void addInterestNum(String gamename) {
		send("addInterestNum", gamename);
	}

	public void addPrepareNum(String gamename) {
		send("addPrepareNum", gamename);
	}

	public void AddDownLog(String title, String url, int state, int pageindex) {
		send("AddDownLog", title, url, state, pageindex);
	}

	public void addliuYan(String text) {
		send("addliuYan", text);
	}

	// ---- the replies (main thread) ----

	private void onReply(JSONObject reply) {
		// optString gives an empty cmd for a line without one, and an empty cmd matches no pending
		// entry and no branch in apply.
		String cmd = reply.optString("cmd");
		synchronized (this) {
			// Removes the oldest pending entry with this cmd, so its timer finds nothing. The
			// break right after remove keeps the loop's iterator from being used again.
			for (String[] r : pending) {
				if (r[0].equals(cmd)) {
					pending.remove(r);
					break;
				}
			}
		}
		TimeData td = TimeData.getInstance();
		if (reply.has("error")) {
			status(cmd, 9);
			return;
		}
		// Any good reply, even one for another request, resets the retry count that lost() reads.
		td.resendtimes = 0;
		try {
			apply(cmd, reply, td);
		} catch (Exception e) {
			e.printStackTrace();
			// A missing key or a wrong type stops apply part way. Fields set before the failure
			// stay set, and the screen gets 9.
			status(cmd, 9);
		}
	}

	private void apply(String cmd, JSONObject reply, TimeData td) throws Exception {
		// data is an object for most commands and an array for getSCList, SearchPage, getAds and
		// getApkList; whichever of o and a does not apply is null.
		JSONObject o = reply.optJSONObject("data");
		JSONArray a = reply.optJSONArray("data");
		if ("connect".equals(cmd)) {
			td.xmcoin = o.getInt("xmcoin");
			td.gonggao = o.getString("gonggao");
			td.showad = o.getInt("showad");
			td.gamepic = o.getString("gamepic");
			td.bindtype = o.getInt("bindtype");
			td.info = o.getString("info");
			td.isapp = o.getBoolean("isapp");
			// Both messages go out after the fields are set, so the handler reads the new values.
			post(QiangHaoActivity.handler, 1);
			post(QiangHaoActivity.handler, 4);
		} else if ("getKaiFuList".equals(cmd) || "updataGameMessage".equals(cmd)) {
			// A get replaces the stored rows; an update appends the next page.
			boolean first = "getKaiFuList".equals(cmd);
			List<KaiFuMessage> ye = rows(o.getJSONArray("yeyou"), KaiFuMessage.class);
			List<KaiFuMessage> shou = rows(o.getJSONArray("shouyou"), KaiFuMessage.class);
			List<KaiFuMessage> all = new ArrayList<KaiFuMessage>(ye);
			all.addAll(shou);
			// Both lists are merged in ascending kftime order. The sort is stable, so at equal
			// times yeyou rows stay ahead of shouyou rows.
			Collections.sort(all, new Comparator<KaiFuMessage>() {
				public int compare(KaiFuMessage x, KaiFuMessage y) {
					return Long.compare(x.getKftime(), y.getKftime());
				}
			});
			put(td.yeyoulist, ye, first);
			put(td.shouyoulist, shou, first);
			put(td.kaifulist, all, first);
			td.isyekflistover = o.getBoolean("yeover");
			td.isshoukflistover = o.getBoolean("shouover");
			post(KaiFuList.handler, 5);
			if (!first) {
				post(TaskList.handler, 5);
				post(WeekTaskList.handler, 5);
			}
		} else if ("getSFKaiFuList".equals(cmd) || "updataSFMessage".equals(cmd)) {
			put(td.sfkflist, rows(o.getJSONArray("list"), KaiFuMessage.class), cmd.startsWith("get"));
			td.issflistover = o.getBoolean("isover");
			post(SFKaiFuList.handler, 5);
		} else if ("getGameDes".equals(cmd)) {
			td.gameinfo = gameInfo(o.getJSONObject("gameinfo"));
			List<GameDes> des = rows(o.getJSONArray("list"), GameDes.class);
			put(td.gamedes, des, true);
			// Posted 1 then 2, after both gameinfo and gamedes are set.
			post(KaiFuInfoActivity.handler, 1);
			post(KaiFuInfoActivity.handler, 2);
			if (QH_KF_InfoActivity.handler != null) {
				// This screen gets the new rows themselves as obj, not the stored list.
				QH_KF_InfoActivity.handler.obtainMessage(1, des).sendToTarget();
			}
		} else if ("updataGameDes".equals(cmd)) {
			List<GameDes> des = rows(o.getJSONArray("list"), GameDes.class);
			put(td.gamedes, des, false);
			// The game header is built only if none is stored, while isover is updated on every
			// page.
			if (td.gameinfo == null) {
				td.gameinfo = gameInfo(o.getJSONObject("gameinfo"));
			}
			td.gameinfo.setIsover(o.getBoolean("isover"));
			td.islogin = false;
			post(KaiFuInfoActivity.handler, 3);
			if (QH_KF_InfoActivity.handler != null) {
				QH_KF_InfoActivity.handler.obtainMessage(3, des).sendToTarget();
			}
		} else if ("getGameContext".equals(cmd)) {
			td.gameinfo = gameInfo(o.getJSONObject("gameinfo"));
			post(GameInfoActivity.handler, 3);
			post(GameInfoActivity.handler, 1);
		} else if (cmd.endsWith("GongLueList")) {
			put(td.gongluelist, rows(o.getJSONArray("list"), GameNews.class), cmd.startsWith("get"));
			td.isgonglueover = o.getBoolean("isover");
			td.isxwover = td.isgonglueover;
			post(GongLueActivity.handler, 1);
		} else if (cmd.endsWith("XinWenList")) {
			put(td.xinwenlist, rows(o.getJSONArray("list"), GameNews.class), cmd.startsWith("get"));
			td.isxwover = o.getBoolean("isover");
			post(XinWenActivity.handler, 1);
		} else if ("getXinWenInfo".equals(cmd)) {
			// WebInfoActivity reads td.xinwen when it gets 16, so the field is set before any
			// message is posted.
			td.xinwen = fill(new GameNews(), o);
			td.ReMenContent = td.xinwen.getContext();
			if (td.ispubuxinwen) {
				post(RemenActivity.handler, 6);
				post(PuBuActivity.handler, 6);
			}
			post(WebInfoActivity.handler, 16);
			post(YouXikfActivity.handler, 16);
		} else if ("getReMenWangYou".equals(cmd) || "updataReMenWangYou".equals(cmd)) {
			boolean first = cmd.startsWith("get");
			put(td.remens, rows(o.getJSONArray("list"), ReMenWangYou.class), first);
			td.isremenover = o.getBoolean("isover");
			// Both screens get 3 after a first page and 4 after a further one.
			post(RemenActivity.handler, first ? 3 : 4);
			post(PuBuActivity.handler, first ? 3 : 4);
		} else if ("getQiangHao".equals(cmd) || "UpdateQiangHao".equals(cmd)) {
			put(td.qianghaolist, rows(o.getJSONArray("list"), QiangHao.class), cmd.startsWith("get"));
			td.isqhover = o.getBoolean("isover");
			post(QiangHaoActivity.handler, cmd.startsWith("get") ? 13 : 18);
		} else if ("getlimitqh".equals(cmd) || "UpdateLimit".equals(cmd)) {
			put(td.limitqianghaolist, rows(o.getJSONArray("list"), QiangHao.class), cmd.startsWith("get"));
			td.islimitqhover = o.getBoolean("isover");
			post(QiangHaoActivity.handler, 6);
		} else if ("getSameQH".equals(cmd)) {
			// Always a fresh list, but its end flag is shared with the main code list (isqhover).
			put(td.samelist, rows(o.getJSONArray("list"), QiangHao.class), true);
			td.isqhover = o.getBoolean("isover");
			post(SameQHActivity.handler, 1);
		} else if ("SearchGift".equals(cmd)) {
			// The reply's own offset decides: 0 replaces the list and anything else appends. The
			// SearchGame reply also replaces this list.
			put(td.searchgift, rows(o.getJSONArray("list"), QiangHao.class), o.getInt("offset") == 0);
			td.issxqhover = o.getBoolean("isover");
			post(QiangHaoActivity.handler, 12);
		} else if ("getQiangHaoInfo".equals(cmd)) {
			td.gameinfo = gameInfo(o);
			post(SameQHInfoActivity.handler, 14);
			if (SameQHInfoActivity.handler != null) {
				SameQHInfoActivity.handler.obtainMessage(1, td.gameinfo.getGamecontext()).sendToTarget();
			}
		} else if ("getCardYanZheng".equals(cmd)) {
			// Here data is a base64 string. decodeByteArray returns null when the bytes are not an
			// image, and that null is posted as obj.
			byte[] png = Base64.decode(reply.getString("data"), Base64.DEFAULT);
			// The detail screen's handler is preferred; the code-grab screen gets the message only
			// when the detail handler is null.
			Handler h = SameQHInfoActivity.handler != null ? SameQHInfoActivity.handler : QiangHaoActivity.handler;
			if (h != null) {
				h.obtainMessage(28, BitmapFactory.decodeByteArray(png, 0, png.length)).sendToTarget();
			}
		} else if ("ReturnYanZheng".equals(cmd)) {
			Handler h = SameQHInfoActivity.handler != null ? SameQHInfoActivity.handler : QiangHaoActivity.handler;
			if (h != null) {
				// 33 is sent only on success; 29 with the reply's text always follows.
				if (o.getBoolean("ok")) {
					h.sendEmptyMessage(33);
				}
				h.obtainMessage(29, o.getString("info")).sendToTarget();
			}
		} else if ("getSCList".equals(cmd)) {
			put(td.dylist, rows(a, ShouCang.class), true);
			post(QiangHaoActivity.handler, 40);
		} else if ("addShouCang".equals(cmd) || "RemoveShouCang".equals(cmd)) {
			if (BaseActivity.basehandler != null) {
				// Both commands return a plain string in data, which is passed on as obj.
				BaseActivity.basehandler.obtainMessage(8, reply.getString("data")).sendToTarget();
			}
		} else if ("SearchPage".equals(cmd)) {
			put(td.searchpage, rows(a, KaiFuMessage.class), true);
			SearchActivity.sendhandlerMessage(2);
		} else if ("SearchGame".equals(cmd)) {
			put(td.searchlist, rows(o.getJSONArray("list"), KaiFuMessage.class), true);
			put(td.searchgift, rows(o.getJSONArray("gift"), QiangHao.class), true);
			SearchActivity.sendhandlerMessage(1);
		} else if ("getGuild".equals(cmd) || "UpdateGuild".equals(cmd)) {
			put(td.ghlist, rows(o.getJSONArray("list"), Guild.class), cmd.startsWith("get"));
			td.isghover = o.getBoolean("isover");
			post(QiangHaoActivity.handler, cmd.startsWith("get") ? 25 : 26);
		} else if ("getMGame".equals(cmd) || "UpdateMGame".equals(cmd)) {
			put(td.gmlist, rows(o.getJSONArray("list"), GameManagement.class), cmd.startsWith("get"));
			td.isgmover = o.getBoolean("isover");
			post(TaskList.handler, 5);
		} else if ("ComTask".equals(cmd)) {
			boolean ok = o.getBoolean("ok");
			td.comtaskxmcoin = ok ? o.getInt("xmcoin") : 0;
			td.comtaskxminfo = o.getString("info");
			if (MTaskHallActivity.handler != null) {
				// arg1 carries the task id from the reply; 48 means ok is true, 49 that it is
				// false.
				MTaskHallActivity.handler.obtainMessage(ok ? 48 : 49, o.getInt("task"), 0).sendToTarget();
			}
		} else if ("addTaskInfo".equals(cmd)) {
			post(MTaskHallActivity.handler, 36);
		} else if ("getTaskLog".equals(cmd)) {
			// An offset of 0 in the reply starts the log anew. The end flag travels as obj instead
			// of in a TimeData field.
			put(td.loglist, rows(o.getJSONArray("list"), TaskCoinLog.class), o.getInt("offset") == 0);
			if (TaskLogList.handler != null) {
				TaskLogList.handler.obtainMessage(1, o.getBoolean("isover")).sendToTarget();
			}
		} else if ("GetDayJL".equals(cmd)) {
			if (WeekTaskList.handler != null) {
				// The data is passed on unparsed, as a JSON string.
				WeekTaskList.handler.obtainMessage(1, o.toString()).sendToTarget();
			}
		} else if ("getxmcoin".equals(cmd)) {
			td.xmcoin = o.getInt("xmcoin");
			td.showad = o.getInt("showad");
			td.gamepic = o.getString("gamepic");
			td.info = o.getString("info");
			// isxmget chooses between the coin screen and the code-grab screen's message 4.
			if (td.isxmget) {
				XMCoinActivity.sendhandlerMessage(1);
				XMCoinActivity.sendhandlerMessage(3);
			} else {
				post(QiangHaoActivity.handler, 4);
			}
		} else if ("getLastTime".equals(cmd)) {
			td.needday = o.getString("needday");
			XMCoinActivity.sendhandlerMessage(2);
		} else if ("getxmcjlist".equals(cmd) || "getxmcj".equals(cmd)) {
			if (LotteryActivity.Lotteryhandler != null) {
				// 9 answers getxmcj and 10 answers getxmcjlist, each with the data as raw JSON
				// text.
				LotteryActivity.Lotteryhandler.obtainMessage("getxmcj".equals(cmd) ? 9 : 10, o.toString()).sendToTarget();
			}
		} else if ("addCoin".equals(cmd)) {
			td.xmcoin = o.getInt("xmcoin");
			td.addxmcoin = o.getInt("coin");
			post(MGameActivity.handler, 4);
			post(MGameActivity.handler, 12);
		} else if ("BindImei".equals(cmd)) {
			td.xmcoin = o.getInt("xmcoin");
			td.bindtype = o.getInt("bindtype");
			td.info = o.getString("bindinfo");
			if (BindActivity.handler != null) {
				// arg1 is the reply's type and obj is its info text; message 1 to the same handler
				// follows.
				BindActivity.handler.obtainMessage(3, o.getInt("type"), 0, o.getString("info")).sendToTarget();
			}
			post(BindActivity.handler, 1);
			XMCoinActivity.sendhandlerMessage(1);
			XMCoinActivity.sendhandlerMessage(3);
			post(YingYongSZActivity.handler, 1);
		} else if ("getAds".equals(cmd)) {
			put(td.ads, rows(a, ADData.class), true);
			post(QiangHaoActivity.handler, td.ads.isEmpty() ? 21 : 23);
		} else if ("getApkList".equals(cmd)) {
			put(td.apklist, rows(a, MyApkInfo.class), true);
			post(BaseActivity.basehandler, 6);
		}
		// addInterestNum, addPrepareNum, AddDownLog, addliuYan: counters and logs, nothing to show
	}

	private static void post(Handler h, int what) {
		if (h != null) {
			h.sendEmptyMessage(what);
		}
	}

	/**
	 * Changes the TimeData list in place and never replaces it, so anything holding that list sees
	 * the new rows.
	 */
	private static <T> void put(List<T> list, List<T> rows, boolean replace) {
		if (replace) {
			list.clear();
		}
		list.addAll(rows);
	}

	/** A GameInfo from the reply, with the icon from the picture cache when a loader has fetched it. */
	private static GameInfo gameInfo(JSONObject o) throws Exception {
		GameInfo gi = fill(new GameInfo(), o);
		gi.setGameicon(Tools.ReadBitmap(Tools.getImageName(gi.getPicurl())));
		return gi;
	}

	static <T> List<T> rows(JSONArray a, Class<T> type) throws Exception {
		List<T> list = new ArrayList<T>();
		for (int i = 0; i < a.length(); i++) {
			// Each element must be a JSON object, and type needs a public no-argument constructor,
			// or the reply fails with 9.
			list.add(fill(type.newInstance(), a.getJSONObject(i)));
		}
		return list;
	}

	/** Sets each property of the bean whose name is a key of o (set<Key>), converting the value to the setter's type. */
	static <T> T fill(T bean, JSONObject o) throws Exception {
		// getMethods includes inherited public setters, so QiangHao rows get the KaiFuMessage
		// fields.
		for (Method m : bean.getClass().getMethods()) {
			String n = m.getName();
			if (n.length() > 3 && n.startsWith("set") && m.getParameterTypes().length == 1) {
				// The key is the setter name without set, with its first letter lowered:
				// setGamename gives gamename, setIsover gives isover and setTypeid2 gives typeid2.
				String key = Character.toLowerCase(n.charAt(3)) + n.substring(4);
				Class<?> t = m.getParameterTypes()[0];
				// Missing keys and JSON null values are skipped, so the field keeps its default.
				if (!o.has(key) || o.isNull(key)) {
					continue;
				}
				// Setters with a parameter type not listed below, such as Bitmap, are never
				// called.
				if (t == String.class) {
					m.invoke(bean, o.getString(key));
				} else if (t == int.class) {
					// The org.json getters convert compatible values and throw on others, which
					// fails the whole reply.
					m.invoke(bean, o.getInt(key));
				} else if (t == long.class) {
					m.invoke(bean, o.getLong(key));
				} else if (t == boolean.class) {
					m.invoke(bean, o.getBoolean(key));
				} else if (t == double.class) {
					m.invoke(bean, o.getDouble(key));
				} else if (t == int[].class || t == String[].class) {
					JSONArray a = o.getJSONArray(key);
					Object v = java.lang.reflect.Array.newInstance(t.getComponentType(), a.length());
					for (int i = 0; i < a.length(); i++) {
						java.lang.reflect.Array.set(v, i, t == int[].class ? (Object) a.getInt(i) : a.getString(i));
					}
					m.invoke(bean, v);
				}
			}
		}
		return bean;
	}
}
