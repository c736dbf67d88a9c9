/*
 * Runs the library's public calls against an attached reader, one after another. Each job is
 * started with a callback, and call blocks the test thread until that callback fires, idling
 * Robolectric's main looper meanwhile. The reader attaches over USB by default, or over a socat
 * pty when the serial property is set. It is closed at the end.
 */
import android.content.Context;
import android.os.Looper;

import com.vallazo.AppInterface;
import com.vallazo.CallBack;
import com.vallazo.ICCardInfo;
import com.vallazo.TrackInfo;
import com.zenvitor.ConfParameter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.Consumer;

import cardreader.CardReader;

import static org.robolectric.Shadows.shadowOf;

/**
 * The library's example, doing an app's part: it connects to the reader, reads the ID card, the
 * magnetic stripe and the IC card's fields, and prints each callback's result. Robolectric is its
 * Android host, and the card reader stand-in, holding the cards of a card file, is its reader:
 *
 *   mvn -q test -Dtest=Example [-Dcards=FILE] [-Dserial=TTY]
 *
 * cards defaults to example/cards.properties; serial names the tty to reach the reader on, over
 * socat, instead of USB.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	private static final int VID = 1026, PID = 8301;

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		CardReader reader = new CardReader(new File(System.getProperty("cards", "example/cards.properties")));
		String serial = System.getProperty("serial");
		if (serial == null) {
			reader.attachUsb(context, VID, PID);
		} else {
			reader.attachSerial(serial);
			// Port 1 and the tty path must be set before the first connect, so that the library
			// opens the serial device instead of USB.
			ConfParameter.port = 1;
			ConfParameter.comDevice = serial;
		}

		AppInterface app = AppInterface.getInstance(context);
		call("connect", callback -> app.connect(VID, PID, callback));
		call("ID card", app::getIdCardInfo);
		// The type witness fixes T, because an implicitly typed lambda gives inference nothing to
		// go on and T would fall back to Object.
		Example.<TrackInfo>call("magnetic stripe", callback -> app.getTrackInfo(1, callback));
		Example.<ICCardInfo>call("IC card", callback -> app.getIcCardInfo(3, callback));
		// close stops socat and the serial socket; a USB attachment has nothing to close.
		reader.close();
	}

	/** Starts a job and prints its result once the main looper has delivered it. */
	private static <T> void call(String job, Consumer<CallBack<T>> start) throws Exception {
		// A one-element array, since the anonymous callback cannot assign a captured local.
		boolean[] done = { false };
		start.accept(new CallBack<T>() {
			@Override
			public void onSuccess(T result) {
				System.out.println(job + ":");
				// A String result prints as one value named result; any other result prints each
				// of its public fields through reflection.
				if (result instanceof String)
					print("result", result);
				else
					for (Field field : result.getClass().getFields()) {
						try {
							print(field.getName(), field.get(result));
						} catch (IllegalAccessException e) {
							throw new IllegalStateException(e);
						}
					}
				done[0] = true;
			}

			@Override
			public void onFailure(int errorCode, String msg) {
				System.out.println(job + ": error " + errorCode + " " + msg);
				done[0] = true;
			}
		});
		// Unlike Result.await there is no time limit, so a callback that never fires keeps this
		// loop running.
		while (!done[0]) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private static void print(String name, Object value) {
		String text = String.valueOf(value);
		// Long values such as encoded photos are cut to 60 characters, with the full length
		// appended.
		if (text.length() > 60)
			text = text.substring(0, 60) + "... (" + text.length() + " characters)";
		System.out.println("  " + name + " = " + text);
	}
}
