/*
 * Stand-in for the speech SDK's analytics collector: events are not sent anywhere.
 */
package com.iflytek.sunflower;

import android.content.Context;

public class FlowerCollector 
{
	public static void onEvent(Context context, String eventId) 
	{
	}
}
