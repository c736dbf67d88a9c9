package cardreader;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Part of the card reader stand-in: the USB connection to it. OUT packets go to the reader, IN
 * transfers take the packets of its pending reply. Registered in robolectric.properties.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection extends ShadowUsbDeviceConnection {

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		CardReader reader = CardReader.usbReader;
		if (reader == null)
			return -1;
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			reader.receivePacket(buffer, length);
			return length;
		}
		byte[] packet = reader.nextPacket(timeout);
		if (packet == null)
			return -1;
		int n = Math.min(length, packet.length);
		System.arraycopy(packet, 0, buffer, 0, n);
		return n;
	}

	/** String descriptor 0 (language US English), as a reader that talks binary answers it. */
	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
			int timeout) {
		// Request type, request, value, index and timeout are ignored, so every control request
		// gets this descriptor, unlike Android, which sends the given request.
		byte[] descriptor = { 0x04, 0x03, 0x09, 0x04 };
		int n = Math.min(length, descriptor.length);
		System.arraycopy(descriptor, 0, buffer, 0, n);
		return n;
	}
}
