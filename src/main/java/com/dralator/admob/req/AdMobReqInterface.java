/*
 * Callback contract set through AdMobReq.setAdMobReqInterface; it takes an adtype, or a JSON
 * result plus an int.
 */
package com.dralator.admob.req;

import org.json.JSONObject;

public interface AdMobReqInterface {
	
	void reqAdMobStyle(int adtype);
	
	void reqAdMobResult(JSONObject jObject,int parameter);

}
