/*
 * Callbacks handed to a channel through ThirdPartyPay.init; each method takes the channel code
 * first, so one listener can tell channels apart.
 */
package com.lannoria.pay;

import org.json.JSONObject;

public interface ThirdPartyListener {

	public void onComplete(int payType, PayOrderInfo payInfo);

	public void onError(int payType, String errMsg);

	public void onCancel(int payType, PayOrderInfo payInfo);

	public void onLoading(int payType);
	
	public void onDismiss(int payType);
	
	public void onInitFailed(int payType, PayOrderInfo payInfo, JSONObject userInfo);

}
