/*
 * Stand-in for the PushApps push service's PushManager (a server that can't be had). There is no
 * push server here: registering for events reports that through onError.
 */
package com.groboot.pushapps;

import android.content.Context;

public class PushManager {
	private static PushManager instance;

	private final Context context;
	private final String projectId;
	private final String appToken;
	private int notificationIcon;

	private PushManager(Context context, String projectId, String appToken) {
		this.context = context;
		this.projectId = projectId;
		this.appToken = appToken;
	}

	public static void init(Context context, String projectId, String appToken) {
		instance = new PushManager(context, projectId, appToken);
	}

	public static PushManager getInstance(Context context) {
		return instance;
	}

	public void setNotificationIcon(int iconResId) {
		notificationIcon = iconResId;
	}

	public void registerForRegistrationEvents(PushAppsRegistrationInterface listener) {
		listener.onError(context, "no push server here: project " + projectId + " with token " + appToken
				+ " is not registered");
	}
}
