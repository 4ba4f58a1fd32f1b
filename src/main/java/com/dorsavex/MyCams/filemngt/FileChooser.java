/*
 * List screen for picking a file, starting at external storage. fill rebuilds the rows for one
 * folder: a ".." row for the parent when there is one, then the sorted sub-folders, then the
 * sorted files, and it records the folder in currentDir. Tapping a folder row, ".." included,
 * calls fill again; tapping a file ends the activity with RESULT_OK, the current folder's path and
 * the file's name.
 */
package com.dorsavex.MyCams.filemngt;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsavex.MyCams.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Lets the user pick a file, starting at external storage: folders first, then files, under a
 * ".." row that goes up. A folder opens; a file is returned with its folder in "GetPath" and its
 * name in "GetFileName".
 */
public class FileChooser extends ListActivity {

	/**
	 * The folder on screen; its path becomes GetPath in the result, and its parent marks the ".."
	 * row.
	 */
	private File currentDir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fill(Environment.getExternalStorageDirectory());
	}

	private void fill(File dir) {
		currentDir = dir;
		setTitle(dir.getPath());
		List<File> folders = new ArrayList<File>();
		List<File> files = new ArrayList<File>();
		// listFiles returns null for a folder it cannot read, which leaves only the ".." row.
		File[] content = dir.listFiles();
		if (content != null) {
			// Sorts by path, which is case-sensitive, so a folder named Snapshots comes before one
			// named tmp.
			Arrays.sort(content);
			for (File f : content) {
				(f.isDirectory() ? folders : files).add(f);
			}
		}
		List<File> rows = new ArrayList<File>();
		// At "/" getParentFile is null, so no ".." row is added.
		if (dir.getParentFile() != null) {
			rows.add(dir.getParentFile());
		}
		rows.addAll(folders);
		rows.addAll(files);
		setListAdapter(new FileArrayAdapter(rows));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File f = (File) l.getItemAtPosition(position);
		if (f.isDirectory()) {
			fill(f);
		} else {
			Intent intent = new Intent();
			intent.putExtra("GetPath", currentDir.getPath());
			intent.putExtra("GetFileName", f.getName());
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private class FileArrayAdapter extends ArrayAdapter<File> {

		FileArrayAdapter(List<File> rows) {
			super(FileChooser.this, R.layout.file_view, rows);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView != null ? convertView
					: getLayoutInflater().inflate(R.layout.file_view, parent, false);
			File f = getItem(position);
			// The ".." row is found by comparing with the parent, not by its position.
			boolean up = f.equals(currentDir.getParentFile());
			ImageView icon = (ImageView) row.findViewById(R.id.fd_Icon1);
			TextView name = (TextView) row.findViewById(R.id.TextView01);
			TextView detail = (TextView) row.findViewById(R.id.TextView02);
			TextView date = (TextView) row.findViewById(R.id.TextViewDate);
			if (up) {
				icon.setImageResource(R.drawable.directory_up);
				name.setText("..");
				detail.setText(f.getPath());
			} else if (f.isDirectory()) {
				icon.setImageResource(R.drawable.directory_icon);
				name.setText(f.getName());
				String[] children = f.list();
				// A folder that cannot be listed shows 0 items.
				detail.setText((children == null ? 0 : children.length) + " items");
			} else {
				icon.setImageResource(R.drawable.file_icon);
				name.setText(f.getName());
				detail.setText(f.length() + " bytes");
			}
			date.setText(DateFormat.format("yyyy-MM-dd kk:mm", new Date(f.lastModified())));
			return row;
		}
	}
}
