/*
 * Builds the Dropbox settings screen in code (icon, link and unlink buttons, an only-Wi-Fi
 * checkbox, a Dropbox home link and an OK button) and tags each control with one of the fixed ids
 * below. Clicks go to SettingClickListener, and checkbox changes go to OnlyWifiListener, which
 * stores the choice through saveOnlyWifi. onCreate builds the auth session. onResume shows the
 * linked state and, after a successful authentication, completes it and stores the token pair
 * through DropboxCargadorService.saveCredentials. updateLinkedState is the one place that decides
 * which controls show for a linked or unlinked account.
 */
package com.evderex.genialwriting2.dropbox;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.TokenPair;
import com.evderex.genialwriting2.R;
import com.evderex.genialwriting2.UiHelper;

public final class DropboxSettingActivity extends Activity {
	private final static String TAG = DropboxSettingActivity.class.getSimpleName();

    /**
     * These ids are matched by SettingClickListener's switch and looked up by updateLinkedState,
     * so they must stay distinct, and a change must hold in both places.
     */
    static final int OK_BUTT_ID = 100;
    static final int LINK_BUTT_ID = 101;
    static final int UNLINK_BUTT_ID = 102;
    static final int ONLYWIFI_CHK_ID = 103;
    static final int DROPBOX_LINK_ID = 104;
    static final int DROPBOX_IMG_ID = 105;	
	
	/**
	 * Package-visible so SettingClickListener can start or end authentication; it is set at the
	 * end of onCreate and cleared in onDestroy, and every reader checks it for null.
	 */
	AndroidAuthSession authSession;

	/**
	 * A single listener serves every clickable view and tells them apart by view id.
	 */
	private View.OnClickListener clickListener = new SettingClickListener(this);

	/**
	 * Uses the same preference file and key as isOnlyWifi, so the two literals must change
	 * together; commit writes synchronously before returning.
	 */
	public static void saveOnlyWifi(Context context, boolean onlyWifi) {
        final String PREFS_NAME = "drbxset";
		SharedPreferences.Editor edit = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

		edit.putBoolean("OnlyWifi", onlyWifi);
		edit.commit();
	}

	
	/**
	 * With linked true, the unlink button and checkbox show, the link button is GONE and the
	 * linked icon is used; with false, the reverse. The null checks let it run on a layout where a
	 * control is missing.
	 */
	final void updateLinkedState(boolean linked) {
        final int viewLinked = linked ? View.VISIBLE : View.GONE;
        final int viewUnLinked = linked ? View.GONE : View.VISIBLE;

        ImageView imgView = (ImageView)findViewById(DROPBOX_IMG_ID);
        if (imgView != null) {
        	imgView.setImageResource(linked ? R.drawable.dropbox2 : R.drawable.dropbox2_un);
        }

        View view = findViewById(LINK_BUTT_ID);
        if (view != null) {
            view.setVisibility(viewUnLinked);
        }
        
        view = findViewById(UNLINK_BUTT_ID);
        if (view != null) {
            view.setVisibility(viewLinked);
        }

        view = findViewById(ONLYWIFI_CHK_ID);
        if (view != null) {
            view.setVisibility(viewLinked);
        }
    }	
	
	/**
	 * Defaults to true, so syncing is Wi-Fi only until the user unchecks the box.
	 */
	public static boolean isOnlyWifi(Context context) {
        final String PREFS_NAME = "drbxset";
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 	
		return prefs.getBoolean("OnlyWifi", true);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Must come before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        int textSize = UiHelper.textSize;
        int btnHeight = UiHelper.buttonHeight;
        
        TextView titleText = UiHelper.createLabel(this, R.string.drbx_title);
        
        LinearLayout linkRow = new LinearLayout(this);
        	linkRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView im = new ImageView(this);
        im.setId(DROPBOX_IMG_ID);
        // Starts with the unlinked icon; onResume switches it once the session state is known.
        im.setImageResource(R.drawable.dropbox2_un);   
        linkRow.addView(im, btnHeight, btnHeight);        
        
        // btn Link
		Button linkButt = new Button(this);
		linkButt.setTextSize(textSize);
		linkButt.setText(R.string.drbxset_linkaccount);
		linkButt.setId(LINK_BUTT_ID);
		linkButt.setOnClickListener(clickListener);
        linkRow.addView(linkButt, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);	        
        
        // btn UnLink
		Button unLinkButt = new Button(this);
		unLinkButt.setTextSize(textSize);
		unLinkButt.setText(R.string.drbxset_unlink);
		unLinkButt.setId(UNLINK_BUTT_ID);
		unLinkButt.setOnClickListener(clickListener);
        linkRow.addView(unLinkButt, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        CheckBox onlyWifiChk = new CheckBox(this);
        // The initial state is set before the listener is attached, so loading the screen does not
        // write the preference again.
        onlyWifiChk.setChecked(isOnlyWifi(this));
        onlyWifiChk.setId(ONLYWIFI_CHK_ID);
        onlyWifiChk.setTextSize(textSize);
        onlyWifiChk.setTextColor(Color.BLACK);
        onlyWifiChk.setText(R.string.drbxset_onlywifi);
        onlyWifiChk.setOnCheckedChangeListener(new OnlyWifiListener(this));
        
        // dropbox home link
        String dbhomelink = getString(R.string.gporder_dropbox);
		TextView extraInfo = new TextView(this);
		SpannableString content = new SpannableString(dbhomelink);
		// Underlines the whole string so it reads as a link; its click is handled under
		// DROPBOX_LINK_ID.
		content.setSpan(new UnderlineSpan(), 0, dbhomelink.length(), 0);
		extraInfo.setText(content);
		extraInfo.setId(DROPBOX_LINK_ID);
		extraInfo.setOnClickListener(clickListener);		
		extraInfo.setTextSize(textSize - 2);
		extraInfo.setGravity(Gravity.CENTER);
		extraInfo.setTextColor(Color.rgb(0, 84, 166));        

        // btt ok
        Button okButt = new Button(this);
        okButt.setId(OK_BUTT_ID);
        okButt.setOnClickListener(clickListener);
        okButt.setTextSize(textSize);
        okButt.setText(android.R.string.ok);
 
        int space = UiHelper.margin;

        // The wrap and full variants differ only in width and share the same margins, half the
        // margin above and below.
        LinearLayout.LayoutParams marginsWrap = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, btnHeight);
        marginsWrap.setMargins(space, space/2, space, space/2);
        
        LinearLayout.LayoutParams marginsFull = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, btnHeight);
        marginsFull.setMargins(space, space/2, space, space/2);
       
        // panel layout
        LinearLayout panelLayout = new LinearLayout(this);
        panelLayout.setBackgroundColor(0xffebebeb);
        panelLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        panelLayout.setOrientation(LinearLayout.VERTICAL);
        panelLayout.addView(titleText, marginsWrap);
        panelLayout.addView(linkRow, marginsWrap);
        panelLayout.addView(onlyWifiChk, marginsWrap);
        panelLayout.addView(extraInfo, marginsFull);
        
        // The OK button is twice as wide as it is tall.
        LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(btnHeight * 2, btnHeight);
        okParams.setMargins(0, space/2, 0, space);        
        // place btt
        panelLayout.addView(okButt, okParams);
        
        setContentView(panelLayout);

        // Built last; onResume runs after onCreate, so the session exists by the time it is read
        // there.
        authSession = DropboxCargadorService.buildSession(this);
    }	
	
    @Override
    protected void onDestroy() {
    	authSession = null;
    	clickListener = null;
    	super.onDestroy();
    }
     
    
    /*
	 * Dropbox account link
	 */
    @Override
    protected void onResume() {
        super.onResume();

        AndroidAuthSession session = authSession;
		if(session!= null){
	        // Sets the controls from the stored session state first, so the screen is right even
	        // when no authentication has just finished.
	        updateLinkedState(session.isLinked());

	        if (session.authenticationSuccessful()) {
	            try {
	                // Mandatory call to complete the auth
	                session.finishAuthentication();

	                // Store it locally in our app for later use
	                TokenPair tokens = session.getAccessTokenPair();
	                DropboxCargadorService.saveCredentials(getApplicationContext(), tokens.key, tokens.secret);

	                updateLinkedState(true);
	                // Result 1 tells the caller the account is now linked; unlinking sets 0.
	                setResult(1);
	            } catch (IllegalStateException e) {
	                // On failure, only a log entry is made, and the screen keeps the state set
	                // from isLinked above.
	                Log.i(TAG, "Error authenticating", e);
	            }
	        } 
		}
    }
    
}
