/*
 * Thin static wrappers around platform calls that exist only from a given API level, each marked
 * with @RequiresApi and simply forwarding its arguments to the named constructor or method.
 * ReTiming calls the channel wrapper only after its own SDK_INT check.
 */
package monitor.kmv.crafttimer;

import android.app.NotificationChannel;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

final class ApiModelHelper {
   @RequiresApi(Build.VERSION_CODES.O)
   static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
      return new NotificationChannel(id, name, importance);
   }
   @RequiresApi(Build.VERSION_CODES.M)
   static Context getContext(SlideSetting slideSetting) {
      return slideSetting.getContext();
   }

   @RequiresApi(Build.VERSION_CODES.O_MR1) static void setShowWhenLocked(AlarmActivity alarmActivity, boolean showWhenLocked) {
      alarmActivity.setShowWhenLocked(showWhenLocked);
   }

   @RequiresApi(Build.VERSION_CODES.M) static void requestPermissions(SlideSetting slideSetting, String[] permissions,int requestCode) {
      slideSetting.requestPermissions(permissions, requestCode);
   }
}
