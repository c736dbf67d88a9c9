/*
 * Runs the library over a serial tty: each test points ConfParameter at a path, and detach closes
 * socat and the reader's socket and puts port back to 0 for later tests.
 */
package com.vallazo;

import com.zenvitor.ConfParameter;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The reader on a serial port: a pty that socat bridges to the reader stand-in. */
public class SerialReaderTest extends ReaderTest {

	@After
	public void detach() throws Exception {
		reader.close();
		ConfParameter.port = 0;
	}

	@Test
	public void connectsAndReadsOverSerial() throws Exception {
		// A new temporary folder each time, so the pty link never collides with one left by an
		// earlier run.
		String tty = Files.createTempDirectory("serial") + "/ttyReader";
		reader.attachSerial(tty);
		ConfParameter.port = 1;
		ConfParameter.comDevice = tty;
		connect();
		Result<IdCardInfo> read = new Result<>();
		app.getIdCardInfo(read);
		assertEquals("110101198001010011", read.success().idCardNo);

		// toRealPath follows socat's link to the pty itself, which is the target of an open
		// descriptor in /proc/self/fd; a match means the library left the port open.
		Path port = Paths.get(tty).toRealPath();
		try (Stream<Path> open = Files.list(Paths.get("/proc/self/fd"))) {
			assertFalse("the port is left open", open.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(port);
				} catch (IOException gone) {
					return false;
				}
			}));
		}
	}

	@Test
	public void missingTtyFailsTheConnect() throws Exception {
		ConfParameter.port = 1;
		// An absolute path under a folder that does not exist, so no port can open and connect
		// reports 6001.
		ConfParameter.comDevice = new File("missing/ttyReader").getAbsolutePath();
		assertFalse(app.isConnect(VID, PID));
		Result<Object> connected = new Result<>();
		app.connect(VID, PID, connected);
		assertEquals(6001, connected.failure());
	}
}
