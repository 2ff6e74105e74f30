/*
 * Builds and drives the list of ad networks for one activity screen. The constructor reads a
 * string array of network class names from resources, parses the ad config and picks the screen
 * entry for the activity. It then creates one network object for each listed class whose CODE that
 * screen contains. Each lifecycle method forwards to every network in list order, while
 * back-button blocking and key handling combine the networks' answers.
 * ViewUtil.RESOURCE_PACKAGE_NAME must be set before construction, because the resource lookup uses
 * it.
 */
package com.garvelia.ads;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.garvelia.ads.data.vo.AdConfigVO;
import com.garvelia.ads.data.vo.AppScreenVO;
import com.garvelia.ads.parser.AdConfigParser;

import java.util.ArrayList;
import java.util.List;

public class AdNetworkManagerBase {
    public static final String IDX = "moolplwx_";

    /**
     * Static, so each new manager overwrites it with the array from its own activity's resources.
     */
    private static String AVAILABLE_AD_NETWORKS[];

    protected Activity activity;

    protected ViewGroup bannerContainer;

    protected AdConfigVO adConfig;

    protected AppScreenVO screenVO;

    protected List<AbstractAdNetwork> networksList = new ArrayList<AbstractAdNetwork>();

    protected String screenName;

    public AdNetworkManagerBase(Activity activity, String screenName, ViewGroup bannerContainer) {
        this.activity = activity;
        this.screenName = screenName;
        this.bannerContainer = bannerContainer;

        Resources res = activity.getResources();

        // Resolved by name in ViewUtil.RESOURCE_PACKAGE_NAME; if no such array exists,
        // getIdentifier gives 0 and getStringArray throws out of the constructor.
        AVAILABLE_AD_NETWORKS = res.getStringArray(
                res.getIdentifier(IDX + "av_ad_networks",
						"array",
                        ViewUtil.RESOURCE_PACKAGE_NAME));

        initAdNetworks();
    }

    /**
     * Returns null on any failure, with the exception swallowed: a missing class, a missing or
     * non-string CODE field, a network the screen does not list, or no matching constructor. It
     * also returns null when screenVO is null, since the hasAdNetwork call then throws inside the
     * try.
     */
    private AbstractAdNetwork createAdNetwork(String clazzName) {
        AbstractAdNetwork network = null;
        try {
            Class<?> clazz = Class.forName(clazzName);
            String networkCode = (String) clazz.getDeclaredField("CODE").get(null);
            // check if it is configured in the config
            if (!this.screenVO.hasAdNetwork(networkCode)) {
                return null;
            }
            network = (AbstractAdNetwork) clazz.getConstructor(
                    AppScreenVO.class,
                    Activity.class, ViewGroup.class).newInstance(this.screenVO, activity, bannerContainer);
        } catch (Exception e) {
        }
        return network;
    }

    /**
     * Stops at the first network that asks to block; networks later in the list are not asked.
     */
    public boolean blockBackButton() {
        int len = networksList.size();
        for (int i = 0; i < len; i++) {
            AbstractAdNetwork network = networksList.get(i);
            if (network.blockBackButton()) {
                return true;
            }
        }
        return false;
    }

    public AppScreenVO getScreenVO() {
        return this.screenVO;
    }

    /**
     * screenVO must be loaded before the loop because createAdNetwork checks each network against
     * it; a null screen makes every creation fail and leaves the list empty.
     */
    protected void initAdNetworks() {
        int len = AVAILABLE_AD_NETWORKS.length;

        AdConfigParser configParser = new AdConfigParser();
        configParser.parse(activity);
        this.adConfig = configParser.getAdConfig();
        this.screenVO = this.adConfig.getScreen(activity);

        for (int i = 0; i < len; i++) {
            // Array entries are simple class names inside com.garvelia.adnetwork, for example
            // "SAAdNetwork" becomes com.garvelia.adnetwork.SAAdNetwork.
            AbstractAdNetwork network = this.createAdNetwork("com.garvelia.adnetwork." + AVAILABLE_AD_NETWORKS[i]);
            // The order of the resource array becomes the order in which networks receive every
            // forwarded call.
            if (network != null) {
                this.networksList.add(network);
            }
        }
    }

    public void onActivityConfigurationChanged(Configuration newConfig) {
        int len = networksList.size();
        for (int i = 0; i < len; i++) {
            AbstractAdNetwork network = networksList.get(i);
            network.onActivityConfigurationChanged(newConfig);
        }
    }


    public void onActivityCreate() {
        int len = networksList.size();
        for (int i = 0; i < len; i++) {
            AbstractAdNetwork network = networksList.get(i);
            network.onActivityCreate();
        }
    }

    public void onActivityDestroy() {
        int len = networksList.size();
        for (int i = 0; i < len; i++) {
            AbstractAdNetwork network = networksList.get(i);
            network.onActivityDestroy();
        }
    }

    /**
     * Unlike blockBackButton, every network sees the key; the result is true if at least one
     * network returned true.
     */
    public boolean onActivityKeyDown(int keyCode, KeyEvent event) {
        boolean toReturn = false;
        int len = networksList.size();
        for (int i = 0; i < len; i++) {
            AbstractAdNetwork network = networksList.get(i);
            boolean tmp = network.onActivityKeyDown(keyCode, event);
            if (tmp) {
                toReturn = true;
            }
        }

        return toReturn;
    }

    public void onActivityPause() {
        int len = networksList.size();
        for (int i = 0; i < len; i++) {
            AbstractAdNetwork network = networksList.get(i);
            network.onActivityPause();
        }
    }

    public void onActivityResume() {
        int len = networksList.size();
        for (int i = 0; i < len; i++) {
            AbstractAdNetwork network = networksList.get(i);
            network.onActivityResume();
        }
    }

    public void onActivityStart() {
        int len = networksList.size();
        for (int i = 0; i < len; i++) {
            AbstractAdNetwork network = networksList.get(i);
            network.onActivityStart();
        }
    }

    public void onActivityUserLeaveHint() {
        int len = networksList.size();
        for (int i = 0; i < len; i++) {
            AbstractAdNetwork network = networksList.get(i);
            network.onActivityUserLeaveHint();
        }
    }

    /**
     * Forwards the press without deciding anything; callers ask blockBackButton separately
     * afterwards.
     */
    public void onActivityonBackPressed() {
        int len = networksList.size();
        for (int i = 0; i < len; i++) {
            AbstractAdNetwork network = networksList.get(i);
            network.onActivityonBackPressed();
        }
    }
}
