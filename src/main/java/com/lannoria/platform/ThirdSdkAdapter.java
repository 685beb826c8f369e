/*
 * Base for third-party SDK wrappers: init records the context and app info, and subclasses supply
 * login, logout, exit and update.
 */
package com.lannoria.platform;

import android.content.Context;
import android.os.Handler;

import com.lannoria.platform.common.RequestListener;

public abstract class ThirdSdkAdapter {
	
	protected Context mContext;

	/**
	 * Subclasses that override this should call it so mContext and AppConfig's app info are set.
	 */
	public void init(Context context, RequestListener initListener) {
		mContext = context;
		AppConfig.setAppInfo(context);
	}
	
    public void setHandler(Handler handler) {
    	AppConfig.setHandler(handler);
    }
    
    public abstract void login(Context context, boolean autoLogin, RequestListener loginListener);
    
    public abstract void logout(boolean autoLogin, RequestListener logoutListener);
    
    public abstract boolean exit();

    public abstract boolean update();
}
