package com.quaberio.alarm;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.quaberio.server.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * The program's start (stubs/start runs it): the stand-in on its default ports, then the launcher
 * activity, through the first-run guide to the main screen, whose texts are printed and whose
 * screenshot is saved to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		App.server = Server.start(9527, 9528);
		App.reset();
		App.start(GameAlarmLogo.class, new Intent());
		Activity screen = App.next();
		if (screen instanceof ViewPagerDemoActivity) {
			System.out.println("== " + screen.getClass().getSimpleName() + "\n" + App.texts(screen.getWindow().getDecorView()));
			ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);
			pager.setCurrentItem(pager.getAdapter().getCount() - 1);
			pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.btn).performClick();
			screen = App.next();
		}
		final MainActivity main = (MainActivity) screen;
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) main.getCurrentActivity().findViewById(R.id.freeqhlist);
				return list != null && list.getCount() > 0;
			}
		});
		System.out.println("== " + main.getClass().getSimpleName() + "\n" + App.texts(main.getWindow().getDecorView()));
		App.screenshot(main, new File("target/screen.png"));
		System.out.println("screenshot: target/screen.png");
	}
}
