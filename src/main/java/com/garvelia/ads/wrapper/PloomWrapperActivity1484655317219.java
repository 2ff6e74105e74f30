/*
 * Hosts ads around the activity's own content, with all setup deferred to the first onResume. That
 * setup resolves the resource package from an asset, inflates a banner container and creates the
 * ad-network manager by reflection. It appends the banner to the content view when the screen has
 * a banner option, then sends the manager its create call. After setup, back, key, configuration,
 * pause, resume, start and destroy events go to the manager whenever it exists.
 */
package com.garvelia.ads.wrapper;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garvelia.ads.AdNetworkManagerBase;
import com.garvelia.ads.PloomLinearLayout;
import com.garvelia.ads.ViewUtil;
import com.garvelia.ads.data.vo.AdOptionVO;
import com.garvelia.ads.data.vo.AppScreenVO;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class PloomWrapperActivity1484655317219 extends Activity {
	protected boolean initialized = false;
	protected String resourcePackageName = null;
	private PloomLinearLayout bannerView;
	private View contentView;

	private ViewGroup androidContent;
    private ViewGroup rootGroup;
	private ViewGroup contentGroup;

	/**
	 * The height is not used; the first resize report simply reveals the banner that initAds hid.
	 */
	private void updateContentMargin(int topMargin) {
		bannerView.setVisibility(View.VISIBLE);
	}

	protected void initAds() {
		try {
			// The asset's bytes, decoded with the platform default charset, become the resource
			// package name; if the asset cannot be opened or read, the app's own package name is
			// used.
			InputStream inputStream = getAssets().open("moolpx_pkg.cfg");
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

			for (int i = inputStream.read(); i != -1; i = inputStream.read()) {
				byteArrayOutputStream.write(i);
			}
			
			inputStream.close();

			resourcePackageName = byteArrayOutputStream.toString();
		} catch (Exception e) {
			resourcePackageName = this.getPackageName();
		}

		// Set before the banner lookup and before the manager, whose constructor resolves its
		// network list in this package.
		ViewUtil.RESOURCE_PACKAGE_NAME = resourcePackageName;

		try {
			int resId = this.getApplication().getResources().getIdentifier("moolpx_view_banner", "layout",
					ViewUtil.RESOURCE_PACKAGE_NAME);

			bannerView = (PloomLinearLayout) getLayoutInflater().inflate(resId,
					null);

			bannerView.setVisibility(View.INVISIBLE);
			bannerView.setOnPloomViewChangedListener(new PloomLinearLayout.OnPloomViewChanged() {
				@Override
				public void onResized(int w, int h) {
					updateContentMargin(h);
				}
			});
		} catch (Exception pp) {
			pp.printStackTrace();
		}

		this.androidContent = (ViewGroup) this.findViewById(android.R.id.content);
        this.rootGroup = (ViewGroup) this.findViewById(android.R.id.content);
		try {
	        // If the manager could not be built, the field stays null, the next line throws, and
	        // the catch below skips banner placement and onActivityCreate.
	        initNetworks(bannerView);
	        
	        AppScreenVO screenVO = adNetworkManager.getScreenVO();
	        if (screenVO == null) {
	        	// Without a manager, every lifecycle method skips forwarding.
	        	adNetworkManager = null;	
	        	return;
	        }

	        AdOptionVO bannerOptionVO = screenVO.getFirstOption("banner");
	        if (bannerOptionVO != null && bannerView != null) {
				FrameLayout.LayoutParams bannerParams;

				// Networks coded "stap" or "admob" get a fixed height of 50 dp converted to
				// pixels; others wrap their content.
				if (bannerOptionVO.networkCode.equals("stap") || bannerOptionVO.networkCode.equals("admob")) {
					int px = (int) ViewUtil.convertDpToPixel(50, this);
					
					bannerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, px, Gravity.TOP);
				} else {
					bannerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
				}

                contentGroup = (ViewGroup) getWindow().getDecorView().getRootView();
                contentGroup = (ViewGroup) contentGroup.getChildAt(0);

                // Added as the last child of the content frame, so it is drawn over the app's
                // views at the top rather than pushing them down.
                rootGroup.addView(this.bannerView, rootGroup.getChildCount(), bannerParams);
			}
			
			adNetworkManager.onActivityCreate();
			
		} catch(Exception e) {
            e.printStackTrace();
        }
	}

	protected AdNetworkManagerBase adNetworkManager;
	
	protected void initNetworks(ViewGroup bannerContainer) {
		try {
			Class<?> adNetworkClazz = Class
					.forName("com.garvelia.ads.AdNetworkManager");

			adNetworkManager = (AdNetworkManagerBase) adNetworkClazz.getConstructor(Activity.class, String.class, ViewGroup.class)
					.newInstance(this, "mainActivity", bannerContainer);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		if (adNetworkManager != null) {
			adNetworkManager.onActivityonBackPressed();
			// Networks hear the press first; the default back action runs only when none of them
			// blocks it.
			if (!adNetworkManager.blockBackButton()) {
				super.onBackPressed();	
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (adNetworkManager != null) {
			adNetworkManager.onActivityConfigurationChanged(newConfig);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		if (adNetworkManager != null) {
			adNetworkManager.onActivityDestroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean toReturn = false;
		if (adNetworkManager != null) {
			toReturn = adNetworkManager.onActivityKeyDown(keyCode, event);	
		}
		return toReturn ? toReturn : super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		if (adNetworkManager != null) {
			adNetworkManager.onActivityPause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// onCreate adds nothing, so setup waits for the first resume; the first onStart therefore
		// runs before any manager exists and is not forwarded.
		if (!initialized) {
			initAds();
			initialized = true;
		}

		if (adNetworkManager != null) {
			adNetworkManager.onActivityResume();
		}
		super.onResume();
	}

	@Override
	protected void onStart() {
		if (adNetworkManager != null) {
			adNetworkManager.onActivityStart();
		}
		super.onStart();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
	}
}
