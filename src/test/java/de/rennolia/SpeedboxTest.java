/*
 * Drives the speedbox activity under Robolectric and checks its labels, dialogs, saved files and
 * background work. Each test starts through launch(), which keeps the ActivityController in a
 * field, so menu(), label() and savedHistory() always act on the newest activity. fix() sends a
 * simulated GPS location through the shadow LocationManager and then runs the main looper, so the
 * app has reacted before any label is read. The tests cover km/h and mph display, the accuracy
 * filter, reset, restoring values after a restart, the 90-entry history file, the timer-driven
 * graph, the ad server's answer and cleanup on destroy.
 */
package de.rennolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpeedboxTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The shadow of this manager both delivers the simulated fixes and records the listeners the
	 * app registers.
	 */
	private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	/**
	 * Replaced on every launch, so helpers called after a second launch reach the new activity.
	 */
	private ActivityController<speedbox> controller;

	private speedbox launch() {
		// setup() takes the activity through create, start, resume and visible, so onCreate and
		// onResume have run before the test sees it.
		controller = Robolectric.buildActivity(speedbox.class).setup();
		return controller.get();
	}

	/** A GPS fix at the given latitude; 0.0009° is about 100 m. */
	private void fix(double latitude, float speed, float accuracy) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		// The longitude never changes, so the distance between two fixes comes from latitude
		// alone.
		l.setLongitude(13.405);
		l.setSpeed(speed);
		l.setAccuracy(accuracy);
		shadowOf(lm).simulateLocation(l);
		// Runs whatever the delivery queued on the main looper, so labels are current when the
		// caller reads them.
		idle();
	}

	/** Launches the app and delivers 5 m/s, then 20 m/s about 100 m on. */
	private void launchAndDrive() {
		launch();
		fix(52.52, 5, 10);
		fix(52.5209, 20, 10);
	}

	private void menu(int id) {
		shadowOf(controller.get()).clickMenuItem(id);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertLabels(String speed, String distance, String maxSpeed) {
		assertEquals(speed, label(R.id.SpeedLabel));
		assertEquals(distance, label(R.id.DistanceLabel));
		assertEquals(maxSpeed, label(R.id.MaxSpeedLabel));
	}

	private String label(int id) {
		return ((TextView) controller.get().findViewById(id)).getText().toString();
	}

	/** Pauses the app and reads back the speed history that onPause wrote. */
	@SuppressWarnings("unchecked")
	private List<Float> savedHistory() throws Exception {
		controller.pause();
		try (ObjectInputStream in = new ObjectInputStream(app.openFileInput(speedbox.PREF_HISTORY))) {
			return (List<Float>) in.readObject();
		}
	}

	/**
	 * Expects zeros in every label, a LocListener registered for GPS and the keep-screen-on window
	 * flag.
	 */
	@Test
	public void startShowsZerosAndListensToGps() {
		speedbox a = launch();
		assertLabels("0 km/h", "0.00 km", "Max. Speed: 0.0 km/h");
		assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).get(0) instanceof LocListener);
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void gpsOffAsksToEnableIt() {
		// Disabled before launch, so the check made while the activity sets up already sees GPS
		// off.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is compared character for character, so a change to the app's text must be
		// matched here.
		assertEquals("Yout GPS seems to be disabled, do you want to enable it?", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());

		// A second activity is built with GPS still off, so a new dialog appears;
		// getLatestAlertDialog returns that newest one.
		launch();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		controller.pause().stop().destroy(); // no listener was registered
	}

	@Test
	public void fixesShowSpeedDistanceAndMaxSpeed() {
		launch();
		// 5 m/s × 3.6 = 18 km/h. The first fix only sets where distance is measured from, so
		// distance stays at 0.00 km.
		fix(52.52, 5, 10); // shown, and the distance reference
		assertLabels("18 km/h", "0.00 km", "Max. Speed: 18.0 km/h");
		fix(52.5209, 20, 10);
		// 20 m/s × 3.6 = 72 km/h; 52.52 to 52.5209 is 0.0009°, about 0.10 km.
		assertLabels("72 km/h", "0.10 km", "Max. Speed: 72.0 km/h");
		assertEquals(", 52.5209:13.405", label(R.id.debugLabel));

		// An accuracy of 41 is dropped while 40 is accepted on the next fix, so the limit lies
		// between them.
		fix(52.53, 30, 41); // too inaccurate: ignored
		assertLabels("72 km/h", "0.10 km", "Max. Speed: 72.0 km/h");
		fix(52.5218, 10, 40); // slower: the max speed stays
		// 10 m/s gives 36 km/h. 52.5218 is another 0.0009° past 52.5209, giving 0.20 km, so the
		// dropped fix did not move the reference.
		assertLabels("36 km/h", "0.20 km", "Max. Speed: 72.0 km/h");
	}

	@Test
	public void menuSwitchesUnits() {
		launchAndDrive();
		menu(R.id.menuUnitsMph);
		// Max 72 km/h ÷ 1.609 ≈ 44.7 mph, and 0.10 km ≈ 0.06 miles. The current speed reads 0
		// right after the switch.
		assertLabels("0 mph", "0.06 mls", "Max. Speed: 44.7 mph");
		fix(52.5218, 20, 10);
		// 72 km/h is about 44.7 mph, shown rounded as 45.
		assertEquals("45 mph", label(R.id.SpeedLabel));
		menu(R.id.menuUnitsKmh);
		// Switching back again zeroes the current speed, and the distance shows the 0.20 km
		// covered in both units.
		assertLabels("0 km/h", "0.20 km", "Max. Speed: 72.0 km/h");
	}

	@Test
	public void resetClearsDistanceAndMaxSpeedButKeepsHistory() throws Exception {
		launchAndDrive();
		menu(R.id.menuReset);
		assertLabels("72 km/h", "0.00 km", "Max. Speed: 0.0 km/h");
		// The history still holds the raw m/s values, untouched by reset.
		assertEquals(Arrays.asList(5f, 20f), savedHistory());
	}

	@Test
	public void infoShowsAbout() {
		launch();
		menu(R.id.menuInfo);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Speed V1.0.2"));
	}

	@Test
	public void valuesSurviveRestart() throws Exception {
		launchAndDrive();
		menu(R.id.menuUnitsMph);
		// Full teardown and a fresh launch. The mph choice, distance and max speed come back as
		// they were.
		controller.pause().stop().destroy();
		launch();
		assertLabels("0 mph", "0.06 mls", "Max. Speed: 44.7 mph");
		assertEquals(Arrays.asList(5f, 20f), savedHistory());
	}

	@Test
	public void historyKeepsLatest90Speeds() throws Exception {
		launch();
		for (int i = 0; i < 92; i++) {
			// Speeds 0 to 91, each fix about 11 m further north and within the accuracy limit.
			fix(52.52 + i * 0.0001, i, 10);
		}
		List<Float> history = savedHistory();
		assertEquals(90, history.size());
		// The two oldest speeds, 0 and 1, were dropped. The list runs oldest first, so it spans 2
		// to 91.
		assertEquals(2f, history.get(0), 0f);
		assertEquals(91f, history.get(89), 0f);
	}

	@Test
	public void unreadableHistoryStartsEmpty() throws Exception {
		// A file that does not deserialize as a list must not stop the app; it starts with an
		// empty history instead.
		try (OutputStream out = app.openFileOutput(speedbox.PREF_HISTORY, Context.MODE_PRIVATE)) {
			out.write("not a list".getBytes());
		}
		launchAndDrive();
		assertEquals(Arrays.asList(5f, 20f), savedHistory());
	}

	@Test
	public void timerDrawsSpeedsInGraph() throws Exception {
		speedbox a = launch();
		fix(52.52, 5, 10);
		fix(52.5209, 10, 10);
		fix(52.5218, 20, 10);
		// Real time for the app's timer thread to fire at least once.
		Thread.sleep(1300);
		assertFalse("the timer thread drew", graphDrawn(a)); // the redraw waits for the UI thread
		// The redraw the timer queued for the UI thread runs only now.
		idle();
		assertTrue(graphDrawn(a));
	}

	private static boolean graphDrawn(speedbox a) {
		View graph = a.findViewById(R.id.speed_graph);
		// createBitmap throws on a zero width or height, so this needs the graph to have been laid
		// out.
		Bitmap bitmap = Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888);
		graph.draw(new Canvas(bitmap));
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		// A fresh ARGB_8888 bitmap is all zeros, so any nonzero pixel means something was drawn.
		return Arrays.stream(pixels).anyMatch(p -> p != 0);
	}

	@Test
	public void adServerSwitchesAd() throws Exception {
		// Arrays of one element, so the handler lambda can read the answer and update the count
		// while the test changes them.
		String[] answer = {"2"};
		int[] requests = {0};
		// Port 0 lets the system pick a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests[0]++;
			byte[] body = answer[0].getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Routes plain HTTP made through Java's URL connections to the local server as a proxy,
		// whatever host the app asks for.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		PausedExecutorService executor = new PausedExecutorService();
		// AsyncTask work waits in this executor until runAll, so each launch's request runs at a
		// known point.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		try {
			assertTrue(adEnabledAfterLaunch(executor));
			assertEquals(2, controller.get().getAdType());
			answer[0] = "3";
			// An answer of "3" leaves the ad disabled, and a non-numeric answer also resets the ad
			// type to 0.
			assertFalse(adEnabledAfterLaunch(executor));
			answer[0] = "text";
			assertFalse(adEnabledAfterLaunch(executor));
			assertEquals(0, controller.get().getAdType());

			ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no active network the request count must not change, so the app skips the
			// request.
			shadowOf(cm).setActiveNetworkInfo(null);
			int before = requests[0];
			adEnabledAfterLaunch(executor);
			assertEquals(before, requests[0]);
		} finally {
			// Cleared even on failure, so later tests in the same JVM don't go through the stopped
			// server.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop(0);
		}
	}

	private boolean adEnabledAfterLaunch(PausedExecutorService executor) {
		launch();
		// Runs the queued request, then idles the main looper so that handling the result on the
		// UI thread is finished too.
		executor.runAll();
		idle();
		return controller.get().findViewById(R.id.ad).isEnabled();
	}

	@Test
	public void destroyRemovesGpsListenerAndTimers() throws Exception {
		// A snapshot taken before launch, so only timer threads started by this activity are
		// checked.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		launch();
		menu(R.id.menuUnitsMph);
		controller.pause().stop().destroy();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// java.util.Timer names its threads "Timer-" plus a number by default.
			if (t.getName().startsWith("Timer-") && !before.contains(t)) {
				// Gives a cancelled timer up to a second to finish.
				t.join(1000);
				assertFalse(t.getName() + " still runs", t.isAlive());
			}
		}
	}
}
