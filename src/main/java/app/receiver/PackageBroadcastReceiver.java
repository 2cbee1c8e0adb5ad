/*
 * Handles a broadcast by logging a trace and initialising Preferences with the receiver's context,
 * without reading the intent. PackageEvent lists two event kinds, newinstall and update.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.Preferences;
import app.util.LogUtils;

public class PackageBroadcastReceiver extends BroadcastReceiver {

    public enum PackageEvent {
        newinstall,
        update
    }

    @Override
    public void onReceive( Context context, Intent intent ) {
        LogUtils.logTrace("PackageBroadcast.onReceive()");
        Preferences.init(context);
    }

    public void handleEvent( Context context, Intent intent, String src ) {

    }
}
