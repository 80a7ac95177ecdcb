// Stand-in for the police feed host (polisen.se), which cannot be reached here: it serves an RSS
// 2.0 document for each path it holds and 404 for any other. It holds the items listed in
// stubs/feedhost.txt ("path;;guid;;title;;description;;minutes before now"), dated when
// loaded, and whatever a caller adds until the next reset.
package standin;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FeedHost implements StandInServer.Host {
    public static final FeedHost INSTANCE = new FeedHost();

    private final Map<String, List<String[]>> feeds = new ConcurrentHashMap<>();

    private FeedHost() {
        reset();
    }

    /** Holds just the items of stubs/feedhost.txt again, dated from now. */
    public void reset() {
        feeds.clear();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream("stubs/feedhost.txt"), StandardCharsets.UTF_8))) {
            long now = System.currentTimeMillis();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] cols = line.split(";;");
                if (cols.length == 5) {
                    add(cols[0], cols[1], cols[2], cols[3], new Date(now - Long.parseLong(cols[4]) * 60000));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("stubs/feedhost.txt", e);
        }
    }

    /** Adds an item to the feed at path (the path starts with "/"), creating the feed. */
    public void add(String path, String guid, String title, String description, Date published) {
        feeds.computeIfAbsent(path, p -> new ArrayList<>()).add(new String[]{guid, title, description,
                new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(published)});
    }

    @Override
    public StandInServer.Response handle(String method, String path, String query, String body) {
        List<String[]> items = feeds.get(path);
        // Any method but GET, HEAD included, gets 404, though HTTP expects a general-purpose
        // server to answer HEAD like GET without the body.
        if (!method.equals("GET") || items == null) {
            return new StandInServer.Response(404, "text/plain", "Not found");
        }
        // The channel gets a title and a link but no description, though RSS 2.0 requires all
        // three in a channel.
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss version=\"2.0\"><channel><title>")
                .append(TextUtils.htmlEncode(path)).append("</title><link>https://polisen.se").append(path).append("</link>");
        synchronized (items) {
            for (String[] item : items) {
                rss.append("<item><title>").append(TextUtils.htmlEncode(item[1]))
                        .append("</title><link>https://polisen.se/aktuellt/").append(item[0])
                        .append("/</link><description>").append(TextUtils.htmlEncode(item[2]))
                        .append("</description><pubDate>").append(item[3])
                        .append("</pubDate><guid isPermaLink=\"false\">").append(item[0]).append("</guid></item>");
            }
        }
        return new StandInServer.Response(200, "application/rss+xml", rss.append("</channel></rss>").toString());
    }
}
