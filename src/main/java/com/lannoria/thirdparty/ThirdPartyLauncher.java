/*
 * Builds and sends the login request for third-party channels, where both the request parameters
 * and the target server depend on AppConfig.payType. getThirdLoginParams reads the channel's user
 * identity from the launching Activity's intent. When that identity is missing, it shows a toast
 * and returns null, and loginThirdParty reports an error to the listener instead of sending the
 * GET request.
 */
package com.lannoria.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lannoria.pay.PayTypeConstants;
import com.lannoria.platform.AppConfig;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.NetworkConfig;
import com.lannoria.platform.ZenErrorCode;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.platform.net.AsyncZenRunner;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.sdk.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartyLauncher {

    /**
     * Set by ThirdPartySdk.init from AppConfig.loginType and read by its login() to choose this
     * path.
     */
    static boolean isThirdLogin = false;

    /**
     * Logs in through the third-party login server matching AppConfig.payType.
     */
    public static void loginThirdParty(Context context, RequestListener onLoginListener) {

        NetworkParameters params = getThirdLoginParams(context);
        if (params == null) {
            // 缺少第三方用户信息：已提示用户，不发登录请求
            onLoginListener.onError(new ZenException(ZenErrorCode.LOGIN_THIRD_FAIL, "no third-party user info"));
            return;
        }
        // Pay types other than the two listed give a null URL, which is passed to the request
        // unchanged.
        String url = getThirdLoginUrl();
        AsyncZenRunner.request(url, params, "GET", onLoginListener);
    }

    private static NetworkParameters getThirdLoginParams(Context context) {
        NetworkParameters params = new NetworkParameters();

        params.add("gameId", AppConfig.gameId);
        params.add("channel", AppConfig.channel);
        params.add("imei", AppConfig.imei);

        String sign;
        switch (AppConfig.payType) {
            case PayTypeConstants.PAY_TYPE_EG:
                String CGId = null;
                String CGAccount = null;
                // The context is cast to Activity, so callers must pass an Activity whose intent
                // carries the channel's extras.
                Intent in = ((Activity) context).getIntent();
                // With no intent, both identifiers stay null and are still added; only an intent
                // that lacks CGId stops the login.
                if (in != null) {
                    CGId = in.getStringExtra("chinagames.gamehall.CGId");
                    CGAccount = in.getStringExtra("chinagames.gamehall.CGAccount");
                    if (CGId == null || CGId.isEmpty()) {
                        BaseHelper.showToast(R.string.init_egame_failed);
                        return null;
                    }
                }

                params.add("CGAccount", CGAccount);
                params.add("CGId", CGId);

                // The signature covers only the parameters added so far; version, network and
                // carrier are appended after it.
                sign = BaseHelper.md5(params.buildNewSign());
                params.add("sign", sign);
                break;
            case PayTypeConstants.PAY_TYPE_DK:
                String userInfo = ((Activity) context).getIntent().getStringExtra("user_info");
                JSONObject jsonObject = null;
                try {
                    // A missing user_info is parsed as an empty object, which then fails the uid
                    // and session check below.
                    jsonObject = new JSONObject(userInfo != null ? userInfo : "{}");
                } catch (JSONException e) {
                    e.printStackTrace();
                    BaseHelper.showToast(R.string.init_dk_failed);
                    return null;
                }
                if (jsonObject != null) {
                    String uid = jsonObject.optString("uid");
                    String sid = jsonObject.optString("sid");
                    String nickName = jsonObject.optString("nickname");
                    // Both uid and sid are required, while nickname may be empty.
                    if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(sid)) {
                        BaseHelper.showToast(R.string.init_dk_failed);
                        return null;
                    }
                    params.add("uid", uid);
                    params.add("session", sid);
                    params.add("nickName", nickName);
                }
                break;

            default:
                break;
        }

        // These fields are added for every pay type, including the default case with no extra
        // credentials.
        params.add("version", AppConfig.versionName);
        params.add("network", BaseHelper.getNetworkTypeName());
        params.add("carrier", BaseHelper.getSimOperator());
        return params;
    }

    private static String getThirdLoginUrl() {
        String url = null;
        switch (AppConfig.payType) {
            case PayTypeConstants.PAY_TYPE_EG:
                url = NetworkConfig.CG_LOGIN_SERVER;
                break;
            case PayTypeConstants.PAY_TYPE_DK:
                url = NetworkConfig.DK_LOGIN_SERVER;
                break;
            default:
                break;
        }
        return url;
    }
}
