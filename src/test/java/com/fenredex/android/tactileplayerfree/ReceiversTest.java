/*
 * Checks the app's broadcast receivers. The boot receiver should start TactilePlayerService only
 * after boot with start-on-boot on, and the TPWidgetProvider widget should show and toggle the
 * service state. Broadcasts are queued, so each one is followed by idling the main looper before
 * its effects are read.
 */
package com.fenredex.android.tactileplayerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;

public class ReceiversTest extends AppTestBase {

	@Test
	public void bootStartsTheServiceOnlyWhenStartOnBootIsOn() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(List.of(), startedServices());
		settings.setStartServiceOnBoot(true);
		// A package-replaced intent handed straight to onReceive is expected to start nothing,
		// even with start-on-boot on.
		new TPBootReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		assertEquals(List.of(), startedServices());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(List.of(SERVICE), startedServices());
	}

	private void assertStatus(ShadowAppWidgetManager widgets, int widget, int text, int color) {
		TextView status = widgets.getViewFor(widget).findViewById(R.id.tpWidgetStatus);
		assertEquals(app.getString(text), status.getText().toString());
		assertEquals(color, status.getCurrentTextColor());
	}

	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		idle();
	}

	@Test
	public void widgetOffersTheFullVersionUntilUnlockedThenShowsAndTogglesTheService() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int widget = widgets.createWidget(TPWidgetProvider.class, R.layout.widget_layout);
		assertStatus(widgets, widget, R.string.buyWidgetText, Color.GRAY);
		// performClick returns false when no click listener is set, so the locked widget's toggler
		// is expected to have none.
		assertFalse(widgets.getViewFor(widget).findViewById(R.id.tpToggler).performClick());

		settings.setLocalIsFullVersionUnlocked(true);
		broadcast(TPWidgetProvider.FULL_VERSION_UNLOCKED);
		assertStatus(widgets, widget, R.string.widget_off, Color.WHITE);
		widgets.getViewFor(widget).findViewById(R.id.tpToggler).performClick();
		idle();
		assertEquals(List.of(SERVICE), startedServices());

		// The running list is set before the broadcast that redraws the widget, so the widget's
		// redraw sees the service state being tested.
		serviceRunning(true);
		broadcast(TPWidgetProvider.TP_SERVICE_ON);
		assertStatus(widgets, widget, R.string.widget_on, Color.GREEN);
		widgets.getViewFor(widget).findViewById(R.id.tpToggler).performClick();
		idle();
		// The click stops the service rather than starting it, because the service is listed as
		// running at this point.
		assertEquals(SERVICE, shadowOf(app).getNextStoppedService().getComponent().getClassName());
		serviceRunning(false);
		broadcast(TPWidgetProvider.TP_SERVICE_OFF);
		assertStatus(widgets, widget, R.string.widget_off, Color.WHITE);
	}
}
