/*
 * Lets the user choose an alarm type, a start delay and a stop duration, and arms or disarms a
 * movement alarm run by AlarmService. Each choice is stored in the default SharedPreferences as an
 * index into the label arrays and restored in onCreate. Tapping the action image posts a
 * notification and asks AlarmManager to start the service after the chosen delay. Tapping again,
 * or a timed-stop broadcast from the service, cancels any pending start, stops the service and
 * clears the notification. The screen also sets up push registration, banner and interstitial ads,
 * and a rating prompt.
 */
package com.belvaro.phonealarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.groboot.pushapps.PushAppsRegistrationInterface;
import com.groboot.pushapps.PushManager;
import com.kskkbys.rate.RateThisApp;

import java.util.Calendar;

public class MainActivity extends Activity {
	private BroadcastReceiver mReceiver;

	private ImageView imgAction;
	/**
	 * Kept so stopAlarmService can cancel a start that has not fired yet; it stays null until the
	 * first arm.
	 */
	private PendingIntent pendingIntent;
	private Dialog dialog;
	/**
	 * Decides what a tap on the action image does; it is not persisted and is false after each
	 * onCreate.
	 */
	private boolean started;
	private TextView txtAlarmType;
	private TextView txtStart;
	private TextView txtStop;

	SharedPreferences preferences;
	/**
	 * start indexes startTimes and startIntervals, stop indexes stopTimes, and alarmType indexes
	 * alarmTypes; stop is also passed to AlarmService, which uses it to index its own
	 * stopIntervals.
	 */
	private int start;
	private int stop;
	private int alarmType;

	final CharSequence[] startTimes = { "10 seconds", "30 seconds", "1 minute", "5 minutes" };
	/**
	 * The last entry, at index 3, lines up with ENDLESS_STOP in AlarmService, so choosing it means
	 * the service never schedules a stop.
	 */
	final CharSequence[] stopTimes = { "10 seconds", "30 seconds", "1 minutes", "Endless" };
	final CharSequence[] alarmTypes = { "نغمة", "هزاز", "نغمة او هزاز" };
	/**
	 * Seconds, parallel to startTimes; for example, index 3 is "5 minutes" and 300 seconds.
	 */
	final int[] startIntervals = { 10, 30, 60, 300 };

	private InterstitialAd interstitial;
	// The AdView for the banner
	private AdView adView;

	// unique project number from Google Developers Console (https://console.developers.google.com/)
	public static final String GOOGLE_API_PROJECT_ID = "YOUR_GOOGLE_API_PROJECT_ID";

	// Push Apps application token from pushapps.mobi
	public static final String PUSHAPPS_APP_TOKEN = "YOUR_PUSHAPPS_APP_TOKEN";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Init Push Apps SDK
		PushManager.init(getApplicationContext(), GOOGLE_API_PROJECT_ID, PUSHAPPS_APP_TOKEN);

		// Optional. Change notification icon. By default - app launcher icon will be used
		PushManager.getInstance(getApplicationContext()).setNotificationIcon(R.drawable.ic_launcher);

		// Optional. Register for push notification events
		PushManager.getInstance(getApplicationContext()).registerForRegistrationEvents(new PushAppsRegistrationInterface() {

			@Override
			public void onUnregistered(Context ctx, String registrationId) {
				Log.d("PushAppsDemo", "arg1 " + registrationId);
			}

			@Override
			public void onRegistered(Context ctx, String registrationId) {
				Log.d("PushAppsDemo", "arg1 " + registrationId);
			}

			@Override
			public void onError(Context ctx, String errorMessage) {
				Log.d("PushAppsDemo", "PUSHAPPS ERROR: " + errorMessage);
			}
		});

		started = false;

		// These keys must match the ones later written by updatePreferenceValue; with nothing
		// stored, the defaults are the first start time, the first stop time and type 2.
		start = preferences.getInt("تشغيل", 0);
		stop = preferences.getInt("توقف", 0);
		alarmType = preferences.getInt("نوع التحذير", 2);
		setOptions();

		imgAction = (ImageView) findViewById(R.id.imgAction);
		imgAction.setOnClickListener(new View.OnClickListener() {

			// Starts at least after 10 seconds
			@Override
			public void onClick(View v) {
				if (!started) {
					started = true;
					imgAction.setImageResource(R.drawable.stop);

					showNotification();

					Intent intent = new Intent(MainActivity.this, AlarmService.class);
					intent.putExtra("تشغيل", start);
					intent.putExtra("STOP", stop);
					intent.putExtra("ALARMTYPE", alarmType);
					// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending start,
					// so the extras carry the current settings; FLAG_ONE_SHOT lets it be sent
					// once.
					pendingIntent = PendingIntent.getService(MainActivity.this, 0, intent,
							PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

					AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(System.currentTimeMillis());
					// With start = 1, 30 seconds are added to the current time; RTC_WAKEUP fires
					// at that wall-clock time even if the device is asleep.
					calendar.add(Calendar.SECOND, startIntervals[start]);
					alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
				} else {
					started = false;
					stopAlarmService();
				}
			}

		});

		// This local RelativeLayout shadows the int field alarmType only inside onCreate; the
		// dialog still reads and writes the field.
		RelativeLayout alarmType = (RelativeLayout) findViewById(R.id.alarmtype);
		alarmType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog = onCreateAlarmTypeDialog();
				dialog.show();
			}
		});

		RelativeLayout start_time = (RelativeLayout) findViewById(R.id.start_time);
		start_time.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog = onCreateStartTimeDialog();
				dialog.show();
			}
		});

		RelativeLayout stop_time = (RelativeLayout) findViewById(R.id.stop_time);
		stop_time.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog = onCreateStopTimeDialog();
				dialog.show();
			}
		});

		// Look up the AdView as a resource and load a request.
		adView = (AdView) this.findViewById(R.id.adView);

		// Lookup your InterstitialAd and load an ad.
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(getString(R.string.admob_intersititial));

		// Marks the emulator as a test device for both ad requests.
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();

		adView.loadAd(adRequest);
		interstitial.loadAd(adRequest);

		// Create an ad listener to control show ad automatically when it's ready to loaded
		interstitial.setAdListener(new AdListener() {
			// Display the Interstitial Ad when loaded
			public void onAdLoaded() {
				// The listener shows the interstitial as soon as it loads, so it pops up without
				// any user action.
				if (interstitial.isLoaded()) {
					interstitial.show();
				}
			}

			public void onAdOpened() {
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Leaving the activity for good cancels a pending start and ends a running alarm.
		stopAlarmService();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// We check if service has been stopped when app was closed from phone desktop
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
		// Handles the service's broadcast after a timed stop by resetting the button and removing
		// the notification. It stays registered while the screen is away, and the one from an
		// earlier resume is replaced.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The service sends false, so this returns the toggle to idle before the button
				// and notification are reset.
				started = intent.getBooleanExtra("SERVICE_STATUS", false);
				stopAlarmService();
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Fills the three labels from the current indices and keeps the views in fields, which the
	 * dialog callbacks later write to; it must run before any dialog opens.
	 */
	private void setOptions() {

		txtAlarmType = (TextView) findViewById(R.id.txtAlarmType);
		txtAlarmType.setText(alarmTypes[alarmType]);

		txtStart = (TextView) findViewById(R.id.txtStart);
		txtStart.setText("After " + startTimes[start]);

		txtStop = (TextView) findViewById(R.id.txtStop);
		// The "Endless" entry is shown on its own, while timed stops get an "After" prefix.
		if (stop == stopTimes.length - 1)
			txtStop.setText(stopTimes[stop]);
		else
			txtStop.setText("After " + stopTimes[stop]);
	}

	public void showNotification() {
		// Build notification object
		Intent intent = new Intent(this, MainActivity.class);
		// Tapping the notification opens this activity.
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
		Notification mNotification = new NotificationCompat.Builder(this).setContentTitle("تحذير الهاتف يعمل").setTicker("يعمل تحذير الهاتف").setWhen(System.currentTimeMillis())
				.setContentIntent(pIntent).setDefaults(Notification.DEFAULT_SOUND).setSmallIcon(R.drawable.ic_launcher).build();
		// Display the notification
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Id 0 is the id that stopAlarmService later clears through cancelNotification(0).
		notificationManager.notify(0, mNotification);
	}

	public void cancelNotification(int notificationId) {

		if (Context.NOTIFICATION_SERVICE != null) {
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(ns);
			nMgr.cancel(notificationId);
		}
	}

	/**
	 * commit writes synchronously; its success flag is ignored.
	 */
	private void updatePreferenceValue(String key, int value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt(key, value);
		edit.commit();
	}

	/**
	 * Safe to call when nothing is armed: it resets the button, cancels the scheduled start if one
	 * exists, and stops the service. The service's onDestroy then unregisters the sensor and
	 * silences vibration and ringtone.
	 */
	private void stopAlarmService() {
		imgAction.setImageResource(R.drawable.start);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (pendingIntent != null) {
			alarmManager.cancel(pendingIntent);
		}
		stopService(new Intent(this, AlarmService.class));
		cancelNotification(0);
	}

	/**
	 * Opens with the current type preselected; a pick updates the field, the label and the stored
	 * preference, then closes the dialog. An alarm that is already scheduled keeps the extras it
	 * was given.
	 */
	public Dialog onCreateAlarmTypeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Alarm Type").setSingleChoiceItems(alarmTypes, alarmType, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alarmType = which;

				txtAlarmType.setText(alarmTypes[alarmType]);
				updatePreferenceValue("نوع التحذير", alarmType);
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	public Dialog onCreateStartTimeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Works like the type dialog for the start delay; the new index takes effect on the next
		// arm.
		builder.setTitle("يبدأ تحذير الهاتف بعد").setSingleChoiceItems(startTimes, start, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				start = which;

				txtStart.setText("بعد " + startTimes[start]);
				updatePreferenceValue("تشغيل", start);
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	public Dialog onCreateStopTimeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Applies the same "Endless" labelling rule as setOptions before storing the new stop
		// index.
		builder.setTitle("ايقاف بعد").setSingleChoiceItems(stopTimes, stop, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				stop = which;

				if (stop == stopTimes.length - 1)
					txtStop.setText(stopTimes[stop]);
				else
					txtStop.setText("بعد " + stopTimes[stop]);

				updatePreferenceValue("توقف", stop);
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The rating library is told of each start, then decides whether to show its prompt.
		RateThisApp.onStart(this);

		// If the criteria are met, show the "Rate this app" dialog
		RateThisApp.showRateDialogIfNeeded(this);
	}
}
