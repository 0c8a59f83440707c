/*
 * Restarts the app by scheduling HomeActivity through AlarmManager to open 100 ms from now, then
 * ending the process with System.exit(0). The alarm is held by the system and outlives the exit,
 * and FLAG_CANCEL_CURRENT replaces any earlier pending intent that has request code 123456.
 */
package com.alvetix.dukiplayer.core.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.alvetix.dukiplayer.HomeActivity;

public class AppRestarter {
    public static void restartApp(Context context) {
        int PENDING_INTENT_ID = 123456;
        Intent intent = new Intent(context, HomeActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, PENDING_INTENT_ID,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmService=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        System.exit(0);
    }

}
