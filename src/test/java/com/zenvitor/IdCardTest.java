/*
 * Feeds IdCard the data part of the reader's IDR answer and checks getMsg's fields joined by '|',
 * the mapping of sex and nation codes to names, and that malformed data leaves the earlier record
 * in place.
 */
package com.zenvitor;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;

import cardreader.CardReader;

import static org.junit.Assert.assertEquals;

/** Parses the ID data that the reader stand-in answers to IDR. */
public class IdCardTest {
	private CardReader reader;
	private final IdCard idCard = new IdCard(null);

	@Before
	public void loadCards() throws Exception {
		reader = new CardReader(new File("src/test/resources/cards.properties"));
	}

	private byte[] idData() {
		byte[] frame = reader.answer("IDR,");
		// answer puts a 4-byte status and a 2-byte length in front of the data, so copying from
		// offset 6 leaves the data alone.
		return Arrays.copyOfRange(frame, 6, frame.length);
	}

	@Test
	public void getMsgReadsEachFieldAtItsWidth() {
		// 1294 is the whole data: a 14-byte header, 256 bytes of text and 1024 bytes of photo.
		idCard.setIdCardData(idData(), 1294);
		assertEquals(256, idCard.IDCtxtLen);
		assertEquals(1024, idCard.IDCPhotoLen);
		assertEquals("张三|男|汉|19800101|北京市东城区正义路1号|110101198001010011|北京市公安局东城分局|20200101|20400101",
				idCard.getMsg());
	}

	@Test
	public void getMsgMapsSexAndNationCodes() {
		reader.cards.setProperty("id.sex", "2");
		reader.cards.setProperty("id.nation", "59");
		idCard.setIdCardData(idData(), 1294);
		String[] fields = idCard.getMsg().split("\\|");
		assertEquals("女", fields[1]);
		assertEquals("穿青人", fields[2]);

		reader.cards.setProperty("id.nation", "97"); // a code past the named nations
		idCard.setIdCardData(idData(), 1294);
		assertEquals("97", idCard.getMsg().split("\\|")[2]);
	}

	@Test
	public void badLengthsKeepTheOldData() {
		byte[] data = idData();
		idCard.setIdCardData(data, data.length);
		String before = idCard.getMsg();

		data[10] = 0x02; // text length 512: more than IDCtxt holds
		idCard.setIdCardData(data, data.length);
		idCard.setIdCardData(Arrays.copyOf(idData(), 1000), 1000); // shorter than its lengths say
		// 13 bytes, one short of the 14-byte header that idData builds.
		idCard.setIdCardData(new byte[13], 13);
		assertEquals(256, idCard.IDCtxtLen);
		assertEquals(before, idCard.getMsg());
	}
}
