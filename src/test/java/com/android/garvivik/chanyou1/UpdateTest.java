package com.android.garvivik.chanyou1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.android.hjsanguo.hjsanguo;
import com.lannoria.download.services.DownloadService;
import com.lannoria.download.utils.ConfigUtils;
import com.lannoria.download.utils.StorageUtils;
import com.lannoria.platform.AppConfig;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.LannoRiaPlatformJNI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Update. */
public class UpdateTest extends AppTestCase {

	private static final String ANNOUNCE = "发现新版本 200，请更新后继续游戏。";
	private final Application app = RuntimeEnvironment.getApplication();

	/** The game asks the version server, on a device whose storage is in the given state. */
	private void ask(String storage) {
		ShadowEnvironment.setExternalStorageState(storage);
		shadowOf(app).clearStartedServices();
		shadowOf(app).clearNextStartedActivities();
		LannoRiaPlatformJNI.update(AppConfig.webServer + "/verControl/getVerInfo", 0);
	}

	private View updateDialog() throws Exception {
		ask(Environment.MEDIA_MOUNTED);
		await("update dialog", () -> dialogWith(ANNOUNCE) != null);
		return dialogWith(ANNOUNCE).getWindow().getDecorView();
	}

	@Test
	public void optionalUpdateDownloadsThroughServiceWithProgressThenInstalls() throws Exception {
		launchGame();
		View view = updateDialog();
		click(view, R.id.button1);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(),
				app.getPackageManager().resolveService(start, 0).serviceInfo.name);
		Robolectric.buildService(DownloadService.class, start).startCommand(0, 1);
		await("install", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		String url = start.getStringExtra("url");
		assertTrue(url, url.startsWith(server.baseUrl() + "/apk/"));
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File file = new File(install.getData().getPath());
		assertEquals(new File(StorageUtils.FILE_ROOT, Uri.parse(url).getLastPathSegment()), file);
		assertEquals(200 * 1024, file.length());
		assertEquals("200KB/200KB", text(view, R.id.progress_text));
		assertEquals(View.VISIBLE, view.findViewById(R.id.button1).getVisibility());
		// asked again once the download is over: the file is offered for install at once
		await("download over", () -> ConfigUtils.getPreferences(app).getAll().isEmpty());
		ask(Environment.MEDIA_MOUNTED);
		String ready = app.getString(R.string.update_apk_exist);
		await("install offer", () -> dialogWith(ready) != null);
		click(dialogWith(ready).getWindow().getDecorView(), R.id.button1);
		assertEquals(install.getData(), shadowOf(app).getNextStartedActivity().getData());
		// the game closes: the download's receiver goes with it
		LannoRiaPlatform.getInstance().onDestroy();
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent("com.lannoria.download")).isEmpty());
	}

	@Test
	public void autoUpdateOnWifiDownloadsWithoutAsking() throws Exception {
		server.updateAuto = 1;
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		launchGame();
		ask(Environment.MEDIA_MOUNTED);
		await("download", () -> shadowOf(app).peekNextStartedService() != null);
		assertTrue(shadowOf(app).getNextStartedService().getStringExtra("url").endsWith("_200.apk"));
		assertNull(dialogWith(ANNOUNCE));
	}

	@Test
	public void forcedUpdateWithoutStorageSaysSo() throws Exception {
		server.updateRet = 2;
		launchGame();
		ask(Environment.MEDIA_UNMOUNTED);
		await("tip", () -> dialogWith(app.getString(R.string.update_without_sdcard_tip)) != null);
		assertNull(dialogWith(ANNOUNCE));
	}

	@Test
	public void cancellingForcedUpdateAsksAndConfirmingExits() throws Exception {
		server.updateRet = 2;
		hjsanguo game = launchGame();
		View view = updateDialog();
		click(view, R.id.btn_finish);
		Dialog tips = dialogWith(app.getString(R.string.update_cancel_tips));
		click(tips.getWindow().getDecorView(), R.id.button1);
		assertFalse(game.isFinishing());
		click(view, R.id.btn_finish);
		click(dialogWith(app.getString(R.string.update_cancel_tips)).getWindow().getDecorView(), R.id.button2);
		assertTrue(game.isFinishing());
	}

	@Test
	public void checkingWhenUpToDateSaysSo() throws Exception {
		server.newestVersion = AppConfig.versionName;
		launchGame();
		LannoRiaPlatform.getInstance().checkUpdate(AppConfig.webServer + "/verControl/getVerInfo", true);
		await("toast", () -> app.getString(R.string.update_null).equals(ShadowToast.getTextOfLatestToast()));
	}
}
