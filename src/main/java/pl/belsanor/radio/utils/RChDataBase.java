/*
 * Keeps news items and a channel list in one local SQLite database with two tables. News rows are
 * keyed by _id and grouped by the url_id column. Channel rows are tagged by type: 0 for the
 * featured list and CHANNEL_TYPE_CUSTOM for user entries. The channel writers wrap their changes
 * in a transaction and then return the list re-read through getChannels. Any version change drops
 * both tables and recreates them empty.
 */
package pl.belsanor.radio.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.belsanor.radio.models.News;

public class RChDataBase extends SQLiteOpenHelper {

	// database version... This only affects the SQLite
	public static final int DB_VERSION = 4;
	private static final String DBNAME = "rch";

	private static final String LOG_TAG = RChDataBase.class.getSimpleName();

	// this is the table where the news details will saved.
	// if this has to change, take care to check any code
	// that uses it.
	public static final String TABLE_NEWS = "news";

	public static final String NEWS_ID = "_id";
	public static final String NEWS_TITLE = "title";
	public static final String NEWS_DESCRIPTION = "description";
	public static final String NEWS_CONTENT = "content";
	public static final String NEWS_AUTHOR = "author";
	public static final String NEWS_CATEGORY = "category";
	public static final String NEWS_CATEGORY_DOMAIN = "category_domain";
	public static final String NEWS_PUB_DATE = "pubDate";
	public static final String NEWS_GUID = "guid";
	public static final String NEWS_ENCLOSURE_URL = "enclosure_url";
	public static final String NEWS_ENCLOSURE_MIME_TYPE = "enclosure_mime_type";
	public static final String NEWS_LINK = "link";
	/**
	 * getNews(String) selects rows by the value stored in this column.
	 */
	public static final String NEWS_URL_DISPATCHER = "url_id";


	public static final String TABLE_CHANNELS = "channels";

	public static final String CHANNEL_URL = "channel_url";
	public static final String CHANNEL_TITLE = "channel_title";
	/**
	 * Holds 0 for rows written by addChannels and CHANNEL_TYPE_CUSTOM for rows written by
	 * addCustomChannel; removeCustomChannel deletes only the latter.
	 */
	public static final String CHANNEL_TYPE = "channel_type";

	// CUSTOM - user defined.
	// type 0 - featured channel list
	public static final int CHANNEL_TYPE_CUSTOM = 1;

	private static final String CREATE_NEWS_TABLE_SQL =
			"CREATE TABLE " + TABLE_NEWS + " (" + NEWS_ID + " INTEGER PRIMARY KEY, " + NEWS_TITLE + " TEXT, "
					+ NEWS_DESCRIPTION + " TEXT, "
					+ NEWS_CONTENT + " TEXT, "
					+ NEWS_AUTHOR + " TEXT, "
					+ NEWS_CATEGORY + " TEXT, "
					+ NEWS_CATEGORY_DOMAIN
					+ " TEXT, "
					+ NEWS_PUB_DATE + " TEXT, "
					+ NEWS_GUID + " TEXT , "
					+ NEWS_ENCLOSURE_URL + " TEXT, "
					+ NEWS_ENCLOSURE_MIME_TYPE + " TEXT, "
					+ NEWS_LINK + " TEXT, "
					+ NEWS_URL_DISPATCHER+ " TEXT"+ " );";

	/**
	 * This table has no primary key or unique constraint, so SQLite's INSERT OR REPLACE never
	 * finds a conflict here and simply inserts. Duplicates are kept out only by the deletes that
	 * addCustomChannel and addChannels run first.
	 */
	private static final String CREATE_CHANNELS_TABLE_SQL =
			"CREATE TABLE " + TABLE_CHANNELS + " (" + CHANNEL_TITLE + " TEXT, " + CHANNEL_URL + " TEXT, " + CHANNEL_TYPE + " INTEGER"
					+ " );";

	public RChDataBase(Context context) {
		super(context, DBNAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_NEWS_TABLE_SQL);
		db.execSQL(CREATE_CHANNELS_TABLE_SQL);
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Drops the tables whatever oldVersion and newVersion are, so no data survives an upgrade
		// or a downgrade.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NEWS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHANNELS);
		onCreate(db);
	}

	/**
	 * replace data in db from list of ContentValues (with transaction)
	 *
	 * @param tableName
	 *            name of table in which should call INSERT OR REPLACE
	 * @param items
	 *            list of ContentValues to replace in db; replacing stops at the
	 *            first failed item
	 * @return false if the list is empty or an exception occurred, otherwise
	 *         true
	 */
	public boolean replaceData(String tableName, List<ContentValues> items) {
		if (items == null || items.isEmpty()) {
			return false;
		}

		SQLiteDatabase db = getWritableDatabase();
		long result = -1;
		try {
			db.beginTransaction();
			for (ContentValues item : items) {
				// In the news table, a row whose _id already exists is overwritten instead of
				// being added a second time.
				result = db.replace(tableName, null, item);
				if (-1 == result) {
					Log.e(LOG_TAG, "replace data error " + item);
					// After this break the transaction is still marked successful. The rows before
					// the failed one are committed and the method returns true.
					break;
				}
			}
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error replace data. Table name: " + tableName, e);
			return false;
		} finally {
			// Commits only if setTransactionSuccessful ran; if an exception was thrown, every
			// replace in this call is rolled back.
			db.endTransaction();
		}
	}

	/**
	 * replace single row in db from ContentValues
	 *
	 * @param tableName
	 *            name of table in which should call INSERT OR REPLACE
	 * @param item
	 *            ContentValues to replace in db
	 * @return true only if data was successful replaced, in opposite false
	 */
	public boolean replaceData(String tableName, ContentValues item) {
		if (item == null) {
			return false;
		}
		SQLiteDatabase db = getWritableDatabase();
		long result = db.replace(tableName, null, item);
		if (-1 == result) {
			Log.e(LOG_TAG, "replace data error " + item);
		}
		// The replace runs without a transaction, so a successful row is stored at once.
		return -1 != result;
	}

	/**
	 * Returns an open cursor that the caller must close, or null if the query throws. The _id
	 * column comes first, as Android's CursorAdapter requires.
	 */
	public Cursor getNews(String urlDispatcher) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			String[] columns = { NEWS_ID, NEWS_DESCRIPTION, NEWS_TITLE, NEWS_PUB_DATE, NEWS_ENCLOSURE_URL };

			cursor = db.query(TABLE_NEWS, columns, NEWS_URL_DISPATCHER + " = ?", new String[] {urlDispatcher}, null, null,
					null);
		} catch (Exception e) {

		}
		return cursor;
	}

	public News getNews(int newsID) {
		SQLiteDatabase db = getReadableDatabase();
		News news = new News();
		Cursor cursor = null;
		try {
			cursor = db.query(TABLE_NEWS, null, NEWS_ID + " = ? ", new String[] { newsID + "" }, null, null, null);
			// If no row matches, the News object stays empty and is still returned; null is
			// returned only when an exception occurs.
			if (cursor.moveToFirst()) {
				// Index 0 is _id because a query with null columns returns every column in table
				// order.
				news.setId(cursor.getInt(0));
				news.setAuthor(cursor.getString(cursor.getColumnIndex(NEWS_AUTHOR)));
				news.setEnclosure_url(cursor.getString(cursor.getColumnIndex(NEWS_ENCLOSURE_URL)));
				news.setEnclosure_mime_type(cursor.getString(cursor.getColumnIndex(NEWS_ENCLOSURE_MIME_TYPE)));
				news.setCategory(cursor.getString(cursor.getColumnIndex(NEWS_CATEGORY)));
				news.setCategory_domain(cursor.getString(cursor.getColumnIndex(NEWS_CATEGORY_DOMAIN)));
				news.setDescription(cursor.getString(cursor.getColumnIndex(NEWS_DESCRIPTION)));
				news.setContent(cursor.getString(cursor.getColumnIndex(NEWS_CONTENT)));
				news.setGuid(cursor.getString(cursor.getColumnIndex(NEWS_GUID)));
				news.setLink(cursor.getString(cursor.getColumnIndex(NEWS_LINK)));
				news.setPub_date(cursor.getString(cursor.getColumnIndex(NEWS_PUB_DATE)));
				news.setTitle(cursor.getString(cursor.getColumnIndex(NEWS_TITLE)));
			}
		} catch (Exception e) {
			news = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return news;

	}

	/**
	 *
	 * @param strName
	 * @param strUrl
	 * @return all stored channels
	 */
	public List<Map<String, String>> addCustomChannel(String strName, String strUrl) {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			return null;
		}
		long result = -1;
		ContentValues cv;
		try {
			db.beginTransaction();
			// Removes any row with the same title and url, of either type. Adding the same pair
			// twice therefore leaves one row, and a matching featured entry becomes custom.
			db.delete(TABLE_CHANNELS, CHANNEL_TITLE + " = ? and " + CHANNEL_URL + " = ?", new String[] { strName, strUrl });
			cv = new ContentValues();
			cv.put(CHANNEL_TITLE, strName);
			cv.put(CHANNEL_URL, strUrl);
			cv.put(CHANNEL_TYPE, CHANNEL_TYPE_CUSTOM);

			result = db.insert(TABLE_CHANNELS, null, cv);

			if (-1 == result) {
				Log.e(LOG_TAG, "replace data error " + cv);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error replace data. Table name: " + TABLE_CHANNELS, e);
		} finally {
			db.endTransaction();
		}
		// Passing null means a read error makes this method return null.
		return getChannels(null);
	}

	public boolean removeCustomChannel(String title, String url) {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			return false;
		}
		try {
			// Returns true when at least one matching custom row was deleted. It returns false
			// when nothing matched or the delete threw.
			return 1 <= db.delete(TABLE_CHANNELS, CHANNEL_TYPE + " = ? AND " + CHANNEL_TITLE + " = ? AND " + CHANNEL_URL + " = ?", new String[] {
					CHANNEL_TYPE_CUSTOM + "", title, url });
		} catch (Exception e) {

		}
		return false;
	}

	/**
	 *
	 * @param channels
	 * @return all stored channels
	 */

	public List<Map<String, String>> addChannels(List<Map<String, String>> channels) {
		// channels must not be null; the toString call here and the loop below both dereference
		// it.
		Log.d(LOG_TAG, channels.toString());

		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			return channels;
		}
		long result = -1;
		ContentValues cv;
		try {
			db.beginTransaction();
			// Clears only the featured rows, so the user's custom channels survive a refresh.
			db.delete(TABLE_CHANNELS, CHANNEL_TYPE + " = 0", null);
			cv = new ContentValues();
			// Each map is expected to carry "title" and "url" keys. A missing key stores NULL in
			// that column.
			for (Map<String, String> i : channels) {

				cv = new ContentValues();
				cv.put(CHANNEL_TITLE, i.get("title"));
				cv.put(CHANNEL_URL, i.get("url"));
				cv.put(CHANNEL_TYPE, 0);

				// Acts as a plain insert, because the channels table has no key to conflict on.
				result = db.replace(TABLE_CHANNELS, null, cv);
				if (-1 == result) {
					Log.e(LOG_TAG, "replace data error " + cv);
					break;
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error replace data. Table name: " + TABLE_CHANNELS, e);
		} finally {
			db.endTransaction();
		}
		// The input list is the fallback, so callers still get these channels if the re-read
		// fails.
		return getChannels(channels);
	}

	public List<Map<String, String>> getChannels(List<Map<String, String>> defaultChannelList) {
		List<Map<String, String>> channels = null;
		Cursor cursor = null;
		SQLiteDatabase db = getReadableDatabase();
		try {
			channels = new ArrayList<Map<String, String>>();
			// The DESC marker is inside an SQL comment, so the type sorts ascending and featured
			// rows (0) come before custom ones (1). Within a type, rows are ordered by lower-cased
			// title, with the raw title breaking ties. For example, "Abc" sorts before "abc"
			// because uppercase letters have lower byte values.
			cursor = db.query(TABLE_CHANNELS, new String[] { CHANNEL_TITLE, CHANNEL_URL, CHANNEL_TYPE }, null, null, null, null, CHANNEL_TYPE + " /*DESC*/ , LOWER(" + CHANNEL_TITLE + "), " + CHANNEL_TITLE);
			while (cursor.moveToNext()) {
				Map<String, String> tmpMap = new HashMap<String, String>();
				// The type column is read by the query but not copied into the map, so callers
				// cannot tell featured rows from custom ones.
				tmpMap.put("title", cursor.getString(0));
				tmpMap.put("url", cursor.getString(1));
				channels.add(tmpMap);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "getChannels error", e);
			return defaultChannelList;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return channels;
	}
}
