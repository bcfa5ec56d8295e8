/*
 * When a broadcast arrives, starts the print foreground service, but only if the URL, code and
 * token have all been saved. Any failure to start is swallowed.
 */
package pe.renrorex.printserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public final class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AgentPreferences.load(context).isComplete()) return;
        try {
            ContextCompat.startForegroundService(context, new Intent(context, PrintForegroundService.class));
        } catch (Exception ignored) {
            // A failed start is ignored.
        }
    }
}
