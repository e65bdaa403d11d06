/*
 * A ListView with pull-to-refresh. The header inflated from R.layout.head stays hidden above the
 * first row because its top padding equals minus its own measured height. onTouchEvent follows a
 * drag that starts while row 0 is visible, shrinks that negative padding by a third of the finger
 * travel, and moves state between DONE, PULL_TO_REFRESH and RELEASE_TO_REFRESH. Lifting in
 * RELEASE_TO_REFRESH enters REFRESHING and calls the listener. changeHeaderView is the one place
 * that maps state to arrow, spinner, text and padding, and onRefreshComplete returns the list to
 * DONE.
 */
package com.cyneno.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyneno.shortrent.R;

/**
 * ClassName MyListView     
 * Description 下拉刷新的列表：在顶部下拉露出头部，松开后回调 OnRefreshListener，刷新完成后调用 onRefreshComplete
 */
public class MyListView extends ListView {
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/** 手指移动距离与头部露出距离之比 */
	private static final int RATIO = 3;

	private View headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextView;
	/**
	 * Measured once in the constructor; a top padding of minus this value hides the header
	 * exactly.
	 */
	private int headContentHeight;

	private int state = DONE;
	/** 本次触摸是否从列表顶部开始记录 */
	private boolean isRecored;
	private int startY;

	private OnRefreshListener refreshListener;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = LayoutInflater.from(context).inflate(R.layout.head, this, false);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		// The header has not been laid out yet, so it is measured with unspecified specs to learn
		// its natural height.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headContentHeight = headView.getMeasuredHeight();
		// Added as a non-selectable header with no data; changeHeaderView then applies the DONE
		// look, which hides it.
		addHeaderView(headView, null, false);
		changeHeaderView();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (getFirstVisiblePosition() == 0) {
				isRecored = true;
				startY = (int) event.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int tempY = (int) event.getY();
			// A drag that began while the list was scrolled down starts recording at the first
			// move that finds row 0 visible, so the pull is measured from that point.
			if (!isRecored && getFirstVisiblePosition() == 0) {
				isRecored = true;
				startY = tempY;
			}
			if (isRecored && state != REFRESHING) {
				// Example: a 300 px downward drag with RATIO 3 gives pull 100; with a 60 px header
				// that is RELEASE_TO_REFRESH and top padding 40, so the whole header shows plus 40
				// px of space above it.
				int pull = (tempY - startY) / RATIO;
				int newState;
				if (pull <= 0) {
					newState = DONE;
				} else if (pull < headContentHeight) {
					newState = PULL_TO_REFRESH;
				} else {
					newState = RELEASE_TO_REFRESH;
				}
				// The header views are updated only when the state changes, not on every move.
				if (newState != state) {
					state = newState;
					changeHeaderView();
				}
				if (pull > 0) {
					headView.setPadding(0, pull - headContentHeight, 0, 0);
					// Keeps the list pinned at its top while the header grows.
					setSelection(0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// ACTION_CANCEL is handled like a release, so a cancelled gesture past the threshold
			// also starts a refresh.
			if (state == RELEASE_TO_REFRESH) {
				state = REFRESHING;
				changeHeaderView();
				onRefresh();
			} else if (state == PULL_TO_REFRESH) {
				state = DONE;
				changeHeaderView();
			}
			isRecored = false;
			break;
		}
		// The event is always passed on, so normal scrolling and clicks keep working.
		return super.onTouchEvent(event);
	}

	/**
	 * 按当前状态设置头部的显示
	 */
	private void changeHeaderView() {
		switch (state) {
		case PULL_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setImageResource(R.drawable.z_arrow_down);
			tipsTextView.setText(R.string.msg_downrefresh);
			break;
		case RELEASE_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setImageResource(R.drawable.z_arrow_up);
			tipsTextView.setText(R.string.msg_srefrsh);
			break;
		case REFRESHING:
			// While refreshing, the header stays at its natural height with zero padding until
			// onRefreshComplete.
			headView.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			arrowImageView.setVisibility(View.GONE);
			tipsTextView.setText(R.string.msg_refreshing);
			break;
		default:
			// DONE and any other value hide the header by pushing it up by its own height.
			headView.setPadding(0, -headContentHeight, 0, 0);
			progressBar.setVisibility(View.GONE);
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setImageResource(R.drawable.z_arrow_down);
			tipsTextView.setText(R.string.msg_todownrefresh);
			break;
		}
	}

	/**
	 * @FunctionName setonRefreshListener     
	 * @Description 设置下拉刷新的监听         
	 * @param refreshListener
	 */
	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * 刷新完成，收起头部；没有在刷新时调用也无妨
	 */
	public void onRefreshComplete() {
		state = DONE;
		changeHeaderView();
	}

	private void onRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		} else {
			// With no listener the header goes straight back to DONE, so the spinner never stays
			// on screen.
			onRefreshComplete();
		}
	}

	/**
	 * 下拉刷新的监听
	 */
	public interface OnRefreshListener {
		public void onRefresh();
	}
}
