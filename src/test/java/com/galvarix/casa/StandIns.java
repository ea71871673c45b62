package com.galvarix.casa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.galvarix.casa.stubs.CasaServer;
import com.galvarix.casa.stubs.ThermostatStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

/**
 * Starts the server and thermostat stand-ins from stubs/ on this machine and points the app's
 * settings at them, then drives the app the way Android does.
 */
public class StandIns {
	private static ByteArrayOutputStream thermostatOutput;
	private static CasaServer server;
	private static ThermostatStandIn thermostat;

	public static synchronized void start() throws Exception {
		if (thermostatOutput == null) {
			thermostatOutput = new ByteArrayOutputStream();
			server = new CasaServer(0);
			thermostat = thermostat(0, 0);
			System.setProperty("casa.service_url", "http://127.0.0.1:" + server.getPort());
			System.setProperty("casa.tm_ip", "127.0.0.1");
			System.setProperty("casa.tm_port", String.valueOf(thermostat.getHttpPort()));
			System.setProperty("casa.tm_socket_port", String.valueOf(thermostat.getSocketPort()));
		}
		// AsyncTasks run in line, their results still posted to the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static ThermostatStandIn thermostat(int httpPort, int socketPort) throws IOException {
		return new ThermostatStandIn(httpPort, socketPort, Paths.get("stubs/server/ap_list.xml"),
				new PrintStream(thermostatOutput, true));
	}

	/** Runs the action while the server stand-in, or else the thermostat, is off; then switches it on again. */
	public static <T> T whileOff(boolean casaServer, Callable<T> action) throws Exception {
		int serverPort = server.getPort(), httpPort = thermostat.getHttpPort(), socketPort = thermostat.getSocketPort();
		if (casaServer) {
			server.close();
		} else {
			thermostat.close();
		}
		try {
			return action.call();
		} finally {
			if (casaServer) {
				server = new CasaServer(serverPort);
			} else {
				thermostat = thermostat(httpPort, socketPort);
			}
		}
	}

	/** Waits until the thermostat stand-in has printed the text. */
	public static boolean thermostatGot(String text) throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			if (thermostatOutput.toString(StandardCharsets.UTF_8).contains(text)) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	/** Signs the account up at the server stand-in, as the login screen does. */
	public static void signUp(Context context, String account) throws Exception {
		String code = GoogleAuthUtil.getToken(context, account, "oauth2:server");
		HttpURLConnection post = (HttpURLConnection) new URL(Keys.SERVICE_URL + "/mobile/account/sign_up/").openConnection();
		post.setDoOutput(true);
		post.getOutputStream().write(("code=" + code).getBytes(StandardCharsets.UTF_8));
		if (post.getResponseCode() != 200) {
			throw new AssertionError("sign-up refused");
		}
	}

	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Keys.SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}

	/** Clicks the view that shows the given text, as a user would. */
	public static void click(Activity activity, int text) {
		View view = withText(activity.getWindow().getDecorView(), activity.getString(text));
		if (view == null) {
			throw new AssertionError("nothing shows " + activity.getString(text));
		}
		view.performClick();
		idle();
	}

	private static View withText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity the way Android does: created, started, resumed and shown. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		idle();
		return controller.get();
	}

	/** Opens the activity that the given one started last. */
	public static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
		}
		return open(intent);
	}
}
