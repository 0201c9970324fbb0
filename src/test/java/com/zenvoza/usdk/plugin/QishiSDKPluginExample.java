/*
 * Runs the plugin once from start to end under Robolectric, as a host would, and prints each event
 * and each new toast instead of asserting on them. A USDK server stub is started first so that
 * login's token check has a server to reach. The main looper is idled after each step because
 * events and toasts are posted to it.
 */
package com.zenvoza.usdk.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zenvoza.usdk.api.PayParams;
import com.zenvoza.usdk.server.UsdkServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the host's part: starts the USDK server stand-in, loads the plugin on the application, logs in,
 * pays with the pay data of -DpayData (a sample when none is given) and exits, printing what comes.
 */
@RunWith(RobolectricTestRunner.class)
public class QishiSDKPluginExample {

	/**
	 * Counts the events seen so far; the login loop stops as soon as this is above zero.
	 */
	private int events;
	/**
	 * How many toasts have already been printed, so that printWhatCame prints a toast only when
	 * the count grows.
	 */
	private int toasts;

	@Test
	public void run() throws Exception {
		HttpServer server = UsdkServerStub.start();
		Application app = RuntimeEnvironment.getApplication();
		QishiSDKPlugin plugin = new QishiSDKPlugin(app);
		plugin.onApplicationCreate(app);
		plugin.setEventCallback(msg -> {
			events++;
			System.out.println("event " + msg.what + " " + msg.obj);
			return true;
		});
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		plugin.login(activity);
		// Waits at most about 5 s (500 × 10 ms) for the login event; the run goes on to pay even
		// if no event came.
		for (int i = 0; i < 500 && events == 0; i++) {
			Thread.sleep(10);
			printWhatCame();
		}
		// Pay data can be set with -DpayData; the default is JSON with money, orderid and
		// productname.
		String payData = System.getProperty("payData", "{\"money\":\"6\",\"orderid\":\"o-1001\",\"productname\":\"60 gems\"}");
		System.out.println("pay " + payData);
		plugin.startPay(activity, new PayParams(payData));
		printWhatCame();
		plugin.onDestroy(activity);
		printWhatCame();
		server.stop(0);
	}

	private void printWhatCame() {
		// Idling runs what sendEvent and runOnUiThread posted to the main looper, which is what
		// invokes the callback and shows any toast.
		shadowOf(Looper.getMainLooper()).idle();
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast " + ShadowToast.getTextOfLatestToast());
		}
	}
}
