/*
 * Sends carrier-billing SMS messages, reports each SMS purchase to a notify server, and shows a
 * modal countdown dialog while the payment is pending. A single shared instance is obtained
 * through getInstance; sendPay drives sendSMS, and notifyPay posts the purchase details and then
 * shows a confirmation dialog. startProgress and endProgress share the static dialog field, so
 * only one countdown dialog exists at a time. ClientThread is a Runnable that fetches a phone
 * number over a plain socket and reports failures by closing the progress dialog.
 */
package com.lannoria.thirdparty.pay;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannoria.platform.AppConfig;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LoginUserInfo;
import com.lannoria.platform.NetworkConfig;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.net.AsyncZenRunner;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.sdk.AccountHelper;
import com.lannoria.sdk.DialogHelper;
import com.lannoria.sdk.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 短信支付工具类
 */
public class SMSPurchaseHelper {
	protected static final String TAG = "SMS";

	/**
	 * Lazily created by getInstance; the method is synchronized so two threads cannot each build
	 * their own instance.
	 */
	private static SMSPurchaseHelper sInstance;

	public static synchronized SMSPurchaseHelper getInstance() {
		if (sInstance == null)
			sInstance = new SMSPurchaseHelper();
		return sInstance;
	}

	@SuppressWarnings("deprecation")
	public void sendPay(final JSONObject jsonObject) {
		final String dmobile = jsonObject.optString("dmobile");
		final String payCode = jsonObject.optString("payCode");
		// codeNum is the number of SMS messages to send; optInt yields 0 when it is missing, which
		// the check below rejects.
		int callCounts = jsonObject.optInt("codeNum");
		if (TextUtils.isEmpty(dmobile) || TextUtils.isEmpty(payCode)
				|| callCounts < 1) {
			BaseHelper.showToast(R.string.pay_sms_null);
			return;
		}
		// The first message is sent immediately and every later one is posted to the platform
		// handler. All of them use the same 5000 ms delay, so with codeNum 3 one SMS goes out now
		// and two go out together about five seconds later.
		boolean isCall = true;
		while (callCounts-- > 0) {
			if (isCall) {
				sendSMS(dmobile, payCode);
				isCall = false;
				continue;
			}
			LannoRiaPlatform.getInstance().getHandler()
					.postDelayed(new Runnable() {
						@Override
						public void run() {
							sendSMS(dmobile, payCode);
						}
					}, 5000);
		}
	}

	/**
	 * payType is passed straight through as the paytype parameter. The count and order id are read
	 * from the same JSON that sendPay uses, so missing keys are sent as 0.
	 */
	public void notifyPay(int payType, JSONObject jsonObject) {
		NetworkParameters params = new NetworkParameters();
		params.add("gameid", AppConfig.gameId);
		params.add("userid", LoginUserInfo.getInstance().userId);
		params.add("paytype", payType);
		params.add("imei", AppConfig.imei);
		params.add("channel", AppConfig.channel);
		params.add("carrier", BaseHelper.getSimOperator());
		params.add("count", jsonObject.optInt("codeNum"));
		params.add("orderId", jsonObject.optInt("data"));
		// No result callback is passed, so the confirmation dialog below is shown without waiting
		// for the server's reply.
		AsyncZenRunner.request(NetworkConfig.SMS_NOTIFY_SERVER, params, "GET",
				null);
		try {
			DialogHelper
					.showDialog("您的购买请求已提交，系统正在处理。购买时间可能较长，请耐心等候！");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when either argument is null. A long text is split with divideMessage and sent
	 * as separate messages in order, without delivery or sent intents.
	 */
	public void sendSMS(String destinationAddress, String msg) {
		SmsManager sm = SmsManager.getDefault();
		if (destinationAddress != null && msg != null) {
			ArrayList<String> listMsg = sm.divideMessage(msg);
			for (String evenMsg : listMsg) {
				sm.sendTextMessage(destinationAddress, null, evenMsg, null,
						null);
			}
		}
	}

	// *************sms progress********************//

	private static Dialog mProgress = null;

	/**
	 * The dialog is built on the platform handler. mProgress is only checked here and is assigned
	 * inside the posted Runnable, so it is still null until that Runnable has run.
	 */
	public void startProgress() {
		if (mProgress == null) {
			LannoRiaPlatform.getInstance().getHandler()
					.post(new Runnable() {
						public void run() {
							mProgress = new Dialog(LannoRiaPlatform
									.getInstance().getContext(),
									R.style.SMSDialogStyle) {
								// Per-dialog handler that drives the countdown; dismiss clears it
								// so ticks stop once the dialog closes.
								Handler handler = new Handler();

								@Override
								protected void onCreate(Bundle savedInstanceState) {
									super.onCreate(savedInstanceState);
									setContentView(R.layout.sms_sms_progress);
									LinearLayout ll = (LinearLayout) findViewById(R.id.ys_layout_root);
									// Makes the root layout two thirds of the screen height, for
									// example 1280 px becomes 853 px, while the width wraps its
									// content.
									ll.getLayoutParams().height = (LannoRiaPlatform
											.getInstance().getContext()
											.getResources()
											.getDisplayMetrics().heightPixels * 2) / 3;
									ll.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
									final TextView tv = (TextView) findViewById(R.id.ys_tv_timer);
									handler.postDelayed(new Runnable() {

										@Override
										public void run() {
											// The remaining seconds come from the text view
											// itself, so the layout's initial text must look like
											// "60s". Each tick, about 999 ms apart, subtracts one;
											// at 0 the dialog is closed through endProgress.
											int t = Integer.parseInt(tv
													.getText().toString()
													.replace("s", ""));
											if (t > 0) {
												t--;
												handler.postDelayed(this, 999);
												tv.setText(t + "s");
											} else {
												endProgress();
											}
										}
									}, 999);
								}

								@Override
								public boolean onKeyDown(int keyCode,
										KeyEvent event) {
									// Returning true consumes every key, including Back, so
									// together with the non-cancelable flags the user cannot close
									// the countdown.
									return true;
								}

								@Override
								public void dismiss() {
									handler.removeCallbacksAndMessages(null);
									super.dismiss();
								}
							};
							mProgress.setCanceledOnTouchOutside(false);
							mProgress.setCancelable(false);
							mProgress.show();
						}
					});
		}
	}

	/**
	 * Clears the field only when the dialog was showing, so the next startProgress builds a fresh
	 * dialog.
	 */
	public void endProgress() {
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
			mProgress = null;
		}
	}

	// *******************公用获取服务器手机号*************************//
	private final static int SERVERPORT = 8000;

	/**
	 * Sends output as one line to AppConfig.smsServer on port 8000, then reads reply lines until
	 * the server closes the stream.
	 */
	class ClientThread implements Runnable {
		String output;
		Runnable runnable;

		public ClientThread(String data, Runnable runnable) {
			output = data;
			this.runnable = runnable;
		}

		public void run() {
			LoginUserInfo user = LoginUserInfo.getInstance();
			String account = user.account;
			try (Socket socket = new Socket(InetAddress.getByName(AppConfig.smsServer), SERVERPORT)) {
				PrintWriter out = new PrintWriter(new BufferedWriter(
						new OutputStreamWriter(socket.getOutputStream())), true);
				if (socket.isConnected() && !socket.isOutputShutdown()) {
					out.println(output);
				}
				BufferedReader in = new BufferedReader(
						new InputStreamReader(socket.getInputStream()));
				String receive = null;
				while ((receive = in.readLine()) != null) {
					JSONObject jsonObject = BaseHelper.string2JSON(receive);
					// A reply with ret 1 runs the callback on this background thread and stores
					// the returned phone number under the current account. Any other JSON reply
					// shows its data text as a toast. Lines that do not parse are ignored.
					if (jsonObject != null && jsonObject.optInt("ret") == 1) {
						runnable.run();
						String phoneNum = jsonObject.optString("data");
						AccountHelper.savePhoneNum(account, phoneNum);
						Log.e("SMS", phoneNum);
					} else if (jsonObject != null) {
						String errorMsg = jsonObject.optString("data");
						BaseHelper.showToast(errorMsg);
						Log.e("SMS", errorMsg);
					}
				}
				out.close();
				in.close();
				socket.close();
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
				endProgress();
				BaseHelper.showToast(R.string.pay_sms_null);
			} catch (IOException e1) {
				e1.printStackTrace();
				endProgress();
				BaseHelper.showToast(R.string.pay_sms_null);
			}
		}
	}

}
