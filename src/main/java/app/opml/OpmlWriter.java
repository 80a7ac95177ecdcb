package app.opml;

import android.util.Xml;

import app.feed.model.FeedSource;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * Writes feeds as an OPML 1.0 document, one outline per feed with its title and url.
 */
public class OpmlWriter {

	public void write(List<FeedSource> feeds, Writer writer) throws IOException {
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", null);
		serializer.startTag(null, "opml").attribute(null, "version", "1.0");
		serializer.startTag(null, "head").startTag(null, "title").text("Feeds").endTag(null, "title").endTag(null, "head");
		serializer.startTag(null, "body");
		for (FeedSource feed : feeds) {
			serializer.startTag(null, "outline")
					.attribute(null, "text", feed.getTitle())
					.attribute(null, "title", feed.getTitle())
					.attribute(null, "type", "rss")
					.attribute(null, "xmlUrl", feed.getUrl())
					.endTag(null, "outline");
		}
		serializer.endTag(null, "body").endTag(null, "opml");
		serializer.endDocument();
	}
}
