/*
 * Shows each cam returned by getAllCams as a snapshot grid, with one table row per cam refreshed
 * on a timer. onResume rebuilds the layout, adds a row per cam through addCamInLayout, and picks a
 * manager by type. It then queries detection status (plus IR status when the manager has an
 * activity) and hands the cam to autosnap. autosnap pairs a Handler with a Runnable that takes a
 * snapshot, reads it back from external storage, updates the row and reposts itself. The
 * runMultiCams flag and the handler and runnable lists let onStop and the cancel button halt these
 * loops; tapping an image returns that cam's name to the caller.
 */
package com.dorsavex.MyCams.multicams;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dorsavex.MyCams.R;
import com.dorsavex.MyCams.application.CameraManager;
import com.dorsavex.MyCams.application.FoscamHdCameraManager;
import com.dorsavex.MyCams.application.HedenCameraManager;
import com.dorsavex.MyCams.dao.CamSqlLite;
import com.dorsavex.MyCams.exception.InvalidCamException;
import com.dorsavex.MyCams.exception.UnavailableCamException;
import com.dorsavex.MyCams.exception.UnsupportedCamAction;
import com.dorsavex.MyCams.vo.Cam;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Defines actions for multicams page
 *
 */
public class MultiCams extends Activity 
{
	public static final String TAG = "MY_CAMS";
	private List<Cam> allcams=null;
	/**
	 * Kept in step with runAutoSnaps: entry i of each list belongs to the same cam, which lets
	 * onStop remove each runnable from its own handler. Both lists are only appended to, so after
	 * several resumes they hold the pairs of every visit.
	 */
	private List<Handler> handlers=new ArrayList<Handler>();
	private List<Runnable> runAutoSnaps=new ArrayList<Runnable>();
	/**
	 * Checked at the start of every snapshot run; when false, a pending run returns without
	 * reposting.
	 */
	private boolean runMultiCams=false;
	private Context ctx = null;
	/**
	 * ID bases for the generated views of cam i: row LIST_CAMS+i, image EDIT_INDEX_OFFSET+i,
	 * loading text LOADING_INDEX_OFFSET+i and name text NAME_INDEX_OFFSET+i. autosnap finds the
	 * views again through these IDs.
	 */
	private static final int LIST_CAMS = 100;
	private static final int EDIT_INDEX_OFFSET = 1000;
	private static final int LOADING_INDEX_OFFSET = 1500;
	private static final int NAME_INDEX_OFFSET = 2000;
	private static final int SNAP_DELAY = 15000;
	
	private int width=0;
	private int height=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.multicams);
	}

	@Override
    public void onStop() 
	{
        super.onStop();
        // Removes each pending runnable from its paired handler, and bounding the loop by both
        // sizes keeps it within the shorter list. Clearing runMultiCams afterwards makes any run
        // that escapes removal return without reposting.
        for(int i=0;i<handlers.size() && i<runAutoSnaps.size();i++)
        {
            handlers.get(i).removeCallbacks(runAutoSnaps.get(i));
        }
		runMultiCams=false;
    }
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		setContentView(R.layout.multicams);
		
		ImageButton bt_cancel=(ImageButton)findViewById(R.id.ib_cancel);
	    bt_cancel.setOnTouchListener(new OnTouchListener() 
	    {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) 
	        {
	        	// Runs on every touch event, so the loops stop even before the press finishes the
	        	// activity.
	        	runMultiCams=false;
	        	
	            if (event.getAction() == event.ACTION_DOWN)
	            {
	            	finish();
	            }
        	
	            return true;
	        }
	    });
		
		runMultiCams=true;
		// Keeps the screen on while the grid refreshes.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		CamSqlLite csl=new CamSqlLite(this);
		allcams = csl.getAllCams();
		
		final Display display = getWindowManager().getDefaultDisplay();
		// Each tile is half the display width at a 4:3 ratio. For example, a 1080-pixel-wide
		// display gives width 540 and height (int)(540/1.3333333) = 405.
		width=display.getWidth()/2;
		height=(int)(width/1.3333333);
		
		for(int i=0;i<allcams.size();i++)
		{
			addCamInLayout(allcams.get(i),i);
			CameraManager camManager=null;
			try 
			{
				// HEDEN and FOSCAM use HedenCameraManager and FOSCAM_HD uses
				// FoscamHdCameraManager, matched on enum names.
				if (allcams.get(i).getType().equals(Cam.SupportedCamTypes.HEDEN.name()))
				{
					camManager =new HedenCameraManager(allcams.get(i));
				}
				else if (allcams.get(i).getType().equals(Cam.SupportedCamTypes.FOSCAM.name()))
				{
					camManager =new HedenCameraManager(allcams.get(i));
				}
				else if (allcams.get(i).getType().equals(Cam.SupportedCamTypes.FOSCAM_HD.name()))
				{
					camManager =new FoscamHdCameraManager(allcams.get(i));
				}
			} 
			catch (InvalidCamException e) 
			{
				Log.d(TAG, "MultiCams InvalidCamException : "+e);
				e.printStackTrace();
			}
			// A cam without a manager (an unknown type, or an invalid cam) keeps its loading text.
			if (camManager == null)
				continue;
			
			String path = Environment.getExternalStorageDirectory().toString();
			
			File cheminPhoto = new File(path+("/MyCams/Snapshots/"));
			cheminPhoto.mkdirs();
			// Deleting this cam's last snapshot means the runnable only shows an image taken
			// during this visit; until a new file appears, the loading text stays.
			File imgFile = new  File(path+("/MyCams/Snapshots/Snapshot_")+allcams.get(i).getName()+("_last.jpg"));
			if(imgFile.exists())
			{
				imgFile.delete();
			}
			
			/* Récupération de la détection et de la vision nocturne */
			try 
			{
				camManager.setMulticams(true);
				
				// When the manager has no activity, only detection status is fetched; otherwise IR
				// status is fetched too. Unsupported or unreachable cams are only logged, so
				// autosnap still starts for them.
				if(camManager.getActivity()==null)
				{
					camManager.getCamDetectionStatus();
				}
				else
				{
					camManager.getCamDetectionStatus();
					camManager.getIrStatus();
				}
			} 
			catch (UnsupportedCamAction e) 
			{
				Log.d(TAG, "MultiCams onResume getStatus UnsupportedCamAction : "+e);
			}
			catch (UnavailableCamException e) 
			{
				Log.d(TAG, "MultiCams onResume getStatus UnavailableCamException : "+e);
			}
			
			// autosnap appends this cam's handler and runnable together, so onStop finds each
			// runnable on its own handler.
			autosnap(i,allcams.get(i),camManager);
		}
	}
	
	public MultiCams getActivity()
	{
		return this;
	}
	
	/**
	 * Adds a row of three cells: the snapshot image (hidden until the first snapshot arrives), the
	 * cam name, and a black loading cell. All three are sized width by height with weight .5.
	 */
	public void addCamInLayout(final Cam cam, final int camIndex)
	{
	    TableLayout tl = (TableLayout)findViewById(R.id.tableCams);
	    TableRow tr = new TableRow(this);
	    TableLayout.LayoutParams tableRowParams=new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.WRAP_CONTENT);

	    tableRowParams.setMargins(0, 0, 0, 2);
	    tr.setLayoutParams(tableRowParams);
	    tr.setId(LIST_CAMS+camIndex);
	    tr.setBackgroundColor(Color.WHITE);
	    tr.setPadding(5, 5, 5, 5);
	    tr.setWeightSum(1);
        
        /* création des différents éléments qui constituent une CAM */
        ImageView camLeft = new ImageView(this);
        camLeft.setLayoutParams(new TableRow.LayoutParams(width,height,.5f));
        camLeft.setId(EDIT_INDEX_OFFSET+camIndex);
        camLeft.setClickable(true);
        camLeft.setClickable(true);
        // Clicking the image returns the cam's name as "CamName" with RESULT_OK to the calling
        // activity and closes the grid.
        camLeft.setOnClickListener(new View.OnClickListener()
        {
		   	@Override
		   	public void onClick(View v)
		   	{
		   		Log.d(TAG, "onClick: on cam "+cam.getName());
		   		Intent intent = new Intent();
		   		intent.putExtra("CamName", cam.getName());
				setResult(RESULT_OK, intent);
				finish();
		   	}    
		});
        
        /* image cachée tant qu'aucun snapshot n'est disponible */
    	camLeft.setVisibility(View.GONE);
        
        TextView tvl = new TextView(this);
        tvl.setLayoutParams(new TableRow.LayoutParams(width,height,.5f));
        tvl.setText("Loading...");
        tvl.setId(LOADING_INDEX_OFFSET+camIndex);
        tvl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        tvl.setGravity(Gravity.CENTER_HORIZONTAL+Gravity.CENTER_VERTICAL);
        tvl.setTextColor(Color.WHITE);
        tvl.setBackgroundColor(Color.BLACK);
        
        
        TextView tv = new TextView(this);
        tv.setLayoutParams(new TableRow.LayoutParams(width,height,.5f));
        tv.setText(cam.getName());
        tv.setId(NAME_INDEX_OFFSET+camIndex);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        tv.setGravity(Gravity.CENTER_HORIZONTAL+Gravity.CENTER_VERTICAL);
        tv.setTextColor(Color.BLACK);
        tv.setBackgroundColor(Color.WHITE);
        
        /* ajout aux cams à leur layout */
        tr.addView(camLeft);
        tr.addView(tv);
        tr.addView(tvl);
        
        tl.addView(tr);
	}
	
	/**
	 * The no-argument Handler binds to the looper of the calling thread, which is the main thread
	 * when called from onResume. Each run, including takeSnapshot and the view updates, therefore
	 * happens there.
	 */
	private void autosnap(final int camId, final Cam cam,final CameraManager camManager)
	{
		Handler handler = new Handler();
		
		handlers.add(handler);
		
	    Runnable r = new Runnable()
	    {
	    	public void run()
	    	{
	            if(!runMultiCams)
				{
					handler.removeCallbacks(this);
					return;
				}
				try 
	            {
	        		// Snapshot failures are only printed. The run still checks for a file and
	        		// reposts itself, so an unreachable cam is retried on the next tick.
	        		camManager.takeSnapshot();
	        	} 
	            catch (UnsupportedCamAction e) 
	            {
	            	e.printStackTrace();
	            } 
	            catch (UnavailableCamException e) 
	            {
	            	e.printStackTrace();
	            }
	            
	            String path = Environment.getExternalStorageDirectory().toString();
	            
	            File cheminPhoto = new File(path+("/MyCams/Snapshots/"));
	   		 	cheminPhoto.mkdirs();
	            File imgFile = new  File(path+("/MyCams/Snapshots/Snapshot_")+cam.getName()+("_last.jpg"));
	            // The file is looked up by cam name, and whether it exists decides between showing
	            // the image and the fallback below.
	            if(imgFile.exists())
				{
	                /* cacher le loading si image dispo */
	                TextView tvl = (TextView)findViewById(LOADING_INDEX_OFFSET+camId);
	    	        tvl.setVisibility(View.GONE);
	                
	    	        /* Rafraichissement ou affichage de l'image */
	                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				    ImageView myImage = (ImageView) findViewById(EDIT_INDEX_OFFSET+camId);
				    myImage.setVisibility(View.VISIBLE);
				    myImage.setImageBitmap(myBitmap);
				    
				    // The name comes first, so spans from 0 to the name's length color and bold
				    // only the name; for "Porch" they cover characters 0 to 5.
				    SpannableString msg = new SpannableString(cam.getName()+"\n"+DateFormat.format("kk:mm:ss", new Date())+"\n"+getResources().getString(R.string.cam_snapRefreshRate)+" : "+cam.getSnapshotRefreshRate()+"\n"+"Detection : "+ camManager.getDetectionStatus());
				    
				    // Set text color to green
				    msg.setSpan(new ForegroundColorSpan(Color.GREEN), 0, cam.getName().length(), 0);
				    //Bold
				    msg.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, cam.getName().length(), 0);

				    TextView tv= (TextView)(findViewById(NAME_INDEX_OFFSET+camId));
				    tv.setText(msg, TextView.BufferType.SPANNABLE);
				}
	            /* la cam est en https et l'image n'est pas dispo */
	            else if (camManager.getHttpHeader().equalsIgnoreCase("https"))
	            {
	            	TextView tvl = (TextView)findViewById(LOADING_INDEX_OFFSET+camId);
	            	tvl.setText("Snapshot not available!");
	            }
	            
	            /* lancement du compte à rebours pour la prochaine photo */
	    		handler.postDelayed(this, cam.getSnapshotRefreshRate()*1000);
			}
	    };
	    runAutoSnaps.add(r);
	    // The first snapshot run starts one second after the row is set up.
	    handler.postDelayed(r, 1000); 
	}
	
	private String formatTextView(String textToFormat)
	{
		new SpannableString(textToFormat);
		
		return textToFormat;
		
	}
	
	public void setDetection_tag(String detection_tag) 
	{
	}
}
