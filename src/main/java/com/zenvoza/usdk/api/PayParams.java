package com.zenvoza.usdk.api;

/** A payment that the game asks for: the pay data that the USDK server made for the channel (JSON). */
public class PayParams {

	private final String serverPayData;

	public PayParams(String serverPayData) {
		this.serverPayData = serverPayData;
	}

	public String getServerPayData() {
		return serverPayData;
	}
}
