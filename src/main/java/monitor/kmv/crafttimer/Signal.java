/*
 * Wraps one AlarmManager registration that wakes the device at a wall-clock time and broadcasts to
 * signalReceiver. The boolean type picks the timer or alarm slot: it goes into the MODE_TYPE extra
 * and selects the intent data URI, so the two slots are distinct PendingIntents and Stop cancels
 * only the one matching the type. Start and Stop build the same intent, which lets cancel find the
 * earlier registration.
 */
package monitor.kmv.crafttimer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public class Signal {

    //-----------------------------------------------
    private Context mContext;

    public  static final String SIG_TIMER = "monitor.kmv.crafttimer.TIMER";
    public  static final String SIG_ALARM = "monitor.kmv.crafttimer.ALARM";
    private boolean mTypeAlarm;

    private boolean mType; // type alarm: false as Alarm, true as Timer
    /**
     * An absolute time in milliseconds since the epoch, not a relative delay, since it is passed
     * with RTC_WAKEUP.
     */
    private long mDelay;

    public Signal(Context context, long delay, boolean type) {
        mContext = context;
        mDelay = delay;
        mType = type;
    }

    public void Start(){
        setTimeAlarm(true);
    }
    public void Stop(){
        setTimeAlarm(false);
    }

    private void setTimeAlarm(boolean start) {
        Intent intent = new Intent(mContext, signalReceiver.class);
        intent.setAction(MainActivity.ALARM_ACTION);
        intent.putExtra(MainActivity.MODE_TYPE, mType);

        //distribution as Alarm or Timer for AlarmManager
        if (mType)
            intent.setData(Uri.parse(SIG_TIMER));
        else
            intent.setData(Uri.parse(SIG_ALARM));

        // Lets the broadcast reach the app even while it is in the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // Android S and later require an explicit mutability flag on PendingIntents; earlier
        // versions get none. Request code 0 is shared by both slots, which stay apart because
        // intent matching compares the data URI but not extras.
        int mutable = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) mutable = PendingIntent.FLAG_MUTABLE;
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras, so
        // restarting a slot overwrites rather than duplicates.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | mutable);

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // Below N uses setExact; from N on setExactAndAllowWhileIdle so the trigger can also fire
        // while the device is idle.
        if (start)//Start
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, mDelay, pendingIntent);
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, mDelay, pendingIntent);
            }
        else alarmManager.cancel(pendingIntent);//Stop
    }

    /**
     * Stores the alarm-type flag ReTiming passes in from ALARM_TYPE.
     */
    public void TypeAlarm(boolean type){
        mTypeAlarm = type;
    }

    public Context getContext() {
        return mContext;
    }

    public long getDelay() {
        return mDelay;
    }

    public boolean isType() { return mType; }

    public void setContext(Context context) {
        mContext = context;
    }

    public void setDelay(long delay) {
        mDelay = delay;
    }

    public void setType(boolean type) { mType = type; }
}
