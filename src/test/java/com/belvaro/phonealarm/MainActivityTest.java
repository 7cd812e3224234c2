/*
 * Launches MainActivity from the manifest's launcher intent and checks its main screen. Each of
 * three rows opens a single-choice dialog, and the pick is shown in the row and saved as an int
 * preference. The imgAction image arms or disarms an RTC_WAKEUP alarm that starts AlarmService and
 * posts notification 0. Helpers read labels, the image's source drawable, saved ints, the next
 * alarm and the notification through Robolectric shadows. Further tests cover the stop broadcast
 * across the lifecycle and the push, ad and rate-dialog code the activity uses.
 */
package com.belvaro.phonealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** MainActivity as the manifest's launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Application app;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void launch() {
		app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails early if the manifest's launcher is another activity, since every test here starts
		// from MainActivity.
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		activity = controller.get();
	}

	private String label(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int image() {
		// getCreatedFromResId gives the resource the drawable was loaded from, so it can be
		// compared with R.drawable.start or stop.
		return shadowOf(((ImageView) activity.findViewById(R.id.imgAction)).getDrawable()).getCreatedFromResId();
	}

	/** Taps a row and picks an entry of the dialog it opens. */
	private AlertDialog choose(int row, int which) {
		activity.findViewById(row).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(dialog.getListView()).performItemClick(which);
		assertFalse(dialog.isShowing());
		return dialog;
	}

	private int saved(String key) {
		return PreferenceManager.getDefaultSharedPreferences(app).getInt(key, -1);
	}

	private void restart() {
		// Tears the activity down fully and builds a new one. What it shows afterwards must come
		// from saved preferences, not from fields of the old instance.
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private ScheduledAlarm nextAlarm() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
	}

	private boolean notified() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(0) != null;
	}

	@Test
	public void mainScreenShowsDefaultsAndStartImage() {
		// Alarm type defaults to index 2 (the checked entry in the next test), and both delays
		// default to 10 seconds.
		assertEquals("نغمة او هزاز", label(R.id.txtAlarmType));
		assertEquals("After 10 seconds", label(R.id.txtStart));
		assertEquals("After 10 seconds", label(R.id.txtStop));
		assertEquals(R.drawable.start, image());
	}

	@Test
	public void alarmTypeDialogChecksCurrentAndSavesChoice() {
		activity.findViewById(R.id.alarmtype).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(3, dialog.getListView().getCount());
		assertEquals(2, dialog.getListView().getCheckedItemPosition());
		shadowOf(dialog.getListView()).performItemClick(1);
		assertEquals("هزاز", label(R.id.txtAlarmType));
		assertEquals(1, saved("نوع التحذير"));
	}

	@Test
	public void startDelayIsSavedAndKeptAfterRestart() {
		assertEquals(4, choose(R.id.start_time, 1).getListView().getCount());
		// Right after a pick, the label's prefix differs from the one shown after a restart, when
		// the saved index is read back.
		assertEquals("بعد 30 seconds", label(R.id.txtStart));
		assertEquals(1, saved("تشغيل"));
		restart();
		assertEquals("After 30 seconds", label(R.id.txtStart));
	}

	@Test
	public void endlessStopShowsWithoutPrefix() {
		assertEquals(4, choose(R.id.stop_time, 3).getListView().getCount());
		assertEquals("Endless", label(R.id.txtStop));
		assertEquals(3, saved("توقف"));
		restart();
		assertEquals("Endless", label(R.id.txtStop));
	}

	@Test
	public void armingSchedulesServiceAfterChosenDelay() {
		choose(R.id.start_time, 3);
		long now = System.currentTimeMillis();
		activity.findViewById(R.id.imgAction).performClick();
		assertEquals(R.drawable.stop, image());
		assertTrue(notified());
		ScheduledAlarm alarm = nextAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// Start index 3 means 300 s, so the alarm is due at now + 300000 ms. The 1000 ms tolerance
		// covers the time between reading now and the click.
		assertEquals(now + 300 * 1000, alarm.triggerAtTime, 1000);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmService.class.getName(), intent.getComponent().getClassName());
		// The stop and alarm-type indices travel as extras. 0 and 2 are their defaults, since only
		// the start delay was changed.
		assertEquals(0, intent.getIntExtra("STOP", -1));
		assertEquals(2, intent.getIntExtra("ALARMTYPE", -1));
	}

	private void assertDisarmed() {
		assertNull(nextAlarm());
		assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(notified());
	}

	@Test
	public void secondTapDisarms() {
		activity.findViewById(R.id.imgAction).performClick();
		activity.findViewById(R.id.imgAction).performClick();
		assertEquals(R.drawable.start, image());
		assertDisarmed();
	}

	@Test
	public void leavingTheScreenDisarms() {
		activity.findViewById(R.id.imgAction).performClick();
		controller.pause().stop().destroy();
		assertDisarmed();
	}

	/** Counts the stopService calls that the service's stop broadcast causes. */
	private int stopsAfterStopBroadcast() {
		// Each getNextStoppedService call removes one recorded stop, so this empty loop drains the
		// stops left by earlier steps.
		while (shadowOf(app).getNextStoppedService() != null) {
		}
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Intent.ACTION_MAIN).putExtra("SERVICE_STATUS", false));
		// LocalBroadcastManager.sendBroadcast delivers through a main-thread handler, so the
		// looper must idle before any receiver has run.
		shadowOf(Looper.getMainLooper()).idle();
		int stops = 0;
		while (shadowOf(app).getNextStoppedService() != null) {
			stops++;
		}
		return stops;
	}

	@Test
	public void stopBroadcastReachesOnlyTheLiveScreenOnce() {
		// Cycling through these callbacks would make a receiver that was registered more than once
		// answer more than once. Exactly one stop is expected, and none once the activity is
		// destroyed.
		controller.pause().stop().restart().resume().pause().resume();
		assertEquals(1, stopsAfterStopBroadcast());
		controller.pause().stop().destroy();
		assertEquals(0, stopsAfterStopBroadcast());
	}

	@Test
	public void pushRegistrationOutcomeIsLogged() {
		// The PushManager stub answers every registration with onError, so the first line under
		// this tag is the error case.
		assertTrue(ShadowLog.getLogsForTag("PushAppsDemo").get(0).msg.startsWith("PUSHAPPS ERROR: "));
	}

	@Test
	public void bannerLoadsAndInterstitialShowsOnceLoaded() {
		// The AdView stub keeps the request passed to loadAd in its private request field, so a
		// non-null value means a banner load was asked for.
		assertNotNull(ReflectionHelpers.getField(activity.findViewById(R.id.adView), "request"));
		// The InterstitialAd stub logs one line under this tag per show() call, so a count of 1
		// means show() ran once.
		assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
	}

	@Test
	@Config(instrumentedPackages = "com.kskkbys.rate") // its clock is the host's
	public void rateDialogShowsOnceCriteriaMet() {
		// If each activity start counts, the launch plus these nine restarts make 10 starts, which
		// is MIN_STARTS. No time has passed yet, so no dialog is shown.
		for (int i = 1; i < 10; i++) {
			controller.pause().stop().restart().resume();
		}
		assertNull(ShadowAlertDialog.getLatestDialog());
		// Seven days is exactly DAYS. since then equals 604800000 ms, which is not less than the
		// limit, so the next start shows the dialog.
		ShadowSystemClock.advanceBy(Duration.ofDays(7));
		controller.pause().stop().restart().resume();
		assertEquals("Rate this app", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle());
	}

	@Test
	public void optionsMenuIsInflated() {
		assertNotNull(activity.getActionBar());
		// onCreatePanelMenu returns true when the options menu should be shown. RoboMenu is
		// Robolectric's stand-alone menu for this check.
		assertTrue(activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(activity)));
	}
}
