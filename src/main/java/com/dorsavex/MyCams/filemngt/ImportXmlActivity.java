/*
 * Imports cams from a file handed to the app by intent. onCreate prepares myCams/Tmp on external
 * storage, copies the intent's data URI into imported.xml there, then has XmlFileMngt parse that
 * file and store its cams. A log string is appended at each step and written to myCams.log before
 * the activity finishes. FileXml must be set in onCreate before importData runs, since importData
 * deletes and rewrites it.
 */
package com.dorsavex.MyCams.filemngt;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ImportXmlActivity extends Activity {
	
	/// Fichier .xml des cams importees
	final String imported_filepath = Environment.getExternalStorageDirectory()+"/myCams/Tmp";
	final String imported_filename = "imported.xml";
	
	File FileXmlDir = null;
	File FileXml = null;
	File FileLog = null;
	String log = "Start\n"; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String nameCamFile = imported_filepath+File.separator;
		FileXmlDir = new File(nameCamFile);
		// mkdirs creates any missing parents and changes nothing when the folder already exists;
		// its result is not checked.
		FileXmlDir.mkdirs();
		FileXml = new File(FileXmlDir, imported_filename);
		FileLog = new File(FileXmlDir, "myCams.log");

        Uri u = getIntent().getData();
        // With no data URI the copy is skipped, and importXml below still parses whatever
        // imported.xml is already on disk.
        if (u != null) {
               try {
				log = log+"Before importData\n" ;
				importData(u);
			} 
               catch (Exception e) {
				// Any exception escaping the copy ends the activity here, so the parse is skipped
				// and myCams.log is not written for this run.
				finish();
				return;
			}
        }

        
		log = log+" Before importXML\n" ;
		final XmlFileMngt xfm = new XmlFileMngt(this.getBaseContext());
		xfm.importXml(imported_filepath, imported_filename);
		log = log+" After import\n" ;
		
		
		log = log+"End";
		
		BufferedWriter out;
		try {
			// FileWriter without the append flag replaces the log, so myCams.log only ever holds
			// the latest run.
			out = new BufferedWriter(new FileWriter(FileLog));
			out.write(log);
			out.flush();
			out.close();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}  

		finish();
		
	

	}

	
	///Import .xml
	private void importData(Uri u) throws IOException 
		{
		// Copies the content behind the URI into imported.xml line by line. readLine drops each
		// line ending and one "\n" is added back, so "a\r\nb" is saved as "a\nb\n". file URIs are
		// read through openInputStream, any other scheme through an asset descriptor opened
		// read-only.
		String scheme = u.getScheme();
		// A copy that fails must not leave an earlier run's imported.xml to be imported again.
		FileXml.delete();
		Intent i = getIntent();
		if (i == null)
			{
			log = log+"getIntent() null.\n";
			}
		else 
		if (i.getData() == null)
			{
			log = log+"i.getData() null.\n";
			}
		else
			{
			String filePath = ImportXmlActivity.this.getIntent().getData().getEncodedPath();
			log = log+"filePath : "+filePath+"\n";
			if ("file".equals(scheme)) 
				{
				log = log+"importData - scheme FILE\n";
				try {
					ContentResolver cr = this.getContentResolver();
					InputStream inputStream = cr.openInputStream(u);
					if (inputStream != null) 
						{
						StringBuffer buf = new StringBuffer();
						BufferedReader reader = new BufferedReader(new InputStreamReader((inputStream)));
						if (inputStream != null) 
							{
							String str ="";
							while ((str = reader.readLine()) != null) 
								{
								buf.append(str+"\n");
							    }
						        }
						inputStream.close();
						BufferedWriter out = new BufferedWriter(new FileWriter(FileXml));
						out.write(buf.toString());
						out.flush();
						out.close();
						
						}
				} 
				catch (FileNotFoundException e) 
				      {
						e.printStackTrace();
					  } 
				catch (Exception e) {
					e.printStackTrace();
				    }
				}
			else
				{
				log = log+"importData - scheme "+scheme+"\n";
				
				try {
					// If the URI cannot be opened, the FileNotFoundException below is swallowed
					// and nothing is written, so the earlier delete leaves no imported.xml for
					// importXml to parse.
					AssetFileDescriptor afd = getContentResolver().openAssetFileDescriptor(u, "r");
					BufferedReader bf = new BufferedReader(new FileReader(afd.getFileDescriptor()));
					StringBuffer buf = new StringBuffer();

				        try {
							String str ="";
							while ((str = bf.readLine()) != null) 
								{
								buf.append(str+"\n");
								}
							BufferedWriter out = new BufferedWriter(new FileWriter(FileXml));
							out.write(buf.toString());
							out.flush();
							out.close();
						} 
				        catch (IOException e) 
							{
							e.printStackTrace();
							}
				        bf.close();
				        afd.close();
				      } 
				catch (FileNotFoundException e) 
					{
				      } 

				}
			}
		}
	
}
