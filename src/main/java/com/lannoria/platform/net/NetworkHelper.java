/*
 * Turns NetworkParameters into an application/x-www-form-urlencoded string, keeping the insertion
 * order.
 */
package com.lannoria.platform.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class NetworkHelper {

	/**
	 * 把参数编码为 k=v&k=v（UTF-8 URL 编码，空值记为空串）
	 */
	public static String encodeUrl(NetworkParameters params) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < params.size(); i++) {
			if (i > 0) {
				sb.append('&');
			}
			String value = params.getValue(i);
			try {
				// Pairs a="x y" and b=null encode as "a=x+y&b=". URLEncoder writes spaces as '+',
				// and UTF-8 is a charset every Java runtime must provide.
				sb.append(URLEncoder.encode(params.getKey(i), "UTF-8")).append('=')
						.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
		return sb.toString();
	}
}
