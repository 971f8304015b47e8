package twitter4j;

/** Stand-in for twitter4j's User: the signed-in Twitter account. */
public class User {

	private final long id;
	private final String name;

	User(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
