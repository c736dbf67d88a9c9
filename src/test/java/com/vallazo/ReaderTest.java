/*
 * Gives each test a newly constructed AppInterface and a reader loaded from the test card file,
 * attached over USB with permission granted.
 */
package com.vallazo;

import android.app.Application;
import android.hardware.usb.UsbDevice;

import com.zenvitor.ConfParameter;
import com.zenvitor.UsbHostDevice;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import cardreader.CardReader;

/** Each test starts as a fresh app process, with the reader stand-in attached over USB. */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderTest {
	protected static final int VID = 1026, PID = 8301;
	protected Application context;
	protected CardReader reader;
	protected UsbDevice device;
	protected AppInterface app;

	@Before
	public void attachReader() throws Exception {
		// Static library state survives between tests in one JVM, so the cached USB device is
		// dropped and port 0 is restored here; the serial tests set port 1 themselves.
		UsbHostDevice.mUsbHostDevice = null;
		ConfParameter.port = 0;
		context = RuntimeEnvironment.getApplication();
		reader = new CardReader(new File("src/test/resources/cards.properties"));
		device = reader.attachUsb(context, VID, PID);
		app = new AppInterface(context);
	}

	/** Connects as an app does before its first card operation. */
	void connect() throws InterruptedException {
		Result<Object> connected = new Result<>();
		app.connect(VID, PID, connected);
		// success asserts a non-null value, so a connect that fails or never calls back fails the
		// test at this point.
		connected.success();
	}
}
