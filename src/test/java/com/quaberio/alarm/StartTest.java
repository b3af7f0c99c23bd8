package com.quaberio.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() throws Exception {
		App.reset();
	}

	@Test
	public void firstRunShowsTheGuideThenTheMainScreenWithTheCodeList() throws Exception {
		App.start(GameAlarmLogo.class, new Intent());
		Activity guide = App.next();
		assertEquals(ViewPagerDemoActivity.class, guide.getClass());
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		pager.setCurrentItem(2);
		pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.btn).performClick();
		assertFalse(guide.getSharedPreferences("ydinfo", 0).getBoolean("isfirst", true));
		final MainActivity main = (MainActivity) App.next();
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) main.getCurrentActivity().findViewById(R.id.freeqhlist);
				return list != null && list.getCount() > 10;
			}
		});
		assertTrue(App.texts(main.getWindow().getDecorView()).contains(TimeData.getInstance().qianghaolist.get(0).getGamename()));
	}

	@Test
	public void laterRunGoesStraightToTheMainScreen() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("ydinfo", 0).edit().putBoolean("isfirst", false).commit();
		Activity logo = App.start(GameAlarmLogo.class, new Intent());
		assertFalse(logo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(MainActivity.class, App.next().getClass());
	}

	@Test
	public void newerVersionOffersTheUpdate() throws Exception {
		App.server.versionCode = 2;
		App.start(GameAlarmLogo.class, new Intent());
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.soft_update_info),
				org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
	}
}
