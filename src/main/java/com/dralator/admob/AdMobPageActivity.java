/*
 * Shows one server-supplied image ad in a dialog-sized window that AdMobReq.ReceiveResultMessage
 * starts with the extras adid, mtid, adtype, mtimg and mturl. On creation it logs status 1 through
 * the shared AdMobReq singleton. Tapping the image posts a "getIn" FirstEvent, logs status 2 and
 * opens mturl with ACTION_VIEW. The close button posts "closed" and finishes. The window is then
 * sized as a fraction of the screen, and the fraction depends on orientation.
 */
package com.dralator.admob;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.dralator.admob.req.AdMobReq;

import org.greenrobot.eventbus.EventBus;

import tools.DownLoadImage;
import tools.FirstEvent;

public class AdMobPageActivity extends Activity {

	ImageView uImageView = null;
	Button closeBtn = null;
	/**
	 * Uses the same singleton as the rest of the ad code, so log requests carry the gid, key and
	 * device ID read when that instance was built.
	 */
	AdMobReq uReq = AdMobReq.getInstance();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Taps outside the window do not dismiss it, so the close button posts its "closed" event
		// on a normal close.
		this.setFinishOnTouchOutside(false);  
		// Must come before setContentView, because the platform rejects window features once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.admob_page);
		
		uImageView = findViewById(R.id.admobImgView);
		uImageView.setScaleType(ScaleType.FIT_XY);
		closeBtn = findViewById(R.id.closeAdMobPage);
		closeBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) 
			{ 
				EventBus.getDefault().post(new FirstEvent("closed"));
				AdMobPageActivity.this.finish(); 
			} 
		});
		Intent intent = getIntent();
		// A missing extra falls back to 0 here and is still sent in the log requests.
		final int uAdid = intent.getIntExtra("adid", 0);
		final int uMtid = intent.getIntExtra("mtid", 0);
		final int uAdtype = intent.getIntExtra("adtype", 0);
		String uMtimg = intent.getStringExtra("mtimg");
		final String uMturl = intent.getStringExtra("mturl");
		
		// Status 1 marks the ad as shown; the tap handler below sends status 2 for the same adid
		// and mtid.
		uReq.buildAdMobLog(uAdid, uMtid, 1);
		
		uImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(new FirstEvent("getIn"));
				uReq.buildAdMobLog(uAdid, uMtid, 2);
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse(uMturl);
				intent.setData(content_url);
				startActivity(intent);
			}

		});
		setAdMobImage(uAdid, uMtid, uMtimg, uMturl, uAdtype);
		
	}
	
	/**
	 * Passes mtimg to a DownLoadImage bound to the image view, then resizes the window. For
	 * example, portrait 1080x1920 gives 918 wide by 1632 high, and landscape 1920x1080 gives 1440
	 * wide by 918 high.
	 */
	private void setAdMobImage(int uAdid, int uMtid, String uMtimg, String uMturl, int uAdtype){
		
		new DownLoadImage(uImageView).execute(uMtimg);
	  Window window = getWindow();              
	  WindowManager m = getWindowManager();
	  WindowManager.LayoutParams p = window.getAttributes();
	  DisplayMetrics dm = new DisplayMetrics();
	  m.getDefaultDisplay().getMetrics(dm);
	  // Size the dialog window relative to the screen
	  if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
	  {	  
		  p.height = (int)(dm.heightPixels * 0.85);  
		  p.width = (int)(dm.widthPixels * 0.85);  
	  }
	  else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
	  {
		  p.height = (int)(dm.heightPixels * 0.85); 
		  p.width = (int)(dm.widthPixels * 0.75);  
		  
	  }
	  // Window size only changes once the edited attributes are written back. If the orientation
	  // is neither portrait nor landscape, the attributes are written back unchanged.
	  window.setAttributes(p); 
	}
}
