package app.feed2;

/**
 * One feed found by a search. The id is the feed's address, so it also serves as its url, and two
 * results with the same id are the same feed.
 */
public class Feed {
	private final String title;
	private final String id;
	private final String description;

	public Feed(String title, String id, String description) {
		this.title = title;
		this.id = id;
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getName() {
		return title;
	}

	public String getUrl() {
		return id;
	}

	public String getSubtitle() {
		return description;
	}

	public String getDetails() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Feed && id != null && id.equals(((Feed) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
