/*
 * Runs the app's settings screen: it shows each saved option from TactilePlayerSettings, writes
 * the user's changes back, starts or stops TactilePlayerService, and locks the paid options behind
 * an in-app purchase. onCreate creates the settings object, binds the store billing service, looks
 * up the widgets, fills each spinner from its saved value and then attaches the listeners. From
 * there, onClick, onProgressChanged and the inner selection listeners write straight into the
 * shared settings. When billing connects, the purchase state is restored, and then either the paid
 * options are shown as unlocked, a purchase starts, or a share prompt appears. A purchase goes
 * from purchaseFullVersion to the store's purchase screen, then to onActivityResult, an ownership
 * check and finally justPurchasedFullVersion, which saves the local unlock flag that every locked
 * control checks.
 */
package com.fenredex.android.tactileplayerfree;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.vending.billing.IInAppBillingService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class TactilePlayerActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
	/**
	 * isServiceRunning compares this to the class names of running services. It must match
	 * TactilePlayerService's fully qualified name, or the toggle will always read as stopped.
	 */
	public static final String TACTILE_PLAYER_SERVICE_NAME = "com.fenredex.android.tactileplayerfree.TactilePlayerService";
	private ToggleButton serviceToggle;
	private CheckBox useNotiBox;
	private CheckBox checkHeadsetStateBox;
	private CheckBox startOnBootBox;
	private CheckBox singleTriggerFixBox;
	private Spinner tOpSpinner;
	private Spinner aSOpSpinner;
	private Spinner powerActionSpinner;
	private Spinner volUpActionSpinner;
	private Spinner volDownActionSpinner;
	private Spinner mediaPlayerSpinner;
	private SeekBar responseTimeSeekBar;
	private TextView responseTimeBox;
	private TextView fullVersionOptionsText;
	private Button buyNowButton;
	/**
	 * Shared by every control: the spinner builders read from it and each listener writes to it.
	 * It is created in onCreate before referenceUI, because those builders read it.
	 */
	private TactilePlayerSettings settings;
	private ImageView tpImage;
	private AlertDialog seeMoreAlert;
	private AlertDialog shareAlert;	
	private AlertDialog buyFullVersionAlert;
	
	/**
	 * Ownership checks compare owned items against this value; purchaseFullVersion passes the same
	 * text as a literal.
	 */
	public static final String FULL_VERSION_SKU = "fullversionunlock";
	
	/**
	 * Null until the billing connection arrives, and null again after a disconnect. Purchase and
	 * ownership checks test for null before they use it.
	 */
	IInAppBillingService billingService;
	
	ServiceConnection serviceConn = new ServiceConnection()
	{

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			 billingService = null;

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			 // Purchases are restored first so that the unlock test just below can see a purchase
			 // the store knows about but the local flag does not yet hold.
			 billingService = IInAppBillingService.Stub.asInterface(service);
			 restoreIsFullVersionUnlocked();
			 // Only one branch runs. showShareAlert, which increments the use counter, is reached
			 // only when the app is locked and the launching intent carried no unlock request.
			 if(isFullVersionUnlocked())
			 {
				 buyNowButton.setVisibility(View.GONE);
	 			 fullVersionOptionsText.setTextColor(Color.GREEN);
			 }
			 else if(buyRequestRecieved())
			 {
				 purchaseFullVersion();
			 }
			 else if(showShareAlert())
			 {
				 // shareAlert is built at the end of onCreate. Connection callbacks arrive on the
				 // main thread after onCreate has returned, so the dialog already exists here.
				 shareAlert.show();
			 }
		}
		
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        settings = new TactilePlayerSettings(this);
        
        // Setting an explicit package makes the bind target the store app's billing service; newer
        // platform releases refuse implicit service intents.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
        
        // Must come before the setChecked calls below, because it fills in the view fields they
        // use.
        referenceUI();
        
        // The service is started every time this screen is created, so opening the app also turns
        // the service on.
        if(!isServiceRunning())
        {
        	startTPService();
        }
        serviceToggle.setChecked(isServiceRunning());
        
        useNotiBox.setChecked(settings.getUseNotifications());
        checkHeadsetStateBox.setChecked(settings.getDetectHeadsetState());
        singleTriggerFixBox.setChecked(settings.getUseSinglePressTriggerFix());
        startOnBootBox.setChecked(settings.getStartServiceOnBoot());
        
		responseTimeSeekBar.setProgress(settings.getResponseTimeOffset());
		// Uses the same formula as onProgressChanged: 0.25 plus 0.05 per step. A saved offset of 3
		// gives 0.4, and "#.##" drops the trailing zero.
		responseTimeBox.setText(new DecimalFormat("#.##").format(0.25 + (settings.getResponseTimeOffset() * 0.05)) + getString(R.string.responseTimeLabel));
		
        serviceToggle.setOnClickListener(this);
        tpImage.setOnClickListener(this);
        useNotiBox.setOnClickListener(this);
        checkHeadsetStateBox.setOnClickListener(this);
        startOnBootBox.setOnClickListener(this);
        singleTriggerFixBox.setOnClickListener(this);
        
        // The listener is attached after the setProgress call above, so restoring the saved value
        // does not write it back.
        responseTimeSeekBar.setOnSeekBarChangeListener(this);
        
        buyNowButton.setOnClickListener(this);
        
        // This checks only the local flag; the billing callback may confirm a purchase later and
        // hide the button from there.
        if(isFullVersionUnlocked())
        {
            buyNowButton.setVisibility(View.GONE);
			fullVersionOptionsText.setTextColor(Color.GREEN);
        }
        
        createSeeMoreAlert();
        createShareAlert();
        createBuyNowAlert();
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The service may have stopped while this screen was paused, so the toggle is re-synced
		// from the running-services list.
		serviceToggle.setChecked(isServiceRunning());
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// serviceConn is assigned when the field is declared, so this unbind pairs with the
		// bindService call in onCreate.
		if (serviceConn != null) 
		{
            unbindService(serviceConn);
        }
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.tpImage:
			seeMoreAlert.show();
			break;
		case R.id.serviceToggle:
			// Branches on whether the service is really running, not on the toggle's checked
			// state, so one click always moves the service to the other state.
			if(isServiceRunning())
			{
				stopTPService();
			}
			else
			{
				startTPService();
			}
			break;
		case R.id.singleTriggerFixBox:
			if(singleTriggerFixBox.isChecked())
			{
				settings.setUseSinglePressTriggerFix(true);
			}
			else
			{
				settings.setUseSinglePressTriggerFix(false);
			}
			break;
		case R.id.buyNowButton:
			purchaseFullVersion();
			break;
		case R.id.useNoti:
			// When locked, the box snaps back to checked, which is its free-version state, and the
			// buy prompt opens without writing the setting.
			if(isFullVersionUnlocked())
			{
				if(useNotiBox.isChecked())
				{
					settings.setUseNotification(true);
				}
				else
				{
					settings.setUseNotification(false);
				}
			}
			else
			{
				useNotiBox.setChecked(true);
				buyFullVersionAlert.show();
			}
			break;
		case R.id.startOnBootBox:
			// When locked, the box snaps back to unchecked and the setting is left unchanged.
			if(isFullVersionUnlocked())
			{
				if(startOnBootBox.isChecked())
				{
					settings.setStartServiceOnBoot(true);
				}
				else
				{
					settings.setStartServiceOnBoot(false);
				}
			}
			else
			{
				startOnBootBox.setChecked(false);
				buyFullVersionAlert.show();
			}
			break;
		case R.id.headsetStateBox:
			// Follows the same locked rule as start-on-boot: the box is reset to unchecked and the
			// buy prompt is shown.
			if(isFullVersionUnlocked())
			{
				if(checkHeadsetStateBox.isChecked())
				{
					settings.setDetectHeadsetState(true);
				}
				else
				{
					settings.setDetectHeadsetState(false);
				}
			}
			else
			{
				checkHeadsetStateBox.setChecked(false);
				buyFullVersionAlert.show();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Every move is saved at once, including each intermediate step while the thumb is
		// dragged.
		settings.setResponseTimeOffset(progress);
		// For example, progress 0 shows 0.25 and progress 10 shows 0.75.
		responseTimeBox.setText(new DecimalFormat("#.##").format(0.25 + (progress * 0.05)) + getString(R.string.responseTimeLabel));
	}


	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		
	}

	/**
	 * Must run after setContentView, and the spinner builders it calls need settings to be set
	 * already.
	 */
	private void referenceUI()
	{
		serviceToggle = (ToggleButton)findViewById(R.id.serviceToggle);
        useNotiBox = (CheckBox)findViewById(R.id.useNoti);
        checkHeadsetStateBox = (CheckBox)findViewById(R.id.headsetStateBox);
        startOnBootBox = (CheckBox)findViewById(R.id.startOnBootBox);
        singleTriggerFixBox = (CheckBox)findViewById(R.id.singleTriggerFixBox);
        tpImage = (ImageView)findViewById(R.id.tpImage);
        tOpSpinner = (Spinner)findViewById(R.id.tOpSpinner);
        aSOpSpinner = (Spinner)findViewById(R.id.autoShutoffSpinner);
        powerActionSpinner = (Spinner)findViewById(R.id.powerActionSpinner);
        volUpActionSpinner = (Spinner)findViewById(R.id.volUpActionSpinner);
        volDownActionSpinner = (Spinner)findViewById(R.id.volDownActionSpinner);
        mediaPlayerSpinner = (Spinner)findViewById(R.id.mediaPlayerSpinner);
        responseTimeSeekBar = (SeekBar)findViewById(R.id.responseTimeOffset);
        responseTimeBox = (TextView)findViewById(R.id.responseTimeText);
        fullVersionOptionsText = (TextView)findViewById(R.id.fullVersionOptionsTextBox);
        buyNowButton = (Button)findViewById(R.id.buyNowButton);
        
        
        createMediaPlayerSpinner();
        createAutoShutoffSpinner();
        createToggleOptionSpinner();
        createPowerActionSpinner();
        createVolUpActionSpinner();
        createVolDownActionSpinner();
	}
	
	/**
	 * Lists two fixed choices first, then one row per installed app that receives media-button
	 * broadcasts, and selects the saved choice.
	 */
	private void createMediaPlayerSpinner()
    {
        IconifiedTextListAdapter iconListAdapter;
        
        PackageManager pm = this.getPackageManager();
        List<ResolveInfo> validMusicPlayers = new ArrayList<ResolveInfo>();
        String currentPlayerPackage = settings.getSpecificPlayerPackage();
        int currentlySelected = 0;
        
        // The intent carries a next-track key event but is used here only to query matching
        // receivers; nothing is broadcast.
        long eventTime = SystemClock.uptimeMillis() - 1;
        KeyEvent downKey = new KeyEvent(eventTime, eventTime, 
                KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
        Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downKey);
        
        List<ResolveInfo> allMusicPlayers = pm.queryBroadcastReceivers(downIntent, 0);
        
        iconListAdapter = new IconifiedTextListAdapter(this);
    	
        //default item
        iconListAdapter.addItem(new IconifiedText(getString(R.string.useMostRecentOption), getResources().getDrawable(R.drawable.icon)));
        //legacy item
        iconListAdapter.addItem(new IconifiedText(getString(R.string.useLegacySimulateHeadsetOption), getResources().getDrawable(R.drawable.icon)));
        
        for(ResolveInfo player : allMusicPlayers)
        {        	
        	// Settings entries are left out, so only media apps fill the player rows.
        	if(!player.activityInfo.packageName.equals("com.android.settings")) //skip the system settings receiver
        	{
        		IconifiedText iconListItem;
				// An app whose label or icon can't be loaded is left out of both the spinner and
				// validMusicPlayers, so their positions stay aligned.
				try
				{
					iconListItem = new IconifiedText(pm.getApplicationLabel(player.activityInfo.applicationInfo), pm.getApplicationIcon(player.activityInfo.packageName));
					iconListAdapter.addItem(iconListItem);
					// Kept only with its row, so each spinner position names its own player.
					validMusicPlayers.add(player);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					
				}
        	}
        }
        
        // A spinner position is the list index plus 2 for the two fixed rows; for example, the
        // player at index 2 sits at position 4. If a package matches more than once, the last
        // match wins.
        for(int i = 0; i < validMusicPlayers.size(); i++)
        {
        	if(currentPlayerPackage.equals(validMusicPlayers.get(i).activityInfo.packageName))
        	{
        		currentlySelected = i+2;
        	}
        }
        
        if(currentPlayerPackage.equals(TactilePlayerSettings.USE_LEGACY_SIMULATE_HEADSET_BUTTONS))
        {
        	currentlySelected = 1;
        }
        
        // If the saved package is no longer listed, the selection stays at 0 and the setting is
        // rewritten to the most-recent default, so the stored value matches the spinner.
        if(currentlySelected == 0)
        {
        	settings.setSpecificPlayerPackage(TactilePlayerSettings.USE_MOST_RECENT_MEDIA_PACKAGE);
        }
        
        mediaPlayerSpinner.setAdapter(iconListAdapter);
        mediaPlayerSpinner.setSelection(currentlySelected);
        // The listener gets this same list so it can map a position back to a package with pos-2.
        mediaPlayerSpinner.setOnItemSelectedListener(new MediaPlayerSelectedListener(this, validMusicPlayers));
    }
    
	private void createAutoShutoffSpinner()
	{
		ArrayAdapter<CharSequence> asAdapter = ArrayAdapter.createFromResource(
				this, R.array.autoShufoffTime, android.R.layout.simple_spinner_item);		
		asAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		aSOpSpinner.setAdapter(asAdapter);
		// The stored value is used directly as a spinner position, so it must be an index into the
		// autoShufoffTime array.
		aSOpSpinner.setSelection(settings.getAutoShutoffTime());
		aSOpSpinner.setOnItemSelectedListener(new AutoShutoffSelectedListener());
	}

    private void createToggleOptionSpinner()
    {
        ArrayAdapter<CharSequence> toggleOptionAdapter = ArrayAdapter.createFromResource(
    			this, R.array.tOptionArray, android.R.layout.simple_spinner_item);		
    	toggleOptionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	tOpSpinner.setAdapter(toggleOptionAdapter);
    	// The stored toggle option is likewise an index into tOptionArray.
    	tOpSpinner.setSelection(settings.getToggleOption());
    	tOpSpinner.setOnItemSelectedListener(new ToggleOptionSelectedListener());
}
    
    /**
     * The power and both volume spinners share buttonTriggerActions, so each stored action is an
     * index into that array.
     */
    private void createPowerActionSpinner()
    {
        ArrayAdapter<CharSequence> powerActionAdapter = ArrayAdapter.createFromResource(
    			this, R.array.buttonTriggerActions, android.R.layout.simple_spinner_item);		
    	powerActionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	powerActionSpinner.setAdapter(powerActionAdapter);
    	powerActionSpinner.setSelection(settings.getPowerButtonAction());
    	powerActionSpinner.setOnItemSelectedListener(new PowerButtonActionSelectedListener());
}
    
    private void createVolUpActionSpinner()
    {
        ArrayAdapter<CharSequence> volUpActionAdapter = ArrayAdapter.createFromResource(
    			this, R.array.buttonTriggerActions, android.R.layout.simple_spinner_item);		
    	volUpActionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	volUpActionSpinner.setAdapter(volUpActionAdapter);
    	volUpActionSpinner.setSelection(settings.getVolumeUpAction());
    	volUpActionSpinner.setOnItemSelectedListener(new VolumeUpButtonActionSelectedListener());
}
    
    private void createVolDownActionSpinner()
    {
        ArrayAdapter<CharSequence> volDownActionAdapter = ArrayAdapter.createFromResource(
    			this, R.array.buttonTriggerActions, android.R.layout.simple_spinner_item);		
    	volDownActionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	volDownActionSpinner.setAdapter(volDownActionAdapter);
    	volDownActionSpinner.setSelection(settings.getVolumeDownAction());
    	volDownActionSpinner.setOnItemSelectedListener(new VolumeDownButtonActionSelectedListener());	
    }
    
    private void createSeeMoreAlert()
    {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(R.string.seeMoreAlertMessage)
        		.setCancelable(true)
        		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
        		{
		           public void onClick(DialogInterface dialog, int id) 
		           {
		        	   // Opens a store search page through whichever app handles the view intent.
		        	   Intent intent = new Intent(Intent.ACTION_VIEW);
		        	   intent.setData(Uri.parse("http://play.google.com/store/search?q=pub:Sample Studio"));
		        	   startActivity(intent);
		           }
        		})
        		.setNegativeButton(R.string.notnow, new DialogInterface.OnClickListener() 
        		{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
		        });
        seeMoreAlert =  alertBuilder.create();
    }
    
    /**
     * Offers three choices: share now, ask later, or never. Choosing never saves an opt-out, which
     * showShareAlert checks.
     */
    private void createShareAlert()
    {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(R.string.shareAlertMessage)
        		.setCancelable(true)
        		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
        		{
		           public void onClick(DialogInterface dialog, int which) 
		           {
		        	   shareThis();
		           }
        		})
        		.setNeutralButton(R.string.notnow, new DialogInterface.OnClickListener() 
        		{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
		        })
		         .setNegativeButton(R.string.never, new DialogInterface.OnClickListener() 
		         {
		         	public void onClick(DialogInterface dialog, int which) 
		         	{
		         		settings.setDontShowShareAgain(true);
		         	}
		         });
        shareAlert = alertBuilder.create();
    }
    
    /**
     * Shown whenever a locked option is touched; its positive button starts the purchase flow.
     */
    private void createBuyNowAlert()
    {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(R.string.onlyInFullVersion);
        alertBuilder.setCancelable(true);
        alertBuilder.setPositiveButton(R.string.buyNow, new DialogInterface.OnClickListener() 
		{
	           public void onClick(DialogInterface dialog, int which) 
	           {
	        	   purchaseFullVersion();
	           }
		});
        alertBuilder.setNegativeButton(R.string.notnow, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
        });
        buyFullVersionAlert = alertBuilder.create();
    }
	
	/**
	 * loading lets the first selection event, which the spinner fires for the restored position,
	 * be saved without the unlock check. When locked, later picks revert to position 1 and are not
	 * saved.
	 */
	private class AutoShutoffSelectedListener implements AdapterView.OnItemSelectedListener
	{
		private boolean loading = true;
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
			if(isFullVersionUnlocked() || loading)
			{
				settings.setAutoShutoffTime(pos);
				loading = false;
			}
			else
			{
				// Reselecting fires this listener again with pos 1, and this guard keeps that
				// second call from reselecting once more.
				if(pos != 1) aSOpSpinner.setSelection(1);
				buyFullVersionAlert.show();
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
			
		}
	}
	
	/**
	 * Maps a spinner position to a stored player choice: 0 is most-recent, 1 is legacy headset
	 * simulation, and 2 and up index into players.
	 */
	private class MediaPlayerSelectedListener implements AdapterView.OnItemSelectedListener
	{
		private List<ResolveInfo> players;
		private TactilePlayerSettings settings;
		
		public MediaPlayerSelectedListener(Context context, List<ResolveInfo> players)
		{
			this.players = players;
			// Keeps its own settings instance rather than the activity's field.
			this.settings = new TactilePlayerSettings(context);
		}
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
			if(pos == 0)
			{
				settings.setSpecificPlayerPackage(TactilePlayerSettings.USE_MOST_RECENT_MEDIA_PACKAGE);
			}
			else if(pos == 1)
			{
				settings.setSpecificPlayerPackage(TactilePlayerSettings.USE_LEGACY_SIMULATE_HEADSET_BUTTONS);
			}
			else
			{
				// For example, pos 2 stores the package of players[0].
				settings.setSpecificPlayerPackage(players.get(pos-2).activityInfo.packageName);
			}
			
			TactilePlayerSettings.log("Package: " + settings.getSpecificPlayerPackage());
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
			
		}
	}
	
	/**
	 * Not locked, so every selection is saved, including the first one fired during setup.
	 */
	private class ToggleOptionSelectedListener implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
			settings.setToggleOption(pos);
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
			
		}
	}
	
	private class PowerButtonActionSelectedListener implements AdapterView.OnItemSelectedListener
	{
		/**
		 * Uses the same first-event rule as auto-shutoff; when locked, it reverts to position 0.
		 */
		private boolean loading = true;
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
			if(isFullVersionUnlocked() || loading)
			{
				settings.setPowerButtonAction(pos);
				loading = false;
			}
			else
			{
				if(pos != 0) powerActionSpinner.setSelection(0);
				buyFullVersionAlert.show();
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
			
		}
	}
	
	private class VolumeUpButtonActionSelectedListener implements AdapterView.OnItemSelectedListener
	{
		private boolean loading = true;
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
			if(isFullVersionUnlocked() || loading)
			{
				settings.setVolumeUpAction(pos);
				loading = false;
			}
			else
			{
				// When locked, reverts to position 1; the guard stops a repeat reselection when
				// the listener fires again.
				if(pos != 1) volUpActionSpinner.setSelection(1);
				buyFullVersionAlert.show();
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
			
		}
	}
	
	private class VolumeDownButtonActionSelectedListener implements AdapterView.OnItemSelectedListener
	{
		private boolean loading = true;
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
			if(isFullVersionUnlocked() || loading)
			{
				settings.setVolumeDownAction(pos);
				loading = false;
			}
			else
			{
				// When locked, reverts to position 2, following the same pattern as the other
				// action spinners.
				if(pos != 2) volDownActionSpinner.setSelection(2);
				buyFullVersionAlert.show();
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
			
		}
	}
	
	
	/**
	 * Increments the persistent use counter before testing it, so every eighth call prompts unless
	 * the user opted out. For example, a stored 7 becomes 8, and 8 % 8 == 0 returns true. The log
	 * shows the value before the increment.
	 */
	private boolean showShareAlert()
	{
		int currentShareCounter = settings.getUsedCounter();
		settings.setUsedCounter(currentShareCounter + 1);
		TactilePlayerSettings.log(currentShareCounter);
		if((settings.getUsedCounter() % 8) == 0 && !settings.getDontShowShareAgain())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	private void shareThis()
	{
		// Opens a chooser so the user picks the app to share with; subject and body come from
		// string resources.
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shareSubject));
		shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareBodyMessage));
		startActivity(Intent.createChooser(shareIntent, getString(R.string.sharePromt)));
	}
	
	/**
	 * Looks through up to 100 running services for a class name equal to
	 * TACTILE_PLAYER_SERVICE_NAME.
	 */
	private boolean isServiceRunning()
	{
		ActivityManager manager = (ActivityManager)getSystemService(Activity.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(100)) 
	    {
	        if (service.service.getClassName().equals(TACTILE_PLAYER_SERVICE_NAME)) 
	        {
	        	return true;
	        }
	    }
	    return false;
	}
	
	private void startTPService()
	{
		Intent serviceIntent = new Intent(this, TactilePlayerService.class);
		this.startService(serviceIntent);
	}
	
	private void stopTPService()
	{
		Intent serviceIntent = new Intent(this, TactilePlayerService.class);
		this.stopService(serviceIntent);
	}
	
	/**
	 * A public wrapper that returns the string resource for the given id.
	 */
	public String idToString(int id)
	{
		return this.getString(id);
	}
	
	/**
	 * Reads the unlock-request extra from the intent that launched this activity; if there are no
	 * extras or the key is missing, it returns false.
	 */
	private boolean buyRequestRecieved()
	{
		Bundle b = this.getIntent().getExtras();
		if(b != null && b.containsKey("com.fenredex.android.tactileplayerfree.REQUEST_TO_UNLOCK"))
		{
			return b.getBoolean("com.fenredex.android.tactileplayerfree.REQUEST_TO_UNLOCK");
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * If the local flag is already set, it just reapplies the unlocked state. If billing is not
	 * connected, it shows the cancel toast. Otherwise it asks the store for a purchase intent.
	 */
	private void purchaseFullVersion()
	{
		if(settings.getLocalIsFullVersionUnlocked())
			justPurchasedFullVersion();
		else
		{
			Toast purchaseCanceled = Toast.makeText(this, "Purchase canceled", Toast.LENGTH_SHORT);
			if(billingService == null)
				purchaseCanceled.show();
			else
			{
				try
				{
						// Uses billing API version 3 with item type "inapp" and no developer
						// payload.
						Bundle buyIntentBundle = billingService.getBuyIntent(3, this.getPackageName(), "fullversionunlock", "inapp", null);
						int response = buyIntentBundle.getInt("RESPONSE_CODE");
						// Any non-zero response code ends the method without a message.
						if(response == 0)//RESULT_OK
						{
							PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
							// Request code 1001 is the value onActivityResult checks; passing zero
							// for all flag masks leaves the intent flags unchanged.
							this.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
						}
				}
				catch (Exception e)
				{
					// Reached on a remote error, a missing BUY_INTENT or a failed launch.
					purchaseCanceled.show();
				} 
			}
	     }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Toast purchaseCanceled = Toast.makeText(this, "Purchase canceled", Toast.LENGTH_SHORT);
		// The purchase counts only if the result is OK and the store's owned-items list contains
		// the SKU, so a cancelled or failed flow does not unlock anything.
		if(requestCode == 1001 && resultCode == RESULT_OK && billingServiceOwnsFullVersion())
			justPurchasedFullVersion();
		else
			purchaseCanceled.show();
	}
	
	/**
	 * Returns false when billing is disconnected, the response code is non-zero, the list is
	 * missing or a remote error occurs.
	 */
	private boolean billingServiceOwnsFullVersion()
	{
		if(billingService == null)
			return false;
		try
		{
			Bundle ownedItems = billingService.getPurchases(3, this.getPackageName(), "inapp", null);
			if(ownedItems != null && ownedItems.getInt("RESPONSE_CODE") == 0)
			{
				ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				return ownedSkus != null && ownedSkus.contains(FULL_VERSION_SKU);
			}
		}
		catch (RemoteException e)
		{
			
		}
		return false;
	}
	
	/**
	 * Saves the unlock flag first, then updates the button and label here, and broadcasts the
	 * unlock to any component listening for that action.
	 */
	private void justPurchasedFullVersion()
	{
		settings.setLocalIsFullVersionUnlocked(true);
		
		buyNowButton.setVisibility(View.GONE);
		fullVersionOptionsText.setTextColor(Color.GREEN);
		
		Intent i = new Intent("com.fenredex.android.tactileplayerfree.FULL_VERSION_UNLOCKED");
		sendBroadcast(i);
		
		Toast purchaseComplete = Toast.makeText(this, "Full version options and widget unlocked!", Toast.LENGTH_SHORT);
		purchaseComplete.show();
	}
	
	private boolean isFullVersionUnlocked()
	{
		return settings.getLocalIsFullVersionUnlocked();
	}
	
	/**
	 * Only ever sets the flag, on a match; it never clears it. It is called only from
	 * onServiceConnected, just after billingService is assigned.
	 */
	private void restoreIsFullVersionUnlocked()
	{
		try
		{
			Bundle ownedItems = billingService.getPurchases(3, this.getPackageName(), "inapp", null);
			int response = ownedItems.getInt("RESPONSE_CODE");
			if(response == 0)
			{
				ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				// Each matching SKU saves the flag and sends the unlock broadcast.
				for(String sku : ownedSkus)
				{
					if(sku.equals(FULL_VERSION_SKU))
					{
						settings.setLocalIsFullVersionUnlocked(true);
						Intent i = new Intent("com.fenredex.android.tactileplayerfree.FULL_VERSION_UNLOCKED");
						sendBroadcast(i);
					}
				}
			}
		}
		catch (RemoteException e)
		{
			
		}
	}
}
