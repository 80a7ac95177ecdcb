/*
 * Exposes the items, feeds and websites tables through content URIs. Each URI pattern maps to a
 * table, and the single-row patterns also map to an _id taken from the second path segment.
 * Inserts, bulk inserts, updates and deletes go through the shared DatabaseHelper and then notify
 * observers of the URI. Item and feed changes also notify the unread-feeds URI. Queries register
 * their cursor for change notification, except on the no-notification items URI. The unread-feeds
 * URI is answered by a hand-built union with unread counts.
 */
package com.obvovia.rss.reader.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.obvovia.rss.reader.R;

public class MyContentProvider extends ContentProvider {

  /**
   * Declared first because static fields initialize in textual order; the URI constants and the
   * matcher below are built from it and would see null if it came later.
   */
  private static final String authority = readAuthority();

  public static final Uri itemsUri = Uri.parse("content://" + authority + "/rssitems");
  public static final Uri itemsNoNotificationUri = Uri.parse("content://" +
      authority + "/rssitemsnonotification");
  public static final Uri feedsUri = Uri.parse("content://" + authority + "/rssfeeds");
  public static final Uri unreadFeedsUri =
      Uri.parse("content://" + authority + "/rssfeedsunread");
  public static final Uri websitesUri = Uri.parse("content://" +
      authority + "/websites");

  /**
   * Match codes returned by uriMatcher; the *_ONE codes belong to patterns that carry a row id as
   * the second path segment.
   */
  private static final int ATOMITEMS_ALL_NO_NOTIFY = 0;
  private static final int ATOMITEMS_ALL = 1;
  private static final int ATOMITEMS_ONE = 2;
  private static final int FEEDS_ALL = 3;
  private static final int FEEDS_ONE = 4;
  private static final int WEBSITES_ALL = 5;
  private static final int WEBSITES_ONE = 6;
  private static final int FEEDS_UNREAD_ALL = 7;
  private static final int FEEDS_UNREAD_ONE = 8;

  /**
   * Reads the static AUTHORITY field of an optional class by reflection. The default is returned
   * when the class or field is absent or not accessible.
   */
  private static String readAuthority() {
    String result = "com.obvovia.rss.reader.contentprovider";

    try {
      Class<?> clazz = MyContentProvider.class.getClassLoader().
          loadClass("com.obvovia.rss.reader.MyContentProviderAuthority");
      result = clazz.getDeclaredField("AUTHORITY").get(null).toString();
    } catch (ClassNotFoundException e) {
      // Use default
    } catch (NoSuchFieldException e) {
      // Use default
    } catch (IllegalArgumentException e) {
      // Use default
    } catch (IllegalAccessException e) {
      // Use default
    }

    return result;
  }

  private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
  static {
    uriMatcher.addURI(authority, "rssitemsnonotification", ATOMITEMS_ALL_NO_NOTIFY);
    uriMatcher.addURI(authority, "rssitems", ATOMITEMS_ALL);
    uriMatcher.addURI(authority, "rssitems/*", ATOMITEMS_ONE);
    uriMatcher.addURI(authority, "rssfeeds", FEEDS_ALL);
    uriMatcher.addURI(authority, "rssfeeds/*", FEEDS_ONE);
    uriMatcher.addURI(authority, "rssfeedsunread", FEEDS_UNREAD_ALL);
    uriMatcher.addURI(authority, "rssfeedsunread/*", FEEDS_UNREAD_ONE);
    uriMatcher.addURI(authority, "websites", WEBSITES_ALL);
    uriMatcher.addURI(authority, "websites/*", WEBSITES_ONE);
  }

  private DatabaseHelper dbHelper;

  /**
   * Item and feed writes change the unread counts, so the unread-feeds list is told to reload as
   * well; website changes do not trigger it.
   */
  private void notifyUnreadFeedsChanged(int uriType) {
    if ((uriType == ATOMITEMS_ALL || uriType == ATOMITEMS_ONE || uriType == FEEDS_ALL ||
        uriType == FEEDS_ONE) && getContext() != null) {
      getContext().getContentResolver().notifyChange(unreadFeedsUri, null);
    }
  }

  @Override
  public int bulkInsert(Uri uri, ContentValues[] values) {
    String table;

    // Only collection URIs accept bulk inserts; single-row and unread URIs throw before the
    // database is touched.
    switch (uriMatcher.match(uri)) {
      case ATOMITEMS_ALL:
         table = "rssitem";
         break;
      case FEEDS_ALL:
         table = "rssfeed";
         break;
      case WEBSITES_ALL:
         table = "website";
         break;
      default:
         throw new IllegalArgumentException("Unsupported URI: " + uri);
    }

    SQLiteDatabase db = dbHelper.getWritableDatabase();

    // All rows go into one transaction. insertOrThrow throws on the first failure, and a
    // non-positive row id is treated the same way. Either way the transaction ends without being
    // marked successful, so none of the rows are kept and no one is notified.
    db.beginTransaction();

    try {
      for (ContentValues contentValues : values) {
        long rowID = db.insertOrThrow(table, null, contentValues);
        if (rowID <= 0) {
          throw new SQLException("Failed to insert row into " + uri);
        }
      }
      db.setTransactionSuccessful();
    } finally  {
      db.endTransaction();
    }

    // Notify observers.
    if (getContext() != null) {
      getContext().getContentResolver().notifyChange(uri, null);
    }

    notifyUnreadFeedsChanged(uriMatcher.match(uri));

    // Reaching this point means every row was inserted, so the count is simply the number of
    // values given.
    return values.length;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {

    int rowsDeleted = 0;
    String table;
    String where;
    // SQLite database instance
    SQLiteDatabase db = dbHelper.getWritableDatabase();

    // Collection URIs pass the caller's selection unchanged, and a null selection deletes every
    // row of that table. Single-row URIs prepend an escaped _id test and AND it with the
    // parenthesized selection; e.g. rssitems/12 with "read = 1" gives _id='12' AND (read = 1).
    switch (uriMatcher.match(uri)) {
      case ATOMITEMS_ALL:
        table = "rssitem";
        rowsDeleted = db.delete(table, selection, selectionArgs);
        break;
      case FEEDS_ALL:
        table = "rssfeed";
        rowsDeleted = db.delete(table, selection, selectionArgs);
        break;
      case WEBSITES_ALL:
        table = "website";
        rowsDeleted = db.delete(table, selection, selectionArgs);
        break;
      case ATOMITEMS_ONE:
        table = "rssitem";
        // Get ID from URI
        String itemID = uri.getPathSegments().get(1);

        // Add ID to WHERE clause
        where = "_id="+DatabaseUtils.sqlEscapeString(itemID);
        if (!TextUtils.isEmpty(selection)) {
          where+=" AND ("+selection+")";
        }

        // Delete
        rowsDeleted = db.delete(table, where, selectionArgs);
        break;
      case FEEDS_ONE:
        table = "rssfeed";
        // Get ID from URI
        String feedID = uri.getPathSegments().get(1);

        // Add ID to WHERE clause
        where = "_id="+DatabaseUtils.sqlEscapeString(feedID);
        if (!TextUtils.isEmpty(selection)) {
          where+=" AND ("+selection+")";
        }

        // Delete
        rowsDeleted = db.delete(table, where, selectionArgs);
        break;
      case WEBSITES_ONE:
        table = "website";
        // Get ID from URI
        String websiteID = uri.getPathSegments().get(1);

        // Add ID to WHERE clause
        where = "_id="+DatabaseUtils.sqlEscapeString(websiteID);
        if (!TextUtils.isEmpty(selection)) {
          where+=" AND ("+selection+")";
        }

        // Delete
        rowsDeleted = db.delete(table, where, selectionArgs);
        break;
      default:
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }

    // Notify observers.
    if (getContext() != null) {
      // Observers are notified even when no row matched.
      getContext().getContentResolver().notifyChange(uri, null);
    }
    notifyUnreadFeedsChanged(uriMatcher.match(uri));

    return rowsDeleted;
  }

  @Override
  public String getType(Uri uri) {
    // Collection URIs get the dir MIME type and single-row URIs the item type; the no-notification
    // and unread-feeds URIs are not listed and throw.
    switch (uriMatcher.match(uri)) {
    case ATOMITEMS_ALL:
      return "vnd.android.cursor.dir/vnd." + authority + ".rssitems";
    case ATOMITEMS_ONE:
      return "vnd.android.cursor.item/vnd." + authority + ".rssitems";
    case FEEDS_ALL:
      return "vnd.android.cursor.dir/vnd." + authority + ".rssfeeds";
    case FEEDS_ONE:
      return "vnd.android.cursor.item/vnd." + authority + ".rssfeeds";
    case WEBSITES_ALL:
      return "vnd.android.cursor.dir/vnd." + authority + ".websites";
    case WEBSITES_ONE:
      return "vnd.android.cursor.item/vnd." + authority + ".websites";
      default:
         throw new IllegalArgumentException("Unsupported URI: " + uri);
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    String table;

    // Create a writable database
    SQLiteDatabase database = dbHelper.getWritableDatabase();

    switch (uriMatcher.match(uri)) {
      case ATOMITEMS_ALL:
        table = "rssitem";
        break;
      case FEEDS_ALL:
        table = "rssfeed";
        break;
      case WEBSITES_ALL:
        table = "website";
        break;
      default:
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }

    // SQLiteDatabase.insert returns -1 on failure instead of throwing; the caller then gets null
    // and no observers are notified.
    long id = database.insert(table, null, values);
    if (id == -1) {
      return null;
    }

    // Notify observers.
    if (getContext() != null) {
      getContext().getContentResolver().notifyChange(uri, null);
    }
    notifyUnreadFeedsChanged(uriMatcher.match(uri));

    // The new row's URI is the collection URI plus its id, e.g. rssfeeds/42.
    return Uri.withAppendedPath(uri, String.valueOf(id));
  }

  @Override
  public boolean onCreate() {
    // Only constructs the helper; the database itself is opened by the first getWritableDatabase
    // call in a request.
    dbHelper = new DatabaseHelper(getContext());
    return false;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
                      String[] selectionArgs, String sortOrder) {
    // Get DB.
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // Create query context.
    SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();

    // First case is special because we're dealing with a special SQL query.
    sqlBuilder.setTables("rssitem");
    // The unread-feeds list is run as raw SQL, so the caller's projection, selection,
    // selectionArgs and sortOrder do not apply to it.
    if (uriMatcher.match(uri) == FEEDS_UNREAD_ALL) {
      String starredName = dbHelper.getContext().getString(R.string.menu_starred);
      StringBuilder sb = new StringBuilder();
      sb.append("select * from ");
      // First group: the feed row with _id 0, counting unread items across all feeds.
      sb.append("(select 1 as sort_order, f._id, f.name, f.latest_pubdate, ");
      sb.append("(select count(*) from rssitem i where i.read = 0) as count_unread ");
      sb.append("from rssfeed f ");
      sb.append("where f._id = 0 ");
      // Second group: a pseudo-row with _id -1, named by the bound label, that counts starred
      // items whatever their read state.
      sb.append("UNION ALL ");
      // The localized label is bound as a parameter so quotes in it cannot break the query.
      sb.append("select 2 as sort_order, -1 as _id, ? as name, null as latest_pubdate, (select count(*) from rssitem i where i.starred = 1) as count_unread ");
      sb.append("UNION ALL ");
      // Third group: one row per remaining feed, each with its own unread count.
      sb.append("select 3 as sort_order, f._id, f.name, f.latest_pubdate, ");
      sb.append("(select count(*) from rssitem i where i.feed_id = f._id and i.read = 0) as count_unread ");
      sb.append("from rssfeed f ");
      sb.append("where f._id <> 0) ");
      // sort_order keeps the three groups in order 1, 2, 3, and rows then sort by name and _id
      // within a group.
      sb.append("order by sort_order, name, _id");

      // The single argument fills the one ? in the second group.
      Cursor cursor = db.rawQuery(sb.toString(), new String[] {starredName});

      // Make sure that potential listeners are getting notified.
      if (getContext() != null) {
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
      }

      return cursor;
    }

    // Generic case.
    switch (uriMatcher.match(uri)) {
      // The no-notification URI reads the same rssitem rows as the items URI; it differs only by
      // skipping cursor registration below.
      case ATOMITEMS_ALL_NO_NOTIFY:
      case ATOMITEMS_ALL:
        sqlBuilder.setTables("rssitem");
        // No filter
        break;
      case ATOMITEMS_ONE:
        sqlBuilder.setTables("rssitem");
        // Adding the ID to the original query
        sqlBuilder.appendWhere("_id" + "=");
        // The id is quoted, and the builder ANDs this clause with the caller's selection at query
        // time; e.g. rssitems/7 with "read = 0" gives _id='7' AND (read = 0).
        sqlBuilder.appendWhereEscapeString(uri.getPathSegments().get(1));
        break;
      case FEEDS_ALL:
      case FEEDS_UNREAD_ALL:
        sqlBuilder.setTables("rssfeed");
        // No filter
        break;
      case FEEDS_ONE:
        sqlBuilder.setTables("rssfeed");
        // adding the ID to the original query
        sqlBuilder.appendWhere("_id" + "=");
        sqlBuilder.appendWhereEscapeString(uri.getPathSegments().get(1));
        break;
      case WEBSITES_ALL:
        sqlBuilder.setTables("website");
        // No filter
        break;
      case WEBSITES_ONE:
        sqlBuilder.setTables("website");
        // adding the ID to the original query
        sqlBuilder.appendWhere("_id" + "=");
        sqlBuilder.appendWhereEscapeString(uri.getPathSegments().get(1));
        break;
      default:
         throw new IllegalArgumentException("Unsupported URI: " + uri);
    }

    Cursor cursor = sqlBuilder.query(
        db,
        projection,
        selection,
        selectionArgs,
        null,
        null,
        sortOrder);

    // Make sure that potential listeners are getting notified.
    if (uriMatcher.match(uri) != ATOMITEMS_ALL_NO_NOTIFY) {
      // Registered cursors are requeried on changes to their own URI. Cursors from the
      // no-notification items URI are left unregistered, so writes do not reload them.
      if (getContext() != null) {
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
      }
    }

    return cursor;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection,
                    String[] selectionArgs) {

    int rowsUpdated = 0;
    String table;
    String where;
    // Create a writable database
    SQLiteDatabase db = dbHelper.getWritableDatabase();

    // Uses the same _id and selection composition as delete; a null selection on a collection URI
    // updates every row of that table.
    switch (uriMatcher.match(uri)) {
      case ATOMITEMS_ALL:
        table = "rssitem";
        rowsUpdated = db.update(table, values, selection, selectionArgs);
        break;
      case FEEDS_ALL:
        table = "rssfeed";
        rowsUpdated = db.update(table, values, selection, selectionArgs);
        break;
      case WEBSITES_ALL:
        table = "website";
        rowsUpdated = db.update(table, values, selection, selectionArgs);
        break;
      case ATOMITEMS_ONE:
        table = "rssitem";
        String itemID = uri.getPathSegments().get(1);
        where = "_id" + "=" + DatabaseUtils.sqlEscapeString(itemID);
        if (!TextUtils.isEmpty(selection)) {
          where += " AND (" + selection + ")";
        }
        rowsUpdated = db.update(table,
            values,
            where,
            selectionArgs);
        break;
      case FEEDS_ONE:
        table = "rssfeed";
        String feedID = uri.getPathSegments().get(1);
        where = "_id" + "=" + DatabaseUtils.sqlEscapeString(feedID);
        if (!TextUtils.isEmpty(selection)) {
          where += " AND (" + selection + ")";
        }
        rowsUpdated = db.update(table,
            values,
            where,
            selectionArgs);
        break;
      case WEBSITES_ONE:
        table = "website";
        String websiteID = uri.getPathSegments().get(1);
        where = "_id" + "=" + DatabaseUtils.sqlEscapeString(websiteID);
        if (!TextUtils.isEmpty(selection)) {
          where += " AND (" + selection + ")";
        }
        rowsUpdated = db.update(table,
            values,
            where,
            selectionArgs);
        break;
      default:
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }

    // Notify observers and potential listeners (loaders).
    if (getContext() != null) {
      getContext().getContentResolver().notifyChange(uri, null);
    }
    // Item and feed updates can change unread counts, so the unread list is refreshed even when
    // only a read flag changed.
    notifyUnreadFeedsChanged(uriMatcher.match(uri));

    return rowsUpdated;
  }
}
