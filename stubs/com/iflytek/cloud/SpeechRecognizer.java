/*
 * Plain stand-in for the cloud speech-dictation SDK's recognizer: the service can't be had here
 * and no served package does Mandarin dictation. There is no microphone: what the user says is
 * the result JSON that a caller queues with say() before the session ends.
 */
package com.iflytek.cloud;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeechRecognizer 
{
	/** The error that a session with nothing said ends with. */
	private static final int ERROR_NO_SPEECH = 10001;

	private static final List<String> spoken = new ArrayList<String>();

	private final Map<String, String> params = new HashMap<String, String>();
	private RecognizerListener listener;

	/** Queues one result JSON, as if the user had said it. */
	public static void say(String resultJson) 
	{
		spoken.add(resultJson);
	}

	public static SpeechRecognizer createRecognizer(Context context, InitListener initListener) 
	{
		initListener.onInit(ErrorCode.SUCCESS);
		return new SpeechRecognizer();
	}

	public boolean setParameter(String key, String value) 
	{
		if (SpeechConstant.PARAMS.equals(key) && value == null) 
		{
			params.clear();
		} 
		else 
		{
			params.put(key, value);
		}
		return true;
	}

	public int startListening(RecognizerListener listener) 
	{
		this.listener = listener;
		listener.onBeginOfSpeech();
		return ErrorCode.SUCCESS;
	}

	public void stopListening() 
	{
		RecognizerListener l = listener;
		if (l == null) 
		{
			return;
		}
		listener = null;
		l.onEndOfSpeech();
		// Every queued result reaches the listener here, before this returns, with the last one
		// flagged isLast, or onError if none was queued; the SDK instead calls back
		// asynchronously.
		if (spoken.isEmpty()) 
		{
			l.onError(new SpeechError(ERROR_NO_SPEECH, "没有检测到说话"));
		}
		for (int i = 0; i < spoken.size(); i++) 
		{
			l.onResult(new RecognizerResult(spoken.get(i)), i == spoken.size() - 1);
		}
		spoken.clear();
	}

	public void cancel() 
	{
		listener = null;
	}

	public void destroy() 
	{
		listener = null;
	}
}
