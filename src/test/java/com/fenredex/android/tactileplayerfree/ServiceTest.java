/*
 * Drives TactilePlayerService under Robolectric with music-volume broadcasts, screen on/off
 * broadcasts and a forced running-time count. It checks which media key presses the service sends,
 * what volume it leaves, its notification and widget broadcasts, and when it stops itself. Each
 * test starts with the music stream at 5 and music reported as active. The helpers send one
 * broadcast per step and idle after each, so the service's receivers run before the next step.
 * Presses are read back with mediaKeys after the steps that should or should not send them.
 */
package com.fenredex.android.tactileplayerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ServiceTest extends AppTestBase {
	/**
	 * The service must register a receiver for this action; the first test checks that one exists
	 * while it runs and is gone after destroy.
	 */
	private static final String VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";
	private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void playMusic() {
		// Level 5 is the baseline: a double press up goes 5, 6, 7 and a handled press puts the
		// stream back to 5.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		shadowOf(audio).setIsMusicActive(true);
	}

	/** Starts the service and waits until the press window that opens with it has closed. */
	private TactilePlayerService start() throws InterruptedException {
		TactilePlayerService service = Robolectric.buildService(TactilePlayerService.class).create().get();
		// 600 ms outlasts the press window, and the following mediaKeys call discards anything
		// read during start, so each test sees only its own presses.
		sleep(600);
		mediaKeys();
		return service;
	}

	private void volume(int level) {
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
		app.sendBroadcast(new Intent(VOLUME_CHANGED));
		idle();
	}

	private int volume() {
		return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	private void screen(int events) {
		for (int i = 0; i < events; i++) {
			// Events alternate starting with screen off, so screen(3) sends off, on, off.
			app.sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
			idle();
		}
	}

	/**
	 * Reflection sets the private AtomicInteger run counter, so a test can begin two seconds short
	 * of a shut-off threshold instead of waiting an hour.
	 */
	private static void ranFor(TactilePlayerService service, int seconds) throws Exception {
		Field running = TactilePlayerService.class.getDeclaredField("runningTimeInSec");
		running.setAccessible(true);
		((AtomicInteger) running.get(service)).set(seconds);
	}

	@Test
	public void serviceShowsItsNotificationAndTellsTheWidgetWhileItRuns() {
		ServiceController<TactilePlayerService> service = Robolectric.buildService(TactilePlayerService.class).create();
		assertEquals(app.getString(R.string.tactilePlayerOn), shadowOf(notifications).getAllNotifications().get(0).tickerText);
		assertTrue(broadcastSent(TPWidgetProvider.TP_SERVICE_ON));
		assertFalse(shadowOf(app).getReceiversForIntent(new Intent(VOLUME_CHANGED)).isEmpty());
		service.destroy();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(VOLUME_CHANGED)).isEmpty());
		assertTrue(broadcastSent(TPWidgetProvider.TP_SERVICE_OFF));

		// With notifications turned off, a newly created service posts none.
		settings.setUseNotification(false);
		Robolectric.buildService(TactilePlayerService.class).create();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void twoQuickVolumePressesRestoreTheVolumeAndSendTheKeyActions() throws Exception {
		start();
		volume(6);
		volume(7);
		assertEquals(5, volume());
		assertEquals(presses(null, NEXT), mediaKeys());
		volume(4);
		volume(3);
		assertEquals(5, volume());
		assertEquals(presses(null, PREVIOUS), mediaKeys());

		// At the ends of the range the volume doesn't move, but the held key still counts.
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// At max, setting max again is still a press: one at max, a 600 ms gap to start a fresh
		// sequence, then two presses 200 ms apart give NEXT; at 0 the same gives PREVIOUS.
		int[] ends = {max, 0};
		for (int end : ends) {
			volume(end);
			sleep(600);
			volume(end);
			sleep(200);
			volume(end);
			assertEquals(end, volume());
		}
		assertEquals(presses(null, NEXT, PREVIOUS), mediaKeys());

		// A change left unhandled, while paused or with no action set, is where a double press
		// later puts the volume back to.
		shadowOf(audio).setIsMusicActive(false);
		// With music inactive the move to 9 is not handled, so the double press 10, 11 restores 9,
		// not 5.
		volume(9);
		shadowOf(audio).setIsMusicActive(true);
		volume(10);
		volume(11);
		assertEquals(9, volume());
		settings.setVolumeUpAction(TactilePlayerSettings.NO_ACTION);
		volume(10);
		volume(11);
		settings.setVolumeUpAction(TactilePlayerSettings.NEXT_ACTION);
		volume(12);
		volume(13);
		assertEquals(11, volume());
	}

	@Test
	public void otherVolumeChangesSendNothingAndTheVolumeStands() throws Exception {
		start();
		volume(6);
		sleep(300);
		volume(7);
		assertEquals(presses(null, NEXT), mediaKeys());
		// The same gap is too long for the window that offset 0 gives.
		volume(6);
		sleep(600);
		// Offset 0 shortens the window, so the 300 ms gap in 7, 8 that counted above now sends
		// nothing.
		settings.setResponseTimeOffset(0);
		volume(7);
		sleep(300);
		volume(8);
		sleep(600);
		volume(7);
		volume(8);
		shadowOf(audio).setIsMusicActive(false);
		volume(9);
		volume(10);
		shadowOf(audio).setIsMusicActive(true);
		settings.setVolumeUpAction(TactilePlayerSettings.NO_ACTION);
		volume(11);
		volume(12);
		assertEquals(12, volume());
		assertEquals(List.of(), mediaKeys());
	}

	@Test
	public void screenChainsFireThePowerActionInTheChosenMode() throws Exception {
		start();
		sleep(3500); // screen events are ignored for 4 s after the service starts
		// Two screen events are not a chain in the default mode; the third completes it and sends
		// PLAY_PAUSE.
		screen(2);
		assertEquals(List.of(), mediaKeys());
		screen(1);
		assertEquals(presses(null, PLAY_PAUSE), mediaKeys());

		settings.setToggleOption(1);
		screen(2);
		assertEquals(presses(null, PLAY_PAUSE), mediaKeys());
		screen(1);
		// In mode 1 two events suffice, but a 1300 ms gap between events breaks the chain, so two
		// more are needed.
		sleep(1300);
		screen(1);
		assertEquals(List.of(), mediaKeys());
		screen(1);
		assertEquals(presses(null, PLAY_PAUSE), mediaKeys());

		settings.setToggleOption(0);
		screen(4);
		settings.setToggleOption(1);
		settings.setPowerButtonAction(TactilePlayerSettings.NO_ACTION);
		screen(2);
		settings.setPowerButtonAction(TactilePlayerSettings.TOGGLE_ACTION);
		// While in a call, screen chains send nothing.
		audio.setMode(AudioManager.MODE_IN_CALL);
		screen(2);
		audio.setMode(AudioManager.MODE_NORMAL);
		assertEquals(List.of(), mediaKeys());
		volume(6);
		volume(7);
		// After the volume pair, these screen events send nothing, so only NEXT is read back.
		screen(2);
		assertEquals(presses(null, NEXT), mediaKeys());
	}

	@Test
	public void headsetDetectionAndTheSinglePressFixFilterVolumeChanges() throws Exception {
		// With headset detection on and no headset, volume pairs send nothing and leave the volume
		// at 7; a wired headset or A2DP makes them count, and the pair 8, 9 restores 7.
		settings.setDetectHeadsetState(true);
		start();
		volume(6);
		volume(7);
		assertEquals(List.of(), mediaKeys());
		audio.setWiredHeadsetOn(true);
		sleep(600);
		volume(8);
		volume(9);
		assertEquals(7, volume());
		audio.setWiredHeadsetOn(false);
		audio.setBluetoothA2dpOn(true);
		volume(8);
		volume(9);
		assertEquals(presses(null, NEXT, NEXT), mediaKeys());

		settings.setUseSinglePressTriggerFix(true);
		// With the single-press fix and a non-interactive screen, an immediate pair sends nothing
		// while a pair 300 ms apart sends NEXT.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		volume(8);
		volume(9);
		assertEquals(List.of(), mediaKeys());
		sleep(600);
		volume(10);
		sleep(300);
		volume(11);
		assertEquals(presses(null, NEXT), mediaKeys());
	}

	@Test
	public void serviceStopsItselfAfterTheChosenTime() throws Exception {
		// A destroyed service's count stops with it.
		settings.setAutoShutoffTime(0);
		ServiceController<TactilePlayerService> destroyed = Robolectric.buildService(TactilePlayerService.class).create();
		ranFor(destroyed.get(), 3598);
		destroyed.destroy();
		// Shut-off options 0 to 2 stop at these counts; each starts 2 s short, so none has stopped
		// after 1.5 s and all three have after 2.5 s, while option 3 does not stop.
		int[] seconds = {3600, 10800, 28800, 2};
		TactilePlayerService[] services = new TactilePlayerService[seconds.length];
		for (int i = 0; i < seconds.length; i++) {
			settings.setAutoShutoffTime(i);
			services[i] = Robolectric.buildService(TactilePlayerService.class).create().get();
			ranFor(services[i], seconds[i] - 2);
		}
		sleep(1500);
		for (TactilePlayerService service : services) {
			assertFalse(shadowOf(service).isStoppedBySelf());
		}
		sleep(1000);
		for (int i = 0; i < seconds.length; i++) {
			assertEquals(i < 3, shadowOf(services[i]).isStoppedBySelf());
		}
		// Destroying the service ends its count, so it never stops itself.
		assertFalse(shadowOf(destroyed.get()).isStoppedBySelf());
	}

	@Test
	public void handledPressRestartsTheShutOffCount() throws Exception {
		settings.setAutoShutoffTime(0);
		TactilePlayerService service = start();
		ranFor(service, 3598);
		// The handled pair resets the count from 3598, so two seconds later the service still
		// runs.
		volume(6);
		volume(7);
		sleep(2000);
		assertFalse(shadowOf(service).isStoppedBySelf());
	}
}
