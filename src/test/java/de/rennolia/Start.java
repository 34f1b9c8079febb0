/*
 * Plays a scripted session against speedbox and prints what the screen shows after each step, then
 * saves a PNG of the whole window. run() grants fine location, sets the GPS provider from -Dgps,
 * launches the activity, then reads the -Dinput file line by line. Each step is applied, the main
 * looper is run so the app has reacted, and show() prints the labels, the ad state, any open
 * dialog and any activity the app started. A restart replaces the controller, so show() and later
 * menu clicks always reach the current activity.
 */
package de.rennolia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The host's part: installs and launches speedbox under Robolectric, then plays the steps of the
 * file named by -Dinput, one a line: "latitude longitude speed accuracy" (a GPS fix), a menu
 * item's id name, a dialog button's word, or "restart". -Dgps=off starts with GPS disabled.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/**
	 * Replaced on restart; every later step uses the new activity.
	 */
	private ActivityController<speedbox> controller;

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Any value other than "off", or none at all, leaves GPS enabled.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, !"off".equals(System.getProperty("gps")));
		controller = Robolectric.buildActivity(speedbox.class).setup();
		show("start");
		for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
			String step = line.trim();
			String[] f = step.split("\\s+");
			// Blank lines are skipped before show(), so they print nothing.
			if (step.isBlank()) {
				continue;
			} else if (f.length == 4) {
				Location l = new Location(LocationManager.GPS_PROVIDER);
				l.setLatitude(Double.parseDouble(f[0]));
				l.setLongitude(Double.parseDouble(f[1]));
				l.setSpeed(Float.parseFloat(f[2]));
				l.setAccuracy(Float.parseFloat(f[3]));
				l.setTime(System.currentTimeMillis());
				shadowOf(lm).simulateLocation(l);
			} else if (step.equals("restart")) {
				// Tears down as a real exit would, then sets up a fresh activity as on relaunch.
				controller.pause().stop().destroy();
				controller = Robolectric.buildActivity(speedbox.class).setup();
			} else if (step.startsWith("menu")) {
				// Looks up the static R.id field named exactly like the step, such as menuReset.
				// An unknown name throws NoSuchFieldException.
				shadowOf(controller.get()).clickMenuItem(R.id.class.getField(step).getInt(null));
			} else {
				// Any other word is matched against the latest dialog's button texts. With no
				// dialog or no match the step does nothing but is still printed.
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				for (int b : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
					if (d != null && d.getButton(b) != null && d.getButton(b).getText().toString().equals(step)) {
						d.getButton(b).performClick();
					}
				}
			}
			// Runs every step's queued UI work before show() reads the screen.
			shadowOf(Looper.getMainLooper()).idle();
			show(step);
		}
		Thread.sleep(1300); // lets the app's timer hand the history to the graph once more
		shadowOf(Looper.getMainLooper()).idle();
		View screen = controller.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Animation turn = controller.get().findViewById(R.id.SpeedoDial).getAnimation();
		if (turn != null) {
			turn.setStartTime(-1000); // shows the needle's last turn at its end, as a screen would
		}
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved as target/screen.png");
	}

	private void show(String step) {
		speedbox a = controller.get();
		System.out.println("> " + step + "\n  speed: " + text(a, R.id.SpeedLabel) + " | distance: "
				+ text(a, R.id.DistanceLabel) + " | " + text(a, R.id.MaxSpeedLabel) + " | debug: "
				+ text(a, R.id.debugLabel) + " | ad enabled: " + a.findViewById(R.id.ad).isEnabled());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d != null && d.isShowing()) {
			System.out.println("  dialog: " + shadowOf(d).getMessage());
		}
		// getNextStartedActivity consumes the intent, so each started activity is printed once,
		// after the step that started it.
		Intent started = shadowOf(a).getNextStartedActivity();
		if (started != null) {
			System.out.println("  started activity: " + started.getAction());
		}
	}

	private static String text(speedbox a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
