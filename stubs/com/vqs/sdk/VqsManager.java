// Stand-in for the VQS channel SDK (a sign-in and billing service that no registry serves). It shows
// no screen: play() signs in at once with a fresh session, Pay answers unpaid unless a test's own
// call to setNextAnswer says otherwise, and loginCancel logs out.
package com.vqs.sdk;

import android.app.Activity;

import com.vqs.sdk.http.CancelListener;
import com.vqs.sdk.http.LoginListener;
import com.vqs.sdk.http.PayListener;

import java.util.UUID;

public class VqsManager {

	/** The answers that only a test may ask for; each one is given once. */
	public enum Answer { LOGIN_FAILURE, LOGIN_CANCEL, PAY_SUCCESS, PAY_CANCEL }

	private static final VqsManager INSTANCE = new VqsManager();

	private LoginListener mLoginListener;
	private PayListener mPayListener;
	private CancelListener mCancelListener;
	private Answer mNextAnswer;

	public static VqsManager getInstance() {
		return INSTANCE;
	}

	public void init(Activity activity) {}

	public void setLoginListener(LoginListener listener) {
		mLoginListener = listener;
	}

	public void setPayListener(PayListener listener) {
		mPayListener = listener;
	}

	public void setCancelListener(CancelListener listener) {
		mCancelListener = listener;
	}

	public void setNextAnswer(Answer answer) {
		mNextAnswer = answer;
	}

	public void play() {
		Answer answer = takeAnswer(Answer.LOGIN_FAILURE, Answer.LOGIN_CANCEL);
		if (answer == Answer.LOGIN_FAILURE) {
			mLoginListener.LoginFailure("LOGIN_FAILED");
		} else if (answer == Answer.LOGIN_CANCEL) {
			mLoginListener.LoginCanle("LOGIN_CANCELLED");
		} else {
			String sid = UUID.randomUUID().toString();
			String userName = "vqs_" + sid.substring(0, 8);
			String unixTime = String.valueOf(System.currentTimeMillis() / 1000);
			String sign = Integer.toHexString((sid + userName + unixTime).hashCode());
			mLoginListener.LoginSuccess("success", sid, userName, unixTime, sign);
		}
	}

	public void Pay(String money, String productname, String orderid) {
		Answer answer = takeAnswer(Answer.PAY_SUCCESS, Answer.PAY_CANCEL);
		if (answer == Answer.PAY_SUCCESS) {
			mPayListener.PaySuccess(orderid);
		} else if (answer == Answer.PAY_CANCEL) {
			mPayListener.PayCanle(orderid);
		} else {
			mPayListener.PayFailure("NOT_PAID");
		}
	}

	public void loginCancel() {
		if (mCancelListener != null) {
			mCancelListener.CancelSuccess("success");
		}
	}

	private Answer takeAnswer(Answer first, Answer second) {
		Answer answer = mNextAnswer;
		if (answer != first && answer != second) {
			return null;
		}
		mNextAnswer = null;
		return answer;
	}
}
