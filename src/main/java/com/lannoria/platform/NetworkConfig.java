/*
 * Endpoint URLs for account, version update, payment and ad services, each built by appending a
 * path to AppConfig.webServer. All are static finals computed once, when the class is first
 * initialized, so a later change to AppConfig.webServer does not reach them. Only DEFAULT_SERVER
 * is a fixed literal, and it is the base LannoRiaPlatform uses for the about page.
 */
package com.lannoria.platform;

/**
 * All members are public static final Strings, so callers read them directly with no instance and
 * no setup beyond AppConfig.
 */
public class NetworkConfig {
	/**
	 * 域名
	 */
	public static final String DEFAULT_SERVER = "http://www.game-portal.example";
	/***********************************  用户接口  **********************************************/
	/**
	 * 注册
	 */
	public static final String REGISTER_SERVER = AppConfig.webServer + "/user/mobileReg";
	/**
	 * 登录接口（用户名、邮箱登录）
	 */
	public static final String LOGIN_SERVER = AppConfig.webServer + "/user/nameLogin";
	/**
	 * 登录接口（手机号登录）
	 */
	public static final String MOBILE_LOGIN_SERVER = AppConfig.webServer + "/user/mobileLogin";
	
	/**************************************** 版本更新接口  ***************************************/
	/**
	 * 更新
	 */
	public static final String UPDATE_SERVER = AppConfig.webServer + "/verControl/getVerInfo";
	
	/**************************************** 支付接口  ******************************************/
	/**
	 * 支付
	 */
	public static final String PAY_SERVER = AppConfig.webServer + "/wap/pay/pay";
	/**
	 * MM支付
	 */
	public static final String MM_PAY_SERVER = AppConfig.webServer + "/wap/mmpay/payShip";
	/**
	 * Prop-list endpoint under the same /wap/mmpay path as MM_PAY_SERVER, ending in /propsList.
	 */
	public static final String MM_CODE_SERVER = AppConfig.webServer + "/wap/mmpay/propsList";
	/**
	 * Same /propsList ending but under /wap/mbase, so it and MM_CODE_SERVER differ only in that
	 * path segment and must not be swapped.
	 */
	public static final String CM_PAY_SERVER = AppConfig.webServer + "/wap/mbase/propsList";
	/**
	 * 聚合支付配置
	 */
	public static final String PAY_CONFIG_SERVER = AppConfig.webServer + "/wap/paycom/getPayConfig";
	/**
	 * 支付类型
	 */
	public static final String PAY_TYPE_SERVER = AppConfig.webServer + "/wap/paycom/getPayType";
	/**
	 * 支付
	 */
	public static final String PAY_ORDER_SERVER = AppConfig.webServer + "/wap/paycom/getPayInfo";
	/**
	 * WEB支付
	 */
	public static final String PAY_WEB_SERVER = AppConfig.webServer + "/wap/paycom/webpay";
	/**
	 * SMS支付回调
	 */
	public static final String SMS_NOTIFY_SERVER = AppConfig.webServer + "/wap/paycom/smsNotify";
	/**
	 * 修改账号短信
	 */
	public static final String ACCOUNT_SMS_SERVER = AppConfig.webServer + "/wap/user/makeCode";
	/**
	 * 修改账号WEB
	 */
	public static final String ACCOUNT_WEB_SERVER = AppConfig.webServer + "/wap/user/upUserInfo";
	/**
	 * 支付前涮单
	 */
	public static final String BEFORE_PAY_SERVER = AppConfig.webServer + "/wap/pay/beforePay";
	/**
	 * DK支付回调
	 */
	public static final String DK_PAY_SERVER = AppConfig.webServer + "/wap/duoku/callback";
	/**
	 * DK道具回调
	 */
	public static final String DK_TOOL_SERVER = AppConfig.webServer + "/wap/duoku/useProps";
	/**
	 * UU支付回调
	 */
	public static final String UU_PAY_SERVER = AppConfig.webServer + "/wap/uupay/smsCallback";
	/**
	 * 当乐支付回调
	 */
	public static final String DL_PAY_SERVER = AppConfig.webServer + "/wap/dangle/callback";
	/**
	 * CG登录
	 */
	public static final String CG_LOGIN_SERVER = AppConfig.webServer + "/wap/egame/login";
	/**
	 * DK登录
	 */
	public static final String DK_LOGIN_SERVER = AppConfig.webServer + "/wap/duoku/login";
	
	/**************************************** 广告接口  ******************************************/
	/**
	 * 前置广告是否可用
	 */
	public static final String AD_AVAILABLE_SERVER = AppConfig.webServer + "/ad/beforeCreate";
	/**
	 * 前置广告请求数据
	 */
	public static final String AD_REQUEST_SERVER = AppConfig.webServer + "/ad/create";
	/**
	 * 广告支付地址
	 */
	public static final String AD_PAY_SERVER = AppConfig.webServer + "/ad/pay";
	/**
	 * 广告配置地址
	 */
	public static final String AD_CFG_SERVER = AppConfig.webServer + "/ad/getXml";
}
