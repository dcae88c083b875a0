/*
 * Walks the app's screens as a user would after a launcher tap. It starts from the package's
 * launch intent, builds and resumes that activity, creates every service the activity asked for,
 * and saves a PNG of the window. It then follows whatever activity the screen started next, and
 * stops when a screen starts none. Billing binds are answered by an UnpaidBillingService
 * registered up front. The running list in the activity manager grows with each service created,
 * so later screens see earlier services as running.
 */
package com.fenredex.android.tactileplayerfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.android.vending.billing.UnpaidBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: plays Android's part for a launcher tap on the app, starts each activity and service
 * that the app asks for, and saves a picture of each screen to target/screens/.
 * Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class Launch {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds every service created so far. setServices replaces the whole list, so the list is kept
	 * here and handed over again each time a service is added.
	 */
	private final List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();

	@Test
	public void launch() throws Exception {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), new UnpaidBillingService());

		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		for (int screen = 1; intent != null; screen++) {
			ActivityController<? extends Activity> controller =
					Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
			// Services are created between create and start, so a service requested in onCreate is
			// already listed as running when the activity starts and resumes.
			startRequestedServices();
			Activity activity = controller.start().postCreate(null).resume().visible().get();
			ShadowLooper.idleMainLooper();
			save(activity, screen + "-" + activity.getClass().getSimpleName());
			// This is null once the screen has started no further activity, which ends the loop;
			// the screen counter only numbers the saved files.
			intent = shadowOf(app).getNextStartedActivity();
		}
	}

	private void startRequestedServices() throws Exception {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (intent.getComponent() == null) {
				continue; // the billing binding, answered by the stand-in registered above
			}
			// Only create runs, so the service's onStartCommand is never called with this intent.
			Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class), intent).create();
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = intent.getComponent();
			running.add(info);
			shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(running);
			System.out.println("started service " + info.service.getClassName());
		}
	}

	private static void save(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, so this relies on the window having been
		// laid out at the size that the Config qualifier gives.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screens", name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file);
	}
}
