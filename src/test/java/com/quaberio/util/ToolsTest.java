package com.quaberio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;

import com.quaberio.alarm.TimeData;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest {
	/** The list rows print "今日 周X": the weekday of the opening time in GMT+8. */
	@Test
	public void weekdayNames() {
		// 2024-01-07 was a Sunday, 2024-01-13 a Saturday (noon GMT+8 = 04:00 UTC).
		assertEquals("周日", Tools.DateToWeek(new Date(1704600000000L)));
		assertEquals("周六", Tools.DateToWeek(new Date(1704600000000L + 6 * 86400000L)));
		// 2024-01-06 20:00 UTC is already Sunday 04:00 in GMT+8.
		assertEquals("周日", Tools.DateToWeek(new Date(1704571200000L)));
	}

	/** A relative picurl and the url a loader fetches share one cache file; other urls do not. */
	@Test
	public void imageNamesAndCache() {
		String server = TimeData.getInstance().server;
		String name = Tools.getImageName("pic/icon.png");
		assertEquals(name, Tools.getImageName(server + "pic/icon.png"));
		assertTrue(name.endsWith("_icon.png"));
		assertNotEquals(name, Tools.getImageName("other/icon.png"));
		assertTrue(Tools.getImageName("http://h/a/game.apk?x=1").endsWith("_game.apk"));

		assertNull(Tools.ReadBitmap(name));
		Tools.SaveBitmap(name, Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
		Bitmap read = Tools.ReadBitmap(name);
		assertNotNull(read);
		assertEquals(4, read.getWidth());
	}

	/** A grab reply with Chinese text is a message, anything else is a code. */
	@Test
	public void hanZi() {
		assertTrue(Tools.isHanZi("已抢光"));
		assertTrue(Tools.isHanZi("code码"));
		assertFalse(Tools.isHanZi("ABCD-1234-xyz"));
		assertFalse(Tools.isHanZi(""));
	}

	/** Relative pictures of an article load from the server; absolute ones stay as they are. */
	@Test
	public void articleImages() {
		String server = TimeData.getInstance().server;
		String html = Tools.changeImageSrc("<p>a</p><img src=\"pic/1.png\"><IMG alt='x' src='/pic/2.png'>"
				+ "<img src=\"http://cdn.example/3.png\">");
		assertTrue(html.contains("<img src=\"" + server + "pic/1.png\">"));
		assertTrue(html.contains("src='" + server + "pic/2.png'"));
		assertTrue(html.contains("src=\"http://cdn.example/3.png\""));
		assertTrue(html.contains("max-width:100%"));
	}
}
