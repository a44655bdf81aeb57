/*
 * Stand-in for the web-view plug-in's activity, which in the game is Unity's player activity:
 * like the engine's player, it makes itself UnityPlayer.currentActivity when it is created.
 */
package com.onevcat.uniwebview;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class AndroidPlugin extends Activity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
