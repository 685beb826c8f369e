/*
 * Starts a payment using the order string under userInfo's info key. The AliPay call, which
 * returns its result string directly, runs on a new thread, and that string comes back through
 * mHandler, which shows it as a toast. The context used for both steps is copied from the router
 * singleton in com.lannoria.pay.
 */
package com.lannoria.pay.ali;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alipay.android.app.lib.Result;
import com.alipay.android.app.sdk.AliPay;
import com.lannoria.pay.PayOrderInfo;
import com.lannoria.pay.ThirdPayAdapter;

import org.json.JSONObject;

public class ThirdPartyPay extends ThirdPayAdapter {
	private static ThirdPartyPay sInstance;
	
	public static final String TAG = "ali_pay";
	
	public static synchronized ThirdPartyPay getInstance() {
		if (sInstance == null) {
			sInstance = new ThirdPartyPay();
		}
		return sInstance;
	}

	@Override
	public void pay(PayOrderInfo info, JSONObject userInfo) {
		context = com.lannoria.pay.ThirdPartyPay.getInstance().context;
		try {

			// optString gives an empty string when the key is absent; that case takes the log
			// branch and starts no thread.
			final String payOrder = userInfo.optString("info");

			if (TextUtils.isEmpty(payOrder)) {
				Log.e(TAG, TAG+"--return info is null" );
			} else {
				new Thread() {
					@Override
					public void run() {
						// 构造AliPay 对象
						AliPay alipay = new AliPay((Activity) context, mHandler);

						// 调用支付接口
						String result = alipay.pay(payOrder);

						Log.i(TAG, "result = " + result);

						Message msg = new Message();
						msg.what = RQF_PAY;
						msg.obj = result;
						mHandler.sendMessage(msg);
					}
				}.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static final int RQF_PAY = 1;

	private static final int RQF_LOGIN = 2;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds this singleton, so
	 * handleMessage and the toast run on that thread, which therefore needs a looper.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			Result resultObj = new Result((String) msg.obj);
			switch (msg.what) {
			case RQF_PAY:
			// Both request codes take the same path: the parsed result text is shown unless it is
			// empty.
			case RQF_LOGIN: {
				String result = resultObj.getResult();
				if(!TextUtils.isEmpty(result)){
					Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
				}
				break;
			}
			default:
				break;
			}
		}
	};
	
}
