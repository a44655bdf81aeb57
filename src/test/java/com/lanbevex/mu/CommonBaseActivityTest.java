/*
 * Robolectric tests of the activity's side of the game bridge. Each test resets the statics,
 * launches the activity and calls Init through ISDK as the game does, then drives one feature. It
 * then checks what reached the game in UnityPlayer.messages, written as object.method(data), or
 * the Android state left behind. That state covers dialogs, started services, preferences,
 * receivers and the clipboard. Init always sends two messages first, so later checks read from
 * index 2.
 */
package com.lanbevex.mu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.iflytek.cloud.SpeechRecognizer;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class CommonBaseActivityTest 
{
	private ActivityController<CommonBaseActivity> controller;
	private CommonBaseActivity activity;

	@Before
	public void setUp() 
	{
		// Statics survive between tests, so they are reset before the activity is built;
		// isAppOnBackgound starts true so a test can see resume clear it.
		UnityPlayer.currentActivity = null;
		UnityPlayer.messages.clear();
		PullService.instance = null;
		PullService.isAppOnBackgound = true;
		// Android launches the activity, then the game calls Init on it.
		controller = Robolectric.buildActivity(CommonBaseActivity.class).setup();
		activity = controller.get();
		((ISDK) UnityPlayer.currentActivity).Init();
	}

	@Test
	public void initSendsNetStateAndPhoneInfoAndStartsPullService() 
	{
		// Init sends the net state and then the phone info, so messages 0 and 1 are always these
		// two.
		assertEquals("AndroidReceiver.OnMessage(ON_CHANGE_NET_STATE|2g)", UnityPlayer.messages.get(0));
		String info = UnityPlayer.messages.get(1);
		assertTrue(info, info.startsWith("AndroidReceiver.OnMessage(ON_GET_PHONE_INFO|"));
		// Limit -1 keeps empty trailing fields, so 6 means exactly five "~" separators even when
		// some values are empty.
		assertEquals(6, info.split("~", -1).length);
		Intent service = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(PullService.class.getName(), service.getComponent().getClassName());
		// The activity passes its own class name to the service as an extra.
		assertEquals(CommonBaseActivity.class.getName(), service.getStringExtra("mainActivityName"));
	}

	@Test
	public void netStateFollowsTheConnectionAndTheReceiverReportsOnlyChanges() 
	{
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setBackgroundDataSetting(true);
		// Clears Init's two messages, so the list holds only what the broadcasts cause.
		UnityPlayer.messages.clear();
		setNetwork(ConnectivityManager.TYPE_WIFI, 0);
		// The repeated wifi broadcast must add nothing, because only a changed state is sent.
		setNetwork(ConnectivityManager.TYPE_WIFI, 0);
		setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
		// With no active network, the state is sent as the text null.
		setNetwork(-1, 0);
		assertEquals(Arrays.asList("AndroidReceiver.OnMessage(ON_CHANGE_NET_STATE|wifi)",
				"AndroidReceiver.OnMessage(ON_CHANGE_NET_STATE|4g)",
				"AndroidReceiver.OnMessage(ON_CHANGE_NET_STATE|null)"), UnityPlayer.messages);

		// Set without a broadcast, so GetNetState is checked directly: UMTS maps to 3g, just as
		// LTE mapped to 4g.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, true, NetworkInfo.State.CONNECTED));
		assertEquals("3g", activity.GetNetState());
	}

	/** Type -1 is no network. Android then sends the broadcast that Init registered for. */
	private void setNetwork(int type, int subtype) 
	{
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling the main looper delivers the broadcast to the receiver before the caller checks
		// the messages.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void centerLogsOutAndRoleDataIsKept() 
	{
		activity.ShowCenter();
		assertEquals("AndroidReceiver.OnMessage(ON_LOGOUT|)", UnityPlayer.messages.get(2));

		// Nine space-separated fields fill, in order: id, name, level, zone id, zone name,
		// balance, vip, party and creation time.
		activity.CreateRole("7 李四 12 3 三区 100 2 龙门 1450000000");
		assertEquals(Arrays.asList("7", "李四", "12", "3", "三区", "100", "2", "龙门", "1450000000"),
				Arrays.asList(activity.roleId, activity.roleName, activity.roleLevel, activity.zoneId, activity.zoneName,
						activity.balance, activity.vip, activity.partyName, activity.roleCTime));
		// UpdatePlayerInfo takes the same nine fields; only level and the fields after it are
		// checked.
		activity.UpdatePlayerInfo("7 李四 13 4 四区 90 3 虎门 1450000001");
		assertEquals(Arrays.asList("13", "4", "四区", "90", "3", "虎门", "1450000001"),
				Arrays.asList(activity.roleLevel, activity.zoneId, activity.zoneName, activity.balance, activity.vip,
						activity.partyName, activity.roleCTime));
		// The int level is stored as its decimal text.
		activity.UpdateLevel(20);
		assertEquals("20", activity.roleLevel);
	}

	@Test
	public void albumSendsThePickedPicturesPath() 
	{
		activity.OpenAlbum();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

		// The picture the user picks, as the device's media store holds it.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/");
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "a.jpg");
		// Inserting the row gives a content uri, the same kind a real pick returns.
		Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// Delivers the pick's result to the activity, which turns the uri into a file path for the
		// game.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		String path = UnityPlayer.messages.get(2);
		// Only the start, the folder and the extension are fixed, so the rest of the resolved path
		// may vary.
		assertTrue(path, path.startsWith("AndroidReceiver.OnOpenAlbum(/") && path.contains("/DCIM/a") && path.endsWith(".jpg)"));
	}

	@Test
	public void exitDialogOpensOnceUntilCancelled() 
	{
		activity.Exit();
		// A second Exit while the dialog is showing must not show a new dialog.
		activity.Exit();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("退出", shadowOf(dialog).getTitle().toString());
		assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Cancelling and idling must close the dialog, and then Exit may open a fresh one, which
		// makes the count 2.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());

		activity.Exit();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void popupDialogShowsTheMessageAndItsButtonAsksForRetry() 
	{
		// The text splits at the first space: the first part labels the button and the rest is the
		// message.
		activity.PopupDialog("重试 网络连接失败");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络连接失败", ((ShadowAlertDialog) shadowOf(dialog)).getMessage().toString());
		assertEquals("重试", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The button sends ON_CLICK_RETRY with empty data and closes the dialog.
		assertEquals("AndroidReceiver.OnMessage(ON_CLICK_RETRY|)", UnityPlayer.messages.get(2));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void lifecycleMarksBackgroundSavesLoginTimeAndReleasesOnDestroy() 
	{
		// Drops the service that Init started, so the next started service is the one that
		// stopping causes.
		shadowOf(activity.getApplication()).clearStartedServices();
		// Stopping marks the app as in the background; PullService.instance was cleared in setUp,
		// which is the case with no running service.
		controller.pause().stop();
		assertTrue(PullService.isAppOnBackgound);
		// With no running service, it is started with the time.
		assertTrue(shadowOf(activity.getApplication()).getNextStartedService().hasExtra("lastLoginTime"));
		controller.restart().resume();
		assertFalse(PullService.isAppOnBackgound);

		// With a running service, that service saves it.
		PullService service = Robolectric.buildService(PullService.class).create().get();
		// Seeding 1 lets the check below see that destroy wrote a newer time.
		service.getSharedPreferences("data", 0).edit().putLong("lastLoginTime", 1).commit();
		controller.pause().stop().destroy();
		// Destroy also unregisters the connectivity receiver that Init registered, so none remain.
		assertTrue(service.getSharedPreferences("data", 0).getLong("lastLoginTime", 0) > 1);
		assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(
				new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
	}

	@Test
	public void dictationJoinsTheResultPartsOrSendsTheError() 
	{
		activity.onBeginSpeaking();
		SpeechRecognizer.say("{\"sn\":1,\"ls\":false,\"ws\":[{\"cw\":[{\"w\":\"你\"}]},{\"cw\":[{\"w\":\"好\"}]}]}");
		SpeechRecognizer.say("{\"sn\":2,\"ls\":false,\"ws\":[{\"cw\":[{\"w\":\"是\"}]}]}");
		// The expected text drops 是, so a later result with the same sn replaces the earlier one;
		// 世界 wins over 视界 because JsonParser takes the first candidate.
		SpeechRecognizer.say("{\"sn\":2,\"ls\":true,\"ws\":[{\"cw\":[{\"w\":\"世界\"},{\"w\":\"视界\"}]}]}");
		// Stopping sends the joined text once, as the third message.
		activity.onStopSpeaking();
		assertEquals("AndroidReceiver.SpeechRecognition(你好世界)", UnityPlayer.messages.get(2));

		activity.onBeginSpeaking();
		activity.onStopSpeaking();
		// A session with no result sends a message starting with & instead, and there is exactly
		// one message per session.
		assertTrue(UnityPlayer.messages.get(3), UnityPlayer.messages.get(3).startsWith("AndroidReceiver.SpeechRecognition(&"));
		assertEquals(4, UnityPlayer.messages.size());
	}

	@Test
	public void helpersReadMetaDataAssetsAndSetTheClipboard() 
	{
		Bundle meta = new Bundle();
		meta.putString("CHANNEL", "1001");
		// The metadata is put into the installed package info that the activity reads; a key that
		// isn't there gives null.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = meta;
		assertEquals("1001", CommonBaseActivity.getManifestMeta(activity, "CHANNEL"));
		assertNull(CommonBaseActivity.getManifestMeta(activity, "APP_KEY"));

		assertTrue(activity.getFromAssets("PushData.txt").contains("\"serve\""));
		// A missing asset gives empty text, not an exception.
		assertEquals("", activity.getFromAssets("missing.txt"));

		activity.setClipboard("邀请码 A1B2");
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("邀请码 A1B2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
