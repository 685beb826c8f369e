/*
 * Adapts the SDK's own login flow to the ThirdSdkAdapter interface. login wraps the caller's
 * listener. An automatic login posts stored credentials straight to the mobile login server, while
 * a manual one opens LoginActivity. A failed automatic login retries as a manual login on the UI
 * thread. A successful guest auto login stores the returned credentials before the caller is told.
 * logout does nothing, and update and exit return false.
 */
package com.lannoria.sdk;

import android.content.Context;
import android.content.Intent;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LoginUserInfo;
import com.lannoria.platform.NetworkConfig;
import com.lannoria.platform.ThirdSdkAdapter;
import com.lannoria.platform.ZenErrorCode;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.platform.net.AsyncZenRunner;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.util.PreferencesUtils;
import com.lannoria.util.RequestUtils;

import org.json.JSONObject;

public class ThirdPartySdk extends ThirdSdkAdapter {

	@Override
	public void login(final Context context, final boolean isAutoLogin, final RequestListener listener) {

		RequestListener onLoginListener = new RequestListener() {
			@Override
			public void onError(ZenException e) {
				// The retry passes isAutoLogin as false, so a second failure goes to the caller's
				// listener instead of looping.
				if (isAutoLogin) {
					BaseHelper.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							login(context, false, listener);
						}
					});
				} else if (listener != null) {
					listener.onError(e);
				}
			}

			@Override
			public void onComplete(final String response) {
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						JSONObject json = BaseHelper.string2JSON(response);
						// is_guest defaults to true when never stored, so an install with no saved
						// flag counts as a guest.
						Boolean isGuest = PreferencesUtils.getInstance().getBoolean(
								"is_guest", true);
						if (isGuest && isAutoLogin) {
							// 游客自动登录，保存帐号密码
							String account = json.optString("username");
							String password = json.optString("password");
							AccountHelper.saveRecentLogin(account, password, false);
							LoginHelper.saveAccounts(account, password);
						}
						// optString gives an empty string when accountName is absent, so the toast
						// then shows the success text with an empty name.
						String accountName = json.optString("accountName");
						String loginSuccessTips = String.format(context
								.getString(R.string.login_success), accountName);
						BaseHelper.showToast(loginSuccessTips);
						if (listener != null) {
							// The caller gets the parsed JSON serialized again, not the raw
							// response string.
							listener.onComplete(json.toString());
						}
					}
				};
				ZenException exception = RequestUtils.handleResponse(response, runnable,
						ZenErrorCode.LOGIN_FAIL);
				if (exception != null) {
					onError(exception);
				}
			}
		};
		if (isAutoLogin) {
			loginAuto(onLoginListener);
		} else {
			loginUI(context, onLoginListener);
		}
	}

	@Override
	public void logout(boolean cancelAutoLogin, RequestListener listener) {
	}

	@Override
	public boolean update() {
		return false;
	}

	@Override
	public boolean exit() {
		return false;
	}

	/**
	 * 显示登陆页面
	 * 
	 * @param listener
	 */
	private void loginUI(Context context, RequestListener listener) {
		// The listener goes on the shared LoginUserInfo instance, not into the Intent.
		LoginUserInfo.getInstance().setLoginListener(listener);
		Intent intent = new Intent();
		intent.setClass(context, LoginActivity.class);
		context.startActivity(intent);
	}

	private void loginAuto(RequestListener onLoginListener) {
		PreferencesUtils sp = PreferencesUtils.getInstance();
		Boolean isGuest = sp.getBoolean("is_guest", true);
		// Missing saved credentials fall back to empty strings, and LoginHelper builds the request
		// from them together with the guest flag.
		String recentAccount = sp.getString("recent_account", "");
		String recentPassword = sp.getString("recent_password", "");
		NetworkParameters params = LoginHelper.getLoginParams(isGuest, recentAccount, recentPassword);
		AsyncZenRunner.request(NetworkConfig.MOBILE_LOGIN_SERVER, params, "POST",
				onLoginListener);
	}
}
