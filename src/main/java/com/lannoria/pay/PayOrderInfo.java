/*
 * Holds one purchase order, filled either from a buy-info object or from a JSON string whose keys
 * are the constants below. Each constructor ends by setting wellDefined to true. Only the JSON
 * constructor can leave it false, which happens when parsing fails.
 */
package com.lannoria.pay;

import org.json.JSONException;
import org.json.JSONObject;

public class PayOrderInfo {
	public int productId;
	public int amount;
	public String subject;
	public String description;
	public String res_path;
	public int type;
	public int coin;
	public double price;
	public double prePrice;
	public String extra;
	
	/**
	 * Stays false when the JSON constructor gets a malformed string; the fields then keep their
	 * Java defaults.
	 */
	public boolean wellDefined = false;

	
	public static final String PRODUCT_ID = "goodsid";
	public static final String AMOUNT = "goodscount";
	public static final String SUBJECT = "goodsname";
	public static final String DESCRIPTION = "goodsdesc";
	public static final String RES_PATH = "goodsfile";
	public static final String TYPE = "goodtype";
	public static final String COIN = "coin";
	public static final String PRICE = "price";
	public static final String PRE_PRICE = "preprice";
	public static final String EXTRA = "note";
	public static final String FLAG = "flag";
	
	
	/**
	 * Leaves description, res_path, type and coin at their defaults, since the buy info supplies
	 * none of them.
	 */
	public PayOrderInfo(ZenBuyInfo buyInfo) {
		this.productId = buyInfo.getProductId();
		this.amount = buyInfo.getCount();
		this.subject = buyInfo.getProductName();
		this.price = buyInfo.getProductPrice();
		this.prePrice = buyInfo.getProductOrginalPrice();
		this.extra = buyInfo.getPayDescription();
		this.wellDefined = true;
	}
	
	public PayOrderInfo(String payJsonStr) {
		try {
			JSONObject jsonObj = new JSONObject(payJsonStr);
			// For missing keys, optInt gives 0, optString gives an empty string and optDouble
			// gives NaN, so an order with no price key ends up with price NaN.
			this.productId = jsonObj.optInt(PRODUCT_ID);
			this.amount = jsonObj.optInt(AMOUNT);
			this.subject = jsonObj.optString(SUBJECT);
			this.description = jsonObj.optString(DESCRIPTION);
			this.res_path = jsonObj.optString(RES_PATH);
			this.type = jsonObj.optInt(TYPE);
			this.coin = jsonObj.optInt(COIN);
			this.price = jsonObj.optDouble(PRICE);
			this.prePrice = jsonObj.optDouble(PRE_PRICE);
			this.extra = jsonObj.optString(EXTRA);
			this.wellDefined = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
