/*
 * Runs the start-up path from end to end and prints what it produced instead of asserting
 * anything. The service intent that Init started is replayed into a built PullService. Then it
 * prints the messages that UnityPlayer.messages recorded and the next alarm set through the
 * AlarmManager.
 */
package com.lanbevex.mu;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Android (Robolectric here) launches the app, the game calls Init, and Android runs
 * the service that Init started. Not part of the default test run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart 
{
	@Test
	public void start() 
	{
		CommonBaseActivity activity = Robolectric.buildActivity(CommonBaseActivity.class).setup().get();
		((ISDK) UnityPlayer.currentActivity).Init();
		Intent service = shadowOf(activity.getApplication()).getNextStartedService();
		// startCommand(0, 1) passes no flags and start id 1, as a first start would.
		Robolectric.buildService(PullService.class, service).create().startCommand(0, 1);

		System.out.println("The game received " + UnityPlayer.messages.size() + " messages: " + UnityPlayer.messages);
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		System.out.println("Next local push due at " + new Date(shadowOf(am).getNextScheduledAlarm().triggerAtTime));
	}
}
