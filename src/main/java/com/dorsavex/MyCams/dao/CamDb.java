/*
 * Defines the single camera table: its column names, their positions in a query result, and the
 * SQLite file that holds it under a MyCams folder on external storage. onCreate builds the full
 * twenty-column table for version 5. onUpgrade brings an older file to version 5 by adding only
 * the columns that version lacked and filling existing rows with default values. The numeric
 * positions are correct only when a query lists the columns in the same order they are declared
 * here, as CamSqlLite's projection does.
 */
package com.dorsavex.MyCams.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

public class CamDb extends SQLiteOpenHelper {
	/**
	 * Column names shared with CamSqlLite, which uses them in query projections, WHERE clauses and
	 * ContentValues keys.
	 */
	public static final String TABLE_CAM = "cams";
	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	public static final String KEY_IP = "ip";
	public static final String KEY_PORT = "port";
	public static final String KEY_LOGIN = "login";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_DETECTION = "detection";
	public static final String KEY_PREFERED = "prefered";
	public static final String KEY_TYPE = "type";
	public static final String KEY_HTTPS = "https";
	public static final String KEY_H264 = "h264";
	public static final String KEY_SHORT_STEP = "short_step";
	public static final String KEY_LONG_STEP = "long_step";
	public static final String KEY_FORCE_SNAP = "force_snap";
	public static final String KEY_SNAP_REFRESH_RATE = "snap_refresh_rate";
	public static final String KEY_AUTO_SNAP = "auto_snap";
	public static final String KEY_PERIOD_SNAP = "period_snap";
	public static final String KEY_START_SNAP = "start_snap";
	public static final String KEY_REQUEST_CODE = "request_code";
	public static final String KEY_STREAM_TYPE = "stream_type";
	
	/**
	 * Zero-based cursor indexes that follow the declaration order above; for example, a row read
	 * through CamSqlLite's allColumns has the stream type at index 19. Adding a column means
	 * updating both lists in step.
	 */
	public static final int NUM_KEY_ID = 0;
	public static final int NUM_KEY_NAME = 1;
	public static final int NUM_KEY_IP = 2;
	public static final int NUM_KEY_PORT = 3;
	public static final int NUM_KEY_LOGIN = 4;
	public static final int NUM_KEY_PASSWORD = 5;
	public static final int NUM_KEY_DETECTION = 6;
	public static final int NUM_KEY_PREFERED = 7;
	public static final int NUM_KEY_TYPE = 8;
	public static final int NUM_KEY_HTTPS = 9;
	public static final int NUM_KEY_H264 = 10;
	public static final int NUM_KEY_SHORT_STEP = 11;
	public static final int NUM_KEY_LONG_STEP = 12;
	public static final int NUM_KEY_FORCE_SNAP = 13;
	public static final int NUM_KEY_SNAP_REFRESH_RATE = 14;
	public static final int NUM_KEY_AUTO_SNAP= 15;
	public static final int NUM_KEY_PERIOD_SNAP = 16;
	public static final int NUM_KEY_START_SNAP = 17;
	public static final int NUM_KEY_REQUEST_CODE = 18;
	public static final int NUM_KEY_STREAM_TYPE = 19;

	static final String DATABASE_NAME = "cams.db";
	/**
	 * When a file on disk has a lower number, the helper calls onUpgrade with that number as
	 * oldVersion and 5 as newVersion.
	 */
	static final int DATABASE_VERSION = 5;
	private SQLiteDatabase bdd;
	private Context context;

	/**
	 * Complete version-5 schema, with columns in NUM_KEY order. CamSqlLite writes the BOOLEAN
	 * columns as the integers 0 or 1.
	 */
	final String CREATE_BDD = "CREATE TABLE " + TABLE_CAM + " ("
			+ KEY_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_NAME
			+ " TEXT NOT NULL, " + KEY_IP
			+ " TEXT NOT NULL, " + KEY_PORT + " INTERGER NOT NULL, "
			+ KEY_LOGIN + " TEXT, " + KEY_PASSWORD + " TEXT, "
			+ KEY_DETECTION + " TEXT, " + KEY_PREFERED + " BOOLEAN,"
			+ KEY_TYPE + " TEXT,"
			+ KEY_HTTPS + " BOOLEAN,"
			+ KEY_H264 + " BOOLEAN,"
			+ KEY_SHORT_STEP + " INTEGER,"
			+ KEY_LONG_STEP+ " INTEGER,"
			+ KEY_FORCE_SNAP + " BOOLEAN,"
			+ KEY_SNAP_REFRESH_RATE + " INTEGER,"
			+ KEY_AUTO_SNAP + " BOOLEAN,"
			+ KEY_PERIOD_SNAP + " TEXT,"
			+ KEY_START_SNAP + " TEXT,"
			+ KEY_REQUEST_CODE + " INTEGER,"
			+ KEY_STREAM_TYPE + " TEXT"
			+ ");";

	public CamDb(Context context) {
		// An absolute path is passed as the database name, so the helper opens cams.db in the
		// MyCams folder of external storage instead of app-private storage. The file is not opened
		// until getWritableDatabase is first called.
		super(context, Environment.getExternalStorageDirectory()
				+ "/MyCams/" + DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_BDD);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if( oldVersion == 1 && newVersion == 5 ) {
			// A version-1 table stops at type, so the eleven columns from https through
			// stream_type are added here. ADD COLUMN leaves existing rows with null in the new
			// columns.
			db.execSQL("ALTER TABLE " + TABLE_CAM + " ADD COLUMN " +	KEY_HTTPS + " BOOLEAN");
			db.execSQL("ALTER TABLE " + TABLE_CAM + " ADD COLUMN " +	KEY_H264 + " BOOLEAN");
			db.execSQL("ALTER TABLE " + TABLE_CAM + " ADD COLUMN " +	KEY_SHORT_STEP + " INTEGER");
			db.execSQL("ALTER TABLE " + TABLE_CAM + " ADD COLUMN " +	KEY_LONG_STEP+ " INTEGER");
			db.execSQL("ALTER TABLE " + TABLE_CAM + " ADD COLUMN " +	KEY_FORCE_SNAP + " BOOLEAN");
			db.execSQL("ALTER TABLE " + TABLE_CAM + " ADD COLUMN " +	KEY_SNAP_REFRESH_RATE + " INTEGER");
			db.execSQL("ALTER TABLE " + TABLE_CAM + " ADD COLUMN " +	KEY_AUTO_SNAP + " BOOLEAN");
			db.execSQL("ALTER TABLE " + TABLE_CAM + " ADD COLUMN " +	KEY_PERIOD_SNAP + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_CAM + " ADD COLUMN " +	KEY_START_SNAP + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_CAM + " ADD COLUMN " +	KEY_REQUEST_CODE + " INTEGER");
			db.execSQL("ALTER TABLE " + TABLE_CAM + " ADD COLUMN " +	KEY_STREAM_TYPE + " TEXT");
			// These UPDATEs have no WHERE clause, so they fill every existing row, and they can
			// only run after the ALTERs above. The defaults written are 0 for flags and the
			// request code, 10 and 30 for the short and long steps, 30 for the refresh rate,
			// 'Nothing', '12:00' and 'MAIN'.
			db.execSQL("UPDATE " + TABLE_CAM + " SET "+ KEY_HTTPS +"='0'");
			db.execSQL("UPDATE " + TABLE_CAM + " SET "+ KEY_H264 +"='0'");
			db.execSQL("UPDATE " + TABLE_CAM + " SET "+ KEY_SHORT_STEP +"='10'");
			db.execSQL("UPDATE " + TABLE_CAM + " SET "+ KEY_LONG_STEP +"='30'");
			db.execSQL("UPDATE " + TABLE_CAM + " SET "+ KEY_FORCE_SNAP +"='0'");
			db.execSQL("UPDATE " + TABLE_CAM + " SET "+ KEY_SNAP_REFRESH_RATE +"='30'");
			db.execSQL("UPDATE " + TABLE_CAM + " SET "+ KEY_AUTO_SNAP +"='0'");
			db.execSQL("UPDATE " + TABLE_CAM + " SET "+ KEY_PERIOD_SNAP +"='Nothing'");
			db.execSQL("UPDATE " + TABLE_CAM + " SET "+ KEY_START_SNAP +"='12:00'");
			db.execSQL("UPDATE " + TABLE_CAM + " SET "+ KEY_REQUEST_CODE +"='0'");
			db.execSQL("UPDATE " + TABLE_CAM + " SET "+ KEY_STREAM_TYPE +"='MAIN'");
		}
		else if( oldVersion == 2 && newVersion == 5 ) {
			// A version-2 table already has https, h264 and both step columns, so only the seven
			// columns from force_snap onward are added and filled.
			db.execSQL("ALTER TABLE " + TABLE_CAM + " ADD COLUMN " +	KEY_FORCE_SNAP + " BOOLEAN");
			db.execSQL("ALTER TABLE " + TABLE_CAM + " ADD COLUMN " +	KEY_SNAP_REFRESH_RATE + " INTEGER");
			db.execSQL("ALTER TABLE " + TABLE_CAM + " ADD COLUMN " +	KEY_AUTO_SNAP + " BOOLEAN");
			db.execSQL("ALTER TABLE " + TABLE_CAM + " ADD COLUMN " +	KEY_PERIOD_SNAP + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_CAM + " ADD COLUMN " +	KEY_START_SNAP + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_CAM + " ADD COLUMN " +	KEY_REQUEST_CODE + " INTEGER");
			db.execSQL("ALTER TABLE " + TABLE_CAM + " ADD COLUMN " +	KEY_STREAM_TYPE + " TEXT");
			db.execSQL("UPDATE " + TABLE_CAM + " SET "+ KEY_FORCE_SNAP +"='0'");
			db.execSQL("UPDATE " + TABLE_CAM + " SET "+ KEY_SNAP_REFRESH_RATE +"='30'");
			db.execSQL("UPDATE " + TABLE_CAM + " SET "+ KEY_AUTO_SNAP +"='0'");
			db.execSQL("UPDATE " + TABLE_CAM + " SET "+ KEY_PERIOD_SNAP +"='Nothing'");
			db.execSQL("UPDATE " + TABLE_CAM + " SET "+ KEY_START_SNAP +"='12:00'");
			db.execSQL("UPDATE " + TABLE_CAM + " SET "+ KEY_REQUEST_CODE +"='0'");
			db.execSQL("UPDATE " + TABLE_CAM + " SET "+ KEY_STREAM_TYPE +"='MAIN'");
		}
		else if( oldVersion == 3 && newVersion == 5 ) {
			// A version-3 table lacks the five columns from auto_snap through stream_type.
			db.execSQL("ALTER TABLE " + TABLE_CAM + " ADD COLUMN " +	KEY_AUTO_SNAP + " BOOLEAN");
			db.execSQL("ALTER TABLE " + TABLE_CAM + " ADD COLUMN " +	KEY_PERIOD_SNAP + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_CAM + " ADD COLUMN " +	KEY_START_SNAP + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_CAM + " ADD COLUMN " +	KEY_REQUEST_CODE + " INTEGER");
			db.execSQL("ALTER TABLE " + TABLE_CAM + " ADD COLUMN " +	KEY_STREAM_TYPE + " TEXT");
			db.execSQL("UPDATE " + TABLE_CAM + " SET "+ KEY_AUTO_SNAP +"='0'");
			db.execSQL("UPDATE " + TABLE_CAM + " SET "+ KEY_PERIOD_SNAP +"='Nothing'");
			db.execSQL("UPDATE " + TABLE_CAM + " SET "+ KEY_START_SNAP +"='12:00'");
			db.execSQL("UPDATE " + TABLE_CAM + " SET "+ KEY_REQUEST_CODE +"='0'");
			db.execSQL("UPDATE " + TABLE_CAM + " SET "+ KEY_STREAM_TYPE +"='MAIN'");
		}
		else if( oldVersion == 4 && newVersion == 5 ) {
			// A version-4 table lacks only the stream type. The 'MAIN' default written here
			// matches the fallback that CamSqlLite.cursorToCam uses when that column is null.
			db.execSQL("ALTER TABLE " + TABLE_CAM + " ADD COLUMN " +	KEY_STREAM_TYPE + " TEXT");
			db.execSQL("UPDATE " + TABLE_CAM + " SET "+ KEY_STREAM_TYPE +"='MAIN'");
		}
	}

}
