/*
 * Shows a swipeable first-run guide of three text pages through an inline PagerAdapter. Each page
 * is inflated when the pager asks for it, given its line from PAGES and attached to the pager.
 * Only the last page shows a start button, which clears the first-run flag, opens MainActivity and
 * closes the guide.
 */
package com.quaberio.alarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The guide shown on the first run. Its last page stores that the guide was seen and opens the
 * main screen.
 */
public class ViewPagerDemoActivity extends Activity {
	/**
	 * One page per entry: getCount returns the array's length and the last index gets the start
	 * button, so adding a line adds a page.
	 */
	private static final String[] PAGES = { "关注游戏开服，开服前闹钟提醒", "免费抢号，礼包激活码一键复制",
			"做任务赚熊猫币，幸运抽奖拿好礼" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teach_view);
		ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return PAGES.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as the key, so comparing identity
				// is enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = getLayoutInflater().inflate(R.layout.vplayout, null);
				((TextView) page.findViewById(R.id.tishitext)).setText(PAGES[position]);
				if (position == PAGES.length - 1) {
					View start = page.findViewById(R.id.btn);
					start.setVisibility(View.VISIBLE);
					start.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							getSharedPreferences("ydinfo", MODE_PRIVATE).edit().putBoolean("isfirst", false).commit();
							startActivity(new Intent(ViewPagerDemoActivity.this, MainActivity.class));
							// finish removes the guide from the back stack, so Back from the main
							// screen does not come back here.
							finish();
						}
					});
				}
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}
}
