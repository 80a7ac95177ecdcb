/*
 * Opens the app's SQLite database at schema version 7. The item, feed and website tables are
 * created on first use, and each table class handles its own migration when an older version is
 * found. The context is passed to table setup and returned by getContext.
 */
package com.obvovia.rss.reader.db;

import app.db.FeedTable;
import app.db.ItemTable;
import app.db.WebsiteTable;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
  private static final String DATABASE_NAME = "mmanews.db";
  /**
   * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new versions on the
   * next open.
   */
  private static final int DATABASE_VERSION = 7;
  
  private Context context;

  // Constructor
  DatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    this.context = context;
  }

  // Getter
  public Context getContext() {
    return context;
  }

  // Creation SQLite database
  @Override
  public void onCreate(SQLiteDatabase database) {
    ItemTable.createTable(database, context);
    FeedTable.createTable(database, context);
    WebsiteTable.createTable(database, context);
  }

  // Up to Date SQLiteDatabase
  @Override
  public void onUpgrade(SQLiteDatabase database,
                        int oldVersion,
                        int newVersion) {
    ItemTable.upgradeTable(database, oldVersion, newVersion);
    FeedTable.onUpgrade(database, oldVersion, newVersion, context);
    WebsiteTable.upgradeTable(database, oldVersion, newVersion);
  }
}
