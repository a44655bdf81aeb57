/*
 * Part of the plain stand-in for the cloud speech-dictation SDK, which can't be had here (see
 * SpeechRecognizer).
 */
package com.iflytek.cloud;

public class SpeechError 
{
	private final int code;
	private final String description;

	public SpeechError(int code, String description) 
	{
		this.code = code;
		this.description = description;
	}

	public String getPlainDescription(boolean withCode) 
	{
		return withCode ? description + " (" + code + ")" : description;
	}
}
