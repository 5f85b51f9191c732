/*
 * Reads the whole file once in the constructor and takes the page size from the first MediaBox
 * found. renderPage ignores the page, zoom, offsets, rotation and size limit and fills only the
 * asked size with opaque white.
 */
package com.galtero.pdf;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the native PDF renderer that PDFViewLayout calls, which can't be had here. It opens
 * a one-page PDF file, reports the page size given by its MediaBox, and renders any asked region
 * as a plain white page of the asked size.
 */
public class PDF {

	public static class Size {
		public int width;
		public int height;
	}

	private static final Pattern MEDIABOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)");

	private int width = -1;
	private int height = -1;

	public PDF(String fileName) {
		try {
			RandomAccessFile f = new RandomAccessFile(fileName, "r");
			byte[] data = new byte[(int) f.length()];
			f.readFully(data);
			f.close();
			Matcher m = MEDIABOX.matcher(new String(data, "ISO-8859-1"));
			if (m.find()) {
				width = Math.round(Float.parseFloat(m.group(3)) - Float.parseFloat(m.group(1)));
				height = Math.round(Float.parseFloat(m.group(4)) - Float.parseFloat(m.group(2)));
			}
		} catch (IOException e) {
			// an unreadable file has no page: renderPage then fails
		}
	}

	/**
	 * @return 0, or -1 when the file gave no page size (size is then left as it is)
	 */
	public synchronized int getPageSize(int page, Size size) {
		if (width <= 0 || height <= 0) return -1;
		size.width = width;
		size.height = height;
		return 0;
	}

	/**
	 * @return size.width * size.height ARGB pixels, or null when the file gave no page
	 */
	public synchronized int[] renderPage(int page, int zoom, int left, int top, int rotation, Size size, int jpegSizeLimit) {
		if (width <= 0 || height <= 0) return null;
		int[] pixels = new int[size.width * size.height];
		Arrays.fill(pixels, 0xFFFFFFFF);
		return pixels;
	}
}
