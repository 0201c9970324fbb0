// Stand-in for the VQS channel SDK (a sign-in and billing service that no registry serves).
package com.vqs.sdk.http;

public interface LoginListener {

	void LoginSuccess(String result, String sid, String userName, String unixTime, String sign);

	void LoginFailure(String errorID);

	void LoginCanle(String errorID);
}
