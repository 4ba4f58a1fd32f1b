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

public class SnapViewerWindow extends Activity {

	public static final String TAG = "MY_CAMS";

	private SnapViewerAdapter galImageAdapter;
	private Bundle savedInstanceState;

	/**
	 * Holds the most recently created instance; getContext returns it.
	 */
	private static Context context = null;
	public String path = null;
	public String camUsed = null;
	private ImageView selectedImageView;
	private ImageView leftArrowImageView;
	private ImageView rightArrowImageView;

	private Gallery gallery;

	private int selectedImagePosition = 0;
	private int startDrawableImagePosition = 0;

	private int startLoadedFiles = 0;
	private int endLoadedFiles = MAXDRAWABLE;
	private int endDrawableImagePosition = 3;

	/**
	 * Equals NOTINITIALIZED, so the first getDrawablesList call does a full folder scan instead of
	 * sliding the window.
	 */
	private int referenceImagePosition = NOTINITIALIZED;

	private List<String> jpegFilesList = new ArrayList<String>();
	private List<Drawable> drawables = new ArrayList<Drawable>();
	private List<String> snapImages = new ArrayList<String>();
	
	private static final int NOTINITIALIZED = 9999;
	private static final int MAXDRAWABLE = 15;
	private static final int MAXGAPREFERENCESELECTED = 3;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		this.savedInstanceState = savedInstanceState;
	}

	/*****************************************
	 * Initialize Activity components on restart
	 *****************************************/
	public void onResume() {
		super.onResume();

		// If we make a new gallery, reset the reference position
		referenceImagePosition = NOTINITIALIZED;

		// The layout is inflated again on every resume, so all listeners and views below are bound
		// to the new hierarchy each time.
		setContentView(R.layout.snapshotviewer);

		camUsed = getIntent().getStringExtra("camgallery");

		// Display cam name
		TextView camName = (TextView) findViewById(R.id.camNameLogs);
		camName.setText(camUsed);

		// build movie
		ImageButton bt_buildMjpeg = (ImageButton) findViewById(R.id.ib_stop_motion);
		bt_buildMjpeg.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// path is the snapshot folder set by getDrawablesList, which onResume runs before
				// any touch can arrive.
				File file = new File(path);
				if (event.getAction() == MotionEvent.ACTION_DOWN && file.exists()) {
					try {
						JpegImagesToMovie.buildMjpeg(file);
						Log.d(TAG, "SnapViewer build MJPEG OK");
						Toast.makeText(SnapViewerWindow.this, "movie.mjpeg created", Toast.LENGTH_SHORT).show();
					} catch (IOException e) {
						Log.d(TAG, "SnapViewer build MJPEG IOException : " + e);
						e.printStackTrace();
					}
				}
				return true;
			}
		});

		// play movie
		ImageButton bt_playMjpeg = (ImageButton) findViewById(R.id.mjpegplayer);
		bt_playMjpeg.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					String moviePath = Environment.getExternalStorageDirectory() + "/MyCams/Snapshots/"
							+ camUsed + "/movie.mjpeg";
					File file = new File(moviePath);
					if (file.exists()) { // test if movie already exists
						// Clean snapshots
						drawables.clear();
						snapImages.clear();
						if(isPackageInstalled("me.abitno.vplayer.t")){
							Intent intent = new Intent();
							intent.setComponent(new ComponentName( "me.abitno.vplayer.t",
							                                       "me.abitno.vplayer.VideoActivity" ));
							intent.setAction("me.abitno.vplayer.action.VIEW");
							intent.setData(Uri.parse(moviePath));
 							intent.putExtra("displayName", camUsed);
							startActivity(intent);						
						}else{
							//  App does not exist => show explanation to install vPlayer
							AlertDialog.Builder adb = new AlertDialog.Builder(SnapViewerWindow.this);
					        adb.setTitle("Video Player");
					        adb.setIcon(android.R.drawable.ic_dialog_info);
						             
					        TextView tv = new TextView(SnapViewerWindow.this);
					        tv.setText(R.string.vplayer);
					        tv.setBackgroundColor(Color.BLACK);
					        tv.setTextColor(Color.WHITE);
					        tv.setTextSize(12);
					        tv.setPadding(5, 5, 5, 5);
					        // Lets links in the help text be tapped.
					        tv.setMovementMethod(LinkMovementMethod.getInstance());
						             
					        adb.setView(tv);
						             
					        adb.setPositiveButton(getResources().getString(R.string.helpClose), new DialogInterface.OnClickListener() {
					            @Override
					            public void onClick(DialogInterface mDialogInterface, int mWhich) {
					                mDialogInterface.dismiss();
									Intent intentDefault = new Intent(Intent.ACTION_VIEW);
									intentDefault.setDataAndType(Uri.parse(moviePath), "video/*");
									// Required because the dialog listener starts the activity
									// outside the usual touch path of this screen.
									intentDefault.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intentDefault.putExtra("displayName", camUsed);
									startActivity(intentDefault);
					           }
						    });
					        adb.show();
						}					
					} else {
						Toast.makeText(getApplicationContext(), "No available video ", Toast.LENGTH_SHORT).show();
						// Returns false so the touch is not consumed when there is no movie. Every
						// other path returns true.
						return result;
					}
				}
				return true;
			}
		});

		// delete snapshot
		ImageButton bt_delete = (ImageButton) findViewById(R.id.delete_snap);
		bt_delete.setOnTouchListener(new ImageButton.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SnapViewerWindow.this);
					// The full path of the selected snapshot is shown so the user sees which file
					// will be removed.
					String msg = snapImages.get(startLoadedFiles + selectedImagePosition).toString()+" :\n"+
							getResources().getString(R.string.are_you_sure);
					builder.setTitle(getResources().getString(R.string.confirm_deletion));
					builder.setMessage(msg);
					builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						    File file = new File(snapImages.get(startLoadedFiles + selectedImagePosition).toString());
						    file.delete();
						    
						    // Deleting at position 3 or later resets the window to the first image.
						    // Either way the folder is scanned again from index 0.
						    if(selectedImagePosition>=3){
						    	selectedImagePosition=0;
						    	startDrawableImagePosition=0;
								endDrawableImagePosition = 3;
						    }
						    referenceImagePosition = NOTINITIALIZED;
						    getDrawablesList(0);
							if(drawables.size()==0){
								findViewById(R.id.RLNoSnap).setVisibility(View.VISIBLE);
								findViewById(R.id.delete_snap).setVisibility(View.GONE);
							}else{
								findViewById(R.id.RLNoSnap).setVisibility(View.GONE);
								setupUI();
							}
						}
					});

					builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
				}
				return true;
			}
		});
		
		// cancel
		ImageButton bt_cancel = (ImageButton) findViewById(R.id.ib_cancel);
		bt_cancel.setOnTouchListener(new ImageButton.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if(drawables!=null) drawables.clear();
					if(snapImages!=null) snapImages.clear();
					SnapViewerWindow.this.finish();
				}
				return true;
			}
		});
				
		// Starts at index 0 with the reference reset, which forces a full rescan.
		getDrawablesList(0);

		if(drawables.size()==0){  // No snapshot
			findViewById(R.id.RLNoSnap).setVisibility(View.VISIBLE);
			findViewById(R.id.delete_snap).setVisibility(View.GONE);
			findViewById(R.id.mjpegplayer).setVisibility(View.GONE);
			findViewById(R.id.ib_stop_motion).setVisibility(View.GONE);

		}else{
			findViewById(R.id.RLNoSnap).setVisibility(View.GONE);
			findViewById(R.id.delete_snap).setVisibility(View.VISIBLE);
			findViewById(R.id.mjpegplayer).setVisibility(View.VISIBLE);
			findViewById(R.id.ib_stop_motion).setVisibility(View.VISIBLE);
			setupUI();
		}
	}

	private void setupUI() {
		selectedImageView = (ImageView) findViewById(R.id.selected_imageview);

		leftArrowImageView = (ImageView) findViewById(R.id.left_arrow_imageview);
		rightArrowImageView = (ImageView) findViewById(R.id.right_arrow_imageview);

		gallery = (Gallery) findViewById(R.id.gallery);

		leftArrowImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (selectedImagePosition > 0) {
					selectedImagePosition -= 1;
					getDrawablesList(selectedImagePosition);
					galImageAdapter.notifyDataSetChanged();
				}
				// getDrawablesList has just moved the reference position, so the gallery is
				// re-pointed at it. A slide keeps the slot, so no selection event follows and the
				// big picture is set here.
				if (gallery.getSelectedItemPosition() == referenceImagePosition)
					setSelectedImage(startLoadedFiles + referenceImagePosition);
				gallery.setSelection(referenceImagePosition, false);
			}
		});

		rightArrowImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (startLoadedFiles + selectedImagePosition < jpegFilesList.size() - 1) {
					selectedImagePosition += 1;
					getDrawablesList(selectedImagePosition);
					galImageAdapter.notifyDataSetChanged();
				}
				if (gallery.getSelectedItemPosition() == referenceImagePosition)
					setSelectedImage(startLoadedFiles + referenceImagePosition);
				gallery.setSelection(referenceImagePosition, false);
			}
		});

		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				selectedImagePosition = pos;
				// The arrows move on from the picture selected here, tapped or not.
				referenceImagePosition = pos;
				// Both arrows are enabled in the middle. The left one is disabled at 0 and the
				// right one at the last drawable, each end enabling the other arrow.
				if (selectedImagePosition > 0 && startLoadedFiles + selectedImagePosition < jpegFilesList.size() - 1) {
					leftArrowImageView.setImageDrawable(getResources().getDrawable(R.drawable.arrow_left_enabled));
					rightArrowImageView.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right_enabled));
				} else if (selectedImagePosition == 0) {
					leftArrowImageView.setImageDrawable(getResources().getDrawable(R.drawable.arrow_left_disabled));
					if (drawables.size() > 1)
						rightArrowImageView.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right_enabled));
				} else if (selectedImagePosition == drawables.size() - 1) {
					rightArrowImageView.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right_disabled));
					leftArrowImageView.setImageDrawable(getResources().getDrawable(R.drawable.arrow_left_enabled));
				}
				changeBorderForSelectedImage(selectedImagePosition);
				// The gallery position is a slot of the loaded window, which starts at
				// startLoadedFiles in the folder.
				setSelectedImage(startLoadedFiles + selectedImagePosition);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		galImageAdapter = new SnapViewerAdapter(this, drawables);
		gallery.setAdapter(galImageAdapter);

		if (drawables.size() > 0) {
			// A position one past the loaded window, e.g. after the last image was deleted, steps
			// back to the last loaded image.
			if (selectedImagePosition == drawables.size())
				selectedImagePosition--;
			gallery.setSelection(selectedImagePosition, false);
		}

		// A single image leaves nowhere to move right.
		if (drawables.size() == 1) {
			rightArrowImageView.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right_disabled));
		}
	}

	/**
	 * Only visible children exist in the gallery. All of them are reset to the plain border before
	 * the selected one is highlighted. The 3 px padding keeps the border from being covered by the
	 * image.
	 */
	private void changeBorderForSelectedImage(int selectedItemPos) {
		int count = gallery.getChildCount();

		for (int i = 0; i < count; i++) {
			ImageView imageView = (ImageView) gallery.getChildAt(i);
			imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.image_border));
			imageView.setPadding(3, 3, 3, 3);
		}

		ImageView imageView = (ImageView) gallery.getSelectedView();
		imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_image_border));
		imageView.setPadding(3, 3, 3, 3);
	}

	/*************************************
	 * Retrieves the images from the file system in the MyCams/Snapshots folder of the cam.
	 *************************************/
	@SuppressWarnings("unused")
	private void getDrawablesList(int currentPos) {
		
		Toast.makeText(this, "CurrentPos : "+currentPos, Toast.LENGTH_SHORT).show();

		boolean loadAllImages = false;

		// Half the width of the loaded window, e.g. start 0 and end 15 give 7. The reference
		// position is compared with start plus this half to decide when to slide.
		int middleWindow = (endDrawableImagePosition - startDrawableImagePosition) / 2;
		if(currentPos == 8) currentPos=8;
		
		// Build the path of the snapshot folder
		path = Environment.getExternalStorageDirectory().toString() + "/MyCams/Snapshots/" + camUsed;

		// First time we load the images
		if (referenceImagePosition == NOTINITIALIZED) {
			loadAllImages = true;
			if (snapImages.size() > 0) {
				snapImages.clear();
				drawables.clear();
			}
		}

		// We move forward in the Gallery
		if (!loadAllImages && currentPos > referenceImagePosition) {
			// We are past the middle of the window. We must reload the images
			// The window slides only while a file follows it.
			if (referenceImagePosition > startDrawableImagePosition + middleWindow
					&& startLoadedFiles + MAXDRAWABLE < jpegFilesList.size()) {
					// Slide forward by one: drop the oldest drawable and shift startLoadedFiles,
					// e.g. 0 to 1, so endLoadedFiles becomes 16 and the file at index 15 is
					// appended.
					drawables.remove(0);
					startLoadedFiles += 1;
					endLoadedFiles = startLoadedFiles+MAXDRAWABLE;
					drawables.add(getFileToDrawable(jpegFilesList.get(startLoadedFiles+MAXDRAWABLE-1)));
					// Cancels the increment below, so the reference stays at the same slot inside
					// the shifted window.
					referenceImagePosition -=1;
			}
			referenceImagePosition += 1;
		}
		// We are moving backward in the Gallery
		else if (!loadAllImages && currentPos < referenceImagePosition) {
			// We are before the middle of the window, with files before it. We must reload the images
			if (referenceImagePosition < startDrawableImagePosition + middleWindow && startLoadedFiles > 0) {
				// Slide backward by one: drop the newest drawable, step startLoadedFiles back and
				// put the file at that index first. The reference then stays at the same slot.
				drawables.remove(drawables.size()-1);
				startLoadedFiles -= 1;
				endLoadedFiles = startLoadedFiles+MAXDRAWABLE;
				drawables.add(0, getFileToDrawable(jpegFilesList.get(startLoadedFiles)));

				referenceImagePosition += 1;
			}
			referenceImagePosition -= 1;
		} else {
			// Reached on the first load, and also when currentPos equals the reference. The folder
			// is rescanned in listFiles order. jpegFilesList, jpegList and snapImages are filled
			// together, so an index refers to the same file in all three.
			File file = new File(path);
			if (file.exists()) {
				File[] list = file.listFiles();
				List<File> jpegList = new ArrayList<File>();

				// Build a list of jpegFiles in the directory
				jpegFilesList.clear();
				snapImages.clear();
				drawables.clear();

				for (int i = 0; i < list.length; i++) {
					// Only names ending in lowercase ".jpg" count; other files are ignored.
					if (list[i].getName().endsWith(".jpg")) {
						jpegFilesList.add(list[i].getName());
						jpegList.add(list[i]);
						snapImages.add(path + "/" + list[i].getName());
					}
				}

				// Prepare for a list of MAXDRAWABLE size only.
				referenceImagePosition = currentPos;
				startLoadedFiles = currentPos;
				startDrawableImagePosition = 0;
				// The window holds at most MAXDRAWABLE images, e.g. 20 files give 15 and 4 files
				// give 4. The loop below then loads from currentPos up to that end.
				endDrawableImagePosition = startDrawableImagePosition + MAXDRAWABLE;
				if (endDrawableImagePosition > jpegList.size())
					endDrawableImagePosition = jpegList.size();
				Toast.makeText(this, "Reload from : "+startDrawableImagePosition+" to "+endDrawableImagePosition, Toast.LENGTH_SHORT).show();

				// Load all images in array drawables
				for (int i = currentPos; i < endDrawableImagePosition; i++) {
					drawables.add(getFileToDrawable(jpegList.get(i).getName()));
				}
				Log.d(TAG, "End of Snapshots");
			}
		}
	}

	/**
	 * Returns null when the file cannot be opened or decoded, after logging and showing a toast.
	 * Callers add the result to drawables as it is.
	 */
	private Drawable getFileToDrawable(String FileName) {
		Drawable drawable = null;
		try {
			FileInputStream readFile = new FileInputStream(path + "/" + FileName);
			drawable = Drawable.createFromStream(readFile, FileName);
			readFile.close();
			Log.d(TAG, path + "/" + FileName);
		} catch (FileNotFoundException e) {
			Log.d(TAG, "Gallery getDrawablesList, file not found : " + e);
			Toast.makeText(this, "file not found : " + e, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} catch (Exception e) {
			Log.d(TAG, "Gallery getDrawablesList, exception fir file : " + FileName + " ==> " + e);
			Toast.makeText(this, "Error : " + e, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		return drawable;
	}

	public List<String> getSnapImages() {
		return snapImages;
	}

	private void setSelectedImage(int selectedImagePosition) {
		// The index is the file's index in snapImages. FIT_XY stretches the bitmap to fill the
		// view.
		File imgFile = new File(getSnapImages().get(selectedImagePosition));
		Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
		selectedImageView.setImageBitmap(myBitmap);
		selectedImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		
	    TextView tv = (TextView) findViewById(R.id.snap_date);
		File file= new File(snapImages.get(selectedImagePosition).toString());
		// The file name itself is shown as the snapshot date.
		String dateSnap = file.getName();
		tv.setText(dateSnap);
	}

	public static Context getContext() {
		return context;
	}
	
	/**
	 * Scans every installed application and compares names ignoring case. Returns true if any
	 * matches.
	 */
	private boolean isPackageInstalled(String packagename) {
	    List<ApplicationInfo> packages;
	    packages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
	    boolean appliPresent = false;
	    for (ApplicationInfo packageInfo : packages) {
	    	if(packageInfo.packageName.equalsIgnoreCase(packagename)) appliPresent = true;
	    }
    	Log.d(TAG, "Presence Package "+packagename+" = "+appliPresent);
    	return appliPresent;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saved under "lastCamUsed" and read back in onRestoreInstanceState.
		savedInstanceState.putString("lastCamUsed", camUsed);
		super.onSaveInstanceState(savedInstanceState);
	}

	// onRestoreInstanceState
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
			
		// Restore cams parameters
		camUsed = savedInstanceState.getString("lastCamUsed");
		
	}

}
