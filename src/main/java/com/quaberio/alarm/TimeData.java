/*
 * Keeps the app's process-wide state in one lazily created object reached through getInstance.
 * Only that accessor is synchronized; the fields are plain public values with initial defaults.
 * Screens and network replies share state only through these fields, so a field's meaning is
 * whatever its writers and readers agree on, e.g. befortime written by MainActivity and used for
 * alarm lead time.
 */
package com.quaberio.alarm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;

import com.quaberio.check.ApplicationInfo;
import com.quaberio.download.Downloader;
import com.quaberio.downlist.DownManager_info;
import com.quaberio.dto.GameInfo;
import com.quaberio.dto.KaiFuMessage;
import com.quaberio.dto.QiangHao;
import com.quaberio.mina.SocketClient;
import com.quaberio.model.ADData;
import com.quaberio.model.CardNum;
import com.quaberio.model.GameDes;
import com.quaberio.model.GameManagement;
import com.quaberio.model.GameNews;
import com.quaberio.model.Guild;
import com.quaberio.model.MyApkInfo;
import com.quaberio.model.ReMenWangYou;
import com.quaberio.model.ShouCang;
import com.quaberio.model.TaskCoinLog;
import com.quaberio.model.TaskInfo;
import com.quaberio.model.XMGift;
import com.quaberio.util.DeviceUuidFactory;

/**
 * The app's shared state: the screens read and write these fields directly, and the
 * SocketClient replies fill them before posting the handler message a screen waits for.
 * Lists that adapters hold are created here once; replies clear and refill them.
 */
public class TimeData {
	private static TimeData instance;

	public static synchronized TimeData getInstance() {
		if (instance == null) {
			instance = new TimeData();
		}
		return instance;
	}

	// back-end addresses (tests point them at the stand-in)
	public String host = "127.0.0.1";
	/**
	 * Socket port used with host; the HTTP addresses below carry their own port.
	 */
	public int port = 9527;
	public String server = "http://127.0.0.1:9528/";
	public String downserver = "http://127.0.0.1:9528/";
	/**
	 * Computed once when the object is built, so changing server later leaves baseurl and starturl
	 * unchanged; with the default server it is server followed by portal/.
	 */
	public String baseurl = server + "portal/";
	/**
	 * The page the PUBU tab opens; it starts as the portal, and screens overwrite it before
	 * switching to that tab.
	 */
	public String starturl = baseurl;
	/**
	 * Passed to WXAPIFactory.createWXAPI and registerApp in MainActivity.
	 */
	public String appid = "wx_app_id";

	// connection, device
	public SocketClient androidclient;
	public DeviceUuidFactory uuidutil;
	public String imei = "";
	public int nettype = 0;
	public boolean islogin = false;
	public int resendtimes = 0;
	public Resources r;

	// coins, binding, tasks
	public int xmcoin = 0;
	public int addxmcoin = 0;
	public int comtaskxmcoin = 0;
	public String comtaskxminfo = "";
	public String needday = "";
	public String info = "";
	public int bindtype = 0;
	public boolean isxmget = false;
	/**
	 * Set to true by MainActivity.share before each WeChat request.
	 */
	public boolean isrenwufenxiang = false;
	/**
	 * Picks the WeChat scene in MainActivity.share: true sends to a chat, false to the timeline.
	 */
	public boolean iswx = true;
	public int isjilu = 0;
	public TaskInfo taskinfo;
	public List<TaskCoinLog> loglist = new ArrayList<TaskCoinLog>();
	public List<XMGift> Lotterylist = new ArrayList<XMGift>();

	// screens and switches
	public int activityTag = 0;
	public int pageindex = 0;
	public int showtype = 0;
	public int qianghaotype = 0;
	public int timenotice = 0;
	public boolean tabchange = false;
	public boolean isapp = true;
	/**
	 * Read by KaiFuMainActivity.download: true starts downService, false opens the link in a
	 * browser.
	 */
	public boolean isnotice = true;
	/**
	 * Lead time in minutes. MainActivity replaces it from the kftime preference with 30, 15, 5 or
	 * 0, so 30 holds only until that runs.
	 */
	public int befortime = 30;
	public String tsmsg = "";
	public String gonggao = "";
	public int showad = 0;
	public String gamepic = "";
	public List<ADData> ads = new ArrayList<ADData>();

	// open-server lists
	public List<KaiFuMessage> kaifulist = new ArrayList<KaiFuMessage>();
	public List<KaiFuMessage> yeyoulist = new ArrayList<KaiFuMessage>();
	public List<KaiFuMessage> shouyoulist = new ArrayList<KaiFuMessage>();
	public List<KaiFuMessage> sfkflist = new ArrayList<KaiFuMessage>();
	public boolean isyekflistover = false;
	public boolean isshoukflistover = false;
	public boolean issflistover = false;

	// one game: info, servers, news, guides
	public GameInfo gameinfo;
	/**
	 * Per-name stores kept next to the single current gameinfo; KaiFuMainActivity.download reads
	 * only gameinfo.
	 */
	public Map<String, GameInfo> gameinfobyname = new HashMap<String, GameInfo>();
	public List<GameDes> gamedes = new ArrayList<GameDes>();
	public Map<String, List<GameDes>> gdsbyname = new HashMap<String, List<GameDes>>();
	public List<GameNews> xinwenlist = new ArrayList<GameNews>();
	public List<GameNews> gongluelist = new ArrayList<GameNews>();
	public GameNews xinwen;
	public GameNews gonglue;
	public int xinwenid = 0;
	public boolean isxwover = false;
	public boolean isgonglueover = false;

	// favourites and alarms
	public List<GameDes> mylovelist = new ArrayList<GameDes>();
	public List<Long> myloveid = new ArrayList<Long>();
	public List<GameDes> timetasks = new ArrayList<GameDes>();

	// code grabbing
	public List<QiangHao> qianghaolist = new ArrayList<QiangHao>();
	public List<QiangHao> limitqianghaolist = new ArrayList<QiangHao>();
	public List<QiangHao> samelist = new ArrayList<QiangHao>();
	public boolean isqhover = false;
	public boolean islimitqhover = false;
	public long cardinfoid = 0;
	public String cardinfo = "";
	public String qhgamename = "";
	public List<String> hasQHname = new ArrayList<String>();
	public List<ShouCang> dylist = new ArrayList<ShouCang>();
	public List<CardNum> chlist = new ArrayList<CardNum>();
	public List<Guild> ghlist = new ArrayList<Guild>();
	public boolean isghover = false;

	// search
	public int searchid = 0;
	public List<KaiFuMessage> searchpage = new ArrayList<KaiFuMessage>();
	public List<KaiFuMessage> searchlist = new ArrayList<KaiFuMessage>();
	public List<QiangHao> searchgift = new ArrayList<QiangHao>();
	public boolean issxqhover = false;

	// hot news (PUBU)
	public List<ReMenWangYou> remens = new ArrayList<ReMenWangYou>();
	public String ReMenContent = "";
	public boolean isremenover = false;
	public boolean ispubuxinwen = false;
	/**
	 * Five slots, all null until filled.
	 */
	public Bitmap[] defuleimgs = new Bitmap[5];

	// game management, downloads, installed apps
	public List<GameManagement> gmlist = new ArrayList<GameManagement>();
	public List<GameManagement> gmupdatelist = new ArrayList<GameManagement>();
	public List<GameManagement> gminstalllist = new ArrayList<GameManagement>();
	public List<GameManagement> gmdownlist = new ArrayList<GameManagement>();
	public boolean isgmover = false;
	public List<MyApkInfo> apklist = new ArrayList<MyApkInfo>();
	public List<ApplicationInfo> hasapplist = new ArrayList<ApplicationInfo>();
	public List<ApplicationInfo> needUpdateapps = new ArrayList<ApplicationInfo>();
	public DownManager_info downManager_info;
	public Map<String, GameManagement> downgm = new HashMap<String, GameManagement>();
	public Map<String, GameManagement> downingMap = new HashMap<String, GameManagement>();
	public Map<String, Downloader> downloaders = new HashMap<String, Downloader>();
	public Handler downhandler;
	/**
	 * Raised by one for each download KaiFuMainActivity starts, giving each its titleId.
	 */
	public int downid = 0;
	public int threadnum = 3;
}
