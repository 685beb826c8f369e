/*
 * Shows the SDK's account dialogs and runs the server calls behind them: renaming the account,
 * changing the password, binding a mobile number and resetting a password. Renames and password
 * changes go through the private updateUserInfo. It validates the input, sends a signed GET to the
 * account web server and posts the result to a LoginHandler. Binding and reset go through
 * sendAccountSMS. The SMS server returns a code and a number, the device texts that code, and a
 * ClientThread sends the same code over a socket and handles each reply line. Replies update
 * LoginUserInfo and the stored account and password preferences through savePhoneNum and
 * saveRecentLogin.
 */
package com.lannoria.sdk;

import android.content.Context;
import android.content.DialogInterface;
import android.telephony.SmsManager;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lannoria.platform.AppConfig;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LoginUserInfo;
import com.lannoria.platform.NetworkConfig;
import com.lannoria.platform.ZenErrorCode;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.platform.net.AsyncZenRunner;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.sdk.LoginActivity.LoginHandler;
import com.lannoria.sdk.game.LannoRiaDialog;
import com.lannoria.sdk.game.LannoRiaDialog.Builder;
import com.lannoria.util.LayoutUtils;
import com.lannoria.util.PreferencesUtils;
import com.lannoria.util.RequestUtils;
import com.lannoria.util.ResUtils;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;
import java.util.UUID;

/**
 * Everything is static except the inner ClientThread, which is why an instance of this class is
 * built only to create that thread.
 */
public class AccountHelper {

	public static final String TAG = "AccountHelper";

	/**
	 * Port on AppConfig.smsServer that ClientThread connects to.
	 */
	private static final int SERVERPORT = 8000;

	public static final String BIND_ACCOUNT = "bind_account";// 账号绑定的临时帐号
	/**
	 * RECENT_ACCOUNT, RECENT_PASSWORD and IS_GUEST are always written together by saveRecentLogin.
	 */
	public static final String RECENT_ACCOUNT = "recent_account";// 最近帐号
	public static final String RECENT_PASSWORD = "recent_password";// 最近帐号的密码
	public static final String IS_GUEST = "is_guest";// 最近帐号是否为游客
	
	/**
	 * These codes pick the dialog or server action and are also sent as the Message.what value to
	 * LoginHandler.
	 */
	public static final int MODIFY_ACCOUNT = 1;
	public static final int MODIFY_PASSWORD = 2;
	public static final int BIND_MOBILE = 3;
	public static final int RESET_PASSWORD = 4;

	/**
	 * Only MODIFY_ACCOUNT and MODIFY_PASSWORD show a dialog; any other method returns at once.
	 * Tapping OK passes the typed text to the private overload.
	 */
	public static void updateUserInfo(final Context context, final int method) {
		String title = null;
		String content = null;
		String hint = null;
		String tips = null;
		// LengthFilter stops input at 20 characters for an account name and at 12 for a password.
		int inputMaxLen = 20;

		switch (method) {
		case MODIFY_ACCOUNT:
			inputMaxLen = 20;
			title = ResUtils.getString(R.string.account_edit);
			content = ResUtils.getString(R.string.account_edit_tips);
			hint = ResUtils.getString(R.string.account_edit_hint);
			tips = ResUtils.getString(R.string.account_tip);
			break;
		case MODIFY_PASSWORD:
			inputMaxLen = 12;
			title = ResUtils.getString(R.string.password_edit);
			hint = ResUtils.getString(R.string.password_edit_hint);
			tips = ResUtils.getString(R.string.password_tip);
			break;

		default:
			return;
		}

		View inflate = LayoutUtils.getView(R.layout.edit_365you);

		final EditText editText = (EditText) inflate.findViewById(R.id.et_365you);
		editText.setHint(hint);
		editText.setFilters(new InputFilter[] { new LengthFilter(inputMaxLen) });

		TextView tv_tips = (TextView) inflate.findViewById(R.id.et_365you_tips);
		tv_tips.setText(tips);

		Builder builder = new LannoRiaDialog.Builder(context);
		builder.setTitle(title);

		// Only the account edit sets content, so the password dialog shows no message.
		if (!TextUtils.isEmpty(content)) {
			builder.setMessage(content);
		}

		builder.setView(inflate);
		builder.setPositiveButton(ResUtils.getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String acInfo = editText.getText().toString();
				updateUserInfo(context, method, acInfo);
			}
		});

		builder.create().show();
	}

	/**
	 * Shows a confirmation that includes the user's nickname. Tapping Bind calls sendAccountSMS
	 * with a null number, because binding identifies the user by the current account.
	 */
	public static void bindMobile(final Context context) {
		String title = ResUtils.getString(R.string.mobile_bind);
		String content = ResUtils.getString(R.string.mobile_bind_tips);
		LoginUserInfo user = LoginUserInfo.getInstance();
		content = String.format(content, user.nickName);

		String messageHint = ResUtils.getString(R.string.mobile_bind_send_tips);

		Builder builder = new LannoRiaDialog.Builder(context);
		builder.setTitle(title);

		builder.setMessage(content);
		builder.setMessageHint(messageHint);

		builder.setPositiveButton(ResUtils.getString(R.string.bind), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				BaseHelper.showToast(R.string.mobile_bind_send_already);
				sendAccountSMS(context, BIND_MOBILE, null);
			}
		});

		builder.create().show();
	}

	/**
	 * Asks for the bound phone number, limited to 11 characters, and sends it to sendAccountSMS
	 * with RESET_PASSWORD. The field is prefilled when the logged-in account is a mobile account.
	 */
	public static void resetPassword(final Context context) {
		String title = ResUtils.getString(R.string.password_forget_title);
		String tips = ResUtils.getString(R.string.password_forget_tips);
		String hint = ResUtils.getString(R.string.mobile_edit_hint);

		int inputMaxLen = 11;

		View inflate = LayoutUtils.getView(R.layout.edit_365you);

		final EditText editText = (EditText) inflate.findViewById(R.id.et_365you);
		editText.setHint(hint);
		editText.setFilters(new InputFilter[] { new LengthFilter(inputMaxLen) });
		// DigitsKeyListener(false, true) accepts digits and a decimal point but no sign.
		editText.setKeyListener(new DigitsKeyListener(false, true));
		if (LoginUserInfo.getInstance().isMobileAccount) {
			editText.setText(LoginUserInfo.getInstance().mobile);
		}

		TextView tv_tips = (TextView) inflate.findViewById(R.id.et_365you_tips);
		tv_tips.setText(tips);

		Builder builder = new LannoRiaDialog.Builder(context);
		builder.setTitle(title);
		builder.setView(inflate);
		builder.setPositiveButton(ResUtils.getString(R.string.reset), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String bindPhoneNum = editText.getText().toString();
				sendAccountSMS(context, RESET_PASSWORD, bindPhoneNum);
			}
		});

		builder.create().show();
	}

	/**
	 * Both edit methods run through checkAccount, so a new password must pass the same rules as an
	 * account name. If the check fails, a toast is shown and no request is sent.
	 */
	private static void updateUserInfo(final Context context, final int method, final String userInfo) {
		boolean ifCheckSuccess = checkAccount(userInfo);
		if (ifCheckSuccess == false) {
			return;
		}

		RequestListener listener = new RequestListener() {

			@Override
			public void onError(ZenException e) {
				DialogHelper.hideLoading();
				RequestUtils.handleException(e);
			}

			@Override
			public void onComplete(String response) {
				DialogHelper.hideLoading();

				final String data = BaseHelper.string2JSON(response).optString("data");

				// Error code given to handleResponse when the server reports failure, chosen by
				// method.
				int code = method == MODIFY_ACCOUNT ? ZenErrorCode.MODIFY_ACCOUNT_FAIL : ZenErrorCode.MODIFY_PASSWORD_FAIL;

				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						// Casting here requires context to be a LoginActivity; any other Context
						// throws ClassCastException.
						LoginHandler handler = ((LoginActivity) context).new LoginHandler();
						handler.sendMessage(handler.obtainMessage(method, data));
					}
				};
				RequestUtils.handleResponse(response, runnable, code);
			}
		};

		// The loading dialog opens before the request, and both listener callbacks close it.
		DialogHelper.showLoading(context);

		NetworkParameters params = getParams(method, userInfo);
		AsyncZenRunner.request(NetworkConfig.ACCOUNT_WEB_SERVER, params, "GET", listener);
	}

	/**
	 * Builds userId, act ("upName" for MODIFY_ACCOUNT, "upPwd" otherwise) and val. It then adds
	 * sign as the MD5 of params.buildSign(), computed before sign is added.
	 */
	private static NetworkParameters getParams(int method, String modifyInfo) {
		NetworkParameters params = new NetworkParameters();

		LoginUserInfo user = LoginUserInfo.getInstance();
		String userId = user.userId;
		params.add("userId", userId);

		String act = method == MODIFY_ACCOUNT ? "upName" : "upPwd";
		params.add("act", act);
		params.add("val", modifyInfo);

		String sign = BaseHelper.md5(params.buildSign());
		params.add("sign", sign);

		return params;
	}

	/**
	 * Rejects input with a toast if it is shorter than 6 characters, has any non-ASCII character,
	 * or has anything besides ASCII letters, digits and '@'.
	 */
	public static boolean checkAccount(String account) {
		boolean lenInvalid = TextUtils.isEmpty(account) || account.length() < 6;
		// A non-ASCII character takes more than one byte in Android's default UTF-8. For example,
		// "abc你好x" is 6 chars but 10 bytes, so it is rejected.
		boolean isChinese = account.getBytes().length > account.length();
		// matches() must cover the whole string, so "user@01" passes and "user_01" fails on the
		// underscore.
		boolean hasSpecialChar = account.matches("^[0-9a-zA-Z@]*") == false;// 包含特殊字符

		if (lenInvalid || isChinese || hasSpecialChar) {
			BaseHelper.showToast(R.string.account_invalid);
			return false;
		}

		return true;
	}

	/**
	 * 绑定手机时，把当前账号发给短信服务器；重置密码时，把新密码和手机号码发给短信服务器。短信服务器返回验证码和接收短信的号码。
	 * 
	 * @param method
	 *            绑定手机事件，还是重置密码事件
	 * @param bindPhoneNum
	 *            如果是绑定手机事件，它就为空；如果是重置密码事件，它会被赋值的。
	 */
	public static void sendAccountSMS(final Context context, final int method, String bindPhoneNum) {
		LoginUserInfo user = LoginUserInfo.getInstance();
		// A fresh password is generated on every call, but only the reset note uses it.
		String password = buildPassword();

		String note = null;
		if (method == BIND_MOBILE) {
			note = user.account;
		} else {
			// For a reset the note ends in "newPassword|phoneNumber".
			note = password + "|" + bindPhoneNum;
		}

		// Identifies the account in ClientThread's reply handling: the current account for a bind,
		// the entered phone number for a reset.
		final String account = (method == BIND_MOBILE) ? user.account : bindPhoneNum;

		NetworkParameters params = getMobileParams(method, note);

		RequestListener listener = new RequestListener() {

			@Override
			public void onError(ZenException e) {
				RequestUtils.handleException(e);
			}

			@Override
			public void onComplete(String response) {
				final JSONObject smsInfo = BaseHelper.string2JSON(response).optJSONObject("data");

				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						String smsText = smsInfo.optString("code");
						String phoneNum = smsInfo.optString("num");

						// 发送短信
						SmsManager smsManager = SmsManager.getDefault(); 
						// No sent or delivery intents are passed, so the outcome of the text
						// message is not observed here.
						smsManager.sendTextMessage(phoneNum, null, smsText, null, null);  
						
						// 向游戏服务器发送我的短信信息，等待回应
						new Thread(new AccountHelper().new ClientThread(context, method, smsText, account)).start();
					}
				};
				RequestUtils.handleResponse(response, runnable, ZenErrorCode.GET_SMS_FAIL);
			}
		};

		// Unlike updateUserInfo, this flow shows no loading dialog.
		AsyncZenRunner.request(NetworkConfig.ACCOUNT_SMS_SERVER, params, "GET", listener);
	}

	private static String buildPassword() {
		// The first six characters of a random UUID string are lowercase hex digits, because the
		// first hyphen sits at index 8. For example, "3f2a9c1b-…" gives "3f2a9c".
		return UUID.randomUUID().toString().substring(0, 6);
	}

	/**
	 * act is "BDSJ" for BIND_MOBILE and "ZHMM" otherwise. note is joined as
	 * gameId|channel|imei|android|note, so a reset ends in "…|android|pw|phone". Unlike getParams,
	 * no sign is added.
	 */
	private static NetworkParameters getMobileParams(int method, String note) {
		LoginUserInfo user = LoginUserInfo.getInstance();
		String userId = user.userId;
		String act = (method == BIND_MOBILE) ? "BDSJ" : "ZHMM";

		NetworkParameters params = new NetworkParameters();
		params.add("act", act);
		params.add("userId", userId);

		StringBuffer sb = new StringBuffer();
		sb.append(AppConfig.gameId).append('|');
		sb.append(AppConfig.channel).append('|');
		sb.append(AppConfig.imei).append('|');
		sb.append("android").append('|');
		sb.append(note);

		params.add("note", sb.toString());

		return params;
	}

	class ClientThread implements Runnable {
		int method;
		String sms;
		String topActName;
		String account;
		Context context;

		public ClientThread(Context context, int method, String sms, String account) {
			this.context = context;
			this.method = method;
			this.sms = sms;
			this.account = account;
		}

		@Override
		public void run() {
			// try-with-resources closes the socket even when an exception is thrown.
			try (Socket socket = new Socket(InetAddress.getByName(AppConfig.smsServer), SERVERPORT)) {
				// Autoflush is true, so println sends the code at once.
				final PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);

				if (socket.isConnected() && !socket.isOutputShutdown()) {
					out.println(sms);
				}

				final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

				String receive = null;
				// Reads until the server closes the stream. Each line is handled as its own JSON
				// response, so several replies can each run the runnable.
				while ((receive = in.readLine()) != null) {
					// 消息内容可能含有新密码，不写入日志
					BaseHelper.log("AccountHelper", "接收短信网关信息");
					int code = method == BIND_MOBILE ? ZenErrorCode.BIND_MOBILE_FAIL : ZenErrorCode.RESET_PASSWORD_FAIL;

					final String data = BaseHelper.string2JSON(receive).optString("data");
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							// The handler message is sent only from a LoginActivity, carrying
							// {account, data}.
							if (context instanceof LoginActivity) {
								LoginHandler handler = ((LoginActivity) context).new LoginHandler();
								String[] obj = { account, data };
								handler.sendMessage(handler.obtainMessage(method, obj));
							}
							// For a bind, the returned data is treated as the phone number and
							// becomes both the mobile number and the account.
							if (method == BIND_MOBILE) {
								LoginUserInfo.getInstance().mobile = data;
								LoginUserInfo.getInstance().account = data;
								LoginUserInfo.getInstance().isMobileAccount = true;
								savePhoneNum(account, data);
								String message = ResUtils.getString(R.string.mobile_bind_success);
								DialogHelper.showDialog(String.format(message, data, account));
							} else if (method == RESET_PASSWORD) {
								// For a reset, the returned data is stored as the password under
								// the phone-number key and saved as the recent login.
								PreferencesUtils.getInstance().saveString(account, data);
								saveRecentLogin(account, data, false);
							}
						}
					};
					RequestUtils.handleResponse(receive, runnable, code);
				}

				out.close();
				in.close();
				socket.close();
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
				RequestUtils.handleException(new ZenException(e1.toString()));
			} catch (IOException e1) {
				e1.printStackTrace();
				RequestUtils.handleException(new ZenException(e1.toString()));
			}
		}

	}

	/**
	 * 游戏服务器返回确认信息，最后将临时帐号转成手机号码保存
	 */
	public static void savePhoneNum(String bindAccount, String phoneNum) {
		try {
			PreferencesUtils pre = PreferencesUtils.getInstance();
			String bindPassword = pre.getString(bindAccount, "");
			// 先查找手机是否存在之前绑定过的账号里
			List<String> accounts = LoginHelper.loadAccounts();
			// For example, if accounts is [tmp123] and the phone is not listed, the phone is saved
			// with tmp123's password.
			if (accounts.indexOf(phoneNum) < 0) {
				LoginHelper.saveAccounts(phoneNum, bindPassword);
			} else {
				// 如果找到手机号码，要把之前绑定的临时帐号和手机号码原来的密码保存到accounts中
				String oldAccount = pre.getString(BIND_ACCOUNT, "");
				// The phone's previous password must be read here, before the next save overwrites
				// that key.
				String oldPassword = pre.getString(phoneNum, "");
				if (!TextUtils.isEmpty(oldAccount) && !TextUtils.isEmpty(oldPassword)) {
					LoginHelper.saveAccounts(oldAccount, oldPassword);
				}
				// 如果找到，那么要更新 账号-密码表密码位
				pre.saveString(phoneNum, bindPassword);
			}

			// The phone number becomes the recent, non-guest login.
			saveRecentLogin(phoneNum, bindPassword, false);
			// 记录目前绑定的临时帐号
			pre.saveString(BIND_ACCOUNT, bindAccount);
			// accounts中删除临时帐号
			accounts = LoginHelper.loadAccounts(); // 重新读取，保留上面保存的账号
			// After the list is reloaded so it includes any account saved above, the result minus
			// the temporary account is passed to LoginHelper.deleteAccounts.
			accounts.remove(bindAccount);
			LoginHelper.deleteAccounts(accounts);

			// 最后删除临时帐号对应的密码
			pre.remove(bindAccount);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 保存最近登录的账号密码
	 */
	public static void saveRecentLogin(String account, String password, Boolean isGuest) {
		PreferencesUtils pre = PreferencesUtils.getInstance();
		pre.saveString(RECENT_ACCOUNT, account);
		pre.saveString(RECENT_PASSWORD, password);
		// isGuest is auto-unboxed here, so a null argument throws NullPointerException.
		pre.saveBoolean(IS_GUEST, isGuest);
	}

}
