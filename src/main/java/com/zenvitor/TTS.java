/*
 * Wraps Android's text-to-speech engine to speak strings and report when an utterance finishes.
 * The engine starts asynchronously in the constructor. Only on successful start does it get the
 * completion listener, which forwards to the public onComp callback when one is set. Read queues
 * or interrupts speech, and Stop halts it.
 */
package com.zenvitor;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;

public class TTS {
	  public onCompleteListener onComp = null ;
	  private TextToSpeech.OnInitListener ttsInitListener = null ;
	  TextToSpeech tts = null ;
	  TextToSpeech.OnUtteranceCompletedListener ttsComplete = null; 
	  public static String tag = "GSQ" ;
	  
		public TTS(Context ctx)
		{
			// Runs on the engine's thread when an utterance ends; onComp can be set or cleared at
			// any time.
			ttsComplete = new TextToSpeech.OnUtteranceCompletedListener() {
				@Override
				public void onUtteranceCompleted(String utteranceId) {
					Log.d(tag, "tts complete") ;
					if(null != onComp)onComp.onComplete() ;
				}
			};
			tts = new TextToSpeech(ctx, new TextToSpeech.OnInitListener() {
				
				@Override
				public void onInit(int status) {
					// On failure no completion listener is installed, so onComp will never fire.
					if(status == TextToSpeech.SUCCESS)
					{
						tts.setOnUtteranceCompletedListener(ttsComplete) ;
						Log.d(tag, "init succ") ;
					}
					else
						Log.d(tag, "init fail") ;
				}
			}) ;
		}

	/**
	 * 语音合成播放
	 * 
	 * @param sVoiceStr
	 *            播放的文本
	 * @param iMode
	 *            播放方式 0：打断当前播放 1：排队连续播放，其他值按1处理
	 * @return tts.speak的返回值
	 */
	public int Read(String sVoiceStr, int iMode) {
		HashMap<String, String> myHashAlarm = new HashMap();
		// The completion callback only fires for utterances that carry an utterance id, so this
		// entry is needed for onComp to work.
		myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,"JASON_TTS");
		// 0 and 1 equal QUEUE_FLUSH and QUEUE_ADD; e.g. iMode 5 falls through to QUEUE_ADD.
		if( iMode <= 1 && iMode >= 0)
		return tts.speak(sVoiceStr, iMode, myHashAlarm);
		else
		return tts.speak(sVoiceStr, TextToSpeech.QUEUE_ADD, myHashAlarm);
	}

	/**
	 * 停止语音合成播放
	 * 
	 */
	public int Stop() {
		// tts is set in the constructor, so -1 only appears if it was later cleared.
		if (tts != null)
			return tts.stop();
		else
			return -1;
	}
	/**
	 * Implemented by callers who want to know when an utterance ends.
	 */
	public static interface onCompleteListener
	{
		public void onComplete() ;
	}
}
