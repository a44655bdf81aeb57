/*
 * The tests cast UnityPlayer.currentActivity to this interface and call Init on it before anything
 * else.
 */
package com.lanbevex.mu;

/**
 * The calls that the game makes on its activity; a channel's subclass of CommonBaseActivity
 * overrides them.
 */
public interface ISDK 
{
	public void Init();

	public void Login();

	public void Exit();

	public void Pay(String payInfo);

	public void PopupDialog(String data);

	public void ShieldPush(String isShield);
}
