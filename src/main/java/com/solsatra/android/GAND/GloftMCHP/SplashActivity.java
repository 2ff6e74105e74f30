package com.solsatra.android.GAND.GloftMCHP;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{ 
		    Thread.currentThread();
			// Keeps this screen up for 5000 ms, then opens GameInstaller and finishes so Back
			// cannot return here.
			Thread.sleep(5000);
		  } catch(Exception ex) {}
		Intent i = new Intent(SplashActivity.this, GameInstaller.class);
		startActivity(i);
		finish();
	}
	
}
