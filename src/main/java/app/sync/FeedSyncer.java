/*
 * Downloads feeds for each selected state and stores items not seen before. syncFeeds first moves
 * future-dated items to the present, then loads one feed or all feeds from the content provider.
 * For each feed with one of four known titles, it swaps in a per-state URL taken from parallel
 * resource arrays, parses it, inserts unknown items and saves the newest publication date. After
 * all feeds it shows a notification with the count of new items that match the keywords. It then
 * prunes old items at most once a day. Callers can read hasNewItems and includeAll afterwards.
 */
package app.sync;

import app.db.FeedTable;
import app.db.ItemTable;
import app.feed.AppPreferences;
import app.feed.model.FeedItem;
import app.feed.model.FeedSource;
import app.feed.parse.FeedParser;
import util.NotificationHelper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.obvovia.rss.reader.R;
import com.obvovia.rss.reader.db.MyContentProvider;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 
 * Class handling syncing of all Feed Items
 *
 */
public class FeedSyncer {

	/**
	 * Resolved once at class load; any lookup failure falls back to the default string.
	 */
	public static final String NOTIFICATION_TAG = findNotificationName();
	private static final String TAG = FeedSyncer.class.toString();
	/**
	 * Second-precision format used for latest_pubdate and the cleanup cutoff. Moving future items
	 * uses ItemTable.dateFormatMillis instead.
	 */
	private SimpleDateFormat dateFormat;
	/**
	 * Set once any batch is inserted and never reset here; includeAll is cleared when a single
	 * feed id is synced.
	 */
	public boolean hasNewItems = false;
	public boolean includeAll = true;

	public FeedSyncer() {
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
	}

	private void deleteOldItems(Context context) {
		
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		Date lastDate = AppPreferences.getCleanupDate(null, context);
		
		if (lastDate.before(yesterday.getTime())) {
			
			// A value of zero or less disables pruning, and then the cleanup date is not updated
			// either.
			int weeks = AppPreferences.getCleanupMode(null, context);
			
			if (weeks > 0) {
			
				// Adding the day back restores the current time; the cutoff is then 7 × weeks days
				// earlier, e.g. weeks = 2 deletes items published more than 14 days ago.
				yesterday.add(Calendar.DAY_OF_MONTH, 1);
				yesterday.add(Calendar.DAY_OF_MONTH, -1 * 7 * weeks);
				
				String where = "pub_date < ?";
				String[] args = new String[]{dateFormat.format(yesterday.getTime())};
						
				ContentResolver contentResolver = context.getContentResolver();
				contentResolver.delete(MyContentProvider.itemsUri, where, args);
				
				AppPreferences.setCleanupDate(null, context, System.currentTimeMillis());
			
				
			}
		}
		
	}

	// Moves items dated in the future to the current time.
	private void moveFutureItemsToNow(Context context) {

		Date now = new Date();

		String where = "pub_date > ?";
		// Items whose pub_date string sorts after the current time are all set to that time,
		// compared in the millisecond format.
		String[] args = new String[] { ItemTable.dateFormatMillis.format(now) };

		ContentValues values = new ContentValues();
		values.put("pub_date", ItemTable.dateFormatMillis.format(now));

		context.getContentResolver().update(MyContentProvider.itemsUri, values, where, args);

	}

	private static String findNotificationName() {
		String ret = "com.obvovia.rss.reader.service.receiver";
		try {
			// Reads the static NOTIFICATION field of a class loaded by name.
			Class<?> cls = MyContentProvider.class.getClassLoader().loadClass("com.obvovia.rss.reader.MyRssSyncServiceNotification");
			Field fld = cls.getDeclaredField("NOTIFICATION");
			Object obj = fld.get(null);
			ret = obj.toString();
		} catch (ClassNotFoundException e) {
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}
		return ret;
	}

    private void showNewItemsNotification(Context context, int notificationId) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // A notification is shown only if there are new items, the app is not visible and the
        // new-items notification preference is on.
        if (notificationId > 0 && !AppPreferences.isAppVisible(preferences, context) && AppPreferences.isNewItemsNotificationEnabled(preferences, context)) {

            NotificationHelper notificationHelper = new NotificationHelper(context);
            NotificationCompat.Builder notificationBuilder = notificationHelper.buildNotification(context.getText(R.string.rss_reader).toString(), context.getText(R.string.app_has_updates) + " (" + notificationId + ")");

            // The fixed id 1 makes each notification replace the previous one; notificationId is
            // the new-item count, shown only in the text.
            notificationHelper.getNotificationManager().notify(1, notificationBuilder.build());

        }
    }

	public void syncFeeds(Context context, String feedId, boolean bulkSync) {

		moveFutureItemsToNow(context);

		// The four arrays are parallel: a state's index in the states array picks its news, event
		// and press URLs.
		List<String> stateTitles = Arrays.asList(context.getResources().getStringArray(R.array.states));
		List<String> stateUrls = Arrays.asList(context.getResources().getStringArray(R.array.state_urls));
		List<String> stateEventUrls = Arrays.asList(context.getResources().getStringArray(R.array.state_event_urls));
		List<String> statePressUrls = Arrays.asList(context.getResources().getStringArray(R.array.state_press_urls));

		List<String> currentStates = new ArrayList<>(AppPreferences.getStatesList(null, context));

		List<String> searchTerms = AppPreferences.getKeywordList(null, context);

		// Counts, across all feeds and states, new items that pass the keyword filter.
		int num = 0;

		String selection;
		String[] selectionArgs;

		if (feedId != null && !feedId.isEmpty()) {
			selection = "_id = ?";
			selectionArgs = new String[] { feedId };
			includeAll = false;
		} else {
			// Without a feed id, every feed whose _id is not 0 is synced, in name order.
			selection = "_id <> ?";
			selectionArgs = new String[] { "0" };
		}

		ContentResolver resolver = context.getContentResolver();
		Cursor cursorFeeds = resolver.query(MyContentProvider.feedsUri, null, selection, selectionArgs, "name");

		List<FeedSource> feeds = new ArrayList<>();

		if (cursorFeeds != null) {
			cursorFeeds.moveToFirst();
			while (cursorFeeds.isAfterLast() == false) {
				FeedSource feed = FeedTable.fromCursor(cursorFeeds);
				feeds.add(feed);
				cursorFeeds.moveToNext();
			}
			cursorFeeds.close();
		}

		Date beforeNow = new Date();
		// Set one minute ahead, so items dated later than that do not advance a feed's
		// last-updated date.
		beforeNow.setTime(System.currentTimeMillis() + 1 * 60 * 1000);

		// Declared outside the feed loop, so only the first "Publikationer" feed is parsed, and
		// only once, for the whole country.
		boolean foundPublications = false;

		for (FeedSource feed : feeds) {

			Date storedUpdate = feed.getLastUpdated();

			// Feeds with any other title skip every state and are never fetched here; with no
			// selected states nothing is fetched.
			for (String stateName : currentStates) {
				
				String feedUrl = feed.getUrl();
				
				// Check for events and press release sources.
				if (feed.getTitle().equals("Nyheter")) {
					feedUrl = stateUrls.get(stateTitles.indexOf(stateName));
				} else if (feed.getTitle().equals("Händelser")) {
					feedUrl = stateEventUrls.get(stateTitles.indexOf(stateName));
				} else if (feed.getTitle().equals("Pressmeddelanden")) {
					feedUrl = statePressUrls.get(stateTitles.indexOf(stateName));
				} else if (feed.getTitle().equals("Publikationer")) {
					if (foundPublications == true) {
						continue;
					}
					stateName = context.getString(R.string.whole_country);
					foundPublications = true;
				} else {
					continue;
				}
				
				// The URL is changed only on the in-memory feed, once per state.
				feed.setUrl(feedUrl);
				
				// Every state is parsed against the date stored before this sync, not against the
				// newest item of the state fetched before it.
				Date newest = feed.getLastUpdated();
				feed.setLastUpdated(storedUpdate);
				FeedParser parser = new FeedParser(feed, stateName);

				try {
					parser.fetchAndParse(bulkSync);
				} catch (Exception e2) {
					e2.printStackTrace();
					continue;
				} finally {
					// Restoring the running maximum after each parse, even a failed one, lets
					// latest_pubdate end up as the newest date over all states.
					feed.setLastUpdated(newest);
				}

				ArrayList<ContentValues> newItems = new ArrayList<>();

				for (FeedItem item : parser.getItems()) {

					// check if this item exists
					String guid = null;
					// The state column is matched against the item's state.
					String[] selArgs = new String[] { String.valueOf(item.getSourceId()), item.getGuid(), item.getState() };
					String selectionFilter = "feed_id = ? AND guid = ? AND state = ?";
					String[] columns = { "guid" };
					// One query per parsed item; an item counts as stored only if feed id, guid
					// and state all match.
					Cursor cursor = resolver.query(MyContentProvider.itemsUri, columns, selectionFilter, selArgs, null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							guid = cursor.getString(cursor.getColumnIndex("guid"));
						}
						cursor.close();
					}

					// Even items already stored advance the date if they are newer and not beyond
					// beforeNow.
					if ((feed.getLastUpdated() == null || feed.getLastUpdated().before(item.getPublished())) && item.getPublished().before(beforeNow)) {
						feed.setLastUpdated(item.getPublished());
					}

					if (guid == null) {
						newItems.add(ItemTable.toContentValues(item));

						// count the item once if it matches any search term, or always without terms
						if (searchTerms != null && !searchTerms.isEmpty()) {
							for (String searchTerm : searchTerms) {
								// Terms are trimmed and lowercased, so " Skatt " matches a title
								// containing "skattefrågor".
								searchTerm = searchTerm.trim().toLowerCase();
								if (!searchTerms.isEmpty() && (item.getTitle().toLowerCase().contains(searchTerm) || item.getDescription().toLowerCase().contains(searchTerm))) {
									num += 1;
									break;
								}
							}
						} else {
							num += 1;
						}

					}
				}

				if (newItems.size() > 0) {
					// verify feed still in db
					Uri feedUri = Uri.withAppendedPath(MyContentProvider.feedsUri, String.valueOf(feed.getId()));
					// If the feed was deleted during the sync, its new items are dropped and
					// hasNewItems is left unchanged.
					Cursor cursor = resolver.query(feedUri, null, null, null, null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							hasNewItems = true;
							ContentValues values[] = newItems.toArray(new ContentValues[newItems.size()]);
                    		resolver.bulkInsert(MyContentProvider.itemsUri, values);
						}
						cursor.close();
					}
                }

				if (feed.getLastUpdated() != null) {
					try {
						// save latest update date
						Uri uri = Uri.withAppendedPath(MyContentProvider.feedsUri, String.valueOf(feed.getId()));
						ContentValues values = new ContentValues();
						// Written after each state, so a later state can only raise the saved
						// date.
						values.put("latest_pubdate", dateFormat.format(feed.getLastUpdated())); //Keep dateformat
						resolver.update(uri, values, null, null);
					} catch (Exception e2) {
					}
				}

			}

		}
		
		// Runs after all feeds; pruning comes last, after the new items are inserted.
		showNewItemsNotification(context, num);
		deleteOldItems(context);
    }
}
