/*
 * Tracks each drag by hand in onTouchEvent. A pull at the top grows the header, a push at the end
 * grows the footer's bottom padding, and lifting the finger decides from those sizes whether to
 * ask for a refresh or for more rows. onScroll and the footer tap also lead to startLoadMore. Its
 * mPullLoading guard makes every path ask only once until stopLoadMore or setPullLoadEnable clears
 * it.
 */
package com.quaberio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaberio.alarm.R;

/**
 * ListView with a pull-to-refresh header (layout xlistview_header, so rows start at position 1)
 * and a load-more footer (xlistview_footer). Pulling the list down past the header asks
 * onRefresh; pulling it up past the end, scrolling to the last row or tapping the footer asks
 * onLoadMore once, until stopLoadMore or setPullLoadEnable.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {
	/** How far (px) the list must be pulled up past its end to load more. */
	private static final int PULL_LOAD_MORE_DELTA = 50;
	/**
	 * The drag is divided by this to give resistance: a 90 px finger move changes the header or
	 * footer by 50 px.
	 */
	private static final float OFFSET_RADIO = 1.8f;

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener mListViewListener;
	/**
	 * -1 means the current gesture has no baseline yet.
	 */
	private float mLastY = -1;
	/**
	 * Kept so onScroll can tell a user scroll from one caused by layout.
	 */
	private int mScrollState = SCROLL_STATE_IDLE;

	/** The header's visible part; its child is the full header, mHeaderFull px high. */
	private LinearLayout mHeaderContent;
	/**
	 * Read from the child's layout params at init, so the layout must give that child a fixed
	 * height for the ready test to work.
	 */
	private int mHeaderFull;
	private TextView mHeaderHint;
	private boolean mEnablePullRefresh = true;

	private View mFooterView;
	private View mFooterContent;
	private ProgressBar mFooterProgress;
	private TextView mFooterHint;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	private boolean mIsFooterReady = false;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Calls super so the list hears its own scroll events; a later outside call to
		// setOnScrollListener replaces this.
		super.setOnScrollListener(this);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.xlistview_header, null);
		mHeaderContent = (LinearLayout) header.findViewById(R.id.xlistview_header_content);
		mHeaderFull = mHeaderContent.getChildAt(0).getLayoutParams().height;
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		// Not selectable, and counted as position 0.
		addHeaderView(header, null, false);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// Loading more stays off, with the footer content hidden, until a caller enables it.
		setPullLoadEnable(false);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes last, once.
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			// Added before super.setAdapter so the list wraps the adapter with the footer already
			// in place.
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// Collapses any open header, whether enabling or disabling.
		setHeaderHeight(0);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// Clears a pending load so the next trigger can ask onLoadMore again.
		mPullLoading = false;
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		setFooterState(false);
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterState(false);
		}
	}

	/** Scrolls back to the row at pos. */
	public void returnLastPos(int pos) {
		setSelection(pos);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	private int getHeaderHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		mHeaderContent.getLayoutParams().height = height;
		mHeaderContent.requestLayout();
		mHeaderHint.setText(height > mHeaderFull ? R.string.xlistview_header_hint_ready
				: R.string.xlistview_header_hint_normal);
	}

	/** Pulled-up distance, shown as the footer's bottom padding. */
	private void setFooterPull(int pull) {
		mFooterView.setPadding(0, 0, 0, pull);
		mFooterHint.setText(pull > PULL_LOAD_MORE_DELTA ? R.string.xlistview_footer_hint_ready
				: R.string.xlistview_footer_hint_normal);
	}

	private void setFooterState(boolean loading) {
		mFooterProgress.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
		mFooterHint.setText(loading ? R.string.xlistview_header_hint_loading : R.string.xlistview_footer_hint_normal);
	}

	private void startLoadMore() {
		// When disabled or already loading nothing happens, so onLoadMore is asked once per load.
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		setFooterState(true);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When ACTION_DOWN did not reach this view, the first event sets the baseline, so its
		// delta is 0.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Resizes the header only at the top, and only when it is already open or the finger
			// moves down. Example: with a full height of 60, a 126 px drag gives 126 / 1.8 = 70 >
			// 60, so the hint says ready and lifting the finger refreshes. setSelection(0) keeps
			// the header in view.
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
				setHeaderHeight(Math.max(0, getHeaderHeight() + (int) (deltaY / OFFSET_RADIO)));
				setSelection(0);
			} else if (mEnablePullLoad && !mPullLoading && getLastVisiblePosition() == getCount() - 1
					&& (mFooterView.getPaddingBottom() > 0 || deltaY < 0)) {
				// deltaY is negative when the finger moves up, so subtracting it grows the
				// padding; more than 50 px on release loads more.
				setFooterPull(Math.max(0, mFooterView.getPaddingBottom() - (int) (deltaY / OFFSET_RADIO)));
			}
			break;
		default:
			// Up, cancel and any other action end the gesture. The header and footer snap back to
			// 0 first, and only then are the listeners called.
			mLastY = -1;
			if (getHeaderHeight() > 0) {
				boolean refresh = getHeaderHeight() > mHeaderFull;
				setHeaderHeight(0);
				if (refresh && mListViewListener != null) {
					mListViewListener.onRefresh();
				}
			}
			if (mFooterView.getPaddingBottom() > 0) {
				boolean load = mFooterView.getPaddingBottom() > PULL_LOAD_MORE_DELTA;
				setFooterPull(0);
				if (load) {
					startLoadMore();
				}
			}
			break;
		}
		// The event always reaches ListView, so normal scrolling and clicks still work.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mScrollState = scrollState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// A user scroll that brings the last row (the footer) into view loads more.
		if (mScrollState != SCROLL_STATE_IDLE && totalItemCount > 2
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			// totalItemCount includes the header and footer, so more than 2 means at least one
			// real row. The idle check keeps scroll calls caused by setAdapter or layout from
			// loading.
			startLoadMore();
		}
	}
}
