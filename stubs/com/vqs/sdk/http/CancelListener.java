// Stand-in for the VQS channel SDK (a sign-in and billing service that no registry serves).
package com.vqs.sdk.http;

public interface CancelListener {

	void CancelSuccess(String result);

	void CancelFailure(String errorID);
}
