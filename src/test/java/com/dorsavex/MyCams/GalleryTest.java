/*
 * Tests the snapshot viewers on a Garden folder that is filled before each test with twenty copies
 * of one JPEG from the camera. SnapViewer lists every readable picture and is used to select,
 * delete, build movie.mjpeg and launch a player. SnapViewerWindow shows at most fifteen pictures
 * in its gallery adapter and slides that window forward as the arrow passes its end. Every
 * deletion goes through a confirm dialog whose positive button the test presses, and the test then
 * waits until the file is gone.
 */
package com.dorsavex.MyCams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.TextView;

import com.dorsavex.MyCams.config.CreateStopMotion;
import com.dorsavex.MyCams.gallery.SnapViewer;
import com.dorsavex.MyCams.gallery.SnapViewerWindow;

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
import java.io.FileOutputStream;

import standin.IpCamera;

/** The snapshot gallery, its movie, and the sliding window viewer. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/**
	 * The same path the app uses for Garden's snapshots, so the viewers opened with camgallery
	 * Garden read these files.
	 */
	private final File folder = new File(Environment.getExternalStorageDirectory() + "/MyCams/Snapshots/Garden");

	@Before
	public void takePictures() throws Exception {
		folder.mkdirs();
		IpCamera camera = new IpCamera(0, Fixtures.LOGIN, Fixtures.PASSWORD);
		// Only one picture is needed, so the camera is stopped as soon as its bytes are in hand.
		byte[] jpeg = camera.picture();
		camera.stop();
		for (int i = 0; i < 20; i++) {
			// Zero padding keeps every name the same length, so sorting the names as strings
			// matches the index order 0 to 19.
			try (FileOutputStream out = new FileOutputStream(new File(folder, String.format("Garden_20261217_%06d.jpg", i)))) {
				out.write(jpeg);
			}
		}
	}

	/**
	 * The snap_date text is the file name of the picture being shown.
	 */
	private static String shown(android.app.Activity activity) {
		return ((TextView) activity.findViewById(R.id.snap_date)).getText().toString();
	}

	@Test
	public void theViewerSelectsDeletesBuildsAndPlaysTheMovie() throws Exception {
		// Leaves three pictures, indexes 0 to 2.
		for (int i = 3; i < 20; i++) {
			new File(folder, String.format("Garden_20261217_%06d.jpg", i)).delete();
		}
		// A picture that cannot be read (here a folder) is left out of the gallery.
		File broken = new File(folder, "Garden_broken.jpg");
		broken.mkdir();
		ActivityController<SnapViewer> opened = Robolectric.buildActivity(SnapViewer.class,
				new Intent().putExtra("camgallery", "Garden")).setup();
		SnapViewer viewer = opened.get();
		Fixtures.idleUntil(() -> !shown(viewer).isEmpty());
		// Three, not four: the folder named like a JPEG cannot be read and is not listed.
		assertEquals(3, viewer.getSnapImages().size());
		assertEquals(new File(viewer.getSnapImages().get(0)).getName(), shown(viewer));
		// Without a movie the player button only says so, and the pictures stay.
		Fixtures.touch(viewer, R.id.mjpegplayer);
		assertEquals(3, viewer.getSnapImages().size());
		viewer.findViewById(R.id.right_arrow_imageview).performClick();
		Fixtures.idleUntil(() -> shown(viewer).equals(new File(viewer.getSnapImages().get(1)).getName()));
		((Gallery) viewer.findViewById(R.id.gallery)).setSelection(2);
		Fixtures.idleUntil(() -> shown(viewer).equals(new File(viewer.getSnapImages().get(2)).getName()));

		String doomed = viewer.getSnapImages().get(2);
		Fixtures.touch(viewer, R.id.delete_snap);
		// Confirms the delete; it is the third picture, which was selected just before.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Fixtures.idleUntil(() -> !new File(doomed).exists());
		assertEquals(2, viewer.getSnapImages().size());

		// Removes the unreadable entry so that only real pictures go into the movie.
		broken.delete();
		Fixtures.touch(viewer, R.id.ib_stop_motion);
		File movie = new File(folder, "movie.mjpeg");
		// Every picture holds the same bytes, so two pictures give a movie exactly twice one
		// file's size.
		assertEquals(2 * new File(viewer.getSnapImages().get(0)).length(), movie.length());

		Fixtures.touch(viewer, R.id.mjpegplayer);
		// Once the movie exists, the player button asks first, and confirming starts a generic
		// video viewer on the file.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Fixtures.idleUntil(() -> shadowOf(viewer).peekNextStartedActivity() != null);
		Intent play = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());
		assertEquals(movie.getPath(), play.getData().getPath());

		PackageInfo vplayer = new PackageInfo();
		vplayer.packageName = "me.abitno.vplayer.t";
		// With that package installed, the same button starts it directly and shows no dialog.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(vplayer);
		Fixtures.touch(viewer, R.id.mjpegplayer);
		assertEquals("me.abitno.vplayer.t", shadowOf(viewer).getNextStartedActivity().getComponent().getPackageName());

		// Back from the player, deleting every picture hides the delete button.
		opened.pause().resume();
		for (int left = 2; left > 0; left--) {
			Fixtures.touch(viewer, R.id.delete_snap);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			int remaining = left - 1;
			// The lambda needs an effectively final copy of the count it waits for.
			Fixtures.idleUntil(() -> viewer.getSnapImages().size() == remaining);
		}
		// With no pictures left, the delete button is hidden.
		assertEquals(View.GONE, viewer.findViewById(R.id.delete_snap).getVisibility());
	}

	/**
	 * Deletes whatever is selected and checks that it left the list while the gallery still holds
	 * fifteen items, which holds as long as the folder has more than fifteen pictures.
	 */
	private static void delete(SnapViewerWindow viewer, int remaining) {
		String doomed = viewer.getSnapImages().get(((Gallery) viewer.findViewById(R.id.gallery)).getSelectedItemPosition());
		Fixtures.touch(viewer, R.id.delete_snap);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Fixtures.idleUntil(() -> !new File(doomed).exists());
		assertEquals(remaining, viewer.getSnapImages().size());
		assertFalse(viewer.getSnapImages().contains(doomed));
		assertEquals(15, ((Gallery) viewer.findViewById(R.id.gallery)).getAdapter().getCount());
	}

	@Test
	public void theWindowViewerLoadsFifteenPicturesAndSlides() {
		SnapViewerWindow viewer = Robolectric.buildActivity(SnapViewerWindow.class,
				new Intent().putExtra("camgallery", "Garden")).setup().get();
		Gallery gallery = (Gallery) viewer.findViewById(R.id.gallery);
		// Twenty pictures, but the window holds only fifteen.
		assertEquals(15, gallery.getAdapter().getCount());
		viewer.findViewById(R.id.right_arrow_imageview).performClick();
		viewer.findViewById(R.id.left_arrow_imageview).performClick();
		// Going right and then back left returns to the first picture.
		Fixtures.idleUntil(() -> shown(viewer).equals(new File(viewer.getSnapImages().get(0)).getName()));
		// Deleting the second picture, then a tapped fourth one, rescans the folder.
		viewer.findViewById(R.id.right_arrow_imageview).performClick();
		// Deleting the second picture takes the count from 20 to 19.
		delete(viewer, 19);
		gallery.setSelection(3);
		Fixtures.idleUntil(() -> shown(viewer).equals(new File(viewer.getSnapImages().get(3)).getName()));
		delete(viewer, 18);
		// After a delete the selection goes back to the start of the window.
		Fixtures.idleUntil(() -> gallery.getSelectedItemPosition() == 0);
		for (int i = 1; i <= 8; i++) {
			viewer.findViewById(R.id.right_arrow_imageview).performClick();
			int position = i;
			// Steps 1 to 8 stay inside the window, so each arrow only moves the selection.
			Fixtures.idleUntil(() -> shown(viewer).equals(new File(viewer.getSnapImages().get(position)).getName()));
		}
		Object first = gallery.getAdapter().getItem(0);
		Object second = gallery.getAdapter().getItem(1);
		viewer.findViewById(R.id.right_arrow_imageview).performClick();
		// The ninth step passes the window's edge: the count stays fifteen but the old item 1 is
		// now item 0, so the window moved forward by one while the shown picture is index 9.
		assertEquals(15, gallery.getAdapter().getCount());
		assertEquals(second, gallery.getAdapter().getItem(0));
		assertTrue(first != gallery.getAdapter().getItem(0));
		assertEquals(new File(viewer.getSnapImages().get(9)).getName(), shown(viewer));

		// One tap on the build button builds the movie once.
		ShadowToast.reset();
		Fixtures.touch(viewer, R.id.ib_stop_motion);
		// A down and then an up on the build button must still give exactly one build and one
		// toast.
		viewer.findViewById(R.id.ib_stop_motion).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("movie.mjpeg created", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theStopMotionScreenOpens() {
		CreateStopMotion screen = Robolectric.buildActivity(CreateStopMotion.class).setup().get();
		// The title is the first child of the content view.
		assertEquals(screen.getString(R.string.title_create_mjpeg),
				((TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
	}
}
