/*
 * Holds app-wide constants: server and device addresses, regulatory domain codes, NTP hosts,
 * shared-preference keys, OAuth scopes and DNS servers. A few of the values can be overridden
 * through JVM system properties at class load.
 */
package com.galvarix.casa;

import java.util.Arrays;
import java.util.List;

public class Keys {

	/**
	 * System.getProperty returns the given default when casa.service_url is not set.
	 */
	public final static String SERVICE_URL = System.getProperty("casa.service_url", "https://thermo.example");

	public final static String CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";

	/**
	 * The three regulatory domain codes are distinct ints from 1 to 3.
	 */
	public final static int REGULATORY_DOMAIN_FCC = 1;
	public final static int REGULATORY_DOMAIN_ETSI = 2;
	public final static int REGULATORY_DOMAIN_TELEC = 3;

	public final static String NTP_SERVER_0 = "0.ca.pool.ntp.org";
	public final static String NTP_SERVER_1 = "1.ca.pool.ntp.org";
	public final static String CONFIGURATION_CASA_SERVER = "thermo.example";
	public final static String CONFIGRATION_CASA_SERVER_PORT = "443";

	// Default t1000 ip
	public static final String DEFAULT_TM_IP = System.getProperty("casa.tm_ip", "192.168.1.1");
	public static final String DEFAULT_TM_PORT = System.getProperty("casa.tm_port", "80");
	/**
	 * Integer.getInteger falls back to 8000 both when the property is missing and when it does not
	 * parse as an int.
	 */
	public static final int DEFAULT_SOCKET_TM_PORT = Integer.getInteger("casa.tm_socket_port", 8000);

	/**
	 * Name of the preferences file; the PREF_ and other string keys below index entries within it.
	 */
	public final static String SHARED_PREFERENCES = "com.galvarix.casa";
	public final static String PREF_UNIT = "pref_unit";
	public final static String PREF_FANMODE = "pref_fan_mode";
	public final static String PREF_BOARDING = "boarding_done";
	public final static String PREF_TERMS = "terms_accepted";
	public final static String PREFS_DASHBOARD_ON = "pref_dashboard_on";
	public final static String PREF_SSID = "pref_ssid";
	public final static String PREF_PASSWORD = "wifi_password";
	public final static String ACCOUNT_NAME = "account_name";
	public static final String HIDDEN_NETWORK = "HIDDEN_NETWORK";

	/**
	 * Arrays.asList gives a fixed-size list, so adding or removing scopes at runtime throws.
	 */
	public final static List<String> SCOPES = Arrays.asList(
			"https://www.googleapis.com/auth/plus.login",
			"https://www.googleapis.com/auth/userinfo.email");

	
	public static final String PRIMARY_DNS = "8.8.8.8";
	public static final String SECONDARY_DNS = "8.8.4.4";
	
}
