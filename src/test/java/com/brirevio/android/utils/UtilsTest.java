package com.brirevio.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	/** CRC-64, polynomial 0x9A6C9329AC4BC9B5 reflected, all ones at the start, no final xor, bit by bit. */
	private static long crc64(String s) {
		long crc = -1L;
		for (char c : s.toCharArray()) {
			// Each char goes in as two octets, low byte first, as in UTF-16LE.
			for (int octet : new int[]{c & 0xff, c >>> 8}) {
				crc ^= octet;
				for (int bit = 0; bit < 8; bit++) {
					crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x9A6C9329AC4BC9B5L : crc >>> 1;
				}
			}
		}
		return crc;
	}

	@Test
	public void crc64OfTheUtf16CodeUnits() {
		String uri = "file:///sdcard/a.jpg";
		assertEquals(crc64(uri), Utils.Crc64Long(uri));
		// A separate but equal String gives the same value.
		assertEquals(Utils.Crc64Long(uri), Utils.Crc64Long(new String(uri)));
		// High bytes count: U+4100 and "A" (U+0041) differ.
		assertEquals(crc64("\u4100\u00e9"), Utils.Crc64Long("\u4100\u00e9"));
		assertNotEquals(Utils.Crc64Long("\u4100"), Utils.Crc64Long("A"));
		assertNotEquals(Utils.Crc64Long("ab"), Utils.Crc64Long("ba"));
		assertEquals(0, Utils.Crc64Long(null));
		assertEquals(0, Utils.Crc64Long(""));
	}

	/**
	 * Only the bounds are set, as after a decode with inJustDecodeBounds.
	 */
	private static int sampleSize(int width, int height, int minSideLength, int maxNumOfPixels) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = width;
		options.outHeight = height;
		return Utils.computeSampleSize(options, minSideLength, maxNumOfPixels);
	}

	@Test
	public void sampleSizeKeepsTheShorterSideAndCapsThePixels() {
		// -1 turns off both limits, which gives 1.
		assertEquals(1, sampleSize(4000, 3000, -1, -1));
		// The shorter side, not the longer, stays at least minSideLength: 1000 / 2 = 500 >= 300.
		assertEquals(2, sampleSize(4000, 1000, 300, -1));
		assertEquals(2, sampleSize(1000, 4000, 300, -1));
		// Never below 1, even when the picture is smaller than the minimum side.
		assertEquals(1, sampleSize(100, 100, 500, -1));
		// A power of two: 3 would give exactly 1000 x 1000, but 2 gives 1500 x 1500.
		assertEquals(4, sampleSize(3000, 3000, -1, 1000000));
		// The cap is inclusive: 500 x 500 fits 250000.
		assertEquals(2, sampleSize(1000, 1000, -1, 250000));
		assertEquals(4, sampleSize(1000, 1000, -1, 249999));
		// The larger of the two wins: the crop screen's 800 x 600 in a 320 x 320 box gives 4 (side alone 2).
		assertEquals(4, sampleSize(800, 600, 160, 320 * 320));
		// The side alone gives 4 (3000 / 4 = 750 >= 700), and the cap alone gives 2.
		assertEquals(4, sampleSize(4000, 3000, 700, 10000000));
	}
}
