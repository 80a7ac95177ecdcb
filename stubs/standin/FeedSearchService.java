// Stand-in for the feed search service (cloud.feedly.com), which cannot be reached here. It
// searches the feeds listed in stubs/feedsearch.txt ("url;;title;;description") for every word of
// the query, in title or description, and answers GET /v3/search/feeds?count=N&q=... with
// {"results": [{"feedId": "feed/<url>", "title": ..., "description": ...}]}; an empty query gets 400.
package standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FeedSearchService implements StandInServer.Host {
    public static final FeedSearchService INSTANCE = new FeedSearchService();

    private final List<String> catalogue;

    private FeedSearchService() {
        try {
            catalogue = Files.readAllLines(Paths.get("stubs/feedsearch.txt"), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("stubs/feedsearch.txt", e);
        }
    }

    @Override
    public StandInServer.Response handle(String method, String path, String query, String body) {
        if (!method.equals("GET") || !path.equals("/v3/search/feeds")) {
            return new StandInServer.Response(404, "text/plain", "Not found");
        }
        String q = "";
        int count = 20;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            if (kv[0].equals("q")) {
                q = value;
            } else if (kv[0].equals("count")) {
                count = Integer.parseInt(value);
            }
        }
        String[] words = q.toLowerCase(Locale.ROOT).trim().split("\\s+");
        if (words[0].isEmpty()) {
            return new StandInServer.Response(400, "application/json", "{\"errorMessage\":\"missing query\"}");
        }
        try {
            JSONArray results = new JSONArray();
            // Each word matches as a plain substring of title plus description, and results follow
            // the catalogue's line order, whereas the real service ranks them by relevance.
            for (String line : catalogue) {
                String[] feed = line.split(";;");
                String text = (feed[1] + " " + feed[2]).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String word : words) {
                    all &= text.contains(word);
                }
                if (all && results.length() < count) {
                    results.put(new JSONObject().put("feedId", "feed/" + feed[0]).put("title", feed[1]).put("description", feed[2]));
                }
            }
            return new StandInServer.Response(200, "application/json", new JSONObject().put("results", results).toString());
        } catch (JSONException e) {
            return new StandInServer.Response(500, "text/plain", e.toString());
        }
    }
}
