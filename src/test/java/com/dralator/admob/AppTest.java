package com.dralator.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dralator.admob.req.AdMobReq;
import com.google.android.gms.ads.AdView;
import com.privafen.hunterIG2.BuildConfig;
import com.privafen.hunterIG2.Manifest;

import gameapi.GameApiServer;

import org.cocos2dx.lua.AppActivity;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import tools.FirstEvent;

/** The app under Robolectric, against the game server's stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * The device id that the TelephonyManager shadow reports; startPostsSignedStatistics waits for
	 * this value to appear in server.uuids.
	 */
	private static final String DEVICE_ID = "860000000000001";
	/**
	 * Static because JUnit makes a new AppTest for each test method. A server held in an instance
	 * field would try to bind port 443 again while the first one still holds it.
	 */
	private static GameApiServer server;
	/**
	 * FirstEvent messages in the order they were posted, filled only while this instance is
	 * registered on the bus.
	 */
	private final List<String> events = new ArrayList<>();
	private Application app;

	@Before
	public void reset() throws Exception {
		// Started here rather than before the class, so that its TLS comes from the sandbox's provider.
		if (server == null) {
			server = new GameApiServer(1);
			server.start();
		}
		// Puts back what single tests change: errorRepliesShowNothingAndAreLogged alters key and
		// gid, and the Google tests set style 3. Clearing counts makes each test see only its own
		// displays and taps.
		server.style = 1;
		server.gid = "17";
		server.key = "hunterIG2-key";
		server.counts.clear();
		// Field.set with a null target only works on static fields, so these three AdMobReq
		// statics are reset to null before every launch.
		for (String name : new String[] {"instance", "admobImg", "googleHfAdView"}) {
			Field field = AdMobReq.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(DEVICE_ID);
	}

	/**
	 * Receives events only in fullPageSizedShownTappedAndClosed, between its register and
	 * unregister calls.
	 */
	@Subscribe
	public void onFirstEvent(FirstEvent event) {
		events.add(event.getMsg());
	}

	@Test
	public void startPostsSignedStatistics() {
		app.onCreate();
		// Passes only when the server accepted the statistics sign for DEVICE_ID and the
		// "gamestats" tag logged that exact message.
		waitFor(() -> server.uuids.contains(DEVICE_ID) && logged("gamestats", "返回信息发送成功"));
	}

	@Test
	public void manifestMatchesBuildConfig() throws Exception {
		// GET_PERMISSIONS fills info.permissions with the permissions the package declares; the
		// first one must be C2D_MESSAGE.
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		assertEquals(BuildConfig.APPLICATION_ID, info.packageName);
		assertEquals(BuildConfig.VERSION_NAME, info.versionName);
		assertEquals(BuildConfig.VERSION_CODE, info.versionCode);
		assertEquals(Manifest.permission.C2D_MESSAGE, info.permissions[0].name);
	}

	@Test
	public void launcherHandsItselfToGameAndRelaysAdEvents() {
		AppActivity activity = launch(1);
		assertTrue(logged("cocos2dlua", "setActivity " + activity));
		// EventBus delivers on the posting thread by default, so AppActivity.onFirstEvent has
		// already run and no waitFor is needed before the check.
		EventBus.getDefault().post(new FirstEvent("closed"));
		assertTrue(logged("cocos2dlua", "sdkAdCallBack closed"));
	}

	@Test
	public void ownBannerShownAtBottomCountedAndOpenedOnTap() {
		AppActivity activity = launch(1);
		// The banner's view and its image can arrive at different times, so the wait covers both
		// an ImageView child and a non-null drawable.
		waitFor(() -> adView(activity) instanceof ImageView && ((ImageView) adView(activity)).getDrawable() != null);
		View banner = adView(activity);
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
		assertEquals(320, ((ImageView) banner).getDrawable().getIntrinsicWidth());
		banner.performClick();
		// The server keys counts by "adid/status". "11/2" is a tap on ad 11, and once it arrives,
		// "11/1" must show exactly one display.
		waitFor(() -> server.counts.get("11/2") != null);
		assertEquals(Integer.valueOf(1), server.counts.get("11/1"));
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://www.example.com/banner", open.getDataString());
	}

	@Test
	public void ownFullPageStartsPageThatCountsOneDisplay() throws Exception {
		launch(2);
		// peek leaves the intent in place, so getNextStartedActivity on the next line still
		// returns it.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(AdMobPageActivity.class.getName(), page.getComponent().getClassName());
		// These values are the adtype 2 row of GameApiServer.ADS, passed through the server's JSON
		// reply into the intent extras.
		assertEquals(12, page.getIntExtra("adid", 0));
		assertEquals(102, page.getIntExtra("mtid", 0));
		assertEquals(2, page.getIntExtra("adtype", 0));
		assertEquals("https://api.example/gameapi/img/page.png", page.getStringExtra("mtimg"));
		assertEquals("http://www.example.com/page", page.getStringExtra("mturl"));
		// Robolectric records started activities but does not launch them, so the page is built
		// here from the recorded intent.
		Robolectric.buildActivity(AdMobPageActivity.class, page).setup();
		waitFor(() -> server.counts.get("12/1") != null);
		// The pause gives a second display report time to arrive, so the next assert fails on a
		// duplicate and not only on a missing one.
		Thread.sleep(300);
		assertEquals(Integer.valueOf(1), server.counts.get("12/1"));
	}

	@Test
	public void fullPageSizedShownTappedAndClosed() {
		Intent intent = new Intent(app, AdMobPageActivity.class).putExtra("adid", 12).putExtra("mtid", 102)
				.putExtra("mtimg", "https://api.example/gameapi/img/page.png")
				.putExtra("mturl", "http://www.example.com/page").putExtra("adtype", 2);
		AdMobPageActivity page = Robolectric.buildActivity(AdMobPageActivity.class, intent).setup().get();
		DisplayMetrics dm = new DisplayMetrics();
		page.getWindowManager().getDefaultDisplay().getMetrics(dm);
		WindowManager.LayoutParams window = page.getWindow().getAttributes();
		// Each window dimension is 85% of the display, truncated by the cast; for example, 1001
		// pixels gives (int) 850.85 = 850.
		assertEquals((int) (dm.heightPixels * 0.85), window.height);
		assertEquals((int) (dm.widthPixels * 0.85), window.width);
		ImageView image = page.findViewById(R.id.admobImgView);
		waitFor(() -> image.getDrawable() != null);
		assertEquals(400, image.getDrawable().getIntrinsicHeight());

		// The default bus is process-wide. The finally block unregisters this instance even when
		// an assert fails, so later tests are not left with it registered.
		EventBus.getDefault().register(this);
		try {
			image.performClick();
			Intent open = shadowOf(page).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, open.getAction());
			assertEquals("http://www.example.com/page", open.getDataString());
			waitFor(() -> server.counts.get("12/2") != null);
			page.findViewById(R.id.closeAdMobPage).performClick();
			// The tap posts "getIn" before the close button posts "closed", and the order is
			// checked too.
			assertEquals(Arrays.asList("getIn", "closed"), events);
			assertTrue(page.isFinishing());
		} finally {
			EventBus.getDefault().unregister(this);
		}
	}

	@Test
	public void googleBannerAddedAtBottomLoadedAndShown() {
		// With style 3, the server answers ac=3 with {"s":1000,"d":3} and not with one of its own
		// ads.
		server.style = 3;
		AppActivity activity = launch(1);
		waitFor(() -> adView(activity) != null);
		AdView banner = (AdView) adView(activity);
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertTrue(logged("GoogleAds", "AdView loadAd " + activity.getString(R.string.banner_ad_unit_id)));
	}

	@Test
	public void googleInterstitialLoadedAndShown() {
		server.style = 3;
		launch(2);
		waitFor(() -> logged("GoogleAds", "InterstitialAd show"));
		assertTrue(logged("GoogleAds", "InterstitialAd loadAd"));
	}

	@Test
	public void errorRepliesShowNothingAndAreLogged() throws Exception {
		// A key that differs from the app's makes every sign the server checks fail: 1003 for ad
		// requests, 2003 for display and tap logs.
		server.key = "another key";
		AppActivity activity = launch(1);
		waitFor(() -> logged("AdMobReq", "加密验证串不正确"));
		AdMobReq req = AdMobReq.getInstance(activity);
		req.buildAdMobLog(11, 101, 1);
		waitFor(() -> logged("AdMobReq", "返回信息加密验证串不正确"));
		server.key = "hunterIG2-key";
		// adtype 3 has no row in ADS, so the server replies 1004.
		req.getAdmobStyle(3, null);
		waitFor(() -> logged("AdMobReq", "没有广告"));
		// With another gid, every server check of gid fails, giving 1002 or 2002.
		server.gid = "another game";
		req.getAdmobStyle(1, null);
		waitFor(() -> logged("AdMobReq", "未规定类型"));
		// The stopped server makes the next request fail to connect. The finally block restarts it
		// because later tests share the same static server.
		server.stop();
		try {
			req.getAdmobStyle(1, null);
			waitFor(() -> logged("AdMobReq", "网络连接失败"));
		} finally {
			server.start();
		}
		// None of the failing replies may add an ad view or record a display or tap.
		assertNull(adView(activity));
		assertTrue(server.counts.isEmpty());
	}

	private AppActivity launch(int adtype) {
		// Going through the launch intent also checks that the manifest's launcher activity is
		// AppActivity; setup then runs create, start and resume.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(AppActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(AppActivity.class, intent.putExtra("adtype", adtype)).setup().get();
	}

	/** The ad view that AdMobReq adds to the activity's content, or null. */
	private static View adView(Activity activity) {
		// getChildAt returns null when content has no children, which is how "no ad shown" is
		// detected.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static boolean logged(String tag, String msg) {
		// Matches the whole message exactly, not a prefix or substring.
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(msg));
	}

	/**
	 * Polls every 20 ms for up to 15 s. The condition is checked before the deadline, so a
	 * condition met late still passes.
	 */
	private static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// Robolectric's main looper stays paused unless idled, so posted callbacks such as
			// onPostExecute run only here.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
