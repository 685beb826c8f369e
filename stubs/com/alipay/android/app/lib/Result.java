/*
 * 替身（stand-in）：支付宝 SDK 的 Result，解析 AliPay.pay 返回的
 * "resultStatus={N};memo={...};result={...}" 文本，给玩家一句可读的结果。
 */
package com.alipay.android.app.lib;

public class Result {
	private String status = "";
	private String memo = "";

	public Result(String raw) {
		if (raw == null) {
			return;
		}
		status = field(raw, "resultStatus");
		memo = field(raw, "memo");
	}

	private static String field(String raw, String key) {
		int start = raw.indexOf(key + "={");
		if (start < 0) {
			return "";
		}
		start += key.length() + 2;
		int end = raw.indexOf("}", start);
		return end < 0 ? "" : raw.substring(start, end);
	}

	public String getResult() {
		if ("9000".equals(status)) {
			return "支付成功";
		}
		return memo.length() > 0 ? memo : "支付未完成";
	}
}
