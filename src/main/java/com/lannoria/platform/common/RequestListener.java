/*
 * Callback for a network request: onComplete receives the response body and onError the failure.
 * AsyncZenRunner invokes both on its background thread, not the UI thread.
 */
package com.lannoria.platform.common;

import com.lannoria.platform.exception.ZenException;

/**
 * 网络请求回调
 */
public interface RequestListener {

	public void onComplete(String response);

	public void onError(ZenException e);
}
