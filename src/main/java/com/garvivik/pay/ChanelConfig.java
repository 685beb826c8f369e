/*
 * Holds the channel user's openID in static state and derives trade numbers from it.
 */
package com.garvivik.pay;

/**
 * 渠道用户与订单号
 */
public class ChanelConfig {

	private static String openID = "";
	private static int tradeCount = 0;

	public static void setOpenID(String id) {
		openID = id;
	}

	public static String getOpenID() {
		return openID;
	}

	/**
	 * 每次调用生成新的订单号：openID_时间_序号
	 */
	public static synchronized String getTradeNo() {
		// With openID "u1" and time T, successive calls give "u1_T_1", then "u1_T'_2". The counter
		// is never reset by setOpenID, and synchronized makes each call take a distinct number.
		return openID + "_" + System.currentTimeMillis() + "_" + (++tradeCount);
	}
}
