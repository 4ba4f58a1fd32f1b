/*
 * Drives MainActivity and the log screen against a FOSCAM_HD cam saved on the port of the
 * inherited camera, checking each feature by the commands the camera reports having received and
 * by the state flags it exposes. Most tests go through startLoggedIn, which saves the cam, starts
 * the activity and then waits for the three signs that login has finished: the manager reports a
 * connection, its video view exists, and the detection tag has been read back as OFF. Only after
 * that do clicks reach a connected manager. The log test skips the activity and opens EditLogs
 * directly.
 */
package com.dorsavex.MyCams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dorsavex.MyCams.application.FoscamHdCameraManager;
import com.dorsavex.MyCams.dao.CamSqlLite;
import com.dorsavex.MyCams.logs.EditLogs;
import com.dorsavex.MyCams.vo.Cam;
import com.jallevan.sdk.AVStreamData;
import com.jallevan.sdk.FSApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

/**
 * FOSCAM_HD cams, through the SDK stand-in plus CGIProxy.fcgi: live view, moves, detection,
 * snapshots, audio, commands and logs.
 */
@RunWith(RobolectricTestRunner.class)
public class FoscamHdTest extends WithCamera {

	/**
	 * Saves the cam and then starts MainActivity, so the activity finds the cam when it loads;
	 * with https the flag is stored by a second save because saveCam has already written the row.
	 */
	private void start(boolean https) throws Exception {
		Cam cam = Fixtures.saveCam("Hall", "FOSCAM_HD", camera.port);
		if (https) {
			cam.setHttps(true);
			Fixtures.update(cam);
		}
		activity = startMain();
	}

	/**
	 * MainActivity picks its manager from the saved cam's type, so with a FOSCAM_HD cam this cast
	 * holds.
	 */
	private FoscamHdCameraManager manager() {
		return (FoscamHdCameraManager) activity.camManager;
	}

	private void startLoggedIn() throws Exception {
		start(false);
		// All three conditions must hold: a connected manager with no video view, or a tag still
		// unread, would let a later click race the login.
		Fixtures.idleUntil(() -> manager().isHasConnected() && manager().getVv() != null
				&& "OFF".equals(activity.getDetection_tag()));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void loginReadsResolutionPresetsAndDetectionThenTheVideoShows() throws Exception {
		startLoggedIn();
		assertTrue(camera.received("cmd=getVideoStreamParam&"));
		assertTrue(camera.received("cmd=getPTZPresetPointList&"));
		assertTrue(camera.received("cmd=getMotionDetectConfig&"));
		// After login the mode_in view is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.mode_in).getVisibility());
		RelativeLayout cameraView = (RelativeLayout) activity.findViewById(R.id.CameraView);
		// The SDK video view becomes the first child of the camera layout.
		assertEquals(manager().getVv(), cameraView.getChildAt(0));
		// Real pixels: black from the H.264 decoder until the first SDK frame, then the camera's
		// blue JPEG (0x1565C0), drawn at half its 640 x 480.
		Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		Fixtures.idleUntil(() -> {
			manager().getVv().draw(new Canvas(picture));
			int pixel = picture.getPixel(10, 10);
			// A black decoder frame has blue 0 and fails; the camera's picture has high blue and
			// low red, so only the real frame ends the wait.
			return Color.blue(pixel) > 0x99 && Color.red(pixel) < 0x44;
		});
	}

	@Test
	public void aCamThatRefusesTheConnectionCannotLogAndItsCommandsToast() throws Exception {
		// With the camera stopped before start, the connection is refused and login cannot
		// succeed.
		camera.stop();
		start(false);
		TextView noData = (TextView) activity.findViewById(R.id.IVNoData);
		Fixtures.idleUntil(() -> activity.getString(R.string.toast_cant_log).equals(noData.getText().toString()));
		// One button each for moving, infrared, presets and audio; every one must answer with the
		// same toast.
		for (int id : new int[] { R.id.buttonLeft, R.id.ir_on, R.id.goto1, R.id.audio }) {
			// Clearing the toasts makes the latest toast the one caused by this click.
			ShadowToast.reset();
			click(id);
			assertEquals("Cam not connected", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void movesRunThePtzThenStopAfterTheStep() throws Exception {
		startLoggedIn();
		click(R.id.buttonLeft);
		assertTrue(camera.received("cmd=ptzMoveLeft&"));
		// Right after the click only the move has been sent; the stop is still pending on the main
		// looper.
		assertFalse(camera.received("cmd=ptzStopRun&"));
		// Runs 500 ms of looper time, which is enough for the delayed stop after the short step to
		// fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10 * 50));
		assertTrue(camera.received("cmd=ptzStopRun&"));
		// A long click sends a move as well, here upward.
		activity.findViewById(R.id.buttonUp).performLongClick();
		assertTrue(camera.received("cmd=ptzMoveUp&"));
	}

	@Test
	public void detectionTogglesThroughTheSdkAndIsReadBack() throws Exception {
		startLoggedIn();
		click(R.id.detection);
		// The toggle goes to the camera and the tag changes only once the new state is read back,
		// so the test polls for it.
		Fixtures.idleUntil(() -> "ON".equals(activity.getDetection_tag()));
		assertTrue(camera.motionArmed);
		click(R.id.detection);
		Fixtures.idleUntil(() -> "OFF".equals(activity.getDetection_tag()));
		assertFalse(camera.motionArmed);
	}

	@Test
	public void presetsGoByNameAndAnUndefinedOneToasts() throws Exception {
		// Removing entry 3 leaves the fourth preset button with nothing to go to.
		camera.presets.remove(3);
		startLoggedIn();
		// Gives the background preset read time to finish, then runs whatever it posted to the
		// main looper, so the buttons know the names.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		click(R.id.goto2);
		// Buttons send the preset's name rather than its number, so goto2 sends BottomMost.
		assertTrue(camera.received("cmd=ptzGotoPresetPoint&usr=admin&pwd=secret&name=BottomMost"));
		click(R.id.goto4);
		// goto4 maps to entry 3, which was removed, so the toast ends with 3.
		assertEquals("Preset not defined3", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void infraredOnAndOffSendTheirOwnCodes() throws Exception {
		startLoggedIn();
		click(R.id.ir_on);
		assertTrue(camera.infraredOn);
		click(R.id.ir_off);
		assertFalse(camera.infraredOn);
		// Turning infrared off sends a command distinct from the one that turns it on.
		assertTrue(camera.received("cmd=closeInfraLed&"));
	}

	@Test
	public void snapshotComesOverHttpAndAnHttpsCamUsesTheSdk() throws Exception {
		startLoggedIn();
		click(R.id.snapshot);
		// Snapshots go into a folder per cam, and the latest copy also sits in the parent folder
		// as Snapshot_Hall_last.jpg.
		String snapshots = Environment.getExternalStorageDirectory() + "/MyCams/Snapshots/";
		Fixtures.idleUntil(() -> jpegs(snapshots + "Hall") == 1);
		assertTrue(new File(snapshots + "Snapshot_Hall_last.jpg").exists());
		// The first activity is torn down before the cam is replaced and a second one is started.
		controller.pause().stop().destroy();
		// Emptying the cam folder lets the HTTPS count below start from zero.
		for (File f : new File(snapshots + "Hall").listFiles()) {
			f.delete();
		}

		// Deletes the plain-HTTP Hall so that start(true) saves a new Hall with HTTPS set.
		new CamSqlLite(RuntimeEnvironment.getApplication()).removeCam(
				new CamSqlLite(RuntimeEnvironment.getApplication()).getCamByName(new Cam("Hall")));
		start(true);
		Fixtures.idleUntil(() -> manager().isHasConnected());
		// For an HTTPS cam both snapshot buttons are disabled.
		assertFalse(activity.findViewById(R.id.snapshot).isEnabled());
		assertFalse(activity.findViewById(R.id.auto_snap).isEnabled());
		activity.camManager.takeSnapshot();
		// No idling comes between the call and the count, so this snapshot path writes its file
		// before takeSnapshot returns.
		assertEquals(1, jpegs(snapshots + "Hall"));
	}

	private static int jpegs(String folder) {
		// Counts only names ending in .jpg inside the cam folder; the last-snapshot copy lives one
		// level up and is never counted.
		return new File(folder).list((dir, name) -> name.endsWith(".jpg")).length;
	}

	@Test
	public void audioAndRebootGoThroughTheSdk() throws Exception {
		startLoggedIn();
		click(R.id.audio);
		// The audio button's image switches to the off icon once audio is playing.
		assertEquals(R.drawable.ic_audio_off,
				shadowOf(((ImageView) activity.findViewById(R.id.audio)).getDrawable()).getCreatedFromResId());
		AVStreamData data = new AVStreamData();
		Fixtures.idleUntil(() -> {
			// Polls the SDK's audio buffer until the camera's sound has started to arrive.
			FSApi.getAudioStreamData(data, 0);
			return data.dataLen > 0;
		});
		click(R.id.audio);
		// A short pause after turning audio off gives the stream time to stop, so the buffer is
		// then empty.
		Thread.sleep(50);
		FSApi.getAudioStreamData(data, 0);
		assertEquals(0, data.dataLen);

		click(R.id.reboot);
		// Reboot asks first; only the positive button sends the command.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Fixtures.idleUntil(() -> camera.received("cmd=rebootSystem&"));
	}

	@Test
	public void logsShowTheCamLogWithDatesAndIps() throws Exception {
		Fixtures.saveCam("Hall", "FOSCAM_HD", camera.port);
		// Puts one entry in the camera's log, which EditLogs then reads back.
		camera.log("login", "10.0.0.7", "admin");
		EditLogs logs = Robolectric.buildActivity(EditLogs.class,
				new Intent().putExtra("camtoeditlogs", "Hall")).setup().get();
		TableRow row = (TableRow) ((TableLayout) logs.findViewById(R.id.listLogs)).getChildAt(0);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// The date cell begins with today's date followed by a line break.
		assertTrue(((TextView) row.getChildAt(0)).getText().toString().startsWith(today + "\n"));
		assertEquals("login", ((TextView) row.getChildAt(1)).getText().toString());
		assertEquals("10.0.0.7", ((TextView) row.getChildAt(2)).getText().toString());
	}
}
