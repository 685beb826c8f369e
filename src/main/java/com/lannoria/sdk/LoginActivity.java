/*
 * Runs a login screen that fills in the last used account, offers saved accounts in a dropdown
 * popup, and posts the entered credentials to the mobile login endpoint. onCreate builds the
 * views, then initData loads the stored account list and the recent login into the fields, then
 * initListeners wires the buttons. The accounts list field is shared by the popup adapter, its
 * delete callback, the login success path and LoginHandler, so each change is followed by
 * adapter.setList when the adapter exists. Every login result is passed to the listener held by
 * LoginUserInfo. The screen closes after a login only when the response's ret equals 1.
 * LoginHandler writes the results of account-editing flows back into the fields and the stored
 * passwords.
 */
package com.lannoria.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LoginUserInfo;
import com.lannoria.platform.NetworkConfig;
import com.lannoria.platform.ZenErrorCode;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.platform.net.AsyncZenRunner;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.util.LayoutUtils;
import com.lannoria.util.PreferencesUtils;

import java.util.List;

import org.json.JSONObject;

public class LoginActivity extends Activity {

    static final String TAG = "LoginActivity";

    protected EditText etAccount;
    protected EditText etPassword;
    protected ImageButton btnDropdown;
    protected ImageButton btnClear;
    protected ImageButton btnEditPassword;
    
    protected TextView tvEditAccount;
    protected TextView tvBindMobile;

    /**
     * Stays null until the dropdown is first opened, which is why onActivityResult and the login
     * success path check it before refreshing.
     */
    private AccountListAdapter adapter;
    private ListView lvAccount;
    /**
     * Built lazily on the first dropdown click and reused afterwards, so its width is fixed from
     * the account field at that moment.
     */
    private PopupWindow mPopup;
    private View mPopupView;
    /**
     * Fetched once from the LoginUserInfo singleton in onCreate and may be null; every use checks
     * it before calling.
     */
    private RequestListener onLoginListener;

    private Context context;

    /**
     * 账号列表
     */
    private List<String> accounts;

    /** 选择的账号号码 */
    private String selectedAccount;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 调用父类的onCreate(),生命周期
        super.onCreate(savedInstanceState);
        // 去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Colour 0 is fully transparent ARGB, so only the inflated layout is drawn over whatever
        // lies behind the activity.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        View decorView = getLayoutInflater().inflate(R.layout.activity_login, null);

        // 适配不同分辨率
        int[] size = LayoutUtils.setResizeContentView(decorView);

        // LayoutUtils returns the adapted size as index 0 for width and index 1 for height, passed
        // as the content layout params.
        setContentView(decorView, new RelativeLayout.LayoutParams(size[0], size[1]));

        this.context = this;
        onLoginListener = LoginUserInfo.getInstance().getLoginListener();
        
        // Views must be looked up before initData writes text and visibility into them, and
        // listeners come last so the text watcher does not react to the prefilled account.
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one used when starting RegisterActivity; result 2 with extras logs
        // in with the returned account and password, while result 2 with no data only reloads the
        // saved list and refreshes the popup if it was built.
        if (requestCode == 1 && resultCode == 2) {
            if (data != null) {
                loginAccount(data.getStringExtra("account"), data.getStringExtra("password"));
            } else {
                initData();
                
                if (adapter != null) {
                    adapter.setList(accounts);
                }
            }
        }
    }

    private void initViews() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(R.string.login);
        etAccount = (EditText) findViewById(R.id.et_login_account);
        etPassword = (EditText) findViewById(R.id.et_login_password);
        btnDropdown = (ImageButton) findViewById(R.id.btn_dropdown);
        btnClear = (ImageButton) findViewById(R.id.btn_clear);
        btnEditPassword = (ImageButton) findViewById(R.id.btn_edit_password);
        
        tvEditAccount = (TextView) findViewById(R.id.tv_edit_account);
        tvBindMobile = (TextView) findViewById(R.id.tv_bind_mobile);

        // Width is zero before layout, so padding waits for the first layout pass and the isFirst
        // flag keeps it from being reapplied; right padding reserves room for one button, or two
        // when the dropdown is visible, e.g. a 40 px clear button gives 80 px.
        btnClear.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            boolean isFirst = true;

            @Override
            public void onGlobalLayout() {
                if (isFirst) {
                    isFirst = false;
                    if(btnDropdown.getVisibility() == View.GONE) {
                        etAccount.setPadding(5, 0, btnClear.getWidth(), 0);
                    } else {
                        etAccount.setPadding(5, 0, btnClear.getWidth() * 2, 0);
                    }
                }
            }
        });
    }

    /**
     * @category init data
     */
    private void initData() {
        /* 读取账号列表 */
        accounts = LoginHelper.loadAccounts();
        PreferencesUtils preferences = PreferencesUtils.getInstance();

        /* 读取上次登录的账号密码 */
        String account = preferences.getString("recent_account", "");
        // With no recent account it returns here, leaving both fields empty, the dropdown and
        // clear buttons as the layout declares them, and the user-info controls hidden.
        if (TextUtils.isEmpty(account)) {
            return;
        }

        String password = preferences.getString("recent_password", "");

        LoginUserInfo userInfo = LoginUserInfo.getInstance();

        // 该账号后来绑定过手机号
        if (!account.equals(userInfo.mobile) && userInfo.isMobileAccount) {
            // 账号更新成新绑定的手机号，密码不改变
            accounts.remove(account);
            // Reached when user info marks a mobile account whose number differs from the stored
            // recent account; the old entry leaves the list and the mobile number replaces it,
            // keeping the password read above.
            AccountHelper.savePhoneNum(account, userInfo.mobile);
            account = userInfo.mobile;
        }

        // 登录界面控件展示
        etAccount.setText(account);
        etPassword.setText(password);
        selectedAccount = account;

        // Passwords are stored under the account name itself as key, the same key the popup reads;
        // e.g. a recent account "abc" missing from the list gets its password saved under "abc"
        // and is inserted at index 0.
        if (accounts.isEmpty() || accounts.indexOf(account) < 0) {
            preferences.saveString(account, password);
            accounts.add(0, account); // 最后登录的放在首位
        }

        // Dropdown and clear buttons appear whenever the list has entries; an INVISIBLE clear
        // button still keeps its space in the layout.
        if (!accounts.isEmpty()) {
            btnDropdown.setVisibility(View.VISIBLE);
            btnClear.setVisibility(View.VISIBLE);
        } else {
            btnDropdown.setVisibility(View.GONE);
            btnClear.setVisibility(View.INVISIBLE);
        }

        // 显示自动登录用户相关的控件
        if (!TextUtils.isEmpty(userInfo.userId)) { 
            // These controls need a logged-in user id; bind-mobile is offered only to non-mobile
            // accounts, and edit-account only when the account is neither modified nor a mobile
            // account.
            btnEditPassword.setVisibility(View.VISIBLE);
            // 手机账号隐藏绑定控件
            if(!userInfo.isMobileAccount) {
                tvBindMobile.setVisibility(View.VISIBLE);
            }
            // 是手机账号或已经修改过 隐藏修改按钮
            if(!userInfo.isAccountModified && !userInfo.isMobileAccount) {
                tvEditAccount.setVisibility(View.VISIBLE);
            }
        } 
    }

    private void initListeners() {
        View.OnClickListener loginListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Field values are read when the button is clicked, then the loading dialog and
                // the request are posted through BaseHelper to the UI thread.
                final String account = etAccount.getText().toString();
                final String password = etPassword.getText().toString();

                BaseHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.showLoading(context);
                        loginAccount(account, password);
                    }
                });
            }

        };

        /* 登录 */
        findViewById(R.id.btn_login).setOnClickListener(loginListener);

        /* 取消 */
        findViewById(R.id.btn_finish).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onLoginListener != null) {
                    // Cancelling reports a LOGIN_CANCEL error before finishing, so the caller
                    // learns the screen closed without a login.
                    ZenException ze = new ZenException(ZenErrorCode.LOGIN_CANCEL, context.getString(R.string.login_cancel));
                    onLoginListener.onError(ze);
                }

                finish();
            }

        });

        /* 注册 */
        findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Request code 1 matches the check in onActivityResult.
                startActivityForResult(new Intent(context, RegisterActivity.class), 1);
            }

        });

        /* 忘记密码 */
        findViewById(R.id.tv_forget_password).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AccountHelper.resetPassword(context);
            }

        });
        
        /* 修改帐号名 */
        tvEditAccount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AccountHelper.updateUserInfo(context, AccountHelper.MODIFY_ACCOUNT);
            }
        });

        /* 绑定手机 */
        tvBindMobile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AccountHelper.bindMobile(context);
            }
        });

        btnEditPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AccountHelper.updateUserInfo(context, AccountHelper.MODIFY_PASSWORD);
            }

        });

        /* 下拉按钮 */
        btnDropdown.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks do nothing while there are no saved accounts, so an empty popup is never
                // built.
                if (accounts == null || accounts.isEmpty() ) {
                    return;
                }
              
                if (mPopup == null) {
                    initPopupWindow(v);
                }

                // The popup opens under the account field, shifted 7 px down.
                mPopup.showAsDropDown(etAccount, 0, 7);
            }

        });

        /* 清除输入框, 隐藏清除按钮 */
        btnClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing also empties the password so no stale password stays paired with a new
                // account.
                etAccount.setText("");
                etPassword.setText("");
                btnClear.setVisibility(View.INVISIBLE);
            }

        });

        // Keeps the clear button in step with the account text: hidden (but still occupying space)
        // when empty, shown otherwise.
        etAccount.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() == 0) {
                    btnClear.setVisibility(View.INVISIBLE);
                } else {
                    btnClear.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}

        });

    }

    /**
     * 用账号登录
     * @param account
     * @param password
     */
    protected void loginAccount(final String account, final String password) {
        // The same checkAccount rule is applied to both account and password; on failure the
        // loading dialog shown by the click handler is hidden and no request is sent.
        if(!AccountHelper.checkAccount(account) || !AccountHelper.checkAccount(password)) {
            DialogHelper.hideLoading();
            return;
        }
        NetworkParameters params = LoginHelper.getLoginParams(false, account, password);
        // Sent as POST to MOBILE_LOGIN_SERVER; both callbacks hide the loading dialog before
        // anything else.
        AsyncZenRunner.request(NetworkConfig.MOBILE_LOGIN_SERVER, params,
                "POST", new RequestListener() {

                    @Override
                    public void onError(ZenException ze) {
                        DialogHelper.hideLoading();
                        if (onLoginListener != null) {
                            onLoginListener.onError(ze);
                        }
                    }

                    @Override
                    public void onComplete(String response) {
                        DialogHelper.hideLoading();
                        JSONObject json = BaseHelper.string2JSON(response);
                        // The listener receives the raw response before ret is checked, so it also
                        // sees responses that did not log in.
                        if (onLoginListener != null) {
                            onLoginListener.onComplete(response);
                        }

                        // An unparsable response or a ret other than 1 leaves the screen open with
                        // the fields unchanged.
                        if (json == null || json.optInt("ret") != 1) {
                            return;
                        }

                        // Accounts not yet known are saved with their password and put at the top
                        // of the list; the adapter is refreshed only if the popup was already
                        // built.
                        if (!checkList(account)) {
                            //将账号密码存入列表
                            LoginHelper.saveAccounts(account, password);
                            //添加到列表顶端
                            accounts.add(0, account);
                            
                            if (adapter != null) {
                                adapter.setList(accounts);
                            }
                        }
                        // Saving the recent login on every success is what lets initData prefill
                        // this account next time.
                        AccountHelper.saveRecentLogin(account, password, false);

                        finish();
                    }
                });
    }
    
    /**
     * 选择的账号是否已存在列表中
     * @param acc
     * @return
     */
    private boolean checkList(String acc) {
        // Returns true at once when acc equals selectedAccount, otherwise by list membership; an
        // empty list gives false, e.g. selectedAccount "abc" and acc "abc" is true without a
        // search.
        boolean ret = false;
        
        if(acc.equals(selectedAccount)) {
            ret = true;
        } else if (!accounts.isEmpty()) {
            if(accounts.indexOf(acc) < 0){
                ret = false;
            } else {
                ret = true;
            }
        }
        
        return ret;
    }

    /**
     * init popup window
     * @param v
     */
    protected void initPopupWindow(View v) {
        mPopupView = getLayoutInflater().inflate(R.layout.popup_window, null);
        // Width equals the account field and height is half the screen, e.g. a 1920 px high
        // display gives 960 px; being focusable, the popup takes focus while shown.
        mPopup = new PopupWindow(v, etAccount.getWidth(), getResources().getDisplayMetrics().heightPixels / 2);
        mPopup.setFocusable(true);
        mPopup.setContentView(mPopupView);

        // Must follow setContentView because the list is looked up inside mPopupView.
        initPopupList();
    }

    /**
     * init popup list
     */
    private void initPopupList() {

        lvAccount = (ListView) mPopupView.findViewById(R.id.lv_popup);

        lvAccount.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        
        adapter = new AccountListAdapter(accounts);

        final PreferencesUtils preferences = PreferencesUtils.getInstance();
        String account = preferences.getString("recent_account", "");

        // Moves the recent account to the front when present elsewhere, e.g. [a, b, c] with recent
        // c becomes [c, a, b].
        if (!TextUtils.isEmpty(account) && accounts.contains(account)) {
            if (accounts.indexOf(account) != 0) {
                accounts.remove(account);
                accounts.add(0, account);
            }
        }

        adapter.setListener(new AccountListAdapter.DeleteListener() {
            
            @Override
            public void onDelete(int position) {
                // Removing from the shared list, clearing selectedAccount so checkList no longer
                // counts it, and persisting the remaining list keep memory and storage in step.
                String account = accounts.remove(position);
                if (account.equals(selectedAccount)) {
                    selectedAccount = null;
                }
                
                LoginHelper.deleteAccounts(accounts);
                
                // When the deleted row was the selected one, the fields show whatever slid into
                // that position, or are cleared if it was the last row; e.g. [a, b, c] with b
                // selected and deleted shows c.
                if (position == adapter.getSelected()) {
                    if (position < accounts.size()) {
                        etAccount.setText(accounts.get(position));
                        etPassword.setText(preferences.getString(accounts.get(position), ""));
                    } else {
                        etAccount.setText("");
                        etPassword.setText("");
                    }
                }
                // The deleted account's stored password, keyed by its name, is removed as well.
                preferences.remove(account);

                adapter.setList(accounts);
                
                // After the last entry is removed the popup closes, the dropdown is hidden, and
                // the padding shrinks to one button's width.
                if (accounts.isEmpty()) {
                    onPopupDismiss();
                    etAccount.setPadding(5, 0, btnDropdown.getWidth(), 0);
                    btnDropdown.setVisibility(View.GONE);
                }
            }
        });
        
        lvAccount.setAdapter(adapter);
        lvAccount.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The account is taken from the row's ViewHolder text rather than from the list by
                // position.
                AccountListAdapter.ViewHolder holder = (AccountListAdapter.ViewHolder) view.getTag();

                String account = holder.tvAccount.getText().toString();

                etAccount.setText(account);
                etPassword.setText(preferences.getString(account, ""));
                adapter.setSelected(position);
                adapter.notifyDataSetChanged();
                onPopupDismiss();
                btnClear.setVisibility(View.VISIBLE);
                
                LoginUserInfo userInfo = LoginUserInfo.getInstance();

                // Account-specific controls appear only when the chosen account matches the one in
                // user info; any other choice hides all three.
                if (!TextUtils.isEmpty(account) && account.equals(userInfo.account)) {
                    btnEditPassword.setVisibility(View.VISIBLE);
                    if(!userInfo.isAccountModified && !userInfo.isMobileAccount) {
                        tvEditAccount.setVisibility(View.VISIBLE);
                    }
                    if(!userInfo.isMobileAccount) {
                        tvBindMobile.setVisibility(View.VISIBLE);
                    }
                } else {
                    btnEditPassword.setVisibility(View.GONE);
                    tvEditAccount.setVisibility(View.GONE);
                    tvBindMobile.setVisibility(View.GONE);
                }
            }

        });
    }

    protected void onPopupDismiss() {
        // Does nothing when the popup was never built or is already hidden.
        if (mPopup != null && mPopup.isShowing()) {
            mPopup.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
        }
        // The back key falls through to the default handling, which closes the activity without
        // calling the login listener.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Dispatches on msg.what: obj is a String for the account and password edits, and a
     * two-element String array for mobile binding and password reset.
     */
    public class LoginHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LoginUserInfo userInfo = LoginUserInfo.getInstance();
            PreferencesUtils preferences = PreferencesUtils.getInstance();
            switch (msg.what) {
            /** 修改用户名成功后自动登录 */
            case AccountHelper.MODIFY_ACCOUNT:
                BaseHelper.showToast(R.string.account_edit_success);
                String newAccount = (String) msg.obj;
                // The password must be read under the old account key before that key is removed a
                // few lines below.
                String password = preferences.getString(userInfo.account, "");
                
                accounts.remove(userInfo.account);
                LoginHelper.deleteAccounts(accounts);
                preferences.remove(userInfo.account);
                
                etAccount.setText(newAccount);
                
                // Logging in again with the new name lets the success path add it to the list and
                // save it as the recent login.
                loginAccount(newAccount, password);
                break;
                
            /** 修改密码 */
            case AccountHelper.MODIFY_PASSWORD:
                DialogHelper.hideLoading();
                BaseHelper.showToast(R.string.password_edit_success);
                String newPassword = (String) msg.obj;
                etPassword.setText(newPassword);
                // The new password is stored under the account key and as the recent login, so the
                // dropdown and the next launch both use it.
                preferences.saveString(userInfo.account, newPassword);
                AccountHelper.saveRecentLogin(userInfo.account, newPassword, false);
                
                break;
                
            /** 绑定手机成功后 */
            case AccountHelper.BIND_MOBILE:
                String[] bindInfo = (String[]) msg.obj;
                String account = bindInfo[0];
                String mobileNum = bindInfo[1];
                
                // Looked up under the mobile number as key, so it is empty unless a password was
                // already stored under that number.
                String bindPassword = preferences.getString(mobileNum, "");
                
                // User info switches to the mobile number only when the bound account is the one
                // it currently holds.
                if(TextUtils.equals(userInfo.account, account)) {
                    userInfo.isMobileAccount = true;
                    userInfo.account = mobileNum;
                }
                
                etAccount.setText(mobileNum);
                etPassword.setText(bindPassword);
                
                // Both controls are hidden since the account is now a mobile account.
                tvEditAccount.setVisibility(View.GONE);
                tvBindMobile.setVisibility(View.GONE);
                
                break;
            
            /** 找回密码完成后 */
            case AccountHelper.RESET_PASSWORD:
                DialogHelper.hideLoading();
                BaseHelper.showToast(R.string.password_reset_success);
                String[] resetInfo = (String[]) msg.obj;
                String resetMobile = resetInfo[0];
                String resetPassword = resetInfo[1];
                
                // A reset only fills the fields; the user still has to press login.
                etAccount.setText(resetMobile);
                etPassword.setText(resetPassword);
                
                break;
            }
        }
    }
}
