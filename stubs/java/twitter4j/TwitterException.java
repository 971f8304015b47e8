package twitter4j;

/** Stand-in for twitter4j's TwitterException: a refused Twitter call. */
public class TwitterException extends Exception {
	public TwitterException(String message) {
		super(message);
	}
}
