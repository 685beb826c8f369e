/*
 * LinearLayout inflated from XML. Clicking its control_layout toggles the visibility of
 * item_layout, and items added through addItem collapse the menu before running their own
 * listener. It can also expand itself briefly, show a new-version marker and widen items to match
 * the control.
 */
package com.lannoria.sdk.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lannoria.platform.AppConfig;
import com.lannoria.sdk.R;

/**
 * 悬浮菜单：点击主按钮展开或收起各菜单项
 */
public class RayMenu extends LinearLayout {

	private ViewGroup itemLayout;
	private View noticeView;

	public RayMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children are looked up only once inflation has finished; before that itemLayout and
		// noticeView are null, so the other methods need a fully inflated menu.
		itemLayout = (ViewGroup) findViewById(R.id.item_layout);
		noticeView = findViewById(R.id.iv_new_update);
		findViewById(R.id.control_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any state other than VISIBLE, whether GONE or INVISIBLE, counts as collapsed, so
				// a click expands the menu.
				setExpanded(itemLayout.getVisibility() != VISIBLE);
			}
		});
	}

	public void addItem(View item, final OnClickListener listener) {
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setExpanded(false);
				// The listener is called without a null check, so addItem needs a non-null
				// listener.
				listener.onClick(v);
			}
		});
		itemLayout.addView(item);
	}

	private void setExpanded(boolean expanded) {
		itemLayout.setVisibility(expanded ? VISIBLE : GONE);
	}

	/**
	 * 展开菜单片刻，提示玩家菜单所在
	 */
	public void showoff() {
		setExpanded(true);
		// The menu collapses after 2000 ms whatever the user did in the meantime.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				setExpanded(false);
			}
		}, 2000);
	}

	/**
	 * 有新版本时显示提示标记
	 */
	public void checkNoticeVisible() {
		// A non-null updateVersionName shows the marker; null hides it.
		noticeView.setVisibility(AppConfig.updateVersionName != null ? VISIBLE : GONE);
	}

	/**
	 * 菜单项与主按钮等宽
	 */
	public void initWidth() {
		// getWidth returns 0 before layout, so this must run after the menu has been laid out.
		int width = findViewById(R.id.control_layout).getWidth();
		for (int i = 0; i < itemLayout.getChildCount(); i++) {
			itemLayout.getChildAt(i).setMinimumWidth(width);
		}
	}
}
