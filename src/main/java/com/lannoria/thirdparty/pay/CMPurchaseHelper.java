/*
 * Runs a phone-bill payment that is sent as a text message. cmPay shows a price confirmation, then
 * a server request returns a billing code and a destination number, and the code is sent by SMS.
 * The last 16 characters of each sent code are stored as a pending order key in the shared static
 * map, with a ten-minute timeout queued on the static handler. finishCheck clears a pending order.
 * If the timeout fires first, the product id is reported through LannoRiaPlatformJNI.onEvent.
 * removeCMPayMsg drops all queued checks.
 */
package com.lannoria.thirdparty.pay;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import com.lannoria.pay.PayOrderInfo;
import com.lannoria.platform.AppConfig;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LoginUserInfo;
import com.lannoria.platform.NetworkConfig;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.platform.net.AsyncZenRunner;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.sdk.R;
import com.lannoria.sdk.game.LannoRiaDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class CMPurchaseHelper {
    /**
     * Destination number and billing code from the most recent server reply; they are written on
     * the request callback and read later inside the UI-thread runnable.
     */
    static String phoneNum;
    static String billingMsg;
    protected static final String TAG = "CMPurchaseHelper";
    protected static final String title = "移动游戏基地话费支付";


    /**
     * Entry point: the dialog gives the price in points, price times 100, and in whole currency
     * units, so a price of 6.0 reads 600 points and 6. Nothing is requested from the server until
     * the user confirms.
     */
    public static void cmPay(final Context context, final PayOrderInfo orderInfo) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("尊敬的玩家，您即将购买道具 ");
        buffer.append(orderInfo.subject);
        buffer.append(" , 资费 ");
        buffer.append((int)(orderInfo.price*100));
        buffer.append("点 ( 1元=100点 ), 即从您的话费中扣取" + (int)orderInfo.price + "元, 点击确认进行购买, 中国移动");
        buffer.append("\n提供商: 示例工作室");
        buffer.append("\n客服电话: 0000-00000000-000");
        showConfirmDialog(context, buffer.toString(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendBillingMsg(context, orderInfo);
            }
        });
    }


    /**
     * 拼接重复购买的提示内容
     */
    static void showRepeatBuyDialog(final Context context, String productName, final int productId, final String billingMsg, final String phoneNum) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("尊敬的玩家，您刚才已经购买了道具 ");
        buffer.append(productName);
        buffer.append(" , 您是否再次购买该道具?");
        showConfirmDialog(context, buffer.toString(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendBillingMsg(context, productId, billingMsg, phoneNum);
            }
        });
    }

    /**
     * Only the positive button carries an action; cancel passes a null listener, so the dialog
     * simply closes and no request or SMS follows.
     */
    private static void showConfirmDialog(Context context, String message, DialogInterface.OnClickListener confirmListener) {
        LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, confirmListener);
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    /**
     * The gift parameter joins id and count with a dot, so product 12 bought 3 times is sent as
     * "12.3". The reply arrives on the listener asynchronously.
     */
    private static void getBillingMsg(int productId, int count, RequestListener listener) {
        NetworkParameters parameters = new NetworkParameters();
        parameters.add("operators", "base.1");
        parameters.add("channel", AppConfig.channel);
        parameters.add("gameId", AppConfig.gameId);
        parameters.add("gift", productId + "." + count);
        parameters.add("uid", LoginUserInfo.getInstance().userId);

        String url = NetworkConfig.CM_PAY_SERVER;
        AsyncZenRunner.request(url, parameters, "GET", listener);
    }

    /**
     * Returns true as soon as the request is issued, before the server has answered, so the result
     * says nothing about whether a message was sent.
     */
    public static boolean sendBillingMsg(final Context context, final PayOrderInfo orderInfo) {
        getBillingMsg(orderInfo.productId, orderInfo.amount, new RequestListener() {
            @Override
            public void onError(ZenException e) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onComplete(String value) {
                BaseHelper.log(TAG, value);
                try {
                    JSONObject jsonObject = new JSONObject(value);
                    // Clearing the code first means a reply whose ret is not 1 leaves it empty,
                    // and the UI check below then shows the failure toast instead of reusing an
                    // earlier code.
                    billingMsg = null;
                    if (jsonObject.optInt("ret") == 1) {
                        JSONObject jsonObjectApp = jsonObject.optJSONObject("data");
                        billingMsg = jsonObjectApp.optString("code");
                        phoneNum = jsonObjectApp.optString("num");
                    }

                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(billingMsg) && !TextUtils.isEmpty(phoneNum)) {
                                if (isRepeatBuy(orderInfo.productId)) {
                                    showRepeatBuyDialog(context, orderInfo.subject, orderInfo.productId, billingMsg, phoneNum);
                                } else {
                                    sendBillingMsg(context, orderInfo.productId, billingMsg, phoneNum);
                                }
                            } else {
                                BaseHelper.showToast("获取道具计费信息失败, 请您检查网络后重试, 谢谢您的支持");
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        return true;
    }

    /**
     * Codes shorter than 16 characters are still sent, but they are never tracked, so they get no
     * timeout and no repeat-buy check.
     */
    static void sendBillingMsg(Context context, int productId, String billingMsg, String phoneNum) {
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(phoneNum, null, billingMsg, null, null);
        BaseHelper.showToast("您的购买请求已经发送, 系统将为您在10分钟内发货, 谢谢您的支持");
        if (billingMsg.length() >= 16) {
            try {
                // The key is the final 16 characters; for a 20-character code that is indices 4
                // through 19.
                String order = billingMsg.substring(billingMsg.length() - 16, billingMsg.length());
                hashMap.put(order, productId);
                handler.sendMessageDelayed(handler.obtainMessage(CHECK_TIMEOUT, order), TIMEOUT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps each pending order key to its product id; an entry lives from sending until a finish or
     * timeout message removes it.
     */
    static HashMap<String, Integer> hashMap = new HashMap<String, Integer>();

    //查询超时的时间
    static final long TIMEOUT = 10 * 60 * 1000;
    static final int CHECK_TIMEOUT = 100;
    static final int CHECK_FINISH = 101;
    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * first loads this class.
     */
    static Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CHECK_TIMEOUT:
                    try {
                        if (msg.obj != null) {
                            String order = (String) msg.obj;
                            // A null lookup means finishCheck already cleared this order, so a
                            // late timeout does nothing.
                            if (hashMap.get(order) != null) {
                                int productId = hashMap.remove(order);
                                // Cancels any other timeouts still queued for the same key object,
                                // so a product is reported at most once per key.
                                handler.removeMessages(CHECK_TIMEOUT, msg.obj);
                                LannoRiaPlatformJNI.onEvent(0, String.valueOf(productId));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case CHECK_FINISH:
                    try {
                        if (msg.obj != null) {
                            String order = (String) msg.obj;
                            if (hashMap.get(order) != null) {
                                hashMap.remove(order);
                                // The pending timeout for this order stays queued, but because the
                                // map entry is gone, that timeout finds nothing when it fires.
                                handler.removeMessages(CHECK_FINISH, msg.obj);
                                BaseHelper.log(TAG, "CHECK_FINISH");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    static boolean isRepeatBuy(int productId) {
        try {
            for (Map.Entry<String, Integer> entry : hashMap.entrySet()) {
                // The Integer value is unboxed before the comparison, so the match is by numeric
                // value.
                if (entry.getValue() == productId) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void finishCheck(String order) {
        Log.e("order", order);
        try {
            handler.sendMessage(handler.obtainMessage(CHECK_FINISH, order));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After this runs the handler is null; later sends and finishCheck calls then hit the
     * surrounding catch blocks, and no further checks are queued.
     */
    public static void removeCMPayMsg() {
        try {
            if (handler != null) {
                handler.removeMessages(CHECK_FINISH);
                handler.removeMessages(CHECK_TIMEOUT);
                handler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
