package monitor.kmv.crafttimer;

import android.app.NotificationChannel;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Wraps calls that need newer API levels. Callers must check SDK_INT first, as ReTiming does
 * before creating the channel.
 */
final class ApiModelHelper {
   @RequiresApi(Build.VERSION_CODES.O)
   static NotificationChannel createNotificationChannel(String notification_channel_id, CharSequence ch, int i) {
      return new NotificationChannel(notification_channel_id, ch,i);
   }
   @RequiresApi(Build.VERSION_CODES.M)
   static Context getContext(SlideSetting context) {
      return context.getContext();
   }

   @RequiresApi(Build.VERSION_CODES.O_MR1) static void setShowWhenLocked(AlarmActivity alarmActivity, boolean b) {
      alarmActivity.setShowWhenLocked(b);
   }

   @RequiresApi(Build.VERSION_CODES.M) static void requestPermissions(SlideSetting slideSetting, String[] permissions,int i) {
      slideSetting.requestPermissions(permissions, i);
   }
}
