package com.jallevan.app.utils;

/**
 * Names of the user preferences file and of its keys.
 */
public class SPFields {
	public static final String SP_NAME_config = "config";
	// Sent as access_token.
	public static final String ACCESS_TOKEN = "id";
	// First part of the request signature.
	public static final String SECRET = "secret";
	// Boolean: there are unread messages (the red dot on the Me tab).
	public static final String UNREAD = "unread";
}
