/*
 * Tests the saved-accounts dropdown of the login screen. The @Before method saves two accounts
 * plus a recent login, opens the login screen and taps the dropdown, and keeps the popup and its
 * list for the tests. shown() builds each adapter row and reads its account text, so it reports
 * what the rows display.
 */
package com.android.garvivik.chanyou1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lannoria.sdk.AccountHelper;
import com.lannoria.sdk.LoginActivity;
import com.lannoria.sdk.LoginHelper;
import com.lannoria.util.PreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The saved-accounts dropdown of the login screen. */
public class SavedAccountsTest extends AppTestCase {

	private LoginActivity login;
	private PopupWindow popup;
	private ListView list;

	/** Two earlier logins: aaaaaa1 first, then bbbbbb2; aaaaaa1 logged in again last. */
	@Before
	public void openDropdown() throws Exception {
		LoginHelper.saveAccounts("aaaaaa1", "pass01");
		LoginHelper.saveAccounts("bbbbbb2", "pass02");
		// Saving aaaaaa1 as the recent login puts it first in the list, even though bbbbbb2 was
		// saved after it.
		AccountHelper.saveRecentLogin("aaaaaa1", "pass01", false);
		login = startNext(launchGame(), LoginActivity.class);
		click(login.getWindow().getDecorView(), R.id.btn_dropdown);
		// The dropdown is taken as the application's most recent popup window.
		popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		list = (ListView) popup.getContentView().findViewById(R.id.lv_popup);
	}

	private View item(int position) {
		// Builds a fresh row view with no view to reuse.
		return list.getAdapter().getView(position, null, list);
	}

	private List<String> shown() {
		List<String> accounts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			accounts.add(text(item(i), R.id.tv_account));
		}
		return accounts;
	}

	@Test
	public void listsRecentFirstAndPickingFillsAccountAndPassword() throws Exception {
		assertTrue(popup.isShowing());
		assertEquals(Arrays.asList("aaaaaa1", "bbbbbb2"), shown());
		// Picking row 1 fills in bbbbbb2 together with its saved password and closes the popup.
		list.performItemClick(item(1), 1, 1);
		idle();
		assertEquals("bbbbbb2", text(login.getWindow().getDecorView(), R.id.et_login_account));
		assertEquals("pass02", text(login.getWindow().getDecorView(), R.id.et_login_password));
		assertFalse(popup.isShowing());
	}

	@Test
	public void deletingRemovesTheAccountAndItsPassword() throws Exception {
		// The delete icon of row 1 removes bbbbbb2 from the list and from the saved accounts, and
		// the password stored under its name then reads as the "" default.
		click(item(1), R.id.iv_delete);
		assertEquals(Arrays.asList("aaaaaa1"), shown());
		assertEquals(Arrays.asList("aaaaaa1"), LoginHelper.loadAccounts());
		assertEquals("", PreferencesUtils.getInstance().getString("bbbbbb2", ""));
	}
}
