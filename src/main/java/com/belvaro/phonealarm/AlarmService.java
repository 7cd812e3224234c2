package com.belvaro.phonealarm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Service that waits for the first phone movement beyond the noise limit, then vibrates and/or
 * plays the default ringtone until stopped.
 */
public class AlarmService extends Service {

	private Vibrator vibe;
	private Ringtone ringtone;

	private int stop;
	private int alarmType;

	private boolean isVibrate;
	private boolean isRingtone;
	private boolean isFirst;

	private Timer mTimer = null;
	private boolean mInitialized;
	private Sensor mAccelerometer;
	private SensorManager mSensorManager;
	private float mLastX;
	private float mLastY;
	private float mLastZ;
	private final float NOISE = (float) 2.0;

	/**
	 * Equals the last stop choice in MainActivity; any smaller stop indexes stopIntervals, so 0, 1
	 * and 2 give 10 s, 30 s and 60 s.
	 */
	private final int ENDLESS_STOP = 3; // stop = 3 = endless
	final int[] stopIntervals = { 10 * 1000, 30 * 1000, 60 * 1000 }; // start with 10 seconds

	@Override
	public void onCreate() {

		/* Service created */
		isVibrate = true;
		isRingtone = true;
		isFirst = true;

		mInitialized = false;

		vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/* Service now started */

		// A sticky restart after the process was killed brings no intent; it runs as one without
		// extras.
		if (intent == null)
			intent = new Intent();
		// update from intent extras
		stop = intent.getIntExtra("STOP", ENDLESS_STOP);
		// Without extras the alarm is endless and type 2 keeps both vibration and ringtone on, as
		// set in onCreate.
		alarmType = intent.getIntExtra("ALARMTYPE", 2);

		// setup the run on alarm type
		switch (alarmType) {
		// voice
		case 0:
			isVibrate = false;
			isRingtone = true;
			break;
		// vibrate
		case 1:
			isVibrate = true;
			isRingtone = false;
			break;
		default:
			break;
		}

		// Start up the service at from updated values
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(listener, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);

		return START_STICKY;
	}

	public void onStart(Intent intent, int startid) {
		/* Service now starting */
	}

	public IBinder onBind(Intent intent) {
		/* Service will bind */
		return null;
	}

	public void onDestroy() {
		// Stop listening for movement so no alarm fires after the service ends
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(listener);
		}

		// If timer still running, need to stop
		if (mTimer != null) {
			mTimer.cancel();
		}
		vibe.cancel();

		if (ringtone.isPlaying()) {
			ringtone.stop();
		}

		/* Service ending */
		stopSelf();
	}

	private void vibrate() {
		// Unregister first so further movement cannot restart the alarm; cancelling an old timer
		// leaves one stop schedule.
		mSensorManager.unregisterListener(listener);

		// If timer still running, need to stop
		if (mTimer != null) {
			mTimer.cancel();
		}

		long[] pattern = { 0, 400, 500 };
		if (isVibrate) {
			// Repeat index 0 loops the pattern: no delay, 400 ms on, 500 ms off, until cancel.
			vibe.vibrate(pattern, 0);
		}

		if (isRingtone && !ringtone.isPlaying()) {
			ringtone.play();
		}

		if (stop < ENDLESS_STOP) { // stop at a certain time
			mTimer = new Timer();
			final int interval = stopIntervals[stop];
			// Delay 0 runs the task at once; the next run, one interval later, ends the alarm. For
			// example, stop 1 ends it after 30 s.
			mTimer.scheduleAtFixedRate(new StopServiceTask(), 0, interval);
		}
	}

	class StopServiceTask extends TimerTask {
		public void run() {
			// The first run happens immediately; skip it so the alarm lasts one full interval
			if (isFirst) {
				isFirst = false;
			} else {
				// Reset so a later schedule again skips its immediate first run.
				isFirst = true;
				mTimer.cancel();
				vibe.cancel();
				
				if (ringtone.isPlaying()) {
					ringtone.stop();
				}

				// notify the application that the service has stopped
				Intent i = new Intent(Intent.ACTION_MAIN).putExtra("SERVICE_STATUS", false);
				// Local broadcast reaches only receivers in this process; MainActivity listens for
				// ACTION_MAIN.
				LocalBroadcastManager.getInstance(AlarmService.this).sendBroadcast(i);

				stopSelf();
				stopSelf();
			}
		}
	}

	SensorEventListener listener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			
			// get values of sensor
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];

			// The first reading only sets the baseline, so at least two readings are needed before
			// the alarm can fire.
			if (!mInitialized) {
				mLastX = x;
				mLastY = y;
				mLastZ = z;
				mInitialized = true;
			} else {
				float deltaX = Math.abs(mLastX - x);
				float deltaY = Math.abs(mLastY - y);
				float deltaZ = Math.abs(mLastZ - z);

				// Changes under NOISE (2.0 m/s²) count as no movement.
				if (deltaX < NOISE)
					deltaX = (float) 0.0;
				if (deltaY < NOISE)
					deltaY = (float) 0.0;

				// The baseline moves with every reading, so deltas compare consecutive events.
				mLastX = x;
				mLastY = y;
				mLastZ = z;

				// Only X and Y are compared; equal deltas, including both zero, do nothing.
				if (deltaX > deltaY) {
					// On vibre
					vibrate();
				} else if (deltaY > deltaX) {
					// On vibre
					vibrate();
				}
			}
		}
	};
}
