/*
 * Checked exception that carries an integer error code and a message. The code is -1 when the
 * exception is built from a message alone.
 */
package com.lannoria.platform.exception;

/**
 * 平台异常，带错误代码（见 ZenErrorCode）
 */
public class ZenException extends Exception {

	private static final long serialVersionUID = 1L;

	private int errorCode = -1;
	private String errorMessage;

	public ZenException(int code, String msg) {
		super(msg);
		this.errorCode = code;
		this.errorMessage = msg;
	}

	public ZenException(String msg) {
		super(msg);
		this.errorMessage = msg;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		// Code 404 with message "HTTP 404" renders as {"code":404,"msg":"HTTP 404"}.
		return "{\"code\":" + errorCode + ",\"msg\":\"" + errorMessage + "\"}";
	}
}
