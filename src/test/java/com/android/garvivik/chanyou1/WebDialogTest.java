package com.android.garvivik.chanyou1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.sdk.ZenWebDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;


/** Web dialog. */
public class WebDialogTest extends AppTestCase {

	/** The game asks for a web dialog; returns its web view. */
	private WebView open(int action, String data) {
		launchGame();
		LannoRiaPlatformJNI.action(action, data);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ZenWebDialog && dialog.isShowing());
		return find(dialog.getWindow().getDecorView(), WebView.class);
	}

	@Test
	public void action2ShowsUrlAndPageDismissCloses() throws Exception {
		String url = server.baseUrl() + "/notice.html";
		WebView web = open(2, url);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		page(web, "onDismiss");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void backGoesBackInThePageElseCloses() throws Exception {
		WebView web = open(2, server.baseUrl() + "/notice.html");
		Dialog dialog = ShadowDialog.getLatestDialog();
		shadowOf(web).setCanGoBack(true);
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertTrue(dialog.isShowing());
		shadowOf(web).setCanGoBack(false);
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void aboutPageOfGame30002CanStartAPayment() throws Exception {
		WebView web = open(17, "");
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/template/default/wap/30002.html"));
		page(web, "onAndroidPay", "{\"goodsid\":1,\"goodscount\":10,\"goodsname\":\"元宝\",\"price\":0.1}");
		await("pay type", () -> server.requests.contains("/wap/paycom/getPayType"));
		// no user is logged in: the order fails, and the native game hears it
		await("pay result", () -> ShadowLannoRiaPlatformJNI.calls.contains("pay:0:{\"code\":0,\"msg\":\"订单生成失败\"}"));
	}
}
