/*
 * Holds one parsed feed entry: its text, link, dates, source identity, chosen image, and its read,
 * starred and state flags. FeedParser fills it through the setters while reading an item, and
 * copies in the source id, title and state when it accepts the item. getLink is the only accessor
 * that changes what it returns.
 */
package app.feed.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FeedItem implements Serializable {
	private boolean starred;
	private String title;
	private String link;
	private String description;
	private String content;
	private long id;
	/**
	 * Filled by the first date format that parses. Accepted items without a date, or with a future
	 * one, get the parse start time instead.
	 */
	private Date published;
	private Date updated;
	private long sourceId;
	private String sourceTitle;
	private boolean read;
	private String imageUrl;
	private String state;
	/**
	 * Set from a guid or id tag. When both are absent the parser falls back to the link, and an
	 * item left with neither is not kept.
	 */
	private String guid;
	SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss Z", Locale.ENGLISH);

	public void setState(String state) {
		this.state = state;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public long getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public long getSourceId() {
		return sourceId;
	}

	public String getSourceTitle() {
		return sourceTitle;
	}

	public String getGuid() {
		return guid;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getLink() {
		if(link != null && !link.startsWith("http")){
			return "https://polisen.se/" + link;
		}
		return link;
	}

	public Date getPublished() {
		return published;
	}

	public Date getUpdated() {
		return updated;
	}

	public String getState() {
		return state;
	}

	public String getTitle() {
		return title;
	}

	public boolean isRead() {
		return read;
	}

	public boolean isStarred() {
		return starred;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setSourceId(long sourceId) {
		this.sourceId = sourceId;
	}

	public void setSourceTitle(String sourceTitle) {
		this.sourceTitle = sourceTitle;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setPublished(Date published) {
		this.published = published;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	public void setStarred(boolean starred) {
		this.starred = starred;
	}

}
