/*
 * Tests the plugin through the host's calls, with the VQS stub and a USDK server stub, and checks
 * the event codes and bundles that the host callback collects. Each test gets a fresh plugin and
 * activity from startAsTheHostDoes, and any server a test started is stopped after it. VqsManager
 * is a single shared instance, so an answer set with setNextAnswer is used up by the next call
 * that asks for it.
 */
package com.zenvoza.usdk.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.sun.net.httpserver.HttpServer;
import com.vqs.sdk.VqsManager;
import com.zenvoza.usdk.api.PayParams;
import com.zenvoza.usdk.server.UsdkServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QishiSDKPluginTest {

	/**
	 * Valid server pay data; its orderid o-42 is what the paid event must carry as outOrderId.
	 */
	private static final String PAY_DATA = "{\"money\":\"6\",\"orderid\":\"o-42\",\"productname\":\"gems\"}";

	/**
	 * codes and bundles are filled together, so index i in both lists is the same event.
	 */
	private final List<Integer> codes = new ArrayList<>();
	private final List<Bundle> bundles = new ArrayList<>();
	private QishiSDKPlugin plugin;
	private Activity activity;
	private HttpServer server;

	@Before
	public void startAsTheHostDoes() {
		Application app = RuntimeEnvironment.getApplication();
		plugin = new QishiSDKPlugin(app);
		plugin.onApplicationCreate(app);
		plugin.setEventCallback(msg -> {
			codes.add(msg.what);
			bundles.add((Bundle) msg.obj);
			return true;
		});
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Idles the main looper, then polls up to 500 times 10 ms apart until count events have come,
	 * and asserts the exact count. With count 0 it idles only once and checks that nothing came.
	 */
	private void awaitEvents(int count) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 500 && codes.size() < count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, codes.size());
	}

	/** The USDK server's verify path answers with this status and body. */
	private void serverReplies(int status, String reply) throws IOException {
		server = UsdkServerStub.start();
		// removeContext throws when no context has that path, so this relies on the configured
		// server URL having the path /verify.
		server.removeContext("/verify");
		server.createContext("/verify", exchange -> {
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	/**
	 * Expects exactly one event with code 18, returns its msg and clears both lists so the next
	 * login counts from zero.
	 */
	private String loginAndTakeMsg() throws InterruptedException {
		plugin.login(activity);
		awaitEvents(1);
		assertEquals(18, (int) codes.get(0));
		String msg = bundles.get(0).getString("msg");
		codes.clear();
		bundles.clear();
		return msg;
	}

	/**
	 * Logs in against the default stub and then drops that event, so later indexes start at zero.
	 */
	private void loggedIn() throws Exception {
		server = UsdkServerStub.start();
		plugin.login(activity);
		awaitEvents(1);
		codes.clear();
		bundles.clear();
	}

	@Test
	public void startAndLogin_serverVerifiesUser_gives17AndSetsUser() throws Exception {
		server = UsdkServerStub.start();
		plugin.login(activity);
		awaitEvents(1);
		assertEquals(17, (int) codes.get(0));
		Bundle user = bundles.get(0);
		// The uid must be usdk_ plus the sid, as createUSDKUserId builds it.
		assertEquals("usdk_" + user.getString("sid"), user.getString("uid"));
		assertFalse(user.getString("uSdkToken").isEmpty());
		assertEquals(user.getString("uSdkToken"), plugin.getCurrentUser().getUSdkToken());
	}

	@Test
	public void login_failures_give18WithTheirMessage() throws Exception {
		// No server is running yet, so the verify request can't connect and the plugin reports its
		// own message.
		assertEquals("登录异常", loginAndTakeMsg());
		serverReplies(200, "{\"success\":false,\"respMsg\":\"token expired\"}");
		// A 200 reply with success false passes the server's respMsg through as the message.
		assertEquals("token expired", loginAndTakeMsg());
		server.stop(0);
		// The last server is stopped first so the new one can bind the same address; a non-200
		// status makes tokenVerify return null.
		serverReplies(502, "bad gateway");
		assertEquals("登录失败.", loginAndTakeMsg());
		server.stop(0);
		// A 200 body that is not JSON also makes tokenVerify return null and gives the same
		// message as a bad status.
		serverReplies(200, "<html>busy</html>");
		assertEquals("登录失败.", loginAndTakeMsg());
		assertNull(plugin.getCurrentUser());

		// The stub's one-shot LOGIN_FAILURE answer; its errorID comes through as msg.
		VqsManager.getInstance().setNextAnswer(VqsManager.Answer.LOGIN_FAILURE);
		assertEquals("LOGIN_FAILED", loginAndTakeMsg());
		VqsManager.getInstance().setNextAnswer(VqsManager.Answer.LOGIN_CANCEL);
		plugin.login(activity);
		// A cancelled login must send no event at all.
		awaitEvents(0);
	}

	@Test
	public void login_registersListenersOnFirstCallOnly() throws Exception {
		loggedIn();
		Activity second = Robolectric.buildActivity(Activity.class).setup().get();
		// Logs in again from a second activity and pays from it. The unpaid toast must still carry
		// the first activity as its context, which the test takes to mean that listeners are
		// registered only at the first login.
		plugin.login(second);
		awaitEvents(1);
		assertEquals(17, (int) codes.get(0));
		plugin.startPay(second, new PayParams(PAY_DATA));
		awaitEvents(2);
		assertSame(activity, ReflectionHelpers.getField(ShadowToast.getLatestToast(), "mContext"));
	}

	@Test
	public void pay_paid_gives20WithOutOrderId() throws Exception {
		loggedIn();
		VqsManager.getInstance().setNextAnswer(VqsManager.Answer.PAY_SUCCESS);
		// With PAY_SUCCESS set, the event must carry the orderid parsed from the pay data.
		plugin.startPay(activity, new PayParams(PAY_DATA));
		awaitEvents(1);
		assertEquals(20, (int) codes.get(0));
		assertEquals("o-42", bundles.get(0).getString("outOrderId"));
	}

	@Test
	public void pay_otherOutcomes() throws Exception {
		loggedIn();
		// With no answer set the stub reports NOT_PAID, which gives code 21, the errorID as msg
		// and a toast with the prefix errorID:.
		plugin.startPay(activity, new PayParams(PAY_DATA));
		awaitEvents(1);
		assertEquals(21, (int) codes.get(0));
		assertEquals("NOT_PAID", bundles.get(0).getString("msg"));
		assertEquals("errorID:NOT_PAID", ShadowToast.getTextOfLatestToast());

		VqsManager.getInstance().setNextAnswer(VqsManager.Answer.PAY_CANCEL);
		plugin.startPay(activity, new PayParams(PAY_DATA));
		awaitEvents(2);
		assertEquals(22, (int) codes.get(1));
		// A cancelled pay gives code 22 with no bundle at all.
		assertNull(bundles.get(1));

		// Pay data that is not JSON gives code 21 with the plugin's own message and a second
		// toast.
		plugin.startPay(activity, new PayParams("{\"money\":"));
		awaitEvents(3);
		assertEquals(21, (int) codes.get(2));
		assertEquals("充值异常.", bundles.get(2).getString("msg"));
		assertEquals("充值异常.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, ShadowToast.shownToastCount());

		// Empty pay data must give neither an event nor a toast, so the counts stay at 3 and 2.
		plugin.startPay(activity, new PayParams(""));
		awaitEvents(3);
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void exit_logsOutAndKeepsProcessAlive() throws Exception {
		loggedIn();
		plugin.onDestroy(activity);
		// Leaving through onDestroy must not kill the process.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void sdkLogout_endsProcess() throws Exception {
		loggedIn();
		// A logout from the SDK side, through the cancel listener, must kill the process.
		VqsManager.getInstance().loginCancel();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
