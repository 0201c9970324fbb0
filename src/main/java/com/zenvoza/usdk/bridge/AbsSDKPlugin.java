package com.zenvoza.usdk.bridge;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenvoza.usdk.api.PayParams;
import com.zenvoza.usdk.api.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The base of a USDK channel plugin. The host creates the plugin with a context of the application,
 * calls onApplicationCreate, then login, startPay and onDestroy; the plugin reports each result to the
 * host as an event: a message whose what is the event code and whose obj is the event's bundle.
 */
public abstract class AbsSDKPlugin {

	private final Handler mMainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			return mEventCallback != null && mEventCallback.handleMessage(msg);
		}
	});
	private volatile Handler.Callback mEventCallback;
	private volatile Activity mCurrentActivity;
	private volatile UserInfo mCurrentUser;
	private volatile PayParams mPayParams;

	public AbsSDKPlugin(Context context) {
		((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
				new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityResumed(Activity activity) {
				mCurrentActivity = activity;
			}
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
			@Override
			public void onActivityStarted(Activity activity) {}
			@Override
			public void onActivityPaused(Activity activity) {}
			@Override
			public void onActivityStopped(Activity activity) {}
			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
			@Override
			public void onActivityDestroyed(Activity activity) {}
		});
	}

	public abstract void onApplicationCreate(Application app);

	public abstract void login(Activity activity);

	public abstract void pay(Activity activity, PayParams params);

	public abstract void onDestroy(Activity activity);

	/** The host's entry for a payment: the params are kept for the pay events, then the plugin pays. */
	public void startPay(Activity activity, PayParams params) {
		mPayParams = params;
		pay(activity, params);
	}

	/** The host receives every event on the main thread through this callback. */
	public void setEventCallback(Handler.Callback callback) {
		mEventCallback = callback;
	}

	public UserInfo getCurrentUser() {
		return mCurrentUser;
	}

	protected void setCurrentUser(UserInfo user) {
		mCurrentUser = user;
	}

	/** The activity that the user is on: the one resumed last. */
	protected Activity getCurrentActivity() {
		return mCurrentActivity;
	}

	protected String createUSDKUserId(String sid) {
		return "usdk_" + sid;
	}

	/**
	 * Asks the USDK server to verify the user, on the calling thread. Returns null when the server
	 * gives no usable reply; throws when it can't be reached.
	 */
	protected TokenVerifyResponse tokenVerify(Activity activity, String uid, String extension) throws IOException {
		Properties settings = new Properties();
		try (InputStream in = AbsSDKPlugin.class.getClassLoader().getResourceAsStream("usdk.properties")) {
			settings.load(in);
		}
		String query = "?uid=" + URLEncoder.encode(uid, "UTF-8");
		if (extension != null) {
			query += "&extension=" + URLEncoder.encode(extension, "UTF-8");
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(settings.getProperty("usdk.server.url") + query).openConnection();
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			JSONObject json;
			try (InputStream in = conn.getInputStream()) {
				json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			return new TokenVerifyResponse(json.optBoolean("success"), json.optString("uSdkToken"), json.optString("respMsg"));
		} catch (JSONException e) {
			return null;
		} finally {
			conn.disconnect();
		}
	}

	protected Bundle toUserBundle(UserInfo user) {
		Bundle data = new Bundle();
		data.putString("sid", user.getSid());
		data.putString("uid", user.getUid());
		data.putString("userName", user.getUserName());
		data.putString("extension", user.getExtension());
		data.putString("unixTime", user.getUnixTime());
		data.putString("uSdkToken", user.getUSdkToken());
		return data;
	}

	protected Bundle toMsgBundle(String msg) {
		Bundle data = new Bundle();
		data.putString("msg", msg);
		return data;
	}

	/** The order id of the pay under way, from its server pay data. */
	protected Bundle toOutOrderIdBundle() {
		Bundle data = new Bundle();
		try {
			data.putString("outOrderId", new JSONObject(mPayParams.getServerPayData()).optString("orderid"));
		} catch (JSONException e) {
			// pay starts no payment for pay data that is not JSON, so no paid event comes with it.
		}
		return data;
	}

	protected void sendEvent(int code, Bundle data) {
		mMainHandler.obtainMessage(code, data).sendToTarget();
	}

	protected void runOnUiThread(Runnable task) {
		mMainHandler.post(task);
	}

	/** The USDK server's answer to a token verification. */
	public static class TokenVerifyResponse {

		public final String uSdkToken;
		private final boolean success;
		private final String respMsg;

		public TokenVerifyResponse(boolean success, String uSdkToken, String respMsg) {
			this.success = success;
			this.uSdkToken = uSdkToken;
			this.respMsg = respMsg;
		}

		public boolean isSuccess() {
			return success;
		}

		public String getRespMsg() {
			return respMsg;
		}
	}
}
