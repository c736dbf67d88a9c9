/*
 * Checks GeneralTool's byte and text helpers on small fixed inputs: the hex output modes, hex
 * parsing, stripping frame markers and the XOR checksum.
 */
package com.zenvitor;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class GeneralToolTest {
	private static final byte[] DATA = { 0x1A, (byte) 0xF0 };

	private static String hex(int mode) {
		byte[] out = new byte[7];
		int len = GeneralTool.GetHex(mode, DATA, out, DATA.length);
		// Each mode writes a zero byte after its text; the seven bytes of out fit mode 0's six
		// characters and that zero.
		assertEquals(0, out[len]);
		return new String(out, 0, len);
	}

	@Test
	public void getHexWritesEachMode() {
		assertEquals("1A F0 ", hex(0));
		assertEquals("1AF0", hex(1));
		// Mode 2 adds each nibble to '0', so 0xA becomes ':' and 0xF becomes '?'.
		assertEquals("1:?0", hex(2));
	}

	@Test
	public void iGetAscParsesSpacedLowerCaseAndRejectsBadDigits() {
		byte[] out = new byte[3];
		int[] len = new int[1];
		byte[] text = "1a F0".getBytes();
		assertEquals(GeneralTool.RET_OK, GeneralTool.iGetAsc(text, text.length, out, len));
		assertEquals(2, len[0]);
		// The space is skipped and lower case is accepted; out[2] must stay untouched.
		assertArrayEquals(new byte[] { 0x1A, (byte) 0xF0, 0 }, out);

		byte[] bad = "1G".getBytes();
		assertEquals(GeneralTool.RET_FUNC_ASCDATA_ERR, GeneralTool.iGetAsc(bad, bad.length, out, len));
	}

	@Test
	public void iGetHeadEndDataDropsFrameBytes() {
		byte[] frame = { 0x02, 1, 2, 3, 0x03 };
		byte[] out = new byte[3];
		// len goes in as the frame length, 5, and comes back as the data length, 3.
		int[] len = { 5 };
		assertEquals(GeneralTool.RET_OK, GeneralTool.iGetHeadEndData((byte) 0x02, (byte) 0x03, frame, out, len));
		assertEquals(3, len[0]);
		assertArrayEquals(new byte[] { 1, 2, 3 }, out);
	}

	@Test
	public void ucXorDataXorsTheGivenLength() {
		byte[] data = { 1, 2, 4, 8 };
		// 1 ^ 2 ^ 4 = 7, with the fourth byte past the length; a length of 0 gives 0.
		assertEquals(7, GeneralTool.ucXorData(3, data));
		assertEquals(0, GeneralTool.ucXorData(0, data));
	}
}
