/*
 * Checks TTS against Robolectric's TextToSpeech shadow: which queue mode each Read mode picks,
 * that Stop stops the engine, and that an utterance's completion is passed on to onComp.
 */
package com.zenvitor;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TTSTest {

	@Test
	public void readQueuesByModeAndStopStops() {
		TTS tts = new TTS(RuntimeEnvironment.getApplication());
		ShadowTextToSpeech engine = shadowOf(tts.tts);

		assertEquals(TextToSpeech.SUCCESS, tts.Read("请插卡", 0));
		assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());
		tts.Read("请刷卡", 1);
		assertEquals(TextToSpeech.QUEUE_ADD, engine.getQueueMode());
		// Any mode other than 0 queues, 7 included.
		tts.Read("请取卡", 7);
		assertEquals(TextToSpeech.QUEUE_ADD, engine.getQueueMode());
		assertEquals("请取卡", engine.getLastSpokenText());

		assertEquals(TextToSpeech.SUCCESS, tts.Stop());
		assertTrue(engine.isStopped());
	}

	@Test
	public void completionReachesTheAppsListener() {
		TTS tts = new TTS(RuntimeEnvironment.getApplication());
		final boolean[] done = {false};
		tts.onComp = new TTS.onCompleteListener() {
			@Override
			public void onComplete() {
				done[0] = true;
			}
		};
		// The engine's init listener is invoked by hand with SUCCESS before the first Read.
		shadowOf(tts.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

		tts.Read("请插卡", 0);
		// Completion is expected to arrive through the main looper, so the looper is idled before
		// the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done[0]);
	}
}
