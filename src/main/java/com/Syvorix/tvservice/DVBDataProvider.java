package com.Syvorix.tvservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Content provider over the DVB database: the path of the URI names the table (evt_table or
 * srv_table). The same database is shared with tvservice and, through getNativeHandle, with the
 * tuner library.
 */
public class DVBDataProvider extends ContentProvider {
	private static final String DB_NAME = "dvb.db";
	private static final String FILE_DB_NAME = "dvb_file.db";
	/**
	 * Shared by evt_table in dvb.db and by filedb.evt_table, so both tables keep identical
	 * columns.
	 */
	private static final String EVT_COLUMNS = "(db_id integer primary key autoincrement, db_ts_id integer, network_id integer, "
			+ "db_srv_id integer, event_id integer, name text, start integer, end integer, descr text, ext_descr text, "
			+ "rrt_ratings text, sub_flag integer default 0)";

	/**
	 * One helper per process. The provider, the static callers and getNativeHandle all go through
	 * it.
	 */
	private static DVBDatabase mDatabase = null;

	/**
	 * Database helper; evt_table and srv_table live in the main file, and filedb is attached to
	 * hold the events kept by syncDatabase.
	 */
	public static class DVBDatabase extends SQLiteOpenHelper {
		private final String mFileDbPath;

		DVBDatabase(Context context) {
			// onCreate runs only when dvb.db does not exist yet. onUpgrade is empty, so raising
			// the version alone changes no tables.
			super(context, DB_NAME, null, 1);
			mFileDbPath = context.getDatabasePath(FILE_DB_NAME).getAbsolutePath();
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table evt_table " + EVT_COLUMNS);
			db.execSQL("create table srv_table (db_id integer primary key autoincrement, db_ts_id integer, network_id integer, "
					+ "db_srv_id integer, name text, freq integer, favorite integer default 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			// The attachment lasts only for this connection, so it is redone on every open. Once
			// attached, the second file's tables are reached as filedb.<table>.
			db.execSQL("attach database ? as filedb", new Object[] { mFileDbPath });
			// "if not exists" makes this a no-op on every open after the first one against the
			// same file.
			db.execSQL("create table if not exists filedb.evt_table " + EVT_COLUMNS);
		}

		/**
		 * The handle the tuner library is given to reach this database; it names this open
		 * database, and the library checks it against the one getDatabase returns.
		 */
		public int getNativeHandle() {
			// The value names the SQLiteDatabase object, not the file. After closeDatabase and a
			// new open, a handle taken earlier refers to an object that is gone.
			return System.identityHashCode(getWritableDatabase());
		}
	}

	public static synchronized DVBDatabase openDatabase(Context context) {
		if (mDatabase == null) {
			// The application context is used so that the static helper never holds on to an
			// activity.
			mDatabase = new DVBDatabase(context.getApplicationContext());
		}
		return mDatabase;
	}

	public static synchronized void closeDatabase() {
		if (mDatabase != null) {
			mDatabase.close();
			// Cleared so that the next openDatabase builds a fresh helper. getDatabase returns
			// null in between.
			mDatabase = null;
		}
	}

	/**
	 * This never opens anything. It returns null before the first openDatabase and after
	 * closeDatabase.
	 */
	public static synchronized DVBDatabase getDatabase() {
		return mDatabase;
	}

	private SQLiteDatabase db() {
		return openDatabase(getContext()).getWritableDatabase();
	}

	private static String table(Uri uri) {
		// Only the last segment counts. For example, ".../srv_table/5" names a table called "5",
		// not a row of srv_table.
		return uri.getLastPathSegment();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = db().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
		// This ties the cursor to the uri, so the notifyChange calls in insert, delete and update
		// refresh it.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/" + table(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db().insert(table(uri), null, values);
		// SQLiteDatabase.insert returns -1 on failure. In that case nothing is notified and the
		// caller gets null.
		if (id < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = db().delete(table(uri), selection, selectionArgs);
		// Observers are notified even when no row matched.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = db().update(table(uri), values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
