/*
 * Shows a support screen that offers buying the full version, tweeting, liking a page, sharing, or
 * skipping, and hands off to TactilePlayerActivity. onCreate first checks TactilePlayerSettings:
 * if the full version is unlocked or this is the first use, it clears the first-use flag and
 * starts the player at once. Every button and image goes through onClick, which opens a web link,
 * shows a share chooser, or starts the player. The player gets REQUEST_TO_UNLOCK set to true for
 * the two buy options and false for "not now".
 */
package com.fenredex.android.tactileplayerfree;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class SupportSplash extends Activity implements View.OnClickListener {
	/**
	 * Boolean extra on intents to TactilePlayerActivity; it is true only when the user picked a
	 * buy option.
	 */
	public static final String REQUEST_TO_UNLOCK = "com.fenredex.android.tactileplayerfree.REQUEST_TO_UNLOCK";
	private ImageView fullversionView;
	private ImageView tweetTpView;
	private ImageView liketpView;
	
	private Button okIllBuyBtn;
	private Button shareTpBtn;
	
	private Button notNowBtn;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support_splash);
        
        fullversionView = (ImageView) findViewById(R.id.fullversionImg);
        tweetTpView = (ImageView) findViewById(R.id.tweetTp);
        liketpView = (ImageView) findViewById(R.id.liketpImg);
        
        okIllBuyBtn = (Button) findViewById(R.id.okIllBuyBtn);
        shareTpBtn = (Button) findViewById(R.id.shareBtn);
        
        notNowBtn = (Button) findViewById(R.id.notnow);
        
        
        TactilePlayerSettings settings = new  TactilePlayerSettings(this);
        // For a locked copy only the first launch jumps straight to the player, because
        // setFirstTimeUsed(false) makes later launches show this screen; the listeners below are
        // set in both cases.
        if (settings.getLocalIsFullVersionUnlocked() || settings.getFirstTimeUsed()) {
        	 settings.setFirstTimeUsed(false);
        	 Intent i = new Intent();
	         i.setClass(this, TactilePlayerActivity.class);
	         i.putExtra(REQUEST_TO_UNLOCK, false);
	    	 startActivity(i);
        }
        
        
        fullversionView.setOnClickListener(this);
        tweetTpView.setOnClickListener(this);
        liketpView.setOnClickListener(this);
        
        okIllBuyBtn.setOnClickListener(this);
        shareTpBtn.setOnClickListener(this);
        
        
        notNowBtn.setOnClickListener(this);
        
    }
    
    
    @Override
    public void onClick(View v) {
    	// One ACTION_VIEW intent is built up front, but only the tweet and like cases fill in its
    	// data and start it; the share and navigation cases build their own.
    	Intent aintent = new Intent(Intent.ACTION_VIEW);
    	
        switch (v.getId()) {
	        case R.id.fullversionImg:
	        	unlockFullVersionRequest();
	    		break;
    		case R.id.okIllBuyBtn:
    			unlockFullVersionRequest();
    			break;
    		case R.id.tweetTp:
    			aintent.setData(Uri.parse("https://twitter.com/intent/tweet?url=http://link.example/app&text=Check%20out%20Tactile%20Player%20for%20Android!%20It%20lets%20you%20control%20your%20music%20player%20with%20the%20phone%20volume%20and%20power%20buttons."));

    			startActivity(aintent);
    			break;
    		case R.id.liketpImg:
    			aintent.setData(Uri.parse("https://page.example/app"));
    			startActivity(aintent);
    			break;
    		case R.id.shareBtn:
    			// A chooser lets the user pick any app that accepts plain-text ACTION_SEND.
    			Intent shareIntent = new Intent(Intent.ACTION_SEND);
    			shareIntent.setType("text/plain");
    			shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out Tactile Player for Android");
    			shareIntent.putExtra(Intent.EXTRA_TEXT, "Tactile Player lets you control your music player using your phone's buttons! Check it out here - http://link.example/app");
    			startActivity(Intent.createChooser(shareIntent, "Share"));
    			break;
    		case R.id.notnow:
    			Intent i = new Intent();
	    		i.setClass(this, TactilePlayerActivity.class);
	    		i.putExtra(REQUEST_TO_UNLOCK, false);
		    	startActivity(i);
		    	break;
        }
    }
    
    
    /**
     * Both the full-version image and the buy button call this, so both send the same true flag.
     */
    private void unlockFullVersionRequest() {
    	Intent i = new Intent();
        i.setClass(this, TactilePlayerActivity.class);
        i.putExtra(REQUEST_TO_UNLOCK, true);
    	startActivity(i);
    }
    
}
