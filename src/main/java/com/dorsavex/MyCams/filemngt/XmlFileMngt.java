/*
 * Reads and writes cam lists as XML. The tag constants name each cam's child elements and are
 * shared with XmlParser, which matches them case-insensitively. importXml parses a file through
 * XmlParser and stores each cam through CamSqlLite, reporting each one by toast; exportAllCams
 * serializes a list under an AllCams root and writes it to external storage. Although it extends
 * Activity it is built with new, and every toast, resource and database call goes through the
 * Context passed to the constructor.
 */
package com.dorsavex.MyCams.filemngt;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Xml;
import android.widget.Toast;

import com.dorsavex.MyCams.R;
import com.dorsavex.MyCams.dao.CamSqlLite;
import com.dorsavex.MyCams.exception.CamDuplactedException;
import com.dorsavex.MyCams.vo.Cam;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class XmlFileMngt extends Activity {

	/// Xml file tags of cam datas
	public static final String HEAD ="Cam"; 
	public static final String HEAD_NAME ="Name"; 
	public static final String HEAD_TYPE ="Type"; 
	public static final String HEAD_IP ="Ip"; 
	public static final String HEAD_PORT ="Port"; 
	public static final String HEAD_LOGIN ="Login"; 
	public static final String HEAD_PWD ="Pwd"; 
	public static final String HEAD_PREFERED = "prefered"; 
	public static final String HEAD_HTTPS = "Https";
	public static final String HEAD_H264 = "H264";
	public static final String HEAD_SHORTSTEP = "Shortstep";
	public static final String HEAD_LONGSTEP = "Longstep";
	public static final String HEAD_FORCESNAP = "Forcesnap";
	public static final String HEAD_SNAPRATE = "Snaprate";
	

	
	public final String TAG = "MY_CAMS"; 
	/**
	 * Context used for toasts, string resources and CamSqlLite; it must be non-null before
	 * importXml or exportAllCams runs.
	 */
	public Context context;
	
	public XmlFileMngt(Context c) {
		super();
		context = c;
	}

	
	/// .xml import
	public void importXml(String filepath, String filename) {
		final String camsFile = filepath+File.separator+filename;
		// A fresh parser starts with an empty table, so when parse throws before filling it,
		// saveImportedCams loops zero times and nothing is stored.
		XmlParser p = new XmlParser(camsFile, null, context);
		try {
			p.parse();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			// If parse fails partway, the cams already put in the table are still saved here.
			saveImportedCams(p.getcamslist());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	///Import .xml
	private void saveImportedCams(Hashtable<?, ?> imported_list) throws Exception {
		// Looks cams up by Integer key 0 to size-1, relying on XmlParser keying them by their
		// position; a table with a gap in its keys would yield null here.
		for (int i = 0; i< imported_list.size(); i++) {
			final Cam cam = new Cam();
			Cam imported_cam = (Cam) imported_list.get(i);		
			cam.setName(imported_cam.getName());
			cam.setType(imported_cam.getType());
			cam.setIp(imported_cam.getIp());
			cam.setPort(imported_cam.getPort());
			cam.setLogin(imported_cam.getLogin());
			cam.setPassword(imported_cam.getPassword());
			// The imported prefered value is dropped: every imported cam starts as not preferred.
			cam.setPrefered(false);
			cam.setHttps(imported_cam.isHttps());
			cam.setH264(imported_cam.isH264());
			cam.setShortStep(imported_cam.getShortStep());
			cam.setLongStep(imported_cam.getLongStep());
			cam.setForceSnapshot(imported_cam.isForceSnapshot());
			cam.setSnapshotRefreshRate(imported_cam.getSnapshotRefreshRate());

			///Wake up : default none
			cam.setPeriodSnapshot("Nothing");
			cam.setYearlyHour("12:00");
			cam.setRequestCode(0);
			// A new CamSqlLite is built for every cam in the loop.
			CamSqlLite camBdd = new CamSqlLite(context);
			// Duplicates are detected by IP and port, then by name; a matching cam is reported by
			// toast and skipped.
			if (camBdd.isExistingCamByIpPort(cam)) {
				Toast.makeText(
						context,
						"Cam " + cam.getName() + " "
								+ context.getResources().getString(R.string.toast_cam_already_exists),
						Toast.LENGTH_SHORT).show();
			}
			else {
				try {
					camBdd.createCam(cam);
					Toast.makeText(
							context,
							"Cam " + cam.getName() + " "
									+ context.getResources().getString(R.string.toast_added),
							Toast.LENGTH_SHORT).show();
				} catch (CamDuplactedException e) {
					// createCam can report a duplicate itself even after the IP/port check passes,
					// and that case gets the same toast. Any other exception leaves the loop, so
					// later cams in the table are not stored.
					Toast.makeText(
							context,
							"Cam " + cam.getName() + " "
									+ context.getResources().getString(R.string.toast_cam_already_exists),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	} 	// End saveImportedCams
	
	
    /// Root tag of the exported file
    public final String ALLCAMS = "AllCams"; 

    /// .xml export 
	public void exportAllCams(List<Cam>  cams, String path_filesep) {
	    // The name is the external storage directory, then path_filesep, then AllCams.xml, so
	    // path_filesep must begin and end with a separator: "/myCams/" gives
	    // <storage>/myCams/AllCams.xml.
	    final String exportAll_filename = Environment.getExternalStorageDirectory()+path_filesep+"AllCams.xml";
		try {
			XmlSerializer xmlSerializer = Xml.newSerializer();
			// The whole document is built in memory first, so the file is written in one piece,
			// and only when serialization succeeds.
			StringWriter writer = new StringWriter();
			xmlSerializer.setOutput(writer);
			xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer.startTag(null, ALLCAMS);
			Cam cam;
			for (int i = 0; i < cams.size(); i++) {
				cam = cams.get(i);
				exportOneCam(xmlSerializer, cam);
			}
			
			xmlSerializer.endTag(null, ALLCAMS);
			xmlSerializer.endDocument();
			xmlSerializer.flush();
			String dataWrite = writer.toString();
			// The false append flag overwrites any earlier export; a missing folder raises
			// FileNotFoundException, caught below, with no toast.
			FileWriter fw = new FileWriter(
					exportAll_filename,
					false);
			fw.append(dataWrite);
			fw.flush();
			fw.close();
	        // The toast shows the full path only after the file is written and closed.
	        Toast.makeText(
					context,
					context.getResources().getString(R.string.toast_export_path)+" "+exportAll_filename,
					Toast.LENGTH_SHORT).show();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes one Cam element whose children come in a fixed order, Name through Snaprate. Booleans
	 * are written as the literals true and false and numbers through String.valueOf, which are the
	 * forms XmlParser reads back with equalsIgnoreCase("true") and Integer.parseInt.
	 */
	public void exportOneCam(XmlSerializer xmlSerializer,Cam cam) {
		cam.getName();
		try {
				xmlSerializer.startTag(null, HEAD);
				xmlSerializer.startTag(null, HEAD_NAME);
				xmlSerializer.text(cam.getName());
				xmlSerializer.endTag(null, HEAD_NAME);

				xmlSerializer.startTag(null, HEAD_TYPE);
				xmlSerializer.text(cam.getType());
				xmlSerializer.endTag(null, HEAD_TYPE);

				xmlSerializer.startTag(null, HEAD_IP);
				xmlSerializer.text(cam.getIp());
				xmlSerializer.endTag(null, HEAD_IP);

				xmlSerializer.startTag(null, HEAD_PORT);
				xmlSerializer.text(String.valueOf(cam.getPort()));
				xmlSerializer.endTag(null, HEAD_PORT);

				xmlSerializer.startTag(null, HEAD_LOGIN);
				xmlSerializer.text(cam.getLogin());
				xmlSerializer.endTag(null, HEAD_LOGIN);

				xmlSerializer.startTag(null, HEAD_PWD);
				xmlSerializer.text(cam.getPassword());
				xmlSerializer.endTag(null, HEAD_PWD);

				// The prefered flag is exported, but XmlParser and saveImportedCams both set it
				// false on import.
				xmlSerializer.startTag(null, HEAD_PREFERED);
				if (cam.isPrefered()) {
					xmlSerializer.text("true");
				} else {
					xmlSerializer.text("false");
				}
				xmlSerializer.endTag(null, HEAD_PREFERED);
				
				xmlSerializer.startTag(null, HEAD_HTTPS);
				if (cam.isHttps()) {
					xmlSerializer.text("true");
				} else {
					xmlSerializer.text("false");
				}
				xmlSerializer.endTag(null, HEAD_HTTPS);

				xmlSerializer.startTag(null, HEAD_H264);
				if (cam.isH264()) {
					xmlSerializer.text("true");
				} else {
					xmlSerializer.text("false");
				}
				xmlSerializer.endTag(null, HEAD_H264);

				xmlSerializer.startTag(null, HEAD_SHORTSTEP);
				xmlSerializer.text(String.valueOf(cam.getShortStep()));
				xmlSerializer.endTag(null, HEAD_SHORTSTEP);

				xmlSerializer.startTag(null, HEAD_LONGSTEP);
				xmlSerializer.text(String.valueOf(cam.getLongStep()));
				xmlSerializer.endTag(null, HEAD_LONGSTEP);
				
				xmlSerializer.startTag(null, HEAD_FORCESNAP);
				if (cam.isForceSnapshot()) {
					xmlSerializer.text("true");
				} else {
					xmlSerializer.text("false");
				}
				xmlSerializer.endTag(null, HEAD_FORCESNAP);

				xmlSerializer.startTag(null, HEAD_SNAPRATE);
				xmlSerializer.text(String.valueOf(cam.getSnapshotRefreshRate()));
				xmlSerializer.endTag(null, HEAD_SNAPRATE);
				
				xmlSerializer.endTag(null, HEAD);
			}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


} 	// End class
