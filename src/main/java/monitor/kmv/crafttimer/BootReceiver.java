package monitor.kmv.crafttimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * AlarmManager forgets every alarm on a restart, so the boot broadcast starts ReTiming, which arms
 * the saved timer and alarm again. From Android O it runs as a foreground service.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, new Intent(context, ReTiming.class));
    }
}
