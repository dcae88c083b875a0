/*
 * Runs in the background and turns hardware key patterns into media commands. A broadcast receiver
 * registered in onCreate gets music-volume changes and screen on/off events. Two same-direction
 * volume steps within a short window restore the earlier volume and fire a volume-up or
 * volume-down action; a chain of screen toggles fires the power-button action; both go through
 * MediaIntentController. A one-second timer counts idle seconds and stops the service at the
 * auto-shutoff limit, and each fired action resets that count. Broadcasts announce start and stop,
 * and an optional notification shows while it runs.
 */
package com.fenredex.android.tactileplayerfree;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class TactilePlayerService extends Service {
	/**
	 * Seconds; the base window for the second volume step, widened by getDoublePressTimeInterval.
	 */
	public static final float INTITAL_DOUBLE_PRESS_TIME_INTERVAL = 0.25f; 
	/**
	 * Seconds after a volume-key action during which ignoreScreenIntent drops screen events.
	 */
	public static final float IGNORE_SCREEN_AFTER_SKIP_TIME = 4.0f; 
	/**
	 * Seconds allowed between screen events in one power-button chain.
	 */
	private static final float PAUSE_PLAY_TIME_INTERVAL = 1.2f; 

	/**
	 * Direction of the first volume step of a pair, kept in firstPressType.
	 */
	private static final int DECREASE = -1; 
    private static final int INCREASE = 1;  
    private static final int NONE = 0;

    /**
     * Values of the toggle option; a chain fires when its count exceeds the option, so
     * DOUBLE_PRESS needs two screen events and TRIPLE_PRESS needs three.
     */
    private static final int DOUBLE_PRESS = 1;  
    private static final int TRIPLE_PRESS = 2; 

	
	private static final String VOLUME_CHANGED_INTENT = "android.media.VOLUME_CHANGED_ACTION";
	private static final String SCREEN_ON_INTENT      = "android.intent.action.SCREEN_ON";
	private static final String SCREEN_OFF_INTENT     = "android.intent.action.SCREEN_OFF";
	/**
	 * Timestamps are System.nanoTime values stored as float; differences are divided by this to
	 * get seconds.
	 */
	private static final float NANOSECONDS_TO_SECONDS = 1000000000f;
	
	
	private MediaIntentController mediaController;
	
	private Context context;
	
	private TactilePlayerSettings settings = null;
	
	private NotificationManager nManager;
	
	private Timer timer;
	// Counted up on the timer thread and reset on the main thread.
	private final AtomicInteger runningTimeInSec = new AtomicInteger();
	/**
	 * Idle seconds before stopSelf, or -1 for no auto-shutoff; updateShutOffTime sets it.
	 */
	private int  shutOffTime;
	
	private PowerManager powerManager;
	
	private BroadcastReceiver inputReciever;
	
	/**
	 * Start of the current screen-event chain; it is set to 0 after a trigger, so the next event
	 * sees a huge gap and starts a new chain.
	 */
	private float chainTimeFrameBegin = (float) System.nanoTime();
	/**
	 * Screen events counted in the current chain.
	 */
	private int   count = 0;

	private AudioManager audioManager;

	/**
	 * lastVol is the last observed music volume and is used to tell a step's direction; oldVol is
	 * the volume before the first step of a pair and is restored when the pair fires.
	 */
	private int   lastVol;
	private int   maxVol;
	private int   currentVol;
	/**
	 * Start of the current volume-pair window; it is set to 0 after a pair fires, so the next step
	 * starts a new pair.
	 */
	private float vcTimeFrameBegin = (float) System.nanoTime();
	private int   firstPressType = NONE;
	private int   oldVol;
	/**
	 * Time of the last volume-key action, read by ignoreScreenIntent.
	 */
	private long  lastSkipSystemTime = System.nanoTime();



	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
    public void onCreate() {
		super.onCreate();
		TactilePlayerSettings.log("Service Created");
		
		this.context = this.getApplicationContext();
		this.audioManager  = (AudioManager)   this.context.getSystemService(Context.AUDIO_SERVICE);
		this.powerManager  = (PowerManager)   this.context.getSystemService(Context.POWER_SERVICE);
		this.mediaController = new MediaIntentController(this);
		// Volume baselines are read before the receiver is registered, so the very first change
		// already has a lastVol to compare with.
		this.maxVol 	   = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		this.lastVol	   = audioManager.getStreamVolume   (AudioManager.STREAM_MUSIC);
		this.settings 	   = new  TactilePlayerSettings (this);
		
		inputReciever = new TPBroadcastReciver();
		IntentFilter theFilter = new IntentFilter();
	    theFilter.addAction(VOLUME_CHANGED_INTENT);
	    theFilter.addAction(SCREEN_ON_INTENT);
	    theFilter.addAction(SCREEN_OFF_INTENT);
		this.registerReceiver(inputReciever, theFilter);
		
		timer = new Timer();                                          
        // First tick comes after one second, then one every second on the Timer's own thread.
        timer.scheduleAtFixedRate(new TimeUp(), 1000, 1000);
		
        nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (settings.getUseNotifications()) {
        	 showOnNotification(); 
        }
       
        updateShutOffTime();
        
        Intent tpServiceOn = new Intent(TPWidgetProvider.TP_SERVICE_ON);
        sendBroadcast(tpServiceOn);
	  }
  
	@Override
	public void onDestroy(){
		TactilePlayerSettings.log("Service Destroyed");
		
		// Removes the notification posted by showOnNotification.
		nManager.cancelAll();
		// Stops further TimeUp ticks.
		timer.cancel();
		audioManager      = null;
		mediaController   = null;
		this.unregisterReceiver(inputReciever);
		
		Intent tpServiceOff = new Intent(TPWidgetProvider.TP_SERVICE_OFF);
        sendBroadcast(tpServiceOff);
        
		super.onDestroy();
	}
	
	private void onScreenPowerIntent() {
		int toggleOption = settings.getToggleOption();
		
		// Option 0 turns the power-button chain off; the count is left as it is.
		if (toggleOption == 0) { 
			TactilePlayerSettings.log("Toggle option is: " + toggleOption);
			return;
		}
			
		TactilePlayerSettings.log("Screen Press Count: " + count);
		// Example with option 1: an event arriving when the chain is older than 1.2 s starts a new
		// chain with count 1. A second event 0.5 s later makes the count 2, which exceeds 1, so
		// the action fires.
		if ((((float) System.nanoTime()) - chainTimeFrameBegin)/NANOSECONDS_TO_SECONDS < PAUSE_PLAY_TIME_INTERVAL){ 
			count++;

			// For triple press the window restarts at each event, so each gap must be under 1.2 s;
			// for double press the window runs from the chain's first event.
			if(toggleOption == TRIPLE_PRESS){
			chainTimeFrameBegin = (float) System.nanoTime(); 
			}
			if (count > toggleOption) { 
				chainTimeFrameBegin = 0f;
				count = 0;
				
				mediaController.powerButtonTriggered();
				TactilePlayerSettings.log("toggle was triggered");
				// Resets the auto-shutoff count, so use keeps the service alive.
				runningTimeInSec.set(0);
			}
			
		} else {
			chainTimeFrameBegin = (float) System.nanoTime();
			count = 1;
			
		}
	}

	private void doublePressMode() {
		// Example: with a response offset of 2 the window is 0.35 s. Volume 7 drops to 6: this is
		// the first step, so firstPressType is DECREASE, oldVol is 7 and lastVol is 6. A drop to 5
		// within 0.35 s matches, so the volume is set back to 7 and volume-down fires.
		float deltaTime = (((float) System.nanoTime()) - vcTimeFrameBegin)/NANOSECONDS_TO_SECONDS;
		if (deltaTime < getDoublePressTimeInterval()){
			TactilePlayerSettings.log("GOT INTO THE IFF" + deltaTime);
			vcTimeFrameBegin = 0f;
			currentVol  = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);	
			
			// currentVol 0 counts as a decrease, so a pair still fires when the first step already
			// reached the floor; currentVol == maxVol plays the same role for increases.
			if ((currentVol < lastVol || currentVol == 0) && (firstPressType == DECREASE )){
				// With NO_ACTION for this key the volume change stands, and becomes the last volume.
				if (settings.getVolumeDownAction() != TactilePlayerSettings.NO_ACTION){
					// restore the volume from before the double press
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, oldVol, 0);
					lastVol = oldVol; 
					// Starts the window in which ignoreScreenIntent drops screen events.
					lastSkipSystemTime = System.nanoTime();
					TactilePlayerSettings.log("Is music on before: " + isMusicPlaying());
					mediaController.volumeDownTriggered();
					TactilePlayerSettings.log("Is music on after: " + isMusicPlaying());
					runningTimeInSec.set(0);
				} else {
					lastVol = currentVol;
				}
				 
					 
			
			} else if (((currentVol > lastVol) || (currentVol == maxVol)) && (firstPressType == INCREASE)) {
				if (settings.getVolumeUpAction() != TactilePlayerSettings.NO_ACTION){ 
	
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, oldVol, 0);
					lastVol = oldVol; 
					lastSkipSystemTime = System.nanoTime();
					TactilePlayerSettings.log("Is music on before: " + isMusicPlaying());
					mediaController.volumeUpTriggered();
					TactilePlayerSettings.log("Is music on after: " + isMusicPlaying());
					runningTimeInSec.set(0);
				} else {
					lastVol = currentVol;
				}
			
			} else {
				// The direction changed or the volume did not move, so there is no action and the
				// baseline follows the current volume.
				lastVol = currentVol;
			}
		} else {
			vcTimeFrameBegin = (float) System.nanoTime();
			currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				
			// A step at 0 or at max still sets a direction, so presses at a limit can form a pair;
			// any other unchanged volume keeps firstPressType and oldVol from before.
			if (currentVol < lastVol || (currentVol == 0 && lastVol == 0)) { // decrease
				firstPressType = DECREASE;	
				oldVol = lastVol; 
			} else if (currentVol > lastVol || (currentVol == maxVol && lastVol == maxVol)) { 
				firstPressType = INCREASE;
				oldVol = lastVol;

			}
			lastVol = currentVol;
					
		}
	}
	
	/**
	 * Screen events are dropped during a call, shortly after a skip, or when the power action is
	 * NO_ACTION.
	 */
	private boolean ignoreScreenIntent() {
		boolean ignore           = false;
		boolean noPowerButtonAction = settings.getPowerButtonAction() == TactilePlayerSettings.NO_ACTION;
		float timeDifference = (System.nanoTime() - lastSkipSystemTime)/NANOSECONDS_TO_SECONDS;
		TactilePlayerSettings.log("Ignore Time difference: " + timeDifference);
		
		// Example: a volume-key action 3 s ago gives 3 < 4, so the event is dropped.
		if (isCallActive() || timeDifference < IGNORE_SCREEN_AFTER_SKIP_TIME || noPowerButtonAction) {
			ignore = true;
		}
		TactilePlayerSettings.log("ignoreScreenIntent? :" + ignore);
		return ignore;
	}

	public float getDoublePressTimeInterval() {
		// Example: an offset of 3 gives 0.25 + 0.15 = 0.40 s.
		return INTITAL_DOUBLE_PRESS_TIME_INTERVAL + (settings.getResponseTimeOffset() * .05f);
	}
	
	/**
	 * Runs on the Timer thread, which is why runningTimeInSec is atomic; with shutOffTime -1 the
	 * count never advances.
	 */
	private class TimeUp extends TimerTask {  

		@Override
		public void run() {
			if (shutOffTime != -1) {
				// Example: setting 0 gives 3600, so an hour of ticks with no fired action stops
				// the service.
				if (runningTimeInSec.incrementAndGet() >= shutOffTime) {
					stopSelf();
				}
			}        
		
		}
		
	}
	
	private void updateShutOffTime(){
		int asSetting = settings.getAutoShutoffTime();
		// Setting values map to 1 h, 3 h, 8 h or never; any other value leaves shutOffTime as it
		// was.
		switch(asSetting) {
			case 0 : shutOffTime = 3600;  break;
			case 1 : shutOffTime = 10800; break;
			case 2 : shutOffTime = 28800; break;
			case 3 : shutOffTime = -1; break;
		};
		
	}

	/**
	 * Routes the registered broadcasts. Volume changes while music plays go to the double-press
	 * logic, other volume changes only refresh lastVol, and screen events must pass
	 * ignoreScreenIntent first.
	 */
	private class TPBroadcastReciver extends BroadcastReceiver {

		/**
		 * Time of the last volume change handed to doublePressMode; it stays 0 until the first
		 * one.
		 */
		private float lastVolumeChangeTime = 0f;
		/**
		 * Seconds; thresholds for dropping repeated volume broadcasts at a limit and, with the fix
		 * on, for dropping a second broadcast from one key press.
		 */
		private static final float FILTER_DUPLICATE_INTENTS = 0.16f;
		private static final float FILTER_DOUBLE_VOLUME_CHANGE     = 0.24f; 
		
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean listenToHeadphoneState = settings.getDetectHeadsetState();
			// With headset detection on and neither wired nor Bluetooth A2DP audio active, every
			// event is dropped.
			if (listenToHeadphoneState && !audioManager.isWiredHeadsetOn() && !audioManager.isBluetoothA2dpOn()) {
				// Ignored changes still update lastVol, so a later double press restores the real volume.
				lastVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				return;
			}
			String intentAction = intent.getAction();
			TactilePlayerSettings.log("Intent Action: " + intentAction);
			if (intentAction.equals(VOLUME_CHANGED_INTENT) && audioManager.isMusicActive()) { 
				handleVolumeChange();
			} else if (intentAction.equals(VOLUME_CHANGED_INTENT)) {
				// Music is not playing, so only the baseline is refreshed and later pairs compare
				// against the real volume.
				lastVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			} else if ((intentAction.equals(SCREEN_ON_INTENT) || intentAction.equals(SCREEN_OFF_INTENT)) && !ignoreScreenIntent()) {
				handleScreenToggle(intentAction);
			}
		}
		
		private void handleVolumeChange() {
			float deltaTime = (((float) System.nanoTime()) - lastVolumeChangeTime)/NANOSECONDS_TO_SECONDS;
			TactilePlayerSettings.log("Volume change delta time: " + deltaTime);
			currentVol  = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			TactilePlayerSettings.log("Current volume" + currentVol);
			
			// The two checks exclude each other: the fix path applies only with the screen off and
			// the fix setting on, and the default path only otherwise.
			if (shouldHandleVolumeIntentWithFix(deltaTime)) {
				TactilePlayerSettings.log("Using single press triger fix");
				doublePressMode();
				lastVolumeChangeTime = (float) System.nanoTime();
				
			} else if (shouldHandleVolumeIntent(deltaTime)) {
				TactilePlayerSettings.log("Using default mode (no single trigger fix)");
				doublePressMode();
				lastVolumeChangeTime = (float) System.nanoTime();

			} else {
				// A rejected change still becomes the baseline.
				lastVol = currentVol;
			}
		} 
		
		private void handleScreenToggle(String intentAction) {
			onScreenPowerIntent();
			
		}
		
		private boolean shouldHandleVolumeIntent(float deltaTime) {
			boolean screenIsOffAndUningFix  = !powerManager.isScreenOn() && settings.getUseSinglePressTriggerFix();
			boolean lastVolumeIntentSubmit = lastVolumeChangeTime == 0f;
			boolean captureRapidVolChange  = lastVol != currentVol;
			// At 0 or max the volume does not move, so a repeat press is recognized by time alone,
			// at least 0.16 s after the last handled change.
			boolean capateReleaseOfVolDown   = (lastVol == maxVol || lastVol == 0) && deltaTime >= FILTER_DUPLICATE_INTENTS; 
			return !screenIsOffAndUningFix && (lastVolumeIntentSubmit || captureRapidVolChange || capateReleaseOfVolDown);
			
		}
		
		private boolean shouldHandleVolumeIntentWithFix(float deltaTime) {
			boolean screenIsOffAndUsingFix  = !powerManager.isScreenOn() && settings.getUseSinglePressTriggerFix();
			// Example: two broadcasts 0.1 s apart give a delta of 0.1 < 0.24, so the second is
			// dropped.
			boolean validFilteredIntent = lastVolumeChangeTime == 0f || deltaTime >= FILTER_DOUBLE_VOLUME_CHANGE;  			 
			
			return screenIsOffAndUsingFix && validFilteredIntent;
			
		}


		
	}
	
	public boolean isMusicPlaying() {
		return audioManager.isMusicActive();
	}
	
	public boolean isCallActive() {
		// Only MODE_IN_CALL counts; other audio modes do not.
		return audioManager.getMode() == AudioManager.MODE_IN_CALL;
	}

	private void showOnNotification() {
		int icon = R.drawable.icon; 
		CharSequence tickerText = this.getString(R.string.tactilePlayerOn);
		long when = System.currentTimeMillis();
		
		Notification notification = new Notification(icon, tickerText, when);          
		
		CharSequence contentTitle = this.getString(R.string.tactilePlayerOn);
		CharSequence contentText = this.getString(R.string.clickToOpen); 
		
		Intent notificationIntent = new Intent();
		notificationIntent.setClass(context, TactilePlayerActivity.class);
		// Tapping the notification opens TactilePlayerActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		
		// Fixed ID 1, so a repeat notify replaces the same notification.
		final int NOTIFY_ID = 1;
		nManager.notify(NOTIFY_ID, notification);
		
	}
		
}
