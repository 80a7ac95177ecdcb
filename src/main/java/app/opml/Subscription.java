/*
 * Carries one feed entry read from an OPML file. The import reads only name and url; category and
 * site URL are stored but have no getters.
 */
package app.opml;

public class Subscription {
	private String name;
	private String category;
	private String url;
	private String siteUrl;

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
