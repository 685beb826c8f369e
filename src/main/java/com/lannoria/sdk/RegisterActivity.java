/*
 * Registers a new account from a form and returns the new credentials to the calling activity. The
 * account and password fields are checked, then sent as a signed POST to the register server.
 * onCreate builds the resized layout, then initViews binds the fields that the click listeners
 * from initListeners read, so that order must hold. The submit listener shows a loading dialog and
 * hands a listener to AsyncZenRunner. Both of that listener's callbacks hide the dialog, and a
 * successful response finishes the activity with result code 2.
 */
package com.lannoria.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannoria.platform.AppConfig;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.NetworkConfig;
import com.lannoria.platform.ZenErrorCode;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.platform.net.AsyncZenRunner;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.util.LayoutUtils;
import com.lannoria.util.RequestUtils;

public class RegisterActivity extends Activity {
    protected static final String TAG = "gamesdk";
    protected EditText etAccount;
    protected EditText etPassword;
    /**
     * Holds this activity so the anonymous listeners can pass it to DialogHelper.showLoading.
     */
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since Android throws when a window feature is requested
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Color 0 is fully transparent, so only the inflated layout shows, not the default window
        // background.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        View view = getLayoutInflater().inflate(R.layout.activity_register, null);
        // LayoutUtils returns the size as a two-element array, width first, which the next line
        // applies as layout params.
        int[] wh = LayoutUtils.setResizeContentView(view);
        setContentView(view, new RelativeLayout.LayoutParams(wh[0], wh[1]));
        context = this;
        initViews();
        initListeners();
    }

    private void initListeners() {
        findViewById(R.id.btn_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing empties both fields but leaves the screen open.
                etAccount.setText("");
                etPassword.setText("");
            }
        });
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String account = etAccount.getText().toString();
                final String password = etPassword.getText().toString();
                // Both strings go through AccountHelper.checkAccount. If either returns false the
                // click does nothing: no loading dialog, no request and no message.
                final boolean accountResult = AccountHelper.checkAccount(account);
                final boolean passwordResult = AccountHelper.checkAccount(password);
                if (accountResult && passwordResult) {
                    // 加载提示对话

                    DialogHelper.showLoading(context);

                    final NetworkParameters parameters = new NetworkParameters();
                    parameters.add("username", account);
                    parameters.add("pwd", password);
                    // The sign is computed when only username and pwd have been added, so the
                    // fields added afterwards are outside it; buildSign's output is hashed with
                    // md5 twice.
                    String md5 = BaseHelper.md5(BaseHelper.md5(parameters.buildSign()));
                    parameters.add("icon", "1");
                    parameters.add("channel", AppConfig.channel);
                    parameters.add("gameId", AppConfig.gameId);
                    parameters.add("sign", md5);
                    parameters.add("imei", AppConfig.imei);
                    parameters.add("device", AppConfig.deviceName);

                    final RequestListener listener = new RequestListener() {

                        @Override
                        public void onError(final ZenException e) {
                            // Hiding first keeps the loading dialog from staying on screen when
                            // the request fails.
                            DialogHelper.hideLoading();
                            RequestUtils.handleException(e);
                        }

                        @Override
                        public void onComplete(final String response) {
                            DialogHelper.hideLoading();
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    BaseHelper.showToast(R.string.register_success);
                                    // The caller receives the plain account and password as extras
                                    // under result code 2.
                                    Intent dataIntent = new Intent();
                                    dataIntent.putExtra("account", account);
                                    dataIntent.putExtra("password", password);
                                    // 注册帐号成功，以返回码2返回帐号密码
                                    setResult(2, dataIntent);
                                    finish();
                                }
                            };
                            // A non-null result from handleResponse counts as a failure built with
                            // REGISTER_FAIL. It goes through onError, so it is reported the same
                            // way as a network error.
                            ZenException exception = RequestUtils.handleResponse(response, runnable, ZenErrorCode.REGISTER_FAIL);
                            if (exception != null) {
                                onError(exception);
                            }
                        }
                    };

                    // The request is started from a runnable posted through
                    // BaseHelper.runOnUiThread rather than directly in the click handler.
                    BaseHelper.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            requestHttpPost(NetworkConfig.REGISTER_SERVER, parameters, listener);
                        }
                    });
                }
            }
        });
    }

    private void initViews() {
        etAccount = (EditText) findViewById(R.id.et_register_account);
        etPassword = (EditText) findViewById(R.id.et_register_password);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.register);
    }

    /**
     * Always sends POST, and the listener receives the server response or the error.
     */
    private void requestHttpPost(String url, NetworkParameters parameters, final RequestListener listener) {
        AsyncZenRunner.request(url, parameters, "POST", listener);
    }
}
