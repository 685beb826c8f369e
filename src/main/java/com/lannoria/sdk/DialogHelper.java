/*
 * Static helpers for the SDK's dialogs. At most one loading dialog is tracked: showing a new one
 * dismisses the old one, and hideLoading can be called from any thread because it switches to the
 * UI thread when needed. The message and contact prompts are built with LannoRiaDialog.Builder.
 * showDialog posts its work to the UI thread and takes its context from the platform.
 */
package com.lannoria.sdk;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Window;

import com.lannoria.platform.AppConfig;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.sdk.game.LannoRiaDialog;

/**
 * 加载框、提示框、网页框等常用对话框
 */
public class DialogHelper {

	/**
	 * The loading dialog currently tracked, or null.
	 */
	private static Dialog loading;

	public static void showLoading(Context context) {
		showLoading(context, R.layout.progress_365you);
	}

	public static void showPayLoading(Context context) {
		showLoading(context, R.layout.progress_pay);
	}

	private static void showLoading(Context context, int layoutResID) {
		// Dismisses any earlier loading dialog first. Unlike hideLoading, this path does not
		// switch threads, so callers must already be on the UI thread.
		hideLoadingNow();
		loading = new Dialog(context);
		loading.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Colour 0 is fully transparent, so only the layout itself is drawn.
		loading.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		loading.setContentView(layoutResID);
		// Not cancelable, so the back key does not close it and only the hide methods do.
		loading.setCancelable(false);
		loading.show();
	}

	/**
	 * 可在任意线程调用
	 */
	public static void hideLoading() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			hideLoadingNow();
		} else {
			BaseHelper.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideLoadingNow();
				}
			});
		}
	}

	private static void hideLoadingNow() {
		if (loading != null) {
			if (loading.isShowing()) {
				loading.dismiss();
			}
			// Cleared so that a later hide does nothing.
			loading = null;
		}
	}

	/**
	 * 在平台界面上显示一条消息
	 */
	public static void showDialog(final String message) {
		BaseHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Context context = LannoRiaPlatform.getInstance().getContext();
				LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(context);
				builder.setTitle(context.getString(R.string.tips));
				builder.setMessage(message);
				// A null listener makes LannoRiaDialog dismiss the dialog when OK is pressed.
				builder.setPositiveButton(R.string.ok, null);
				builder.create().show();
			}
		});
	}

	public static void showWebDialog(Context context, String url) {
		new ZenWebDialog(context, url).show();
	}

	public static void showWebDialog(String url) {
		showWebDialog(LannoRiaPlatform.getInstance().getContext(), url);
	}

	/**
	 * 联系客服
	 */
	public static void showContact(Context context) {
		LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(context);
		builder.setTitle(context.getString(R.string.contact_us));
		// AppConfig.servicePhone is substituted into the contact_phone format string.
		builder.setMessage(String.format(context.getString(R.string.contact_phone), AppConfig.servicePhone));
		builder.setPositiveButton(R.string.ok, null);
		builder.create().show();
	}

	public static void showAccountBind(Context context) {
		AccountHelper.bindMobile(context);
	}
}
