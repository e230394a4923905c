/*
 * Runs a home-screen clock widget that redraws every widget instance with the current 24-hour time
 * and the date, then sets a one-shot alarm for the next minute boundary. Both onUpdate and
 * onReceive call updateAppWidget for each widget ID and then SetAlarm. That alarm broadcasts
 * ACTION_NAME back to this provider, so the refresh repeats each minute until onDisabled cancels
 * it.
 */
package com.callanix.kanade.koujuclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;

/**
 * Implementation of App Widget functionality.
 */
public class KoujuClock extends AppWidgetProvider {
    static final String ACTION_NAME = "KoujuClock.Update";
    static final String CLICK_ACTION_NAME = "KoujuClock.Click";
    static int [] widgetIds = null;
    static AppWidgetManager widgetManager = null;
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        // There may be multiple widgets active, so update all of them
        final int N = appWidgetIds.length;
        widgetIds = appWidgetIds;
        widgetManager = appWidgetManager;
        SetAlarm(context);
        for (int i = 0; i < N; i++) {
            updateAppWidget(context, appWidgetManager, appWidgetIds[i],this);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
        // The intent must match SetAlarm's intent (same class, action and request code 0), so that
        // cancel finds and removes the pending alarm.
        Intent intent = new Intent(context, KoujuClock.class).setAction(ACTION_NAME);
        ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(context, 0, intent, 0));
    }

    public void Click(Context c){
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Only the alarm's action causes a redraw here; super.onReceive has already dispatched the
        // standard widget broadcasts such as update and disable.
        if (intent.getAction().equals(ACTION_NAME)) {
            ComponentName thisWidget=new ComponentName(context,KoujuClock.class);
            // The alarm broadcast carries no widget IDs, so the current IDs for this provider are
            // looked up each time.
            int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);
            if (appWidgetIds != null) {
                final int N = appWidgetIds.length;
                // There may be multiple size widgets active, so update all of them
                for (int i = 0; i < N; i++) {
                    updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetIds[i], this);
                }
            }
            // AlarmManager.set fires only once, so re-arming after each tick keeps the chain
            // going.
            SetAlarm(context);
        }
    }

    public void SetAlarm(Context cont ){
        Log.d("KanadeClock_D","setalarm");
        Intent intent = new Intent(cont, KoujuClock.class);
        intent.setAction(KoujuClock.ACTION_NAME);
        PendingIntent op = PendingIntent.getBroadcast(cont, 0, intent, 0);
        // RTC alarms do not wake a sleeping device; a missed tick is delivered when it next wakes.
        AlarmManager am = (AlarmManager)cont.getSystemService(Context.ALARM_SERVICE);
        Calendar cal = Calendar.getInstance();
        // 現在時刻
        cal.setTimeInMillis(System.currentTimeMillis());
        // Clearing the seconds and then adding one minute aligns to the next minute: 10:15:42
        // becomes 10:15:00, then 10:16:00. Milliseconds are left unchanged.
        cal.set(Calendar.SECOND,0);
        //1minだけ変化させる
        cal.add(Calendar.MINUTE, 1);

        // 毎分
        am.set(AlarmManager.RTC, cal.getTimeInMillis(), op);
    }
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId, KoujuClock th) {
        String[] dow_table={"Sun","Mon","Tue","Wed","Thu","Fri","Sat"};
        String[] month_table={"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
        Calendar cal=Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, hence the minus one; for example, Wednesday is 4,
        // which gives index 3 ("Wed"). MONTH is zero-based, so January is index 0.
        String dow=dow_table[cal.get(Calendar.DAY_OF_WEEK)-1];
        String month=month_table[cal.get(Calendar.MONTH)];
        // HOUR_OF_DAY gives a 24-hour clock, so 9:05 pm shows as "21:05".
        CharSequence widgetText = String.format("%02d:%02d",cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE));
        // The month name is joined into the format pattern itself, so a Wednesday on 7 March shows
        // "Mar 7 Wed".
        CharSequence widgetText2 = String.format(month + " %d "+dow,cal.get(Calendar.DAY_OF_MONTH) );
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.kanade_clock);
        views.setTextViewText(R.id.textView, widgetText);
        views.setTextViewText(R.id.textView2, widgetText2);

        views.setImageViewResource(R.id.imageView,R.drawable.widget_undro);

        // Tapping the image sends CLICK_ACTION_NAME as a broadcast to this provider.
        Intent click = new Intent(context,KoujuClock.class);
        click.setAction(CLICK_ACTION_NAME);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, click, 0);
        views.setOnClickPendingIntent(R.id.imageView,pending);


        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
