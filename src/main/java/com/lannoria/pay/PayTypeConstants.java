/*
 * Integer codes for each payment channel. ThirdPartyPay maps only MM, UNI, TEL and ALI to a
 * channel class, and the codes are not contiguous.
 */
package com.lannoria.pay;

public class PayTypeConstants {
	public static final int PAY_TYPE_NULL = 0;
	/**
	 * ThirdPartyPay.init expands this code into MM, UNI and TEL.
	 */
	public static final int PAY_TYPE_ZG = 1;
	public static final int PAY_TYPE_MM = 2;
	public static final int PAY_TYPE_CM = 3;
	public static final int PAY_TYPE_RG = 6;
	public static final int PAY_TYPE_EG = 7;
	public static final int PAY_TYPE_DK = 8;

	public static final int PAY_TYPE_DL = 12;
	public static final int PAY_TYPE_UU = 13;
	public static final int PAY_TYPE_UNI = 14;
	/**
	 * Also compared against the activity request code in ThirdPartyPay.onActivityResult.
	 */
	public static final int PAY_TYPE_TEL = 16;
	public static final int PAY_TYPE_HW = 17;
	public static final int PAY_TYPE_MDO = 18;
	public static final int PAY_TYPE_TOM = 19;
	public static final int PAY_TYPE_UC = 21;
	public static final int PAY_TYPE_OPPO = 22;

	public static final int PAY_TYPE_ALI = 24;
	
	public static final int PAY_TYPE_WEB = 999;
}
