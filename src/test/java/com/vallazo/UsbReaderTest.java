/*
 * Exercises AppInterface over the USB attachment: reads, writes, failures when the device or the
 * card is absent, and how results reach their callbacks when jobs overlap. Every test starts from
 * ReaderTest's newly attached reader. The photo test calls the WLT decoder directly on a temporary
 * file.
 */
package com.vallazo;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.util.Base64;

import com.brameza.bluetooth.DecodeWlt;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import cardreader.CardReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs on the reader over USB: connect, ID card, magnetic stripe, and the photo decoder. */
public class UsbReaderTest extends ReaderTest {

	@Test
	public void connectsAndReadsIdCard() throws Exception {
		// The device is attached with permission granted, so isConnect holds even before connect.
		assertTrue(app.isConnect(VID, PID));
		Result<DeviceInfo> device = new Result<>();
		app.getDeviceInfo(device);
		assertEquals(VID, device.success().mVendorId);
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
		// idHeadImgData is Base64 text of a bitmap, whose first byte is the 'B' of the BMP
		// signature.
		byte[] bmp = Base64.decode(card.idHeadImgData, Base64.DEFAULT);
		assertEquals(54 + 308 * 126, bmp.length);
		assertEquals('B', bmp[0]);
	}

	@Test
	public void readsAndWritesTracks() throws Exception {
		connect();
		Result<TrackInfo> read = new Result<>();
		app.getTrackInfo(1, read);
		TrackInfo track = read.success();
		assertEquals("6222020200112233445", track.bankCardNo);
		assertEquals("6222020200112233445=49121200000000000", track.trackData);

		Result<Object> written = new Result<>();
		// Mode 3 writes both tracks; reading with mode 3 then returns them joined by '|'.
		app.writeTrackData(3, "6200112233=2512", "996200112233=156", written);
		written.success();
		Result<TrackInfo> reread = new Result<>();
		app.getTrackInfo(3, reread);
		assertEquals("6200112233=2512|996200112233=156", reread.success().trackData);
	}

	@Test
	public void wlt2BmpDecodesTheWltBytes() throws Exception {
		File wlt = File.createTempFile("photo", ".wlt"), bmp = new File(wlt.getPath() + ".bmp");
		Files.write(wlt.toPath(), new byte[] { 10, 20, 30 });
		// Decoding returns 0 and writes a bitmap of the same fixed length as the card photo.
		assertEquals(0, DecodeWlt.Wlt2Bmp(wlt.getPath(), bmp.getPath()));
		byte[] picture = Files.readAllBytes(bmp.toPath());
		assertEquals(54 + 308 * 126, picture.length);
		assertEquals(10, picture[54]);
		assertEquals(20, picture[57]);
		assertEquals(10, picture[54 + 9]);

		// A WLT file that does not exist gives a nonzero return.
		assertNotEquals(0, DecodeWlt.Wlt2Bmp(wlt.getPath() + ".missing", bmp.getPath()));
	}

	@Test
	public void connectFailsWithoutTheDevice() throws Exception {
		connect();
		Result<Object> otherIds = new Result<>();
		app.connect(VID + 1, PID, otherIds);
		// No device has these ids, which gives 5003; removing the real device afterwards gives
		// 5002.
		assertEquals(5003, otherIds.failure());
		assertFalse(app.isConnect(VID + 1, PID));

		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
		Result<Object> detached = new Result<>();
		app.connect(VID, PID, detached);
		assertEquals(5002, detached.failure());
	}

	@Test
	public void eachResultReachesItsOwnCallback() throws Exception {
		connect();
		Result<TrackInfo> read = new Result<>();
		app.getTrackInfo(1, read);
		// Both results are then pending when power-off starts, and each must still reach its own
		// Result.
		while (shadowOf(Looper.getMainLooper()).isIdle())
			Thread.sleep(10); // until the read has posted its result
		Result<String> off = new Result<>();
		app.getICCardPowerOffResult(1, off);
		assertEquals("IC卡下电OK", off.success());
		assertEquals("6222020200112233445", read.success().bankCardNo);
	}

	@Test
	public void noIdCardTimesOutAndHoldsTheReader() throws Exception {
		connect();
		// With no id keys left, the reader finds no ID card.
		reader.cards.keySet().removeIf(key -> key.toString().startsWith("id."));
		Result<IdCardInfo> read = new Result<>();
		app.getIdCardInfo(read);
		// While the read is still waiting for a card, a connect fails with -6; the read itself
		// later ends with -5.
		Thread.sleep(500);
		Result<Object> meanwhile = new Result<>();
		app.connect(VID, PID, meanwhile);
		assertEquals(-6, meanwhile.failure());
		assertEquals(-5, read.failure());
	}

	@Test
	public void noMagneticCardFails() throws Exception {
		connect();
		reader.cards.remove("mag.track2");
		reader.cards.remove("mag.track3");
		Result<TrackInfo> read = new Result<>();
		app.getTrackInfo(1, read);
		// With neither track present, the reader reports NO_CARD, which arrives unchanged as the
		// failure code.
		assertEquals(CardReader.NO_CARD, read.failure());
	}
}
