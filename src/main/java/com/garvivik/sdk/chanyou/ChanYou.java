/*
 * Wraps the instance from LannoRiaPlatform.getInstance() in static calls that use
 * hjsanguo.context. cyInit sets up the platform. After that, cyLogin and cyPayment send requests
 * whose listeners log the results. A successful login response is parsed on the platform handler
 * to record the user id, tell the game server and show the floating view.
 */
package com.garvivik.sdk.chanyou;

import android.util.Log;

import com.android.hjsanguo.hjsanguo;
import com.garvivik.pay.ChanelConfig;
import com.lannoria.pay.ZenBuyInfo;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static wrapper over LannoRiaPlatform. cyInit must run before any other method, or platform is
 * still null.
 */
public class ChanYou {

    private static final String TAG ="com.garvivik.365you";
    static  LannoRiaPlatform platform;
    /**
     * Becomes true only when a login response parses with ret equal to "1". onError resets it to
     * false, while a parse failure leaves it unchanged.
     */
    public static boolean isCyLoginSuccess = false;
    public static void cyInit() {
        platform = LannoRiaPlatform.getInstance();
        // The handler must be set here because a completed login posts its work through
        // getHandler().
        platform.setHandler(platform.new ZenHandler());
        //初始化
        platform.setContext(hjsanguo.context);
        // Both outcomes are only logged, so a failed init is not reported to callers.
        platform.init(new RequestListener() {
            @Override
            public void onError(ZenException e) {
                Log.v( TAG, "初始化失败");
                return;
            }

            @Override
            public void onComplete(String response) {
                Log.v( TAG, "初始化成功");
            }
        });

    }


    public static void cyLogin() {

        platform.login(hjsanguo.context, false, new RequestListener() {
            @Override
            public void onError(ZenException e) {
                isCyLoginSuccess = false;
                BaseHelper.log(TAG, e.getErrorMessage());
                return;
            }

            @Override
            public void onComplete(final String response) {

                platform.getHandler().post(new Runnable() {
                    @Override
                    public void run() {

                        if (null != response) {
                            try {
                                JSONObject jo = new JSONObject(response);
                                // All four keys must be present, because a missing one throws
                                // JSONException. The exception is caught below and skips the
                                // success path even when ret is "1".
                                String status = jo.getString("ret");
                                int time = jo.getInt("time");
                                String key = jo.getString("key");
                                String uin = jo.getString("userId");
                                if (status.equals("1")) {

                                    ChanelConfig.setOpenID(uin);
                                    //发送登陆消息到服务器
                                    hjsanguo.sendLoginMsg();
                                    isCyLoginSuccess = true;
                                    showFloatMenu();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.v(TAG, "uin:" + response);
                    }
                });
                BaseHelper.log(TAG, response);
            }


        });
    }

    public static void cyPayment(int money) {

        /**扩展参数*/
        String serial="";//话费支付流水号
        int productId = 1;//道具Id
        String productName = "元宝";
        double productPrice = 0.1;//道具价格，单位为元(人民币)
        // For example, money 6 gives a count of 60 items at 0.1 each, a total of 6.0.
        int count =money*10;//个数，单位为个

        /**必须参数*/
        String payDescription=ChanelConfig.getTradeNo();//支付描述（必须有，可以是商家的商品trade_no）
        double productOrginalPrice=0.1;//道具原价，若与价格相等则无折上折

        ZenBuyInfo info = new ZenBuyInfo();
        info.setSerial(serial);
        info.setProductId(productId);
        info.setProductName(productName);
        info.setProductPrice(productPrice);
        info.setCount(count);
        info.setPayDescription(payDescription);
        info.setProductOrginalPrice(productOrginalPrice);
        // Both results are only logged, and nothing here reports the outcome back to the game.
        platform.pay(hjsanguo.context, info, new RequestListener() {

            @Override
            public void onError(final ZenException e) {
                BaseHelper.log(TAG, e.getErrorMessage());
            }

            @Override
            public void onComplete(String response) {
                BaseHelper.log(TAG, response);
            }
        });
    }


     static void showFloatMenu() {
        // Uses getInstance rather than the platform field.
        LannoRiaPlatform.getInstance().showFloatingView(hjsanguo.context);
    }

    /**
     * Each of these methods forwards the matching lifecycle event of the host activity to the
     * platform.
     */
    public static void cyOnResume(){
        platform.onResume();
    }

    public static void cyOnPause(){
        platform.onPause();
    }
    public static void cyOnStop(){
        platform.onStop();
    }
    public static void cyOnDestroy(){
        platform.onDestroy();
    }

    public static void cyOnWindowFocusChanged(){

        platform.onWindowFocusChanged();
    }

}
