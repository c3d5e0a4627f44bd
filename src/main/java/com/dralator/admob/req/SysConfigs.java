/*
 * Supplies AdMobReq's settings: the server URL, gid and signing key come from string resources,
 * and the device ID comes from TelephonyManager.
 */
package com.dralator.admob.req;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.dralator.admob.R;

public class SysConfigs {
	
	private Context context = null;
	public SysConfigs(Context context){
		this.context = context;
	}
	
	public String getUrl(){
		
		return context.getResources().getString(R.string.AdMobBaseUrl)	;
	}
	
	public String getGid(){
		
		return context.getResources().getString(R.string.GameGid);
	}
	
	public String getKey(){
		
		return context.getResources().getString(R.string.GameKey);
	}
	/**
	 * Returns an empty string when no telephony service exists. TelephonyManager.getDeviceId needs
	 * the READ_PHONE_STATE permission, and the platform throws SecurityException without it.
	 */
	public String getIMEI(){
		
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
	     String imei = "";
	     if(tm != null){
	    	 imei = tm.getDeviceId();  
	     }
	      
		return imei;
	}

}
