/*
 * Shows the stored access logs of one camera as rows of a table. onCreate reads the camera name
 * from the "camtoeditlogs" intent extra, loads that camera from the local database, picks a camera
 * manager from its type and asks it for the logs. onResume then rebuilds the layout and adds one
 * row per log through addLogInLayout. The logs list is the state shared between these steps, and
 * setLogsList can replace it before the next onResume. A help icon on each row can open a whois
 * lookup of that log's IP in a browser.
 */
package com.dorsavex.MyCams.logs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsavex.MyCams.R;
import com.dorsavex.MyCams.application.CameraManager;
import com.dorsavex.MyCams.application.FoscamHdCameraManager;
import com.dorsavex.MyCams.application.HedenCameraManager;
import com.dorsavex.MyCams.dao.CamSqlLite;
import com.dorsavex.MyCams.exception.InvalidCamException;
import com.dorsavex.MyCams.vo.Cam;
import com.dorsavex.MyCams.vo.CamLog;

import java.util.List;

/**
 * Defines actions for edit logs page
 *
 */
public class EditLogs extends Activity 
{
	public static final String TAG = "MY_CAMS";
	public CameraManager camManager;
	/**
	 * Stays null until onCreate gets a manager; onResume treats null and empty alike and shows the
	 * no-logs toast instead of rows.
	 */
	private List<CamLog> logsList=null;
	private Cam camUsed=null;
	private View loading;
	
	/**
	 * ID bases for generated views: a row gets LIST_LOGS plus its index, the help icon
	 * EDIT_INDEX_OFFSET plus it, and the text cells NAME_INDEX_OFFSET plus it. For log 3 that
	 * gives 103, 1003 and 2003.
	 */
	private static final int EDIT_INDEX_OFFSET = 1000;
	private static final int NAME_INDEX_OFFSET = 2000;
	private static final int LIST_LOGS = 100;
	
	private int numberOfLogs=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.logs);
	    Intent intent = getIntent();
	    // Only the name matters here: this Cam is the lookup key for getCamByName and supplies the
	    // title text.
	    camUsed = new Cam(intent.getStringExtra("camtoeditlogs"));
	    
	    CamSqlLite camBdd= new CamSqlLite(this);
	    
	    /* ... Recuperation des informations de la caméra ...*/
		Cam camSelected= camBdd.getCamByName(camUsed);
		
		try 
		{
			// The stored type string is compared with enum constant names. HEDEN and FOSCAM both
			// get a HedenCameraManager, FOSCAM_HD gets a FoscamHdCameraManager, and any other type
			// leaves camManager null.
			if (camSelected.getType().equals(Cam.SupportedCamTypes.HEDEN.name()))
			{
				camManager =new HedenCameraManager(camSelected);
			}
			else if (camSelected.getType().equals(Cam.SupportedCamTypes.FOSCAM.name()))
			{
				camManager =new HedenCameraManager(camSelected);
			}
			else if (camSelected.getType().equals(Cam.SupportedCamTypes.FOSCAM_HD.name()))
			{
				camManager =new FoscamHdCameraManager(camSelected);
			}
		} 
		catch (InvalidCamException e) 
		{
			// An invalid cam is only logged, so the page still opens with camManager left null.
			Log.d(TAG, "onResume : InvalidCamException -> "+e);
			e.printStackTrace();
		}
		
		TextView camName = (TextView)findViewById(R.id.camNameLogs);
	    camName.setText(camUsed.getName());
	    // Logs are fetched once here; onResume only redraws from logsList, so coming back to this
	    // page shows the same list unless setLogsList replaced it. Without a manager (an unknown
	    // type, or an invalid cam) there are no logs.
	    if (camManager != null)
	    	logsList = camManager.getLogs();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Setting the content view again gives an empty table each time the page resumes. The loop
		// below therefore adds its rows once, rather than stacking them on rows from an earlier
		// visit.
		setContentView(R.layout.logs);
		
		TextView camName = (TextView)findViewById(R.id.camNameLogs);
	    camName.setText(camUsed.getName());
	   	
	    if(logsList==null || logsList.size()==0)
		{
			Toast.makeText(EditLogs.this, getResources().getString(R.string.toast_no_logs), Toast.LENGTH_SHORT).show();
		}
		else
		{
			// Rows are added in list order, and each list index becomes the suffix of that row's
			// view IDs.
			for(int i=0;i<=logsList.size()-1;i++)
			{
				Log.d(TAG, "Adding log : "+i);
				addLogInLayout(logsList.get(i),i);
			}
		}
	    
	    ImageButton bt_cancel=(ImageButton)findViewById(R.id.ib_cancel);
	    bt_cancel.setOnTouchListener(new OnTouchListener() 
	    {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) 
	        {
	        	// Finishing on the press (ACTION_DOWN) and returning true consumes the whole
	        	// gesture, so later events of the same touch do nothing more.
	        	if (event.getAction() == event.ACTION_DOWN)
	            {
	        		finish();
	            }
        	
	            return true;
	        }
	    });
	}

	/**
	 * Builds one table row for a log and appends it to the listLogs table. The row holds date and
	 * time, access type and IP as text cells, followed by the help icon.
	 */
	public void addLogInLayout(final CamLog camLog, final int logIndex)
	{
	    TableLayout tl = (TableLayout)findViewById(R.id.listLogs);
		TableRow tr = new TableRow(this);
	    TableLayout.LayoutParams tableRowParams=new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.WRAP_CONTENT);

	    tableRowParams.setMargins(0, 0, 0, 2);
	    tr.setLayoutParams(tableRowParams);

	    tr.setId(LIST_LOGS+logIndex);
	    tr.setBackgroundColor(Color.WHITE);
	    tr.setPadding(0, 15, 0, 15);
	    tr.setMinimumHeight(20);
	    tr.setWeightSum(1);
        
        /* création des éléments d'une ligne de log */
        ImageView edit = new ImageView(this);
        edit.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT,.2f));
        edit.setId(EDIT_INDEX_OFFSET+logIndex);
        edit.setClickable(true);
        
        /* pas de whois pour les logs de détection ou d'erreur */
     	if(camLog.getAccessType().equalsIgnoreCase("detection") || camLog.getAccessType().equalsIgnoreCase("error"))
     	{
     		edit.setVisibility(View.GONE);
     	}
     	
        edit.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_help));
        edit.setOnTouchListener(new OnTouchListener() 
        {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) 
	        {
	        	// Acts on the press and returns false, so the view still receives the rest of the
	        	// gesture. The log's IP is appended to the query as it is, and the page is opened
	        	// with the VIEW action.
	        	if (event.getAction() == event.ACTION_DOWN)
	        	{
	        		Log.d(TAG, "onClick: get Whois "+logIndex);
	        		Intent whoIsIntentMain = new Intent("android.intent.action.VIEW", Uri.parse("http://monwhois.fr/mobiles.php?domain="+camLog.getIp()));
	        		startActivity(whoIsIntentMain);
	            }
	        	return false;
	        }
	    });
        
        TextView ts = new TextView(this);
        ts.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT,.3f));
        // Date and time share one cell, on two lines.
        ts.setText(camLog.getDateLog()+"\n"+camLog.getTimeLog());
        ts.setId(NAME_INDEX_OFFSET+logIndex);
        ts.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        // CENTER_HORIZONTAL and CENTER_VERTICAL are separate bit flags, so their sum equals
        // Gravity.CENTER.
        ts.setGravity(Gravity.CENTER_HORIZONTAL+Gravity.CENTER_VERTICAL);
        ts.setTextColor(Color.BLACK);
        ts.setClickable(false);
        
        TextView ac = new TextView(this);
        ac.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT,.3f));
        ac.setText(camLog.getAccessType());
        ac.setId(NAME_INDEX_OFFSET+logIndex);
        ac.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        ac.setGravity(Gravity.CENTER_HORIZONTAL+Gravity.CENTER_VERTICAL);
        ac.setTextColor(Color.BLACK);
        ac.setClickable(false);
        
        TextView ip = new TextView(this);
        ip.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT,.3f));
        ip.setText(camLog.getIp());
        ip.setId(NAME_INDEX_OFFSET+logIndex);
        ip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        ip.setGravity(Gravity.CENTER_HORIZONTAL+Gravity.CENTER_VERTICAL);
        ip.setTextColor(Color.BLACK);
        ip.setClickable(false);
                
        /* ajout des éléments à la ligne */
        tr.addView(ts);
        tr.addView(ac);
        tr.addView(ip);
        tr.addView(edit);      

        tl.addView(tr);
	}
	
	/**
	 * Replaces the logs that the next onResume draws; it does not redraw rows already on screen.
	 */
	public void setLogsList(List<CamLog> logsList) 
	{
		this.logsList = logsList;
	}
}
