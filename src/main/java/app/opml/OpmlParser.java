package app.opml;

import android.util.Xml;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the outlines of an OPML document. Every outline with an xmlUrl is one subscription; an
 * outline without one is a category for the outlines inside it.
 */
public class OpmlParser {

	public List<Subscription> parse(Reader reader) throws IOException, XmlPullParserException {
		List<Subscription> subscriptions = new ArrayList<>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(reader);
		String category = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG || !parser.getName().equalsIgnoreCase("outline")) {
				continue;
			}
			String name = parser.getAttributeValue(null, "title");
			if (name == null) {
				name = parser.getAttributeValue(null, "text");
			}
			String url = parser.getAttributeValue(null, "xmlUrl");
			if (url == null) {
				category = name;
				continue;
			}
			Subscription subscription = new Subscription();
			subscription.setName(name == null ? url : name);
			subscription.setUrl(url);
			subscription.setSiteUrl(parser.getAttributeValue(null, "htmlUrl"));
			subscription.setCategory(category);
			subscriptions.add(subscription);
		}
		return subscriptions;
	}
}
