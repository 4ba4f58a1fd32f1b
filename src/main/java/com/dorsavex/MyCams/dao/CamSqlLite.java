/*
 * Reads and writes camera records in the cams table. Every public method opens the writable
 * database, runs its queries or writes, and closes the helper before returning, so no connection
 * stays open between calls. Cam fields are turned into ContentValues, with flags stored as the
 * integers 0 or 1, and rows are read back by cursorToCam using fixed column positions. createCam
 * and updateCam first check for an existing record, by name or by id, and throw on the wrong
 * result. When the camera being written is preferred, they clear every preferred flag before
 * writing, so these paths leave at most one row with prefered = 1.
 */
package com.dorsavex.MyCams.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorsavex.MyCams.exception.CamDuplactedException;
import com.dorsavex.MyCams.exception.CamNotFoundException;
import com.dorsavex.MyCams.exception.CamRemovalException;
import com.dorsavex.MyCams.vo.Cam;

import java.util.ArrayList;
import java.util.List;

public class CamSqlLite {
	public CamDb bdd;
	private SQLiteDatabase database;
	public Context context;
	static final String TABLE_CAMS = "cams";
	/**
	 * Projection used by every query. Its order must match the CamDb NUM_KEY positions, because
	 * cursorToCam reads columns by index rather than by name.
	 */
	private String[] allColumns = {	CamDb.KEY_ID,
									CamDb.KEY_NAME,
									CamDb.KEY_IP,
									CamDb.KEY_PORT,
									CamDb.KEY_LOGIN,
									CamDb.KEY_PASSWORD,
									CamDb.KEY_DETECTION,
									CamDb.KEY_PREFERED,
									CamDb.KEY_TYPE,
									CamDb.KEY_HTTPS,
									CamDb.KEY_H264,
									CamDb.KEY_SHORT_STEP,
									CamDb.KEY_LONG_STEP,
									CamDb.KEY_FORCE_SNAP,
									CamDb.KEY_SNAP_REFRESH_RATE,
									CamDb.KEY_AUTO_SNAP,
									CamDb.KEY_PERIOD_SNAP,
									CamDb.KEY_START_SNAP,
									CamDb.KEY_REQUEST_CODE,
									CamDb.KEY_STREAM_TYPE};

	public CamSqlLite(Context context) {
		this.context = context;
		bdd = new CamDb(context);
	}

	private void open() {
		// On first use this creates or upgrades the file through CamDb.onCreate or onUpgrade.
		database = bdd.getWritableDatabase();
	}

	private void close() {
		// Closes the helper's database; the database field then refers to a closed connection
		// until open is called again.
		bdd.close();
	}

	public CamDb getBDD() {
		return bdd;
	}

	/**
	 * Rejects a camera whose name already exists, using a separate query before the insert.
	 * Returns the row id from insert, which Android sets to -1 when the insert fails.
	 */
	public long createCam(Cam cam) throws CamDuplactedException {
		Cam result = getCamByName(cam);
		if (result != null)
			throw new CamDuplactedException("cam " + cam.getName() + " already exists");

		ContentValues values = new ContentValues();
		values.put(CamDb.KEY_NAME, cam.getName());
		values.put(CamDb.KEY_IP, cam.getIp());
		values.put(CamDb.KEY_PORT, cam.getPort());
		values.put(CamDb.KEY_LOGIN, cam.getLogin());
		values.put(CamDb.KEY_PASSWORD, cam.getPassword());
		values.put(CamDb.KEY_DETECTION, cam.getDetection());
		// Flags are stored as 1 for true and 0 for anything else; cursorToCam reads back only the
		// value 1 as true.
		int is_prefered = 0;
		if(cam.isPrefered() == true)
			is_prefered = 1;
		values.put(CamDb.KEY_PREFERED, is_prefered);
		values.put(CamDb.KEY_TYPE, cam.getType());
		// booleen:  0 ou 1, ‹Ÿgal ainsi  1 si true,0 si false.
		int isHttps = 0;
		if(cam.isHttps()==true) isHttps = 1;
		values.put(CamDb.KEY_HTTPS, isHttps);
		values.put(CamDb.KEY_STREAM_TYPE, cam.getStreamType());
		// h264 toujours enregistre a 0 a la creation
		int isH264 = 0;
		if(cam.isH264()==true) isH264 = 0;
		values.put(CamDb.KEY_H264, isH264);
		values.put(CamDb.KEY_SHORT_STEP, cam.getShortStep());
		values.put(CamDb.KEY_LONG_STEP, cam.getLongStep());
		// The same 0/1 mapping written inline.
		values.put(CamDb.KEY_FORCE_SNAP, (cam.isForceSnapshot()==true)?(1):(0));
		values.put(CamDb.KEY_SNAP_REFRESH_RATE, cam.getSnapshotRefreshRate());
		values.put(CamDb.KEY_AUTO_SNAP, (cam.isAutoSnapshot()==true)?(1):(0));
		// New rows always start with the same schedule defaults that CamDb.onUpgrade writes,
		// whatever schedule values cam carries.
		values.put(CamDb.KEY_PERIOD_SNAP, "Nothing");
		values.put(CamDb.KEY_START_SNAP, "12:00");
		values.put(CamDb.KEY_REQUEST_CODE, 0);
				
		// FIXME faire une requete unique ?
		if (cam.isPrefered() == true)
			clearPreferdFlag();

		open();
		long id = database.insert(TABLE_CAMS, null, values);
		close();
		
		return id;
	}

	/**
	 * Throws if no row has cam's id. The value returned is the number of rows the update changed,
	 * which is 1 for an existing id, not a row id.
	 */
	public long updateCam(Cam cam) throws CamNotFoundException {
		Cam result = getCamById(cam);
		if (result == null)
			throw new CamNotFoundException("cam " + cam.getId() + " not found");

		ContentValues values = new ContentValues();
		values.put(CamDb.KEY_NAME, cam.getName());
		values.put(CamDb.KEY_IP, cam.getIp());
		values.put(CamDb.KEY_PORT, cam.getPort());
		values.put(CamDb.KEY_LOGIN, cam.getLogin());
		values.put(CamDb.KEY_PASSWORD, cam.getPassword());
		values.put(CamDb.KEY_DETECTION, cam.getDetection());
		int is_prefered = 0;
		if(cam.isPrefered() == true)
			is_prefered = 1;
		values.put(CamDb.KEY_PREFERED, is_prefered);
		values.put(CamDb.KEY_TYPE, cam.getType());
		// booleen:  0 ou 1,‹Ÿgal ainsi  1 si true ,0 si false.
		int isHttps = 0;
		if(cam.isHttps()==true) isHttps = 1;
		values.put(CamDb.KEY_HTTPS, isHttps);
		values.put(CamDb.KEY_STREAM_TYPE, cam.getStreamType());
		int isH264 = 0;
		if(cam.isH264()==true) isH264 = 1;
		values.put(CamDb.KEY_H264, isH264);
		values.put(CamDb.KEY_SHORT_STEP, cam.getShortStep());
		values.put(CamDb.KEY_LONG_STEP, cam.getLongStep());
		values.put(CamDb.KEY_FORCE_SNAP, (cam.isForceSnapshot()==true)?(1):(0));
		values.put(CamDb.KEY_SNAP_REFRESH_RATE, cam.getSnapshotRefreshRate());
		values.put(CamDb.KEY_AUTO_SNAP, (cam.isAutoSnapshot()==true)?(1):(0));
		// Unlike createCam, the schedule fields and request code here are taken from cam.
		values.put(CamDb.KEY_PERIOD_SNAP, cam.getPeriodSnapshot());
		values.put(CamDb.KEY_START_SNAP, cam.getYearlyHour());
		values.put(CamDb.KEY_REQUEST_CODE, cam.getRequestCode());
		
		// FIXME faire une requete unique ?
		if (cam.isPrefered() == true)
			clearPreferdFlag();

		open();
		long id = database.update(TABLE_CAMS, values, CamDb.KEY_ID + " = "
				+ cam.getId(), null);
		close();

		return id;
	}

	/**
	 * Sets prefered to 0 on every row that currently has it set to 1, in a single update.
	 */
	private void clearPreferdFlag() {
		ContentValues args = new ContentValues();
		args.put(CamDb.KEY_PREFERED, 0);
		open();
		database.update(TABLE_CAMS, args, CamDb.KEY_PREFERED + "=1", null);
		close();
	}

	/**
	 * Deletes by id. The connection is closed before the exception is thrown when no row matched.
	 */
	public void removeCam(Cam camToRemove) throws CamRemovalException {
		open();
		int number_of_deleted_cams = database.delete(TABLE_CAMS,
				CamDb.KEY_ID + " = " + camToRemove.getId(), null);
		close();

		if (number_of_deleted_cams == 0)
			throw new CamRemovalException("unable to delete cam : "
					+ camToRemove.getName() + " not found");
	}

	/**
	 * The name is passed as a bound argument. Returns the first matching row, or null when no row
	 * matches.
	 */
	public Cam getCamByName(Cam cam) {
		open();
		Cursor c = database.query(TABLE_CAMS, allColumns, CamDb.KEY_NAME
				+ "= ?", new String[] { String.valueOf(cam.getName()) }, null, null, null);
		c.moveToFirst(); // positionne le curseur sur la premiere ligne
		Cam camSelected = cursorToCam(c);
		c.close();
		close();
		return camSelected != null ? camSelected : null;
	}

	/**
	 * Returns true when at least one row has cam's id; the row data itself is not read.
	 */
	public boolean isExistingCamById(Cam cam) {
		open();
		Cursor c = database.query(TABLE_CAMS, allColumns, CamDb.KEY_ID
				+ "= \"" + cam.getId() + "\" ", null, null, null, null);
		c.moveToFirst();
		boolean existing = (c.getCount() != 0) ? true : false;
		c.close();
		close();
		return existing;
	}

	public boolean isExistingCamByName(Cam cam) {
		open();
		Cursor c = database.query(TABLE_CAMS, allColumns, CamDb.KEY_NAME
				+ "= ?", new String[] { String.valueOf(cam.getName()) }, null, null, null);
		c.moveToFirst();
		boolean existing = (c.getCount() != 0) ? true : false;
		c.close();
		close();
		return existing;
	}

	/**
	 * Matches on both the IP address, passed as a bound argument, and the port, so the same
	 * address with a different port counts as a different camera.
	 */
	public boolean isExistingCamByIpPort(Cam cam) {
		open();
		Cursor c = database.query(TABLE_CAMS, allColumns, CamDb.KEY_IP
				+ "= ? AND " + CamDb.KEY_PORT + "= \""
				+ cam.getPort() + "\" " , new String[] { String.valueOf(cam.getIp()) }, null, null, null);
		c.moveToFirst();
		boolean existing = (c.getCount() != 0) ? true : false;
		c.close();
		close();
		return existing;
	}

	/**
	 * Returns null when no row has cam's id.
	 */
	public Cam getCamById(Cam cam) {
		open();
		Cursor c = database.query(TABLE_CAMS, allColumns, CamDb.KEY_ID + " = "
				+ cam.getId() + " ", null, null, null, null);
		c.moveToFirst(); // positionne le curseur sur la premiere ligne
		Cam camSelected = cursorToCam(c);
		c.close();
		close();
		return camSelected;
	}

	/**
	 * Reads the row at the cursor's current position, so the caller must have moved the cursor
	 * first. Returns null only when the cursor has no rows. Null text columns fall back to FOSCAM,
	 * MAIN, Nothing and 12:00.
	 */
	private Cam cursorToCam(Cursor c) {
		Cam cam = null;
		if (c.getCount() == 0)
			return cam;

		cam = new Cam();
		cam.setId(c.getLong(CamDb.NUM_KEY_ID));
		cam.setName(c.getString(CamDb.NUM_KEY_NAME));
		cam.setIp(c.getString(CamDb.NUM_KEY_IP));
		cam.setPort(c.getInt(CamDb.NUM_KEY_PORT));
		cam.setLogin(c.getString(CamDb.NUM_KEY_LOGIN));
		cam.setPassword(c.getString(CamDb.NUM_KEY_PASSWORD));
		cam.setDetection(c.getString(CamDb.NUM_KEY_DETECTION));

		boolean prefered = false;
		// Any stored value other than 1, including 0, gives false.
		int is_prefered = c.getInt(CamDb.NUM_KEY_PREFERED);
		if (is_prefered == 1)
			prefered = true;
		cam.setPrefered(prefered);
		if ( c.getString(CamDb.NUM_KEY_TYPE) != null)
			cam.setType(c.getString(CamDb.NUM_KEY_TYPE));
		else
			cam.setType("FOSCAM");
		boolean isHttps = false;
		if (c.getInt(CamDb.NUM_KEY_HTTPS) == 1) isHttps = true;
		cam.setHttps(isHttps);
		if ( c.getString(CamDb.NUM_KEY_STREAM_TYPE) != null )
			cam.setStreamType(c.getString(CamDb.NUM_KEY_STREAM_TYPE));
		else
			cam.setStreamType("MAIN");
		boolean isH264 = false;
		if (c.getInt(CamDb.NUM_KEY_H264) == 1) isH264 = true;
		cam.setH264(isH264);
		cam.setShortStep(c.getInt(CamDb.NUM_KEY_SHORT_STEP));
		cam.setLongStep(c.getInt(CamDb.NUM_KEY_LONG_STEP));
		boolean isFC = false;
		if(c.getInt(CamDb.NUM_KEY_FORCE_SNAP) == 1) isFC = true;
		cam.setForceSnapshot(isFC);
		cam.setSnapshotRefreshRate(c.getInt(CamDb.NUM_KEY_SNAP_REFRESH_RATE));
		boolean isAUTO = false;
		if(c.getInt(CamDb.NUM_KEY_AUTO_SNAP) == 1) isAUTO = true;
		cam.setAutoSnapshot(isAUTO);
		if( c.getString(CamDb.NUM_KEY_PERIOD_SNAP) !=null )
			cam.setPeriodSnapshot(c.getString(CamDb.NUM_KEY_PERIOD_SNAP));
		else
			cam.setPeriodSnapshot("Nothing");
		if( c.getString(CamDb.NUM_KEY_START_SNAP) !=null )
			cam.setYearlyHour(c.getString(CamDb.NUM_KEY_START_SNAP));
		else
			cam.setYearlyHour("12:00");
		cam.setRequestCode(c.getInt(CamDb.NUM_KEY_REQUEST_CODE));

		return cam;
	}

	/**
	 * Builds the list with the preferred camera first, if there is one, followed by the rows whose
	 * flag is exactly 0, in query order.
	 */
	public List<Cam> getAllCams() {
		List<Cam> allCams = new ArrayList<Cam>();

		Cam preferedCam = getPreferedCam();

		if (preferedCam != null) {
			allCams.add(preferedCam);
		}

		open();
		Cursor cursor = database.query(TABLE_CAMS, allColumns, CamDb.KEY_PREFERED
				+ " = 0 ", null, null, null, null);

		// Each pass maps the row under the cursor and then moves forward, until the cursor is past
		// the last row.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Cam cam = cursorToCam(cursor);
				allCams.add(cam);
				cursor.moveToNext();
			}
		}

		cursor.close();
		close();

		return allCams;
	}

	/**
	 * Returns the first row with prefered = 1, or null when no row has it.
	 */
	public Cam getPreferedCam() {
		Cam camSelected = null;
		open();
		Cursor c = database.query(TABLE_CAMS, allColumns, CamDb.KEY_PREFERED
				+ " = 1 ", null, null, null, null);
		if (c.getCount() != 0) {
			c.moveToFirst();
			camSelected = cursorToCam(c);
		}
		c.close();
		close();
		return camSelected;
	}
}
