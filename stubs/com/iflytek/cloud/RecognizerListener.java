/*
 * Part of the plain stand-in for the cloud speech-dictation SDK, which can't be had here (see
 * SpeechRecognizer).
 */
package com.iflytek.cloud;

import android.os.Bundle;

public interface RecognizerListener 
{
	public void onBeginOfSpeech();

	public void onError(SpeechError error);

	public void onEndOfSpeech();

	public void onResult(RecognizerResult results, boolean isLast);

	public void onVolumeChanged(int volume, byte[] data);

	public void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
