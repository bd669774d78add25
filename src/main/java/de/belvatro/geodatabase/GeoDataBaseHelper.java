/*
 * Caches geocoded coordinates in a local SQLite table named geocoder, keyed by a string, so
 * markers need not be geocoded again. One shared helper comes from getInstance; getGeoCode and
 * addGeoCode read and write rows. Two static methods copy the database file in from app assets or
 * out to external storage. backupDatabase uses the shared helper's context, so getInstance must
 * have run first.
 */
package de.belvatro.geodatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GeoDataBaseHelper extends SQLiteOpenHelper {

	public static final String DB_GEODAT_COLS[] = new String[] { "key", "lat",
			"lng" };
	private static final int DB_VERSION = 1;
	private static final String DB_GEODAT = "geocoder";
	private static final String TAG = "GeoDataBaseHelper";
	private final Context context;

	static private GeoDataBaseHelper helper = null;

	/**
	 * Synchronized so pool threads racing on first use create only one helper; later calls ignore
	 * their context argument.
	 */
	public static synchronized GeoDataBaseHelper getInstance(
			Context context) {
		if (GeoDataBaseHelper.helper == null) {
			GeoDataBaseHelper.helper = new GeoDataBaseHelper(context);
		}
		return GeoDataBaseHelper.helper;
	}

	private GeoDataBaseHelper(Context ctx) {
		super(ctx, DB_GEODAT, null, DB_VERSION);
		this.context = ctx;

	}

	/**
	 * Returns null for a null or empty key, for a missing row, or when the query throws; otherwise
	 * it returns key, lat and lng.
	 */
	public final ContentValues getGeoCode(String key) {
		ContentValues cv = null;

		if (key != null && !key.isEmpty()) {
			try {

				SQLiteDatabase rdb = this.getReadableDatabase();

				Cursor rc = rdb
						.query(DB_GEODAT, DB_GEODAT_COLS, "key=?",
								new String[] { key }, null, null, null);
				if (rc.moveToFirst()) {
					cv = new ContentValues();
					cv.put("key", key);
					cv.put("lat",
							rc.getDouble(rc.getColumnIndex(DB_GEODAT_COLS[1])));
					cv.put("lng",
							rc.getDouble(rc.getColumnIndex(DB_GEODAT_COLS[2])));

				}
				rc.close();

			} catch (Exception e) {
				Log.e(TAG, "addGeoCode Excpetion: " + e.getMessage());
			}

		}
		return cv;
	}

	public void addGeoCode(String key, double lat, double lng) {
		try {
			SQLiteDatabase wdb = this.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("key", key);
			cv.put("lat", lat);
			cv.put("lng", lng);

			// The key's UNIQUE constraint says ON CONFLICT REPLACE, so inserting an existing key
			// replaces its row instead of throwing. Other failures are logged and swallowed.
			wdb.insertOrThrow(DB_GEODAT, null, cv);
		} catch (Exception e) {
			Log.e(TAG, "addGeoCode Excpetion: " + e.getMessage());
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The database file and its table share the name geocoder.
		final String sql = "CREATE TABLE IF NOT EXISTS geocoder (key varchar(16), lat double not null , lng double not null, CONSTRAINT uniqueIdx UNIQUE (key) ON CONFLICT REPLACE);";

		Log.d(TAG, "CREATE: " + sql);

		db.execSQL(sql);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "onUpgrade");
		// Any version change drops the table, so cached coordinates are lost and must be geocoded
		// again.
		db.execSQL("DROP table geocoder;");
		db.execSQL("CREATE TABLE IF NOT EXISTS geocoder (key varchar(16), lat double not null , lng double not null, CONSTRAINT uniqueIdx UNIQUE (key) ON CONFLICT REPLACE);");

	}

	/**
	 * Overwrites the database file with the bundled asset, 1 KB per read, and returns false on any
	 * exception.
	 */
	public static boolean restoreGeoCoderDB(Context ctx) {

		try {
			Log.e(TAG, "RESTORE GEOCODER DB");

			InputStream myInput = ctx.getAssets().open("geocoder.db");

			// Writes to getDatabasePath, the file the open helper opens.
			String outFileName = ctx.getDatabasePath(DB_GEODAT).getPath();

			OutputStream myOutput = new FileOutputStream(outFileName);

			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			myOutput.flush();
			myOutput.close();
			myInput.close();

			return true;
		} catch (Exception e) {
			Log.e("error", e.toString());
		}
		return false;

	}

	public static void backupDatabase() {
		FileInputStream fis;

		try {
			Log.e(TAG,
					"backupDatabase() --> "
							+ helper.context.getDatabasePath(DB_GEODAT));
			fis = new FileInputStream(
					helper.context.getDatabasePath(DB_GEODAT));
			FileOutputStream fos = new FileOutputStream(
					"/mnt/sdcard/geocoder.db");
			try {
				// Copies one byte per read call until read returns -1 at end of file.
				int i;
				i = fis.read();
				while (i != -1) {
					fos.write(i);
					i = fis.read();
				}
			} catch (IOException e) {
				Log.e(TAG, "Exception:" + e.getMessage());
			} finally {
				try {
					fis.close();
					fos.close();
				} catch (IOException e) {
					Log.e(TAG, "Exception:" + e.getMessage());
				}
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Exception:" + e.getMessage());
		}

	}

}
