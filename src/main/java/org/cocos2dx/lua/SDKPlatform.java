/*
 * Declares static native methods, implemented outside Java, that hand over the activity and report
 * SDK init, login, ad, logout and payment results.
 */
package org.cocos2dx.lua;

import android.app.Activity;

public class SDKPlatform {
	public static native void sdkInitCallback();
	public static native void sdkLoginCallback(String uid,String AcessToken, String RefreshToken);
	public static native void sdkAdCallBack(String data);
	public static native void sdkLogOutCallback();
	public static native void setActivity(Activity activity);
	public static native void payComCallback(String userID,int rt);
}
