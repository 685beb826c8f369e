/*
 * Ordered key/value pairs held in two parallel lists. The lists stay the same length because add
 * is the only mutator. Duplicate keys are kept and values may be null. The two sign builders
 * produce different strings from the same pairs.
 */
package com.lannoria.platform.net;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * 有序的请求参数
 */
public class NetworkParameters {

	private List<String> keys = new ArrayList<String>();
	private List<String> values = new ArrayList<String>();

	public void add(String key, String value) {
		keys.add(key);
		values.add(value);
	}

	public void add(String key, int value) {
		add(key, String.valueOf(value));
	}

	public int size() {
		return keys.size();
	}

	public String getKey(int location) {
		return keys.get(location);
	}

	public String getValue(int location) {
		return values.get(location);
	}

	/**
	 * 签名原文：按添加顺序把各参数值直接相连（空值记为空串）
	 */
	public String buildSign() {
		StringBuilder sb = new StringBuilder();
		for (String value : values) {
			// Keys are left out: username "a", password "p" and isGuest 0 give "ap0".
			sb.append(value == null ? "" : value);
		}
		return sb.toString();
	}

	/**
	 * 新签名原文：参数按键名排序，以 key=value 用 & 相连
	 */
	public String buildNewSign() {
		// The TreeMap sorts keys in String order, and a duplicate key keeps its last value: b=2,
		// a=1, b=3 give "a=1&b=3". Values are not URL-encoded here.
		TreeMap<String, String> sorted = new TreeMap<String, String>();
		for (int i = 0; i < keys.size(); i++) {
			sorted.put(keys.get(i), values.get(i) == null ? "" : values.get(i));
		}
		StringBuilder sb = new StringBuilder();
		for (String key : sorted.keySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(key).append('=').append(sorted.get(key));
		}
		return sb.toString();
	}
}
