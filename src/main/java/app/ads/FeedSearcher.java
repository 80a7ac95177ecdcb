/*
 * Searches a remote feed directory for a query and turns the JSON reply into Feed objects. search
 * builds the request URL and fetchUrl performs a GET and returns the body. parseResults then reads
 * the "results" array, strips any "feed/" prefix from each id, removes HTML from titles and
 * descriptions, and drops entries with empty ids or duplicates. A reply other than HTTP 200 gives
 * an empty body, which makes the JSON parse throw JSONException.
 */
package app.ads;

import app.feed2.Feed;

import util.HtmlSanitizer;

import android.text.Html;
import android.text.Spanned;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedSearcher {

   private List parseResults(String json) throws JSONException {
      List<Feed> result = new ArrayList<Feed>();
      JSONObject root = new JSONObject(json);
      // getJSONArray throws JSONException if the reply has no "results" array.
      JSONArray resultsJson = root.getJSONArray("results");
      for (int i = 0; i < resultsJson.length(); i++) {
         JSONObject next = resultsJson.getJSONObject(i);
         String feedid = next.getString("feedId");
         if (feedid.startsWith("feed/")) {
            feedid = feedid.substring(5, feedid.length());
         }
         String feedtitle = next.getString("title");
         // Tags are stripped first, then Html.fromHtml decodes entities, so "A &amp; B" becomes "A
         // & B".
         feedtitle = HtmlSanitizer.stripHtml(feedtitle);
         Spanned spanned = Html.fromHtml(feedtitle);
         feedtitle = spanned.toString();
         String description = "";
         // Description is optional in the reply; without it the feed gets an empty string.
         if (next.has("description")) {
            description = next.getString("description");
            description = HtmlSanitizer.stripHtml(description);
            spanned = Html.fromHtml(description);
            description = spanned.toString();
         }
         Feed feed = new Feed(feedtitle, feedid, description);
         if (feed.getId() != null && !feed.getId().isEmpty()) {
            // Duplicate detection relies on Feed's equals, so repeated results are kept only once,
            // in first-seen order.
            if (!result.contains(feed)) {
               result.add(feed);
            }
         }
      }
      return result;
   }

   // Returns the response body, or an empty string if the server did not answer with HTTP 200.
   private String fetchUrl(URL url) throws IOException {
      StringBuilder result = new StringBuilder();
      InputStream is = null;
      BufferedReader rd = null;
      HttpURLConnection conn = null;

      try {
         conn = (HttpURLConnection) url.openConnection();
         // Timeouts are in milliseconds: 10 seconds to read, 15 seconds to connect.
         conn.setReadTimeout(10000);
         conn.setConnectTimeout(15000);
         conn.setRequestMethod("GET");
         conn.setRequestProperty("Referer", "http://www.feedapp.example");
         conn.setRequestProperty("User-agent", "gzip");
         int response = conn.getResponseCode();

         if (response == HttpURLConnection.HTTP_OK) {
            try {
               is = new BufferedInputStream(conn.getInputStream());
               rd = new BufferedReader(new InputStreamReader(is));
               String line;
               // readLine drops line breaks, so the body is joined into one line; JSON parsing is
               // unaffected.
               while ((line = rd.readLine()) != null) {
                  result.append(line);
               }
            } catch (IOException | RuntimeException e) {
               // On a read failure both streams are closed before the exception is rethrown; the
               // outer finally still disconnects.
               if (is != null)
                  is.close();
               if (rd != null)
                  rd.close();
               throw e;
            }
            is.close();
            rd.close();
         }
      } finally {
         if (conn != null)
            conn.disconnect();
      }

      return result.toString();
   }

   public List search(String query) throws IOException, JSONException {
      // URL encoding sends "tech news" as "tech+news". The query asks for at most 50 results.
      URL url = new URL("http://cloud.feedly.com/v3/search/feeds?count=50&q=" + URLEncoder.encode(query, "UTF-8"));
      String json = fetchUrl(url);
      return parseResults(json);
   }
}
