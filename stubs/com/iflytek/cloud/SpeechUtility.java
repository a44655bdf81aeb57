/*
 * Part of the plain stand-in for the cloud speech-dictation SDK, which can't be had here (see
 * SpeechRecognizer).
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility 
{
	public static SpeechUtility createUtility(Context context, String params) 
	{
		return new SpeechUtility();
	}
}
