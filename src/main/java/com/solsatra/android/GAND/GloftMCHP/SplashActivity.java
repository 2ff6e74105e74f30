package com.solsatra.android.GAND.GloftMCHP;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this screen up for 5000 ms without holding the main thread, then opens
		// GameInstaller and finishes so Back cannot return here.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Intent i = new Intent(SplashActivity.this, GameInstaller.class);
				startActivity(i);
				finish();
			}
		}, 5000);
	}
	
}
