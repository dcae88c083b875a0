/*
 * Checks how MediaIntentController turns next, previous, play-pause, fast-forward and rewind into
 * either service commands for a few known player packages or media-button key presses, depending
 * on the chosen player setting. Each test builds a TactilePlayerService or an altered subclass,
 * wraps it in a controller, changes settings, calls the controller, and compares the recorded
 * service starts and key broadcasts with expected strings. The two nested subclasses make
 * startService throw or answer null, which exercises the key-press fallback.
 */
package com.fenredex.android.tactileplayerfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class MediaIntentControllerTest extends AppTestBase {
	private static final int FAST_FORWARD = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
	private static final int REWIND = KeyEvent.KEYCODE_MEDIA_REWIND;

	/** A service whose player-service starts are refused, as Android refuses an unexported one. */
	public static class RefusedService extends TactilePlayerService {
		@Override
		public ComponentName startService(Intent service) {
			throw new SecurityException("Not allowed to start service " + service);
		}
	}

	/** A device without the players' MediaPlaybackService classes: Android answers null for them. */
	public static class AbsentService extends TactilePlayerService {
		@Override
		public ComponentName startService(Intent service) {
			return service.getComponent().getClassName().endsWith(".MediaPlaybackService") ? null : super.startService(service);
		}
	}

	/**
	 * Creating the service may itself start services or send keys, so both records are drained
	 * here; later assertions then see only what the controller sent.
	 */
	private MediaIntentController controller(Class<? extends TactilePlayerService> service) {
		MediaIntentController controller = new MediaIntentController(Robolectric.buildService(service).create().get());
		startedServices();
		mediaKeys();
		return controller;
	}

	private static void sendAll(MediaIntentController controller) {
		controller.next();
		controller.prev();
		controller.togglePausePlay();
		controller.fastFoward();
		controller.rewind();
	}

	private static ActivityManager.RunningTaskInfo task(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(packageName, packageName + ".Main");
		return task;
	}

	@Test
	public void knownPlayersGetTheirServiceCommandsAndNoSeeking() {
		MediaIntentController controller = controller(TactilePlayerService.class);
		// Each row holds a package followed by the services it expects, written as "class
		// package"; the command name is appended below, so com.htc.music's next becomes
		// "com.htc.music.MediaPlaybackService com.htc.music.musicservicecommand.next".
		String[][] players = {
				{"com.android.music", "com.android.music.MediaPlaybackService com.android.music",
						"com.android.music.player.service.CorePlayerService com.android.music"},
				{"com.sec.android.app.music", "com.sec.android.app.music.player.service.CorePlayerService com.sec.android.app.music"},
				{"com.htc.music", "com.htc.music.MediaPlaybackService com.htc.music"}};
		for (String[] player : players) {
			settings.setSpecificPlayerPackage(player[0]);
			sendAll(controller);
			List<String> commands = new ArrayList<>();
			// Commands are expected grouped by command and then by service. Fast-forward and
			// rewind are expected to start nothing and send no key for these packages.
			for (String command : new String[] {"next", "previous", "togglepause"}) {
				for (int i = 1; i < player.length; i++) {
					commands.add(player[i] + ".musicservicecommand." + command);
				}
			}
			assertEquals(commands, startedServices());
			assertEquals(List.of(), mediaKeys());
		}
	}

	@Test
	public void otherPlayersGetKeyPressesAddressedAsChosen() {
		MediaIntentController controller = controller(TactilePlayerService.class);
		settings.setSpecificPlayerPackage("com.example.player");
		sendAll(controller);
		assertEquals(presses("com.example.player", NEXT, PREVIOUS, PLAY_PAUSE, FAST_FORWARD, REWIND), mediaKeys());
		settings.setSpecificPlayerPackage(TactilePlayerSettings.USE_LEGACY_SIMULATE_HEADSET_BUTTONS);
		controller.next();
		// The legacy setting sends keys with no target package, which mediaKeys records as null.
		assertEquals(presses(null, NEXT), mediaKeys());
		assertEquals(List.of(), startedServices());

		// Each trigger sends the action that its setting names.
		settings.setPowerButtonAction(TactilePlayerSettings.FAST_FORWARD_ACTION);
		settings.setVolumeUpAction(TactilePlayerSettings.REWIND_ACTION);
		settings.setVolumeDownAction(TactilePlayerSettings.TOGGLE_ACTION);
		controller.powerButtonTriggered();
		controller.volumeUpTriggered();
		controller.volumeDownTriggered();
		assertEquals(presses(null, FAST_FORWARD, REWIND, PLAY_PAUSE), mediaKeys());
	}

	@Test
	public void mostRecentPicksTheNewestTaskThatTakesMediaButtons() {
		MediaIntentController controller = controller(TactilePlayerService.class);
		// With no task list yet, the default most-recent mode is expected to fall back to keys
		// with no package.
		controller.next();
		assertEquals(presses(null, NEXT), mediaKeys());
		installPlayer("com.android.settings");
		installPlayer("com.example.player");
		installPlayer("com.example.older");
		// Android lists running tasks newest first. Settings is installed as a player yet is
		// expected to be passed over, and com.example.browser has no media-button receiver, so
		// com.example.player wins over the older player below it.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(
				task("com.android.settings"), task("com.example.browser"), task("com.example.player"), task("com.example.older")));
		controller.next();
		assertEquals(presses("com.example.player", NEXT), mediaKeys());
	}

	@Test
	public void aPlayerServiceThatCannotBeStartedGetsTheKeyInstead() {
		MediaIntentController controller = controller(RefusedService.class);
		settings.setSpecificPlayerPackage("com.android.music");
		controller.next();
		controller.prev();
		controller.togglePausePlay();
		assertEquals(presses("com.android.music", NEXT, PREVIOUS, PLAY_PAUSE), mediaKeys());

		// The stock package's other service still takes the command; an absent one alone gets the key.
		controller = controller(AbsentService.class);
		// com.android.music is still the chosen player from the first half of this test.
		sendAll(controller);
		assertEquals(List.of(), mediaKeys());
		// com.htc.music lists only MediaPlaybackService. Its next, previous and toggle therefore
		// become presses, while fast-forward and rewind still send nothing at all.
		settings.setSpecificPlayerPackage("com.htc.music");
		sendAll(controller);
		assertEquals(presses("com.htc.music", NEXT, PREVIOUS, PLAY_PAUSE), mediaKeys());
	}
}
