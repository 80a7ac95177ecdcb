/*
 * Maps rows of the rssitem table to FeedItem objects and back, creates and upgrades the table, and
 * marks items read or unread through the content provider. Dates are stored as text in the
 * millisecond pattern by toContentValues and parsed back with the same formatter by fromCursor.
 * setReadFiltered builds a where clause for a bulk update, and setRead updates one item by id.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import app.feed.model.FeedItem;

import com.obvovia.rss.reader.db.DatabaseHelper;
import com.obvovia.rss.reader.db.MyContentProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class ItemTable {

	/**
	 * One pattern for every stored date: fixed-width fields down to milliseconds, so stored
	 * strings sort in time order.
	 */
	public static SimpleDateFormat dateFormatMillis = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

	/**
	 * The row's _id is stored as the item's id, the state column as its state and starred as its
	 * starred flag, matching the writes in toContentValues.
	 */
	public static FeedItem fromCursor(Cursor cursor) {
		FeedItem feedItem = new FeedItem();
		feedItem.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		feedItem.setGuid(cursor.getString(cursor.getColumnIndex("guid")));
		feedItem.setSourceId(cursor.getLong(cursor.getColumnIndex("feed_id")));
		feedItem.setSourceTitle(cursor.getString(cursor.getColumnIndex("feed_name")));
		feedItem.setState(cursor.getString(cursor.getColumnIndex("state")));
		Date published;
		String pub_date = cursor.getString(cursor.getColumnIndex("pub_date"));
		// A null or unparseable date leaves the field unset; a parse failure is only logged.
		if (pub_date != null) {
			try {
				published = dateFormatMillis.parse(pub_date);
				feedItem.setPublished(published);
			} catch (ParseException pe) {
				pe.printStackTrace();
			}
		}
		feedItem.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		feedItem.setLink(cursor.getString(cursor.getColumnIndex("link")));
		feedItem.setImageUrl(cursor.getString(cursor.getColumnIndex("image")));
		feedItem.setDescription(cursor.getString(cursor.getColumnIndex("description")));
		feedItem.setContent(cursor.getString(cursor.getColumnIndex("content")));
		// Read and starred are stored as 1 or 0; any positive value counts as true.
		feedItem.setRead(cursor.getInt(cursor.getColumnIndex("read")) > 0);

		Date updated;
		String updated_date = cursor.getString(cursor.getColumnIndex("read_updated_date"));
		if (updated_date != null) {
			try {
				updated = dateFormatMillis.parse(updated_date);
				feedItem.setUpdated(updated);
			} catch (ParseException pe) {
				pe.printStackTrace();
			}
		}

		feedItem.setStarred(cursor.getInt(cursor.getColumnIndex("starred")) > 0);
		return feedItem;
	}

	public static void createTable(SQLiteDatabase database, Context context) {
		String sql = "create table if not exists rssitem (" +
		             "_id integer primary key, " +
		             "feed_id integer not null, " +
		             "feed_name text not null, " +
		             "state text, " +
		             "guid text not null, " +
		             "pub_date datetime not null, " +
		             "title text, " +
		             "link text, " +
		             "image text, " +
		             "description text, " +
		             "content text, " +
		             "read boolean not null, " +
		             "read_updated_date datetime, " +
		             "starred boolean not null default 0);";
		database.execSQL(sql);
	}

	public static void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.w(DatabaseHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion);
		// Steps are cumulative: an old version of 2 skips the first step and then gains starred,
		// image and state in that order.
		if (oldVersion == 1) {
			String sql = "alter table rssitem add read_updated_date datetime";
			database.execSQL(sql);
		}
		if (oldVersion <= 2) {
			String sql = "alter table rssitem add starred boolean not null default 0";
			database.execSQL(sql);
		}
		if (oldVersion <= 3) {
			String sql = "alter table rssitem add image text";
			database.execSQL(sql);
		}
		if (oldVersion < 7) {
			String sql = "alter table rssitem add state text";
			database.execSQL(sql);
		}
	}

	public static ContentValues toContentValues(FeedItem item) {
		//create values
		ContentValues initialValues = new ContentValues();
		initialValues.put("feed_id", item.getSourceId());
		initialValues.put("feed_name", item.getSourceTitle());
		initialValues.put("state", item.getState());
		initialValues.put("guid", item.getGuid());
		// pub_date is not null in the schema, so every item written needs a published date.
		initialValues.put("pub_date", dateFormatMillis.format(item.getPublished()));
		// A null title is stored as an empty string; any other title is trimmed.
		initialValues.put("title", item.getTitle() == null ? "" : item.getTitle().trim());
		initialValues.put("link", item.getLink());
		initialValues.put("image", item.getImageUrl());
		initialValues.put("description", item.getDescription());
		initialValues.put("content", item.getContent());
		initialValues.put("starred", item.isStarred() ? 1 : 0);
		initialValues.put("read", item.isRead() ? 1 : 0);
		initialValues.put("read_updated_date", (item.getUpdated() == null) ? null : dateFormatMillis.format(item.getUpdated()));
		return initialValues;
	}

	// feedId -1 selects the starred items, 0 the items of all feeds.
	public static void setReadFiltered(Context context, boolean read, long feedId, String maxPubDate, String filter) {
		String where = "";
		List<String> args2 = new ArrayList<>();
		// Example: feedId 5, read true, a maxPubDate and filter "x" give "feed_id = ? and read = ?
		// and pub_date <= ? AND (description like ? OR title like ?)" with args 5, 0, the date,
		// "%x%", "%x%".
		if (feedId == -1L) {
			where += "starred = ? and ";
			args2.add(String.valueOf(1));
		} else if (feedId != 0L) {
			where += "feed_id = ? and ";
			args2.add(String.valueOf(feedId));
		}
		where += "read = ?";
		// Only rows in the opposite state match, so rows already in the target state keep their
		// read_updated_date.
		args2.add(String.valueOf(read ? 0 : 1));
		if (maxPubDate != null) {
			where += " and pub_date <= ?";
			// Compared as text, which matches date order only when maxPubDate uses the same
			// millisecond pattern.
			args2.add(maxPubDate);
		}
		if (filter != null && filter.length() > 0) {
			where += " AND (description like ? OR title like ?)";
			args2.add("%" + filter + "%");
			args2.add("%" + filter + "%");
		}
		String[] args = new String[args2.size()];
		args2.toArray(args);
		ContentValues initialValues = new ContentValues();
		initialValues.put("read", read ? 1 : 0);
		// The same timestamp is stored on every row changed by this update.
		initialValues.put("read_updated_date", dateFormatMillis.format(new Date()));
		Uri filterUri = MyContentProvider.itemsUri;
		context.getContentResolver().update(filterUri, initialValues, where, args);
	}

	public static void setRead(Context context, long id, boolean read) {
		// The item id is appended to the items URI to target one row.
		Uri itemUri = Uri.withAppendedPath(MyContentProvider.itemsUri, String.valueOf(id));
		ContentValues initialValues = new ContentValues();
		initialValues.put("read", read ? 1 : 0);
		initialValues.put("read_updated_date", dateFormatMillis.format(new Date()));
		String where = "read = ?";
		// The update touches the row only if its read flag actually changes.
		String[] args = {String.valueOf(read ? 0 : 1)};
		context.getContentResolver().update(itemUri, initialValues, where, args);
	}
}
