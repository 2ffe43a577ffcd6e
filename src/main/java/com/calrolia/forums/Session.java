/*
 * Keeps the signed-in user's session values, server hosts, font choice and notification settings
 * in memory and mirrors them to one SharedPreferences file. The constructor fills in defaults,
 * load() replaces every field with its stored value and save() writes every field back. Setters
 * change memory only, so a caller must call save() afterwards to keep a change. clear() is the
 * exception and saves at once. The push registration ID is tied to the installed version code:
 * set_C2DM_ID records the current version, and get_C2DM_ID returns an empty string once the
 * installed version differs.
 */
package com.calrolia.forums;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class Session {
	public static final String DEFAULT_SERVER_HOST = "http://board.example/phpForum";
	public static final String COOKIE_HOST = "http://board.example";
	private Context context;
	private SharedPreferences settings;
	
	/**
	 * Version code that was current when C2DM_ID was last set, not necessarily the installed
	 * version; get_C2DM_ID compares the two.
	 */
	protected int appVersion;
	protected String phpsessionid;
	protected String phpsessionHost;
	protected String mid;
	protected String username;
	protected String password;
	protected String displayName;
	protected String avatar;
	protected String serverHost;
	protected long lastConnectTime;
	protected String font;
	protected int defaultFontSize;
	protected int fontSize;
	protected String C2DM_ID;
	protected int notificationAction;
	protected boolean notificationSound;
	protected boolean notificationLight;
	protected boolean notificationVibrate;
	
	/**
	 * Allowed values for notificationAction.
	 */
	public final static int NOTIFICATION_ACTION_HOME = 0;
	public final static int NOTIFICATION_ACTION_POD = 1;
	
	public Session(Context context){
		this.context = context;
		// Opened in multi-process mode, so every Session instance in any process of the app reads
		// and writes the same preferences file.
		this.settings = context.getSharedPreferences("ZION_FORUMS", Context.MODE_MULTI_PROCESS);
		this.appVersion = 0;
		this.phpsessionid = "";
		this.phpsessionHost = DEFAULT_SERVER_HOST;
		this.mid = "";
		this.username = "";
		this.password = "";
		this.displayName = "";
		this.avatar = "";
		this.serverHost = DEFAULT_SERVER_HOST;
		this.lastConnectTime = 0;
		this.font = "DroidSansFallback-emoji.ttf";
		// The default size is picked from the FONT_SIZE_OPTION array by a resource index, for
		// example index 1 of {12, 14, 16} gives 14. The index must lie inside the array or
		// construction throws ArrayIndexOutOfBoundsException.
		int defaultFontSizeIndex = context.getResources().getInteger(R.integer.DEFAULT_FONT_SIZE_INDEX);
		this.defaultFontSize = context.getResources().getIntArray(R.array.FONT_SIZE_OPTION)[defaultFontSizeIndex];
		this.fontSize = this.defaultFontSize;
		this.C2DM_ID = "";
		this.notificationAction = NOTIFICATION_ACTION_HOME;
		this.notificationSound = false;
		this.notificationLight = false;
		this.notificationVibrate = false;
	}
	
	/**
	 * Asks PackageManager for the installed version code on every call instead of using the stored
	 * appVersion field. A missing package is rethrown unchecked, so callers such as get_C2DM_ID
	 * and set_C2DM_ID can throw RuntimeException.
	 */
	public int getAppVersion(){
		try {
			PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
			return packageInfo.versionCode;
		}catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get app version: " + e.getMessage());
		}
	}
	
	
	/**
	 * Signs the user out by blanking the account fields only, then persists immediately. Server
	 * hosts, font, notification settings, the registration ID and its version stay as they were.
	 */
	public void clear(){
		this.phpsessionid = "";
		this.mid = "";
		this.username = "";
		this.password = "";
		this.displayName = "";
		this.avatar = "";
		this.lastConnectTime = 0;
		this.save();
	}
	
	
	/**
	 * Overwrites any unsaved in-memory changes. A missing session host loads as an empty string,
	 * not as DEFAULT_SERVER_HOST as the constructor sets it.
	 */
	public void load() {
		this.appVersion = this.settings.getInt("appVersion", 0);
		this.phpsessionid = this.settings.getString("phpsessionid", "");
		this.phpsessionHost = this.settings.getString("phpsessionHost", "");
		this.mid = this.settings.getString("mid", "");
		this.username = this.settings.getString("username", "");
		this.password = this.settings.getString("password", "");
		this.displayName = this.settings.getString("displayName", "");
		this.avatar = this.settings.getString("avatar", "");
		this.serverHost = this.settings.getString("serverHost", DEFAULT_SERVER_HOST);
		this.lastConnectTime = this.settings.getLong("lastConnectTime", 0);
		this.font = this.settings.getString("font", "DroidSansFallback-emoji.ttf");
		// Falls back to the resource-derived default size computed in the constructor.
		this.fontSize = this.settings.getInt("fontSize", this.defaultFontSize);
		// The fallback is the current field value, so a missing key keeps whatever is already in
		// memory, which is empty right after construction.
		this.C2DM_ID = this.settings.getString("C2DM_ID", this.C2DM_ID);
		this.notificationAction = this.settings.getInt("notificationAction", NOTIFICATION_ACTION_HOME);
		this.notificationSound = this.settings.getBoolean("notificationSound", false);
		this.notificationLight = this.settings.getBoolean("notificationLight", false);
		this.notificationVibrate = this.settings.getBoolean("notificationVibrate", false);
	}
	
	/**
	 * Writes all fields, including unchanged ones. commit() is synchronous, so the calling thread
	 * waits for the disk write, and its success flag is ignored.
	 */
	public void save(){
		SharedPreferences.Editor PE = this.settings.edit();
		PE.putInt("appVersion", this.appVersion);
		PE.putString("phpsessionid", this.phpsessionid);
		PE.putString("phpsessionHost", this.phpsessionHost);
		PE.putString("mid", this.mid);
		PE.putString("username", this.username);
		PE.putString("password", this.password);
		PE.putString("displayName", this.displayName);
		PE.putString("avatar", this.avatar);
		PE.putString("serverHost", this.serverHost);
		PE.putLong("lastConnectTime", this.lastConnectTime);
		PE.putString("font", this.font);
		PE.putInt("fontSize", this.fontSize);
		PE.putString("C2DM_ID", this.C2DM_ID);
		PE.putInt("notificationAction", this.notificationAction);
		PE.putBoolean("notificationSound", this.notificationSound);
		PE.putBoolean("notificationLight", this.notificationLight);
		PE.putBoolean("notificationVibrate", this.notificationVibrate);
		PE.commit();
	}
	
	public String getSessionID(){ return this.phpsessionid;}
	public String getMID(){ return this.mid;} 
	public String getUsername(){ return this.username;}
	public String getPassword(){ return this.password;}
	public String getDisplayName(){ return this.displayName;}
	public String getAvatar(){ return this.avatar;}
	public String getServerHost(){ return this.serverHost;}
	public String getSessionHost(){ return this.phpsessionHost;}
	public long getLastConnectTime(){ return this.lastConnectTime;}
	public String getFont(){ return this.font;}
	public int getFontSize(){ return this.fontSize;}
	/**
	 * Example: an ID stored under version code 5 reads back as an empty string after the app is
	 * updated to version code 6, until set_C2DM_ID is called again.
	 */
	public String get_C2DM_ID(){
		// A registration ID stored by another app version is treated as missing
		if(this.appVersion != getAppVersion()){
			return "";
		}
		return this.C2DM_ID;
	}
	public int getNotificationAction(){ return this.notificationAction;}
	public boolean getNotificationSound(){ return this.notificationSound;}
	public boolean getNotificationLight(){ return this.notificationLight;}
	public boolean getNotificationVibrate(){ return this.notificationVibrate;}
	
	
	public void setSessionID(String PHPSESSID) {
		this.phpsessionid = PHPSESSID;
	}
	
	public void setMID(String MID) {
		this.mid = MID;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	
	public void setServerHost(String host) {
		this.serverHost = host;
	}

	public void setSessionHost(String host) {
		this.phpsessionHost = host;
	}
	
	public void setLastConnectTime(long datetime) {
		this.lastConnectTime = datetime;
	}
	
	public void setFont(String font) {
		this.font = font;
	}
	
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}
	
	/**
	 * Stamps the ID with the installed version code so get_C2DM_ID accepts it; save() is still
	 * needed to keep both values.
	 */
	public void set_C2DM_ID(String C2DM_ID) {
		this.C2DM_ID = C2DM_ID;
		this.appVersion = getAppVersion();
	}
	
	public void setNotificationAction(int action) {
		this.notificationAction = action;
	}
	public void setNotificationSound(boolean notify) {
		this.notificationSound = notify;
	}
	public void setNotificationLight(boolean notify) {
		this.notificationLight = notify;
	}
	public void setNotificationVibrate(boolean notify) {
		this.notificationVibrate = notify;
	}
	
	
}
