/*
 * Adapts a third-party game SDK manager to the plugin base by turning its login, pay and cancel
 * callbacks into sendEvent calls. onApplicationCreate must run first because it fetches the
 * manager that every other method uses. The first login call initialises the manager and registers
 * the listeners, so pay depends on login having run. A successful login is verified through
 * tokenVerify on a background thread before the user is stored.
 */
package com.zenvoza.usdk.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.zenvoza.usdk.api.PayParams;
import com.zenvoza.usdk.api.UserInfo;
import com.zenvoza.usdk.bridge.AbsSDKPlugin;
import com.vqs.sdk.VqsManager;
import com.vqs.sdk.http.CancelListener;
import com.vqs.sdk.http.LoginListener;
import com.vqs.sdk.http.PayListener;

import org.json.JSONObject;

public class QishiSDKPlugin extends AbsSDKPlugin {

	public QishiSDKPlugin(Context context) {
		super(context);
	}

  /**
   * Makes init and listener registration happen only on the first login call; later calls only
   * call play.
   */
  private boolean mIsInited;
  private VqsManager mVqsManager;


	@Override
	public void onApplicationCreate(Application app) {
		mVqsManager = VqsManager.getInstance();
  }
	
	private LoginListener mLoginListener = new LoginListener() {
		@Override
		public void LoginSuccess(String result, final String sid, final String userName, final String unixTime, String sign) {
      // Verification runs on a new thread so the SDK callback thread is not blocked while
      // tokenVerify works.
      final String uid = createUSDKUserId(sid);
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            TokenVerifyResponse resp = tokenVerify(getCurrentActivity(), uid, null);
            // A null response and a thrown exception both send the login-failed event, with
            // different messages. Only a successful response stores the user before the success
            // event.
            if(resp != null) {
              if(resp.isSuccess()) {
                UserInfo uinfo = new UserInfo(sid, uid, userName, "", unixTime, resp.uSdkToken);
                setCurrentUser(uinfo);
                // login success
                sendEvent(17, toUserBundle(uinfo));
              } else {
                // login failed
                sendEvent(18, toMsgBundle(resp.getRespMsg()));
              }
            } else {
              sendEvent(18, toMsgBundle("登录失败."));
            }
          } catch (Exception e) {
            e.printStackTrace();
            sendEvent(18, toMsgBundle("登录异常"));
          }
        }
      }).start();
		}
		
		@Override
		public void LoginFailure(String errorID) {
			sendEvent(18, toMsgBundle(errorID));
		}
		@Override
		public void LoginCanle(String errorID) {}
	};
	
	private CancelListener mCancelListener = new CancelListener() {
		@Override
		public void CancelSuccess(String result) {
			// While this listener is registered, a successful cancel ends the whole app process.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		@Override
		public void CancelFailure(String errorID) {}
	};

	class PayListenerImpl implements PayListener {
		
		/**
		 * Because the listener is registered only once, this is the activity from the first login
		 * and is used for every later toast.
		 */
		private Activity mActivity;
		PayListenerImpl(Activity activity) {
			mActivity = activity;
		}
		@Override
		public void PaySuccess(String result) {
			// pay success
			sendEvent(20, toOutOrderIdBundle());
		}
		@Override
		public void PayFailure(final String errorID) {
			// pay failed
			sendEvent(21, toMsgBundle(errorID));
			// A toast must be shown on the UI thread, so it is posted there.
			runOnUiThread(new Runnable() {
			  @Override
			  public void run() {
			    Toast.makeText(mActivity, "errorID:" + errorID, Toast.LENGTH_SHORT).show();
			  }
			});
		}
		@Override
		public void PayCanle(String result) {
			//充值取消监听
			sendEvent(22, null);
		}
	}

	@Override
	public void login(Activity activity) {
    if(!mIsInited) {
      mVqsManager.init(activity);
      mVqsManager.setLoginListener(mLoginListener);
      mVqsManager.setPayListener(new PayListenerImpl(activity));
      mVqsManager.setCancelListener(mCancelListener);
      mIsInited = true;
    }
		mVqsManager.play();
	}

	@Override
	public void pay(final Activity activity, PayParams payInfo) {
		String payData = payInfo.getServerPayData();
		// Null or empty server pay data does nothing and sends no event.
		if(!TextUtils.isEmpty(payData)){
			try {
				JSONObject job = new JSONObject(payData);
				// A missing key becomes an empty string instead of raising an error.
				String money = job.optString("money", "");
				String orderid = job.optString("orderid", "");
				String productname = job.optString("productname","");
				mVqsManager.Pay(money, productname, orderid);
			} catch (Exception e) {
				e.printStackTrace();
				sendEvent(21, toMsgBundle("充值异常."));
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "充值异常.", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}
	@Override
	public void onDestroy(Activity activity) {
    // The cancel listener is detached before loginCancel is called.
    mVqsManager.setCancelListener(null);
		mVqsManager.loginCancel();
	}

}
