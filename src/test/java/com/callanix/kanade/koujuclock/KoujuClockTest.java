/*
 * Robolectric tests for the clock widget provider. The first checks that newly placed widgets show
 * the current 24-hour time, a US-style date and the expected image, and that an RTC alarm is set
 * for the start of the next minute. The second fires that alarm and checks three things: every
 * widget is redrawn, exactly one new alarm replaces the fired one, and disabling the provider
 * clears it. Expected text comes from the wall clock at assertion time, so both tests first avoid
 * the last ten seconds of a minute.
 */
package com.callanix.kanade.koujuclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class KoujuClockTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test object for each test method, so each test gets its own shadows of
     * the placed widgets and recorded alarms.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    private final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));

    /**
     * Waits while more than 50000 ms of the current minute have passed, which leaves at least ten
     * seconds for rendering and checking to fall in the same minute. For example, at 55.2 s into a
     * minute it sleeps in 100 ms steps until the next minute begins.
     */
    private static void awayFromMinuteEnd() throws InterruptedException {
        while (System.currentTimeMillis() % 60000 > 50000) {
            Thread.sleep(100);
        }
    }

    /**
     * Builds the expected strings from a fresh Date in the default time zone, so the check passes
     * only if the widget was drawn in the same minute. HH is a 24-hour pattern, so an afternoon
     * hour reads like 15:07.
     */
    private void assertShowsNow(int[] ids) {
        for (int id : ids) {
            TextView time = widgets.getViewFor(id).findViewById(R.id.textView);
            TextView date = widgets.getViewFor(id).findViewById(R.id.textView2);
            assertEquals(new SimpleDateFormat("HH:mm", Locale.US).format(new Date()), time.getText().toString());
            assertEquals(new SimpleDateFormat("MMM d EEE", Locale.US).format(new Date()), date.getText().toString());
        }
    }

    @Test
    public void placedWidgetsShowTimeAndDateAndArmTheNextMinute() throws Exception {
        awayFromMinuteEnd();
        int[] ids = widgets.createWidgets(KoujuClock.class, R.layout.kanade_clock, 2);

        assertShowsNow(ids);
        ImageView image = widgets.getViewFor(ids[1]).findViewById(R.id.imageView);
        assertEquals(R.drawable.widget_undro, shadowOf(image.getDrawable()).getCreatedFromResId());
        // peek leaves the alarm recorded by the shadow.
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // Integer division by 60000 counts whole minutes since the epoch, so the trigger must fall
        // in the minute right after now. For example, if now is minute m, the trigger must be in
        // minute m+1.
        assertEquals(System.currentTimeMillis() / 60000 + 1, alarm.triggerAtTime / 60000);
        // The trigger must also sit on a minute boundary with zero whole seconds; % 60000 / 1000
        // drops any leftover milliseconds.
        assertEquals(0, alarm.triggerAtTime % 60000 / 1000);
    }

    @Test
    public void minuteTickRedrawsEveryWidgetAndReplacesTheAlarm() throws Exception {
        int[] ids = widgets.createWidgets(KoujuClock.class, R.layout.kanade_clock, 2);
        awayFromMinuteEnd();
        // An afternoon zone, so the redraw shows and a 12-hour clock fails.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks 15 or 16, whichever differs from the current local hour, and sets a zone offset
        // that makes that the local hour. For example, UTC hour 9 with local hour 10 gives hour 15
        // and "GMT+6".
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 15 ? 16 : 15;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", hour - utcHour)));
        ScheduledAlarm fired = alarms.peekNextScheduledAlarm();
        fired.operation.send();
        // Delivers the broadcast queued by sending the PendingIntent so the redraw happens before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertShowsNow(ids);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // A single alarm that is a different object from the fired one shows the tick scheduled a
        // replacement instead of adding a second alarm.
        assertNotSame(fired, alarms.peekNextScheduledAlarm());
        // Once the last widget is gone, onDisabled must leave no alarm scheduled.
        new KoujuClock().onDisabled(context);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
