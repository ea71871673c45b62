package com.galvarix.casa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.galvarix.casa.stubs.CasaServer;
import com.galvarix.casa.stubs.ThermostatStandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

/**
 * Starts the server and thermostat stand-ins from stubs/ on this machine and points the app's
 * settings at them, then drives the app the way Android does.
 */
public class StandIns {
	private static ByteArrayOutputStream thermostatOutput;

	public static synchronized void start() throws Exception {
		if (thermostatOutput == null) {
			thermostatOutput = new ByteArrayOutputStream();
			CasaServer server = new CasaServer(0);
			ThermostatStandIn thermostat = new ThermostatStandIn(0, 0,
					Paths.get("stubs/server/ap_list.xml"), new PrintStream(thermostatOutput, true));
			System.setProperty("casa.service_url", "http://127.0.0.1:" + server.getPort());
			System.setProperty("casa.tm_ip", "127.0.0.1");
			System.setProperty("casa.tm_port", String.valueOf(thermostat.getHttpPort()));
			System.setProperty("casa.tm_socket_port", String.valueOf(thermostat.getSocketPort()));
		}
		// AsyncTasks run in line, their results still posted to the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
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
