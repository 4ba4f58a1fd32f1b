package com.dorsavex.MyCams.application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Builds an MJPEG movie from the snapshots of a folder: an MJPEG movie is its JPEG frames one
 * after another.
 */
public class JpegImagesToMovie {

	public static final String MOVIE_NAME = "movie.mjpeg";

	/**
	 * Writes folder/movie.mjpeg from the folder's .jpg files, in name order (the snapshots' names
	 * hold their time).
	 */
	public static void buildMjpeg(File folder) throws IOException {
		File[] images = folder.listFiles();
		if (images == null) {
			throw new IOException("Not a folder : " + folder);
		}
		Arrays.sort(images);
		byte[] buffer = new byte[8192];
		OutputStream movie = new FileOutputStream(new File(folder, MOVIE_NAME));
		try {
			for (File image : images) {
				if (!image.getName().endsWith(".jpg")) {
					continue;
				}
				InputStream frame = new FileInputStream(image);
				try {
					int read;
					while ((read = frame.read(buffer)) > 0) {
						movie.write(buffer, 0, read);
					}
				} finally {
					frame.close();
				}
			}
		} finally {
			movie.close();
		}
	}
}
