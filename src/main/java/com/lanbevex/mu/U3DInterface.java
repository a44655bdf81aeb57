/*
 * Every call goes to the scene object AndroidReceiver through UnityPlayer.UnitySendMessage, and
 * null data is sent as empty text.
 */
package com.lanbevex.mu;

import com.unity3d.player.UnityPlayer;

/**
 * Sends messages to the game object that receives them in the Unity scene.
 */
public class U3DInterface 
{
	public static final String GAME_OBJECT = "AndroidReceiver";

	/**
	 * Calls the game's OnMessage with "TYPE|data", which the game splits at the first "|".
	 */
	public static void SendMessage(MessageType type, String data)
	{
		// Example: SendMessage(ON_CLICK_RETRY, null) calls OnMessage with "ON_CLICK_RETRY|", which
		// is what the tests expect.
		Call("OnMessage", type.name() + "|" + (data == null ? "" : data));
	}

	/**
	 * Calls the game's method by name; null data goes as "".
	 */
	public static void Call(String method, String data)
	{
		UnityPlayer.UnitySendMessage(GAME_OBJECT, method, data == null ? "" : data);
	}
}
