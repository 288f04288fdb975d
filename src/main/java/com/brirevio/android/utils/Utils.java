package com.brirevio.android.utils;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

	private static final long CRC64_POLY = 0x9A6C9329AC4BC9B5L;
	private static final long[] CRC64_TABLE = new long[256];

	static {
		for (int i = 0; i < 256; i++) {
			long part = i;
			for (int j = 0; j < 8; j++) {
				// A bit-reversed table: each entry is byte i shifted out eight times against
				// CRC64_POLY.
				part = (part & 1) != 0 ? (part >>> 1) ^ CRC64_POLY : part >>> 1;
			}
			CRC64_TABLE[i] = part;
		}
	}

	/**
	 * The text of a raw resource, such as a shader.
	 */
	public static String readRawFile(Context context, int resId) {
		InputStream in = context.getResources().openRawResource(resId);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * The 64-bit CRC of the string's UTF-16 code units (low byte, then high byte); 0 for null.
	 */
	public static long Crc64Long(String in) {
		// An empty string returns 0 too, the same as null.
		if (in == null || in.length() == 0) {
			return 0;
		}
		// Starts at all ones; no final XOR is applied.
		long crc = -1L;
		for (int i = 0; i < in.length(); i++) {
			char c = in.charAt(i);
			crc = CRC64_TABLE[(int) (crc ^ c) & 0xff] ^ (crc >>> 8);
			crc = CRC64_TABLE[(int) (crc ^ (c >> 8)) & 0xff] ^ (crc >>> 8);
		}
		return crc;
	}

	/**
	 * The power-of-two sample size for decoding options.outWidth x options.outHeight: the largest
	 * one that keeps the shorter side at least minSideLength, but never less than the smallest one
	 * that keeps the pixels within maxNumOfPixels. A limit of -1 is no limit.
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		long w = options.outWidth;
		long h = options.outHeight;
		int byPixels = 1;
		if (maxNumOfPixels > 0) {
			// Integer division throughout. E.g. 4000 x 3000, max 1,000,000: 12M at 1, 3M at 2,
			// then 750,000 at 4.
			while ((w / byPixels) * (h / byPixels) > maxNumOfPixels) {
				byPixels <<= 1;
			}
		}
		int bySide = 1;
		if (minSideLength > 0) {
			// Doubles while half the shorter side still meets the minimum. E.g. 3000 with minimum
			// 500: 2, then 4, and it stops before 8 (375).
			while (Math.min(w, h) / (bySide << 1) >= minSideLength) {
				bySide <<= 1;
			}
		}
		return Math.max(byPixels, bySide);
	}
}
