/*
 * Integer codes carried by ZenException: 1xx for login and account errors, 200 for a missing web
 * server, 3xx for pay. LOGIN_FAIL marks an unparseable login response, and PAY_INFO_NULL marks an
 * order whose wellDefined flag is false.
 */
package com.lannoria.platform;

public class ZenErrorCode {
	public final static int LOGIN_FAIL = 100;
	public final static int LOGIN_CANCEL = 101;
	public final static int LOGIN_THIRD_FAIL = 102;
	public final static int MODIFY_ACCOUNT_FAIL = 105;
	public final static int MODIFY_PASSWORD_FAIL = 106;
	public final static int REGISTER_FAIL = 104;
	public final static int BIND_MOBILE_FAIL = 107;
	public final static int GET_SMS_FAIL = 109;
	public final static int RESET_PASSWORD_FAIL = 108;
	public final static int WEB_SERVER_NULL = 200;
	public final static int PAY_TYPE_NULL = 301;
	public final static int PAY_INFO_NULL = 302;
}
