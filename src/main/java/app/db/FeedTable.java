/*
 * Creates and seeds the rssfeed table and maps its rows to FeedSource objects. createTable creates
 * the table if absent and then seeds it from an asset inside a transaction. onUpgrade empties the
 * table and seeds it again when the old version is 5 or lower. fromCursor reads id, name and url
 * and parses latest_pubdate with the shared formatter.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import app.feed.model.FeedSource;

import com.obvovia.rss.reader.db.DatabaseHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class FeedTable {
	
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

	public static FeedSource fromCursor(Cursor cursor) {
		FeedSource feed = new FeedSource();
		feed.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		feed.setTitle(cursor.getString(cursor.getColumnIndex("name")));
		feed.setUrl(cursor.getString(cursor.getColumnIndex("url")));

		Date lastPublished;
		String pub_date = cursor.getString(cursor.getColumnIndex("latest_pubdate"));
		// A null or unparseable date leaves lastUpdated unset; a parse failure is only logged.
		if (pub_date != null) {
			try {
				lastPublished = dateFormat.parse(pub_date);
				feed.setLastUpdated(lastPublished);
			} catch (ParseException | NumberFormatException pe) {
				pe.printStackTrace();
			}
		}
		return feed;
	}

	private static void seedFeeds(SQLiteDatabase database, Context context) {
		// The transaction commits all seeded rows together; an unchecked exception skips
		// setTransactionSuccessful, so endTransaction rolls the inserts back.
		database.beginTransaction();
		try {
			importFeedsFromAsset(context, database, "db_init_rss_feeds.sql");
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	// Each line holds "id;;name;;url"; lines starting with "//" are skipped.
	private static void importFeedsFromAsset(Context context, SQLiteDatabase db, String assetName) {
		String sql = "INSERT INTO rssfeed (_id, name, url)  VALUES (?, ?, ?)";
		// One compiled statement is rebound and executed for each line.
		SQLiteStatement stmt = db.compileStatement(sql);
		try {
			BufferedReader reader = null;
			reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetName), "UTF-8"));

			// read until end of file
			String line;
			while ((line = reader.readLine()) != null) {
				if (!line.startsWith("//")) {
					// The limit -1 keeps trailing empty fields, so "3;;News;;" yields three
					// columns, the last one empty.
					String[] cols = line.split(";;", -1);
					// A non-numeric id throws NumberFormatException, which escapes the IOException
					// handler and rolls back the seeding.
					stmt.bindLong(1, Long.valueOf(cols[0]));
					stmt.bindString(2, cols[1]);
					stmt.bindString(3, cols[2]);
					stmt.execute();
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			stmt.close();
		}
	}

	// table creation statement
	public static void createTable(SQLiteDatabase database, Context context) {
		String sql = "create table if not exists rssfeed " +
		             "(_id integer primary key, " +
		             "name text not null, " +
		             "url text not null," +
		             "latest_pubdate datetime);";
		database.execSQL(sql);
		seedFeeds(database, context);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion, Context context) {
		Log.w(DatabaseHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion);
		if (oldVersion <= 5) {
			// Any failure while clearing or reseeding is swallowed, so the upgrade carries on.
			try {
				String deletesql = "delete from rssfeed";
				database.execSQL(deletesql);
				seedFeeds(database, context);
			} catch (Exception ex) {
				//do nothing
			}
		}
	}
}
