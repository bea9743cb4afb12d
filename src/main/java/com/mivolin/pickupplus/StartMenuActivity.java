package com.mivolin.pickupplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.mivolin.pickupplus.utils.AdMemory;
import com.mivolin.pickupplus.utils.PrivateLocalStorage;
import com.mivolin.pickupplus.utils.Theme;
import com.cengalabs.flatui.FlatUI;

/**
 * Entry menu: waits for an interstitial ad before moving on to authentication, or goes straight to
 * the forum.
 */
public class StartMenuActivity extends Activity {

    // User interface fields
    private SweetAlertDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startmenu);

        // Set default values in flatUI library
        FlatUI.initDefaultValues(this);

        // Make the status bar red
        Theme.setStatusBarColor(this, getResources().getColor(R.color.color_dark_red));

        // Set awesome typeface to app title
        TextView txtAppName = (TextView) findViewById(R.id.txtAppName);
        // The asset name must match the file exactly, including the space. createFromAsset fails
        // if the file is absent.
        Typeface font = Typeface.createFromAsset(getAssets(), "Flaemische Kanzleischrift.ttf");
        txtAppName.setTypeface(font);

        // Initialize progress dialog
        progress = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);

        // Load interstitial ad
        AdMemory.getInstance(this).loadInterstitial(progress);
        // The progress dialog is handed over before the request, so the ad code can dismiss it.
        // That dismissal is what drives the waiting branch of proceedToApp.
        AdMemory.getInstance(this).requestNewInterstitial();
    }

    public void proceedToApp(View v){
        // Check interstitial ad
        if(AdMemory.getInstance(this).hasAdReceived()){
            // Go to authentication activity
            Intent intentMain = new Intent(this, AuthenticationActivity.class);
            startActivity(intentMain);

            // Finish self since this was only the start menu
            finish();
        } else {
            // Show a loading dialog and proceed once it is dismissed
            progress.setTitleText("Loading...");
            // Not cancelable, so the back key cannot trigger the dismiss listener. Only a
            // programmatic dismiss moves on.
            progress.setCancelable(false);
            // Both branches end the same way: start authentication and finish this menu.
            progress.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    final Intent intentMain = new Intent(StartMenuActivity.this, AuthenticationActivity.class);
                    startActivity(intentMain);

                    StartMenuActivity.this.finish();
                }
            });
            progress.show();
        }
    }

    /**
     * The flag is set before MainActivity starts so that it can read the forum request.
     */
    public void openForum(View v){
        // Set boolean in private storage to open forum instead
        PrivateLocalStorage.getInstance(this).setForumRequested(true);

        // Send user to MAIN ACTIVITY
        Intent intentMain = new Intent(this, MainActivity.class);
        startActivity(intentMain);

        // Finish self
        finish();
    }

    public void exitApp(View v){
        finish();
    }
}
