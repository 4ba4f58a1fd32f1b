/*
 * Shows the JPEG snapshots of one camera, named by the "camgallery" intent extra, as a strip of
 * quarter-size thumbnails with a large view of the selected picture and its file name. Each
 * onResume rebuilds the layout and button listeners, then getDrawablesList scans the camera's
 * directory into two parallel lists: thumbnails for the gallery adapter and full file paths. The
 * two lists must keep the same indexes, because the selected position indexes snapImages for the
 * large image, the caption and deletion. setupUI then binds the gallery, arrows and selection
 * listener. Buttons build a movie.mjpeg from the directory, play it, delete the selected file
 * after confirmation, or close the viewer.
 */
package com.dorsavex.MyCams.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsavex.MyCams.R;
import com.dorsavex.MyCams.application.JpegImagesToMovie;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Snapshot's viewer gallery
 */
public class SnapViewer extends Activity {

	/**
	 * Log tag used by every Log.d call in this activity.
	 */
	public static final String TAG = "MY_CAMS";

	/** Path to snapshot's directory. */
	public String path = null;

	/** Camera used. */
	public String camUsed = null;

	/** Thumbnails of the snapshots */
	private List<Drawable> drawables;

	/**
	 * Index of the shown picture in both drawables and snapImages; it survives setupUI calls, so
	 * after a deletion the gallery reselects the same slot.
	 */
	private int selectedImagePosition = 0;
	private ImageView selectedImageView;

	private ImageView leftArrowImageView;
	private ImageView rightArrowImageView;
	private Gallery gallery;

	private SnapViewerAdapter galImageAdapter;
	/**
	 * Static and set in onCreate, so getContext returns the most recently created instance.
	 */
	private static Context context = null;

	private List<String> snapImages = new ArrayList<String>();

	private Bundle savedInstanceState;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		// Get bundle
		this.savedInstanceState = savedInstanceState;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The layout is set in onResume, not onCreate, so views, listeners and the snapshot list
		// are rebuilt each time the activity returns to the foreground, picking up snapshots taken
		// meanwhile.
		setContentView(R.layout.snapshotviewer);

		// camUsed is the subdirectory name under MyCams/Snapshots; reading it from the intent here
		// replaces any value that onRestoreInstanceState put there.
		camUsed = getIntent().getStringExtra("camgallery");

		// Display cam name
		final TextView camName = (TextView) findViewById(R.id.camNameLogs);
		camName.setText(camUsed);

		// Build mjpeg Button
		final ImageButton bt_buildMjpeg = (ImageButton) findViewById(R.id.ib_stop_motion);
		bt_buildMjpeg.setOnTouchListener(new View.OnTouchListener() {
			/** Build the Mjpeg movie */
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				// Acting only on ACTION_DOWN fires each press once, and returning true consumes
				// the gesture so no click event follows.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// path was set by getDrawablesList during this onResume, so it is this
					// camera's snapshot directory.
					final File file = new File(path);
					if (file.exists()) { // Directory must exist
						try {
							// The movie is written as movie.mjpeg in the same directory, which is
							// the name the player button looks for.
							JpegImagesToMovie.buildMjpeg(file);
							Log.d(TAG, "SnapViewer build MJPEG OK");
							Toast.makeText(SnapViewer.this, "movie.mjpeg created", Toast.LENGTH_SHORT).show();
						} catch (final IOException e) {
							Log.d(TAG, "SnapViewer build MJPEG IOException : " + e);
							e.printStackTrace();
						}
					}
				}
				return true;
			}
		});

		// Mjpeg player Button
		final ImageButton bt_playMjpeg = (ImageButton) findViewById(R.id.mjpegplayer);
		bt_playMjpeg.setOnTouchListener(new View.OnTouchListener() {
			/** Launch the Mjpeg player */
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				boolean ip = false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// We play the video using the me.abitno.vplayer package
					// if available. Alternatively, user can choose the
					// Video Player he likes

					final String moviePath = Environment.getExternalStorageDirectory() + "/MyCams/Snapshots/"
							+ camUsed + "/movie.mjpeg";
					// Check if movie exists
					final File file = new File(moviePath);
					// Without a movie the handler returns false and leaves both lists untouched.
					if (!file.exists()) {
						Toast.makeText(getApplicationContext(), "No available video ", Toast.LENGTH_SHORT).show();
						return ip;
					}

					// Clear arrays
					drawables.clear();
					// Both lists are emptied before handing over to a player; onResume reloads
					// them when the user comes back.
					snapImages.clear();

					// Check if the VPlayer application is installed on this
					// phone
					if (isPackageInstalled("me.abitno.vplayer.t")) {
						// An explicit component and action target one particular external player's
						// activity, with the movie's file path as data.
						final Intent intent = new Intent();
						intent.setComponent(new ComponentName("me.abitno.vplayer.t",
								"me.abitno.vplayer.VideoActivity"));
						intent.setAction("me.abitno.vplayer.action.VIEW");
						intent.setData(Uri.parse(moviePath));
						intent.putExtra("displayName", camUsed);
						startActivity(intent);
					} else {
						final AlertDialog.Builder adb = new AlertDialog.Builder(SnapViewer.this);
						adb.setTitle("Video Player");
						adb.setIcon(android.R.drawable.ic_dialog_info);
						final TextView tv = new TextView(SnapViewer.this);
						tv.setText(R.string.vplayer);
						tv.setBackgroundColor(Color.BLACK);
						tv.setTextColor(Color.WHITE);
						tv.setTextSize((float) 12.0);
						tv.setPadding(5, 5, 5, 5);
						tv.setMovementMethod(LinkMovementMethod.getInstance());

						adb.setView(tv);
						adb.setPositiveButton(getResources().getString(R.string.helpClose),
								new DialogInterface.OnClickListener() {

									public void onClick(final DialogInterface mDialogInterface,
											final int mWhich) {
										mDialogInterface.dismiss();
										// Play the movie with any player handling video/*
										final Intent intentDefault = new Intent(
												android.content.Intent.ACTION_VIEW);
										intentDefault.setDataAndType(Uri.parse(moviePath), "video/*");
										// NEW_TASK starts the chosen player in its own task.
										intentDefault.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intentDefault.putExtra("displayName", camUsed);
										startActivity(intentDefault);
									}
								});
						adb.show();
					}
				}
				return true;
			}

		});

		// Delete selected picture Button
		final ImageButton bt_delete = (ImageButton) findViewById(R.id.delete_snap);
		bt_delete.setOnTouchListener(new View.OnTouchListener() {
			/** Delete the selected picture */
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				// The confirmation message is built from the full path of the selected snapshot.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					// Ask delete OK or not
					final AlertDialog.Builder builder = new AlertDialog.Builder(SnapViewer.this);

					// Build the message for this camera
					final String msg = snapImages.get(selectedImagePosition).toString() + " :\n"
							+ getResources().getString(R.string.are_you_sure);

					builder.setTitle(getResources().getString(R.string.confirm_deletion));
					builder.setMessage(msg);

					builder.setPositiveButton(getResources().getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int which) {
									dialog.dismiss(); // OK we dismiss this dialog

									// Delete the file pointed by selectedImagePosition -
									// Must be done before deleting the View
									final File file = new File(snapImages.get(selectedImagePosition)
											.toString());
									// The file must go before the rescan below, so that the new
									// lists no longer contain it.
									file.delete();

									// Rescanning the directory, instead of removing one entry,
									// keeps both lists aligned with what is on disk.
									getDrawablesList();
									// When the last picture is gone the placeholder shows and
									// delete hides; the play and build buttons keep their current
									// visibility.
									if (drawables.size() == 0) {
										findViewById(R.id.RLNoSnap).setVisibility(View.VISIBLE);
										findViewById(R.id.delete_snap).setVisibility(View.GONE);
									} else {
										findViewById(R.id.RLNoSnap).setVisibility(View.GONE);
										// setupUI builds a new adapter and clamps the position:
										// deleting index 2 of 3 images leaves size 2, so index 1
										// is selected.
										setupUI();
									}

								}
							});

					builder.setNegativeButton(getResources().getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int which) {
									dialog.dismiss(); // OK we don't
								}
							});

					final AlertDialog alert = builder.create();
					alert.show();
				}
				return true;
			}

		});

		// Cancel Button
		final ImageButton bt_cancel = (ImageButton) findViewById(R.id.ib_cancel);
		bt_cancel.setOnTouchListener(new View.OnTouchListener() {
			/** Close the viewer */
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Cancel empties both lists before finishing the activity.
					if (drawables != null) {
						drawables.clear();
					}
					if (snapImages != null) {
						snapImages.clear();
					}
					finish();
				}
				return true;
			}

		});

		// Call getDrawablesList to retrieve information from Directory
		getDrawablesList();

		// With no snapshots the placeholder shows, all three action buttons hide, and setupUI is
		// skipped, so the gallery gets no adapter.
		if (drawables.size() == 0) {
			findViewById(R.id.RLNoSnap).setVisibility(View.VISIBLE);
			findViewById(R.id.delete_snap).setVisibility(View.GONE);
			findViewById(R.id.mjpegplayer).setVisibility(View.GONE);
			findViewById(R.id.ib_stop_motion).setVisibility(View.GONE);
		} else {
			findViewById(R.id.RLNoSnap).setVisibility(View.GONE);
			findViewById(R.id.delete_snap).setVisibility(View.VISIBLE);
			findViewById(R.id.mjpegplayer).setVisibility(View.VISIBLE);
			findViewById(R.id.ib_stop_motion).setVisibility(View.VISIBLE);
			setupUI();
		}
	}

	/**
	 * Binds the gallery and arrow views, installs their listeners and a new adapter over the
	 * current drawables, then selects selectedImagePosition; it runs again after every deletion.
	 */
	private void setupUI() {
		selectedImageView = (ImageView) findViewById(R.id.selected_imageview);

		leftArrowImageView = (ImageView) findViewById(R.id.left_arrow_imageview);
		rightArrowImageView = (ImageView) findViewById(R.id.right_arrow_imageview);

		gallery = (Gallery) findViewById(R.id.gallery);
		leftArrowImageView.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				// The left arrow stops at 0; setSelection without animation triggers
				// onItemSelected, which updates the arrows, borders and large image.
				if (selectedImagePosition > 0) {
					selectedImagePosition--;
				}
				gallery.setSelection(selectedImagePosition, false);
			}
		});

		rightArrowImageView.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				// The right arrow stops at the last index, drawables.size() - 1.
				if (selectedImagePosition < drawables.size() - 1) {
					selectedImagePosition++;
				}
				gallery.setSelection(selectedImagePosition, false);
			}
		});

		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(final AdapterView<?> parent, final View view, final int pos,
					final long id) {
				// The gallery position indexes drawables and snapImages alike.
				selectedImagePosition = pos;
				// At either end the arrow that can still move is enabled; a single image keeps its
				// right arrow as setupUI set it.
				if (selectedImagePosition > 0 && selectedImagePosition < (drawables.size() - 1)) {
					leftArrowImageView.setImageDrawable(getResources().getDrawable(
							R.drawable.arrow_left_enabled));
					rightArrowImageView.setImageDrawable(getResources().getDrawable(
							R.drawable.arrow_right_enabled));
				} else if (selectedImagePosition == 0) {
					leftArrowImageView.setImageDrawable(getResources().getDrawable(
							R.drawable.arrow_left_disabled));
					if (drawables.size() > 1)
						rightArrowImageView.setImageDrawable(getResources().getDrawable(
								R.drawable.arrow_right_enabled));
				} else if (selectedImagePosition == drawables.size() - 1) {
					rightArrowImageView.setImageDrawable(getResources().getDrawable(
							R.drawable.arrow_right_disabled));
					leftArrowImageView.setImageDrawable(getResources().getDrawable(
							R.drawable.arrow_left_enabled));
				}

				// Borders are updated before the large image is decoded and shown.
				changeBorderForSelectedImage(selectedImagePosition);

				setSelectedImage(selectedImagePosition);
			}

			public void onNothingSelected(final AdapterView<?> arg0) {

			}

		});

		// A fresh adapter wraps the drawables list that getDrawablesList just created.
		galImageAdapter = new SnapViewerAdapter(SnapViewer.this, drawables);
		gallery.setAdapter(galImageAdapter);

		if (drawables.size() > 0) {
			// After a deletion of the last item the old index equals the new size, so it steps
			// back by one.
			if (selectedImagePosition == drawables.size()) {
				selectedImagePosition = selectedImagePosition - 1;
			}
			gallery.setSelection(selectedImagePosition, false);
		}

		// This is where the one-image case gets its disabled right arrow.
		if (drawables.size() == 1) {
			rightArrowImageView.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right_disabled));
		}
	}

	private void changeBorderForSelectedImage(final int selectedItemPos) {
		// Only children currently laid out by the gallery are reset to the plain border; the
		// highlighted view is then found with getSelectedView, not with the passed position.
		final int count = gallery.getChildCount();
		for (int i = 0; i < count; i++) {
			final ImageView imageView = (ImageView) gallery.getChildAt(i);
			imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.image_border));
			imageView.setPadding(3, 3, 3, 3);
		}

		final ImageView imageView = (ImageView) gallery.getSelectedView();
		imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_image_border));
		imageView.setPadding(3, 3, 3, 3);
	}

	/**
	 * Retrieves all pictures in array
	 */
	private void getDrawablesList() {

		// Clearing snapImages keeps the same list object that getSnapImages hands out; drawables
		// is replaced by a new list just below.
		if (snapImages.size() > 0) {
			snapImages.clear();
			drawables.clear();
		}
		// Path builds
		drawables = new ArrayList<Drawable>();
		// Rebuilt on every scan from the external storage root and camUsed.
		path = Environment.getExternalStorageDirectory().toString() + "/MyCams/Snapshots/" + camUsed;

		final File file = new File(path);
		final File[] list;
		if (file.exists()) { // Directory must exist

			list = file.listFiles();
			for (int i = 0; i < list.length; i++) {
				try {
					// Only names ending in lowercase ".jpg" are loaded, in the order listFiles
					// returns them, which is not sorted here.
					if ((list[i].getName()).endsWith(".jpg")) {
						final FileInputStream readFile = new FileInputStream(path + "/" + list[i].getName());
						Bitmap thumbnail = BitmapFactory.decodeStream(readFile);
						readFile.close();
						// The density is halved, then the bitmap is scaled to a quarter of each
						// side: a 640x480 snapshot becomes a 160x120 thumbnail.
						final int density = thumbnail.getDensity();
						// Reduce density
						thumbnail.setDensity(density / 2);

						// Adjust the size of pictures to be displayed 25 % of
						// original
						thumbnail = Bitmap.createScaledBitmap(thumbnail, thumbnail.getWidth() / 4,
								thumbnail.getHeight() / 4, true);
						final Drawable d = new BitmapDrawable(getResources(), thumbnail);
						drawables.add(d);
						// Listed only once its thumbnail is made, so both lists keep the same indexes.
						snapImages.add(path + "/" + list[i].getName());
					}
				} catch (final FileNotFoundException e) {
					Log.d(TAG, "Gallery getDrawablesList, file not found : " + e);
					Toast.makeText(this, "file not found : " + e, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				} catch (final Exception e) {
					Log.d(TAG, "Gallery getDrawablesList, exception : " + e);
					Toast.makeText(this, "Error : " + e, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				// Every directory entry is logged, including the ones that are not JPEG.
				Log.d(TAG, list[i].getName());
			}
			Log.d(TAG, "End of Snapshots");
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<String> getSnapImages() {
		return snapImages;
	}

	private void setSelectedImage(final int selectedImagePosition) {

		// Set the image
		final File imgFile = new File(getSnapImages().get(selectedImagePosition));
		// The full-size file is decoded again on every selection and stretched with FIT_XY to fill
		// the view, without keeping its aspect ratio.
		final Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
		selectedImageView.setImageBitmap(myBitmap);
		selectedImageView.setScaleType(ImageView.ScaleType.FIT_XY);

		// Set the date
		final TextView tv = (TextView) findViewById(R.id.snap_date);

		final File file = new File(snapImages.get(selectedImagePosition).toString());
		// The caption shows the snapshot's file name.
		final String dateSnap = file.getName();

		tv.setText(dateSnap);
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * Test if the given package is installed
	 * 
	 * @param packagename package name to look for
	 * @return true if the package is installed
	 */
	private boolean isPackageInstalled(final String packagename) {

		final PackageManager pm = getPackageManager();

		// Scans every installed application and compares package names without regard to case; the
		// loop keeps going after a match.
		final List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		boolean appliPresent = false;

		for (final ApplicationInfo packageInfo : packages) {
			if (packageInfo.packageName.equalsIgnoreCase(packagename)) {
				appliPresent = true;
			}
		}

		Log.d(TAG, "Presence Package " + packagename + " = " + appliPresent);

		return appliPresent;

	}

	/**
	 * camUsed is saved under "lastCamUsed" so onRestoreInstanceState can read it back.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		// Save the current activity's State so we can restore it.
		savedInstanceState.putString("lastCamUsed", camUsed);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// onResume runs after this and sets camUsed again from the intent extra.
		camUsed = savedInstanceState.getString("lastCamUsed");
	}

}
