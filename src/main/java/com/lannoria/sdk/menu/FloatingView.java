/*
 * Wraps one view that is added to the WindowManager as an application window anchored top-left.
 * The window is not focusable, so key input stays with the activity. The added flag makes show add
 * the view at most once, hide only changes its visibility, and release removes it so that a later
 * show adds it again.
 */
package com.lannoria.sdk.menu;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * 悬浮在游戏界面上的窗口
 */
public class FloatingView {

	private WindowManager windowManager;
	private WindowManager.LayoutParams params;
	private View contentView;
	private boolean added = false;

	public FloatingView(Context context) {
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.LEFT | Gravity.TOP;
	}

	/**
	 * Must be set before show, which adds this view to the window manager.
	 */
	public void setContentView(View view) {
		contentView = view;
	}

	public void show() {
		if (!added) {
			windowManager.addView(contentView, params);
			added = true;
		}
		contentView.setVisibility(View.VISIBLE);
	}

	public void hide() {
		if (added) {
			contentView.setVisibility(View.GONE);
		}
	}

	public void release() {
		if (added) {
			windowManager.removeView(contentView);
			added = false;
		}
	}
}
