/*
 * Shows the about screen. It reads the installed package's version name, asks GCM to register, and
 * checks whether a registration id is already stored, then writes both results into one text view.
 * When the base class initialises styles, it also styles the rate button.
 */
package com.jalledex.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

public class AboutActivity extends BaseActivity {
	private static final boolean DEBUG = false;
	private final String TAG = BaseActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.about);		
		
		String versionName = "";
		boolean registered = false;
		// Any exception is swallowed, so the text view is still filled, falling back to an empty
		// version name and false.
		try {
			// Retrieve version number, ensure push is registered
    		PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),0);
			versionName = packageInfo.versionName;
			
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
			// GCMRegistrar returns an empty string when no id is stored yet. The register call
			// above completes asynchronously, so a first visit can still show false.
			if(!regId.equals("")) {
				registered = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
		} catch(Exception e) {
		}
		
		TextView tv = (TextView)findViewById(R.id.versionName);
		tv.setText("Version: " + versionName + "\n" + "Registered for push with GCM : " + registered);
	}
	
	@Override
	public void initStyle() {
		super.initStyle(); 		
		Button btnRate = (Button)findViewById(R.id.btnRate);
		SkApplication.styleButton(btnRate);
	}

}
