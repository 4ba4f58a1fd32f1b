/*
 * Checks menu and screen handling of MainActivity with two HEDEN cams, Garden and Porch, saved
 * before each test. Language items store the choice, finish the screen and start it again, and the
 * restarted screen shows the new strings and checks the item. Back must be pressed twice within
 * two seconds to exit. Rotation to landscape hides the action bar and cam list and gives the
 * camera view the display's height, and the selected cam survives rotation and recreation.
 */
package com.dorsavex.MyCams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

/** Language, help, quit, back and rotation. */
@RunWith(RobolectricTestRunner.class)
public class MenuAndScreenTest extends WithCamera {

	@Before
	public void start() throws Exception {
		Fixtures.saveCam("Garden", "HEDEN", camera.port);
		Fixtures.saveCam("Porch", "HEDEN", camera.port);
		activity = startMain();
	}

	@After
	public void resetLocale() {
		// Switching language changes the default locale, so it is reset for the tests that follow.
		Locale.setDefault(Locale.ENGLISH);
	}

	private Menu menuOf(MainActivity main) {
		// A PopupMenu is used only to get an empty Menu that onCreateOptionsMenu can fill, so the
		// checked item can be read.
		Menu menu = new PopupMenu(main, null).getMenu();
		main.onCreateOptionsMenu(menu);
		return menu;
	}

	@Test
	public void frenchThenEnglishSwitchTheStringsAndRestartTheScreen() {
		shadowOf(activity).clickMenuItem(R.id.menu_language_french);
		assertTrue(activity.isFinishing());
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		// Starts the screen from the restart intent, as Android would.
		ActivityController<MainActivity> french = Robolectric.buildActivity(MainActivity.class, restart).setup();
		assertEquals("Quitter", french.get().getString(R.string.menu_exit));
		assertTrue(menuOf(french.get()).findItem(R.id.menu_language_french).isChecked());

		shadowOf(french.get()).clickMenuItem(R.id.menu_language_english);
		assertTrue(french.get().isFinishing());
		// Switching back takes effect at once on the same activity, even while it finishes.
		assertEquals("Quit", french.get().getString(R.string.menu_exit));
		assertTrue(menuOf(french.get()).findItem(R.id.menu_language_english).isChecked());
		french.pause().stop().destroy();
	}

	@Test
	public void helpShowsTheVersionQuitFinishesAndBackTwiceWithinTwoSecondsExits() {
		shadowOf(activity).clickMenuItem(R.id.menu_help);
		// The help dialog's title carries the version.
		assertEquals("MyCams help V1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		activity.onBackPressed();
		assertEquals(activity.getString(R.string.click_twice_back_tp_exit), ShadowToast.getTextOfLatestToast());
		// More than two seconds pass, so the first press no longer counts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		activity.onBackPressed();
		// This press only starts a new two-second window.
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		// A second press within the window finishes the screen.
		assertTrue(activity.isFinishing());

		ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class).setup();
		// Quit finishes a fresh screen as well.
		shadowOf(other.get()).clickMenuItem(R.id.quitter);
		assertTrue(other.get().isFinishing());
		other.pause().stop().destroy();
	}

	@Test
	public void rotationFillsTheHeightInLandscapeAndKeepsTheSelectedCam() {
		// Id 2001 is the second cam in the list, Porch.
		activity.findViewById(2001).performClick();
		Fixtures.idleUntil(() -> "Porch".equals(activity.used_cam_name));

		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		assertFalse(activity.getActionBar().isShowing());
		assertEquals(activity.getWindowManager().getDefaultDisplay().getHeight(),
				activity.findViewById(R.id.CameraViewContainer).getLayoutParams().height);
		assertEquals(View.GONE, activity.findViewById(R.id.scroll).getVisibility());

		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getActionBar().isShowing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.scroll).getVisibility());
		// Back in portrait the marker of Porch, the second entry, is visible and the first entry's
		// marker is not.
		assertEquals(View.VISIBLE, activity.findViewById(3001).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(3000).getVisibility());

		// Recreation must also restore Porch as the selected cam, as rotation did.
		controller.recreate();
		activity = controller.get();
		assertEquals("Porch", activity.used_cam_name);
	}
}
