/*
 * Signup fields as a string map, with the language id stored as its decimal text.
 */
package com.elbevik.android.net;

import java.util.HashMap;

public final class SignupParams extends HashMap<String, String> {
	public SignupParams(String login, String password, String email, int languageId) {
		put("login", login);
		put("password", password);
		put("email", email);
		put("language_id", String.valueOf(languageId));
	}
}
