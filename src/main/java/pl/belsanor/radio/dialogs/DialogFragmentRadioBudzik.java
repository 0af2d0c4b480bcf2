/*
 * Wraps a TimePickerDialog and acts as its listener for both the time-set callback and the neutral
 * button. Setting a time schedules a daily wake-up alarm that delivers a PendingIntent to
 * PlayerService, and writes the chosen time to two preference files. The "Wyłącz" button cancels
 * that same PendingIntent and clears the time from the "alarm" file only. The class is a plain
 * object, not a fragment, so callers must invoke show() themselves.
 */
package pl.belsanor.radio.dialogs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

import pl.belsanor.radio.utils.PlayerService;

/**
 * Alarm clock: the time set starts PlayerService with the ALARM extra every day at that time, so
 * it plays the last station; "Wyłącz" switches the alarm off. While an alarm is set, the "alarm"
 * preferences hold its "hour" and "minutes".
 */
public class DialogFragmentRadioBudzik implements TimePickerDialog.OnTimeSetListener, DialogInterface.OnClickListener {

    private final Context context;
    private final TimePickerDialog timePickerDialog;

    public DialogFragmentRadioBudzik(Context context, int hour, int minutes, boolean is24HourView) {
        this.context = context;
        // Passes this as the OnTimeSetListener, which routes the chosen time to onTimeSet.
        timePickerDialog = new TimePickerDialog(context, this, hour, minutes, is24HourView);
        timePickerDialog.setTitle("Budzik");
        // Sends the neutral button to onClick below.
        timePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Wyłącz", this);
    }

    public void show() {
        timePickerDialog.show();
    }

    /**
     * Every call builds an equal Intent (same service and request code 0), so the same
     * PendingIntent comes back. FLAG_UPDATE_CURRENT refreshes its extras. This is how cancel in
     * onClick finds the alarm that onTimeSet set.
     */
    private PendingIntent alarmIntent() {
        Intent intent = new Intent(context, PlayerService.class);
        intent.putExtra(PlayerService.ALARM, true);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Starts from now, so the date is today. Seconds and milliseconds are zeroed so the alarm
        // fires at the start of the chosen minute.
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        alarmTime.set(Calendar.MINUTE, minute);
        alarmTime.set(Calendar.SECOND, 0);
        alarmTime.set(Calendar.MILLISECOND, 0);
        // A time already gone today rings tomorrow.
        if (!alarmTime.after(Calendar.getInstance())) {
            // For example, at 08:00 choosing 07:00 gives 07:00 tomorrow. Choosing the current
            // minute also moves it, because the zeroed seconds put it at or before now.
            alarmTime.add(Calendar.DAY_OF_MONTH, 1);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Repeats every 24 hours from the first trigger. Setting it again with the equal
        // PendingIntent replaces the earlier alarm rather than adding one.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent());

        // This file holds the time only while an alarm is set, because onClick removes both keys.
        context.getSharedPreferences("alarm", Context.MODE_PRIVATE).edit()
                .putInt("hour", hourOfDay).putInt("minutes", minute).apply();
        // The picker opens at this time next time.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("hour", hourOfDay).putInt("minutes", minute).apply();
        // %02d pads the minutes: 7 and 5 show as "7:05".
        Toast.makeText(context, String.format("Budzik ustawiony na %d:%02d", hourOfDay, minute), Toast.LENGTH_SHORT).show();
    }

    /**
     * The "Wyłącz" button.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent());
        // Only the "alarm" file is cleared. The default preferences keep the last time, so the
        // picker still opens at it.
        context.getSharedPreferences("alarm", Context.MODE_PRIVATE).edit()
                .remove("hour").remove("minutes").apply();
        Toast.makeText(context, "Budzik wyłączony", Toast.LENGTH_SHORT).show();
    }
}
