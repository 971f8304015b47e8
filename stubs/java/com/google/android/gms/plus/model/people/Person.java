/*
 * Unlike Play services, where Person is an interface, this is a class built from the account JSON.
 */
package com.google.android.gms.plus.model.people;

import org.json.JSONObject;

/** Stand-in for the Google+ Person: the signed-in account's profile. */
public class Person {

	public static class Name {
		private final String given, family;

		Name(String given, String family) {
			this.given = given;
			this.family = family;
		}

		public String getGivenName() {
			return given;
		}

		public String getFamilyName() {
			return family;
		}
	}

	public static class Image {
		private final String url;

		Image(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}
	}

	private final JSONObject account;

	public Person(JSONObject account) {
		this.account = account;
	}

	public String getId() {
		return account.optString("id");
	}

	public String getDisplayName() {
		return account.optString("name");
	}

	public Name getName() {
		return new Name(account.optString("first_name"), account.optString("last_name"));
	}

	public Image getImage() {
		return new Image(account.optString("avatar"));
	}
}
