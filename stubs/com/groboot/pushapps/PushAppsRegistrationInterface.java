/*
 * Stand-in for the PushApps push service's registration callbacks (a server that can't be had).
 */
package com.groboot.pushapps;

import android.content.Context;

public interface PushAppsRegistrationInterface {
	void onRegistered(Context ctx, String registrationId);

	void onUnregistered(Context ctx, String registrationId);

	void onError(Context ctx, String errorMessage);
}
