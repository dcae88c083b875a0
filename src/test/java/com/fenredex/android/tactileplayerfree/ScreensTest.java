/*
 * Drives SupportSplash and TactilePlayerActivity under Robolectric and checks what each screen
 * saves, shows and asks Android to start. Settings are written before a screen opens, because the
 * screens read them on creation. The main looper is idled after each click or selection, so queued
 * listeners, dialogs and billing connections have run before any assertion. Billing binds go to an
 * UnpaidBillingService subclass that records the SKU of each buy request; adding an owned SKU to
 * it sends a test down the unlocked path.
 */
package com.fenredex.android.tactileplayerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.UnpaidBillingService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class ScreensTest extends AppTestBase {
	private static final String SKU = TactilePlayerActivity.FULL_VERSION_SKU;
	private static final String CANCELED = "Purchase canceled";
	/**
	 * Holds the SKUs of getBuyIntent calls in order, which shows whether a click or an alert
	 * reached billing at all.
	 */
	private final List<String> buyRequests = new ArrayList<>();
	private final UnpaidBillingService billing = new UnpaidBillingService() {
		@Override
		public Bundle getBuyIntent(int version, String packageName, String sku, String type, String payload) {
			buyRequests.add(sku);
			return super.getBuyIntent(version, packageName, sku, type, payload);
		}
	};

	@Before
	public void registerBilling() {
		// This is registered before each test, so the bind that TactilePlayerActivity makes on
		// opening reaches the recording billing service.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), billing);
	}

	private TactilePlayerActivity open(Intent intent) {
		// setup runs create, start, postCreate, resume and visible in that order. Idling
		// afterwards lets the billing connection, and any alert posted on opening, happen before
		// the test looks.
		TactilePlayerActivity activity = Robolectric.buildActivity(TactilePlayerActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	private TactilePlayerActivity open(boolean unlock) {
		// The REQUEST_TO_UNLOCK extra chooses whether the screen starts a purchase as soon as
		// billing connects.
		return open(new Intent(app, TactilePlayerActivity.class).putExtra(SupportSplash.REQUEST_TO_UNLOCK, unlock));
	}

	private SupportSplash launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(SupportSplash.class, launcher).setup().get();
	}

	private Intent nextActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private static Spinner spinner(Activity activity, int id) {
		return (Spinner) activity.findViewById(id);
	}

	private static boolean checked(Activity activity, int id) {
		return ((CompoundButton) activity.findViewById(id)).isChecked();
	}

	private String responseTimeText(String seconds) {
		return seconds + app.getString(R.string.responseTimeLabel);
	}

	/** The alert on top, if it shows this message; null otherwise. */
	private AlertDialog alertShowing(int message) {
		// The message is compared too, because several tests open more than one kind of alert and
		// the latest one may not be the one asked about.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		boolean shows = alert != null && alert.isShowing()
				&& shadowOf(alert).getMessage().toString().equals(app.getString(message));
		return shows ? alert : null;
	}

	private static void press(AlertDialog alert, int button) {
		alert.getButton(button).performClick();
		idle();
	}

	@Test
	public void firstLaunchOpensSettingsThatStartTheServiceAndShowTheSavedSettings() {
		// Values are saved before the first launch. Each spinner is then expected to show its
		// saved value as its selection, and the legacy player marker maps to position 1 of the
		// player list.
		settings.setToggleOption(1);
		settings.setResponseTimeOffset(2);
		settings.setUseSinglePressTriggerFix(true);
		settings.setUseNotification(false);
		settings.setStartServiceOnBoot(true);
		settings.setDetectHeadsetState(true);
		settings.setAutoShutoffTime(3);
		settings.setPowerButtonAction(4);
		settings.setVolumeUpAction(5);
		settings.setVolumeDownAction(3);
		settings.setSpecificPlayerPackage(TactilePlayerSettings.USE_LEGACY_SIMULATE_HEADSET_BUTTONS);
		// First use is still on, so the splash is expected to pass straight on to the settings
		// screen, with no unlock request.
		launch();
		Intent intent = nextActivity();
		assertEquals(TactilePlayerActivity.class.getName(), intent.getComponent().getClassName());
		assertFalse(intent.getBooleanExtra(SupportSplash.REQUEST_TO_UNLOCK, true));

		TactilePlayerActivity activity = open(intent);
		// The service is not listed as running here, and opening the screen is expected to start
		// it.
		assertEquals(List.of(SERVICE), startedServices());
		assertFalse(checked(activity, R.id.useNoti));
		assertTrue(checked(activity, R.id.startOnBootBox) && checked(activity, R.id.headsetStateBox) && checked(activity, R.id.singleTriggerFixBox));
		assertEquals(2, ((SeekBar) activity.findViewById(R.id.responseTimeOffset)).getProgress());
		// The label follows the offset in steps of 0.05 seconds: offset 2 reads 0.35 here, and
		// offset 3 reads 0.4 further down.
		assertEquals(responseTimeText("0.35"), ((TextView) activity.findViewById(R.id.responseTimeText)).getText().toString());
		int[] spinners = {R.id.mediaPlayerSpinner, R.id.tOpSpinner, R.id.autoShutoffSpinner, R.id.powerActionSpinner, R.id.volUpActionSpinner, R.id.volDownActionSpinner};
		int[] shown = {1, 1, 3, 4, 5, 3};
		for (int i = 0; i < spinners.length; i++) {
			assertEquals(shown[i], spinner(activity, spinners[i]).getSelectedItemPosition());
		}
		// Opening a locked screen on saved full-version choices keeps them, with no buy alert.
		assertNull(alertShowing(R.string.onlyInFullVersion));
		assertEquals(4, settings.getPowerButtonAction());
		assertEquals(3, settings.getAutoShutoffTime());
	}

	@Test
	public void laterLaunchStaysOnTheSplashWhoseButtonsOpenTheirScreens() {
		settings.setFirstTimeUsed(false);
		SupportSplash splash = launch();
		// After first use, the splash stays open and starts nothing by itself.
		assertNull(nextActivity());

		int[] buttons = {R.id.fullversionImg, R.id.okIllBuyBtn, R.id.notnow};
		// The two buy buttons ask to unlock and "not now" does not. The default passed to
		// getBooleanExtra is the opposite value, so a missing extra fails the check.
		boolean[] unlock = {true, true, false};
		for (int i = 0; i < buttons.length; i++) {
			click(splash, buttons[i]);
			Intent intent = nextActivity();
			assertEquals(TactilePlayerActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(unlock[i], intent.getBooleanExtra(SupportSplash.REQUEST_TO_UNLOCK, !unlock[i]));
		}
		click(splash, R.id.shareBtn);
		Intent chooser = nextActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertNotNull(share.getStringExtra(Intent.EXTRA_TEXT));
		click(splash, R.id.tweetTp);
		Intent tweet = nextActivity();
		assertEquals(Intent.ACTION_VIEW, tweet.getAction());
		assertEquals("twitter.com", tweet.getData().getHost());
		click(splash, R.id.liketpImg);
		Intent like = nextActivity();
		assertEquals(Intent.ACTION_VIEW, like.getAction());
		assertEquals("https://page.example/app", like.getDataString());
	}

	@Test
	public void unlockedUserSkipsTheSplashOnEveryLaunch() {
		settings.setFirstTimeUsed(false);
		settings.setLocalIsFullVersionUnlocked(true);
		launch();
		// The true default makes a missing extra fail, as in the splash test above.
		assertFalse(nextActivity().getBooleanExtra(SupportSplash.REQUEST_TO_UNLOCK, true));
	}

	@Test
	public void serviceToggleStopsARunningServiceAndStartsAStoppedOne() {
		// The service is marked as running before opening, so the toggle starts checked and
		// opening starts nothing. The list is changed again before the second click so that the
		// click starts the service.
		serviceRunning(true);
		TactilePlayerActivity activity = open(false);
		assertTrue(startedServices().isEmpty());
		assertTrue(checked(activity, R.id.serviceToggle));
		click(activity, R.id.serviceToggle);
		assertEquals(SERVICE, shadowOf(app).getNextStoppedService().getComponent().getClassName());
		serviceRunning(false);
		click(activity, R.id.serviceToggle);
		assertEquals(List.of(SERVICE), startedServices());
	}

	@Test
	public void freeSettingsAreSavedAndShown() {
		TactilePlayerActivity activity = open(false);
		click(activity, R.id.singleTriggerFixBox);
		assertTrue(settings.getUseSinglePressTriggerFix());
		click(activity, R.id.singleTriggerFixBox);
		assertFalse(settings.getUseSinglePressTriggerFix());
		((SeekBar) activity.findViewById(R.id.responseTimeOffset)).setProgress(3);
		// setProgress calls its listener at once, so the offset is saved without idling. Spinner
		// selections are delivered later and do need an idle.
		assertEquals(3, settings.getResponseTimeOffset());
		assertEquals(responseTimeText("0.4"), ((TextView) activity.findViewById(R.id.responseTimeText)).getText().toString());
		spinner(activity, R.id.tOpSpinner).setSelection(0);
		idle();
		assertEquals(0, settings.getToggleOption());
	}

	@Test
	public void mediaPlayerSpinnerListsInstalledPlayersAndSavesTheChoice() {
		installPlayer("com.android.settings");
		installPlayer("com.example.player");
		Spinner players = spinner(open(false), R.id.mediaPlayerSpinner);
		// There are three rows: the two fixed options, then each installed media-button app except
		// com.android.settings, which the list leaves out.
		assertEquals(3, players.getCount());
		assertEquals(app.getString(R.string.useMostRecentOption), ((IconifiedText) players.getItemAtPosition(0)).getText());
		assertEquals(app.getString(R.string.useLegacySimulateHeadsetOption), ((IconifiedText) players.getItemAtPosition(1)).getText());
		assertEquals("com.example.player", ((IconifiedText) players.getItemAtPosition(2)).getText().toString());
		players.setSelection(2);
		idle();
		assertEquals("com.example.player", settings.getSpecificPlayerPackage());
		// Reopening the screen shows the saved package back at its position, and positions 0 and 1
		// then save the two marker values.
		players = spinner(open(false), R.id.mediaPlayerSpinner);
		assertEquals(2, players.getSelectedItemPosition());
		String[] markers = {TactilePlayerSettings.USE_MOST_RECENT_MEDIA_PACKAGE, TactilePlayerSettings.USE_LEGACY_SIMULATE_HEADSET_BUTTONS};
		for (int i = 0; i < markers.length; i++) {
			players.setSelection(i);
			idle();
			assertEquals(markers[i], settings.getSpecificPlayerPackage());
		}
	}

	@Test
	public void lockedFullVersionControlsGoBackAndShowTheBuyAlert() {
		TactilePlayerActivity activity = open(false);
		int[] boxes = {R.id.useNoti, R.id.startOnBootBox, R.id.headsetStateBox};
		// On a locked screen each box is expected to spring back after the click with the buy
		// alert showing, so notifications stay on and the other two stay off.
		boolean[] kept = {true, false, false};
		for (int i = 0; i < boxes.length; i++) {
			click(activity, boxes[i]);
			assertEquals(kept[i], checked(activity, boxes[i]));
			alertShowing(R.string.onlyInFullVersion).dismiss();
		}
		assertTrue(settings.getUseNotifications());
		assertFalse(settings.getStartServiceOnBoot() || settings.getDetectHeadsetState());

		int[] spinners = {R.id.autoShutoffSpinner, R.id.powerActionSpinner, R.id.volUpActionSpinner, R.id.volDownActionSpinner};
		// Choosing position 3 on each locked spinner is expected to bounce back to the saved
		// value. The check on the settings below confirms that those values are unchanged.
		int[] back = {1, 0, 1, 2};
		for (int i = 0; i < spinners.length; i++) {
			spinner(activity, spinners[i]).setSelection(3);
			idle();
			assertEquals(back[i], spinner(activity, spinners[i]).getSelectedItemPosition());
			alertShowing(R.string.onlyInFullVersion).dismiss();
		}
		int[] saved = {settings.getAutoShutoffTime(), settings.getPowerButtonAction(), settings.getVolumeUpAction(), settings.getVolumeDownAction()};
		assertEquals(List.of(1, 0, 1, 2), List.of(saved[0], saved[1], saved[2], saved[3]));
	}

	@Test
	public void unlockedFullVersionControlsSaveEachChange() {
		settings.setLocalIsFullVersionUnlocked(true);
		TactilePlayerActivity activity = open(false);
		assertEquals(View.GONE, activity.findViewById(R.id.buyNowButton).getVisibility());
		click(activity, R.id.useNoti);
		click(activity, R.id.startOnBootBox);
		click(activity, R.id.headsetStateBox);
		assertFalse(settings.getUseNotifications());
		assertTrue(settings.getStartServiceOnBoot() && settings.getDetectHeadsetState());
		for (int id : new int[] {R.id.autoShutoffSpinner, R.id.powerActionSpinner, R.id.volUpActionSpinner, R.id.volDownActionSpinner}) {
			spinner(activity, id).setSelection(3);
			idle();
		}
		assertEquals(List.of(3, 3, 3, 3), List.of(settings.getAutoShutoffTime(), settings.getPowerButtonAction(), settings.getVolumeUpAction(), settings.getVolumeDownAction()));
		assertNull(alertShowing(R.string.onlyInFullVersion));
	}

	@Test
	public void buyingAsksBillingAndStaysLockedWhileUnpaid() {
		TactilePlayerActivity activity = open(false);
		// One buy request comes from the buy button and one from the buy alert's positive button.
		// With nothing owned, the app stays locked and the button stays visible.
		click(activity, R.id.buyNowButton);
		click(activity, R.id.useNoti);
		press(alertShowing(R.string.onlyInFullVersion), DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of(SKU, SKU), buyRequests);
		assertFalse(settings.getLocalIsFullVersionUnlocked());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buyNowButton).getVisibility());

		// Once billing has disconnected, a buy click makes no request and shows the canceled toast
		// instead.
		activity.serviceConn.onServiceDisconnected(null);
		click(activity, R.id.buyNowButton);
		assertEquals(2, buyRequests.size());
		assertEquals(CANCELED, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unlockRequestStartsBuyingAsSoonAsBillingConnects() {
		// The unlock request starts a purchase as soon as billing connects during opening, with no
		// click.
		open(true);
		assertEquals(List.of(SKU), buyRequests);
	}

	@Test
	public void ownedFullVersionIsRestoredOnConnecting() {
		// An owned SKU found on connecting unlocks the app, hides the buy button, tells the widget
		// by broadcast and starts no purchase.
		billing.addOwnedSku(SKU);
		TactilePlayerActivity activity = open(true);
		assertTrue(settings.getLocalIsFullVersionUnlocked());
		assertEquals(View.GONE, activity.findViewById(R.id.buyNowButton).getVisibility());
		assertTrue(broadcastSent(TPWidgetProvider.FULL_VERSION_UNLOCKED));
		assertTrue(buyRequests.isEmpty());
	}

	@Test
	public void purchaseResultUnlocksOnlyWhenBillingConfirmsIt() {
		TactilePlayerActivity activity = open(false);
		// RESULT_OK alone is not enough: with nothing owned, the result toasts canceled. With the
		// SKU owned, request code 1002 is still expected to unlock nothing, and RESULT_CANCELED
		// toasts canceled again.
		activity.onActivityResult(1001, Activity.RESULT_OK, null);
		assertEquals(CANCELED, ShadowToast.getTextOfLatestToast());
		billing.addOwnedSku(SKU);
		activity.onActivityResult(1002, Activity.RESULT_OK, null);
		activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
		assertEquals(CANCELED, ShadowToast.getTextOfLatestToast());
		assertFalse(settings.getLocalIsFullVersionUnlocked());

		// Only request code 1001 with RESULT_OK, together with the SKU owned, unlocks the app.
		activity.onActivityResult(1001, Activity.RESULT_OK, null);
		assertEquals("Full version options and widget unlocked!", ShadowToast.getTextOfLatestToast());
		assertTrue(settings.getLocalIsFullVersionUnlocked());
		assertEquals(View.GONE, activity.findViewById(R.id.buyNowButton).getVisibility());
		assertTrue(broadcastSent(TPWidgetProvider.FULL_VERSION_UNLOCKED));
	}

	@Test
	public void seeMoreAlertOpensTheStoreSearchOrCloses() {
		TactilePlayerActivity activity = open(false);
		// Tapping the image asks whether to see more. The positive button opens a store search,
		// and the negative button closes the alert with nothing started.
		click(activity, R.id.tpImage);
		press(alertShowing(R.string.seeMoreAlertMessage), DialogInterface.BUTTON_POSITIVE);
		Intent store = nextActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("/store/search", store.getData().getPath());
		click(activity, R.id.tpImage);
		press(alertShowing(R.string.seeMoreAlertMessage), DialogInterface.BUTTON_NEGATIVE);
		assertNull(alertShowing(R.string.seeMoreAlertMessage));
		assertNull(nextActivity());
	}

	/** Connects billing up to the given number of times, until the share prompt shows. */
	private AlertDialog connectUntilSharePrompt(TactilePlayerActivity activity, int connections) {
		// Each call made by hand counts as a further billing connection, on top of the one made
		// when the screen opened.
		for (int i = 0; i < connections; i++) {
			activity.serviceConn.onServiceConnected(null, billing);
			if (alertShowing(R.string.shareAlertMessage) != null) {
				return alertShowing(R.string.shareAlertMessage);
			}
		}
		return null;
	}

	@Test
	public void sharePromptShowsOnEveryEighthConnectionUntilNever() {
		TactilePlayerActivity activity = open(false);
		// Opening already connected once, so seven more connections reach the eighth and show the
		// prompt. The neutral button puts it off: the next seven show nothing, and one more, the
		// sixteenth, shows it again.
		press(connectUntilSharePrompt(activity, 7), DialogInterface.BUTTON_NEUTRAL);
		assertNull(connectUntilSharePrompt(activity, 7));
		press(connectUntilSharePrompt(activity, 1), DialogInterface.BUTTON_POSITIVE);
		Intent chooser = nextActivity();
		assertEquals(app.getString(R.string.sharePromt), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(app.getString(R.string.shareSubject), share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(app.getString(R.string.shareBodyMessage), share.getStringExtra(Intent.EXTRA_TEXT));
		// After sharing, eight more connections reach the twenty-fourth, which shows the prompt
		// again. The negative button stops it for good, so sixteen more connections show nothing.
		press(connectUntilSharePrompt(activity, 8), DialogInterface.BUTTON_NEGATIVE);
		assertNull(connectUntilSharePrompt(activity, 16));
	}
}
