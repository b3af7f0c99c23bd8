/*
 * Test helper for the Robolectric tests. reset() must run first in every test: it starts the
 * Server once per JVM, clears static app state by reflection and points the TimeData addresses at
 * the Server's ports. Tests then drive screens through start() and next(), and waitFor() keeps
 * idling the main looper so that replies posted from background threads get handled. texts()
 * flattens what a view tree shows into one string for assertions, and backend() reads the Server's
 * recorded data while holding its lock.
 */
package com.quaberio.alarm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaberio.server.Server;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

/**
 * Runs the app as a user would under Robolectric, against the back-end stand-in.
 */
public class App {
	/**
	 * Shared by every test in the JVM and never stopped here, so later tests reuse its ports and
	 * its accumulated data.
	 */
	public static Server server;

	/**
	 * Starts the stand-in once, forgets the app state of earlier tests (the singletons and static
	 * handlers and databases of the screens) and points the app at the stand-in.
	 */
	public static void reset() throws Exception {
		if (server == null) {
			// Runs only on the first reset; every later test keeps this instance.
			server = Server.start(0, 0);
		}
		// Set again on every reset, so a value written by one test does not reach the next.
		server.versionCode = 1;
		// An installed app is signed; Robolectric's package has no signature.
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.quaberio.alarm").signatures = new Signature[] { new Signature("0a0b") };
		// Scans the compiled classes under target/classes, so the app classes must be built there
		// first and the root package must match that directory.
		forget(new File("target/classes/com/quaberio"), "com.quaberio");
		TimeData td = TimeData.getInstance();
		td.port = server.socketPort;
		td.server = td.downserver = "http://127.0.0.1:" + server.httpPort + "/";
		td.baseurl = td.starturl = td.server + "portal/";
	}

	/**
	 * Each directory level appends its name to pkg, so target/classes/com/quaberio/alarm/App.class
	 * maps to com.quaberio.alarm.App.
	 */
	private static void forget(File dir, String pkg) throws Exception {
		for (File f : dir.listFiles()) {
			String name = f.getName();
			if (f.isDirectory()) {
				forget(f, pkg + "." + name);
			} else if (name.endsWith(".class") && !name.contains("$")) {
				// Class.forName also runs the static initializer of a class that is not yet
				// initialized.
				Class<?> c = Class.forName(pkg + "." + name.replace(".class", ""));
				for (Field field : c.getDeclaredFields()) {
					Class<?> type = field.getType();
					// Only non-final static fields are nulled, and only those typed as the class
					// itself (a singleton), Handler or DBHelper. All other statics keep their
					// values across tests.
					if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
							&& (type == c || type == Handler.class || type == DBHelper.class)) {
						field.setAccessible(true);
						field.set(null, null);
					}
				}
			}
		}
	}

	/** What the stand-in holds under that field (feedback, download log), as text. */
	public static String backend(String field) {
		Object backend = ReflectionHelpers.getField(server, "backend");
		// Reading while holding the backend object's monitor orders this read with any writer that
		// holds the same monitor.
		synchronized (backend) {
			// String.valueOf returns "null" for a null field instead of throwing.
			return String.valueOf((Object) ReflectionHelpers.getField(backend, field));
		}
	}

	/** Idles the main looper until the condition holds, the replies of the stand-in arriving meanwhile. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Each wait gets 15 seconds. The deadline is checked after the condition, so a condition
		// met on the last pass still succeeds.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// idle() runs every task already posted to the main looper, where replies from
			// background threads land; the sleep below gives those threads time to post more.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start, resume and visible, so its layout is
		// already shown on return.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits for the next activity the app starts, and starts it. */
	public static Activity next() throws Exception {
		// A one-element array lets the anonymous Callable hand back the intent, since it can only
		// capture effectively final locals.
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes the intent it returns, so successive next() calls
				// handle the started activities one by one, in order.
				started[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return started[0] != null;
			}
		});
		// Throws if the started component is not an Activity subclass on the test classpath.
		Class<? extends Activity> cls = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
		return start(cls, started[0]);
	}

	/** The texts shown on the view and its children. */
	public static String texts(View v) {
		// A hidden or gone view contributes nothing, nor does its subtree. A visible TextView
		// showing "Hi" yields "Hi\n".
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		StringBuilder s = new StringBuilder();
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			s.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				s.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return s.toString();
	}

	public static void screenshot(Activity a, File file) throws Exception {
		View v = a.getWindow().getDecorView();
		assertNotNull(v);
		// Math.max keeps the bitmap at least 1x1 when the decor view has not been laid out, since
		// createBitmap rejects zero sizes.
		Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		FileOutputStream out = new FileOutputStream(file);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
