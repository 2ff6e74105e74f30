/*
 * Connects the StartApp SDK to the shared ad-network lifecycle. On create, it initializes the SDK
 * with an app id taken from the configured options. It builds one StartAppAd when an exit or intro
 * option exists, and adds a banner view when a banner option exists. Later pause, resume and
 * back-press calls are passed to that StartAppAd, and the first resume loads and shows an intro
 * ad.
 */
package com.garvelia.adnetwork;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.banner.Banner;
import com.garvelia.ads.AbstractAdNetwork;
import com.garvelia.ads.data.vo.AppScreenVO;

public class SAAdNetwork extends AbstractAdNetwork {
    /**
     * Read by reflection in AdNetworkManagerBase and checked against the screen config; the
     * wrapper activities compare banner network codes with this same value.
     */
    public static final String CODE = "stap";

    private StartAppAd startAppAd;

    public SAAdNetwork(AppScreenVO screenVO, Activity context, ViewGroup bannerContainer) {
        super(CODE, screenVO, context, bannerContainer);
    }

    @Override
    public void onActivityCreate() {
        super.onActivityCreate();

        String appId = firstNetworkOptionVO.getParamValue("stap_app_id");
        StartAppSDK.init(context, appId, true);

        // startAppAd exists only under this condition, so every later use of it repeats the same
        // check.
        if (exitOptionVO != null || introOptionVO != null) {
            this.startAppAd = new StartAppAd(context);
        }

        if (bannerOptionVO != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.FILL_PARENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            // Create the banner
            Banner banner = new Banner(context);
            // Add banner to container
            bannerContainer.addView(banner, 0, params);
        }
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        if (exitOptionVO != null || introOptionVO != null) {
            startAppAd.onPause();
        }
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        if (exitOptionVO != null || introOptionVO != null) {
            startAppAd.onResume();
        }
        // Cleared before loading so the intro ad is requested only on the first resume; after
        // that, the pause and resume guards depend on exitOptionVO alone.
        if (introOptionVO != null) {
            introOptionVO = null;

            startAppAd.loadAd(new AdEventListener() {
                @Override
                public void onReceiveAd(Ad ad) {
                    startAppAd.showAd();
                }

                @Override
                public void onFailedToReceiveAd(Ad ad) {

                }
            });
        }
    }

    @Override
    public void onActivityonBackPressed() {
        if (exitOptionVO != null) {
            startAppAd.onBackPressed();
        }
        super.onActivityonBackPressed();
    }
}
