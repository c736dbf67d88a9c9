package com.vallazo;

import android.util.Base64;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UsbReaderTest extends ReaderTest {

	@Test
	public void connectsAndReadsIdCard() throws Exception {
		assertTrue(app.isConnect(VID, PID));
		connect();
		Result<IdCardInfo> read = new Result<>();
		app.getIdCardInfo(read);
		IdCardInfo card = read.success();
		assertEquals("张三", card.name);
		assertEquals("男", card.sex);
		assertEquals("汉", card.nation);
		assertEquals("北京市东城区正义路1号", card.address);
		assertEquals("110101198001010011", card.idCardNo);
		assertEquals("20400101", card.expiryDate);
		byte[] bmp = Base64.decode(card.idHeadImgData, Base64.DEFAULT);
		assertEquals(54 + 308 * 126, bmp.length);
		assertEquals('B', bmp[0]);
	}
}
