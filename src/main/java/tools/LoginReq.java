/*
 * Sends a statistics POST as a side effect of construction. The device ID plus a gid and key from
 * SysConfigs are hashed into a sign and posted with ac=1. The request runs asynchronously after
 * the constructor returns, and the JSON reply is only printed or logged.
 */
package tools;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dralator.admob.req.MD5Util;
import com.dralator.admob.req.SysConfigs;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class LoginReq {
	private String url;

	public LoginReq(Context context) {
		url = "https://api.example/gameapi/api.gameuser.php";
		SysConfigs sysConfigs = new SysConfigs(context);
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		// Concatenating with "" turns a null device ID into the string "null" instead of throwing.
		String uuid = tm.getDeviceId() + "";
		String gid = sysConfigs.getGid();
		String KEY = sysConfigs.getKey();
		// The hash covers uuid, gid and key joined without separators, in that order; the key
		// itself is not posted.
		String sign = MD5Util.getMD5Str(uuid + gid + KEY);
		System.out.println("统计:uuid:" + uuid + " gid:" + gid
				+ " sign:" + sign);

		AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
		// The value is in milliseconds, so the request allows one second.
		asyncHttpClient.setTimeout(1000);
		RequestParams requestParams = new RequestParams();
		requestParams.put("ac", "1");
		requestParams.put("uuid", uuid);
		requestParams.put("gid", gid);
		requestParams.put("sign", sign);

		JsonHttpResponseHandler jsonHttpResponseHandler = new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				System.out.println("统计请求成功：" + response);
				try {
					// Only s == 1000 is logged as success; other values fall through silently, and
					// a missing field is caught below.
					if (response.getInt("s") == 1000) {
						Log.d("gamestats", "返回信息发送成功");
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				System.out.println("统计失败：" + statusCode);
			}

		};
		asyncHttpClient.post(url, requestParams, jsonHttpResponseHandler);
	}

}
