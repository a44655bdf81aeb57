/*
 * Shows local notifications on a schedule read from the JSON asset PushData.txt, keeping its
 * settings in the "data" shared preferences. Each start stores the activity name and last-login
 * extras, posts any message passed in the intent, and then runs StartService. StartService posts
 * the message picked by the previous run if that run allowed it, then Init reparses the asset.
 * Init resets isCanPush, content, sleepTime and pushID; SetSleepTime keeps the nearest future time
 * it is offered. SetPushAlarm then wakes the service again after sleepTime, so each start checks
 * the slot chosen by the one before.
 */
package com.lanbevex.mu;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PullService extends Service {
	/**
	 * Set in onCreate and cleared in onDestroy, so GetInstance returns null while the service is
	 * not running.
	 */
	public static PullService instance;
    /**
     * Only read in StartService; while false, a due scheduled message is skipped and not kept.
     */
    public static boolean isAppOnBackgound = true;
	private int icon;
	private int labelRes;

	private AlarmManager am;
	/**
	 * Message chosen by the last Init, posted by the next StartService when isCanPush is still
	 * true.
	 */
	private String content;
	private String mainActivityName;

	private long lastLoginTime;
	private final String fileName = "PushData.txt";
	private final String dataName = "data";

	/**
	 * 86,400,000 ms is 24 hours, the longest delay one alarm can get.
	 */
	private final long DefaultSleepTime = 86400000; // 默认时间：一天
	/**
	 * Init resets it to the default and SetSleepTime lowers it, so it always holds the delay to
	 * the nearest candidate found.
	 */
	private long sleepTime = DefaultSleepTime;

	private boolean isPush = true; // 是否开启推送功能
	/**
	 * Set only by SetSleepTime and cleared by Init and HandleServe.
	 */
	private boolean isCanPush = false; // 今日是否可以推送
	/**
	 * Notification id: 0 for periodic messages, 1 when a once entry wins, which lets
	 * SaveLastLoginTime cancel only the one-shot message.
	 */
	private int pushID = 0;

	public static PullService GetInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		instance = this;
		super.onCreate();
		try {
			PackageManager pkgManager = this.getPackageManager();
			ApplicationInfo ai = pkgManager.getApplicationInfo(this.getPackageName(), 0);
			icon = ai.icon;
			labelRes = ai.labelRes;
			SharedPreferences sharedata = getSharedPreferences(dataName, MODE_PRIVATE);
			mainActivityName = sharedata.getString("mainActivityName", null);
			// With nothing stored, the current time counts as the last login, so the five-day
			// window and once offsets start now.
			lastLoginTime = sharedata.getLong("lastLoginTime", System.currentTimeMillis());
			isPush = sharedata.getBoolean("isPush", true);
			CommonBaseActivity.Print(" ------------------ PullService : onCreate: " + mainActivityName + " : "
					+ lastLoginTime + " : "+isPush);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		CommonBaseActivity.Print(" ------------------ PullService : onDestroy");
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			if (null != intent) {
				if (intent.hasExtra("mainActivityName")) {
					mainActivityName = intent.getStringExtra("mainActivityName");
					SaveData("mainActivityName", mainActivityName);
				}
				// Only the presence of the extra matters; its value is ignored and the current
				// time is stored.
				if (intent.hasExtra("lastLoginTime"))
					SaveLastLoginTime();

				if (intent.hasExtra("msg")) {
					// Uses whatever pushID the last Init left, so it may replace a scheduled
					// notification with the same id.
					PushMsg(intent.getStringExtra("msg"));
				}
			}
			// Must run before SetPushAlarm, because Init inside it sets the sleepTime the alarm
			// uses.
			StartService();
			SetPushAlarm();
		} catch (Exception e) {
			CommonBaseActivity.Print(" --- kot push.onStartCommand exception: " + e.getMessage());
			e.printStackTrace();
		}
		return super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
	}

	/**
	 * 设置定时
	 * */
	private void SetPushAlarm() {
		Intent intent = new Intent();
		intent.setClass(this, PullService.class);

		// The same explicit intent with request code 0 gives back the same PendingIntent on every
		// call.
		PendingIntent sender = PendingIntent.getService(this, 0, intent, 0);

		am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Setting an alarm for an equal PendingIntent replaces the earlier one, so only one
		// wake-up is ever pending.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + sleepTime, sender);
	}

	/**
	 * 判断该不该推送，如果推送，推送什么
	 * */
	private void StartService() {
		CommonBaseActivity.Print("pullService : StartService——Start check: " + isCanPush + "--" + content + "--"
				+ mainActivityName+":"+getPackageName()
				+"---是否后台运行:"+isAppOnBackgound);
		if (isPush) {
			// Posts what the previous run picked; the alarm fires at that picked time, so this
			// start is the due moment.
			if (isCanPush && isAppOnBackgound) {
				PushMsg(content);
			}
		}

		Init();
		CommonBaseActivity.Print("------------------ PullService : StartService : " + isCanPush + "--" + content + "--"
				+ sleepTime);

	}

	/**
	 * 读取推送配置，计算下次推送的内容和时间
	 * */
	private void Init() {
		// Clears the last plan first, so if parsing throws, the service still wakes within a day
		// with nothing to post.
		isCanPush = false;
		sleepTime = DefaultSleepTime;
		pushID = 0;
		try {
			InputStream is = getResources().getAssets().open(fileName);
			byte[] data = read(is);
			String json = new String(data);

			JSONObject jsonObj = new JSONObject(json);
			if (jsonObj.length() > 0) {
				JSONObject jo = jsonObj.getJSONObject("serve");

				// 停止服务
				if (null != jo && HandleServe(jo.optString("open"), jo.optInt("days"))) {
					return;
				}

				// 最后登录5天内才推送周期任务
				if (System.currentTimeMillis() < (lastLoginTime + (long) 5 * 24 * 60 * 60 * 1000)) {
					JSONArray ja = jsonObj.getJSONArray("period");
					for (int i = 0; i < ja.length(); ++i) {
						JSONObject object = ja.getJSONObject(i);
						// Each true result means a strictly nearer time, so the last entry that
						// matches is the nearest one.
						if (HandlePeriod(object.optString("time"), object.optString("loop"))) {
							content = object.optString("content");
						}
					}
				}

				// A missing "period" or "once" key throws JSONException, which skips the rest but
				// keeps what was already chosen.
				JSONArray ja = jsonObj.getJSONArray("once");
				for (int i = 0; i < ja.length(); ++i) {
					JSONObject object = ja.getJSONObject(i);
					// The once entries are checked after the periodic ones and win only if their
					// time is nearer still.
					int day = HandleOnce(object.getJSONArray("time"));
					if (0 != day) {
						pushID = 1;
						// With time [1,3,7] and a login two days ago at 10:00, at 11:00 the +1 day
						// is past and +3 is 23 hours ahead, so "(day)" becomes "3".
						content = object.optString("content").replaceAll("\\(day\\)", String.valueOf(day));
					}
				}
			}
		} catch (Exception e) {
			CommonBaseActivity.Print(" --- kot push.Init exception: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * once:[time:array,content:string],时间: 距最后登录的天数
	 * 
	 * @throws JSONException
	 * */
	private int HandleOnce(JSONArray time) throws JSONException {
		Calendar nextPushDate = Calendar.getInstance();
		nextPushDate.setTimeInMillis(lastLoginTime);

		for (int i = 0; i < time.length(); ++i) {

			int day = time.getInt(i);
			// Offsets count from the last login, not from now, and each is undone below so the
			// next offset starts from the login again.
			nextPushDate.add(Calendar.DAY_OF_MONTH, day);
			if (SetSleepTime(nextPushDate))
				return day;

			nextPushDate.add(Calendar.DAY_OF_MONTH, -day);
		}
		// 0 means no offset gave a future time nearer than the current sleepTime.
		return 0;
	}

	/**
	 * period:[time:string(00:00:00),loop:string[d,w135],content:string]
	 * d(天),w(周)
	 * 
	 * @throws ParseException
	 * 
	 * @return 今日是否允许推送
	 * */
	@SuppressLint("NewApi")
	private boolean HandlePeriod(String time, String loop) throws ParseException {
		// An entry missing either field is skipped.
		if (time.isEmpty() || loop.isEmpty()) {
			return false;
		}
		Calendar curDate = Calendar.getInstance(); // 当前系统时间
		Calendar nextPushDate = Calendar.getInstance(); // 下次推送时间
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		Date date = sdf.parse(time);
		// Only the time of day is used, e.g. "20:30:00" gives 20, 30 and 0, applied to today's
		// date.
		int hours = date.getHours();
		int minutes = date.getMinutes();
		int seconds = date.getSeconds();

		nextPushDate.set(Calendar.HOUR_OF_DAY, hours);
		nextPushDate.set(Calendar.MINUTE, minutes);
		nextPushDate.set(Calendar.SECOND, seconds);
		nextPushDate.set(Calendar.MILLISECOND, 0); // 清零
		if (loop.equalsIgnoreCase("d")) {
			// A time already past today moves to tomorrow, so a daily entry always yields a time
			// within the next 24 hours.
			if (nextPushDate.before(curDate)) {
				nextPushDate.add(Calendar.DATE, 1);
			}
			return SetSleepTime(nextPushDate);
		}

		if (loop.length() > 1) {
			switch (loop.toLowerCase().charAt(0)) {
			case 'w':
				long today = nextPushDate.getTimeInMillis();
				for (int i = 1; i < loop.length(); ++i) {
					// Each digit after 'w' is a weekday with 0 for Sunday: "w135" gives Calendar
					// days 2, 4 and 6, which are Monday, Wednesday and Friday.
					nextPushDate.set(Calendar.DAY_OF_WEEK, loop.charAt(i) - '0' + 1); // 星期天是0
					if (nextPushDate.before(curDate)) {
						// A weekday already past this week moves to next week.
						nextPushDate.add(Calendar.DATE, 7);
					}

					if (SetSleepTime(nextPushDate))
						return true;
					// Restores today at the parsed time before the next digit, so each weekday is
					// set relative to the current week.
					nextPushDate.setTimeInMillis(today);
				}
				break;
			// 'm' and any other prefix schedule nothing and return false.
			case 'm':
				break;
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * 不在消息推送时段推送 service超时停止
	 * */
	@SuppressLint("NewApi")
	private boolean HandleServe(String time, int days) throws ParseException {
		CommonBaseActivity.Print("HandleServe: " + time + "," + days);
		// With no "open" time, no window is applied.
		if (time.isEmpty()) {
			return false;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = sdf.parse(time);
		Calendar curDate = Calendar.getInstance();
		Calendar deadline = Calendar.getInstance();
		deadline.setTime(date);

		// Before the open time the code falls through and returns true, so nothing is scheduled
		// until the open time has passed.
		if (curDate.after(deadline)) {
			SharedPreferences sharedata = getSharedPreferences(dataName, MODE_PRIVATE);
			// The first run past the open time stores now as the first login; later runs reuse
			// that stored value.
			long firstLoginTime = sharedata.getLong("firstLoginTime", 0);
			if (firstLoginTime == 0) {
				firstLoginTime = System.currentTimeMillis();
				SharedPreferences.Editor editorData = sharedata.edit();
				editorData.putLong("firstLoginTime", firstLoginTime);
				editorData.commit();
			}
			// The window counts from the later of the open time and the first login: with days 30
			// and a first login 10 days after opening, it ends 40 days after opening.
			if (firstLoginTime > deadline.getTimeInMillis()) {
				deadline.setTimeInMillis(firstLoginTime);
			}
			deadline.add(Calendar.DATE, days);

			if (curDate.before(deadline)) {
				return false;
			}
		}
		CommonBaseActivity.Print("在推送时段之外!");
		// Makes sure nothing is posted for the rest of this run.
		isCanPush = false;
		return true;
	}

	private String PrintTime(long time) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SS"); // 格式化时间

		String nowTime = formatter.format(time);
		CommonBaseActivity.Print(" --- PullService。PrintCalendar: " + nowTime);
		return " --- PullService。PrintCalendar: " + nowTime;
	}

	private boolean SetSleepTime(Calendar pushDate) {
		return SetSleepTime(pushDate.getTimeInMillis());
	}

	private boolean SetSleepTime(long pushTime) {
		long difftime = pushTime - System.currentTimeMillis();
		// 在此区间内只有最近的时间可以推送
		if (difftime < sleepTime && difftime > 0) {
			isCanPush = true;
			sleepTime = difftime;
			return true;
		}
		return false;
	}

	public void PushMsg(String msg) {
		try {
			CommonBaseActivity.Print(" ---------- kot PullService::notifyPushMsg:"+mainActivityName);
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Uses the app icon and app label read in onCreate as the notification icon and title.
			Notification n = new Notification(icon, getResources().getText(labelRes),
					System.currentTimeMillis());

			n.flags = Notification.FLAG_AUTO_CANCEL;
			n.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

			PrintTime(System.currentTimeMillis());

			Intent i = new Intent();
			// Tapping opens the activity stored under mainActivityName, brought to the front
			// rather than started again.
			ComponentName comp = new ComponentName(getPackageName(), mainActivityName);
			i.setComponent(comp);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// FLAG_UPDATE_CURRENT with the fixed request code labelRes makes each post reuse and
			// update the same PendingIntent.
			PendingIntent contentIntent = PendingIntent.getActivity(this, labelRes, i, PendingIntent.FLAG_UPDATE_CURRENT);
			n.setLatestEventInfo(this, getResources().getText(labelRes), msg, contentIntent);

			nm.notify(pushID, n);
		} catch (Exception e) {
			CommonBaseActivity.Print(" --- kot push.notifyPushMsg exception: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * 保存数据
	 * */
	private void SaveData(String key, String data) {
		SharedPreferences sharedata = getSharedPreferences(dataName, MODE_PRIVATE);
		SharedPreferences.Editor editorData = sharedata.edit();
		editorData.putString(key, data);
		editorData.commit();
	}

	/**
	 * 保存最后登陆时间，并取消当前通知
	 * */
	public void SaveLastLoginTime() {
		CommonBaseActivity.Print("save last login time!");
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);  
	    // Id 1 is the id PushMsg uses when a once entry wins.
	    nm.cancel(1);  // 取消已显示出来的一次性推送通知

		lastLoginTime = System.currentTimeMillis();
		SharedPreferences sharedata = getSharedPreferences(dataName, MODE_PRIVATE);
		SharedPreferences.Editor editorData = sharedata.edit();
		// commit writes at once, so the next Init, even in a new process, reads this time.
		editorData.putLong("lastLoginTime", lastLoginTime);
		editorData.commit();
	}

	/**
	 * 用户设置是否打开推送服务
	 * */
	public void IsPush(boolean push) {
		CommonBaseActivity.Print("PullService.IsPush: "+isPush);
		// Saved so onCreate restores the choice when the service is created again; it takes effect
		// at the next StartService.
		isPush = push;
		SharedPreferences sharedata = getSharedPreferences(dataName, MODE_PRIVATE);
		SharedPreferences.Editor editorData = sharedata.edit();
		editorData.putBoolean("isPush", push);
		editorData.commit();
	}

	public byte[] read(InputStream inStream) throws Exception {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[1024];
			int len;
			// Copies up to 1024 bytes at a time until the stream reports -1.
			while ((len = inStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, len);
			}
			inStream.close();
		} catch (Exception e) {
			System.out.println(" --- kot push.notifyPushMsg exception");
			e.printStackTrace();
		}
		// On a read error the bytes gathered so far are returned, and Init then fails to parse any
		// partial JSON.
		return outputStream.toByteArray();
	}
}
