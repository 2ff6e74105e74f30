/*
 * Fixed billing settings: interface fields are implicitly public static final, so these flags,
 * code and null header values never change.
 */
package com.solsatra.android.GAND.GloftMCHP.Billing;

public interface Config 
{	
		
	boolean use_test_values = true;
	boolean ENABLE_DEBUG = false;
	
	static String GGC="MCHP";
    
    static String x_up_subno = null;
    static String x_up_calling_line_id = null; 
    static String x_up_uplink = null;  
    static String x_nokia_msisdn = null;           
 
    static boolean ENABLE_PROXY_CONNECTION = false;
    
}
