/*
 * Base for payment channels. Callers give it a context, call init with a pay type and a result
 * listener, and may hand it the channel JSON sent by the server. Each subclass then implements pay
 * using that stored state, which is kept in fields that subclasses can read directly.
 */
package com.lannoria.pay;

import android.content.Context;

import org.json.JSONObject;

/**
 * 各支付渠道的基类
 */
public abstract class ThirdPayAdapter {

	public Context context;
	protected int payType;
	protected ThirdPartyListener listener;
	protected JSONObject jsonObject;

	public void setContext(Context context) {
		this.context = context;
	}

	public void init(int payType, ThirdPartyListener listener) {
		this.payType = payType;
		this.listener = listener;
	}

	/**
	 * 保存服务器下发的渠道配置
	 */
	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	public abstract void pay(PayOrderInfo info, JSONObject userInfo);
}
