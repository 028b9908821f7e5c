/*
 * Carries a user's name, session token and email under the Gson keys "username", "sessionToken"
 * and "email", filled directly or copied from a ParseUser.
 */
package com.cymeria.mydolphin.model.userjson;

import com.google.gson.annotations.SerializedName;
import com.parse.ParseUser;

public class UserJSON {
	@SerializedName("username")
	private final String userName;

	@SerializedName("sessionToken")
	private final String sessionToken;

	@SerializedName("email")
	private final String email;

	public UserJSON(String name, String token, String email) {
		userName = name;
		sessionToken = token;
		this.email = email;
	}

	public UserJSON(ParseUser user) {
		userName = user.getUsername();
		sessionToken = user.getSessionToken();
		email = user.getEmail();
	}

}
