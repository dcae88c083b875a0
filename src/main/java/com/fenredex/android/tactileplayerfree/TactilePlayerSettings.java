/*
 * Stores the player's user settings in one private SharedPreferences file and provides debug
 * logging helpers. Each setting is a get/set pair over a single key. Getters return a fixed
 * default while the key is absent, and setters write with commit(), which blocks until the write
 * finishes. The button-action settings hold one of the integer action codes declared at the top.
 * The static log helpers do nothing unless DEBUG is true; when it is, they write to logcat and
 * append a line to a text file on external storage.
 */
package com.fenredex.android.tactileplayerfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class TactilePlayerSettings {

	////////////////////////////////
	// TACTILE PLAYER CONSTANTS
	////////////////////////////////
	
	public static final boolean DEBUG = false;
	public static final String TAG = "Tactile Player Free";
	
	/**
	 * Action codes stored by the power, volume up and volume down settings; with no saved value,
	 * these read back as TOGGLE_ACTION, NEXT_ACTION and PREV_ACTION respectively.
	 */
	public static final int TOGGLE_ACTION = 0;
	public static final int NEXT_ACTION = 1;
	public static final int PREV_ACTION = 2;
	public static final int FAST_FORWARD_ACTION = 3;
	public static final int REWIND_ACTION = 4;
	public static final int NO_ACTION = 5;
	
	/**
	 * Sentinel value, not a real package name; getSpecificPlayerPackage returns it when no package
	 * has been saved, so callers compare against this constant rather than testing for null.
	 */
	public static final String USE_MOST_RECENT_MEDIA_PACKAGE = "TP_USE_MOST_RECENT_MEDIA_PACKAGE";
	
	public static final String USE_LEGACY_SIMULATE_HEADSET_BUTTONS = "TP_USE_LEGACY_SIMULATE_HEADSET_BUTTONS";
	
////////////////////////////////
// END TACTILE PLAYER CONSTANTS
////////////////////////////////
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	private SharedPreferences prefs;
	/**
	 * Name of the preferences file; renaming it leaves earlier saved values behind, so every
	 * getter falls back to its default.
	 */
	private static final String SHARED_PREFS_TAG = "TACTILE_PLAYER_FREE_PURELOGIC_APPS";
		
	private static final String USE_NOTIFICATIONS = "TP_USE_NOTIFICATIONS";
	private static final String AUTO_SHUTOFF_TIME = "TP_AUTO_SHUTOFF_TIME";
	private static final String USED_COUNTER = "TP_USED_COUNTER";
	private static final String DONT_SHOW_SHARE_AGAIN = "TP_DONT_SHOW_SHARE_AGAIN";
	private static final String TOGGLE_OPTION = "TP_TOGGLE_OPTION";
	private static final String RESPONSE_TIME_OFFSET = "TP_RESPONSE_TIME_OFFSET";
	private static final String SPECIFIC_PLAYER_PACKAGE = "TP_SPECIFIC_PLAYER_PACKAGE";
	
	
	
	private static final String POWER_BUTTON_ACTION = "TP_POWER_BUTTON_ACTION";
	private static final String VOLUME_UP_ACTION = "TP_VOLUME_UP_ACTION";
	private static final String VOLUME_DOWN_ACTION = "TP_VOLUME_DOWN_ACTION";
	private static final String USE_SINGLE_PRESS_TRIGGER_FIX = "TP_USE_SINGLE_PRESS_TRIGGER_FIX";
	
	private static final String START_SERVICE_ON_BOOT = "TP_START_SERVICE_ON_BOOT";
	private static final String DETECT_HEADSET_STATE = "TP_DETECT_HEADSET_STATE";
	private static final String FULL_VERSION_PURCHASED = "TP_FULL_VERSION_PURCHASED";
	private static final String FIRST_TIME_USED = "TP_FREE_FIRST_TIME_USED";
	
	
	
	
	/**
	 * The object keeps no state besides this handle, so separate instances read and write the same
	 * stored values.
	 */
	public TactilePlayerSettings(Context context) {
		prefs = context.getSharedPreferences(SHARED_PREFS_TAG, Context.MODE_PRIVATE);
	}
	
	
	public boolean getUseNotifications() {
		return prefs.getBoolean(USE_NOTIFICATIONS, true);
	}
	public void setUseNotification(boolean useNotifications) {
		prefs.edit().putBoolean(USE_NOTIFICATIONS, useNotifications).commit();
	}
	
	
	
	
	public int getAutoShutoffTime() {
		return prefs.getInt(AUTO_SHUTOFF_TIME, 1);
	}
	/**
	 * Stores a position in a list of choices rather than a time value; with nothing saved, the
	 * getter returns position 1.
	 */
	public void setAutoShutoffTime(int arrayPosition) {
		prefs.edit().putInt(AUTO_SHUTOFF_TIME, arrayPosition).commit();
	}
	
	
	
	
	public int getUsedCounter() {
		// The count starts at 1, not 0, before anything is saved.
		return prefs.getInt(USED_COUNTER, 1);
	}
	public void setUsedCounter(int count) {
		prefs.edit().putInt(USED_COUNTER, count).commit();
	}
	
	
	
	
	public boolean getDontShowShareAgain() {
		return prefs.getBoolean(DONT_SHOW_SHARE_AGAIN, false);
	}
	public void setDontShowShareAgain(boolean dontShow) {
		prefs.edit().putBoolean(DONT_SHOW_SHARE_AGAIN, dontShow).commit();
	}
	
	
	
	
	public int getToggleOption() {
		// The default option is 2 and is not one of the action codes above.
		return prefs.getInt(TOGGLE_OPTION, 2);
	}
	public void setToggleOption(int option) {
		prefs.edit().putInt(TOGGLE_OPTION, option).commit();
	}

	
	
	
	public int getResponseTimeOffset() {
		// With nothing saved, the offset reads back as 4.
		return prefs.getInt(RESPONSE_TIME_OFFSET, 4);
	}
	public void setResponseTimeOffset(int value) {
		prefs.edit().putInt(RESPONSE_TIME_OFFSET, value).commit();
	}
	
	
	
	
	public String getSpecificPlayerPackage() {
		return prefs.getString(SPECIFIC_PLAYER_PACKAGE, TactilePlayerSettings.USE_MOST_RECENT_MEDIA_PACKAGE);
	}
	public void setSpecificPlayerPackage(String packageName) {
		prefs.edit().putString(SPECIFIC_PLAYER_PACKAGE, packageName).commit();
	}
	
	
	
	
	/**
	 * With nothing saved, the power button toggles, volume up skips to the next track and volume
	 * down goes to the previous one.
	 */
	public int getPowerButtonAction() {
		return prefs.getInt(POWER_BUTTON_ACTION, TactilePlayerSettings.TOGGLE_ACTION);
	}
	public void setPowerButtonAction(int triggerAction) {
		prefs.edit().putInt(POWER_BUTTON_ACTION, triggerAction).commit();
	}
	
	public int getVolumeUpAction() {
		return prefs.getInt(VOLUME_UP_ACTION, TactilePlayerSettings.NEXT_ACTION);
	}
	public void setVolumeUpAction(int triggerAction) {
		prefs.edit().putInt(VOLUME_UP_ACTION, triggerAction).commit();
	}
	
	public int getVolumeDownAction() {
		return prefs.getInt(VOLUME_DOWN_ACTION, TactilePlayerSettings.PREV_ACTION);
	}
	public void setVolumeDownAction(int triggerAction) {
		prefs.edit().putInt(VOLUME_DOWN_ACTION, triggerAction).commit();
	}
	
	
	
	
	public boolean getUseSinglePressTriggerFix() {
		return prefs.getBoolean(USE_SINGLE_PRESS_TRIGGER_FIX, false);
	}
	public void setUseSinglePressTriggerFix(boolean bool) {
		prefs.edit().putBoolean(USE_SINGLE_PRESS_TRIGGER_FIX, bool).commit();
	}
	
	
	
	
	public boolean getStartServiceOnBoot() {
		return prefs.getBoolean(START_SERVICE_ON_BOOT, false);
	}
	public void setStartServiceOnBoot(boolean bool) {
		prefs.edit().putBoolean(START_SERVICE_ON_BOOT, bool).commit();
	}
	
	
	
	
	public boolean getDetectHeadsetState() {
		return prefs.getBoolean(DETECT_HEADSET_STATE, false);
	}
	public void setDetectHeadsetState(boolean bool) {
		prefs.edit().putBoolean(DETECT_HEADSET_STATE, bool).commit();
	}
	
	
	
	
	/**
	 * Reads only the locally stored flag, which stays false until the setter stores true.
	 */
	public boolean getLocalIsFullVersionUnlocked() {
		return prefs.getBoolean(FULL_VERSION_PURCHASED, false);
	}
	public void setLocalIsFullVersionUnlocked(boolean bool) {
		prefs.edit().putBoolean(FULL_VERSION_PURCHASED, bool).commit();
	}
	
	
	
	
	public boolean getFirstTimeUsed() {
		// Defaults to true, so a fresh install reports first use until setFirstTimeUsed(false) is
		// stored.
		return prefs.getBoolean(FIRST_TIME_USED, true);
	}
	public void setFirstTimeUsed(boolean bool) {
		prefs.edit().putBoolean(FIRST_TIME_USED, bool).commit();
	}
	
	
	
	
	
	
	

	
	
	
	
	
	
	
	
	
	public static void appendLog(String text)
	{
	   // Fixed file name at the root of external storage, shared by every call.
	   File logFile = new File(Environment.getExternalStorageDirectory(), "TACTILE_PLAYER_LOG.txt");
	   if (!logFile.exists())
	   {
	      try
	      {
	         // A failure here only prints a stack trace; the append below still runs, and
	         // FileWriter in append mode creates the file if it can.
	         logFile.createNewFile();
	      } 
	      catch (IOException e)
	      {
	         e.printStackTrace();
	      }
	   }
	   try
	   {
	      //BufferedWriter for performance, true to set append to file flag
	      BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
	      buf.append(text);
	      buf.newLine();
	      // Closing flushes the buffered text, so each call opens, writes one line to and closes
	      // the file.
	      buf.close();
	   }
	   catch (IOException e)
	   {
	      e.printStackTrace();
	   }
	}
	
	
	
	public static void log(String msg) {
		// Because DEBUG is a static final false, this body never runs, so nothing reaches logcat
		// or the log file.
		if (DEBUG) {
			Log.d(TAG,msg);
			TactilePlayerSettings.appendLog(msg);
		}
	}
	
	
	public static void log(int num) {
		if (DEBUG) {
			// Converts the value by string concatenation, for example 5 becomes "5", then passes
			// it to the String overload so it goes to both outputs.
			TactilePlayerSettings.log("" + num);
		}
	}
	
	
	public static void log(float num) {
		if (DEBUG) {
			TactilePlayerSettings.log("" + num);
		}
	}
	
	
	public static void log(boolean val) {
		if (DEBUG) {
			TactilePlayerSettings.log("" + val);
		}
	}
	
	
	
}
