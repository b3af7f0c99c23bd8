package com.quaberio.alarm;

import static org.junit.Assert.assertEquals;

import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
	@Test
	public void eachTabTagOpensItsScreen() throws Exception {
		App.reset();
		MainActivity main = App.start(MainActivity.class, new Intent());
		String[] tags = { "KF", "PUBU", "MGAME", "SZ", "SET2", "CUNHAO", "TWO", "XMCOIN", "QH" };
		Class<?>[] screens = { YouXikfActivity.class, RemenActivity.class, MGameActivity.class, YingYongSZActivity.class,
				NZSheZhiActivity.class, CunHaoActivity.class, MyLoveList.class, XMCoinActivity.class, QiangHaoActivity.class };
		for (int i = 0; i < tags.length; i++) {
			MainActivity.mHost.setCurrentTabByTag(tags[i]);
			App.waitFor(() -> true);
			assertEquals(screens[i], main.getCurrentActivity().getClass());
		}
	}
}
