package twitter4j;

import com.dorrevia.stubs.StubAccounts;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for Twitter sign-in (twitter4j's client; Twitter can't be reached here): signing in
 * gives the "twitter" account given to StubAccounts, and throws when none is given. Twitter
 * gives no email.
 */
public class Twitter {

	private JSONObject account;
	private String accessToken;

	/** The sign-in, with the account's consent: the access token. */
	public String getOAuthAccessToken() throws TwitterException {
		account = StubAccounts.get("twitter");
		if (account == null) {
			throw new TwitterException("Twitter sign-in was refused");
		}
		accessToken = "tt-" + UUID.randomUUID();
		return accessToken;
	}

	public User verifyCredentials() throws TwitterException {
		if (accessToken == null) {
			throw new TwitterException("not signed in");
		}
		return new User(Long.parseLong(account.optString("id")), account.optString("name"));
	}
}
