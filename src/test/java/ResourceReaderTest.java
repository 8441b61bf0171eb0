/*
 * Writes a small resource file next to the test classes, reads it back with ResourceReader, and
 * checks the values, the final position and a copy that starts over at zero.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class ResourceReaderTest {

	private static byte[] inverted(String s) {
		// Each character is stored as 255 minus its code; the extra slot stays 0 and ends the
		// string.
		byte[] b = new byte[s.length() + 1];
		for (int i = 0; i < s.length(); i++)
			b[i] = (byte) (255 - s.charAt(i));
		return b;
	}

	@Test
	public void readsLengthPrefixedBlockOfLittleEndianNumbersAndInvertedStrings() throws Exception {
		byte[] name = inverted("Brasil");
		// Seven header bytes plus seven name bytes make 14, so the length field holds 14 - 4 = 10.
		byte[] body = new byte[7 + name.length];
		body[0] = (byte) 0xFE; // a byte before the block start, skipped by the offset
		body[1] = (byte) (body.length - 4); // 3-byte little-endian length of the rest
		body[4] = 0x34; body[5] = 0x12; // short 0x1234
		body[6] = (byte) 0x85; // unsigned byte 133
		System.arraycopy(name, 0, body, 7, name.length);
		File f = new File(ResourceReaderTest.class.getResource("/").toURI().resolve("rrtest.vth"));
		FileOutputStream out = new FileOutputStream(f);
		out.write(body);
		out.close();

		ResourceReader r = new ResourceReader("rrtest", 1, 0);
		assertEquals(body.length - 4, r.length);
		assertEquals(0x1234, r.readShort());
		assertEquals(133, r.readUByte());
		assertEquals("Brasil", r.readString());
		// Reading 2 + 1 + 7 bytes leaves the position at the length, 10.
		assertEquals(r.length, r.position);

		ResourceReader copy = new ResourceReader(r);
		assertEquals(0, copy.position);
		// Skipping 3 passes the short and the byte, so the name comes next.
		copy.skip(3);
		assertEquals("Brasil", copy.readString());
	}
}
