/*
 * Robolectric tests of cam administration. They drive CreateCam, EditCam, the main screen,
 * FileChooser and ImportXmlActivity through their views and menus. They then check the rows
 * CamSqlLite reads back, the toasts, the started intents and the files written under external
 * storage. The last test builds database files by hand at versions 1 and 4 and checks that opening
 * them through CamSqlLite keeps the row and fills the defaults.
 */
package com.dorsavex.MyCams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorsavex.MyCams.config.CreateCam;
import com.dorsavex.MyCams.config.EditCam;
import com.dorsavex.MyCams.dao.CamSqlLite;
import com.dorsavex.MyCams.filemngt.FileChooser;
import com.dorsavex.MyCams.filemngt.ImportXmlActivity;
import com.dorsavex.MyCams.vo.Cam;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

/** Adding, editing, deleting, exporting and importing cams. */
@RunWith(RobolectricTestRunner.class)
public class CamManagementTest extends WithCamera {

	/**
	 * Uses the Robolectric application, so it reads the same database the screens write.
	 */
	private final CamSqlLite db = new CamSqlLite(RuntimeEnvironment.getApplication());
	/**
	 * Root of the emulated external storage; the export, mail and import paths are built from it.
	 */
	private final String storage = Environment.getExternalStorageDirectory().getPath();

	@Before
	public void prepareStorage() {
		new File(storage + "/MyCams").mkdirs();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void createCamChecksEachFieldInOrderThenSaves() {
		CreateCam form = Robolectric.buildActivity(CreateCam.class).setup().get();
		// Each row holds a field id, the text to type, and the toast expected when OK is tapped
		// before typing; a null toast means type without tapping. So the port is checked empty,
		// then typed as "x" and checked as not an integer, then given the real port.
		Object[][] steps = { { R.id.name, "Garden", R.string.toast_cam_name_empty },
				{ R.id.ip, "127.0.0.1", R.string.toast_cam_ip_empty },
				{ R.id.port, "x", R.string.toast_cam_port_empty },
				{ R.id.port, "" + camera.port, R.string.toast_cam_port_integer },
				{ R.id.shortstep, "x", null }, { R.id.shortstep, "5", R.string.toast_cam_shortstep_integer },
				{ R.id.longstep, "x", null }, { R.id.longstep, "50", R.string.toast_cam_longstep_integer },
				{ R.id.snapRefreshRate, "x", null }, { R.id.snapRefreshRate, "4", R.string.toast_cam_snaprefreshrate_integer } };
		// Blanks the four numeric fields so the checks see them empty until the steps fill them.
		for (int id : new int[] { R.id.port, R.id.shortstep, R.id.longstep, R.id.snapRefreshRate }) {
			type(form, id, "");
		}
		for (Object[] step : steps) {
			if (step[2] != null) {
				Fixtures.touch(form, R.id.ib_ok);
				assertEquals(form.getString((Integer) step[2]), ShadowToast.getTextOfLatestToast());
			}
			type(form, (Integer) step[0], (String) step[1]);
		}
		// With every field valid, OK saves and closes; the stream type, which was never set, is
		// stored as "MAIN".
		Fixtures.touch(form, R.id.ib_ok);
		assertTrue(form.isFinishing());
		Cam saved = db.getCamByName(new Cam("Garden"));
		assertEquals(camera.port, saved.getPort());
		assertEquals(50, saved.getLongStep());
		assertEquals("MAIN", saved.getStreamType());

		// A second cam with the same name is refused in each locale with that locale's message,
		// and the form stays open.
		for (String[] language : new String[][] { { "en", "already exists" }, { "fr", "existe déjà" } }) {
			RuntimeEnvironment.setQualifiers(language[0]);
			CreateCam again = Robolectric.buildActivity(CreateCam.class).setup().get();
			type(again, R.id.name, "Garden");
			type(again, R.id.ip, "127.0.0.1");
			type(again, R.id.port, "81");
			Fixtures.touch(again, R.id.ib_ok);
			assertEquals("Cam Garden " + language[1], ShadowToast.getTextOfLatestToast());
			assertFalse(again.isFinishing());
		}
	}

	@Test
	public void httpsAndStreamTypeRowsShowOnlyForFoscamHdAndAPreferedCamClearsTheOthers() throws Exception {
		Cam first = Fixtures.saveCam("First", "HEDEN", 81);
		first.setPrefered(true);
		db.updateCam(first);
		ActivityController<CreateCam> opened = Robolectric.buildActivity(CreateCam.class).setup();
		CreateCam form = opened.get();
		Spinner types = (Spinner) form.findViewById(R.id.cam_type_list);
		assertEquals(View.GONE, form.findViewById(R.id.tableRow_https).getVisibility());
		// Position 2 is the type saved below as FOSCAM_HD; selecting it shows the https and stream
		// type rows.
		types.setSelection(2);
		Fixtures.idleUntil(() -> form.findViewById(R.id.tableRow_https).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, form.findViewById(R.id.tableRow_streamtype).getVisibility());
		type(form, R.id.name, "Second");
		type(form, R.id.ip, "127.0.0.1");
		type(form, R.id.port, "82");
		((CheckBox) form.findViewById(R.id.prefered_cam)).setChecked(true);
		((CheckBox) form.findViewById(R.id.https)).setChecked(true);
		// Cycles the activity through pause and restart before saving, so the typed values must
		// survive it.
		opened.pause().stop().restart().start().resume();
		Fixtures.touch(form, R.id.ib_ok);
		Cam second = db.getPreferedCam();
		assertEquals("Second", second.getName());
		assertTrue(second.isHttps());
		assertEquals("FOSCAM_HD", second.getType());
		// Saving Second as the preferred cam clears that flag on First.
		assertFalse(db.getCamByName(first).isPrefered());
	}

	@Test
	public void editCamFillsTheFormSavesExportsMailsAndDeletes() throws Exception {
		Fixtures.saveCam("Garden", "FOSCAM_HD", camera.port);
		ActivityController<EditCam> opened = Robolectric.buildActivity(EditCam.class,
				new Intent().putExtra("camtoedit", "Garden")).setup();
		EditCam form = opened.get();
		assertEquals("" + camera.port, ((TextView) form.findViewById(R.id.port)).getText().toString());
		assertEquals("FOSCAM_HD", ((Spinner) form.findViewById(R.id.cam_type_list)).getSelectedItem());
		assertEquals(View.VISIBLE, form.findViewById(R.id.tableRow_https).getVisibility());

		// The new IP is typed before export and mail, and the database is checked for it only
		// after OK is tapped following the restart.
		type(form, R.id.ip, "localhost");
		// Export writes MyCams/Cam_Garden.xml; mail starts a chooser that wraps an ACTION_SEND
		// carrying the copy in MyCams/tmp.
		Fixtures.touch(form, R.id.ib_import_export);
		assertTrue(new String(Files.readAllBytes(new File(storage + "/MyCams/Cam_Garden.xml").toPath()))
				.contains("<Name>Garden</Name>"));
		Fixtures.touch(form, R.id.ib_mail);
		Intent chooser = shadowOf(form).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(Uri.fromFile(new File(storage + "/MyCams/tmp/Cam_Garden.xml")),
				mail.getParcelableExtra(Intent.EXTRA_STREAM));

		opened.pause().stop().restart().start().resume();
		Fixtures.touch(form, R.id.ib_ok);
		assertTrue(form.isFinishing());
		assertEquals("localhost", db.getCamByName(new Cam("Garden")).getIp());

		form = Robolectric.buildActivity(EditCam.class, new Intent().putExtra("camtoedit", "Garden")).setup().get();
		Fixtures.touch(form, R.id.ib_delete);
		// Deleting asks for confirmation; after the positive button the test waits until the row
		// is gone.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Fixtures.idleUntil(() -> db.getCamByName(new Cam("Garden")) == null);
	}

	@Test
	public void deletingFromTheListRebuildsItAndSelectsTheFirstCam() throws Exception {
		Fixtures.saveCam("Garden", "HEDEN", camera.port);
		Fixtures.saveCam("Porch", "HEDEN", camera.port);
		MainActivity activity = startMain();
		// Taps the view with id 4000 and confirms; afterwards Porch is the cam in use, view 2000
		// shows its name and view 2001 no longer exists.
		Fixtures.touch(activity, 4000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Fixtures.idleUntil(() -> "Porch".equals(activity.used_cam_name));
		assertEquals(1, db.getAllCams().size());
		assertEquals("Porch", ((TextView) activity.findViewById(2000)).getText().toString());
		assertNull(activity.findViewById(2001));
	}

	@Test
	public void exportAllThenImportThroughTheFileChooser() throws Exception {
		Fixtures.saveCam("Garden", "HEDEN", camera.port);
		Fixtures.saveCam("Porch", "FOSCAM", 82);
		MainActivity activity = startMain();
		shadowOf(activity).clickMenuItem(R.id.menu_export);
		File all = new File(storage + "/MyCams/AllCams.xml");
		assertTrue(all.exists());

		// Garden is removed and the export copied into tmp, so importing it should add Garden back
		// and refuse Porch as a duplicate.
		db.removeCam(db.getCamByName(new Cam("Garden")));
		File xml = new File(storage + "/MyCams/tmp/AllCams.xml");
		Files.copy(all.toPath(), xml.toPath());
		shadowOf(activity).clickMenuItem(R.id.menu_import);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		FileChooser chooser = Robolectric.buildActivity(FileChooser.class, request).setup().get();
		ListView list = chooser.getListView();
		// Row 0 is the ".." row, so the first folder in external storage sits at position 1.
		assertEquals("MyCams", ((File) list.getItemAtPosition(1)).getName());
		list.performItemClick(null, 1, 1);
		// Inside MyCams, the ".." row points back to the storage root, followed by the folders
		// Snapshots and tmp in path order, then the file AllCams.xml.
		assertEquals(storage, ((File) list.getItemAtPosition(0)).getPath());
		assertEquals("Snapshots", ((File) list.getItemAtPosition(1)).getName());
		assertEquals("tmp", ((File) list.getItemAtPosition(2)).getName());
		assertEquals("AllCams.xml", ((File) list.getItemAtPosition(3)).getName());
		// Opens tmp at position 2, then picks AllCams.xml, which sits at position 1 after that
		// folder's own ".." row.
		list.performItemClick(null, 2, 2);
		list.performItemClick(null, 1, 1);
		Intent result = shadowOf(chooser).getResultIntent();
		assertEquals(storage + "/MyCams/tmp", result.getStringExtra("GetPath"));
		assertEquals("AllCams.xml", result.getStringExtra("GetFileName"));

		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
		List<Cam> cams = db.getAllCams();
		assertEquals(2, cams.size());
		assertEquals("Garden", cams.get(1).getName());
		assertTrue(ShadowToast.showedToast("Cam Porch " + activity.getString(R.string.toast_cam_already_exists)));

		// A well-formed XML file whose root is not a cam list is refused with its own toast.
		File notCams = new File(storage + "/MyCams/tmp/other.xml");
		try (FileWriter w = new FileWriter(notCams)) {
			w.write("<?xml version=\"1.0\"?><Other/>");
		}
		result.putExtra("GetFileName", "other.xml");
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
		assertEquals(activity.getString(R.string.toast_not_an_xml_camfile), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anXmlOpenedFromAnotherAppIsImportedAndLogged() throws Exception {
		File xml = new File(storage + "/Download/cams.xml");
		xml.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(xml)) {
			w.write("<?xml version=\"1.0\"?><AllCams><Cam><Name>Shed</Name><Type>FOSCAM_HD</Type><Ip>127.0.0.1</Ip>"
					+ "<Port>88</Port><Login>admin</Login><Pwd>x</Pwd><Https>true</Https></Cam></AllCams>");
		}
		// Opening a file URI with ACTION_VIEW imports on create. Shed takes port 88 and https from
		// the XML and gets 10 for the short step and refresh rate it lacks. A copy is expected in
		// myCams/Tmp with a log ending in the import lines.
		Robolectric.buildActivity(ImportXmlActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(xml))).create();
		Cam shed = db.getCamByName(new Cam("Shed"));
		assertEquals(88, shed.getPort());
		assertTrue(shed.isHttps());
		assertEquals(10, shed.getShortStep());
		assertEquals(10, shed.getSnapshotRefreshRate());
		assertTrue(new File(storage + "/myCams/Tmp/imported.xml").exists());
		assertTrue(new String(Files.readAllBytes(new File(storage + "/myCams/Tmp/myCams.log").toPath()))
				.endsWith("After import\nEnd"));
	}

	@Test
	public void upgradingTheDatabaseFromVersionsOneAndFourKeepsTheCamsAndFillsTheDefaults() {
		// Two hand-made layouts: version 1 has the first nine columns, and version 4 adds the
		// columns from https through request_code.
		String[] schemas = { "id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, ip TEXT, port INTEGER, login TEXT,"
				+ " password TEXT, detection TEXT, prefered BOOLEAN, type TEXT",
				"id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, ip TEXT, port INTEGER, login TEXT,"
						+ " password TEXT, detection TEXT, prefered BOOLEAN, type TEXT, https BOOLEAN, h264 BOOLEAN,"
						+ " short_step INTEGER, long_step INTEGER, force_snap BOOLEAN, snap_refresh_rate INTEGER,"
						+ " auto_snap BOOLEAN, period_snap TEXT, start_snap TEXT, request_code INTEGER" };
		int[] versions = { 1, 4 };
		for (int i = 0; i < versions.length; i++) {
			File file = new File(storage + "/MyCams/cams.db");
			// Deletes the file left by the previous round so each version starts from its own
			// database.
			file.delete();
			SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
			old.execSQL("CREATE TABLE cams (" + schemas[i] + ")");
			old.execSQL("INSERT INTO cams (name, ip, port, login, password, prefered, type) "
					+ "VALUES ('Old', '10.0.0.2', 80, 'admin', '', 0, 'FOSCAM')");
			// The stored version number marks which old layout this file has.
			old.setVersion(versions[i]);
			old.close();
			Cam cam = new CamSqlLite(RuntimeEnvironment.getApplication()).getCamByName(new Cam("Old"));
			assertEquals("10.0.0.2", cam.getIp());
			// Both versions get stream type "MAIN" and period "Nothing"; only the version 1 row is
			// checked for short step 10, long step 30 and hour "12:00".
			assertEquals("MAIN", cam.getStreamType());
			assertEquals("Nothing", cam.getPeriodSnapshot());
			if (versions[i] == 1) {
				assertEquals(10, cam.getShortStep());
				assertEquals(30, cam.getLongStep());
				assertEquals("12:00", cam.getYearlyHour());
			}
		}
	}
}
