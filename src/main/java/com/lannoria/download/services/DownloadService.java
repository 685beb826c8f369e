/*
 * Service that downloads the file named by an intent's "url" extra on a new thread. It writes a
 * ".tmp" file under StorageUtils.FILE_ROOT and renames it when the transfer ends. The ConfigUtils
 * preferences act as a set of in-flight URLs, so a second start for the same URL is ignored until
 * the first finishes or fails. Progress goes out as broadcasts with action ACTION and type 0,
 * completion with type 1, and both carry the url extra.
 */
package com.lannoria.download.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.lannoria.download.utils.ConfigUtils;
import com.lannoria.download.utils.StorageUtils;
import com.lannoria.platform.BaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * 响应 com.lannoria.download.services.IDownloadService：把 url 下载到 StorageUtils.FILE_ROOT，
 * 下载中广播 type 0（进度），完成后广播 type 1
 */
public class DownloadService extends Service {

	public static final String ACTION = "com.lannoria.download";

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service; binding is not supported.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String url = intent == null ? null : intent.getStringExtra("url");
		if (url == null) {
			return START_NOT_STICKY;
		}
		final SharedPreferences preferences = ConfigUtils.getPreferences(this);
		// A key present here means that URL is already downloading; the thread's finally block
		// removes it on both success and IOException.
		if (preferences.contains(url)) {
			return START_NOT_STICKY;
		}
		preferences.edit().putString(url, url).commit();
		new Thread() {
			@Override
			public void run() {
				try {
					download(url);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					preferences.edit().remove(url).commit();
				}
			}
		}.start();
		return START_NOT_STICKY;
	}

	private void download(String url) throws IOException {
		BaseHelper.createDownloadDirectory();
		// The file name is the text after the last '/', so ".../res/game.apk" is saved as game.apk
		// in FILE_ROOT.
		File file = new File(StorageUtils.FILE_ROOT, url.substring(url.lastIndexOf('/') + 1));
		// The partial download lives under the ".tmp" name and reaches the final name only through
		// the rename below.
		File temp = new File(file.getPath() + ".tmp");
		// 文件名含应用名（中文），请求前按 UTF-8 转义
		HttpURLConnection conn = (HttpURLConnection) new URL(URI.create(url).toASCIIString()).openConnection();
		InputStream in = conn.getInputStream();
		OutputStream out = new FileOutputStream(temp);
		try {
			long total = conn.getContentLength();
			long done = 0;
			long lastPercent = -1;
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				done += n;
				// With total 2,000,000 and done 1,000,000, percent is 50. If the server sends no
				// length (-1) or 0, percent stays 0, so only one progress broadcast is sent;
				// otherwise at most one is sent per percent step.
				long percent = total > 0 ? done * 100 / total : 0;
				if (percent != lastPercent) {
					lastPercent = percent;
					Intent progress = new Intent(ACTION);
					progress.putExtra("type", 0);
					progress.putExtra("url", url);
					// Integer division: done 1,000,000 and total 2,000,000 give "976KB/1953KB"; an
					// unknown length of -1 shows as "0KB".
					progress.putExtra("process_detail", done / 1024 + "KB/" + total / 1024 + "KB");
					progress.putExtra("process_progress", percent);
					sendBroadcast(progress);
				}
			}
		} finally {
			out.close();
			in.close();
			conn.disconnect();
		}
		// A failed rename throws, so no type 1 broadcast is sent, and the caller's finally still
		// clears the in-flight entry.
		if (!temp.renameTo(file)) {
			throw new IOException("rename failed: " + file);
		}
		// Passes mode 644 to BaseHelper.chmod before the completion broadcast announces the file.
		BaseHelper.chmod("644", file.getPath());
		Intent complete = new Intent(ACTION);
		complete.putExtra("type", 1);
		complete.putExtra("url", url);
		sendBroadcast(complete);
	}
}
