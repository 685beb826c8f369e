/*
 * Routes an in-game purchase to a payment channel: a web payment page, an SMS flow or a
 * third-party SDK. getPayType takes the channel from AppConfig, or asks the pay-type server when
 * AppConfig.isThirdPay is false. For SDK and SMS channels it requests an order from the order
 * server, then shows a confirm dialog or calls paySDK, which hands the order to ThirdPartyPay on
 * the UI thread. One shared instance holds the Context, which the web and confirm dialogs use, so
 * setContext must run before any purchase. initPayInfo prepares the SDK and fetches its config,
 * and its ThirdPartyListener falls back to web payment or refetches config and retries paySDK.
 */
package com.lannoria.thirdparty.pay;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.view.View;

import com.lannoria.pay.PayOrderInfo;
import com.lannoria.pay.PayTypeConstants;
import com.lannoria.pay.ThirdPartyListener;
import com.lannoria.pay.ThirdPartyPay;
import com.lannoria.platform.AppConfig;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LoginUserInfo;
import com.lannoria.platform.NetworkConfig;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.platform.ZenErrorCode;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.platform.net.AsyncZenRunner;
import com.lannoria.platform.net.NetworkHelper;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.sdk.DialogHelper;
import com.lannoria.sdk.PayHelper;
import com.lannoria.sdk.R;
import com.lannoria.sdk.ZenPayWebDialog;
import com.lannoria.util.ResUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHelper {
	protected static final String TAG = "ThirdPurchaseHelper";

	/**
	 * Lazily created by getInstance and kept for the life of the process.
	 */
	private static PurchaseHelper sInstance;

	/**
	 * Null until setContext is called, and read only when a posted dialog runnable runs.
	 */
	private Context context;

	/**
	 * Synchronized so concurrent first calls cannot create two instances.
	 */
	public static synchronized PurchaseHelper getInstance() {
		if (sInstance == null) {
			sInstance = new PurchaseHelper();
		}
		return sInstance;
	}

	/**
	 * 发起支付前，获取类型
	 *
	 * @param payInfo
	 * @param payListener
	 * @param isFastBuy
	 */
	public void getPayType(final PayOrderInfo payInfo, final RequestListener payListener, final Boolean isFastBuy) {
		// With no pay type configured, only the loading indicator is hidden and payListener is
		// never called.
		if (AppConfig.payType == PayTypeConstants.PAY_TYPE_NULL) {
			DialogHelper.hideLoading();
		} else {
			// In third-party mode the configured payType is used directly with no server query;
			// the ZG type opens a web page built locally by getPayUrl.
			if (AppConfig.isThirdPay) {
				if (AppConfig.payType != PayTypeConstants.PAY_TYPE_ZG) {
					getPayInfo(AppConfig.payType, payInfo, payListener, isFastBuy);
				} else {
					DialogHelper.hideLoading();
					gotoPayWeb(payInfo, payListener);
				}
			} else {
				// Receives the server's channel decision for the non-third-party path.
				RequestListener listener = new RequestListener() {

					@Override
					public void onError(ZenException e) {
						DialogHelper.hideLoading();
						BaseHelper.showToast(R.string.pay_type_null);
						if (payListener != null) {
							payListener.onError(new ZenException(ZenErrorCode.PAY_TYPE_NULL, ResUtils.getString(R.string.pay_type_null)));
						}
					}

					@Override
					public void onComplete(String response) {
						BaseHelper.log("payType", response);
						// Stays 0 when the response is not JSON, and optInt also gives 0 when the
						// "payType" key is missing.
						int payType = 0;
						JSONObject jsonObject = BaseHelper.string2JSON(response);
						if (jsonObject != null) {
							payType = jsonObject.optInt("payType");
						}
						if (payType == PayTypeConstants.PAY_TYPE_NULL) {
							// Reuses the error path below, which ignores its argument and reports
							// PAY_TYPE_NULL to payListener.
							onError(null);
						} else {
							// ZG and WEB both go to a web page; ZG builds its URL locally, while
							// WEB takes the URL from the response's "url" field.
							boolean payWeb = (payType == PayTypeConstants.PAY_TYPE_ZG || payType == PayTypeConstants.PAY_TYPE_WEB);

							if (payWeb) {
								DialogHelper.hideLoading();
								String url;
								if (payType == PayTypeConstants.PAY_TYPE_ZG) {
									url = getPayUrl(payInfo);
								} else {
									url = jsonObject.optString("url");
								}

								// For a fast buy the user confirms in the pay dialog first, with
								// no tips text, before the web page opens.
								if (isFastBuy) {
									showFastBuyDialog(payInfo, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											payWeb(url, payInfo, payListener);
										}
									}, null);
								} else {
									payWeb(url, payInfo, payListener);
								}
							} else {
								getPayInfo(payType, payInfo, payListener, isFastBuy);
							}
						}
					}
				};
				// The query carries the order and device context; price is sent as its
				// String.valueOf text.
				NetworkParameters params = new NetworkParameters();
				params.add("gameId", AppConfig.gameId);
				params.add("userId", LoginUserInfo.getInstance().userId);
				params.add("propId", payInfo.productId);
				params.add("pnum", payInfo.amount);
				params.add("money", String.valueOf(payInfo.price));
				params.add("channel", AppConfig.channel);
				params.add("network", BaseHelper.getNetworkTypeName());
				params.add("carrier", BaseHelper.getSimOperator());
				params.add("version", AppConfig.versionName);
				params.add("supportType", AppConfig.paySupport);

				// Asynchronous, so the result arrives later through the listener above.
				AsyncZenRunner.request(NetworkConfig.PAY_TYPE_SERVER, params, "GET", listener);
			}
		}
	}

	/**
	 * 生成支付地址
	 *
	 * @param payInfo
	 * @return
	 */
	private String getPayUrl(PayOrderInfo payInfo) {
		// Unlike the pay-type query, this URL also carries imei, payVersion and the order's extra
		// field.
		NetworkParameters params = new NetworkParameters();
		params.add("gameId", AppConfig.gameId);
		params.add("userId", LoginUserInfo.getInstance().userId);
		params.add("propId", payInfo.productId);
		params.add("pnum", payInfo.amount);
		params.add("money", String.valueOf(payInfo.price));
		params.add("channel", AppConfig.channel);
		params.add("imei", AppConfig.imei);
		params.add("carrier", BaseHelper.getSimOperator());
		params.add("version", AppConfig.versionName);
		params.add("payVersion", AppConfig.payVersion);
		params.add("supportType", AppConfig.paySupport);
		params.add("extra", payInfo.extra);
		// Gives PAY_WEB_SERVER followed by "?" and the URL-encoded parameters.
		return NetworkConfig.PAY_WEB_SERVER + "?" + NetworkHelper.encodeUrl(params);
	}

	/**
	 * 获取支付派单
	 *
	 * @param payType
	 * @param payInfo
	 * @param payListener
	 * @param isFastBuy
	 */
	private void getPayInfo(final int payType, final PayOrderInfo payInfo,
	                        final RequestListener payListener, final Boolean isFastBuy) {
		// Wraps the order request so that a success leads to SMS confirmation, a fast-buy dialog
		// or a direct SDK payment.
		RequestListener listener = new RequestListener() {

			@Override
			public void onError(ZenException e) {
				DialogHelper.hideLoading();
				BaseHelper.showToast(R.string.pay_info_null);
				if (payListener != null) {
					// Server errors pass through with their own code, while a null from an
					// unparsable response becomes PAY_INFO_NULL.
					if (e == null) {
						e = new ZenException(ZenErrorCode.PAY_INFO_NULL, ResUtils.getString(R.string.pay_info_null));
					}
					payListener.onError(e);
				}
			}

			@Override
			public void onComplete(String response) {
				BaseHelper.log("payInfo", response);
				// Hidden before any dialog is shown, so the loading indicator does not stay over
				// it.
				DialogHelper.hideLoading();
				final JSONObject jsonObject = BaseHelper.string2JSON(response);
				if (jsonObject == null) {
					onError(null);
				} else {
					int ret = jsonObject.optInt("ret");
					// Only ret 1 counts as success; any other value, including 0 for a missing
					// key, becomes an error whose code is ret and whose message is "data".
					if (ret != 1) {
						String errorMsg = jsonObject.optString("data");
						ZenException e = new ZenException(ret, errorMsg);
						onError(e);
					} else {
						// An SMS order always asks for confirmation, whatever isFastBuy is, and
						// shows the server's "msg" as tips.
						boolean isSMSPay = jsonObject.optBoolean("smsFlag");
						if (isSMSPay) {
							String tips = jsonObject.optString("msg");
							showFastBuyDialog(payInfo, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									paySMS(payType, payInfo, jsonObject);
								}
							}, tips);
						} else {
							if (isFastBuy) {
								showFastBuyDialog(payInfo, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										paySDK(payType, payInfo, jsonObject);
									}
								}, null);
							} else {
								paySDK(payType, payInfo, jsonObject);
							}
						}
					}
				}
			}
		};

		// The order request itself is shared with getPaySmsInfo through the three-argument
		// overload.
		getPayInfo(payType, payInfo, listener);
	}

	/**
	 * 获取到短信，进行获取支付
	 *
	 * @param payInfo
	 * @param payType
	 */
	private void getPaySmsInfo(final PayOrderInfo payInfo,
	                           final int payType) {
		// Used after a mobile-binding SMS has been sent: it requests the order again to see
		// whether SMS payment is now possible.
		RequestListener listener = new RequestListener() {

			@Override
			public void onError(ZenException e) {
				// Ends the SMS progress and shows a toast; no caller listener exists on this path.
				SMSPurchaseHelper.getInstance().endProgress();
				BaseHelper.showToast(R.string.pay_info_null);
			}

			@Override
			public void onComplete(String response) {
				SMSPurchaseHelper helper = SMSPurchaseHelper.getInstance();
				helper.endProgress();
				JSONObject jsonObject = BaseHelper.string2JSON(response);
				if (jsonObject != null && jsonObject.optInt("ret") == 1) {
					boolean isSMSPay = jsonObject.optBoolean("smsFlag");
					String mobile = jsonObject.optString("dmobile");
					// SMS payment needs both the flag and a non-empty "dmobile" number; otherwise
					// the user goes to the web page with no listener.
					if (isSMSPay && !TextUtils.isEmpty(mobile)) {
						helper.sendPay(jsonObject);
						helper.notifyPay(payType, jsonObject);
					} else {
						gotoPayWeb(payInfo, null);
					}
				} else {
					onError(null);
				}
			}
		};

		getPayInfo(payType, payInfo, listener);
	}


	/**
	 * 获取支付派单
	 *
	 * @param payType
	 * @param payInfo
	 * @param payListener
	 */
	private void getPayInfo(final int payType, final PayOrderInfo payInfo,
	                        final RequestListener payListener) {
		// Keys here are gameid, uid and pid, spelled unlike the web and pay-type requests, which
		// use gameId, userId and propId.
		NetworkParameters params = new NetworkParameters();
		params.add("gameid", AppConfig.gameId);
		params.add("payType", payType);
		params.add("uid", LoginUserInfo.getInstance().userId);
		params.add("pid", payInfo.productId);
		params.add("pnum", payInfo.amount);
		params.add("money", String.valueOf(payInfo.price));
		params.add("channel", AppConfig.channel);
		params.add("imei", AppConfig.imei);
		// The signature is built from the parameters as they stand at this point; carrier and
		// extra are added after it.
		params.add("sign", BaseHelper.md5(params.buildSign()));
		params.add("carrier", BaseHelper.getSimOperator());
		// Only the UNI pay type produces an extra value; for the others it is null and the key is
		// left out.
		String extra = buildExtra();
		if (!TextUtils.isEmpty(extra)) {
			params.add("extra", extra);
		}
		AsyncZenRunner.request(NetworkConfig.PAY_ORDER_SERVER, params, "GET", payListener);
	}

	/**
	 * 发起支付
	 */
	@SuppressWarnings("deprecation")
	public void paySDK(final int payType, final PayOrderInfo payInfo,
	                   final JSONObject jsonObject) {
		// ThirdPartyPay.pay runs on the UI thread, and any exception is printed and not reported
		// to a listener.
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					// Switches on the configured AppConfig.payType, not on the payType argument.
					switch (AppConfig.payType) {
						case PayTypeConstants.PAY_TYPE_DK:
						case PayTypeConstants.PAY_TYPE_DL:
						case PayTypeConstants.PAY_TYPE_UU:
							// Overwrites extra on the caller's payInfo object, so later uses of
							// the same order see this value.
							payInfo.extra = LannoRiaPlatformJNI.onEvent(101, "");
							break;
					}
					ThirdPartyPay.getInstance().pay(payType, payInfo, jsonObject);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		BaseHelper.runOnUiThread(runnable);
	}

	/**
	 * 短信方式发起支付
	 *
	 * @param payType
	 * @param payInfo
	 * @param jsonObject
	 */
	public void paySMS(final int payType, final PayOrderInfo payInfo, final JSONObject jsonObject) {
		// When the response sets extraFlag or isMobile, the SMS is sent and the payment is
		// reported at once; otherwise the mobile number is bound first.
		SMSPurchaseHelper helper = SMSPurchaseHelper.getInstance();
		boolean isExtra = jsonObject.optBoolean("extraFlag");
		if (isExtra) {
			helper.sendPay(jsonObject);
			helper.notifyPay(payType, jsonObject);
		} else {
			boolean isMobile = jsonObject.optBoolean("isMobile");

			if (isMobile) {
				helper.sendPay(jsonObject);
				helper.notifyPay(payType, jsonObject);
			} else {
				// Progress stays up until getPaySmsInfo's listener ends it.
				helper.startProgress();

				Runnable runnable = new Runnable() {

					@Override
					public void run() {
						getPaySmsInfo(payInfo, payType);
					}
				};

				JSONObject bindJson = jsonObject.optJSONObject("bindMobileInfo");
				if (bindJson != null) {
					String num = bindJson.optString("num");
					String code = bindJson.optString("code");
					// The ClientThread gets the binding code and the runnable that fetches the
					// order again, and it is started before the binding SMS goes out.
					new Thread(helper.new ClientThread(code, runnable)).start();
					helper.sendSMS(num, code);
				}
			}
		}
	}

	/**
	 * payListener may be null, as when called from cancel, fallback or "more pay" paths.
	 */
	public void gotoPayWeb(PayOrderInfo payInfo, RequestListener payListener) {
		String url = getPayUrl(payInfo);
		payWeb(url, payInfo, payListener);
	}

	/**
	 * 进入web支付
	 */
	private void payWeb(final String url, final PayOrderInfo payInfo, final RequestListener payListener) {
		// Posted to the platform handler so the dialog is built and shown on that handler's
		// thread, using the context field.
		LannoRiaPlatform.getInstance().getHandler().post(new Runnable() {

			@Override
			public void run() {
				ZenPayWebDialog dialog = new ZenPayWebDialog(context, url, payInfo, payListener);
				dialog.show();
			}
		});
	}

	/**
	 * 计费点选择界面
	 *
	 * @param payInfo
	 * @param tips
	 */
	private void showFastBuyDialog(final PayOrderInfo payInfo, final DialogInterface.OnClickListener listener,
	                               final String tips) {
		// Hides loading before posting, so it disappears even before the dialog appears.
		DialogHelper.hideLoading();
		LannoRiaPlatform.getInstance().getHandler().post(new Runnable() {

			@Override
			public void run() {
				// Third-party mode gets no "more pay" button; otherwise that button opens the web
				// page with no listener.
				if (AppConfig.isThirdPay) {
					PayHelper.getInstance().showPayDialog(context, payInfo, listener, null, tips);
				} else {
					View.OnClickListener morePayListener = new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							gotoPayWeb(payInfo, null);
						}
					};
					PayHelper.getInstance().showPayDialog(context, payInfo, listener, morePayListener, tips);
				}
			}
		});
	}

	/**
	 * 构建支付派单的扩展参数（应用名、MAC、IP、IMEI、版本）
	 *
	 * @return
	 */
	private String buildExtra() {
		// Null for every pay type except UNI.
		String extra = null;
		switch (AppConfig.payType) {
			case PayTypeConstants.PAY_TYPE_UNI:
				JSONObject jsonObject = new JSONObject();
				try {
					String mac = BaseHelper.getLocalMacAddress();
					if (!TextUtils.isEmpty(mac)) {
						// For example "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
						mac = mac.replaceAll(":", "");
					}
					jsonObject.put("appname", BaseHelper.getAppName());
					jsonObject.put("macaddress", mac);
					jsonObject.put("ipaddress", buildUniIp(BaseHelper.getLocalIPAddress()));
					jsonObject.put("imei", AppConfig.imei);
					PackageInfo info = BaseHelper.getPackageInfo();
					// The "appversion" key is left out when package info is unavailable.
					if (info != null) {
						jsonObject.put("appversion", info.versionName);
					}

					extra = jsonObject.toString();
				} catch (JSONException e) {
					// If a put fails, extra stays null and getPayInfo sends no extra.
					e.printStackTrace();
				}

				break;
		}

		return extra;
	}

	/**
	 * 构建玩家端支付信息
	 *
	 * @param payInfo
	 * @return
	 */
	public String buildPayInfo(PayOrderInfo payInfo) {
		// The JSON keys are lowercase, and the order's extra field goes out as "note".
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("gameid", AppConfig.gameId);
			jsonObject.put("goodscount", payInfo.amount);
			jsonObject.put("goodsid", payInfo.productId);
			jsonObject.put("goodsname", payInfo.subject);
			jsonObject.put("note", payInfo.extra);
			jsonObject.put("preprice", payInfo.prePrice);
			jsonObject.put("price", payInfo.price);
			jsonObject.put("userid", LoginUserInfo.getInstance().userId);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject.toString();
	}

	/**
	 * 将点分隔的IP转换为每段补足三位的数字串
	 * @param ipaddress
	 * @return
	 */
	public static String buildUniIp(String ipaddress) {
		String[] args = ipaddress.replace(".", ",").split(",");
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < args.length; i++) {
			if (args[i].length() < 3) {
				for (int j = args[i].length(); j < 3; j++) {
					args[i] = "0" + args[i];
				}
			}

			buffer.append(args[i]);
		}

		return buffer.toString();
	}

	public void setContext(Context context) {
		this.context = context;
		// ThirdPartyPay gets the same Context, so both use one Activity or application context.
		ThirdPartyPay.getInstance().setContext(context);
	}

	public Context getContext() {
		return context;
	}

	/**
	 * 支付前初始化
	 *
	 * @param payType
	 */
	public void initPayInfo(int payType, RequestListener requestListener) {
		// ZG has no SDK of its own, so it sets up the MM SDK instead, with the default init
		// listener; the listener created here is used only by the else branch.
		ThirdPartyListener listener = createThirdListener();
		if (payType == PayTypeConstants.PAY_TYPE_ZG) {
			initPayInfo(PayTypeConstants.PAY_TYPE_MM, null);
		} else {
			ThirdPartyPay.getInstance().init(payType, listener);
			switch (payType) {
				// TEL needs no config fetch after init.
				case PayTypeConstants.PAY_TYPE_TEL:
					break;
				default:
					getPayConfig(payType, requestListener);
					break;
			}
		}
	}

	/**
	 * 获取SDK初始化的配置信息
	 *
	 * @param payType
	 */

	private void getPayConfig(int payType, RequestListener requestListener) {
		// Without a caller listener, the default one only stores the config and starts no payment.
		if (requestListener == null) {
			requestListener = createInitListener(payType, null, null);
		}
		NetworkParameters params = new NetworkParameters();
		params.add("PayType", payType);
		params.add("gameId", AppConfig.gameId);
		params.add("channel", AppConfig.channel);

		AsyncZenRunner.request(NetworkConfig.PAY_CONFIG_SERVER, params, "GET", requestListener);
	}

	/**
	 * 第三方支付监听器的设置
	 *
	 * @return
	 */
	private ThirdPartyListener createThirdListener() {
		ThirdPartyListener listener = new ThirdPartyListener() {
			/**
			 * 支付失败
			 */
			@Override
			public void onError(int payType, String errMsg) {
				// For TEL an error shows a "sent" dialog instead of the error text.
				if (payType == PayTypeConstants.PAY_TYPE_TEL) {
					DialogHelper.showDialog(ResUtils.getString(R.string.pay_send));
				} else {
					BaseHelper.showToast(errMsg);
				}
			}

			/**
			 * 支付成功
			 */
			@Override
			public void onComplete(int payType, PayOrderInfo payInfo) {
				BaseHelper.showToast(R.string.pay_success);
			}

			/**
			 * 支付取消
			 */
			@Override
			public void onCancel(int payType, PayOrderInfo payInfo) {
				// Outside third-party mode a cancel falls back to the web payment page.
				if (!AppConfig.isThirdPay) {
					gotoPayWeb(payInfo, null);
				} else {
					BaseHelper.showToast(R.string.pay_cancel);
				}
			}

			/**
			 * 初始化3方SDK失败
			 */
			@Override
			public void onInitFailed(final int payType, final PayOrderInfo payInfo, final JSONObject orderInfo) {
				if (payType == PayTypeConstants.PAY_TYPE_TEL) {
					gotoPayWeb(payInfo, null);
				} else {
					// Refetches the SDK config with a listener that holds this order, so paySDK
					// runs again once the config is stored.
					getPayConfig(payType, createInitListener(payType, payInfo, orderInfo));
				}
			}

			@Override
			public void onLoading(int payType) {
				// Only MM drives the pay-loading dialog through these callbacks.
				if (payType == PayTypeConstants.PAY_TYPE_MM) {
					DialogHelper.showPayLoading(context);
				}
			}

			@Override
			public void onDismiss(int payType) {
				if (payType == PayTypeConstants.PAY_TYPE_MM) {
					DialogHelper.hideLoading();
				}
			}
		};
		return listener;
	}

	/**
	 * 第三方渠道支付前初始化的设置, 包括调用支付重试
	 *
	 * @param payType
	 * @param payInfo
	 * @param orderInfo
	 * @return
	 */
	private RequestListener createInitListener(final int payType, final PayOrderInfo payInfo, final JSONObject orderInfo) {
		RequestListener requestListener = new RequestListener() {

			@Override
			public void onError(ZenException e) {
				// A failed config fetch is only logged, and no payment is retried.
				BaseHelper.log(TAG, e.toString());
			}

			@Override
			public void onComplete(String response) {
				BaseHelper.log("payConfig", response);
				JSONObject jsonObject = BaseHelper.string2JSON(response);
				if (jsonObject != null) {
					// Stored per payType before the retry, so the retried paySDK sees the new
					// config.
					ThirdPartyPay.getInstance().setJsonObject(payType, jsonObject);
					// A null payInfo means this came from initPayInfo, which stores the config
					// without paying.
					if (payInfo != null) {
						paySDK(payType, payInfo, orderInfo);
					}
				}
			}
		};
		return requestListener;
	}

}
