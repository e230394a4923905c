/*
 * Places two clock widgets on a simulated home screen under Robolectric and prints each widget's
 * time and date text. It then waits in real time until the alarm the widget provider scheduled is
 * due, fires that alarm, and prints the text again. Nothing is asserted; the output is for a
 * person to read.
 */
package com.callanix.kanade.koujuclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class KoujuClockHost {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager homeScreen = shadowOf(AppWidgetManager.getInstance(context));
        int[] ids = homeScreen.createWidgets(KoujuClock.class, R.layout.kanade_clock, 2);
        show(homeScreen, ids);
        ScheduledAlarm alarm = shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // Blocks for the real time left until the alarm's trigger instant. Math.max keeps the
        // sleep at zero when that instant has already passed, since Thread.sleep rejects negative
        // values.
        Thread.sleep(Math.max(0, alarm.triggerAtTime - System.currentTimeMillis()));
        alarm.operation.send();
        // Sending the PendingIntent only queues the broadcast. Idling the main looper delivers it,
        // so the widgets are redrawn before the second print.
        shadowOf(Looper.getMainLooper()).idle();
        show(homeScreen, ids);
    }

    private static void show(ShadowAppWidgetManager homeScreen, int[] ids) {
        for (int id : ids) {
            TextView time = homeScreen.getViewFor(id).findViewById(R.id.textView);
            TextView date = homeScreen.getViewFor(id).findViewById(R.id.textView2);
            System.out.println("widget " + id + ": " + time.getText() + "  " + date.getText());
        }
    }
}
