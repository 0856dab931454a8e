/*
 * Broadcast receiver that opens AlarmActivity and passes on the boolean mode flag from the
 * received intent, which is false when the flag is absent.
 */
package monitor.kmv.crafttimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class signalReceiver extends BroadcastReceiver {

    Intent mIntent;

    @Override
    public void onReceive(Context context, Intent signal) {
        //Запуск экрана сигнала с переданным режимом

        boolean type=signal.getBooleanExtra(MainActivity.MODE_TYPE, false);
        mIntent = new Intent(context, AlarmActivity.class);
        // NEW_TASK allows the start from the application context, which is not an activity;
        // SINGLE_TOP reuses an alarm screen already on top.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.putExtra(MainActivity.MODE_TYPE, type);
        context.getApplicationContext().startActivity(mIntent);

    }
}
