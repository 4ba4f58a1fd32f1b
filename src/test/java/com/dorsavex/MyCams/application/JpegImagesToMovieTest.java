/*
 * Writes two one-byte .jpg files out of name order plus a .nomedia file, builds the movie twice,
 * and expects movie.mjpeg to hold only bytes 1 then 2. This checks name order, that other files
 * are left out, and that a second build replaces the first instead of appending to it.
 */
package com.dorsavex.MyCams.application;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

/** The movie holds the folder's .jpg files in name order, and nothing else. */
public class JpegImagesToMovieTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void joinsTheJpegsInNameOrder() throws Exception {
		Files.write(new File(folder.getRoot(), "Cam_20261217_120001.jpg").toPath(), new byte[] { 2 });
		Files.write(new File(folder.getRoot(), "Cam_20261217_120000.jpg").toPath(), new byte[] { 1 });
		Files.write(new File(folder.getRoot(), ".nomedia").toPath(), new byte[] { 9 });
		JpegImagesToMovie.buildMjpeg(folder.getRoot());
		JpegImagesToMovie.buildMjpeg(folder.getRoot());
		assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(new File(folder.getRoot(), "movie.mjpeg").toPath()));
	}
}
