/*
 * Singleton that fetches and shows ads for a host Activity. getAdmobStyle(adtype, ad) asks the
 * server for a style (ac=3), and on success calls getAdMobSource. Style 1 then fetches an ad from
 * the server (ac=1), and ReceiveResultMessage shows it as a bottom banner image or as
 * AdMobPageActivity. Style 3 shows a Google banner or interstitial instead. buildAdMobLog reports
 * views and taps (ac=2). The static adMobAty and the static views are shared across calls, so
 * getInstance(Activity) must run before any display path, and MainActivity.onCreate must run
 * before the first instance is built.
 */
package com.dralator.admob.req;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.dralator.admob.AdMobPageActivity;
import com.dralator.admob.MainActivity;
import com.dralator.admob.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import tools.DownLoadImage;

public class AdMobReq implements AdMobReqProcesser {
	/**
	 * Host for every view this class adds. getInstance(Activity) replaces it on each call, even
	 * when the instance already exists.
	 */
	public static   Activity adMobAty = null;
	private static AdMobReq instance = null;
	/**
	 * Created once by the first adtype-1 result and reused afterwards. The Google banner path
	 * hides it so that only one banner shows.
	 */
	private static ImageView admobImg = null;
	private static AdView googleHfAdView;
	private static AdRequest adRequest;
	public static AdMobReqInterface adMobReqInterface = null;
	
	/**
	 * These initializers run once, at construction, so the context must already be set and config
	 * values are not re-read later.
	 */
	Context context = MainActivity.getContext();
	SysConfigs configs = new SysConfigs(context);
	/**
	 * Action code sent as "ac": 1 fetches an ad, 2 logs, 3 fetches the style. Each request method
	 * sets it just before building its parameters.
	 */
	private int uAc = 0;
	private String GameGid = configs.getGid();
	private String GameKey = configs.getKey();
	private String DeviceID = configs.getIMEI();
	private String uUrl = configs.getUrl();
	/**
	 * Stays 0 until a style response succeeds; while it is 0, getAdMobSource(int, InterstitialAd)
	 * does nothing.
	 */
	private int admobStyle = 0;
	/**
	 * Carries the requested adtype across the asynchronous style request to its callback.
	 * Overlapping calls overwrite it, so the last one wins.
	 */
	private int cyOrhf = 0;
	/**
	 * Null until the banner image has been added, so it also works as the "already added" flag.
	 */
	FrameLayout.LayoutParams myLayoutParams = null;
	FrameLayout.LayoutParams layoutParams = null;
	/**
	 * Same role as myLayoutParams, but for the Google AdView.
	 */
	FrameLayout.LayoutParams googleHfLayoutP = null;
	
	public static AdMobReq getInstance(Activity aty) {  
		adMobAty = aty;
        if (instance == null) { 
            synchronized (AdMobReq.class) {  
            	instance = new AdMobReq();
            }  
        }
        return instance;
    } 
	
	/**
	 * Leaves adMobAty untouched, so AdMobPageActivity can reach the instance without changing the
	 * host.
	 */
	public static AdMobReq getInstance() {  
       
        if (instance == null) { 
            synchronized (AdMobReq.class) {  
            	instance = new AdMobReq();
            }  
        }
        return instance;
    } 
	public void setAdMobReqInterface(AdMobReqInterface adMobReqInterface){
		AdMobReq.adMobReqInterface = adMobReqInterface;
	}
	/**
	 * Posts with a 10000 ms timeout. sign is MD5Util.getMD5Str over gid, utime, adtype and key
	 * joined as text; for example, gid "7", utime "123", adtype 1 and key "ab" give "71231ab". The
	 * key itself is never sent.
	 */
	public void getAdMobSource(int adtype,JsonHttpResponseHandler responseHandler){
		uAc = 1;
		AsyncHttpClient asyClient = new AsyncHttpClient();  
		asyClient.setTimeout(10000);
		RequestParams params = new RequestParams();
		String uTime = String.valueOf(System.currentTimeMillis());
		params.put("ac",uAc);
		params.put("gid",GameGid);
		params.put("adtype",adtype);
		params.put("utime",uTime);
		params.put("sign",MD5Util.getMD5Str(GameGid + uTime + adtype + GameKey));
		asyClient.post(uUrl, params, responseHandler);
	}
	
	/**
	 * Dispatches on the stored style. Any value other than 1 or 3, and any adtype other than 1 or
	 * 2 under style 3, results in nothing being shown.
	 */
	public void getAdMobSource(int adtype,final InterstitialAd myInterstitialAd){
		
		// Style 1: ads from the own server; style 3: Google ads
		if(admobStyle == 1){
			JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(){
				@Override   
				public void onSuccess(int statusCode, Header[] headers,   JSONObject response){
					super.onSuccess(statusCode, headers, response);
					try {
						// A missing or non-integer "s" throws here; the catch below only prints
						// it.
						int uStatus = response.getInt("s");
						JSONObject jsonObj = null;
						if(uStatus == 1000){
							 jsonObj = response.getJSONObject("d");
							 Log.d("AdMobReq", "广告获取成功");
						} else if(uStatus == 1001){
							Log.e("AdMobReq", "参数不完整");
						} else if(uStatus == 1002){
							Log.e("AdMobReq", "未配置游戏参数");
						} else if(uStatus == 1003){
							Log.e("AdMobReq", "加密验证串不正确");
						} else if(uStatus == 1004){
							Log.e("AdMobReq", "没有广告");
						} else if(uStatus == 1005){
							Log.e("AdMobReq", "没有广告素材");
						} else {
							Log.e("AdMobReq", "广告获取失败");
						}
						// Only status 1000 fills jsonObj; every other status is logged and stops
						// here.
						if(jsonObj != null){
							// ReceiveResultMessage adds and changes views, so this callback has to
							// be delivered on the UI thread.
							ReceiveResultMessage(jsonObj, uStatus);
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
				@Override   
				public void onFailure(int statusCode, Header[] headers,   Throwable throwable,  JSONObject errorResponse){
					super.onFailure(statusCode, headers, throwable, errorResponse);
					Log.e("AdMobReq", "网络连接失败");
				}
			};
			
			
			getAdMobSource(adtype,responseHandler);
		} else if (admobStyle == 3){
			Log.e("AdMobReq", "adtype:"+adtype);
			if(adtype == 1){
				showGoogleHfAdView();
				
			} else if(adtype == 2){
			
				showInterstitial(myInterstitialAd);
			}
			
		}
		
	}
	
	/**
	 * Unlike the fetch request, the sign has no timestamp: gid, adid, mtid, macid and key joined
	 * as text. For example, "7", 5, 9, "d" and "ab" give "759dab".
	 */
	void buildAdMobLog(int adid, int mtid, int status, JsonHttpResponseHandler responseHandler){
		uAc = 2;
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(10000);
		RequestParams params = new RequestParams();
		
		params.put("ac", uAc);
		params.put("gid", GameGid);
		params.put("adid", adid);
		params.put("mtid", mtid);
		params.put("status", status);
		params.put("macid", DeviceID);
		params.put("sign",MD5Util.getMD5Str(GameGid + adid + mtid + DeviceID + GameKey));
		client.post(uUrl, params, responseHandler);
	}
	
	/**
	 * Status 1 is sent when an ad is shown and 2 when it is tapped. Responses are only logged, and
	 * failures are not retried.
	 */
	public void buildAdMobLog(int adid, int mtid, int status){
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(){
			@Override   
			public void onSuccess(int statusCode, Header[] headers,   JSONObject response){
				super.onSuccess(statusCode, headers, response);
				try {
					int uStatus = response.getInt("s");
					// 2000 means accepted; 2001 to 2004 and any other code are only logged.
					if(uStatus == 2000){
						Log.d("AdMobReq", "返回信息发送成功");
					} else if(uStatus == 2001){
						Log.e("AdMobReq", "返回信息参数不完整");
					} else if(uStatus == 2002){
						Log.e("AdMobReq", "返回信息未配置游戏参数");
					} else if(uStatus == 2003){
						Log.e("AdMobReq", "返回信息加密验证串不正确");
					} else if(uStatus == 2004){
						Log.e("AdMobReq", "返回信息记录数据失败");
					} else {
						Log.e("AdMobReq", "返回信息发送失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override   
			public void onFailure(int statusCode, Header[] headers,   Throwable throwable,  JSONObject errorResponse){
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Log.e("AdMobReq", "网络连接失败");
				
				
			}
		};
		
		buildAdMobLog(adid, mtid, status, responseHandler);
		
	}
	
	/**
	 * Sends only ac and gid, with no sign.
	 */
	public void getAdmobStyle(JsonHttpResponseHandler responseHandler){
		uAc = 3;
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(10000);
		RequestParams params = new RequestParams();
		params.put("ac",uAc);
		params.put("gid", GameGid);
		client.post(uUrl, params, responseHandler);
	}
	
	/**
	 * Entry point of the two-step flow: fetch the style, then fetch or show the ad for adtype.
	 */
	public void getAdmobStyle(int adtype, final InterstitialAd myInterstitialAd){ 
		cyOrhf = adtype;
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(){
			@Override   
			public void onSuccess(int statusCode, Header[] headers,   JSONObject response){
				super.onSuccess(statusCode, headers, response);
				try {
					if(response.getInt("s") == 1000){
						// The style arrives as the integer in "d"; getAdMobSource acts only on 1
						// and 3.
						admobStyle = response.getInt("d");
						Log.e("AdMobReq", "admobStyle"+admobStyle);
						getAdMobSource(cyOrhf,myInterstitialAd);
					} else {
						Log.e("AdMobReq", "未规定类型");
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override   
			public void onFailure(int statusCode, Header[] headers,   Throwable throwable,  JSONObject errorResponse){
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Log.e("AdMobReq", "网络连接失败");
			}
		};
		
		getAdmobStyle(responseHandler);

	}
	
	/**
	 * Branches on the adtype inside the response, not on the adtype that was requested.
	 */
	private void ReceiveResultMessage(JSONObject jObject,int uStatus){
		try {
			if(jObject.getInt("adtype") == 1){
			
				// Hides any Google banner so the server image is the only banner shown.
				if(googleHfAdView != null){
					googleHfAdView.setVisibility(View.GONE);
				}
				
				DisplayMetrics dm = new DisplayMetrics();
				adMobAty.getWindowManager().getDefaultDisplay().getMetrics(dm);
				// The first call builds the image view, anchors it bottom-centre and overlays it
				// on the host's content. Later calls reuse that view and only change its image and
				// click handler.
				if(myLayoutParams == null){
					 myLayoutParams = new FrameLayout.LayoutParams( 
							 LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					myLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				
					admobImg = new ImageView(adMobAty);
					admobImg.setScaleType(ScaleType.FIT_XY);
						
					adMobAty.addContentView(admobImg, myLayoutParams);
				}
				  	
				new DownLoadImage(admobImg).execute(jObject.getString("mtimg"));
				admobImg.setVisibility(View.VISIBLE);
				// Logs status 1 each time a banner result is applied.
				buildAdMobLog(jObject.getInt("adid"), jObject.getInt("mtid"),1);
				// Each call replaces the listener, so a tap logs and opens the most recently
				// received ad.
				admobImg.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							buildAdMobLog(jObject.getInt("adid"), jObject.getInt("mtid"),2);
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							Uri content_url = Uri.parse(jObject.getString("mturl"));
							intent.setData(content_url);
							adMobAty.startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						} 
						
					}

				});
				
			}else if(jObject.getInt("adtype") == 2){
				
				// Starts the page with the application context rather than an Activity, which is
				// why FLAG_ACTIVITY_NEW_TASK is added below.
				Intent thisIntent = new Intent(context, AdMobPageActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("adid", jObject.getInt("adid"));
				bundle.putInt("mtid", jObject.getInt("mtid"));
				bundle.putString("mtimg", jObject.getString("mtimg"));
				bundle.putString("mturl", jObject.getString("mturl"));
				bundle.putInt("adtype", jObject.getInt("adtype"));
				 thisIntent.putExtras(bundle);
				if (thisIntent != null) {
					thisIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(thisIntent);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The InterstitialAd comes from the caller through getAdmobStyle. This method does not create
	 * or configure it; it only shows or loads it.
	 */
	private void showInterstitial(InterstitialAd mInterstitialAd) {
	    // Show the ad if it's ready, otherwise load it and try to show it
	    if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
	    	
	    	mInterstitialAd.show();
	    } else {
	    	AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
	    	mInterstitialAd.show();
	    }
	   
	}
	
	/**
	 * Hides the server image banner, then builds a SMART_BANNER AdView on the first call, using
	 * the unit ID from the banner_ad_unit_id resource. The AdRequest is built once and reused for
	 * every later load.
	 */
	private void showGoogleHfAdView(){
		
		if(admobImg != null){
			admobImg.setVisibility(View.GONE);
		}
		if(googleHfLayoutP == null){
			
			googleHfLayoutP = new FrameLayout.LayoutParams( 
					 LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			googleHfAdView = new AdView(adMobAty);
			googleHfAdView.setAdSize(AdSize.SMART_BANNER);
			googleHfAdView.setAdUnitId(adMobAty.getString(R.string.banner_ad_unit_id));
			adMobAty.addContentView(googleHfAdView, googleHfLayoutP);
			adRequest = new AdRequest.Builder().build();
		} 
		googleHfLayoutP.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; 
		// Every call loads the banner again, including when it is already showing.
		googleHfAdView.loadAd(adRequest);
		googleHfAdView.setVisibility(View.VISIBLE);
		
	}
}
