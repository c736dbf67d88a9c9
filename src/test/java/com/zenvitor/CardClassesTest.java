/*
 * Calls the card classes directly, without AppInterface callbacks, so every method returns its
 * status at once and fills buffers made by the caller. create builds each object by class name and
 * links it through port 0 with the test ids, matching ReaderTest's USB attachment. Results are
 * compared as text after the buffers' unused zero bytes are trimmed.
 */
package com.zenvitor;

import com.vallazo.ReaderTest;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import cardreader.CardReader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The card classes' calls that AppInterface doesn't wrap, on the reader over USB. */
public class CardClassesTest extends ReaderTest {

	private <T extends CreateObject> T create(String name) {
		@SuppressWarnings("unchecked")
		T card = (T) CreateObject.Create(context, name);
		card.setComm(0, 9600, PID, VID, "");
		return card;
	}

	private static String text(byte[] buffer) {
		// trim drops every character up to the space, so the buffer's trailing zero bytes go too.
		return new String(buffer).trim();
	}

	@Test
	public void pbocLogsAndCardNumber() {
		PbocCard pboc = create("PbocCard");
		byte[] arqc = new byte[1024], detail = new byte[2048], loads = new byte[256], number = new byte[64];
		byte[] contact = "1".getBytes(), anyAid = new byte[0];
		assertEquals(0, pboc.icc_genARQC(contact, "P012000000000100".getBytes(), anyAid, null, null, arqc, null, null));
		assertEquals(0, pboc.icc_GetTranDetail(contact, anyAid, detail, null, null));
		// The new transaction heads the log, prefixed by its counter, 0008, as four hex digits.
		assertEquals("0008P012000000000100", text(detail));

		assertEquals(0, pboc.icc_GetLoadLog(contact, 2, anyAid, loads, null));
		// A count of 2 keeps the first two load entries, joined by '|'.
		assertEquals("2001001000|2002002000", text(loads));
		assertEquals(0, pboc.icc_getCardNo(number, null, null));
		assertEquals("6222020200112233445", text(number));
	}

	@Test
	public void m1CardReadsAndWritesCheckedSectors() {
		M1Card m1 = create("M1Card");
		byte[] type = new byte[2], uid = new byte[8], block = new byte[16], value = new byte[4];
		assertEquals(0, m1.iM1ActiveCard(0, type, uid));
		assertEquals("04", text(type));
		assertEquals("A1B2C3D4", text(uid));
		// Key A of sector 1 opens blocks 4 to 7, which the reads and writes below use.
		assertEquals(0, m1.iM1CheckCardPin(1, "A".getBytes(), "FFFFFFFFFFFF".getBytes()));

		assertEquals(0, m1.iM1ReadCard(4, block));
		assertEquals((byte) 0xFF, block[15]);
		// The block is written as 32 hex digits and read back as 16 raw bytes.
		assertEquals(0, m1.iM1WriteCard(4, "0102030405060708090A0B0C0D0E0F10".getBytes()));
		assertEquals(0, m1.iM1ReadCard(4, block));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 }, block);

		assertEquals(0, m1.iM1ValueAdded(5, "20".getBytes()));
		assertEquals(0, m1.iM1DeValue(5, "50".getBytes()));
		assertEquals(0, m1.iM1ReadCardValue(5, value));
		// Adding 20 and then subtracting 50 leaves 70, so the block held 100; the value comes back
		// little-endian.
		assertEquals(70, ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt());
		assertEquals(0, m1.iM1WriteCardValue(5, "9".getBytes()));
		assertEquals(0, m1.iM1ReadCardValue(5, value));
		// Writing 9 replaces the value, and its low byte comes first.
		assertEquals(9, value[0]);

		// A wrong key fails and also forgets sector 1, so block 4 can no longer be read.
		assertEquals(CardReader.AUTH, m1.iM1CheckCardPin(1, "A".getBytes(), "000000000000".getBytes()));
		assertEquals(CardReader.AUTH, m1.iM1ReadCard(4, block));
	}

	@Test
	public void memoryCardCountsWrongPins() {
		MemCard memory = create("MemCard");
		byte[] type = new byte[16], data = new byte[32], errors = new byte[4];
		int[] typeLen = new int[1];
		assertEquals(0, memory.iMemorySetCardType(0, 4442));
		assertEquals(0, memory.iMemoryGetCardType(0, type, typeLen));
		assertEquals("4442", new String(type, 0, typeLen[0]));
		assertEquals(0, memory.iMemoryReadCard(0, 0, 5, data));
		assertEquals("HELLO", text(data));

		// Writing needs a verified PIN; a wrong PIN fails and raises the error count to 1.
		assertEquals(CardReader.AUTH, memory.iMemoryWriteCard(0, 6, 4, "DATA"));
		assertEquals(CardReader.AUTH, memory.iMemoryCheckCardPin(0, "000000"));
		assertEquals(0, memory.iMemoryGetErrorCount(0, errors));
		assertEquals("1", text(errors));

		// The right PIN clears the count and opens writes.
		assertEquals(0, memory.iMemoryCheckCardPin(0, "123456"));
		assertEquals(0, memory.iMemoryGetErrorCount(0, errors));
		assertEquals("0", text(errors));
		assertEquals(0, memory.iMemoryWriteCard(0, 6, 4, "DATA"));
		assertEquals(0, memory.iMemoryReadCard(0, 0, 17, data));
		// DATA has overwritten bytes 6 to 9 of the stored text.
		assertEquals("HELLO DATARY CARD", text(data));
		// The new PIN replaces the old one, which is then refused.
		assertEquals(0, memory.iMemoryInitCardPin(0, "654321"));
		assertTrue(memory.iMemoryCheckCardPin(0, "123456") != 0);
		assertEquals(0, memory.iMemoryCheckCardPin(0, "654321"));
	}
}
