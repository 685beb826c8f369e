/*
 * 替身（stand-in）：支付宝 SDK 的 AliPay。
 * 不联网、不扣款：默认回答“未支付”（6001）；只有测试自己调用 setPaidForTest(true) 后才回答已支付（9000）。
 */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {
	private static volatile boolean paidForTest = false;

	public AliPay(Activity activity, Handler handler) {
	}

	/** 仅供测试：让之后的 pay 回答已支付 */
	public static void setPaidForTest(boolean paid) {
		paidForTest = paid;
	}

	public String pay(String order) {
		if (paidForTest) {
			return "resultStatus={9000};memo={支付成功};result={" + order + "}";
		}
		return "resultStatus={6001};memo={用户中途取消};result={" + order + "}";
	}
}
