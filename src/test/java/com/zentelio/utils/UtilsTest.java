/*
 * Checks that Utils writes ints and longs big-endian, as DataInputStream reads them, and that
 * byteArrayToInt undoes intToByteArray for zero, negative, extreme and mixed-byte values; it also
 * checks that getMD5Code gives lowercase hex.
 */
package com.zentelio.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

public class UtilsTest {

	/** TcpThreadSending frames api + transaction id; TcpThreadReceiving reads ints back with byteArrayToInt. */
	@Test
	public void frameNumbersAreBigEndianAndRoundTrip() throws IOException {
		byte[] api = Utils.intToByteArray(0x01020304);
		byte[] tid = Utils.longToByteArray(-2L);
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, api);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(tid));
		// DataInputStream reads big-endian, so getting -2 back proves the byte order of
		// longToByteArray.
		assertEquals(-2L, in.readLong());
		for (int v : new int[] { 0, 107, -1, Integer.MIN_VALUE, 0x7f80ff01 })
			assertEquals(v, Utils.byteArrayToInt(Utils.intToByteArray(v)));
	}

	@Test
	public void md5IsHex() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.getMD5Code("abc"));
	}
}
