/*
 * Turns ScrollView scroll changes into listener calls: every change goes to onAutoScroll, then to
 * exactly one of onBottom, onTop or onScroll. getView() must be called once the child exists, or
 * the bottom is never found.
 */
package com.quaberio.pubu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll (onAutoScroll) and whether it reached the top, the bottom
 * of its content (bound by getView()) or neither.
 */
public class LazyScrollView extends ScrollView {
	public interface OnScrollListener {
		void onBottom();

		void onTop();

		void onScroll();

		void onAutoScroll(int l, int t, int oldl, int oldt);
	}

	private View view;
	private OnScrollListener onScrollListener;

	public LazyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Binds the content view, whose end is the bottom. */
	public View getView() {
		view = getChildAt(0);
		return view;
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollListener == null) {
			return;
		}
		onScrollListener.onAutoScroll(l, t, oldl, oldt);
		// The bottom is the content height minus this view's height: 2000 px of content in an 800
		// px view gives 1200.
		int end = view == null ? Integer.MAX_VALUE : view.getMeasuredHeight() - getHeight();
		// Fires only on crossing into the bottom, so further scrolling there reports onScroll, not
		// onBottom again.
		if (t >= end && oldt < end) {
			onScrollListener.onBottom();
		} else if (t == 0) {
			onScrollListener.onTop();
		} else {
			onScrollListener.onScroll();
		}
	}
}
