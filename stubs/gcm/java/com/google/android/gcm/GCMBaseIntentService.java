/*
 * Stand-in for the GCM client library's GCMBaseIntentService, which no package registry serves.
 * It turns the intents the push service sends (REGISTRATION from GCMRegistrar, RECEIVE for a push
 * message, which a run or a test delivers) into the app's callbacks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    public static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + senderIds[0]);
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (INTENT_REGISTRATION.equals(intent.getAction())) {
            if (intent.hasExtra(EXTRA_ERROR)) {
                onError(context, intent.getStringExtra(EXTRA_ERROR));
            } else if (intent.hasExtra(EXTRA_UNREGISTERED)) {
                onUnregistered(context, intent.getStringExtra(EXTRA_UNREGISTERED));
            } else {
                onRegistered(context, intent.getStringExtra(EXTRA_REGISTRATION_ID));
            }
        } else if (INTENT_RECEIVE.equals(intent.getAction())) {
            // Every RECEIVE intent goes to onMessage here, whereas the GCM library hands a
            // deleted-messages notice to onDeletedMessages instead.
            onMessage(context, intent);
        }
    }
}
