/*
 * Turns a raw JSON reply into either success or a ZenException: ret 1 runs the success callback on
 * the UI thread, and anything else produces an exception that is logged and shown as a toast.
 */
package com.lannoria.util;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.ZenErrorCode;
import com.lannoria.platform.exception.ZenException;

import org.json.JSONObject;

public class RequestUtils {

	/**
	 * 处理http同步请求响应，并且异常处理
	 * @param response 响应内容
	 * @param runnable
	 * @param errorCode  默认错误代码
	 * @return 如果无异常，返回null；有异常，则返回异常；
	 */
	public static ZenException handleResponse(String response,
			Runnable runnable, int errorCode) {
		JSONObject jsonObject = BaseHelper.string2JSON(response);
		ZenException zenException = null;
		// An unparsable or empty response is treated as the server giving no reply, and the
		// caller's errorCode is not used.
		if (jsonObject == null) {
			zenException = new ZenException(ZenErrorCode.WEB_SERVER_NULL,
					"No response from the web server.");
		} else if (jsonObject.optInt("ret") == 1) {
			BaseHelper.runOnUiThread(runnable);
			BaseHelper.log("response", jsonObject.toString());
		} else {
			// The server puts its error text in the data field; errorCode is the caller's default
			// code for this request.
			String errorMessage = jsonObject.optString("data");
			zenException = new ZenException(errorCode, errorMessage);
		}
		if (zenException != null) {
			handleException(zenException);
		}
		return zenException;
	}

	public static void handleException(final ZenException e) {
		BaseHelper.log("exception", e.toString());
		BaseHelper.showToast(e.getErrorMessage());
	}
}
