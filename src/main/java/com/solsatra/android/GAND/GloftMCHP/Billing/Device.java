/*
 * Gathers phone, SIM, network and browser details once at construction, through system services
 * reached via SUtils.getContext(). Both constructors fetch the ConnectivityManager and then run
 * InitDeviceValues, which reads the TelephonyManager, makes the operator names URL-friendly, draws
 * a random code for LicenseManagement, reads the WebView user agent and creates a Carrier. The
 * getters then return these cached values or fixed strings. The Wi-Fi helpers share one static
 * WifiManager that only IsWifiEnable assigns.
 */
package com.solsatra.android.GAND.GloftMCHP.Billing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import java.security.SecureRandom;
import java.util.Random;

public class Device {
    public static final boolean USE_CC_PROFILE = true;	
	
	/**
	 * Static and shared by all instances; DisableWifi, EnableWifi, IsWifiDisabling and
	 * IsWifiEnabling use it without fetching it, so IsWifiEnable must be called first.
	 */
	public static WifiManager m_wifiManager = null;
		
	private String IMEI = null;
	private String userAgent = null;
	private String networkOperator = null;
	private String networkOperatorName = null;
	private String simOperator = null;
	private String simOperatorName = null;
	private String lineNum = null;
	private String networkCountryIso = null;
	private String simCountryIso = null;
	private boolean isRoaming = false;
	
	/**
	 * Created by the first InitDeviceValues and reused by every later Device, only to read the
	 * user-agent string.
	 */
	private static WebView wb = null;
	
	WifiManager.WifiLock mWifiLock;
	
	private Carrier carrier = null;
	private final String profileType = "4";
	private final String demoCode = "H020";
	 private final String SMS_FORMAT_VERSION = "V008";
	private final String SMS_FORMAT_UNLOCK_WORD = "UNLOCK";
	
	public static final int SMS_UNLOCK_KEY = 53412;
	
	ConnectivityManager mConnectivityManager;
	
	private ServerInfo mServerInfo;
	
	public boolean IsWifiEnable() {
		m_wifiManager = (WifiManager)SUtils.getContext().getSystemService(Context.WIFI_SERVICE);
		return (m_wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)?true:false;
	}
	
	public void DisableWifi() {
		m_wifiManager.setWifiEnabled(false);
	}
	
	public void EnableWifi() {
		m_wifiManager.setWifiEnabled(true);
	}
	
	public boolean IsWifiDisabling() {
		return (m_wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLING)?true:false;
	}
	
	public boolean IsWifiEnabling() {
		return (m_wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING)?true:false;
	}
	
	public Device(){
		mConnectivityManager = (ConnectivityManager)SUtils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        
		InitDeviceValues();
	}
	
	/**
	 * Stores the ServerInfo before reading device values; the no-argument constructor leaves
	 * mServerInfo null until setServerInfo is called.
	 */
	public Device(ServerInfo mServerValues){		
		mConnectivityManager = (ConnectivityManager)SUtils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		mServerInfo = mServerValues;		
		InitDeviceValues();
	}
	
	public boolean IsConnectionReady(){
		boolean isReady = true;
		// Only the mobile data network is checked, so an active Wi-Fi link does not count; any
		// other state, such as CONNECTING, gives false.
		NetworkInfo.State stt = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
		if(stt == NetworkInfo.State.CONNECTED){
			isReady = true;
			SUtils.log("Phone Data Connection READY!!!");
		}else{
			isReady = false;
			SUtils.log("Phone Data Connection HANDSHAKING!!!");
		}
		
		return isReady;
	}	
	
	private void InitDeviceValues(){
		TelephonyManager mDeviceInfo = (TelephonyManager)SUtils.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		IMEI = mDeviceInfo.getDeviceId();
		networkOperator = mDeviceInfo.getNetworkOperator();
		networkOperatorName = mDeviceInfo.getNetworkOperatorName();
		// Only the two operator names are rewritten; the numeric operator codes and country ISO
		// values are stored as returned.
		networkOperatorName = ValidateStringforURL(networkOperatorName);
		simOperator = mDeviceInfo.getSimOperator();
		simOperatorName = mDeviceInfo.getSimOperatorName();		
		simOperatorName = ValidateStringforURL(simOperatorName);
		lineNum = mDeviceInfo.getLine1Number();
		// With no line number available, "00" is stored, so getLineNumber does not return null.
		if(lineNum == null)
			lineNum = "00";
		networkCountryIso = mDeviceInfo.getNetworkCountryIso();
		simCountryIso = mDeviceInfo.getSimCountryIso();
		isRoaming = mDeviceInfo.isNetworkRoaming();

		// Every construction draws a fresh code in 1111..9999 and hands it to LicenseManagement,
		// replacing any earlier one.
		LicenseManagement.setRandomCodeNumber(createUniqueCode());
				
		// Loading User-Agent
		if(wb == null)
			wb = new WebView(SUtils.getContext());
		userAgent = wb.getSettings().getUserAgentString();	
		
		// Creating Carrier
		carrier = new Carrier();
	}	
	
	private String ValidateStringforURL(String value){
		// Spaces become "%" and "&" becomes "&amp;"; for example "AT&T Mobile" turns into
		// "AT&amp;T%Mobile".
		if(value.contains(" "))//e.g. carrier with space
			value = value.replaceAll(" ", "%");
		if(value.contains("&"))
			value = value.replaceAll("&", "&amp;");
		return value;
	}
	
    public String getIMEI() {
		return IMEI;
	}	
	
	public String getUserAgent() {
		return userAgent;
	}	
	
	public String getNetworkOperator() {
		return networkOperator;
	}	
	
	public String getNetworkOperatorName() {
		return networkOperatorName;
	}	
	
	public String getSimOperator() {
		return simOperator;
	}	
	
	public String getSimOperatorName() {
		return simOperatorName;
	}	
	
	public String getLineNumber() {
		return lineNum;
	}	
	
	public String getNetworkCountryIso() {
		return networkCountryIso;
	}	
	
	public String getSimCountryIso() {
		return simCountryIso;
	}	
		
	public String getPhoneModel() {
		return android.os.Build.MODEL;
	}	
	
	public String getDevice() {
		return android.os.Build.DEVICE;
	}	
	
	public String getDemoCode() {
		return demoCode;
	}	
	
	public String getFormatUnlockWord() {
		return SMS_FORMAT_UNLOCK_WORD;
	}	
	
	public String getFormatVersion() {
		return SMS_FORMAT_VERSION;
	}	
	
	public boolean getIsRoaming() {
		return isRoaming;
	}
	
	public Carrier getCarrier() {
		return this.carrier;
	}
	
	public String getProfileType() {
		return profileType;
	}
	
	public ServerInfo getServerInfo() {
		return mServerInfo;
	}	
	
	public void setServerInfo(ServerInfo serverInfo) {
		mServerInfo = serverInfo;
	}
	
	private final int MAX_UNLOCK_CODE = 9999;
	private final int MIN_UNLOCK_CODE = 1111;
	public int createUniqueCode(){
		Random rand = new SecureRandom();
		double myRand = rand.nextDouble();
		// nextDouble is in [0,1), so the result spans 1111 up to 9999 after truncation; for
		// example 0.5 gives 1111 + 0.5 × 8889 = 5555.5, cast to 5555.
		int unlockCode = (int)(MIN_UNLOCK_CODE + (myRand  * (MAX_UNLOCK_CODE - MIN_UNLOCK_CODE + 1)));
		
		return unlockCode;
	}
	
}
