/*
 * Runs the in-app update flow. checkUpdate reads a server JSON reply, builds the APK file name and
 * download URL, then either starts a silent download or shows the update dialog. The dialog's
 * button starts a download through a service in this app's package and registers a
 * DownloadReceiver. That receiver updates the dialog's progress views from broadcasts and installs
 * the APK when the finished broadcast arrives. The dialog listeners and the receiver share the
 * singleton's status and view fields, so showUpdateDialog must run before any broadcast is
 * handled. release() unregisters the receiver and drops the singleton.
 */
package com.lannoria.sdk.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannoria.download.utils.ConfigUtils;
import com.lannoria.download.utils.StorageUtils;
import com.lannoria.platform.AppConfig;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.sdk.DialogHelper;
import com.lannoria.sdk.R;
import com.lannoria.sdk.game.LannoRiaDialog;
import com.lannoria.util.ResUtils;

import java.io.File;

import org.json.JSONObject;

public class UpdateHelper {

    /**
     * Created lazily by getInstance() and cleared by release(), so status and the download URL
     * carry over between dialogs until release.
     */
    private static UpdateHelper sInstance;

    // 0: idle, 1: download finished, 6: downloading
    private int status = 0;
    // url of the download started from the update dialog
    private String mDownloadUrl;
    // receiver registered for that download, and the context it was registered on
    private DownloadReceiver mReceiver;
    private Context mReceiverContext;
    /**
     * These are set by showUpdateDialog after the dialog is shown. The click listener and
     * DownloadReceiver read them, so they stay null until the first dialog exists.
     */
    LannoRiaDialog dialog;
    Button updateButton;
    ProgressBar progressBar;
    TextView mTextView;

    public static synchronized UpdateHelper getInstance() {
        if (sInstance == null) {
            sInstance = new UpdateHelper();
        }
        return sInstance;
    }

    public void showUpdateDialog(final Context context, boolean mustUpdate, String url, String apkName, String updateMsg) {
        // If a stored preference value equals this URL, the file on disk is not treated as ready,
        // even when it exists.
        boolean isDownload = checkApkDownload(context, url);
        final boolean isApkReady = isApkExists(apkName) && !isDownload;
        LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(context);
        builder.setLayoutResID(R.layout.dialog_game_update);
        if (isApkReady) {
            builder.setCancelButtonVisibility(true);
            builder.setMessage(context.getText(R.string.update_apk_exist));
        } else {
            builder.setMessage(updateMsg);
        }
        // The button has no label text. A click installs when a download has finished or a ready
        // file exists, starts the download when idle, and does nothing while status is 6.
        builder.setPositiveButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (status == 1 || isApkReady) {
                    installApk(apkName);
                } else if (status == 0) {
                    // 6 is both the service request type and the downloading status, so later
                    // dialogs and the cancel toast see the download as running.
                    final int type = 6;
                    mDownloadUrl = url;
                    startDownloadService(context, type, url);
                    registerDownloadReceiver(context);
                    status = type;
                    updateButton.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
        builder.setNeutralButton("", null);
        builder.setDismissable(false);
        builder.setCancelable(false);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (status == 6) {
                    BaseHelper.showToast(R.string.update_background);
                } else {
                    BaseHelper.showToast(R.string.update_cancel);
                }
            }
        });
        // Only a forced update wires the cancel button to the exit confirmation; otherwise no
        // cancel-button listener is set here.
        if (mustUpdate) {
            builder.setCancelButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCancelTips(context);
                }
            });
        }
        dialog = builder.create();
        dialog.show();

        // The views are looked up only after show(), once the dialog's window holds the inflated
        // layout.
        Window window = dialog.getWindow();
        mTextView = (TextView) window.findViewById(R.id.progress_text);
        progressBar = (ProgressBar) window.findViewById(R.id.progress_update);
        updateButton = (Button) window.findViewById(R.id.button1);

        if (isApkReady) {
            updateButton.setBackgroundResource(R.drawable.btn_go_install);
        }

        // If an earlier dialog already started a download, the reopened dialog shows the progress
        // bar instead of the button.
        if (status == 6) {
            updateButton.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    private boolean checkApkDownload(Context context, String url) {
        SharedPreferences preferences = ConfigUtils.getPreferences(context);
        try {
            // Any exception while reading the preferences is swallowed and treated as no record.
            return preferences.getAll().containsValue(url);
        } catch (Exception e) {
            //IGNORE
        }
        return false;
    }

    private void showCancelTips(Context context) {

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming here ends the app through the platform with code 1.
                LannoRiaPlatform.getInstance().exit(1);
            }
        };

        LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(context);
        builder.setMessage(context.getString(R.string.update_cancel_tips));
        // The positive button, labelled cancel, only closes this prompt; the negative button,
        // labelled ok, exits.
        builder.setPositiveButton(R.string.cancel, null);
        builder.setNegativeButton(R.string.ok, positiveListener);
        LannoRiaDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * With app name "Demo", channel2nd "c2" and newVer "1.2", the result is
     * "Demo_LannoRia_c2_1.2.apk". The receiver later takes this same name from the end of the URL.
     */
    private String buildApkName(String newVer) {
        StringBuffer sb = new StringBuffer();
        sb.append(BaseHelper.getAppName()).append('_');
        sb.append("LannoRia").append('_');
        sb.append(AppConfig.channel2nd).append('_');
        sb.append(newVer).append(".apk");
        return sb.toString();
    }

    public void checkUpdate(Context context, JSONObject updateJson) {
        // ret 1 is an optional update and ret 2 a forced one. Any other value, including a missing
        // field read as 0, does nothing.
        int ret = updateJson.optInt("ret");
        if (ret != 1 && ret != 2) {
            return;
        }

        if (!BaseHelper.isSdCardMounted()) {
            // Without external storage, only a forced update tells the user why nothing happens.
            if (ret == 2) {
                DialogHelper.showDialog(ResUtils.getString(R.string.update_without_sdcard_tip));
            }
            return;
        }

        String newVer = updateJson.optString("newestVer");
        String updateUrl = updateJson.optString("newUrl");

        // Stored before the URL check, so it is set even when no download URL is given. optString
        // yields an empty string, not null, for a missing key. The floating menu in ThirdPartySdk
        // polls this field until it is non-null.
        AppConfig.updateVersionName = newVer;

        if (TextUtils.isEmpty(updateUrl)) {
            return;
        }

        String apkName = buildApkName(newVer);
        // The base URL is joined directly to the file name, so it must already end in '/'. A base
        // ending in "/dl/" gives a URL ending in "/dl/Demo_LannoRia_c2_1.2.apk".
        String url = updateUrl + apkName;
        boolean mustUpdate = false;
        String message = updateJson.optString("announce");

        // 情景1：在wifi环境下进行自动更新，自动下载更新任务，不弹提示框
        if (ret == 1 && BaseHelper.isWifiConnect() && updateJson.optInt("auto") == 1) {
            startDownloadService(context, 6, url);
        } else {
            if (ret == 2) {
                mustUpdate = true;
            }
            showUpdateDialog(context, mustUpdate, url, apkName, message);
        }
    }

    private void startDownloadService(Context context, int type, String url) {
        Intent intent = new Intent("com.lannoria.download.services.IDownloadService");
        // setPackage limits this action-based intent to the app's own package.
        intent.setPackage(context.getPackageName());
        intent.putExtra("type", type);
        intent.putExtra("url", url);
        context.startService(intent);
    }

    private void registerDownloadReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lannoria.download");
        mReceiver = new DownloadReceiver();
        // The context is kept because release() must unregister the receiver on the same context
        // it was registered with.
        mReceiverContext = context;
        context.registerReceiver(mReceiver, intentFilter);
    }

    public class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            handleIntent(intent);
        }

        private void handleIntent(Intent intent) {

            // Broadcasts whose url differs from the one the dialog started are dropped, so other
            // downloads using the same action never touch these views.
            if (intent != null && intent.getAction().equals("com.lannoria.download")) {
                int type = intent.getIntExtra("type", -1);
                String url = intent.getStringExtra("url");
                if (TextUtils.isEmpty(url) || !url.equals(mDownloadUrl)) {
                    return;
                }
                switch (type) {
                    case 0:
                        mTextView.setText(intent.getStringExtra("process_detail"));

                        // The long progress value is cast to int and applied to the bar without
                        // scaling.
                        int progress = (int) intent.getLongExtra("process_progress", 0);
                        progressBar.setProgress(progress);
                        break;
                    case 1:
                        // Setting status to 1 makes a later button click install instead of
                        // downloading again.
                        status = 1;
                        progressBar.setProgress(progressBar.getMax());
                        progressBar.setVisibility(View.GONE);
                        mTextView.setVisibility(View.GONE);
                        updateButton.setBackgroundResource(R.drawable.btn_go_install);
                        updateButton.setVisibility(View.VISIBLE);

                        try {
                            // The name is the text after the last '/', so a URL built by
                            // checkUpdate yields exactly the apk name stored under FILE_ROOT. Any
                            // failure is printed and the install is skipped.
                            String apkName = url.substring(url.lastIndexOf('/') + 1);
                            installApk(apkName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public void installApk(String apkName) {
        // A path with no URI scheme, such as a plain absolute path, is wrapped as a file URI
        // before the package installer is launched.
        String filePath = StorageUtils.FILE_ROOT + "/" + apkName;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(filePath);
        if (uri.getScheme() == null) {
            uri = Uri.fromFile(new File(filePath));
        }
        // Starting an activity from a non-activity context requires NEW_TASK, and
        // AppConfig.mContext is used here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        AppConfig.mContext.startActivity(intent);
    }


    public boolean isApkExists(String apkName) {
        // Checks the same FILE_ROOT path that installApk opens.
        String path = StorageUtils.FILE_ROOT + "/" + apkName;
        File file = new File(path);
        return file.exists();
    }

    public void release() {
        if (mReceiver != null) {
            mReceiverContext.unregisterReceiver(mReceiver);
        }
        dialog = null;
        updateButton = null;
        progressBar = null;
        mTextView = null;
        // Clearing sInstance means the next getInstance() starts fresh, with status 0 and no
        // download URL.
        sInstance = null;
    }
}
