/*
 * Stand-in for the Unity engine's UnityPlayer, which is not part of this project: it holds the
 * activity the engine runs in and, instead of delivering messages to the game's scripts, prints
 * each one as a line and keeps it in a list for the start and the tests.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer 
{
	public static Activity currentActivity;

	public static final List<String> messages = new ArrayList<String>();

	public static void UnitySendMessage(String gameObject, String method, String message) 
	{
		String line = gameObject + "." + method + "(" + message + ")";
		System.out.println(line);
		messages.add(line);
	}
}
