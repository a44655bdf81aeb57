/*
 * The constant's name, such as ON_LOGOUT, is the text that goes before "|".
 */
package com.lanbevex.mu;

/**
 * The kinds of message that U3DInterface.SendMessage sends to the game.
 */
public enum MessageType 
{
	ON_LOGOUT,
	ON_GET_PHONE_INFO,
	ON_CLICK_RETRY,
	ON_CHANGE_NET_STATE
}
