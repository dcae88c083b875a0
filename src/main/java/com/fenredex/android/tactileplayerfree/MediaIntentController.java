/*
 * Turns hardware trigger events (volume up, volume down, power button) into media playback
 * commands aimed at a chosen music player. Each trigger reads its configured action code from the
 * settings object built in the constructor, and doTriggerAction routes it to next, prev,
 * togglePausePlay, fastFoward or rewind. Every command resolves its target package through
 * loadMediaPlayerPackage, which may yield a fixed package, the package of the most recent running
 * task that has a media-button receiver, or null for an unaddressed broadcast. For four known
 * player packages, next, prev and toggle start that player's service directly with its own action
 * string. Otherwise, or when the service is absent or starting it throws, a down/up pair of
 * ACTION_MEDIA_BUTTON broadcasts stands in for a headset key press.
 */
package com.fenredex.android.tactileplayerfree;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.util.List;

public class MediaIntentController {
    /**
     * Used as the Context for every startService and broadcast call, and passed to the settings
     * object.
     */
    private TactilePlayerService tpService;
    private TactilePlayerSettings settings;    
    
    /**
     * Explicit service targets, each pairing a player package with its playback service class; the
     * stock and Samsung internal components share the package "com.android.music" and differ only
     * in class.
     */
    private final ComponentName stockComp = new ComponentName(STOCK_SERVICE_PACKAGE, STOCK_SERVICE_CLASS);
    private final ComponentName samIntComp = new ComponentName(SAMSUNG_INT_SERVICE_PACKAGE, SAMSUNG_INT_SERVICE_CLASS);
    private final ComponentName samCustComp = new ComponentName(SAMSUNG_CUST_SERVICE_PACKAGE, SAMSUNG_CUST_SERVICE_CLASS);
    private final ComponentName htcComp = new ComponentName(HTC_SERVICE_PACKAGE, HTC_SERVICE_CLASS);
    
    private ActivityManager activityManager;
	private PackageManager pm;
    
    public static final String STOCK_TOGGLEPAUSE_ACTION = "com.android.music.musicservicecommand.togglepause";
    public static final String STOCK_NEXT_ACTION = "com.android.music.musicservicecommand.next";
    public static final String STOCK_PREV_ACTION = "com.android.music.musicservicecommand.previous"; 
    public static final String STOCK_SERVICE_PACKAGE = "com.android.music";
    public static final String STOCK_SERVICE_CLASS = "com.android.music.MediaPlaybackService";
    
	/**
	 * Same action strings and package as the stock player, so one package match leads to both
	 * components; only the service class tells them apart.
	 */
	public static final String SAMSUNG_INT_TOGGLEPAUSE_ACTION = 
			"com.android.music.musicservicecommand.togglepause";
	public static final String SAMSUNG_INT_NEXT_ACTION = "com.android.music.musicservicecommand.next";
	public static final String SAMSUNG_INT_PREV_ACTION = "com.android.music.musicservicecommand.previous"; 
	public static final String SAMSUNG_INT_SERVICE_PACKAGE = "com.android.music";
	public static final String SAMSUNG_INT_SERVICE_CLASS = 
			"com.android.music.player.service.CorePlayerService";
	
    public static final String SAMSUNG_CUST_TOGGLEPAUSE_ACTION = 
    		"com.sec.android.app.music.musicservicecommand.togglepause";
    public static final String SAMSUNG_CUST_NEXT_ACTION = 
    		"com.sec.android.app.music.musicservicecommand.next";
    public static final String SAMSUNG_CUST_PREV_ACTION = 
    		"com.sec.android.app.music.musicservicecommand.previous";
    public static final String SAMSUNG_CUST_SERVICE_PACKAGE = "com.sec.android.app.music";
    public static final String SAMSUNG_CUST_SERVICE_CLASS = 
    		"com.sec.android.app.music.player.service.CorePlayerService";
    
    public static final String HTC_TOGGLEPAUSE_ACTION = "com.htc.music.musicservicecommand.togglepause";
    public static final String HTC_NEXT_ACTION = "com.htc.music.musicservicecommand.next";
    public static final String HTC_PREV_ACTION = "com.htc.music.musicservicecommand.previous"; 
    public static final String HTC_SERVICE_PACKAGE = "com.htc.music";
    public static final String HTC_SERVICE_CLASS = "com.htc.music.MediaPlaybackService"; 
       
    
    
    
    public MediaIntentController(TactilePlayerService tpService){
    	this.tpService = tpService;
    	// Trigger actions and the player choice are read through this settings object on every
    	// call, not copied into fields here.
    	this.settings = new TactilePlayerSettings(tpService);       	
        activityManager = (ActivityManager)tpService.getSystemService(Context.ACTIVITY_SERVICE);
    	this.pm = tpService.getPackageManager();
    }
      
    /**
     * Each trigger method only looks up the action code configured for its button and hands it to
     * doTriggerAction.
     */
    public void volumeUpTriggered(){
    	doTriggerAction(settings.getVolumeUpAction());
    }
    
    public void volumeDownTriggered(){
    	doTriggerAction(settings.getVolumeDownAction()); 
    }
    
    public void powerButtonTriggered(){
    	doTriggerAction(settings.getPowerButtonAction());
    }
    
     
    /**
     * Known player packages get a direct service command. If that service is absent or starting it
     * throws, the same command falls back to a media-button broadcast. A package that matches no
     * branch sends nothing.
     */
    public void next(){  
    	String playerPackage;
    	if(BuildConfig.DEBUG)TactilePlayerSettings.log("Next");
    	playerPackage = loadMediaPlayerPackage();
    	if(BuildConfig.DEBUG)TactilePlayerSettings.log("Player in use: "+playerPackage);    	    	
    	// usingStockPackage resolves the player package again on its own rather than using
    	// playerPackage, and is true only for the four known package names.
    	if(usingStockPackage()){    		
    		try{    			
    			if(BuildConfig.DEBUG)TactilePlayerSettings.log("use stock next");
    			if(playerPackage.equals(STOCK_SERVICE_PACKAGE) 
    					|| playerPackage.equals(SAMSUNG_INT_SERVICE_PACKAGE)){
    				// Non-short-circuit, so both are tried; the key goes out only if neither service is there.
    				if(stockNext() == null & samIntNext() == null) mediaButtonNext();
    			}
    			else if(playerPackage.equals(SAMSUNG_CUST_SERVICE_PACKAGE)){
    				if(samCustNext() == null) mediaButtonNext();
    			}
    			else if(playerPackage.equals(HTC_SERVICE_PACKAGE)){
    				if(htcNext() == null) mediaButtonNext();
    			} 
    		}
    		catch (Exception e) { 
    			if(BuildConfig.DEBUG) TactilePlayerSettings.log("exception use media next");
    			if(BuildConfig.DEBUG) TactilePlayerSettings.log(e.getMessage());
    			mediaButtonNext();
    		} 
    	} 
    	else{ 
    		if(BuildConfig.DEBUG)TactilePlayerSettings.log("use media next");
    		mediaButtonNext();
    	} 
    }
    
    /**
     * Same routing as next, without the debug logging; any exception thrown by a direct service
     * command falls back to the media key.
     */
    public void prev(){
    	String playerPackage;
    	if(BuildConfig.DEBUG)TactilePlayerSettings.log("Prev"); 
    	playerPackage = loadMediaPlayerPackage();
    	if(BuildConfig.DEBUG)TactilePlayerSettings.log("Player in use: "+playerPackage);
    	if(usingStockPackage()){    		
    		try{    			
    			if(playerPackage.equals(STOCK_SERVICE_PACKAGE) 
    					|| playerPackage.equals(SAMSUNG_INT_SERVICE_PACKAGE)){
    				if(stockPrev() == null & samIntPrev() == null) mediaButtonPrev();
    			}
    			else if(playerPackage.equals(SAMSUNG_CUST_SERVICE_PACKAGE)){
    				if(samCustPrev() == null) mediaButtonPrev();
    			}
    			else if(playerPackage.equals(HTC_SERVICE_PACKAGE)){
    				if(htcPrev() == null) mediaButtonPrev();
    			} 
    		} catch (Exception e) { 
    			mediaButtonPrev();
    		} 
    	} 
    	else{
    		mediaButtonPrev();
    	} 
    }
    
    
    public void togglePausePlay(){
    	String playerPackage;
    	if(BuildConfig.DEBUG)TactilePlayerSettings.log("Toggle"); 
    	playerPackage = loadMediaPlayerPackage();
    	if(BuildConfig.DEBUG)TactilePlayerSettings.log("Player in use: "+playerPackage);
    	if(usingStockPackage()){    		
    		try{    			
    			if(playerPackage.equals(STOCK_SERVICE_PACKAGE) 
    					|| playerPackage.equals(SAMSUNG_INT_SERVICE_PACKAGE)){
    				// Both the stock and the Samsung internal service are tried because they share
    				// one package name.
    				if(stockToggle() == null & samIntToggle() == null) mediaButtonToggle();
    			}
    			else if(playerPackage.equals(SAMSUNG_CUST_SERVICE_PACKAGE)){
    				if(samCustToggle() == null) mediaButtonToggle();
    			}
    			else if(playerPackage.equals(HTC_SERVICE_PACKAGE)){
    				if(htcToggle() == null) mediaButtonToggle();
    			} 
    		} catch (Exception e) {
    			mediaButtonToggle();
    		} 
    	} 
    	else{
    		mediaButtonToggle();
    	}
    }
     
    
    public void fastFoward(){
    	String playerPackage;
    	if(BuildConfig.DEBUG)TactilePlayerSettings.log("Fast Foward");
    	playerPackage = loadMediaPlayerPackage();
    	if(BuildConfig.DEBUG)TactilePlayerSettings.log("Player in use: "+playerPackage);
    	// Only players outside the four known packages receive a key here; for a known package,
    	// and for no other case, this method sends nothing.
    	if(!usingStockPackage()){
    		mediaButtonFastFoward();
    	}
    }
    
    public void rewind(){
    	String playerPackage;
    	if(BuildConfig.DEBUG)TactilePlayerSettings.log("Rewind");
    	playerPackage = loadMediaPlayerPackage();
    	if(BuildConfig.DEBUG)TactilePlayerSettings.log("Player in use: "+playerPackage);
    	if(!usingStockPackage()){
    		mediaButtonRewind();
    	}
    }
    
    /**
     * Index 0 holds the down press and index 1 the up press; callers send them in that order so
     * receivers see a full key press.
     */
    private Intent[] buildMediaKeyIntents(int keyCode, String mediaPlayerPackage){
    	Intent[] intents = new Intent[2];
        //simulate the media button just as if you'd pressed it on the headset
        long upTime = SystemClock.uptimeMillis();
        // The down event is placed one millisecond before the up event, e.g. uptime 5000 gives a
        // down at 4999 and an up at 5000.
        long eventTime = upTime - 1;
        KeyEvent downEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0); 
        Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
        // Without a package the intent is left open to every receiver of media-button broadcasts.
        if(mediaPlayerPackage != null){
        	downIntent.setPackage(mediaPlayerPackage);
        }        
        // The up event keeps the down time as its press start, so the pair reads as one press
        // lasting 1 ms.
        KeyEvent upEvent = new KeyEvent(eventTime, upTime, KeyEvent.ACTION_UP, keyCode, 0);
        Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
        if(mediaPlayerPackage != null){
        	upIntent.setPackage(mediaPlayerPackage);
        }
        
        intents[0] = downIntent;
        intents[1] = upIntent;
    	return intents;
    }
    
    private String loadMediaPlayerPackage(){
    	// Returns null for the legacy setting, the result of the running-task scan (which may
    	// itself be null) for the most-recent setting, and the stored package name otherwise.
    	String playerPackageName = settings.getSpecificPlayerPackage();
    	if(playerPackageName.equals(TactilePlayerSettings.USE_LEGACY_SIMULATE_HEADSET_BUTTONS)){
    		playerPackageName = null;
    	}    	
    	else if(playerPackageName.equals(TactilePlayerSettings.USE_MOST_RECENT_MEDIA_PACKAGE)){
    		playerPackageName = this.getMostRecentMusicTask(); 
    	}    	
    	return playerPackageName;
    }
      
    
    private void mediaButtonNext(){
    	Intent downInt, upInt;
    	String mediaPlayerPackage;
    	if(BuildConfig.DEBUG)TactilePlayerSettings.log("MB Next");
    	// The package is resolved again here, so with the most-recent setting it reflects the task
    	// list at this moment.
    	mediaPlayerPackage = loadMediaPlayerPackage();    	
    	Intent[] intents = buildMediaKeyIntents(KeyEvent.KEYCODE_MEDIA_NEXT, mediaPlayerPackage);
    	downInt = intents[0];  
    	upInt = intents[1];
    	// With no target package, an ordered broadcast reaches media-button receivers one at a
    	// time by priority, and a receiver may stop it there; with a package, a plain broadcast
    	// reaches only that package's receivers.
    	if(mediaPlayerPackage == null){
    		tpService.sendOrderedBroadcast(downInt, null);
    		tpService.sendOrderedBroadcast(upInt, null);
    	}
    	else{
    		tpService.sendBroadcast(downInt);
    		tpService.sendBroadcast(upInt);
    	}                
    }
    
    private void mediaButtonPrev(){
    	Intent downInt, upInt; 
    	String mediaPlayerPackage;
    	if(BuildConfig.DEBUG)TactilePlayerSettings.log("MB Prev");
    	mediaPlayerPackage = loadMediaPlayerPackage(); 
    	Intent[] intents = buildMediaKeyIntents(KeyEvent.KEYCODE_MEDIA_PREVIOUS, mediaPlayerPackage);
    	downInt = intents[0];  
    	upInt = intents[1];
    	if(mediaPlayerPackage == null){
    		tpService.sendOrderedBroadcast(downInt, null);
    		tpService.sendOrderedBroadcast(upInt, null);
    	}
    	else{
    		tpService.sendBroadcast(downInt);
    		tpService.sendBroadcast(upInt);
    	} 
    }
     
    
    private void mediaButtonToggle(){
    	Intent downInt, upInt;
    	String mediaPlayerPackage;
    	if(BuildConfig.DEBUG)TactilePlayerSettings.log("MB Toggle"); 
    	mediaPlayerPackage = loadMediaPlayerPackage(); 
    	Intent[] intents = buildMediaKeyIntents(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, mediaPlayerPackage);
    	downInt = intents[0];  
    	upInt = intents[1];
    	if(mediaPlayerPackage == null){
    		tpService.sendOrderedBroadcast(downInt, null);
    		tpService.sendOrderedBroadcast(upInt, null);
    	}
    	else{
    		tpService.sendBroadcast(downInt);
    		tpService.sendBroadcast(upInt);
    	} 
    }   
     
    private void mediaButtonFastFoward(){
    	Intent downInt, upInt;
    	String mediaPlayerPackage;
    	if(BuildConfig.DEBUG)TactilePlayerSettings.log("MB Fast foward"); 
    	mediaPlayerPackage = loadMediaPlayerPackage();
    	Intent[] intents = buildMediaKeyIntents(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, mediaPlayerPackage);
    	downInt = intents[0];  
    	upInt = intents[1];
    	if(mediaPlayerPackage == null){
    		tpService.sendOrderedBroadcast(downInt, null);
    		tpService.sendOrderedBroadcast(upInt, null);
    	}
    	else{
    		tpService.sendBroadcast(downInt);
    		tpService.sendBroadcast(upInt);
    	} 
    }
    
    private void mediaButtonRewind(){
    	Intent downInt, upInt; 
    	String mediaPlayerPackage;
    	if(BuildConfig.DEBUG)TactilePlayerSettings.log("MB Rewind");
    	mediaPlayerPackage = loadMediaPlayerPackage();
    	Intent[] intents = buildMediaKeyIntents(KeyEvent.KEYCODE_MEDIA_REWIND, mediaPlayerPackage);
    	downInt = intents[0];  
    	upInt = intents[1];
    	if(mediaPlayerPackage == null){
    		tpService.sendOrderedBroadcast(downInt, null);
    		tpService.sendOrderedBroadcast(upInt, null);
    	}
    	else{
    		tpService.sendBroadcast(downInt);
    		tpService.sendBroadcast(upInt);
    	} 
    }    
    
    
	/**
	 * Maps the configured action code to its command. Any other code, such as NO_ACTION, does
	 * nothing.
	 */
	private void doTriggerAction(int triggerAction) {
		switch(triggerAction){
			case TactilePlayerSettings.TOGGLE_ACTION:{
				this.togglePausePlay();
				break;
			}
			case TactilePlayerSettings.NEXT_ACTION:{
				this.next(); 
				break;
			}
			case TactilePlayerSettings.PREV_ACTION:{
				this.prev();
				break;
			}
			case TactilePlayerSettings.FAST_FORWARD_ACTION:{
				this.fastFoward();
				break;
			}
			case TactilePlayerSettings.REWIND_ACTION:{
				this.rewind();
				break;
			}
		}
	}
	
	
	/**
	 * A null package, from the legacy setting or an empty task scan, counts as not a known player.
	 */
	private boolean usingStockPackage(){
		boolean using = false;
		String playerPackage = this.loadMediaPlayerPackage();
		if(playerPackage != null){
			if(playerPackage.equals(MediaIntentController.STOCK_SERVICE_PACKAGE)
						|| playerPackage.equals(MediaIntentController.SAMSUNG_INT_SERVICE_PACKAGE)
						|| playerPackage.equals(MediaIntentController.SAMSUNG_CUST_SERVICE_PACKAGE)
						|| playerPackage.equals(MediaIntentController.HTC_SERVICE_PACKAGE)){
				using = true;
			}
		}
		return using;
	}
	
	//returns the package of the most recent running task that receives media button broadcasts
	private String getMostRecentMusicTask(){
		String android_settings_package = "com.android.settings";
		List<ActivityManager.RunningTaskInfo> listOfRecentTasks = 
				 this.activityManager.getRunningTasks(100);
		KeyEvent downEvent; 		
				
		//simulate "skip next song" button just as if you'd pressed it on the headset
        long eventTime = SystemClock.uptimeMillis() - 1;
        downEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0); 
        Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
        
		// Receiver lookup matches on the intent's action, so this lists every package that
		// registers for media-button broadcasts; the key event extra does not narrow it.
		List<ResolveInfo> allMusicPlayers =
			    pm.queryBroadcastReceivers(downIntent, 0);
		
		// Task order decides the result: with tasks [A, B] and receivers [B, A], A is returned
		// because it is the more recent task.
		for(ActivityManager.RunningTaskInfo task : listOfRecentTasks){
			for(ResolveInfo player : allMusicPlayers){
				// The settings package is excluded even when it is the most recent task with a
				// matching receiver.
				if(!player.activityInfo.packageName.equals(android_settings_package)
						&& player.activityInfo.packageName
							.equals(task.baseActivity.getPackageName())){
					return player.activityInfo.packageName;
				}	
			}
					
		}		
		
		// Reached when no running task's base activity belongs to a media-button receiver, or when
		// either list is empty.
		return null;
		
	}
	
    
    /**
     * Each direct command names the component explicitly and starts the service with that player's
     * own action string. It returns null when the service is not on the device, and the caller
     * then falls back; if the service cannot be started, the exception goes to the caller's catch
     * and fallback.
     */
    private ComponentName stockNext(){
    	if(BuildConfig.DEBUG) TactilePlayerSettings.log("Stock next");
    	Intent intent =new Intent(STOCK_NEXT_ACTION);
    	intent.setComponent(stockComp); 
    	return tpService.startService(intent); 
    }
    
    private ComponentName stockPrev(){
    	if(BuildConfig.DEBUG) TactilePlayerSettings.log("Stock prev");
    	Intent intent =new Intent(STOCK_PREV_ACTION);
    	intent.setComponent(stockComp); 
    	return tpService.startService(intent); 
    }
    
    private ComponentName stockToggle(){
    	if(BuildConfig.DEBUG) TactilePlayerSettings.log("Stock toggle");
    	Intent intent =new Intent(STOCK_TOGGLEPAUSE_ACTION);
    	intent.setComponent(stockComp); 
    	return tpService.startService(intent);
    }
    
    /**
     * Addresses the second service in the shared "com.android.music" package, used alongside
     * stockNext.
     */
    private ComponentName samIntNext(){
    	if(BuildConfig.DEBUG) TactilePlayerSettings.log("Sam int next");
    	Intent intent =new Intent(SAMSUNG_INT_NEXT_ACTION);
    	intent.setComponent(samIntComp); 
    	return tpService.startService(intent);
    }
    
    private ComponentName samIntPrev(){
    	if(BuildConfig.DEBUG) TactilePlayerSettings.log("Sam int prev");
    	Intent intent =new Intent(SAMSUNG_INT_PREV_ACTION);
    	intent.setComponent(samIntComp); 
    	return tpService.startService(intent);
    }
    
    private ComponentName samIntToggle(){
    	if(BuildConfig.DEBUG) TactilePlayerSettings.log("Sam int toggle");
    	Intent intent =new Intent(SAMSUNG_INT_TOGGLEPAUSE_ACTION);
    	intent.setComponent(samIntComp); 
    	return tpService.startService(intent);
    }
    
    /**
     * The Samsung custom player has its own package, so it is tried alone before the media key
     * fallback.
     */
    private ComponentName samCustNext(){
    	if(BuildConfig.DEBUG) TactilePlayerSettings.log("Sam cust next");
    	Intent intent =new Intent(SAMSUNG_CUST_NEXT_ACTION);
    	intent.setComponent(samCustComp); 
    	return tpService.startService(intent);
    }
    
    private ComponentName samCustPrev(){
    	if(BuildConfig.DEBUG) TactilePlayerSettings.log("Sam cust prev");
    	Intent intent =new Intent(SAMSUNG_CUST_PREV_ACTION);
    	intent.setComponent(samCustComp); 
    	return tpService.startService(intent);
    } 
    
    private ComponentName samCustToggle(){
    	if(BuildConfig.DEBUG) TactilePlayerSettings.log("Sam cust toggle");
    	Intent intent =new Intent(SAMSUNG_CUST_TOGGLEPAUSE_ACTION);
    	intent.setComponent(samCustComp); 
    	return tpService.startService(intent);
    }
    
    /**
     * The HTC player is likewise tried alone, with its own package, class and action strings.
     */
    private ComponentName htcNext(){
    	if(BuildConfig.DEBUG) TactilePlayerSettings.log("HTC next");
    	Intent intent =new Intent(HTC_NEXT_ACTION);
    	intent.setComponent(htcComp); 
    	return tpService.startService(intent);
    }
    
    private ComponentName htcPrev(){
    	if(BuildConfig.DEBUG) TactilePlayerSettings.log("HTC prev");
    	Intent intent =new Intent(HTC_PREV_ACTION);
    	intent.setComponent(htcComp); 
    	return tpService.startService(intent);
    }
    
    private ComponentName htcToggle(){
    	if(BuildConfig.DEBUG) TactilePlayerSettings.log("HTC toggle");
    	Intent intent =new Intent(HTC_TOGGLEPAUSE_ACTION);
    	intent.setComponent(htcComp); 
    	return tpService.startService(intent);
    }
      
}
