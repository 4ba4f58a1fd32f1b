package com.dorsavex.MyCams.MjpegView;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Reads the frames of a camera's videostream.cgi answer: a multipart stream whose parts are a
 * few header lines (boundary, Content-Type, maybe Content-Length) then the JPEG bytes.
 */
public class MjpegInputStream extends DataInputStream {

	private static final String CONTENT_LENGTH = "content-length:";

	public MjpegInputStream(InputStream in) {
		super(new BufferedInputStream(in, 64 * 1024));
	}

	/**
	 * Reads the next frame and decodes it. Returns null when the frame does not decode; throws
	 * EOFException at the end of the stream.
	 */
	public Bitmap readMjpegFrame() throws IOException {
		byte[] jpeg = readJpeg();
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	/**
	 * Skips the part's headers up to the JPEG start (FF D8), then reads Content-Length bytes, or
	 * up to the JPEG end (FF D9) when the part gives no length.
	 */
	byte[] readJpeg() throws IOException {
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		copyUntilMarker(0xD8, header);
		int length = contentLength(header.toString("ISO-8859-1"));
		ByteArrayOutputStream frame = new ByteArrayOutputStream(length > 0 ? length : 32 * 1024);
		frame.write(0xFF);
		frame.write(0xD8);
		if (length > 2) {
			byte[] rest = new byte[length - 2];
			readFully(rest);
			frame.write(rest);
		} else {
			copyUntilMarker(0xD9, frame);
			frame.write(0xD9);
		}
		return frame.toByteArray();
	}

	/** Copies the bytes up to the marker FF then second into out; the second byte is not copied. */
	private void copyUntilMarker(int second, ByteArrayOutputStream out) throws IOException {
		int previous = -1;
		int current;
		while (!((current = nextByte()) == second && previous == 0xFF)) {
			out.write(current);
			previous = current;
		}
	}

	private int nextByte() throws IOException {
		int b = read();
		if (b < 0) {
			throw new EOFException("End of the video stream");
		}
		return b;
	}

	private static int contentLength(String header) {
		for (String line : header.split("\r?\n")) {
			if (line.toLowerCase(Locale.ROOT).startsWith(CONTENT_LENGTH)) {
				try {
					return Integer.parseInt(line.substring(CONTENT_LENGTH.length()).trim());
				} catch (NumberFormatException e) {
					return -1;
				}
			}
		}
		return -1;
	}
}
