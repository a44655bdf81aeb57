/*
 * Part of the plain stand-in for the cloud speech-dictation SDK, which can't be had here (see
 * SpeechRecognizer).
 */
package com.iflytek.cloud;

public class ErrorCode 
{
	public static final int SUCCESS = 0;
}
