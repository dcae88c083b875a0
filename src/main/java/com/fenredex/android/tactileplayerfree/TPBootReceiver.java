/*
 * Starts TactilePlayerService after the device boots if the start-on-boot setting is on.
 */
package com.fenredex.android.tactileplayerfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TPBootReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
			
			TactilePlayerSettings settings = new TactilePlayerSettings(context);
			
				// Any other broadcast action falls through and does nothing.
				if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) && settings.getStartServiceOnBoot()) {
					Intent serviceIntent = new Intent(context, 	TactilePlayerService.class);
					context.startService(serviceIntent);
					TactilePlayerSettings.log("Service started at BOOT");
				}

	}
}
