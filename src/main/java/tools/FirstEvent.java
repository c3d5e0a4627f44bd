package tools;

/**
 * EventBus event that AdMobPageActivity posts: "getIn" at a tap on the ad, "closed" at its close.
 */
public class FirstEvent {
	private String mMsg;

	public FirstEvent(String msg) {
		mMsg = msg;
	}

	public String getMsg() {
		return mMsg;
	}
}
