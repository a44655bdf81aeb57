/*
 * Bridges a Unity game to Android services. The game calls methods such as Init, CreateRole, Pay,
 * Exit and the speech methods, and results go back through U3DInterface.SendMessage or
 * U3DInterface.Call. onCreate reads the device id, keeps the screen on, forces landscape, and
 * creates the speech recognizer and the preference store that setParam reads later. onDestroy
 * unregisters the connectivity receiver that Init registers, so Init is expected to have run
 * first. Role fields are filled from space-separated strings sent by the game, and PullService is
 * driven through its static instance and the background flag set in onStop and onResume.
 */
package com.lanbevex.mu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.sunflower.FlowerCollector;
import com.onevcat.uniwebview.AndroidPlugin;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonBaseActivity extends AndroidPlugin implements ISDK 
{			
	/**
	 * Called when the user confirms the exit dialog, just before the process is ended.
	 */
	public interface OnSureExitListener {
		public void onSureExit();
	}	
	//是否输出debug 只影响print
	private static boolean isDebug = true;  
	
	/**
	 * Role fields keep these defaults until CreateRole or UpdatePlayerInfo overwrites them, and
	 * all of them are held as strings.
	 */
	public String roleId = "0";
	public String roleName = "";
	public String roleLevel = "1";
	public String zoneId = "1";
	public String zoneName = "测试服";
	public String balance = "0";
	public String vip = "0";
	public String partyName = "无";
	public String IMEI;
	public String roleCTime;               //创建角色时的时间	
	public OnSureExitListener exitListener;
    String dialogData;  
	/**
	 * Logs under the tag "lylx", but only while isDebug is true.
	 */
	public static void Print(String info)
	{
		if(isDebug)
		{
			Log.d("lylx", info);
		}
	}

	@SuppressLint("NewApi")   
    @Override
    protected void onCreate(Bundle savedInstanceState) 
	{
		Print("CommanBaseActivity.onCreate");
        super.onCreate(savedInstanceState);
        
        TelephonyManager tm = (TelephonyManager) getSystemService(Activity.TELEPHONY_SERVICE);
        // Read once here; GetMobileInfo appends it as the last field of the phone info string.
        IMEI = tm.getDeviceId();
        // Converts milliseconds to whole seconds by integer division, so 12345 ms becomes 12. The
        // game may replace this value through the ninth field of CreateRole.
        roleCTime = String.valueOf(System.currentTimeMillis() / 1000);       
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   
        // The orientation is requested only when it is not already landscape.
        if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
        }

		// The utility is created before the recognizer because createRecognizer depends on it.
		SpeechUtility.createUtility(this, "appid=YOUR_APP_ID");
        mIat = SpeechRecognizer.createRecognizer(this, mInitListener);     	//语音相关
		// setParam reads the language, endpoint and punctuation settings from this store.
		mSharedPreferences = getSharedPreferences("com.zheasou.xmb",Activity.MODE_PRIVATE);
    }	
    
    @Override 
    @SuppressLint("NewApi")
    protected void onDestroy() 
    {
    	// Saves the time before super.onDestroy, while the activity can still start PullService on
    	// the fallback path.
    	SaveLastLoginTime();
    	
        super.onDestroy();
		mIat.cancel();
		mIat.destroy();

        // This removes the receiver that Init registered.
        unregisterReceiver(unityBroadcastReceiver);
    	Print("销毁监听-----------------");
    }  	

	@Override
    @SuppressLint("NewApi")
	public void Init() 
	{    	
		Print("CommanBaseActivity.Init");
		
        // Sends the current network state and phone info to Unity at once; after that, the
        // receiver reports only changes.
        GetNetState();
        GetMobileInfo();
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(unityBroadcastReceiver, intentFilter);
		
        Intent serviceIntent = new Intent(this, PullService.class);
        // Passes the runtime class name, so a subclass is named here rather than this base class.
        serviceIntent.putExtra("mainActivityName",this.getClass().getName());
        startService(serviceIntent);
	}
	
	@Override
	public void Login() 
	{    	
		Print("CommanBaseActivity.Login");
	}
	
	public void Login(String platform) 
	{
		Print("CommanBaseActivity.LoginBylatform");
	}

	public void ShowCenter() 
	{
		Print("CommanBaseActivity.ShowCenter");
		// Sends ON_LOGOUT with a null payload.
		U3DInterface.SendMessage(MessageType.ON_LOGOUT, null);
		Print("CommanBaseActivity.ShowCenter11111111");
	}
	
	public void SwitchUser() 
	{
		Print("CommanBaseActivity.SwitchUser");
	}
	
	public void LoginOut() 
	{
		Print("CommanBaseActivity.LoginOut");
	}
	
	public void CreateRole(String roleData) 
	{
		Print("CommanBaseActivity.CreateRole--"+ roleData);
        // Expects at least nine space-separated tokens: id, name, level, zone id, zone name,
        // balance, vip, party, creation time. For example, "7 Bob 3 2 S2 100 1 none 1600" sets
        // roleId to 7 and vip to 1. A name with a space shifts every later field, and fewer than
        // nine tokens throws ArrayIndexOutOfBoundsException.
        String[] strArray = roleData.split(" ");  
        roleId = strArray[0];       
        roleName = strArray[1];
        roleLevel = strArray[2]; 
        zoneId = strArray[3];
        zoneName = strArray[4];
        balance = strArray[5];
        vip= strArray[6];
        partyName = strArray[7]; 
        roleCTime = strArray[8];                        
	}
		
	public void UpdatePlayerInfo(String playerInfo) 
	{	
		Print("CommanBaseActivity.UpdatePlayerInfo--"+ playerInfo );
        // Uses the same nine-token layout as CreateRole and overwrites the same fields.
        String[] strArray = playerInfo.split(" ");  
        roleId = strArray[0];       
        roleName = strArray[1];
        roleLevel = strArray[2]; 
        zoneId = strArray[3];
        zoneName = strArray[4];
        balance = strArray[5];
        vip= strArray[6];
        partyName = strArray[7]; 
        roleCTime = strArray[8]; 

	}

	public void UpdateLevel(int level) 
	{
		Print("CommanBaseActivity.UpdateLevel:"+ level +","+roleName);
		roleLevel = String.valueOf(level);
	}
	
	@SuppressLint("NewApi")
	public void OpenAlbum() 
	{
		Print("CommanBaseActivity.--OpenAlbum");
        Intent intent=new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);                  
        // Request code 1 is the code onActivityResult checks for.
        startActivityForResult(intent, 1);
	}
	
	@Override
    @SuppressLint("NewApi")
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);  
		// Only a successful pick with data is handled; a cancel or any other request code is
		// ignored.
		if(requestCode == 1 && resultCode==RESULT_OK && data!=null)
		{
			Uri selectedImage=data.getData();  
			String[] filePathColumns={MediaStore.Images.Media.DATA};  
			Cursor c=getContentResolver().query(selectedImage, filePathColumns, null, null, null);  
			if (c == null) return;
           c.moveToFirst();  
           int columnIndex = c.getColumnIndex(filePathColumns[0]);  
           // imagePath is null when the DATA column is absent or the cursor is empty, and Unity
           // then receives null.
           String imagePath = columnIndex < 0 || c.isAfterLast() ? null : c.getString(columnIndex);  
           c.close();
			Print("CommanBaseActivity.--call OpenAlbum == "+imagePath);
			U3DInterface.Call("OnOpenAlbum",imagePath);
		}
	}
	
	/**
	 * Keeps a second exit dialog from opening. It is set when Exit is called, before the dialog is
	 * shown on the UI thread, and cleared only by cancelling.
	 */
	protected boolean isOpenExit=false;
	
	@Override
	public void Exit() 
	{
		if(!isOpenExit)
		{
			Print("CommanBaseActivity.Exit");
			isOpenExit = true;
			// 跑到UI线程弹窗口
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
			{
			    @Override  
			    public void run() 
			    {    
			    	AlertDialog alert = new AlertDialog.Builder(CommonBaseActivity.this)  
					.setTitle("退出")  
					.setMessage("确定要退出游戏吗?")  
					.setCancelable(false)  
					.setPositiveButton("确定",new DialogInterface.OnClickListener() {  
					  @Override  
					  public void onClick(DialogInterface dialog, int which) {  
							if(exitListener != null)
							{
								// The listener runs before the process is killed, so it gets its
								// only chance to react here.
								exitListener.onSureExit();
							}
					      dialog.dismiss();  
					      // Ends the process, so isOpenExit never needs resetting on this path.
					      System.exit(0);
					  }  
					})  
					.setNegativeButton("取消",  
					new DialogInterface.OnClickListener() {  
							@Override  
							public void onClick(DialogInterface dialog, int which) {					      
								dialog.dismiss();
								// Cancelling is the only place that clears the flag and lets Exit
								// open the dialog again.
								isOpenExit = false;
							}  
					}).create();  
			    	alert.show();
			    }
			});
		}
	}
	
	@Override
	public void Pay(String payInfo) 
	{
		Print("CommanBaseActivity.Pay: "+payInfo);
	}
	
	@Override
	public void PopupDialog(final String data) 
	{
		// Also stored in a field, which the click handler clears; the UI thread splits this call's
		// own data, so a later call or a click can't change it.
		dialogData = data;
		// The dialog uses Unity's current activity as its context, not this instance.
		final Activity currentActivity = UnityPlayer.currentActivity;
		currentActivity.runOnUiThread(new Runnable(){
			
			@Override
			public void run(){
				
				// The data is "label message". Only the first two tokens are used, so "Retry
				// Timeout" gives a Retry button with the message Timeout, and words after the
				// second token are dropped.
				String[] strdata = data.split(" ");
				String btnLbl = strdata[0];
				String content = strdata[1];		
				Print("CommanBaseActivity.PopupDialog: " + btnLbl + "-" + content);
				
				AlertDialog dialog = new AlertDialog.Builder(currentActivity)
					.setTitle("提示")  
					.setCancelable(false)  
					.setMessage(content)  
					.setPositiveButton(btnLbl,new DialogInterface.OnClickListener() {  
					  @Override  
					  public void onClick(DialogInterface dialog, int which) {  
					      Print("CommanBaseActivity.PopupDialog: " + "onClick");
					      dialog.dismiss();
						  // Tells the game the button was pressed, with an empty payload.
						  U3DInterface.SendMessage(MessageType.ON_CLICK_RETRY, "");
						  dialogData = null;
					  }  
				 }).create();
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				dialog.show();
			}
		});
	}
	
    /**
     * Holds the last value produced by getWifiMacAddress.
     */
    public String MAC = "";
    
	@SuppressLint("NewApi") 
	private void GetMobileInfo()
	{
		String MODEL = Build.MODEL; // 手机型号  
		String RELEASE = Build.VERSION.RELEASE; // android系统版本号
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		if (info != null)
		{
			info.getMacAddress();
		}
		TelephonyManager tm = (TelephonyManager) getSystemService(Activity.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		
		
		// Joins the fields with "~" in this order: model, OS release, Wi-Fi MAC, free memory in
		// MB, device id, IMEI.
		String phoneInfo = MODEL + "~" + RELEASE + "~" + getWifiMacAddress() + "~" + GetAvailMemory() + "~" + deviceId+"~"+IMEI;
		
		U3DInterface.SendMessage(MessageType.ON_GET_PHONE_INFO, phoneInfo);
	}
	
	@SuppressLint("NewApi")
	private String getWifiMacAddress()
	{
		try
		{
			// Wi-Fi mac address is wlan0 in android
			String interfaceName = "wlan0";
			// Scans every interface and formats only the one named wlan0, ignoring case.
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
		    for (NetworkInterface intf : interfaces)
		    {
		        if (!intf.getName().equalsIgnoreCase(interfaceName))
		        {
		            continue;
		        }
		        byte[] mac = intf.getHardwareAddress();
		        if (mac == null)
		        {
		            MAC = "";
		        }
		         
		        StringBuilder buf = new StringBuilder();
		        for (byte aMac : mac)
		        {
		            // Prints each byte as two lowercase hex digits plus a colon. Formatter adds
		            // 256 to a negative byte, so -1 prints as "ff".
		            buf.append(String.format("%02x:",aMac));
		        }
		        if (buf.length() > 0)
		        {
		            // Drops the trailing colon, so six bytes give a 17-character string such as
		            // "aa:bb:cc:dd:ee:ff".
		            buf.deleteCharAt(buf.length() - 1);
		        }
		        MAC = buf.toString();
		    }
		}
		catch (Exception e)
		{
		    // ignore
		}
		// Any exception is swallowed and the earlier MAC value is returned, which is "" if none
		// was ever set.
		return MAC;
	}
	
	/**
	 * Calls GetNetState only when the network type changes. A type of -1 stands for no usable
	 * network, which also covers the case where background data is turned off.
	 */
	private BroadcastReceiver unityBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Print("CommanBaseActivity.onReceive" + intent.getAction());
			ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
			if (netInfo != null && connMgr.getBackgroundDataSetting())
			{
				if(lastType != netInfo.getType()){
					lastType = netInfo.getType();
					GetNetState();
				}
			}
			else
			{
				if(lastType != -1){
					lastType = -1;
					GetNetState();
				}
			}
		}
	};
    /**
     * Starts at -1, so the first broadcast that has an active network reports its type.
     */
    int lastType = -1;
	
	@SuppressLint("NewApi")
	public String GetNetState()
	{
		// The string "null" is sent when nothing is connected, and also for any type or mobile
		// subtype not listed below.
		String net = "null";
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null != cm)
		{
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (null != ni && ni.isConnected() && ni.getState() == NetworkInfo.State.CONNECTED)
			{
				switch (ni.getType())
				{
					case ConnectivityManager.TYPE_MOBILE: // 手机网络
						// Only the listed subtypes get a label; for example, an unlisted mobile
						// subtype leaves net as "null".
						switch (ni.getSubtype())
						{
							case TelephonyManager.NETWORK_TYPE_GPRS:
							case TelephonyManager.NETWORK_TYPE_EDGE:
							case TelephonyManager.NETWORK_TYPE_CDMA:
							{
								// 2G网络
								net = "2g";
								break;
							}
							case TelephonyManager.NETWORK_TYPE_EVDO_0:
							case TelephonyManager.NETWORK_TYPE_EVDO_A:
							case TelephonyManager.NETWORK_TYPE_EVDO_B:
							case TelephonyManager.NETWORK_TYPE_HSDPA:
							case TelephonyManager.NETWORK_TYPE_UMTS:
							{
								// 3G网络
								net = "3g";
								break;
							}
							case TelephonyManager.NETWORK_TYPE_LTE:
							{
								// 4G网络
								net = "4g";
								break;
							}
						}
						break;
					case ConnectivityManager.TYPE_WIFI: // Wifi网络
						net = "wifi";
						break;
				}
			}
		}
		Print("CommanBaseActivity.GetNetState: " + net);
		// Every call pushes the result to Unity, including calls made from the receiver.
		U3DInterface.SendMessage(MessageType.ON_CHANGE_NET_STATE, net);
		return net;
	}

	@Override
	public void ShieldPush(String isShield) 
	{
		Print("CommanBaseActivity.ShieldPush: " + isShield);
		if (PullService.GetInstance() != null)
		{
			// The string "true", in any case, turns push off; any other string turns it on.
			// Nothing happens if the service is not running.
			PullService.GetInstance().IsPush(!isShield.equalsIgnoreCase("true"));
		}
	}
	
	@Override  
	protected void onStop() 
	{  
		super.onStop();  
		// PullService reads this static flag to know whether the app is in the background.
		PullService.isAppOnBackgound = true;
		SaveLastLoginTime();
	}  
	  
	@Override  
	protected void onResume() 
	{  
		super.onResume();
		PullService.isAppOnBackgound = false;
	}  
	  
	@Override  
	protected void onPause() 
	{  
		super.onPause();  
	}  
	
	// 保存最后登录时间
	@SuppressLint("NewApi")
	private void SaveLastLoginTime()
	{
		// Uses the running service if there is one; otherwise it starts the service and passes the
		// current time as an extra.
		if (PullService.GetInstance() != null)
		{
			PullService.GetInstance().SaveLastLoginTime();
		}
		else
		{
			Intent serviceIntent = new Intent(this, PullService.class);
			serviceIntent.putExtra("lastLoginTime",System.currentTimeMillis());
			startService(serviceIntent);
		}
	}
	
	@SuppressLint("NewApi")
	private long GetAvailMemory() 
	{// 获取android当前可用内存大小

	    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    MemoryInfo mi = new MemoryInfo();
	    am.getMemoryInfo(mi);
	    // mi.availMem; 当前系统的可用内存

	    return mi.availMem / (1024 * 1024);// 将获取的内存大小规格化
	}
	
	private long GetTotalMemory() 
	{ 
		String memInfoPath = "/proc/meminfo";// 系统内存信息文件
		long totalMemory = 0;
		try 
		{
			FileReader fileReader = new FileReader(memInfoPath);
			BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
			String firstLine = bufferedReader.readLine();// 读取meminfo第一行，系统总内存大小

			// The first meminfo line looks like "MemTotal: 3844000 kB". Token 1 is in kB, so
			// dividing by 1024 gives 3753. Any failure returns 0.
			String[] fields = firstLine.split("\\s+");
			for (String num : fields)
			{
				Log.i(firstLine, num + "\t");
			}
			totalMemory = Integer.parseInt(fields[1]) / 1024; 
			// 总内存

			bufferedReader.close();
		} 
		catch (Exception e) 
		{
		} 
		return totalMemory;
	}
	
    public static String getManifestMeta(Context context, String key) 
    {
        String ret = null;
        try 
        {
        	ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Returns null both when the key is absent and when the package lookup fails.
            Object v = info.metaData.get(key);
            if (v != null) 
            {
				ret = v.toString();
			}
            else
            {
            	Print("not found meta key = "+key);
            }
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
        	Print("NameNotFoundException : not found meta key = "+key);
        }
        return ret;
    }	
    
    protected void setClipboard(final String text)
	{
		// The clipboard is set on the UI thread with the label "data".
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@SuppressLint("NewApi")
			@Override
			public void run()
			{
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("data", text);
				clipboard.setPrimaryClip(clip);
			}
		});
	}
    
    @SuppressLint("NewApi")
	public String getFromAssets(String fileName) 
    {
    	String result = "";
        try 
        {
            // Reads the whole asset into a buffer sized by available() and decodes it as UTF-8.
            // Any exception returns "".
            InputStream inputReader = getResources().getAssets().open(fileName);
            int length = inputReader.available();
            byte[] buffer = new byte[length];
            inputReader.read(buffer);
            inputReader.close();
            result = new String(buffer, "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
	
    
    // 科大讯飞语音
    private SpeechRecognizer mIat;

    private SharedPreferences mSharedPreferences;
    private String textResult;                 //识别的文本
    
	/**
	 * Only logs an initialization failure; there is no retry.
	 */
	private InitListener mInitListener = new InitListener() 
	{
		@Override
		public void onInit(int code) 
		{
			Print("SpeechRecognizer init() code = " + code);
			if (code != ErrorCode.SUCCESS) 
			{
				Print("初始化失败，错误码：" + code);
			}
		}
	};	
	
	public void onBeginSpeaking() 
	{
		Print("科大讯飞SDK----开始说话");
		// Stops any running session and clears the earlier segments, so new text never includes
		// old results.
		mIat.stopListening();
		FlowerCollector.onEvent(this, "iat_recognize");
		mIatResults.clear();
		textResult = null;
		setParam();
		// The return code is kept in the ret field.
		ret = mIat.startListening(mRecognizerListener);
		if (ret != ErrorCode.SUCCESS) 
		{
			Print("听写失败,错误码：" + ret);
		}
	}
	int ret = 0; // 函数调用返回值
	
	public void onStopSpeaking() 
	{
		Print("科大讯飞SDK----结束录音");
		mIat.stopListening();
	}
  
	// 语音设置
	@SuppressLint("NewApi")
	public void setParam() 
	{
		// Passing null clears the earlier parameters before they are set again.
		mIat.setParameter(SpeechConstant.PARAMS, null);
		
		// 设置识别引擎
		mIat.setParameter(SpeechConstant.ENGINE_TYPE, mEngineType);
		mIat.setParameter(SpeechConstant.RESULT_TYPE, "json");
		// The accent comes from preferences and defaults to mandarin, while the language is always
		// zh_cn.
		String lag = mSharedPreferences.getString("iat_language_preference","mandarin");
		mIat.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
		// 设置方言
		mIat.setParameter(SpeechConstant.ACCENT,lag);
		// 设置语音前端点: 静音超时时间，即用户多长时间不说话则当做超时处理
		mIat.setParameter(SpeechConstant.VAD_BOS, mSharedPreferences.getString("iat_vadbos_preference", "4000"));
		// 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
		mIat.setParameter(SpeechConstant.VAD_EOS, mSharedPreferences.getString("iat_vadeos_preference", "1000"));
		// 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
		mIat.setParameter(SpeechConstant.ASR_PTT,mSharedPreferences.getString("iat_punc_preference","1"));
		
		mIat.setParameter(SpeechConstant.AUDIO_FORMAT,"wav");
		// Saves the recorded audio as wav under the app's external files msc folder.
		mIat.setParameter(SpeechConstant.ASR_AUDIO_PATH,Environment.getExternalStorageDirectory()+"/Android/data/"+this.getPackageName()+"/files/msc/iat.wav");
	}
  
	// 听写监听器
	private RecognizerListener mRecognizerListener = new RecognizerListener() 
	{
		@Override
	    public void onBeginOfSpeech() 
		{
			Print("开始说话");
	    }

	    @Override
	    public void onError(SpeechError error) 
	    {		    	
	    	// Errors are prefixed with "&", so Unity can tell them apart from recognized text on
	    	// the same callback.
	    	textResult = "&" + error.getPlainDescription(true);
	    	U3DInterface.Call("SpeechRecognition",textResult);
	    	Print(error.getPlainDescription(true));
		}

		@Override
	    public void onEndOfSpeech() 
		{
			Print("实时录音结束");
	    }

	    @Override
	    public void onResult(RecognizerResult results, boolean isLast) 
	    {
	    	Print(results.getResultString());	    	
	    	printResult(results);
        	// Partial results build up in textResult, and only the last one sends the joined text
        	// to Unity.
        	if (isLast) 
        	{
	        	U3DInterface.Call("SpeechRecognition",textResult);
	        	Print("科大讯飞---语音识别结束：" + textResult);				
			}
	    }

	    @Override
	    public void onVolumeChanged(int volume, byte[] data) 
	    {
	    	Print("当前正在说话，音量大小：" + volume);
	    }

	    @Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) 
	    {
	    }
	};
	
	private void printResult(RecognizerResult results) 
	{
		// JsonParser pulls out the text, and the sn field keys each segment.
		String text = JsonParser.parseIatResult(results.getResultString());

		String sn = null;
		// 读取json结果中的sn字段
		try 
		{
			JSONObject resultJson = new JSONObject(results.getResultString());
			sn = resultJson.optString("sn");
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		// The LinkedHashMap keeps arrival order, so the segments join in sequence. A repeated sn
		// replaces its text in place, and a failed parse stores the text under a null key.
		mIatResults.put(sn, text);
		
		StringBuffer resultBuffer = new StringBuffer();
		for (String key : mIatResults.keySet()) 
		{
			resultBuffer.append(mIatResults.get(key));
		}
		
		textResult = resultBuffer.toString();
	}	
	
	/**
	 * Cleared at each onBeginSpeaking, so it holds only the segments of the current session.
	 */
	private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();
	/**
	 * Passed to ENGINE_TYPE in setParam.
	 */
	private String mEngineType = "cloud";
}
