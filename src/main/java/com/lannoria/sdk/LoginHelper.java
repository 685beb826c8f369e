/*
 * Builds signed login parameters and stores saved accounts as a JSON array string in
 * PreferencesUtils under "accounts", most recent first. Each password is stored under a key equal
 * to its account name.
 */
package com.lannoria.sdk;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LoginUserInfo;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.util.PreferencesUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录参数与本地账号列表
 */
public class LoginHelper {

	/** 账号列表（最近登录的在前） */
	private static final String ACCOUNTS = "accounts";

	public static NetworkParameters getLoginParams(boolean isGuest, String account, String password) {
		NetworkParameters params = new NetworkParameters();
		params.add("username", account);
		params.add("password", password);
		params.add("isGuest", isGuest ? 1 : 0);
		// The sign is md5 of the values joined in order: "bob", "pw" and isGuest 1 give
		// md5("bobpw1"). buildSign runs before getBasicParams, so the signature covers only these
		// three values.
		params.add("sign", BaseHelper.md5(params.buildSign()));
		return BaseHelper.getBasicParams(params);
	}

	public static List<String> loadAccounts() {
		List<String> accounts = new ArrayList<String>();
		try {
			// A missing key reads as "[]" and gives an empty list. A parse error is logged and
			// returns whatever accounts were read before it.
			JSONArray array = new JSONArray(PreferencesUtils.getInstance().getString(ACCOUNTS, "[]"));
			for (int i = 0; i < array.length(); i++) {
				accounts.add(array.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return accounts;
	}

	/**
	 * 把账号放到列表首位，密码以账号为键保存
	 */
	public static void saveAccounts(String account, String password) {
		List<String> accounts = loadAccounts();
		// remove drops any equal entry so the account appears once before it goes to the front:
		// saving b into [a,b,c] gives [b,a,c].
		accounts.remove(account);
		accounts.add(0, account);
		// deleteAccounts only writes the list it is given, so it also persists the reordered list
		// here.
		deleteAccounts(accounts);
		PreferencesUtils.getInstance().saveString(account, password);
	}

	/**
	 * 保存删除后剩下的账号列表
	 */
	public static void deleteAccounts(List<String> accounts) {
		PreferencesUtils.getInstance().saveString(ACCOUNTS, new JSONArray(accounts).toString());
	}

	/**
	 * 把上次登录的账号带入当前用户信息
	 */
	public static void copyUserInfo() {
		// Empty string when no recent account has been stored.
		LoginUserInfo.getInstance().account = PreferencesUtils.getInstance().getString(
				AccountHelper.RECENT_ACCOUNT, "");
	}
}
