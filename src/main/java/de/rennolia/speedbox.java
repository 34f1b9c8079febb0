/*
 * Runs a speedometer screen: GPS fixes from a LocListener arrive in setSpeed, which updates the
 * speed and max-speed labels, adds the fix's distance to a running total, appends the speed to a
 * 90-entry history and rotates the dial image. setup picks the unit factors and restarts a
 * once-a-second timer that redraws the history graph. Distance, unit, max speed and history are
 * saved in onPause and restored in onCreate before setup runs. An ad view starts disabled and is
 * enabled only when a background request answers 2.
 */
package de.rennolia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import arnodenhond.graphviewdemo.GraphView;

import com.admob.android.ads.AdView;
import com.admob.android.ads.SimpleAdListener;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.Timer;
import java.util.TimerTask;

public class speedbox extends Activity {

	private TextView speedLabel;
	private TextView distanceLabel;
	private ImageView speedoDial;
	private ImageView speedoUnits;
	/**
	 * Dial rotation in degrees per m/s, chosen so speedoMaxSpeed maps to the full 270 degrees; 270
	 * / 80.4 is about 3.36 for km/h.
	 */
	private float degPerMs;
	/**
	 * Dial angle reached by the last animation, used as the start angle of the next one.
	 */
	private float toDeg;
	/**
	 * Total travelled distance in meters; it is converted to km or miles only for display.
	 */
	private float distance;
	public static final String PREF_DISTANCE = "PREF_DISTANCE";
	public static final String PREF_HISTORY = "PREF_HISTORY";
	public static final String PREFS_NAME = "SpeedBoxPrefs";
	public static final String PREF_UNIT = "PREF_UNIT";
	public static final String PREF_MAXSPEED = "PREF_MAXSPEED";
	private int unit = UNIT_KMH;
	public static final int UNIT_KMH = 1;
	public static final int UNIT_MPH = 2;
	/**
	 * Speed in m/s at full dial deflection: 80.4 m/s times 3.6 is about 289 km/h, 83.3 m/s times
	 * 2.236 is about 186 mph.
	 */
	private float speedoMaxSpeed;
	/**
	 * Factor from m/s to the display unit.
	 */
	float unitconversion;
	String unitName;
	String unitNameDistance;
	float unitConversionDistance;
	private TextView maxSpeedLabel;
	/**
	 * Highest speed seen, kept in m/s so switching units needs no conversion of stored state.
	 */
	private float maxSpeed;
	private LocationManager locationManager;
	private LocListener locListener;
	private Timer drawingTimer = null;
	private AdView mAd;
	private TextView debug;
	
	private GraphView speedGraph;
	/**
	 * Recent speeds in m/s, oldest first; setSpeed drops the oldest entry once the list grows past
	 * maxHistory.
	 */
	private ArrayList<Float> history;
	private static final int maxHistory = 90;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		speedLabel = (TextView)findViewById(R.id.SpeedLabel);
		distanceLabel = (TextView)findViewById(R.id.DistanceLabel);
		speedoDial = (ImageView)findViewById(R.id.SpeedoDial);
		speedoUnits = (ImageView)findViewById(R.id.SpeedoUnits);
		speedGraph = (GraphView)findViewById(R.id.speed_graph);
		maxSpeedLabel = (TextView)findViewById(R.id.MaxSpeedLabel);
		mAd = (AdView)findViewById(R.id.ad);
		debug = (TextView)findViewById(R.id.debugLabel);
		
		// The ad stays disabled until DownloadAdTask gets a reply of 2.
		mAd.setEnabled(false);
		mAd.setAdListener(new MyAdListener());
		
		if (isOnline()) {
			Log.v("isonline: ", "true");
			new DownloadAdTask().execute("http://ads.example/sbf/sa.php");
		}

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);  
 
		// With GPS off no listener is registered here, and the dialog only opens the settings
		// screen, so no code shown registers one later.
		if ( !locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {  
			buildAlertMessageNoGps();
		} else {
			locListener = new LocListener();
			locListener.setDelegate(this);
			// Zero minimum time and distance ask for every GPS fix; fixes reach setSpeed through
			// LocListener.
			locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, locListener);
		}
		
		// Unit, distance and max speed must be read before setup, which builds the labels from
		// them.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		distance = settings.getFloat(PREF_DISTANCE, 0);
		unit = settings.getInt(PREF_UNIT, UNIT_KMH);
		maxSpeed = settings.getFloat(PREF_MAXSPEED, 0);
		
		
		// Restores the history saved by onPause; if the file is missing or unreadable, history
		// stays null and setup creates an empty list.
		try {
			FileInputStream fis = openFileInput(PREF_HISTORY);
			ObjectInputStream in = new ObjectInputStream(fis);
			history = (ArrayList<Float>) in.readObject();
			in.close();
			drawSpeedGraph();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		setup();
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}	
   
    public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        // Switching units reruns setup, which recomputes the factors, resets the dial start angle
        // to 0 and restarts the graph timer; the stored meter and m/s values stay unchanged.
        case R.id.menuUnitsKmh:
        	unit = UNIT_KMH;
        	setup();
            return true;
        case R.id.menuUnitsMph:
        	unit = UNIT_MPH;
        	setup();
        	return true;
        // Clears only distance and max speed; the history and the current dial angle remain.
        case R.id.menuReset:
        	distance = 0;
        	maxSpeed = 0;
        	distanceLabel.setText(getUnitDistance(distance));
        	maxSpeedLabel.setText("Max. Speed: " + getUnitSpeed(maxSpeed, 1));
        	return true;
        case R.id.menuInfo:
        	showInfo();
        	return true;
        default:
            return super.onOptionsItemSelected(item);
        }
	}
    
    /**
     * Sets both the speed and the distance factors; any unit other than UNIT_MPH falls back to
     * km/h.
     */
    private void setupUnits() {
    	if (unit == UNIT_MPH) {
    		speedoMaxSpeed = 83.3f;
    		unitconversion =  2.236f;
    		unitName = "mph";
    		unitConversionDistance = .6213f;
    		unitNameDistance = "mls";
    		speedoUnits.setImageResource(R.drawable.speedo_mph);
    	} else {
    		speedoMaxSpeed = 80.4f;
    		unitconversion = 3.6f;
    		unitName = "km/h";
    		unitConversionDistance = 1.0f;
    		unitNameDistance = "km";
    		speedoUnits.setImageResource(R.drawable.speedo_kmh);
    	}
    }
    
    /**
     * Must run after unit, distance and maxSpeed are known, and again whenever unit changes.
     */
    private void setup() {
    	if (history == null) {
    		history = new ArrayList<Float>(maxHistory);
    		Collections.fill(history, 0f);
    	}
    	setupUnits();
    	
    	degPerMs = 270f / speedoMaxSpeed;
    	toDeg = 0f;
    	
    	// Replaces the timer of an earlier setup, so a unit switch leaves no second one running.
    	if (drawingTimer != null) {
    		drawingTimer.cancel();
    	}
    	drawingTimer = new Timer();
    	// Redraws the graph every second, starting after 200 ms; the task hands each redraw to the
    	// UI thread, which alone changes history.
    	drawingTimer.schedule(new UpdateTimeTask(), 200, 1000);
    	
    	// The speed label shows zero until the next fix arrives.
    	speedLabel.setText(getUnitSpeed(0,0));
    	distanceLabel.setText(getUnitDistance(distance));
    	maxSpeedLabel.setText("Max. Speed: " + getUnitSpeed(maxSpeed,1));
    }
    
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Yout GPS seems to be disabled, do you want to enable it?")
               .setCancelable(false)
               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                	   	launchGPSOptions();
                   }
               })
               .setNegativeButton("No", new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                   }
               });
        final AlertDialog alert = builder.create();
        alert.show();
    }
    
    private void showInfo() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Speed V1.0.2\nAll rights reserved Alex Example\n2010\nDo not operate this software in unsafe conditions, " +
        		"like driving.")
               .setCancelable(false)
               .setPositiveButton("Ok", null);
        final AlertDialog alert = builder.create();
        alert.show();
    }
    
    private void launchGPSOptions() {
        final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS );
        startActivity(intent);
    }
    
    /**
     * Any exception, including a missing active network, counts as offline.
     */
    public boolean isOnline() {
    	boolean online = false;
    	try {
    		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    		online = cm.getActiveNetworkInfo().isConnectedOrConnecting();
    	} catch (Exception e) {
    		online = false;
    	}
    	
        return online;
    }
    
    class MyAdListener extends SimpleAdListener {
    	
    }
    
    private class DownloadAdTask extends AsyncTask<String, Void, String> {
    	 protected String doInBackground(String... urls) {
    		// Default reply when the request fails, which leaves the ad disabled.
    		String response = "0";
 			try {
 				URL url = new URL(urls[0]);
 				try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
 					// Only the first line of the reply is used; at end of stream it is null, which
 					// parseInt rejects.
 					response = in.readLine();
 				}
 			} catch (MalformedURLException e) { 
 			} catch (IOException e) { 
 			}
 			
    		return response;
        }

    	protected void onPostExecute(String result) {
    		try {
    			if (Integer.parseInt(result) == 2) {
    				mAd.setEnabled(true);
    			}
    		} catch (NumberFormatException e) {
    			// empty or non-numeric response: leave the ad disabled
    		}
    	}
    }
    
    /**
     * Sends the same request as DownloadAdTask but on the calling thread; returns 0 when the
     * request fails or the reply is not a number.
     */
    public int getAdType() {
    	int returnInt = 0;
    	
		try {
			URL url = new URL("http://ads.example/sbf/sa.php");
			String line;
			try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
				line = in.readLine();
			}
			returnInt = Integer.parseInt(line);
		} catch (MalformedURLException e) { 
		} catch (IOException e) { 
		} catch (NumberFormatException e) {
		}
		
		return returnInt;
	}
    
    class UpdateTimeTask extends TimerTask {
        public void run() {
        	runOnUiThread(new Runnable() {
        		public void run() {
        			drawSpeedGraph();
        		}
        	});
        }
    }
    
    /**
     * Copies history into an array, so the graph receives a snapshot rather than the list that
     * setSpeed keeps changing.
     */
    private void drawSpeedGraph() {
        Float[] values = new Float[history.size()];
        history.toArray(values);
		speedGraph.setValues(values);
	}
    
    /**
     * speed and _distance are in m/s and meters as delivered by Location; _distance is the step
     * since the previous accepted fix, and info only feeds the debug label.
     */
    public void setSpeed(float speed, float _distance, float accuracy, String info) {
    	Log.v("setspeed: ", "" +speed);
    	
    	debug.setText(info);
    	
    	// maxSpeed only rises here; it drops only through the reset menu item.
    	if (speed > maxSpeed) {
    		maxSpeed = speed;
    		maxSpeedLabel.setText("Max. Speed: " + getUnitSpeed(maxSpeed,1));
    	}
  
    	speedLabel.setText(getUnitSpeed(speed,0));

    	// Appending and then dropping the oldest entry keeps a sliding window of the most recent
    	// speeds.
    	history.add(speed);
    	if (history.size() > maxHistory) {
    		history.remove(0);
    	}

    	distance += _distance;
    	distanceLabel.setText(getUnitDistance(distance));
    	
    	// Arguments are evaluated left to right, so the animation starts at the previous toDeg
    	// before toDeg is set to the new angle; 10 m/s in km/h mode turns to about 33.6 degrees,
    	// pivoting at the dial's centre.
    	RotateAnimation anim = new RotateAnimation(toDeg, toDeg = degPerMs * speed, speedoDial.getWidth()/2.0f, speedoDial.getHeight()/2.0f);
    	anim.setInterpolator(new AccelerateDecelerateInterpolator());
 
    	anim.setDuration(500);
    	// Keeps the dial at the end angle after the 500 ms animation instead of snapping back.
    	anim.setFillAfter(true);
        speedoDial.startAnimation(anim);
    }
    
    /**
     * Converts m/s to the display unit with the given number of decimals; 10 m/s with 0 decimals
     * in km/h gives "36 km/h".
     */
    private String getUnitSpeed(float speed, int decimals) {
    	Formatter formatter = new Formatter();
    	
    	return formatter.format("%." + decimals + "f", unitconversion * speed) + " " + unitName;
    }
    
    /**
     * Converts meters to km or miles with two decimals; 1500 m in mph mode gives 1.5 times 0.6213,
     * shown as "0.93 mls".
     */
    private String getUnitDistance(float meters) {
    	Formatter formatter = new Formatter();
    	
    	return formatter.format("%.2f", (meters / 1000f) * unitConversionDistance) + " " + unitNameDistance;
    }	
		
    protected void onDestroy() {
    	// Stops the graph timer so no redraw is posted after the activity is gone.
    	drawingTimer.cancel();
    	// Errors while unregistering are ignored, for example when GPS was off in onCreate and
    	// locListener was never created.
    	try {
    		locationManager.removeUpdates(locListener);
    		locListener = null;
    		locationManager = null;
    	} catch (Exception e) {}
    	super.onDestroy();
    }
    
	@Override
	protected void onPause() {
		Log.v("onpayuse", "onpayuse");
		super.onPause();
		
		// Saves what onCreate restores: distance, unit and max speed as preferences, and history
		// as a serialized list in a private file.
		try {
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putFloat(PREF_DISTANCE, distance);
			editor.putInt(PREF_UNIT, unit);
			editor.putFloat(PREF_MAXSPEED, maxSpeed);
			editor.commit();
			
			try {
				FileOutputStream fos = openFileOutput(PREF_HISTORY, MODE_PRIVATE);
				ObjectOutputStream out = new ObjectOutputStream(fos);
				out.writeObject(history);
				out.close();
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}  
}
