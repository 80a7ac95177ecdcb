/*
 * Downloads one feed and turns its RSS, RDF or Atom entries into FeedItem objects. fetchAndParse
 * opens the source URL through openStream, which follows redirects, and parseFeed walks the XML
 * with a pull parser, filling currentItem and per-item image candidates as tags arrive. At each
 * item or entry close it settles a link, guid, date and image, keeps the item only if it is new
 * relative to the source's last update, and starts a fresh one. Kept items collect in the list
 * that getItems returns.
 */
package app.feed.parse;

import app.feed.model.FeedItem;
import app.feed.model.FeedSource;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FeedParser {
	/**
	 * RFC 822 style with a leading weekday, e.g. "Tue, 10 Jun 2003 04:00:00 GMT". It is tried
	 * second, after dateFormat, which has no weekday.
	 */
	private static final SimpleDateFormat rfcDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
	private static final SimpleDateFormat longDateFormat = new SimpleDateFormat("MMMM, dd yyyy HH:mm:ss z", Locale.ENGLISH);
	/**
	 * ISO 8601 variants, tried in array order: general zone, numeric offset, a literal Z, and
	 * milliseconds with offset.
	 */
	private static final SimpleDateFormat[] isoDateFormats = new SimpleDateFormat[]{
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.ENGLISH),
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH),
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH),
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH)};
	/**
	 * Last resort, e.g. "Jun 3 2003, 4:00"; failing this too is the only date failure that gets
	 * logged.
	 */
	private static final SimpleDateFormat shortDateFormat = new SimpleDateFormat("MMM d yyyy, H:mm", Locale.ENGLISH);
	/**
	 * Tried first. It has no weekday, so "10 Jun 2003 04:00:00 +0200" parses here, while text
	 * starting with "Tue," falls through to the other formats.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy kk:mm:ss Z", Locale.ENGLISH);
	private String state;
	private FeedSource source;
	/**
	 * The entry being built. It is replaced by a fresh instance at every item or entry close,
	 * whether or not it was kept.
	 */
	private FeedItem currentItem = new FeedItem();
	/**
	 * Per-item image candidates. resetFields clears them at each item boundary, and the close
	 * handler picks one of them by priority.
	 */
	private String imageUrl;
	private String thumbnailUrl;
	private String enclosureUrl;
	private String teaserImage;
	private String headerImage;
    private String mediaUrl;
	private List<FeedItem> items = new ArrayList<>();
	/**
	 * True between an item or entry start tag and its close. Link, img, enclosure, title,
	 * description and date tags count only while it is set.
	 */
	private boolean inItem = false;
	/**
	 * link holds an Atom link with rel="alternate", relatedLink one with any other rel. Either one
	 * overrides the text link when the item closes.
	 */
	private String link;
	private String relatedLink;
	/**
	 * Widest width seen so far for media:thumbnail and media:content in the current item; both
	 * start at -1.
	 */
	private int thumbnailWidth;
	private int mediaWidth;

	public FeedParser(FeedSource source, String state) {
		this.source = source;
		this.state = state;
	}

	/**
	 * Reads the width attribute as an int. A missing or non-numeric value such as "100px" gives 0,
	 * which still beats the starting -1, so an unsized first candidate is kept.
	 */
	private int parseWidth(XmlPullParser parser) {
		String width = parser.getAttributeValue(null, "width");
		if (width == null) {
			return 0;
		} else {
			try {
				return Integer.valueOf(width);
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}

	/**
	 * Opens the URL and follows 301, 302 and 303 responses by requesting the Location header, for
	 * a bounded number of hops. It then returns the body stream of the last connection.
	 */
	private InputStream openStream(URL url) throws IOException, KeyManagementException,
			NoSuchAlgorithmException {

		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		for(int i = 0; i < 4; i++) {
			// Timeouts and User-Agent are set on each new connection before getResponseCode, which
			// is the call that actually connects. 180000 ms is three minutes.
			conn.setReadTimeout(180000);
			conn.setConnectTimeout(180000);
			conn.setRequestProperty("User-Agent", "Mozilla");

			int status = conn.getResponseCode();

			// Leaves the loop on 200 and on any status other than the three redirect codes. An
			// error status such as 404 then surfaces as an IOException from getInputStream.
			if(status == HttpURLConnection.HTTP_OK ||
					(status != HttpURLConnection.HTTP_MOVED_TEMP &&
							status != HttpURLConnection.HTTP_MOVED_PERM &&
							status != HttpURLConnection.HTTP_SEE_OTHER)){
				break;
			}

			// Follow the redirect to the new location, resolved against the current url
			url = new URL(url, conn.getHeaderField("Location"));
			conn = (HttpsURLConnection) url.openConnection();

		}

		return conn.getInputStream();
	}

	/**
	 * Runs at the start and at the start and end of every item, so image candidates never carry
	 * over from the channel or from one item to the next. Widths return to -1 so the first
	 * candidate wins until a wider one appears.
	 */
	private void resetFields() {
		headerImage = null;
		teaserImage = null;
		thumbnailUrl = null;
		mediaUrl = null;
		imageUrl = null;
		enclosureUrl = null;
		thumbnailWidth = -1;
		mediaWidth = -1;
	}

	/**
	 * Runs one pull-parser pass over the stream. When overrideExistingUpdateDate is true, dated
	 * items are kept even if they are older than the source's lastUpdated.
	 */
	private void parseFeed(InputStream inputStream, boolean overrideExistingUpdateDate) throws IOException, XmlPullParserException
	{
		// Captured once per parse. Any kept item with no date, or with a date later than this, is
		// stamped with it.
		Date defaultPublished = new Date();
		XmlPullParser parser = Xml.newPullParser();
		// A null encoding lets the parser detect the encoding from the XML declaration or the
		// stream.
		parser.setInput(inputStream, null);
		int eventType = parser.getEventType();
		boolean done = false;
		resetFields();

		// Set to "RDF" once an rdf:RDF root is seen. It decides which closing tag ends the parse
		// and whether a date tag counts as the publish date.
		String rootTag = "";
		// done lets the loop stop at the root's close without reading anything after it.
		while (eventType != XmlPullParser.END_DOCUMENT && !done) {
			switch (eventType) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					String prefix = parser.getPrefix();

					if(tag.equalsIgnoreCase("RDF") && prefix != null && prefix.equalsIgnoreCase("RDF")){
						rootTag = "RDF";

					}

					// Opening an item or entry clears the image candidates collected before it,
					// including any from the channel header.
					if (tag.equalsIgnoreCase("item")||
							tag.equalsIgnoreCase("entry")) {
						inItem = true;
						resetFields();
					} else if (tag.equalsIgnoreCase("link") && inItem) {
						// Atom links carry rel and href. A link with no rel attribute sets neither
						// field, so only its text is used.
						if (parser.getAttributeCount() > 0 && parser.getAttributeValue(null, "rel") != null) {
							if (parser.getAttributeValue(null, "rel").equalsIgnoreCase("alternate")) {
								link = parser.getAttributeValue(null, "href");
							} else {
								relatedLink = parser.getAttributeValue(null, "href");
							}
						}
						// nextText reads the element's text and leaves the parser on the element's
						// end tag, so that END_TAG never reaches the switch. The text set here is
						// replaced at the close whenever link or relatedLink is set.
						String lin = parser.nextText();
						currentItem.setLink(lin);
					} else if (prefix != null && prefix.equalsIgnoreCase("media") && tag.equalsIgnoreCase("thumbnail")) {
						String tmp = parser.getAttributeValue(null, "url");
						if (isImageUrl(tmp)) {
                            int width = parseWidth(parser);
                            // Only URLs passing isImageUrl count, and a wider one replaces the
                            // earlier. Widths 0, 150, then 75 leave the 150 thumbnail.
                            if (width > thumbnailWidth) {
                                thumbnailUrl = tmp;
                                thumbnailWidth = width;
                            }
                        }
					} else if (tag.equalsIgnoreCase("headerImage")) {
						headerImage = parser.nextText();
					} else if (tag.equalsIgnoreCase("teaserImage")) {
						teaserImage = parser.nextText();
					} else if (prefix != null && prefix.equalsIgnoreCase("media") && tag.equalsIgnoreCase("content")) {
						final String tmp = parser.getAttributeValue(null, "url");
						if(isImageUrl(tmp)) {
							int width = parseWidth(parser);
							if (width > mediaWidth) {
								mediaUrl = tmp;
								mediaWidth = width;
							}
						}
					} else if (tag.equalsIgnoreCase("img") && inItem) {
						// Only the first img element inside the item is kept.
						if (imageUrl == null) {
							imageUrl = parser.getAttributeValue(null, "src");
						}
					} else if (tag.equalsIgnoreCase("enclosure") && inItem) {
						// Only the first enclosure whose type is image/jpeg, compared
						// case-insensitively, is kept; other types are ignored.
						if (enclosureUrl == null)
							if ("image/jpeg".equalsIgnoreCase(parser.getAttributeValue(null, "type"))) {
								enclosureUrl = parser.getAttributeValue(null, "url");
							}
					} else if (inItem && prefix == null && tag.equalsIgnoreCase("title")) {
						// Only unprefixed title, description and summary tags count, so prefixed
						// tags such as media:title don't overwrite the item's text.
						String title = parser.nextText();
						currentItem.setTitle(title);
					} else if ((tag.equalsIgnoreCase("description") || tag.equalsIgnoreCase("summary")) && inItem && prefix == null) {
						String desc = parser.nextText();
						currentItem.setDescription(desc);
					} else if (prefix != null && prefix.equalsIgnoreCase("content") && tag.equalsIgnoreCase("encoded") || prefix == null && tag.equalsIgnoreCase("content")) {
						// Both content:encoded and an unprefixed content tag fill the content.
						// Unlike title, this branch has no inItem check.
						String text = parser.nextText();
						currentItem.setContent(text);
					} else if ((tag.equalsIgnoreCase("pubDate") || tag.equalsIgnoreCase("published")||
							tag.equalsIgnoreCase("publishedDate") || rootTag.equals("RDF") && tag.equalsIgnoreCase("date")) && inItem) {
						// A plain date tag counts only in RDF feeds. The trimmed text is tried
						// against each format in turn until one parses. If none parses, published
						// stays unset, which later decides whether the item is dropped or stamped
						// with the parse time.
						String text = parser.nextText().trim();
						boolean success = true;
						try {
							// For example, "10 Jun 2003 04:00:00 +0200" parses here, while "Tue,
							// 10 Jun 2003 04:00:00 GMT" fails on the weekday and is caught by
							// rfcDateFormat next.
							currentItem.setPublished(dateFormat.parse(text));
						} catch (ParseException dateFormatException) {
							success = false;
						}

						if (!success) {
							try {
								currentItem.setPublished(rfcDateFormat.parse(text));
								success = true;
							} catch (ParseException longDateFormatException) {
								success = false;
							}
						}
                        // Try a couple of ISO 8601 variants
                        if (!success) {
                            try {
                                // Each ISO pattern gets its own try, so a failure moves on to the
                                // next pattern in the array.
                                currentItem.setPublished(isoDateFormats[0].parse(text.trim()));
                                success = true;
                            } catch (ParseException longDateFormatException) {
                                success = false;
                            }
                        }
                        if (!success) {
                            try {
                                currentItem.setPublished(isoDateFormats[1].parse(text.trim()));
                                success = true;
                            } catch (ParseException longDateFormatException) {
                                success = false;
                            }
                        }
                        if (!success) {
                            try {
                                currentItem.setPublished(isoDateFormats[2].parse(text.trim()));
                                success = true;
                            } catch (ParseException longDateFormatException) {
                                success = false;
                            }
                        }
                        if (!success) {
                            try {
                                currentItem.setPublished(isoDateFormats[3].parse(text.trim()));
                                success = true;
                            } catch (ParseException longDateFormatException) {
                                success = false;
                            }
                        }
                        if (!success) {
                            // Try long form
                            try {
                                // Matches text such as "June, 10 2003 04:00:00 GMT".
                                currentItem.setPublished(longDateFormat.parse(text));
                                success = true;
                            } catch (ParseException p) {}
						}
                        if (!success) {
                            // Try short form
                            try {
                                currentItem.setPublished(
                                        shortDateFormat.parse(text));
                                success = true;
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
					} else if (tag.equalsIgnoreCase("guid") || tag.equalsIgnoreCase("id")) {
						// Also matches an Atom id. The text becomes the guid, which the close
						// handler requires before keeping the item.
						String guid = parser.nextText();
						currentItem.setGuid(guid);
					}
					break;
				case XmlPullParser.END_TAG:
					String endTag = parser.getName();
					if (endTag.equalsIgnoreCase("item") || endTag.equalsIgnoreCase("entry")) {
						// An alternate link wins over another rel, and either one replaces the
						// text link set while reading.
						if(this.link!= null){
							currentItem.setLink(link);
						}else{
							if(this.relatedLink != null){
								currentItem.setLink(this.relatedLink);
							}
						}

						// Cleared so one item's Atom links can't carry into the next item.
						link = null;
						relatedLink = null;
						// Without a guid or id, the link stands in as the guid. An item with
						// neither is dropped by the check below.
						if(currentItem.getGuid() == null){
							currentItem.setGuid(currentItem.getLink());
						}
                        // Keeps an item that has a guid when the source has no lastUpdated, or
                        // when the item has a date and either the override is set or the date is
                        // after lastUpdated. Example: with lastUpdated at 10:00, an item dated
                        // 09:00 is dropped unless overrideExistingUpdateDate is true. An undated
                        // item is dropped whenever lastUpdated is set.
                        if (currentItem.getGuid() != null &&
                                (source.getLastUpdated() == null ||
                                        (source.getLastUpdated() != null &&
										currentItem.getPublished() != null &&
												(overrideExistingUpdateDate || currentItem.getPublished().after(source.getLastUpdated())))))
                        {
							currentItem.setSourceId(source.getId());
							currentItem.setSourceTitle(source.getTitle());
							currentItem.setState(state);
							currentItem.setRead(false);
							// Missing or future dates become the parse start time, so an item
							// dated tomorrow is stored as now.
							if(currentItem.getPublished() == null || currentItem.getPublished().after(defaultPublished)) {
								currentItem.setPublished(defaultPublished);
							}

							// The HTML to scrape falls back to the description when content is
							// null or empty. It is scraped only when none of the six collected
							// candidates is set; those are tried in the order media:content,
							// media:thumbnail, img, JPEG enclosure, teaserImage, headerImage.
							String content = currentItem.getContent();
							if(content == null || content.isEmpty()) {
								content = currentItem.getDescription();
							}

                            // Check possible media sources, from best to worst

                            if (mediaUrl != null) {
                                currentItem.setImageUrl(mediaUrl);
                            }

							else if (thumbnailUrl != null) {
								currentItem.setImageUrl(thumbnailUrl);
							}

							else if (imageUrl != null) {
								currentItem.setImageUrl(imageUrl);
							}

							else if (enclosureUrl != null) {
								currentItem.setImageUrl(enclosureUrl);
							}

							else if (teaserImage != null) {
								currentItem.setImageUrl(teaserImage);
							}

							else if (headerImage != null) {
								currentItem.setImageUrl(headerImage);
							}
							// Attempt to fetch (possible) thumbnail image
							else if (content != null && !content.isEmpty()) {

								// jsoup parses the HTML fragment, and the images are checked in
								// document order; the first one that passes becomes the item
								// image.
								org.jsoup.nodes.Document doc = Jsoup.parse(content);
								org.jsoup.select.Elements images = doc.select("img");
								for (Element e : images) {
									String url = e.attr("src");
									String widthAttr = e.attr("width");
									if (widthAttr != null) {
										// Skips images whose width is exactly "1" and URLs
										// containing either of two host names. jsoup's attr
										// returns an empty string for a missing attribute, so
										// images with no width still qualify.
										if (!widthAttr.equalsIgnoreCase("1") && !url.toLowerCase().contains("feedsportal.com") && !url.toLowerCase().contains("feeds.feedburner.com")) {
											currentItem.setImageUrl(url);
											break;
										}
									}
								}
							}
							// The kept item is stored and a fresh instance is started, so later
							// tags can't change the stored one.
							items.add(currentItem);
							currentItem = new FeedItem();
						}
						else {
							// Create a new item ready for next entry
							currentItem = new FeedItem();
						}

						inItem = false;
						// Clears the image candidates so they don't leak into the next item or the
						// rest of the channel.
						resetFields();

					} else if (endTag.equalsIgnoreCase("rdf") && rootTag.equals("RDF") ||
							endTag.equalsIgnoreCase("channel") && rootTag.equals("") || endTag.equalsIgnoreCase("feed") && rootTag.equals(""))
					{
						// In RDF the parse ends at the rdf:RDF close, because items there follow
						// the channel element. Otherwise it ends at channel (RSS) or feed (Atom).
						done = true;
					}
					break;
				default:
					break;
			}
			// After a nextText read, this moves to the event that follows the element's end tag.
			eventType = parser.next();
		}
	}

	/**
	 * Case-sensitive substring test, so "a.jpg?w=100" passes while "A.JPG" and null fail.
	 */
	private boolean isImageUrl(String tmp) {
		if (tmp == null)
			return false;
		return tmp.contains(".jpg") || tmp.contains(".jpeg") || tmp.contains(".png") || tmp.contains(".gif");
	}

	/**
	 * Returns the parser's own list, not a copy.
	 */
	public List<FeedItem> getItems() {
		return items;
	}

	/**
	 * The try-with-resources closes the network stream even when parsing throws. Exceptions from
	 * opening, redirects and parsing all propagate to the caller.
	 */
	public void fetchAndParse(boolean overrideExistingUpdateDate) throws IOException, KeyManagementException, NoSuchAlgorithmException, XmlPullParserException {
		try (InputStream inputStream = openStream(new URL(source.getUrl()))) {
			parseFeed(inputStream, overrideExistingUpdateDate);
		}
	}

}
