/*
 * Robolectric tests for the setup flow: thermostat detection, joining the thermostat's network,
 * choosing and configuring a home network, uploading settings to the thermostat, and leaving its
 * network at the end. Each test calls StandIns.start, which starts a local CASA server and
 * thermostat once per JVM, points the app's settings at them and runs AsyncTasks in line. The
 * helpers set up the shadowed Wi-Fi state (saved networks, connection info, scan results), and the
 * tests then drive screens through StandIns.open, click and next. Results are read from toasts,
 * the last enabled network, shared preferences, and the text the thermostat prints.
 */
package com.galvarix.casa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.galvarix.casa.activities.DashboardActivity;
import com.galvarix.casa.activities.NetworkConfigurationActivity;
import com.galvarix.casa.activities.NetworkDetectionActivity;
import com.galvarix.casa.activities.SuccessActivity;
import com.galvarix.casa.activities.ThermostatConfigurationActivity;
import com.galvarix.casa.activities.ThermostatDetectionActivity;
import com.galvarix.casa.helpers.PrivateNetworkSQLiteHelper;
import com.galvarix.casa.models.AccessPoint;
import com.galvarix.casa.models.Configuration;
import com.galvarix.casa.models.Token;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SetUpTest {
	/**
	 * The one scan result expected to pass detection's filter; HomeNet, delivered alongside it,
	 * must be dropped.
	 */
	private static final String CASA = "CASA-4F2A";
	private CasaApplication app;
	private WifiManager wifi;
	/**
	 * Assigned by detectThermostats, so a test can pause or resume that activity or read what it
	 * started.
	 */
	private ActivityController<ThermostatDetectionActivity> detection;

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		app = (CasaApplication) RuntimeEnvironment.getApplication();
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Saves a network with its SSID wrapped in double quotes and returns the id the shadow gives
	 * it; tests compare that id with getLastEnabledNetwork to see which network the app turned on.
	 */
	private int savedNetwork(String ssid) {
		WifiConfiguration conf = new WifiConfiguration();
		conf.SSID = "\"" + ssid + "\"";
		return wifi.addNetwork(conf);
	}

	/** The radio stand-in: the phone is on this network. */
	private void joined(String ssid, int networkId) {
		// Sets both the Wi-Fi connection info and the connectivity manager's Wi-Fi network info to
		// connected, so code that reads either one sees the phone on this network.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setNetworkId(networkId);
		shadowOf(wifi).setConnectionInfo(info);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Opens detection and delivers one scan result. The receiver starts the next scan at once, and
	 * Robolectric's radio answers it at once too, so only the first delivery is run.
	 */
	private ListView detectThermostats() throws Exception {
		// Empty results cover the scan made while the activity is set up, so only the delivery
		// below fills the list.
		shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
		detection = Robolectric.buildActivity(ThermostatDetectionActivity.class).setup();
		StandIns.idle();
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance(CASA, "aa:bb:cc:00:11:22", "[ESS]", -40, 2412),
				ShadowScanResult.newInstance("HomeNet", "aa:bb:cc:00:11:33", "[WPA2-PSK]", -50, 2437)));
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).runOneTask();
		return (ListView) detection.get().findViewById(R.id.listView);
	}

	/**
	 * Signs the account up at the local server and stores a token for it on the application, as a
	 * completed sign-in leaves it.
	 */
	private void signedIn(String account) throws Exception {
		StandIns.signUp(app, account);
		Token token = new Token();
		token.setAccess_token(GoogleAuthUtil.getToken(app, account, "audience:server"));
		app.setAccessToken(token);
	}

	@Test
	public void detectionListsOnlyCasaNetworksAndClearsDashboardFlag() throws Exception {
		// Set beforehand so the test can see detection clear it; the default of true in the read
		// below also fails if the key is missing.
		StandIns.prefs().edit().putBoolean(Keys.PREFS_DASHBOARD_ON, true).commit();
		ListView list = detectThermostats();

		assertEquals(1, list.getAdapter().getCount());
		assertEquals(CASA, list.getAdapter().getItem(0).toString());
		assertFalse(StandIns.prefs().getBoolean(Keys.PREFS_DASHBOARD_ON, true));
	}

	@Test
	public void tapJoinsThermostatNotifiesItAndOpensNetworkDetection() throws Exception {
		signedIn("lin@example.com");
		ListView list = detectThermostats();
		// Covered for a moment: the rows shown stay tappable, and one scan receiver is left.
		detection.pause().resume();
		assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
		// Joins the thermostat's network only after the pause and resume, so the tap finds the
		// phone already on it.
		joined(CASA, 7);

		shadowOf(list).performItemClick(0);
		StandIns.idle();

		// The network enabled last must be the configuration added for the tapped row, matched by
		// the BSSID from the scan.
		WifiConfiguration joinedConf = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
		assertEquals("aa:bb:cc:00:11:22", joinedConf.BSSID);
		assertTrue(app.getConfiguration().getToken().length() > 0);
		// thermostatGot polls the thermostat's printed output up to 50 times, 100 ms apart, so it
		// waits about five seconds at most.
		assertTrue(StandIns.thermostatGot("<0></0>"));
		// The list's context is the detection activity, which must have started network detection.
		assertTrue(StandIns.next((Activity) list.getContext()) instanceof NetworkDetectionActivity);
	}

	@Test
	public void connectFailsWithoutTokenThermostatAnswerOrNoticeAndGivesWifiBack() throws Exception {
		int home = savedNetwork("HomeNet");
		// The first pass has no token; the second is signed in but never joins the thermostat's
		// network. Both must toast error_connecting and turn HomeNet back on.
		for (boolean signedIn : new boolean[] { false, true }) {
			if (signedIn) {
				signedIn("mo@example.com");
			}
			ListView list = detectThermostats();
			// Set after detection opens and quoted like a saved SSID; it is the network each
			// failure is expected to give back.
			app.setDefaultSSID("\"HomeNet\"");

			shadowOf(list).performItemClick(0);
			StandIns.idle();

			assertEquals(app.getString(R.string.error_connecting), ShadowToast.getTextOfLatestToast());
			assertEquals(home, (int) shadowOf(wifi).getLastEnabledNetwork().first);
			// Cleared so the next pass reads only its own toast.
			ShadowToast.reset();
		}

		// Its network is joined, but the thermostat's socket does not take the notice.
		ListView list = detectThermostats();
		// Saves the thermostat's network first so the joined state has an id the shadow knows.
		joined(CASA, savedNetwork(CASA));
		// whileOff(false) closes the thermostat's ports for the tap and restarts it on the same
		// ports afterwards; performItemClick's boolean serves as the Callable's result.
		StandIns.whileOff(false, () -> shadowOf(list).performItemClick(0));
		StandIns.idle();
		assertEquals(app.getString(R.string.error_connecting), ShadowToast.getTextOfLatestToast());
		assertEquals(home, (int) shadowOf(wifi).getLastEnabledNetwork().first);
		// On this failure detection also starts itself again.
		assertEquals(ThermostatDetectionActivity.class.getName(),
				shadowOf(detection.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void networkDetectionShowsDialogAndThermostatsHomeNetworks() throws Exception {
		// A new Configuration is put on the application before the screen opens.
		app.setConfiguration(new Configuration());
		NetworkDetectionActivity detection = StandIns.open(new Intent(app, NetworkDetectionActivity.class));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog must close through its OK button.
		dialog.findViewById(R.id.dialogOK).performClick();
		assertFalse(dialog.isShowing());

		// ap_list holds HomeNet twice, a CASA network and an empty SSID: those are left out.
		// The fragment's root, this list, takes the id of its <fragment> tag.
		ListView list = (ListView) detection.findViewById(R.id.available_networks);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			shown.add(list.getAdapter().getItem(i).toString());
		}
		assertEquals(2, shown.size());
		// Compared as sets, since the row order is not checked.
		assertEquals(new HashSet<String>(Arrays.asList("HomeNet", "Garden")), new HashSet<String>(shown));

		// Located with indexOf because the row order is not fixed.
		shadowOf(list).performItemClick(shown.indexOf("HomeNet"));
		NetworkConfigurationActivity configuration = StandIns.next(detection);
		TextView ssid = (TextView) configuration.findViewById(R.id.ssid);
		assertEquals("HomeNet", ssid.getText().toString());
		// A network picked from the list keeps its SSID field disabled.
		assertFalse(ssid.isEnabled());
		assertEquals(2, ((Spinner) configuration.findViewById(R.id.security_spinner)).getSelectedItemPosition());

		// The hidden-network entry opens the same screen with both the SSID field and the security
		// spinner editable.
		app.setConfiguration(new Configuration());
		StandIns.click(detection, R.string.add_hidden_network);
		configuration = StandIns.next(detection);
		assertTrue(configuration.findViewById(R.id.ssid).isEnabled());
		assertTrue(configuration.findViewById(R.id.security_spinner).isEnabled());
	}

	/**
	 * The HIDDEN_NETWORK extra is true exactly when no SSID is given.
	 */
	private NetworkConfigurationActivity configureNetwork(String ssid, String security) throws Exception {
		Configuration conf = new Configuration();
		conf.setSSID(ssid);
		conf.setSecurity(security);
		app.setConfiguration(conf);
		return StandIns.open(new Intent(app, NetworkConfigurationActivity.class).putExtra(Keys.HIDDEN_NETWORK, ssid == null));
	}

	@Test
	public void networkConfigurationSavesNetworkAndOpensThermostatConfiguration() throws Exception {
		NetworkConfigurationActivity screen = configureNetwork("HomeNet", "wpa2-psk");
		EditText password = (EditText) screen.findViewById(R.id.editTextPassword);
		password.setText("s3cret");
		StandIns.click(screen, R.string.show_password);
		// Show password removes the transformation, so the text is shown in the clear.
		assertNull(password.getTransformationMethod());

		StandIns.click(screen, R.string.next);

		// The entry this save added is the last row.
		List<AccessPoint> saved = new PrivateNetworkSQLiteHelper(app).getAllNetworks();
		assertEquals("HomeNet", saved.get(saved.size() - 1).getSSID());
		assertEquals("s3cret", saved.get(saved.size() - 1).getPassword());
		assertEquals("HomeNet", StandIns.prefs().getString(Keys.PREF_SSID, null));
		assertEquals("s3cret", app.getConfiguration().getPassword());
		assertTrue(StandIns.next(screen) instanceof ThermostatConfigurationActivity);

		// Reopening the screen for the same SSID fills in the saved password.
		screen = configureNetwork("HomeNet", "wpa2-psk");
		assertEquals("s3cret", ((EditText) screen.findViewById(R.id.editTextPassword)).getText().toString());
	}

	@Test
	public void networkConfigurationRefusesEmptySsidAndMissingPassword() throws Exception {
		// With no SSID this is the hidden-network form, and an empty SSID is refused first.
		NetworkConfigurationActivity screen = configureNetwork(null, null);
		StandIns.click(screen, R.string.next);
		assertEquals(app.getString(R.string.valid_ssid), ShadowToast.getTextOfLatestToast());

		((EditText) screen.findViewById(R.id.ssid)).setText("Attic");
		((Spinner) screen.findViewById(R.id.security_spinner)).setSelection(2);
		// Idles so the spinner's new selection is delivered before Next is clicked.
		StandIns.idle();
		StandIns.click(screen, R.string.next);
		assertEquals(app.getString(R.string.valid_password), ShadowToast.getTextOfLatestToast());
		// Neither refusal starts another screen.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void thermostatConfigurationSavesChoicesAndUploadsToThermostat() throws Exception {
		// Fixes the default time zone so both the spinner's preselected entry and the uploaded
		// zone name can be checked.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Toronto"));
		Configuration conf = new Configuration();
		conf.setSSID("HomeNet");
		conf.setPassword("s3cret");
		conf.setSecurity("wpa2-psk");
		conf.setToken("tm-token");
		app.setConfiguration(conf);
		ThermostatConfigurationActivity screen = StandIns.open(new Intent(app, ThermostatConfigurationActivity.class));

		StandIns.click(screen, R.string.fahrenheit);
		StandIns.click(screen, R.string.fan_mode);
		// Each default is the opposite of the expected value, so a missing key fails as well.
		assertFalse(StandIns.prefs().getBoolean(Keys.PREF_UNIT, true));
		assertTrue(StandIns.prefs().getBoolean(Keys.PREF_FANMODE, false));
		assertTrue(((Spinner) screen.findViewById(R.id.timezoneSpinner)).getSelectedItem().toString()
				.endsWith("America/Toronto"));
		((TextView) screen.findViewById(R.id.autocomplete_room)).setText("Kitchen");

		// An upload while the thermostat is off must toast error_connecting and stay on this
		// screen; the lambda returns null to fit Callable.
		StandIns.whileOff(false, () -> {
			StandIns.click(screen, R.string.upload);
			return null;
		});
		assertEquals(app.getString(R.string.error_connecting), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());

		// The second upload runs with the thermostat back on the same ports.
		StandIns.click(screen, R.string.upload);

		for (String field : new String[] { "<01>HomeNet</01>", "<03>s3cret</03>", "<08>tm-token</08>",
				"<17>1</17>", "<18>1</18>", "<19>Kitchen</19>", "<20>America/Toronto</20>" }) {
			// Each tagged field must appear in the thermostat's printed output.
			assertTrue(field, StandIns.thermostatGot(field));
		}
		Parcel parcel = Parcel.obtain();
		app.getConfiguration().writeToParcel(parcel, 0);
		// Rewinds the parcel so reading starts where writing began; the round trip must give back
		// an equal toString.
		parcel.setDataPosition(0);
		assertEquals(app.getConfiguration().toString(), Configuration.CREATOR.createFromParcel(parcel).toString());
		assertTrue(StandIns.next(screen) instanceof SuccessActivity);
	}

	@Test
	public void successLeavesCasaNetworkForUsersOwn() throws Exception {
		int home = savedNetwork("HomeNet");
		int casa = savedNetwork(CASA);
		app.setDefaultSSID("\"HomeNet\"");
		joined(CASA, casa);

		StandIns.open(new Intent(app, SuccessActivity.class));

		// Opening the success screen removes the thermostat's saved network and turns HomeNet back
		// on.
		assertNull(shadowOf(wifi).getWifiConfiguration(casa));
		assertEquals(home, (int) shadowOf(wifi).getLastEnabledNetwork().first);
	}

	@Test
	public void leavingTheAppTurnsWifiBackOffOnlyOnceInBackground() throws Exception {
		// Records Wi-Fi as off before the app, so leaving is expected to turn it off again.
		app.setWifiWasEnable(false);
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = app.getPackageName();
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Arrays.asList(process));

		// Only the cached pass, the app in the background, expects Wi-Fi off after pause and stop;
		// in the foreground it stays on.
		for (int importance : new int[] { ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND,
				ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED }) {
			process.importance = importance;
			ActivityController<DashboardActivity> screen = Robolectric.buildActivity(DashboardActivity.class).setup();
			// Opening a screen turns Wi-Fi on.
			assertTrue(wifi.isWifiEnabled());
			screen.pause().stop();
			assertEquals(importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED, !wifi.isWifiEnabled());
		}
	}

	@Test
	public void savedNetworksStoreAddsGetsListsAndDeletes() {
		PrivateNetworkSQLiteHelper db = new PrivateNetworkSQLiteHelper(app);
		db.addNetwork(new AccessPoint("HomeNet", "WPA/WPA2", null, "s3cret"));
		db.addNetwork(new AccessPoint("Garden", "", null, ""));

		List<AccessPoint> all = db.getAllNetworks();
		assertEquals(2, all.size());
		// Looks an entry up by the id getAllNetworks returned for it.
		AccessPoint home = db.getNetwork(all.get(0).getId());
		assertEquals("HomeNet", home.getSSID());
		assertEquals("WPA/WPA2", home.getSecurity());
		assertEquals("s3cret", home.getPassword());

		db.deleteNetwork(home);
		// A deleted id then gives null, and only the other network is left.
		assertNull(db.getNetwork(home.getId()));
		all = db.getAllNetworks();
		assertEquals(1, all.size());
		assertEquals("Garden", all.get(0).getSSID());
	}
}
