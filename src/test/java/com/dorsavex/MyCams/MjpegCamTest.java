/*
 * Robolectric tests that save cams through Fixtures, build the screen under test, and drive it
 * against the local HTTP camera that WithCamera starts for each test. Actions run in the
 * background, so each test polls with Fixtures.idleUntil until their effect shows up. The effect
 * can be in the requests the camera recorded (camera.received matches any part of one), in its
 * motionArmed flag, in toasts, in drawables' resource ids, or in files on external storage. Cams
 * are always saved before the screen that reads them is built.
 */
package com.dorsavex.MyCams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dorsavex.MyCams.logs.EditLogs;
import com.dorsavex.MyCams.vo.Cam;
import com.jallevan.sdk.AVStreamData;
import com.jallevan.sdk.FSApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import standin.IpCamera;

/**
 * MJPEG cams (HedenCameraManager) on the IP camera stand-in: live view, moves, detection,
 * snapshots, audio, commands, logs and forced snapshots.
 */
@RunWith(RobolectricTestRunner.class)
public class MjpegCamTest extends WithCamera {

	/**
	 * Saves one cam of the upper-case type on the given port and starts the main screen with it.
	 */
	private void start(String name, int port) throws Exception {
		Fixtures.saveCam(name, "HEDEN", port);
		activity = startMain();
	}

	/**
	 * Text of the no-data message, where the main screen reports a cam it cannot reach.
	 */
	private String noData() {
		return ((TextView) activity.findViewById(R.id.IVNoData)).getText().toString();
	}

	@Test
	public void aCamThatDoesNotAnswerOrRefusesItsLoginIsNotAccessible() throws Exception {
		// Port 0 takes a free port, and stopping the server at once leaves a cam whose port no
		// longer answers.
		IpCamera closed = new IpCamera(0, Fixtures.LOGIN, Fixtures.PASSWORD);
		closed.stop();
		Fixtures.saveCam("Closed", "HEDEN", closed.port);
		// The second cam reaches the running camera but with a wrong password, which the camera
		// answers with 401.
		Cam refusing = Fixtures.saveCam("Refusing", "HEDEN", camera.port);
		refusing.setPassword("wrong");
		Fixtures.update(refusing);
		activity = startMain();
		// Waits until the first cam shown has been reported not accessible.
		Fixtures.idleUntil(() -> noData().equals(activity.getString(R.string.cam_non_accessible)));

		// After the click on view 2001 the message names Refusing, so a refused login ends in the
		// same text as a port that does not answer, prefixed with the cam's name.
		activity.findViewById(2001).performClick();
		assertEquals("Cam Refusing " + activity.getString(R.string.cam_non_accessible), noData());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.RLNoData).getVisibility());
	}

	@Test
	public void arrowsMoveByTheShortStepAndLongClicksByTheLongStep() throws Exception {
		start("Garden", camera.port);
		// Index i gives command 2*i: up 0, down 2, left 4, right 6. A click sends degree=10 and a
		// long click degree=30. Each wait for the action to end keeps the next press from being
		// turned away.
		int[] buttons = { R.id.buttonUp, R.id.buttonDown, R.id.buttonLeft, R.id.buttonRight };
		for (int i = 0; i < buttons.length; i++) {
			click(buttons[i]);
			Fixtures.idleUntil(() -> !activity.camManager.isCamActionOnGoing());
			activity.findViewById(buttons[i]).performLongClick();
			Fixtures.idleUntil(() -> !activity.camManager.isCamActionOnGoing());
			assertTrue(camera.received("decoder_control.cgi?command=" + 2 * i + "&onestep=1&degree=10&"));
			assertTrue(camera.received("decoder_control.cgi?command=" + 2 * i + "&onestep=1&degree=30&"));
		}
		// With no wait between them, the second press comes while the first move is still going on
		// and only shows the ongoing-action toast.
		click(R.id.buttonLeft);
		click(R.id.buttonRight);
		assertEquals(activity.getString(R.string.toast_action_ongoing), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void detectionTogglesOnTheCamAndShowsTheStateReadBack() throws Exception {
		start("Garden", camera.port);
		// The camera starts with motion unarmed, so the state read back at start is OFF.
		Fixtures.idleUntil(() -> "OFF".equals(activity.getDetection_tag()));
		click(R.id.detection);
		Fixtures.idleUntil(() -> "ON".equals(activity.getDetection_tag()));
		// The toggle changed the camera's own state, not only the tag and icon on screen.
		assertTrue(camera.motionArmed);
		assertEquals(R.drawable.ic_detection_on, shadowOf(((ImageView) activity.findViewById(R.id.imageDetection))
				.getDrawable()).getCreatedFromResId());
		click(R.id.detection);
		Fixtures.idleUntil(() -> "OFF".equals(activity.getDetection_tag()));
		assertFalse(camera.motionArmed);
	}

	@Test
	public void withTheDetectionStateUnknownTheButtonOnlyToasts() throws Exception {
		IpCamera closed = new IpCamera(0, Fixtures.LOGIN, Fixtures.PASSWORD);
		closed.stop();
		// This cam's port no longer answers, so the detection state is never read and a click only
		// reports no connection.
		start("Closed", closed.port);
		click(R.id.detection);
		assertEquals(activity.getString(R.string.toast_no_connection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void snapshotSavesTheDatedPictureAndTheLastOne() throws Exception {
		start("Garden", camera.port);
		click(R.id.snapshot);
		// Pictures go under MyCams/Snapshots on external storage: a fixed
		// Snapshot_<name>_last.jpg, and a dated copy in a folder named after the cam.
		String snapshots = Environment.getExternalStorageDirectory() + "/MyCams/Snapshots/";
		Fixtures.idleUntil(() -> new File(snapshots + "Snapshot_Garden_last.jpg").exists());
		// The dated name is the cam name, eight digits, an underscore and six digits; exactly one
		// must exist after one snapshot.
		String[] dated = new File(snapshots + "Garden").list((dir, name) -> name.matches("Garden_\\d{8}_\\d{6}\\.jpg"));
		assertEquals(1, dated.length);
		assertEquals(activity.getString(R.string.toast_snap_saved), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void audioButtonStartsAndStopsTheStream() throws Exception {
		start("Garden", camera.port);
		// While the stream runs, the button shows the audio-off icon.
		click(R.id.audio);
		assertEquals(R.drawable.ic_audio_off, iconOf(R.id.audio));
		AVStreamData data = new AVStreamData();
		// Polls the audio library until a read returns bytes, which proves the stream started.
		Fixtures.idleUntil(() -> {
			FSApi.getAudioStreamData(data, 0);
			return data.dataLen > 0;
		});
		click(R.id.audio);
		assertEquals(R.drawable.ic_audio_on, iconOf(R.id.audio));
		// After the second click and a short pause, a read must return no data.
		Thread.sleep(50);
		FSApi.getAudioStreamData(data, 0);
		assertEquals(0, data.dataLen);
	}

	/**
	 * Resource id the view's drawable was created from, as recorded by Robolectric's shadow.
	 */
	private int iconOf(int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void infraredModePresetsAndRebootSendTheirCommands() throws Exception {
		start("Garden", camera.port);
		click(R.id.ir_on);
		click(R.id.ir_off);
		click(R.id.mode_in);
		click(R.id.mode_out);
		click(R.id.goto1);
		click(R.id.goto2);
		click(R.id.goto3);
		click(R.id.goto4);
		// Waits for command=37, which none of the other fragments covers, then checks the seven
		// others. The trailing & makes each fragment match one whole value, and each fragment
		// doubles as the failure message.
		Fixtures.idleUntil(() -> camera.received("command=37&"));
		for (String sent : new String[] { "command=95&", "command=94&", "param=3&value=1&", "param=3&value=2&",
				"command=31&", "command=33&", "command=35&" }) {
			assertTrue(sent, camera.received(sent));
		}

		click(R.id.reboot);
		// The first dialog is cancelled and the second confirmed; exactly one reboot request
		// proves the cancel sent nothing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		click(R.id.reboot);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Fixtures.idleUntil(() -> camera.received("/reboot.cgi"));
		assertEquals(1, camera.requests.stream().filter(r -> r.startsWith("/reboot.cgi")).count());
	}

	@Test
	public void logsListTheCamLogAndAnHttpErrorGivesTheErrorRow() throws Exception {
		Cam cam = Fixtures.saveCam("Garden", "HEDEN", camera.port);
		// Two entries on the camera: an access from an address by admin, then a motion event with
		// no address or user.
		camera.log("access", "10.0.0.7", "admin");
		camera.log("motion", "", "");
		EditLogs logs = Robolectric.buildActivity(EditLogs.class,
				new Intent().putExtra("camtoeditlogs", "Garden")).setup().get();
		TableLayout table = (TableLayout) logs.findViewById(R.id.listLogs);
		// The motion entry, logged last, is row 0 and shows as detection with its fourth cell
		// hidden. The access row shows the address in its third cell and keeps its fourth cell
		// visible.
		assertEquals(2, table.getChildCount());
		assertEquals("detection", text(table, 0, 1));
		assertEquals(View.GONE, ((TableRow) table.getChildAt(0)).getChildAt(3).getVisibility());
		assertEquals("access", text(table, 1, 1));
		assertEquals("10.0.0.7", text(table, 1, 2));
		assertEquals(View.VISIBLE, ((TableRow) table.getChildAt(1)).getChildAt(3).getVisibility());

		// With a wrong password the camera answers 401, and the screen lists a single Error row
		// holding Unauthorized.
		cam.setPassword("wrong");
		Fixtures.update(cam);
		logs = Robolectric.buildActivity(EditLogs.class, new Intent().putExtra("camtoeditlogs", "Garden")).setup().get();
		table = (TableLayout) logs.findViewById(R.id.listLogs);
		assertEquals(1, table.getChildCount());
		assertEquals("Error", text(table, 0, 1));
		assertEquals("Unauthorized", text(table, 0, 2));

		// A type written in another case, as an imported file may hold it, has no manager: no logs.
		cam.setType("heden");
		Fixtures.update(cam);
		Robolectric.buildActivity(EditLogs.class, new Intent().putExtra("camtoeditlogs", "Garden")).setup();
		// The string is read from the application because the EditLogs built just above is not
		// kept.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_no_logs), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Text of the cell at the given row and column of the table.
	 */
	private static String text(TableLayout table, int row, int cell) {
		return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(cell)).getText().toString();
	}

	@Test
	public void aForcedSnapshotCamShowsItsLastSnapshotWithTheTime() throws Exception {
		for (String name : new String[] { "Porch", "Shed" }) {
			// Both cams point at the same camera with forced snapshots turned on.
			Cam cam = Fixtures.saveCam(name, "HEDEN", camera.port);
			cam.setForceSnapshot(true);
			Fixtures.update(cam);
		}
		activity = startMain();
		File last = new File(Environment.getExternalStorageDirectory() + "/MyCams/Snapshots/Snapshot_Porch_last.jpg");
		// Advances the main looper's clock by 3 s so the first scheduled snapshot can run, then
		// waits for Porch's file. It then advances 3 s more so the picture and its time are on
		// screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Fixtures.idleUntil(last::exists);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.RLsnapshot).getVisibility());
		assertNotNull(((ImageView) activity.findViewById(R.id.IVsnapshot)).getDrawable());
		// The time reads as two digits, slash, two digits, slash, four digits, then a clock time,
		// with one space on each side.
		assertTrue(((TextView) activity.findViewById(R.id.timestamp)).getText().toString()
				.matches(" \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d "));

		// Switching to another forced-snapshot cam ends the first refresh loop: one snapshot each 3 s.
		click(2001);
		// The switch is done once the screen uses Shed; clearing the requests then leaves only
		// what follows to be counted.
		Fixtures.idleUntil(() -> "Shed".equals(activity.used_cam_name));
		camera.requests.clear();
		// 30 s of looper time at one snapshot every 3 s gives 10 requests, and 11 allows one more
		// at the edge. A Porch loop still running beside Shed's would give about 20.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// Lets the background tasks started during those 30 s finish before counting.
		awaitTasks();
		assertTrue(camera.requests.stream().filter(r -> r.startsWith("/snapshot.cgi")).count() <= 11);
	}
}
