/*
 * Runs each HTTP request on its own new thread and reports either the body or a ZenException to an
 * optional listener on that thread. openUrl encodes the NetworkParameters once. For non-POST
 * methods it appends the query to the URL; for POST it writes the query as a form body. Any status
 * other than 200 counts as an error.
 */
package com.lannoria.platform.net;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.ZenErrorCode;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在后台线程发起 HTTP 请求，结果交给 listener（listener 可为空）
 */
public class AsyncZenRunner {

	public static void request(final String url, final NetworkParameters params,
			final String httpMethod, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					String response = openUrl(url, params, httpMethod);
					if (listener != null) {
						listener.onComplete(response);
					}
				} catch (ZenException e) {
					if (listener != null) {
						listener.onError(e);
					}
				}
			}
		}.start();
	}

	private static String openUrl(String url, NetworkParameters params, String httpMethod)
			throws ZenException {
		if (url == null || url.length() == 0) {
			throw new ZenException(ZenErrorCode.WEB_SERVER_NULL, "url is null");
		}
		// Null params give an empty query, which leaves the URL unchanged for every method.
		String query = params == null ? "" : NetworkHelper.encodeUrl(params);
		// The comparison is case-sensitive, so only the exact string "POST" takes the request-body
		// path.
		boolean isPost = "POST".equals(httpMethod);
		if (query.length() > 0 && !isPost) {
			url += (url.indexOf('?') < 0 ? "?" : "&") + query;
		}
		// Logged after the query is appended, so GET entries show their parameters while POST
		// entries show only the base URL.
		BaseHelper.log("request", url);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(httpMethod);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (isPost) {
				// POST 的参数放在请求体里，不进 URL
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// A status of 500 becomes ZenException code 500, "HTTP 500". It is not an
				// IOException, so it passes straight through the catch below.
				throw new ZenException(code, "HTTP " + code);
			}
			return BaseHelper.convertStreamToString(conn.getInputStream());
		} catch (IOException e) {
			// I/O failures, such as a timeout after 15 s, become a ZenException with code -1 and
			// the exception text as its message.
			throw new ZenException(e.toString());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
