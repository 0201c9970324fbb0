// Stand-in for the VQS channel SDK (a sign-in and billing service that no registry serves).
package com.vqs.sdk.http;

public interface PayListener {

	void PaySuccess(String result);

	void PayFailure(String errorID);

	void PayCanle(String result);
}
