/*
 * Hands the widget's list rows to a ListRemoteViewsFactory, built from the application context,
 * the WUApplication instance and the requesting intent.
 */
package pl.meldabex.wsiiz.widget;

import android.annotation.TargetApi;
import android.content.Intent;
import android.widget.RemoteViewsService;

import pl.meldabex.wsiiz.WUApplication;
import pl.meldabex.wsiiz.data.entities.ListRemoteViewsFactory;

@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
public class WidgetServiceHC extends RemoteViewsService {

    private static final String TAG = "WidgetService";

    @SuppressWarnings("deprecation")
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A new factory is created on each call, so separate requests share no factory state
        // through this service.
        return new ListRemoteViewsFactory(getApplicationContext(), (WUApplication) getApplication(), intent);
    }

}
