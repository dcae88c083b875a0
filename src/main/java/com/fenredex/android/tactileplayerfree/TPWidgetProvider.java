/*
 * Drives a home-screen widget that shows whether TactilePlayerService is running and lets the user
 * toggle it. Both onUpdate and onReceive end in updateWidgetStatus. That method builds one
 * RemoteViews from the settings and the running-service check, then applies it to every widget
 * instance of this provider. A tap on the toggler sends STATE_TOGGLE_BUTTON_PRESSED back here, and
 * onReceive starts or stops the service before redrawing.
 */
package com.fenredex.android.tactileplayerfree;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;

public class TPWidgetProvider extends AppWidgetProvider {
	
	public static final String TP_SERVICE_ON     = "com.fenredex.android.tactileplayerfree.TP_SERVICE_ON";
	public static final String TP_SERVICE_OFF    = "com.fenredex.android.tactileplayerfree.TP_SERVICE_OFF";
	public static final String FULL_VERSION_UNLOCKED = "com.fenredex.android.tactileplayerfree.FULL_VERSION_UNLOCKED";
	public static final String STATE_TOGGLE_BUTTON_PRESSED = "com.fenredex.android.tactileplayerfree.STATE_TOGGLE_BUTTON_PRESSED";
	
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		updateWidgetStatus(context);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
	    
    @Override
    public void onReceive(Context context, Intent intent) {
    	 // Any other action skips the toggle but still redraws the widget; super then dispatches
    	 // the standard widget actions, so an update broadcast redraws a second time through
    	 // onUpdate.
    	 if (intent.getAction().equals(STATE_TOGGLE_BUTTON_PRESSED)) {
    		 if (isTPServiceRunning(context)) {
    			
    			 context.stopService(new Intent(context, TactilePlayerService.class));
    			TactilePlayerSettings.log("SERCVIEISRUNNING");
	    		} else {
	    			 context.startService(new Intent(context, TactilePlayerService.class));
	    		} 
    	 }
    	 updateWidgetStatus(context);
    	 super.onReceive(context, intent);
    }

    
	private void updateWidgetStatus(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName componentName = new ComponentName(context,TPWidgetProvider.class);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

		TactilePlayerSettings settings = new TactilePlayerSettings(context);
		
		// Only an unlocked copy gets a click handler here; a locked copy shows the buy text in
		// gray and this method attaches nothing to the toggler.
		if (settings.getLocalIsFullVersionUnlocked()) {
			Intent intentTap = new Intent(STATE_TOGGLE_BUTTON_PRESSED);
	        
	        // Request code 0 and flags 0 give every widget instance the same broadcast
	        // PendingIntent.
	        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, intentTap, 0);
	        views.setOnClickPendingIntent(R.id.tpToggler, actionPendingIntent);
			
			if (isTPServiceRunning(context)) {
				views.setTextViewText(R.id.tpWidgetStatus, context.getString(R.string.widget_on));
				views.setTextColor(R.id.tpWidgetStatus, Color.GREEN);
			} else {
				views.setTextViewText(R.id.tpWidgetStatus, context.getString(R.string.widget_off));
				views.setTextColor(R.id.tpWidgetStatus, Color.WHITE);
			}
		} else {
			views.setTextViewText(R.id.tpWidgetStatus, context.getString(R.string.buyWidgetText));
			views.setTextColor(R.id.tpWidgetStatus, Color.GRAY);
		}
        appWidgetManager.updateAppWidget(appWidgetIds,views);
	}

	private boolean isTPServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // The scan covers at most 100 running services and matches by class name against
	    // TactilePlayerActivity.TACTILE_PLAYER_SERVICE_NAME.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(100)) {
	    	if (service.service.getClassName().equals(TactilePlayerActivity.TACTILE_PLAYER_SERVICE_NAME)) {
	    		return true;
	    	}
	    }
	    return false;
	}


	
}
