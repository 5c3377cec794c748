/*
 * Stand-in for the GCM client library's GCMRegistrar, which no package registry serves. Google's
 * push service can't be had here: this keeps the registration id on the device and hands it to the
 * app's GCMIntentService the way the push service would, as a REGISTRATION intent.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** The push service needs API 8 or later. */
    public static void checkDevice(Context context) {
        // Only the API level is checked here; the GCM library's checkDevice also throws when the
        // Google services framework package is missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            throw new UnsupportedOperationException("Device must be at least API Level 8");
        }
    }

    /** The app must declare its C2D_MESSAGE permission and the service that gets the intents. */
    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    public static void register(Context context, String... senderIds) {
        String regId = getRegistrationId(context);
        if (regId.length() == 0) {
            // The id is made on the device from the first sender id and a random UUID, and it is
            // reused once stored; the GCM library asks Google's push service for it instead.
            regId = senderIds[0] + ":" + UUID.randomUUID();
            prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
        }
        context.startService(registrationIntent(context).putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId));
    }

    public static void unregister(Context context) {
        prefs(context).edit().remove(PROPERTY_REG_ID).commit();
        context.startService(registrationIntent(context).putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, context.getPackageName()));
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    private static Intent registrationIntent(Context context) {
        return new Intent(GCMBaseIntentService.INTENT_REGISTRATION)
                .setClassName(context, context.getPackageName() + ".GCMIntentService");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
