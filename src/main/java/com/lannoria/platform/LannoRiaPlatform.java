/*
 * Acts as one shared bridge between the game's native side, a third-party SDK wrapper and the
 * Android handler thread. Requests arrive as direct calls or as Messages, are posted to ZenHandler
 * so they run on its looper, and are then handed to ThirdPartySdk. Results go back through the
 * native callbacks in LannoRiaPlatformJNI or through a Java RequestListener. The context, handler
 * and SDK wrapper are shared state: setContext must come before init, and setHandler and init must
 * both come before the login, pay, SDK exit and update paths, which use those fields without null
 * checks.
 */
package com.lannoria.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.umeng.analytics.MobclickAgent;
import com.lannoria.pay.PayOrderInfo;
import com.lannoria.pay.ZenBuyInfo;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.platform.net.AsyncZenRunner;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.sdk.DialogHelper;
import com.lannoria.sdk.R;
import com.lannoria.sdk.update.UpdateHelper;
import com.lannoria.thirdparty.ThirdPartySdk;
import com.lannoria.thirdparty.pay.CMPurchaseHelper;
import com.lannoria.util.ResUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LannoRiaPlatform {

    static final String TAG = "ZenPlatform";
	private static LannoRiaPlatform sInstance;
	private ZenHandler handler;
	private Context context;
	public ThirdPartySdk thirdPartySdk;
	/**
	 * Time in milliseconds of the last "press again to exit" toast; because it starts at 0, the
	 * first key press always shows the toast.
	 */
	private long exitTime = 0;

	/**
	 * Creates the one shared instance on first use; synchronized so two threads calling it first
	 * still get the same object.
	 */
	public static synchronized LannoRiaPlatform getInstance() {
		if (sInstance == null) {
			sInstance = new LannoRiaPlatform();
		}
		return sInstance;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public void setHandler(ZenHandler handler) {
		this.handler = handler;
		AppConfig.setHandler(this.handler);
	}

	public ZenHandler getHandler() {
		return this.handler;
	}

	/**
	 * Builds a fresh ThirdPartySdk on every call and initializes it with the stored context, so
	 * setContext must run first; the listener goes straight to the SDK.
	 */
	public void init(RequestListener request) {
		thirdPartySdk = new ThirdPartySdk();
		thirdPartySdk.init(context, request);
	}
	
    public void showFloatingView(Context context) {
        if (thirdPartySdk != null){
            thirdPartySdk.showFloatingView(context);
        }
    }
	
	/**
	 * Native entry point: the work is posted to the handler and run with isLannoRia true, so
	 * results go to LannoRiaPlatformJNI.onLoginBack instead of a Java listener.
	 */
	protected void login(final boolean isAutoLogin){
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				login(context, isAutoLogin, true, null);
			}
		});
	}
	
	/**
	 * Java entry point: posted the same way, but results go to onLoginListener, which must not be
	 * null.
	 */
	public void login(final Context context, final boolean isAutoLogin, final RequestListener onLoginListener){
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				login(context, isAutoLogin, false, onLoginListener);
			}
		});
	}
	
	private void login(final Context context, final boolean isAutoLogin, final boolean isLannoRia, final RequestListener onLoginListener) {
		if (!isAutoLogin) {
			DialogHelper.showLoading(context);
		}
		
		RequestListener listener = new RequestListener() {
            
            @Override
            public void onError(ZenException e) {
                if (isLannoRia) {
                    LannoRiaPlatformJNI.onLoginBack(0, e.toString());
                } else {
                    onLoginListener.onError(e);
                }
            }
            
            @Override
            public void onComplete(String response) {
                try {
                    // Success is reported only after the response parses as JSON and has been
                    // enriched and stored. A response that is not JSON becomes a LOGIN_FAIL error
                    // through onError, so the caller still gets exactly one callback.
                    String ret = onLoginBack(isLannoRia, new JSONObject(response)).toString();
                    if (isLannoRia) {
                        LannoRiaPlatformJNI.onLoginBack(1, ret);
                    } else {
                        onLoginListener.onComplete(ret);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onError(new ZenException(ZenErrorCode.LOGIN_FAIL, e.toString()));
                }
            }
        };
        
		thirdPartySdk.login(context, isAutoLogin, listener);
	}
	
	/**
	 * Writes the imei and channel id into the server's own login object, stores that object in
	 * LoginUserInfo, and then picks the return value: native callers get the whole enriched
	 * object, Java callers get a four-key copy. Missing keys come back as "" or 0 through the opt
	 * getters; for example, {"ret":1,"userId":"42","time":"9"} yields ret "1", userId "42", key ""
	 * and time 9.
	 */
	protected JSONObject onLoginBack(boolean isLannoRia, JSONObject loginWebInfo) throws JSONException {
        loginWebInfo.put("imei", AppConfig.imei);
        loginWebInfo.put("channelid", AppConfig.channel);
        LoginUserInfo.getInstance().setJsonUserInfo(loginWebInfo);
        JSONObject result;
        if (!isLannoRia){
            result = new JSONObject();
            result.put("ret", loginWebInfo.optString("ret"));
            result.put("userId", loginWebInfo.optString("userId"));
            result.put("key", loginWebInfo.optString("key"));
            result.put("time", loginWebInfo.optInt("time"));
        } else {
            result = loginWebInfo;
        }
        
        return result;
	}

	/**
	 * Only resets the stored user info and login listener; the SDK is not told about the logout.
	 */
	public void logout(boolean isAutoLogin) {
        LoginUserInfo.getInstance().clear();
    }
    
    public void pay(Context context, ZenBuyInfo buyInfo, RequestListener onPayListener) {
        PayOrderInfo payInfo = new PayOrderInfo(buyInfo);
        pay(context, payInfo, onPayListener, false);
    }
    
    /**
     * Path used by native pay and by the SHOW_FAST_BUY message: the order arrives as a JSON
     * string, and results go to onPayBack with status 1 for success and 0 for failure.
     */
    protected void pay(String payJsonStr, Boolean isFastBuy) {
        PayOrderInfo payInfo = new PayOrderInfo(payJsonStr);
        RequestListener listener = new RequestListener() {

            @Override
            public void onError(ZenException e) {
                LannoRiaPlatformJNI.onPayBack(0, e.toString());
            }

            @Override
            public void onComplete(String response) {
                LannoRiaPlatformJNI.onPayBack(1, response);
            }
        };
        pay(context, payInfo, listener, isFastBuy);
    }
    
    /**
     * Shared by both pay paths; posting to the handler means the SDK is called on the handler's
     * looper.
     */
    private void pay(final Context context, final PayOrderInfo payInfo, final RequestListener onPayListener, final Boolean isFastBuy) {
        handler.post(new Runnable() {
            
            @Override
            public void run() {
                // An order whose wellDefined flag is false never reaches the SDK; the listener
                // gets PAY_INFO_NULL with the localized message instead.
                if (payInfo.wellDefined) {
                    thirdPartySdk.pay(context, payInfo, onPayListener, isFastBuy);
                } else {
                    onPayListener.onError(new ZenException(ZenErrorCode.PAY_INFO_NULL, ResUtils.getString(R.string.pay_info_null)));
                }
            }
        });
    }
	
	/**
	 * Text form of the exit mode as carried by EXIT_GAME messages. Non-numeric text is logged and
	 * treated as 0, so "1" finishes at once while "abc" goes through the SDK exit path.
	 */
	public void exit(String method) {
		int method_code = 0;
		try {
			method_code = Integer.parseInt(method);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		exit(method_code);
	}

	/**
	 * Mode 1 finishes the activity directly, which requires the stored context to be an Activity.
	 * Any other mode lets the SDK handle the exit first, and the double-press rule applies only
	 * when the SDK returns false.
	 */
	public void exit(int method) {
		if (method == 1) {
			((Activity) context).finish();
		} else {
			if (!thirdPartySdk.exit()) {
				exitByKey();
			}
		}
	}

	/**
	 * Needs two presses within 2000 ms. With the toast shown at 10000 ms, a press at 11500 ms
	 * (1500 elapsed) finishes the activity, while a press at 13000 ms (3000 elapsed) shows the
	 * toast again and restarts the window.
	 */
	private void exitByKey() {
		if (System.currentTimeMillis() - exitTime > 2000) {
			BaseHelper.showToast(R.string.exit_key);
			exitTime = System.currentTimeMillis();
		} else {
			((Activity) context).finish();
		}
	}

	public void checkUpdate(String url) {
		checkUpdate(url, false);
	}

	/**
	 * Runs only when the SDK's update() returns false. Sends a GET with game id, current version
	 * name, channel and network type; request errors are only logged, and a body that does not
	 * parse to JSON is dropped.
	 */
	public void checkUpdate(String url, final boolean verbose) {
		if (!thirdPartySdk.update()) {
			NetworkParameters params = new NetworkParameters();
			params.add("GameID", AppConfig.gameId);
			params.add("nowVer", AppConfig.versionName);
			params.add("channelId", AppConfig.channel);
			params.add("network", BaseHelper.getNetworkTypeName());

			RequestListener request = new RequestListener() {

				@Override
				public void onError(ZenException e) {
					BaseHelper.log(TAG, e.toString());
				}

				@Override
				public void onComplete(String response) {
					BaseHelper.log(TAG, response);
					final JSONObject json = BaseHelper.string2JSON(response);
					if (json != null) {
						// The reaction is posted to the handler so the toast or update flow runs
						// on its looper rather than on the thread that delivered the response.
						handler.post(new Runnable() {

							@Override
							public void run() {
								int code = json.optInt("ret");
								// The "no update" toast appears only for a verbose check whose ret
								// is neither 1 nor 2. Everything else, including a silent check
								// with ret 0, goes to UpdateHelper to decide.
								if (verbose && code != 1 && code != 2) {
									BaseHelper.showToast(R.string.update_null);
								} else {
									UpdateHelper.getInstance().checkUpdate(context, json);
								}
							}
						});
					}
				}
			};
			AsyncZenRunner.request(url, params, "GET", request);
		}
	}

	/**
	 * Inner class, so its cases use the outer context and call exit, pay and logout directly;
	 * being built with Handler's no-argument constructor, it uses the looper of the thread that
	 * creates it. msg.obj carries the string sent by action, or a Boolean for LOGOUT, and codes
	 * with an empty case or no case are ignored.
	 */
	public class ZenHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case ZenDefine.SHOW_TIMEOUT_DIALOG:
				break;
			case ZenDefine.SET_CLIPBOARD:
				String content = (String) msg.obj;
				BaseHelper.setClipboard(content);
				break;
			case ZenDefine.SHOW_WEBVIEW:
				String url = (String) msg.obj;
				DialogHelper.showWebDialog(context, url);
				break;
			case ZenDefine.VIBRATE:
				break;
			case ZenDefine.SHOW_TOAST:
				String msgText = (String) msg.obj;
				BaseHelper.showToast(msgText);
				break;
			case ZenDefine.COMMUNITY:
				break;
			case ZenDefine.EXIT_GAME:
				String exitMethod = (String) msg.obj;
				exit(exitMethod);
				break;
			case ZenDefine.MORE_GAMES:
		    	String myUrl = (String) msg.obj;
		    	BaseHelper.gotoBrowsers(myUrl);
				break;
			case ZenDefine.NOTIFY_PAY:
				CMPurchaseHelper.finishCheck((String) msg.obj);
				break;
			case ZenDefine.ABOUT_GAME:
				String url2 = "";
				// Only game id "30002" has an about page; for any other id this message does
				// nothing.
				if (AppConfig.gameId.equals("30002")) {
					url2 = NetworkConfig.DEFAULT_SERVER + "/template/default/wap/30002.html";
					DialogHelper.showWebDialog(context, url2);
				}
				break;
			case ZenDefine.SHOW_FAST_BUY:
			    pay((String) msg.obj, true);
			    break;
			case ZenDefine.EMBED_WEBVIEW:
				break;
			case ZenDefine.LOGOUT:
				logout((Boolean) msg.obj);
				break;
			case ZenDefine.SHOW_BIND_MOBILE:
				DialogHelper.showAccountBind(context);
				break;
			default:
				break;
			}

		}
	}
	
	/**
	 * Does nothing until setHandler has run. A null obj is sent as an empty message, so the
	 * receiving case sees msg.obj as null.
	 */
	public void sendMessage(int what, Object obj) {
        if (handler != null) {
            if (obj != null) {
                Message msg = new Message();
                msg.what = what;
                msg.obj = obj;
                handler.sendMessage(msg);
            } else {
                handler.sendEmptyMessage(what);
            }
        }
    }

    /**
     * Unlike the two-argument form, this always builds a full Message, even for a null obj, and
     * also sets arg1.
     */
    public void sendMessage(int what, Object obj, int arg1) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = what;
            msg.obj = obj;
            msg.arg1 = arg1;
            handler.sendMessage(msg);
        }
    }

	public void sendMessageDelayed(int what, Object obj, long delayMillis) {
        if (handler != null) {
            if (obj != null) {
                Message msg = new Message();
				msg.what = what;
				msg.obj = obj;
                handler.sendMessageDelayed(msg, delayMillis);
			} else {
                handler.sendEmptyMessageDelayed(what, delayMillis);
			}
		}
	}
	
	/**
	 * The analytics agent is resumed even if init has not run; only the SDK call is guarded.
	 */
	public void onResume() {
		MobclickAgent.onResume(context);
		if (thirdPartySdk != null){
			thirdPartySdk.onResume();
		}
	}
	
	public void onPause(){
		MobclickAgent.onPause(context);
		if (thirdPartySdk != null){
			thirdPartySdk.onPause();
		}
	}
	
	public void onStop(){
		if (thirdPartySdk != null){
			thirdPartySdk.onStop();
		}
	}

	/**
	 * Order matters here: the update helper and the SDK are released before the process kills
	 * itself, and nothing after killProcess runs.
	 */
	public void onDestroy() {
		UpdateHelper.getInstance().release();
		if (thirdPartySdk != null){
			thirdPartySdk.onDestroy();
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
    public void onWindowFocusChanged() {
        if (thirdPartySdk != null){
            thirdPartySdk.onWindowFocusChanged();
        }
    }
    
    public void onNewIntent(Intent intent){
        
    }

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (thirdPartySdk != null){
			thirdPartySdk.onActivityResult(requestCode, resultCode, data);
		}
	}
	
}
