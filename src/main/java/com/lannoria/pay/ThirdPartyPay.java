/*
 * Front door for payments: callers pass a channel code, getPayClass turns it into a class, and
 * each public method fetches that class's static getInstance result and invokes the same-named
 * method on it. This singleton also carries the context field that the ali channel copies before
 * paying, so that field must be set here first. Codes with no mapped class make these calls do
 * nothing, apart from init expanding ZG.
 */
package com.lannoria.pay;

import android.content.Intent;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * Routes each call by reflection to the com.lannoria.pay.<channel>.ThirdPartyPay singleton, so a
 * channel whose classes are absent only prints a stack trace.
 */
public class ThirdPartyPay extends ThirdPayAdapter {
	private static ThirdPartyPay sInstance;
	
	public static final String TAG = "ali_pay";
	
	/**
	 * Lazily creates one shared instance; synchronized so two threads cannot each build one.
	 */
	public static synchronized ThirdPartyPay getInstance() {
		if (sInstance == null) {
			sInstance = new ThirdPartyPay();
		}
		return sInstance;
	}
	
	@Override
	public void init(int payType, ThirdPartyListener listener) {
		// Initialises the three channels one after another. Each inner call catches its own
		// exceptions, so a missing class for one channel still lets the others run.
		if (payType == PayTypeConstants.PAY_TYPE_ZG) {
			this.init(PayTypeConstants.PAY_TYPE_MM, listener);
			this.init(PayTypeConstants.PAY_TYPE_UNI, listener);
			this.init(PayTypeConstants.PAY_TYPE_TEL, listener);
		} else {
			try {
				Class<?> payTypeClass = getPayClass(payType);
				if(payTypeClass != null){
					Method me = payTypeClass.getMethod("getInstance");
					// getInstance is static, so the receiver passed to invoke is ignored.
					Object oInstance = me.invoke(payTypeClass);
					// getMethod finds only a public method with exactly (int, ThirdPartyListener);
					// any other signature throws NoSuchMethodException, which the catch below
					// prints.
					Method methodInstance = payTypeClass.getMethod("init",int.class,ThirdPartyListener.class);
					methodInstance.invoke(oInstance,payType,listener);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public void setJsonObject(int payType,JSONObject jo){
		try{
			Class<?> payTypeClass = getPayClass(payType);
			if(payTypeClass != null){
				Method me = payTypeClass.getMethod("getInstance");
				Object oInstance = me.invoke(payTypeClass);
				Method methodInstance = payTypeClass.getMethod("setJsonObject",JSONObject.class);
				methodInstance.invoke(oInstance,jo);
			}
		}  catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For example, code 24 reaches the ali class's pay(PayOrderInfo, JSONObject) with the same two
	 * arguments; payType itself is not forwarded.
	 */
	public void pay(int payType ,final PayOrderInfo payInfo,JSONObject jo) {
		try {
			
			Class<?> payTypeClass = getPayClass(payType);
			if(payTypeClass != null){
				Method me = payTypeClass.getMethod("getInstance");
				Object oInstance = me.invoke(payTypeClass);
				Method methodInstance = payTypeClass.getMethod("pay",PayOrderInfo.class, JSONObject.class);
				methodInstance.invoke(oInstance, payInfo,jo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the class name from the channel code, e.g. 24 gives
	 * com.lannoria.pay.ali.ThirdPartyPay. Returns null for ZG and unmapped codes, and callers then
	 * do nothing.
	 */
	private Class<?> getPayClass(int payType) throws ClassNotFoundException{
		StringBuffer sb = new StringBuffer();
		sb.append("com.lannoria.pay");	
		String packagename = null;
		switch (payType) {
		case PayTypeConstants.PAY_TYPE_MM:
			packagename = "mm";
			break;
		case PayTypeConstants.PAY_TYPE_UNI:
			packagename = "uni";
			break;
		case PayTypeConstants.PAY_TYPE_TEL:
			packagename = "tel";
			break;
		case PayTypeConstants.PAY_TYPE_ALI:
			packagename = "ali";
			break;
		case PayTypeConstants.PAY_TYPE_ZG:
			break;
		default:
			break;
		
		}
		if(packagename == null){
			return null;
		}
		sb.append(".").append(packagename);
		sb.append(".").append("ThirdPartyPay");
		return Class.forName(sb.toString());
	}

	@Override
	public void pay(PayOrderInfo info, JSONObject userInfo) {
		
	}
	
	/**
	 * Only request code 16, the TEL code, is forwarded, to the tel channel's onActivityResult;
	 * every other result is ignored here.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if (requestCode == PayTypeConstants.PAY_TYPE_TEL) {// 电信界面回调
			try {
				Class<?> payTypeClass = getPayClass(requestCode);
				if(payTypeClass != null){
					Method me = payTypeClass.getMethod("getInstance");
					Object oInstance = me.invoke(payTypeClass);
					Method methodInstance = payTypeClass.getMethod("onActivityResult",int.class, int.class, Intent.class);
					methodInstance.invoke(oInstance, requestCode, resultCode, data);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
