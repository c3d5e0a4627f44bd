package org.cocos2dx.lua;

import android.app.Activity;
import android.os.Bundle;

import com.dralator.admob.req.AdMobReq;
import com.google.android.gms.ads.InterstitialAd;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tools.FirstEvent;

/**
 * The game's launcher activity: hands itself to the native game, asks for an ad of the Intent's
 * "adtype" (1 banner, 2 full page or interstitial; 1 when none is given) and relays the ad events
 * to the game.
 */
public class AppActivity extends Activity {
	static {
		System.loadLibrary("cocos2dlua");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SDKPlatform.setActivity(this);
		EventBus.getDefault().register(this);
		InterstitialAd interstitialAd = new InterstitialAd(this);
		AdMobReq.getInstance(this).getAdmobStyle(getIntent().getIntExtra("adtype", 1), interstitialAd);
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Subscribe
	public void onFirstEvent(FirstEvent event) {
		SDKPlatform.sdkAdCallBack(event.getMsg());
	}
}
