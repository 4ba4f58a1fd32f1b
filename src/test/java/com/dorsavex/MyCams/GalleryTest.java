package com.dorsavex.MyCams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import standin.IpCamera;

/** Job 11: the snapshot gallery, its movie, and the sliding window viewer. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	private final File folder = new File(Environment.getExternalStorageDirectory() + "/MyCams/Snapshots/Garden");

	@Before
	public void takePictures() throws Exception {
		folder.mkdirs();
		IpCamera camera = new IpCamera(0, Fixtures.LOGIN, Fixtures.PASSWORD);
		byte[] jpeg = camera.picture();
		camera.stop();
		for (int i = 0; i < 20; i++) {
			try (FileOutputStream out = new FileOutputStream(new File(folder, String.format("Garden_20261217_%06d.jpg", i)))) {
				out.write(jpeg);
			}
		}
	}

	private static String shown(android.app.Activity activity) {
		return ((TextView) activity.findViewById(R.id.snap_date)).getText().toString();
	}

	@Test
	public void theViewerSelectsDeletesBuildsAndPlaysTheMovie() throws Exception {
		for (int i = 3; i < 20; i++) {
			new File(folder, String.format("Garden_20261217_%06d.jpg", i)).delete();
		}
		SnapViewer viewer = Robolectric.buildActivity(SnapViewer.class, new Intent().putExtra("camgallery", "Garden"))
				.setup().get();
		Fixtures.idleUntil(() -> !shown(viewer).isEmpty());
		assertEquals(new File(viewer.getSnapImages().get(0)).getName(), shown(viewer));
		viewer.findViewById(R.id.right_arrow_imageview).performClick();
		Fixtures.idleUntil(() -> shown(viewer).equals(new File(viewer.getSnapImages().get(1)).getName()));
		((Gallery) viewer.findViewById(R.id.gallery)).setSelection(2);
		Fixtures.idleUntil(() -> shown(viewer).equals(new File(viewer.getSnapImages().get(2)).getName()));

		String doomed = viewer.getSnapImages().get(2);
		Fixtures.touch(viewer, R.id.delete_snap);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Fixtures.idleUntil(() -> !new File(doomed).exists());
		assertEquals(2, viewer.getSnapImages().size());

		Fixtures.touch(viewer, R.id.ib_stop_motion);
		File movie = new File(folder, "movie.mjpeg");
		assertEquals(2 * new File(viewer.getSnapImages().get(0)).length(), movie.length());

		Fixtures.touch(viewer, R.id.mjpegplayer);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Fixtures.idleUntil(() -> shadowOf(viewer).peekNextStartedActivity() != null);
		Intent play = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());
		assertEquals(movie.getPath(), play.getData().getPath());

		PackageInfo vplayer = new PackageInfo();
		vplayer.packageName = "me.abitno.vplayer.t";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(vplayer);
		Fixtures.touch(viewer, R.id.mjpegplayer);
		assertEquals("me.abitno.vplayer.t", shadowOf(viewer).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void theWindowViewerLoadsFifteenPicturesAndSlides() {
		SnapViewerWindow viewer = Robolectric.buildActivity(SnapViewerWindow.class,
				new Intent().putExtra("camgallery", "Garden")).setup().get();
		Gallery gallery = (Gallery) viewer.findViewById(R.id.gallery);
		assertEquals(15, gallery.getAdapter().getCount());
		for (int i = 1; i <= 8; i++) {
			viewer.findViewById(R.id.right_arrow_imageview).performClick();
			int position = i;
			Fixtures.idleUntil(() -> shown(viewer).equals(new File(viewer.getSnapImages().get(position)).getName()));
		}
		Object first = gallery.getAdapter().getItem(0);
		Object second = gallery.getAdapter().getItem(1);
		viewer.findViewById(R.id.right_arrow_imageview).performClick();
		assertEquals(15, gallery.getAdapter().getCount());
		assertEquals(second, gallery.getAdapter().getItem(0));
		assertTrue(first != gallery.getAdapter().getItem(0));
	}

	@Test
	public void theStopMotionScreenOpens() {
		CreateStopMotion screen = Robolectric.buildActivity(CreateStopMotion.class).setup().get();
		assertEquals(screen.getString(R.string.title_create_mjpeg),
				((TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
	}
}
