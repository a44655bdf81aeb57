/*
 * Drives PullService under Robolectric and reads what it posts through the shadow
 * NotificationManager. Tests start the service with the extras the app sends and often replay the
 * wake-up alarm that its first start scheduled. The times the service judges by are planted in the
 * "data" preferences beforehand. The service's static state, its instance and the background flag,
 * is reset before each test.
 */
package com.lanbevex.mu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class PullServiceTest 
{
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000; it is long, so 31 * DAY (about 2.7 billion) doesn't
	 * overflow int.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;
	private final Context app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

	@Before
	public void setUp() 
	{
		// Robolectric doesn't reset static fields between tests, so another test's instance or
		// foreground flag would leak in.
		PullService.instance = null;
		PullService.isAppOnBackgound = true;
	}

	/** Starts the service as Init does, then again as the alarm that it set does. */
	private ServiceController<PullService> startThenAlarm() 
	{
		ServiceController<PullService> service = Robolectric.buildService(PullService.class,
				new Intent().putExtra("mainActivityName", CommonBaseActivity.class.getName())).create().startCommand(0, 1);
		// The first start must schedule a wake-up alarm within a day; its saved intent is then
		// delivered to the same service object as start 2.
		ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + DAY);
		return service.withIntent(shadowOf(alarm.operation).getSavedIntent()).startCommand(0, 2);
	}

	private void setTime(String key, long time) 
	{
		// commit() writes at once, so the value is there when the service starts and reads it.
		app.getSharedPreferences("data", 0).edit().putLong(key, time).commit();
	}

	@Test
	public void alarmPushesThePlannedMessageInTheBackgroundAndOpensTheGame() 
	{
		startThenAlarm();
		// The planned message goes to id 0, and its tap intent opens the activity named by the
		// mainActivityName extra.
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("午间福利已经开放，快来领取体力吧！", shadowOf(n).getContentText().toString());
		assertEquals("游戏", shadowOf(n).getContentTitle().toString());
		assertEquals(CommonBaseActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void nothingIsPushedInFrontOrOutsideTheServeWindow() 
	{
		PullService.isAppOnBackgound = false;
		startThenAlarm();
		assertEquals(0, shadowOf(nm).size());

		PullService.isAppOnBackgound = true;
		// Back in the background, but with first login 31 days ago; the count staying zero covers
		// both starts.
		setTime("firstLoginTime", System.currentTimeMillis() - 31 * DAY);
		startThenAlarm();
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void longAbsenceGetsTheOnceMessageThatLoginRemoves() 
	{
		// Six days away: periodic entries no longer count, and the once entry of day 7 is due.
		setTime("lastLoginTime", System.currentTimeMillis() - 6 * DAY - 2 * 60 * 60 * 1000L);
		ServiceController<PullService> service = startThenAlarm();
		// The once message takes id 1, so it sits apart from the periodic one at id 0.
		assertNull(shadowOf(nm).getNotification(0));
		assertEquals("您已经7天没有上线了，快回来看看吧！", shadowOf(shadowOf(nm).getNotification(1)).getContentText().toString());

		// The app starts the service with the time when none is running.
		service.destroy();
		long before = System.currentTimeMillis();
		// A lastLoginTime extra records a login: it cancels id 1, and the stored time is at least
		// the one read just before the start.
		Robolectric.buildService(PullService.class, new Intent().putExtra("lastLoginTime", before)).create().startCommand(0, 1);
		assertNull(shadowOf(nm).getNotification(1));
		assertTrue(app.getSharedPreferences("data", 0).getLong("lastLoginTime", 0) >= before);
	}

	@Test
	public void msgIsShownAtOnce() 
	{
		Robolectric.buildService(PullService.class, new Intent().putExtra("mainActivityName", CommonBaseActivity.class.getName())
				.putExtra("msg", "维护结束")).create().startCommand(0, 1);
		assertEquals("维护结束", shadowOf(shadowOf(nm).getNotification(0)).getContentText().toString());
	}

	@Test
	public void shieldPushSwitchesTheRunningServiceAndIsKeptOnRestart() 
	{
		CommonBaseActivity activity = Robolectric.buildActivity(CommonBaseActivity.class).setup().get();
		PullService.isAppOnBackgound = true;
		ServiceController<PullService> service = Robolectric.buildService(PullService.class,
				new Intent().putExtra("mainActivityName", CommonBaseActivity.class.getName())).create().startCommand(0, 1);
		// TRUE and True both shield, and no lifts the shield; each takes effect at the running
		// service's next start command.
		activity.ShieldPush("TRUE");
		service.startCommand(0, 2);
		assertEquals(0, shadowOf(nm).size());
		activity.ShieldPush("no");
		service.startCommand(0, 3);
		assertEquals(1, shadowOf(nm).size());

		activity.ShieldPush("True");
		// Static state isn't reset here, so the newly created service must pick up the stored
		// shield again.
		nm.cancelAll();
		startThenAlarm(); // a service created again
		assertEquals(0, shadowOf(nm).size());
	}
}
