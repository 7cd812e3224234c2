/*
 * Runs AlarmService as MainActivity's alarm starts it and checks how accelerometer movement sets
 * off ringing and vibration. setUp gives Robolectric a playable default ringtone, a ring volume,
 * an accelerometer and the vibrator shadow. armAndFire saves the choices, arms the activity, sends
 * the scheduled alarm's PendingIntent and builds the service from the intent that starts. Tests
 * then feed readings through move and read the service's listener, ringtone and mTimer. move,
 * listening and ringing all use the service, so each test creates it first.
 */
package com.belvaro.phonealarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** AlarmService as MainActivity's alarm starts it. */
@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {
	private Application app;
	private Sensor accelerometer;
	private ShadowSensorManager sensors;
	private ShadowVibrator vibrator;
	private MainActivity activity;
	private ServiceController<AlarmService> controller;
	private AlarmService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// A 60000 ms, zero-delay media entry for the default ringtone URI lets Robolectric's
		// MediaPlayer shadow accept that data source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new MediaInfo(60000, 0));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(accelerometer);
		vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
	}

	/** Arms MainActivity with these saved choices, fires its alarm and runs the service it starts. */
	private void armAndFire(int alarmType, int stop) throws Exception {
		// The keys are those MainActivity saves. Alarm type 0 rings only, 1 vibrates only and 2
		// does both; stop 3 is Endless and 0 stops after 10 seconds, as the tests below expect.
		// commit() writes at once, before the activity is built.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("نوع التحذير", alarmType)
				.putInt("توقف", stop).commit();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.imgAction).performClick();
		// Robolectric's AlarmManager only records the alarm, so sending its PendingIntent is what
		// starts the service, which the shadow application then holds.
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		Intent started = shadowOf(app).getNextStartedService();
		controller = Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1);
		service = controller.get();
	}

	private void move(float x, float y) {
		sensors.sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { x, y, 9.8f }).build());
	}

	private boolean listening() {
		return sensors.hasListener(service.listener);
	}

	private boolean ringing() {
		return ((Ringtone) ReflectionHelpers.getField(service, "ringtone")).isPlaying();
	}

	@Test
	public void movementSetsOffBothAndStopsListening() throws Exception {
		armAndFire(2, 3);
		assertTrue(listening());
		move(5, 5); // the first reading is only the baseline
		move(6.9f, 3.1f); // under 2.0 in X and Y
		assertFalse(vibrator.isVibrating() || ringing());
		// Against the previous reading (6.9, 3.1), Y moves by about 2.0, but against the baseline
		// (5, 5) no axis moves that far. The alarm going off here shows readings are not measured
		// against the baseline alone.
		move(6.9f, 5.1f);
		assertTrue(vibrator.isVibrating());
		// No delay, then 400 ms on and 500 ms off. Repeat index 0 replays the whole pattern until
		// it is cancelled.
		assertArrayEquals(new long[] { 0, 400, 500 }, vibrator.getPattern());
		assertEquals(0, vibrator.getRepeat());
		assertTrue(ringing());
		assertFalse(listening());
		assertNull(ReflectionHelpers.getField(service, "mTimer")); // Endless: no stop scheduled
	}

	@Test
	public void alarmTypeChoosesRingOrVibration() throws Exception {
		armAndFire(0, 3);
		move(0, 0);
		move(3, 0);
		assertTrue(ringing());
		assertFalse(vibrator.isVibrating());
		// Ends the first service, which stops its ring and vibration, so they can't be mistaken
		// for the second service's.
		controller.destroy();

		armAndFire(1, 3);
		move(0, 0);
		move(3, 0);
		assertTrue(vibrator.isVibrating());
		assertFalse(ringing());
	}

	@Test
	public void stickyRestartWithoutIntentAlarmsEndlesslyWithBoth() {
		// The service is created with no intent and then given a null one, as Android does when it
		// restarts a sticky service. It is still expected to ring and vibrate, with no stop
		// scheduled.
		controller = Robolectric.buildService(AlarmService.class).create();
		service = controller.get();
		service.onStartCommand(null, 0, 1);
		move(0, 0);
		move(3, 0);
		assertTrue(vibrator.isVibrating() && ringing());
		assertNull(ReflectionHelpers.getField(service, "mTimer"));
	}

	@Test
	public void timedStopEndsAlarmAndResetsMainScreen() throws Exception {
		armAndFire(2, 0);
		move(0, 0);
		// A Y change of exactly 2.0 is enough here, while the 1.9 changes in the first test were
		// not.
		move(0, 2);
		assertTrue(vibrator.isVibrating());
		// Waits in real time rather than on Robolectric's clock. 11 s covers the 10-second stop
		// that index 0 selects, and idle() then runs the work queued on the main looper.
		Thread.sleep(11 * 1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(vibrator.isVibrating() || ringing());
		assertTrue(shadowOf(service).isStoppedBySelf());
		ImageView button = (ImageView) activity.findViewById(R.id.imgAction);
		assertEquals(R.drawable.start, shadowOf(button.getDrawable()).getCreatedFromResId());
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0));
	}

	@Test
	public void serviceEndStopsListening() throws Exception {
		armAndFire(2, 3);
		controller.destroy();
		assertFalse(listening());
	}

	@Test
	public void serviceEndStopsVibrationAndRing() throws Exception {
		armAndFire(2, 3);
		move(0, 0);
		move(3, 0);
		controller.destroy();
		assertFalse(vibrator.isVibrating() || ringing());
	}
}
