/*
 * Application subclass that keeps the application context in a static field for AdMobReq and hands
 * it to LoginReq at process start.
 */
package com.dralator.admob;

import android.app.Application;
import android.content.Context;

import tools.LoginReq;

public class MainActivity extends Application {
	private static Context context;
	@Override
	public void onCreate() {
	
		super.onCreate();
	
		context = getApplicationContext();
		new LoginReq(context);
				
	}
	public static Context getContext() {
		return context; 
	}
}
