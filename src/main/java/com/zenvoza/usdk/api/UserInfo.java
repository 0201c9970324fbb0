/*
 * Holds the fields of a user that a channel login verified: the session id, the uid, name,
 * extension, login time and the USDK token. They are fixed at construction, and each is read back
 * by its getter.
 */
package com.zenvoza.usdk.api;

/** The user that a channel login verified with the USDK server. */
public class UserInfo {

	private final String sid;
	private final String uid;
	private final String userName;
	private final String extension;
	private final String unixTime;
	private final String uSdkToken;

	/**
	 * Stores the values as given and checks none of them, so any field may be null.
	 */
	public UserInfo(String sid, String uid, String userName, String extension, String unixTime, String uSdkToken) {
		this.sid = sid;
		this.uid = uid;
		this.userName = userName;
		this.extension = extension;
		this.unixTime = unixTime;
		this.uSdkToken = uSdkToken;
	}

	public String getSid() {
		return sid;
	}

	public String getUid() {
		return uid;
	}

	public String getUserName() {
		return userName;
	}

	public String getExtension() {
		return extension;
	}

	public String getUnixTime() {
		return unixTime;
	}

	public String getUSdkToken() {
		return uSdkToken;
	}
}
