/*
 * Part of the plain stand-in for the cloud speech-dictation SDK, which can't be had here (see
 * SpeechRecognizer).
 */
package com.iflytek.cloud;

public interface InitListener 
{
	public void onInit(int code);
}
