package com.fenredex.android.tactileplayerfree;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What the tests share: the app, its settings, and Android's records of what the app asked for. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final String SERVICE = TactilePlayerActivity.TACTILE_PLAYER_SERVICE_NAME;
	static final int PLAY_PAUSE = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
	static final int NEXT = KeyEvent.KEYCODE_MEDIA_NEXT;
	static final int PREVIOUS = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
	final Application app = RuntimeEnvironment.getApplication();
	final TactilePlayerSettings settings = new TactilePlayerSettings(app);

	static void idle() {
		// Runs the work queued on the paused main looper, such as broadcast delivery; call it
		// after each action and before asserting.
		shadowOf(getMainLooper()).idle();
	}

	static void sleep(long millis) throws InterruptedException {
		Thread.sleep(millis);
	}

	/** Installs an app whose receiver takes media-button presses, as a music player has. */
	void installPlayer(String packageName) {
		// The label is the package name itself, so tests can match a spinner row's text against
		// the package.
		ActivityInfo receiver = new ActivityInfo();
		receiver.packageName = packageName;
		receiver.name = packageName + ".MediaButtonReceiver";
		receiver.applicationInfo = new ApplicationInfo();
		receiver.applicationInfo.packageName = packageName;
		receiver.applicationInfo.nonLocalizedLabel = packageName;
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = receiver.applicationInfo;
		shadowOf(app.getPackageManager()).installPackage(info);
		shadowOf(app.getPackageManager()).addOrUpdateReceiver(receiver);
		shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.BLUE));
		// Without this filter the package is installed but takes no media-button intents.
		shadowOf(app.getPackageManager()).addIntentFilterForReceiver(
				new ComponentName(packageName, receiver.name), new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
	}

	/** Lists TactilePlayerService as running, or not, as Android's activity manager would. */
	void serviceRunning(boolean running) {
		// setServices replaces the whole list, so any service listed earlier is no longer running.
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, TactilePlayerService.class);
		shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE))
				.setServices(running ? Collections.singletonList(info) : new ArrayList<>());
	}

	/** The services started since the last call, as "class action" (bindings left out). */
	List<String> startedServices() {
		List<String> names = new ArrayList<>();
		// getNextStartedService removes what it returns, which is what limits the result to starts
		// since the last call.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (intent.getComponent() != null) {
				names.add(intent.getComponent().getClassName() + (intent.getAction() == null ? "" : " " + intent.getAction()));
			}
		}
		return names;
	}

	/** Each media-key broadcast sent since the last call, as "down|up keycode package". */
	List<String> mediaKeys() {
		List<String> keys = new ArrayList<>();
		// clearBroadcastIntents below drops every recorded broadcast, not only media keys, so call
		// broadcastSent first when both are needed.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
				KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				// A null package prints as "null", which is how presses(null, ...) matches a
				// broadcast addressed to no package.
				keys.add((key.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ")
						+ key.getKeyCode() + " " + intent.getPackage());
			}
		}
		shadowOf(app).clearBroadcastIntents();
		return keys;
	}

	/** The broadcasts of a press, down then up, of each media key, addressed to the package. */
	static List<String> presses(String packageName, int... keys) {
		// Key order is kept, with each key's down before its up: presses("p", NEXT, PREVIOUS)
		// gives down NEXT, up NEXT, down PREVIOUS, up PREVIOUS.
		List<String> presses = new ArrayList<>();
		for (int key : keys) {
			presses.add("down " + key + " " + packageName);
			presses.add("up " + key + " " + packageName);
		}
		return presses;
	}

	/**
	 * Unlike mediaKeys, this only reads the record and leaves it in place.
	 */
	boolean broadcastSent(String action) {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}
}
