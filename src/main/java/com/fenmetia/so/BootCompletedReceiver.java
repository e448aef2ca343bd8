/*
 * Each broadcast this receiver gets schedules a repeating wake-up alarm that starts
 * NotifyingDailyService from now on. The PendingIntent uses request code 0 and
 * FLAG_UPDATE_CURRENT, so a later broadcast matches it and replaces the alarm rather than adding a
 * second one.
 */
package com.fenmetia.so;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Calendar cal = Calendar.getInstance();
        PendingIntent pintent = PendingIntent.getService(context, 0, new Intent(context, NotifyingDailyService.class), PendingIntent.FLAG_UPDATE_CURRENT );
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // start now and repeat every 30 seconds
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), (AlarmManager.INTERVAL_HOUR / 120 ),pintent);

    }

}
