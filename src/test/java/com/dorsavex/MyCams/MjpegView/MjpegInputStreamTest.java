/*
 * Robolectric test that builds a multipart MJPEG body in memory and reads it back through
 * MjpegInputStream.readJpeg. Each call must return one JPEG's exact bytes, and the call after the
 * last part must throw EOFException.
 */
package com.dorsavex.MyCams.MjpegView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;

/** The frame parser: parts with and without Content-Length, then the end of the stream. */
@RunWith(RobolectricTestRunner.class)
public class MjpegInputStreamTest {

	@Test
	public void readsFramesWithOrWithoutContentLengthThenStopsAtTheEnd() throws Exception {
		// The first frame holds FF D9 in its middle, so only its Content-Length of 8 lets the
		// parser return all of it. The second part has no length and ends at its only FF D9.
		byte[] first = { (byte) 0xFF, (byte) 0xD8, 1, (byte) 0xFF, (byte) 0xD9, 2, (byte) 0xFF, (byte) 0xD9 };
		byte[] second = { (byte) 0xFF, (byte) 0xD8, 3, 4, (byte) 0xFF, (byte) 0xD9 };
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(("--cam\r\nContent-Type: image/jpeg\r\nContent-Length: " + first.length + "\r\n\r\n").getBytes());
		stream.write(first);
		stream.write("\r\n--cam\r\nContent-Type: image/jpeg\r\n\r\n".getBytes());
		stream.write(second);
		stream.write("\r\n".getBytes());
		MjpegInputStream in = new MjpegInputStream(new ByteArrayInputStream(stream.toByteArray()));
		assertArrayEquals(first, in.readJpeg());
		assertArrayEquals(second, in.readJpeg());
		try {
			in.readJpeg();
			fail("the stream has ended");
		} catch (EOFException expected) {
			// the view's thread stops on it
		}
	}
}
