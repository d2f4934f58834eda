package de.galdalio.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Leitet die Antwort des Paketinstallers an den AppUpdater weiter. */
public final class UpdateResultReceiver extends BroadcastReceiver {
    /**
     * Forwards every broadcast; receive() ignores other actions and stale sessions.
     */
    @Override public void onReceive(Context context, Intent intent) {
        AppUpdater.receive(context, intent);
    }
}
