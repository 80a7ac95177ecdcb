/*
 * Describes one subscribed feed: its id, address, title and time of last update. FeedParser
 * fetches from url, stamps id and title onto accepted items, and compares item dates against
 * lastUpdated.
 */
package app.feed.model;

import java.io.Serializable;
import java.util.Date;

public class FeedSource implements Serializable {
	private long id;
	private String url;
	private String title;
	private Date lastUpdated;

	public long getId() {
		return id;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
