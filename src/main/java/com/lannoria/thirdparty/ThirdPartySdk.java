/*
 * Adapts the platform's third-party SDK hooks. When connected, init adjusts the channel from a
 * bundled resource, prepares the purchase helper and reports completion; when offline, it shows a
 * retry dialog that re-runs init. Login goes either to ThirdPartyLauncher or to the SDK's own
 * ThirdPartySdk class, and pay hands the order to PurchaseHelper. A floating four-item RayMenu
 * opens contact, forum, game page and account binding. The Activity's resume, pause and destroy
 * callbacks show, hide and release that menu.
 */
package com.lannoria.thirdparty;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.lannoria.pay.PayOrderInfo;
import com.lannoria.pay.ThirdPartyListener;
import com.lannoria.pay.ThirdPartyPay;
import com.lannoria.platform.AppConfig;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LoginUserInfo;
import com.lannoria.platform.ThirdSdkAdapter;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.sdk.DialogHelper;
import com.lannoria.sdk.LoginHelper;
import com.lannoria.sdk.R;
import com.lannoria.sdk.game.LannoRiaDialog;
import com.lannoria.sdk.menu.FloatingView;
import com.lannoria.sdk.menu.RayMenu;
import com.lannoria.thirdparty.pay.CMPurchaseHelper;
import com.lannoria.thirdparty.pay.PurchaseHelper;
import com.lannoria.util.ResUtils;

import java.io.InputStream;
import java.util.List;

public class ThirdPartySdk extends ThirdSdkAdapter {

    protected static final String TAG = "365you";
    /**
     * Classpath resource that buildMarketChannel reads for a channel suffix.
     */
    protected static final String MM_CHANNEL_FILE = "mmiap.xml";

    /**
     * Index order matters: item i's click calls initFloatingView(context, i), so these drawables
     * must stay aligned with cases 0 to 3 there.
     */
    private static final int[] ITEM_DRAWABLES = {R.drawable.composer_phone,
            R.drawable.composer_bbs, R.drawable.composer_game,
            R.drawable.composer_account};

    private FloatingView mFloatingView;
    private RayMenu rayMenu;
    ThirdPartyListener thirdPartyListener;

    @Override
    public void init(final Context context, final RequestListener onInitListener) {
        super.init(context, onInitListener);
        // Any non-zero loginType selects the third-party login server path.
        ThirdPartyLauncher.isThirdLogin = AppConfig.loginType != 0;
        // Without a connection, init stops here and completion is reported only after the retry
        // dialog re-runs init while connected.
        if (!BaseHelper.isConnected()) {
            checkNetwork(onInitListener);
        } else {
            buildMarketChannel();
            PurchaseHelper.getInstance().setContext(context);
            PurchaseHelper.getInstance().initPayInfo(AppConfig.payType, null);
            LoginHelper.copyUserInfo();
            if (onInitListener != null) {
                // onComplete receives null as its result.
                onInitListener.onComplete(null);
            }
        }
    }

    public void showFloatingView(final Context context) {
        // The menu is built only when floating is enabled and none exists yet, and view creation
        // is posted to the UI thread.
        if (AppConfig.isFloating && mFloatingView == null) {
            BaseHelper.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    initFloatingView(context);
                }
            });
        }
    }

    private void initFloatingView(final Context context) {
        int itemCount = ITEM_DRAWABLES.length;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the FloatingView, not an activity layout, hosts the
        // menu.
        rayMenu = (RayMenu) inflater.inflate(R.layout.ray_menu_view, null);
        // 为RayMenu添加项
        for (int i = 0; i < itemCount; i++) {
            ImageView item = new ImageView(context);
            item.setImageResource(ITEM_DRAWABLES[i]);
            // Copied into a final local so each listener keeps its own index.
            final int position = i;
            rayMenu.addItem(item, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    initFloatingView(context, position);
                }
            });

        }

        mFloatingView = new FloatingView(context);
        mFloatingView.setContentView(rayMenu);
        mFloatingView.show();
        // One second after showing, the menu plays showoff. It then checks every second until
        // UpdateHelper.checkUpdate has set updateVersionName, and only then calls
        // checkNoticeVisible; if that field is never set, the check keeps reposting.
        LannoRiaPlatform.getInstance().getHandler()
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rayMenu.showoff();
                        rayMenu.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppConfig.updateVersionName != null)
                                    rayMenu.checkNoticeVisible();
                                else
                                    rayMenu.postDelayed(this, 1000);
                            }
                        }, 1000);
                    }
                }, 1000);
    }

    /**
     * Positions follow ITEM_DRAWABLES: 0 is contact, 1 the forum web dialog, 2 the game page in a
     * browser, and 3 mobile binding.
     */
    protected void initFloatingView(final Context context, int position) {
        switch (position) {
            case 0: // 通过悬浮按钮招唤出内嵌对话框
                DialogHelper.showContact(context);
                BaseHelper.log(TAG, "test");
                break;
            case 1: // 通过悬浮按钮招唤出内嵌对话框
                DialogHelper.showWebDialog(AppConfig.bbs);
                break;
            case 2:
                BaseHelper.gotoBrowsers(AppConfig.game);
                break;

            case 3: // 通过悬浮按钮招唤出内嵌对话框
                // An account already bound to a mobile number gets a toast with that number
                // instead of the bind dialog.
                if (LoginUserInfo.getInstance().isMobileAccount) {
                    String tips = String.format(
                            context.getString(R.string.bind_mobile_already),
                            LoginUserInfo.getInstance().mobile);
                    BaseHelper.showToast(tips);
                } else {
                    DialogHelper.showAccountBind(context);
                }
                break;
            default:
                break;
        }
    }

    private void buildMarketChannel() {
        try {
            // Reads the resource through mContext's class loader and takes its channel tag. With
            // channel "A" and id "B", the channel becomes "A.B". Any exception is printed and the
            // channel stays unchanged.
            InputStream is = mContext.getClass().getClassLoader()
                    .getResourceAsStream(MM_CHANNEL_FILE);
            String mmChannelID = BaseHelper.parserXmlByTag(
                    BaseHelper.convertStreamToString(is), "channel");
            if (!TextUtils.isEmpty(mmChannelID)) {
                AppConfig.channel = AppConfig.channel + "." + mmChannelID;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void login(final Context context, final boolean isAutoLogin,
                      final RequestListener onLoginListener) {
        if (ThirdPartyLauncher.isThirdLogin) {
            ThirdPartyLauncher.loginThirdParty(context, onLoginListener);
        } else {
            // Other logins go to com.lannoria.sdk.ThirdPartySdk, a different class with the same
            // simple name, which is why the name is fully qualified.
            new com.lannoria.sdk.ThirdPartySdk().login(context, isAutoLogin,
                    onLoginListener);
        }
        // For manual logins only, the loading dialog is hidden right after the request is
        // dispatched, not when it finishes.
        if (!isAutoLogin) {
            DialogHelper.hideLoading();
        }

    }

    @Override
    public void logout(boolean cancelAutoLogin, RequestListener listener) {
    }

    public void pay(Context context, PayOrderInfo payInfo,
                    RequestListener payListener, Boolean isFastBuy) {
        // Shows the pay loading dialog and refreshes the helper's context before the helper
        // chooses a pay type for the order.
        DialogHelper.showPayLoading(context);
        PurchaseHelper.getInstance().setContext(context);
        PurchaseHelper.getInstance().getPayType(payInfo, payListener, isFastBuy);
    }

    @Override
    public boolean update() {
        return false;
    }

    @Override
    public boolean exit() {
        return false;
    }

    public void onWindowFocusChanged() {
        // Lets the menu recompute its width; it is skipped before the menu exists.
        if (rayMenu != null)
            rayMenu.initWidth();
    }

    public void onResume() {
        // Ties the floating menu to the Activity lifecycle: shown on resume and hidden on pause.
        if (mFloatingView != null) {
            mFloatingView.show();
        }
    }

    public void onPause() {
        if (mFloatingView != null) {
            mFloatingView.hide();
        }
    }

    public void onStop() {
    }

    public void onDestroy() {
        // Clears pending payment messages before the floating view is released.
        CMPurchaseHelper.removeCMPayMsg();
        if (mFloatingView != null) {
            mFloatingView.release();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The pay handler receives mContext, the context given to init, before it handles the
        // result.
        ThirdPartyPay.getInstance().setContext(mContext);
        ThirdPartyPay.getInstance().onActivityResult(requestCode, resultCode,
                data);
    }

    public void checkNetwork(final RequestListener onInitListener) {
        String netTips = ResUtils.getString(R.string.network_setting);
        LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(mContext);
        builder.setMessage(netTips);

        // retry button
        builder.setPositiveButton(R.string.retry,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        // Retry re-runs init and closes the dialog only when connected; otherwise
                        // the dialog stays open and a toast appears.
                        if (BaseHelper.isConnected()) {
                            init(mContext, onInitListener);
                            dialog.dismiss();
                        } else {
                            BaseHelper.showToast(R.string.network_retry);
                        }
                    }
                });
        // network settings button
        builder.setNegativeButton(R.string.setting,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        // Opens the system wireless settings from mContext, and the dialog stays
                        // open so the user can retry afterwards.
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                        mContext.startActivity(intent);
                    }
                });
        builder.setCancelable(false);
        builder.setDismissable(false);
        builder.setCancelButtonVisibility(true);
        // on cancel, dismiss the dialog and call exit()
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                dialog.dismiss();
                // This calls the override in this class, which only returns false.
                exit();
            }
        });
        LannoRiaDialog dialog = builder.create();
        dialog.show();

    }

    public boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the
        // device

        ActivityManager activityManager = (ActivityManager) mContext
                .getApplicationContext().getSystemService(
                        Context.ACTIVITY_SERVICE);
        String packageName = mContext.getApplicationContext().getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        // A null process list counts as not in the foreground.
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }

        return false;
    }
}
