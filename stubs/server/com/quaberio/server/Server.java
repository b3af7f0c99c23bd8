/*
 * Loads the seed JSON from the working directory into a Backend, then starts an HTTP server and a
 * MINA newline-delimited socket acceptor, both on 127.0.0.1. The HTTP port is fixed before the
 * acceptor binds, because each socket line is parsed as JSON and passed to backend.handle with a
 * base URL built from that port; a failed reply still echoes the request's cmd along with an
 * error. serve routes by path: version JSON from the volatile fields, portal HTML from
 * backend.hots, a PNG coloured by the path's hash, or, for named APKs, repeatable pseudo-random
 * bytes seeded by that hash; all other paths get 404. A single byte range is answered with 206.
 * Backend's lists are read under synchronized(backend). png and chunk assemble deflated RGB rows
 * into CRC-checked PNG chunks.
 */
package com.quaberio.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the app's back-end, on 127.0.0.1: the JSON-line socket service (MINA) that
 * SocketClient and the native library talk to, and over HTTP the pictures (a solid-colour PNG
 * per path), the APK downloads that the data names (a fixed payload per name), GET /version and
 * GET /portal/; any other path gets 404.
 * Seed data: stubs/server/data.json, read from the working directory.
 */
public class Server {
	public final int socketPort;
	public final int httpPort;
	/** The app version that GET /version offers; tests may change it. */
	public volatile int versionCode;
	public volatile String versionName;

	final Backend backend;
	final NioSocketAcceptor acceptor;
	final HttpServer http;

	public static void main(String[] args) throws Exception {
		Server s = start(9527, 9528);
		System.out.println("stand-in server: socket " + s.socketPort + ", http " + s.httpPort);
		Thread.currentThread().join();
	}

	/** Starts both services on 127.0.0.1; 0 picks a free port. */
	public static Server start(int socketPort, int httpPort) throws Exception {
		String json = new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), "UTF-8");
		return new Server(new Backend(new JSONObject(json)), socketPort, httpPort);
	}

	Server(Backend backend, int socketPort, int httpPort) throws Exception {
		this.backend = backend;
		JSONObject v = backend.data.getJSONObject("version");
		versionCode = v.getInt("version_code");
		versionName = v.getString("version_name");
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					serve(ex);
				} catch (JSONException e) {
					throw new IOException(e);
				}
			}
		});
		http.start();
		this.httpPort = http.getAddress().getPort();

		acceptor = new NioSocketAcceptor();
		TextLineCodecFactory codec = new TextLineCodecFactory(Charset.forName("UTF-8"));
		codec.setDecoderMaxLineLength(1 << 20);
		codec.setEncoderMaxLineLength(1 << 20);
		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(codec));
		acceptor.setReuseAddress(true);
		acceptor.setHandler(new IoHandlerAdapter() {
			@Override
			public void messageReceived(IoSession session, Object message) throws Exception {
				String line = message.toString().trim();
				if (line.length() == 0) {
					return;
				}
				String host = ((InetSocketAddress) session.getLocalAddress()).getAddress().getHostAddress();
				String base = "http://" + host + ":" + Server.this.httpPort + "/";
				JSONObject reply;
				try {
					reply = Server.this.backend.handle(new JSONObject(line), base);
				} catch (Exception e) {
					reply = new JSONObject().put("cmd", new JSONObject(line).optString("cmd")).put("error", String.valueOf(e));
				}
				session.write(reply.toString());
			}

			@Override
			public void exceptionCaught(IoSession session, Throwable cause) {
				session.closeNow();
			}
		});
		acceptor.bind(new InetSocketAddress("127.0.0.1", socketPort));
		this.socketPort = acceptor.getLocalAddress().getPort();
	}

	public void stop() {
		acceptor.unbind();
		acceptor.dispose();
		http.stop(0);
	}

	void serve(HttpExchange ex) throws IOException, JSONException {
		String path = ex.getRequestURI().getPath();
		byte[] body;
		String type;
		if (path.equals("/version")) {
			body = new JSONObject().put("version_code", versionCode).put("version_name", versionName)
					.put("url", backend.data.getJSONObject("version").getString("url")).toString().getBytes("UTF-8");
			type = "application/json; charset=utf-8";
		} else if (path.startsWith("/portal")) {
			body = portal().getBytes("UTF-8");
			type = "text/html; charset=utf-8";
		} else if (path.matches(".*\\.(png|jpg|jpeg|gif)")) {
			int c = path.hashCode();
			body = png(64, 64, new int[] {c >> 16 & 0xff, c >> 8 & 0xff, c & 0xff}, null, 0);
			type = "image/png";
		} else if (path.endsWith(".apk") && named(path.substring(1))) {
			Random r = new Random(path.hashCode());
			body = new byte[4096 + r.nextInt(4096)];
			r.nextBytes(body);
			type = "application/vnd.android.package-archive";
		} else {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		// "Range: bytes=from-[to]" (a resumed or multi-part download) gets those bytes only.
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = 0, to = body.length - 1;
		if (range != null && range.matches("bytes=\\d+-\\d*")) {
			String[] fromTo = range.substring(6).split("-");
			from = Integer.parseInt(fromTo[0]);
			to = fromTo.length > 1 ? Math.min(Integer.parseInt(fromTo[1]), to) : to;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
			ex.sendResponseHeaders(206, to - from + 1);
		} else {
			ex.sendResponseHeaders(200, body.length);
		}
		OutputStream out = ex.getResponseBody();
		out.write(body, from, to - from + 1);
		out.close();
	}

	/** Whether the data names that APK: a game's download address, the update list's, the update version's. */
	boolean named(String apk) throws JSONException {
		if (apk.equals(backend.data.getJSONObject("version").getString("url"))) {
			return true;
		}
		JSONArray apks = backend.data.getJSONArray("apks");
		for (int i = 0; i < apks.length(); i++) {
			if (apk.equals(apks.getJSONObject(i).getString("apk_name"))) {
				return true;
			}
		}
		synchronized (backend) {
			for (JSONObject g : backend.gameList) {
				if (apk.equals(g.getString("regurl"))) {
					return true;
				}
			}
		}
		return false;
	}

	/** The portal page: the hot articles and the ads of the seed data. */
	String portal() {
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>开服闹钟</title></head><body>"
				+ "<h2>开服闹钟 · 游戏门户</h2><ul>");
		synchronized (backend) {
			for (JSONObject h : backend.hots) {
				html.append("<li>" + h.optString("title") + "</li>");
			}
		}
		return html.append("</ul></body></html>").toString();
	}

	/** 3x5 pixel digits 0-9, one bit per pixel, rows from the top. */
	static final int[] DIGITS = {075557, 026227, 071747, 071717, 055711, 074717, 074757, 071111, 075757, 075717};

	/** A captcha picture: the digits in dark on a light background. */
	static byte[] captcha(String text) {
		return png(text.length() * 24 + 12, 42, new int[] {230, 230, 210}, text, 6);
	}

	/**
	 * A PNG of w x h pixels in one colour; with text, its digits are drawn in dark grey at the
	 * given scale.
	 */
	static byte[] png(int w, int h, int[] rgb, String text, int scale) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(raw);
			for (int y = 0; y < h; y++) {
				z.write(0);
				for (int x = 0; x < w; x++) {
					boolean ink = false;
					if (text != null) {
						int i = (x - 6) / (4 * scale), px = (x - 6) % (4 * scale) / scale, py = (y - 6) / scale;
						ink = x >= 6 && i < text.length() && px < 3 && py < 5 && y >= 6
								&& (DIGITS[text.charAt(i) - '0'] >> (14 - py * 3 - px) & 1) == 1;
					}
					for (int k = 0; k < 3; k++) {
						z.write(ink ? 60 : rgb[k]);
					}
				}
			}
			z.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
			chunk(out, "IHDR", new byte[] {(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
					(byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes("US-ASCII");
		int n = data.length;
		out.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(t);
		out.write(data);
		long c = crc.getValue();
		out.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
	}
}
