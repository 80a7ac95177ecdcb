/*
 * Creates the website table and seeds it from an asset file of name and url pairs inside one
 * transaction. createTable creates the table if absent and always seeds it, and upgradeTable only
 * logs the version change. Seeded rows take their favorite and sort_order values from the column
 * defaults.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.obvovia.rss.reader.db.DatabaseHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class WebsiteTable {

	 static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

	public static void seedWebsites(SQLiteDatabase database, Context context) {
		// If an unchecked exception escapes the import, no success is marked and endTransaction
		// rolls back every inserted row.
		database.beginTransaction();
		try {
			importWebsitesFromAsset(context, database, "db_init_websites.sql");
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	// Each line holds "name;;url".
	public static void importWebsitesFromAsset(Context context, SQLiteDatabase db, String assetName) {
		String sql = "INSERT INTO website (name, url)  VALUES (?, ?)";
		// The insert names only name and url, so each row gets favorite 0 and sort_order 9999999
		// from the defaults.
		SQLiteStatement stmt = db.compileStatement(sql);
		try {
			BufferedReader reader = null;
			reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetName), "UTF-8"));
			// read until end of file
			String line;
			while ((line = reader.readLine()) != null) {
				// Every line is imported; a line without ";;" yields one column, and reading
				// cols[1] then throws ArrayIndexOutOfBoundsException, which escapes the
				// IOException handler.
				String[] cols = line.split(";;", -1);
				stmt.bindString(1, cols[0]);
				stmt.bindString(2, cols[1]);
				stmt.execute();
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
		String sql = "create table if not exists website (" +
		             "_id integer primary key, " +
		             "favorite boolean not null default 0, " +
		             "sort_order integer not null default 9999999, " +
		             "name name not null, url text not null);";
		database.execSQL(sql);
		seedWebsites(database, context);
	}

	public static void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
		// No schema change happens here; only the version change is logged.
		Log.w(DatabaseHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion);
	}

}
