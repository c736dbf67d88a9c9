package cardreader;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the bank-counter card reader, a device that is not rebuilt here. It holds the cards
 * lying on it, read from a card file (properties, UTF-8), answers each command of the driver
 * stand-in (stubs/native/general.c) by computing from those cards and the command's fields, and
 * changes its cards on writes. It attaches over USB (Robolectric's UsbManager, with
 * ShadowReaderConnection) or over a serial pty that socat bridges to it on the loopback address.
 *
 * Card file keys (a card lies on the reader when its first key is there):
 *   id.name id.sex id.nation id.born id.address id.number id.dept id.begin id.end
 *     ID card; sex and nation are codes; id.photo names its 1024-byte WLT photo, beside the file
 *   mag.track2 mag.track3        magnetic card
 *   ic.slot                      IC card: 0 contact, 255 contactless
 *   ic.atr (hex) ic.aid ic.atc   its ATR, application id and transaction counter
 *   ic.A .. ic.I                 PBOC tags (A card number, B track 2, C id number, D holder name,
 *                                E balance, F balance limit, G expiry, H, I account sequence)
 *   ic.apdu.APDU=RESPONSE        the card's response (hex) to an APDU (hex, upper case)
 *   ic.txlog ic.loadlog          transaction and load logs, entries separated by '|'
 *   si.cardNo si.idNo si.area    social-security data of that IC card
 *   si.file.DF.EF.RECNO          a social-security record
 *   m1.uid (8 hex digits) m1.type (2 characters)   M1 card
 *   m1.keyA.SECTOR m1.keyB.SECTOR m1.block.BLOCK (32 hex digits) m1.value.BLOCK (decimal)
 *   mem.type mem.pin mem.data    memory card: its type, PIN and contents (ASCII)
 */
public class CardReader {
	public static final int NO_CARD = 0x8001, NO_DATA = 0x8002, BAD_PARAM = 0x8003, UNKNOWN = 0x8004,
			AUTH = 0x8005, NOT_POWERED = 0x8006, NO_APP = 0x8007;
	public static final int PACKET = 64;
	static final String[] ID_KEYS = { "name", "sex", "nation", "born", "address", "number", "dept", "begin", "end" };
	static final int[] ID_WIDTHS = { 15, 1, 2, 8, 35, 18, 15, 8, 8 };

	/** The reader that the USB connection shadow talks to. */
	static volatile CardReader usbReader;

	public final Properties cards = new Properties();
	private final File dir;
	private final Set<Integer> m1Sectors = new HashSet<>();
	private boolean powered, memVerified;
	private int memErrors;
	private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
	private final BlockingQueue<byte[]> packetsIn = new LinkedBlockingQueue<>();
	private Process socat;
	private ServerSocket server;

	public CardReader(File cardFile) throws IOException {
		try (InputStream in = Files.newInputStream(cardFile.toPath())) {
			cards.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		dir = cardFile.getAbsoluteFile().getParentFile();
	}

	/** Attaches as a HID device with these ids, permission granted, to Robolectric's UsbManager. */
	public UsbDevice attachUsb(Context context, int vid, int pid) {
		UsbInterface hid = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_HID, 0, 0);
		hid.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, PACKET, 1),
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, PACKET, 1) });
		UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0x80, 50);
		configuration.setInterfaces(new Parcelable[] { hid });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vid, pid, 0, 0, 0, "reader", "reader",
				"1.0", new UsbConfiguration[] { configuration }, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "0001";
					}
				});
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
		usbReader = this;
		return device;
	}

	/** Makes ttyPath a pty (through socat) that leads to this reader, and stays when the port is closed. */
	public void attachSerial(String ttyPath) throws IOException, InterruptedException {
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		socat = new ProcessBuilder("socat", "pty,rawer,wait-slave,ignoreeof,link=" + ttyPath,
				"tcp:" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getLocalPort())
				.redirectErrorStream(true).start();
		Thread serve = new Thread(() -> {
			try (Socket link = server.accept()) {
				DataInputStream in = new DataInputStream(link.getInputStream());
				OutputStream out = link.getOutputStream();
				while (true) {
					byte[] command = new byte[in.readUnsignedShort()];
					in.readFully(command);
					out.write(answer(new String(command, StandardCharsets.UTF_8)));
				}
			} catch (IOException e) {
				// socat has gone
			}
		});
		serve.setDaemon(true);
		serve.start();
		for (int i = 0; i < 100 && !new File(ttyPath).exists(); i++)
			Thread.sleep(50);
	}

	public void close() throws IOException {
		if (socat != null)
			socat.destroy();
		if (server != null)
			server.close();
	}

	/** An OUT packet: a piece of the command frame, zero-padded. */
	synchronized void receivePacket(byte[] packet, int length) {
		incoming.write(packet, 0, length);
		byte[] got = incoming.toByteArray();
		int need = got.length < 2 ? Integer.MAX_VALUE : 2 + ((got[0] & 0xff) << 8 | got[1] & 0xff);
		if (got.length >= need) {
			incoming.reset();
			packetsIn.clear();
			byte[] reply = answer(new String(got, 2, need - 2, StandardCharsets.UTF_8));
			for (int off = 0; off < reply.length; off += PACKET)
				packetsIn.add(Arrays.copyOfRange(reply, off, off + PACKET));
		}
	}

	/** The next IN packet of the pending reply, or null where none comes in time. */
	byte[] nextPacket(int timeoutMs) {
		try {
			return packetsIn.poll(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}

	/** Answers "NAME,fields" with the reply frame. */
	public synchronized byte[] answer(String command) {
		int comma = command.indexOf(',');
		int status = 0;
		byte[] data;
		try {
			data = run(comma < 0 ? command : command.substring(0, comma), comma < 0 ? "" : command.substring(comma + 1));
		} catch (Failure f) {
			status = f.status;
			data = new byte[0];
		} catch (RuntimeException | IOException e) {
			status = BAD_PARAM;
			data = new byte[0];
		}
		return ByteBuffer.allocate(6 + data.length).putInt(status).putShort((short) data.length).put(data).array();
	}

	private byte[] run(String name, String fields) throws IOException {
		String[] f = fields.split(",", -1);
		switch (name) {
		case "MOD":
			return "00".getBytes();
		case "IDF":
			need("id.name");
			return new byte[0];
		case "IDR":
			need("id.name");
			return idData();
		case "MAR":
			return text(track(f[0]));
		case "MAW":
			writeTracks(f[0], rest(fields, 1));
			return new byte[0];
		case "ICU":
			inSlot(f[0]);
			powered = true;
			return text(need("ic.atr"));
		case "ICD":
			inSlot(f[0]);
			powered = false;
			return new byte[0];
		case "ICA":
			inSlot(f[0]);
			if (!powered)
				throw new Failure(NOT_POWERED);
			return HexFormat.of().parseHex(cards.getProperty("ic.apdu." + f[1].toUpperCase(), "6D00"));
		case "PBI":
			return pbocInfo(f[0], f[1], rest(fields, 2));
		case "PBA":
			return arqc(f[0], fields.substring(f[0].length() + 1, fields.lastIndexOf(',')), f[f.length - 1]);
		case "PBS":
			application(f[0], "");
			if (f.length < 5 || f[f.length - 3].isEmpty())
				throw new Failure(BAD_PARAM);
			return new byte[0];
		case "PBT":
			application(f[0], rest(fields, 1));
			return text(cards.getProperty("ic.txlog", ""));
		case "PBL":
			application(f[0], rest(fields, 2));
			String[] loads = cards.getProperty("ic.loadlog", "").split("\\|");
			return text(String.join("|", Arrays.copyOf(loads, Math.min(loads.length, Integer.parseInt(f[1])))));
		case "PBN":
			application("3", "");
			return text(need("ic.A"));
		case "SBN":
			application(f[0], "");
			return text(need("si.cardNo"));
		case "SBI":
			application(f[0], "");
			return text(need("si.cardNo") + "|" + need("si.idNo") + "|" + need("si.area"));
		case "SDF":
			application(f[0], "");
			return text(need("si.file." + f[1] + "." + f[2] + "." + f[3]));
		default:
			return name.startsWith("M") ? cardOperation(name, f) : fail(UNKNOWN);
		}
	}

	/** M1 and memory card commands. */
	private byte[] cardOperation(String name, String[] f) {
		switch (name) {
		case "MAC":
			m1Sectors.clear();
			return text(cards.getProperty("m1.type", "04") + need("m1.uid"));
		case "MCS":
			need("m1.uid");
			if (!f[2].equalsIgnoreCase(cards.getProperty("m1.key" + f[1].toUpperCase() + "." + f[0]))) {
				m1Sectors.clear();
				throw new Failure(AUTH);
			}
			m1Sectors.add(Integer.parseInt(f[0]));
			return new byte[0];
		case "MRB":
			return HexFormat.of().parseHex(cards.getProperty(m1Block(f[0], "block"), "0".repeat(32)));
		case "MWB":
			if (f[1].length() != 32)
				throw new Failure(BAD_PARAM);
			cards.setProperty(m1Block(f[0], "block"), HexFormat.of().formatHex(HexFormat.of().parseHex(f[1])));
			return new byte[0];
		case "MRV":
			int value = Integer.parseInt(cards.getProperty(m1Block(f[0], "value"), "0"));
			return ByteBuffer.allocate(4).putInt(Integer.reverseBytes(value)).array();
		case "MWV":
		case "MAV":
		case "MDV":
			String key = m1Block(f[0], "value");
			long old = name.equals("MWV") ? 0 : Long.parseLong(cards.getProperty(key, "0"));
			long next = old + (name.equals("MDV") ? -1 : 1) * Long.parseLong(f[1]);
			if (next < Integer.MIN_VALUE || next > Integer.MAX_VALUE)
				throw new Failure(BAD_PARAM);
			cards.setProperty(key, Long.toString(next));
			return new byte[0];
		case "MST":
			if (!f[1].equals(need("mem.type")))
				throw new Failure(BAD_PARAM);
			return new byte[0];
		case "MGT":
			return text(need("mem.type"));
		case "MPC":
			memVerified = memErrors < 3 && f[1].equals(need("mem.pin"));
			memErrors = memVerified ? 0 : Math.min(memErrors + 1, 3);
			return memVerified ? new byte[0] : fail(AUTH);
		case "MIP":
			memory();
			cards.setProperty("mem.pin", f[1]);
			return new byte[0];
		case "MGE":
			need("mem.type");
			return text(Integer.toString(memErrors));
		case "MRC":
			byte[] data = need("mem.data").getBytes(StandardCharsets.ISO_8859_1);
			return Arrays.copyOfRange(data, Integer.parseInt(f[1]), checkedEnd(data, f[1], f[2]));
		case "MWC":
			memory();
			byte[] memory = need("mem.data").getBytes(StandardCharsets.ISO_8859_1);
			byte[] write = f[3].getBytes(StandardCharsets.ISO_8859_1);
			int length = Integer.parseInt(f[2]);
			if (length > write.length)
				throw new Failure(BAD_PARAM);
			checkedEnd(memory, f[1], f[2]);
			System.arraycopy(write, 0, memory, Integer.parseInt(f[1]), length);
			cards.setProperty("mem.data", new String(memory, StandardCharsets.ISO_8859_1));
			return new byte[0];
		default:
			return fail(UNKNOWN);
		}
	}

	private byte[] idData() throws IOException {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < ID_KEYS.length; i++) {
			String value = cards.getProperty("id." + ID_KEYS[i], "");
			value = value.length() > ID_WIDTHS[i] ? value.substring(0, ID_WIDTHS[i]) : value;
			text.append(value).append(" ".repeat(ID_WIDTHS[i] - value.length()));
		}
		text.append(" ".repeat(128 - text.length()));
		byte[] photo = Arrays.copyOf(Files.readAllBytes(new File(dir, need("id.photo")).toPath()), 1024);
		return ByteBuffer.allocate(14 + 256 + 1024).putShort(5, (short) (7 + 256 + 1024))
				.putShort(10, (short) 256).putShort(12, (short) 1024).position(14)
				.put(text.toString().getBytes(StandardCharsets.UTF_16LE)).put(photo).array();
	}

	private void magneticCard() {
		if (!cards.containsKey("mag.track2") && !cards.containsKey("mag.track3"))
			throw new Failure(NO_CARD);
	}

	private String track(String mode) {
		magneticCard();
		String track2 = cards.getProperty("mag.track2", ""), track3 = cards.getProperty("mag.track3", "");
		String[] tracks = { track2, track3, track2 + "|" + track3 };
		int index = Integer.parseInt(mode) - 1;
		if (index < 0 || index > 2)
			throw new Failure(BAD_PARAM);
		if (track2.isEmpty() && index != 1 || track3.isEmpty() && index != 0)
			throw new Failure(NO_DATA);
		return tracks[index];
	}

	private void writeTracks(String mode, String data) {
		magneticCard();
		String[] tracks = data.split("\\|", -1);
		if (mode.equals("1") || mode.equals("2"))
			cards.setProperty("mag.track" + (Integer.parseInt(mode) + 1), data);
		else if (mode.equals("3") && tracks.length == 2) {
			cards.setProperty("mag.track2", tracks[0]);
			cards.setProperty("mag.track3", tracks[1]);
		} else
			throw new Failure(BAD_PARAM);
	}

	/** The IC card must lie in this slot. */
	private void inSlot(String slot) {
		if (!slot.equals(cards.getProperty("ic.slot")))
			throw new Failure(NO_CARD);
	}

	/** ICFlag 1 contact, 2 contactless, 3 either; an AID list, where given, names the card's application. */
	private void application(String icFlag, String aidList) {
		String slot = cards.getProperty("ic.slot");
		if (slot == null || !(icFlag.equals("3") || icFlag.equals(slot.equals("0") ? "1" : "2")))
			throw new Failure(NO_CARD);
		if (!aidList.isEmpty() && !aidList.toUpperCase().contains(need("ic.aid").toUpperCase()))
			throw new Failure(NO_APP);
	}

	private byte[] pbocInfo(String icFlag, String tagList, String aidList) {
		application(icFlag, aidList);
		StringBuilder info = new StringBuilder();
		for (char tag : tagList.toCharArray()) {
			String value = cards.getProperty("ic." + tag);
			if (value != null)
				info.append(tag).append(String.format("%03d", value.length())).append(value);
		}
		return text(info.toString());
	}

	/** Counts the transaction counter up, logs the transaction and answers the ARQC as TLV hex text. */
	private byte[] arqc(String icFlag, String txData, String aidList) {
		application(icFlag, aidList);
		int atc = Integer.parseInt(cards.getProperty("ic.atc", "0")) + 1;
		cards.setProperty("ic.atc", Integer.toString(atc));
		String log = cards.getProperty("ic.txlog", "");
		cards.setProperty("ic.txlog", String.format("%04X", atc) + txData + (log.isEmpty() ? "" : "|" + log));
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text(need("ic.A") + atc + txData));
			return text("9F2608" + HexFormat.of().withUpperCase().formatHex(digest, 0, 8) + "9F3602" + String.format("%04X", atc));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The key of an M1 block's entry, where its sector's key has been checked. */
	private String m1Block(String block, String kind) {
		if (!m1Sectors.contains(Integer.parseInt(block) / 4))
			throw new Failure(AUTH);
		return "m1." + kind + "." + Integer.parseInt(block);
	}

	private void memory() {
		need("mem.type");
		if (!memVerified)
			throw new Failure(AUTH);
	}

	private static int checkedEnd(byte[] data, String address, String length) {
		int start = Integer.parseInt(address), end = start + Integer.parseInt(length);
		if (start < 0 || end < start || end > data.length)
			throw new Failure(BAD_PARAM);
		return end;
	}

	/** The fields after the first skip ones, commas and all. */
	private static String rest(String fields, int skip) {
		return fields.split(",", skip + 1)[skip];
	}

	private String need(String key) {
		String value = cards.getProperty(key);
		if (value == null)
			throw new Failure(key.startsWith("si.file.") ? NO_DATA : NO_CARD);
		return value;
	}

	private static byte[] text(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] fail(int status) {
		throw new Failure(status);
	}

	static class Failure extends RuntimeException {
		final int status;

		Failure(int status) {
			this.status = status;
		}
	}
}
