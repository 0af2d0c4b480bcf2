package pl.belsanor.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import pl.belsanor.radio.activities.MainActivity;
import pl.belsanor.radio.dialogs.InfoFragmenttDialog;
import pl.belsanor.radio.fragments.CardRadioFragment;
import pl.belsanor.radio.utils.PlayerService;
import stubs.StationServer;

@RunWith(RobolectricTestRunner.class)
public class RadioCardTest {

    private RadioHost host;

    @Before
    public void startStationServer() throws Exception {
        // start returns at once if the socket is already open or the port is bound by another
        // process, so each test can call it.
        StationServer.start();
    }

    @After
    public void stopPlaying() {
        // host stays null when a test fails before assigning it, and then there is nothing to
        // stop.
        if (host != null) {
            host.stopPlaying();
        }
    }

    /**
     * The dialog that the last tap opened, once it shows.
     */
    private static AlertDialog shownAlert() {
        // idleUntil runs the looper in 100 ms steps for at most about 60 s of app time. If no
        // AlertDialog is showing by then, the test fails here instead of with a ClassCastException
        // below.
        assertTrue(RadioHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void addStation(String name, String url) {
        host.radio(R.id.addNewChannel).performClick();
        AlertDialog dialog = shownAlert();
        ((EditText) dialog.findViewById(R.id.channel_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.channel_url)).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the dismissal lets the toast and the channel list that callers check reflect
        // the submitted station. A dialog that stays open is caught by the caller's assertions.
        RadioHost.idleUntil(() -> !dialog.isShowing());
    }

    @Test
    public void appStartShowsRadioCardThenOneNewsCardPerFeed() {
        // The constructor registers an MP3 decoder, binds PlayerService and launches MainActivity,
        // which builds the pager.
        host = new RadioHost();
        assertNotNull(RChApplication.shared);
        assertNotNull(RChApplication.getInstance().mBuilder);
        assertTrue(ImageLoader.getInstance().isInited());
        ViewPager pager = host.activity.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", the
        // same form RadioHost.tag builds.
        assertTrue(host.activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0") instanceof CardRadioFragment);
        // Three pages are the radio card plus one news card per feed, so two feeds here.
        assertEquals(3, pager.getAdapter().getCount());
        // card scrolls the pager to page 2 first, because a news card's fragment only exists once
        // the pager comes near it.
        assertEquals("Kultura", ((TextView) host.card(2).findViewById(R.id.news_list_title)).getText().toString());
    }

    @Test
    public void stationListShowsFirstStation() {
        host = new RadioHost();
        host.waitForStations();
        assertEquals("Radio Klasyka", host.<TextView>radio(R.id.spinnerRadio).getText().toString());
        assertEquals(Arrays.asList("Radio Klasyka", "Radio Przeboje"), RadioHost.titles(RChApplication.getInstance().getChannels()));
    }

    @Test
    public void failedStationListOffersRetryOnTap() throws Exception {
        // stop closes the socket and joins the accepting thread, so the app's first fetch of the
        // station list fails.
        StationServer.stop();
        host = new RadioHost();
        TextView label = host.radio(R.id.spinnerRadio);
        assertTrue(RadioHost.idleUntil(() -> "Nie udało się pobrać stacji. Ponowić?".contentEquals(label.getText())));

        StationServer.start();
        // Tapping the label in its failed state fetches the list again, now that the server
        // listens.
        label.performClick();
        assertTrue(RadioHost.idleUntil(() -> "Radio Klasyka".contentEquals(label.getText())));
    }

    @Test
    public void chosenStationIsShownAndPlayed() {
        host = new RadioHost();
        host.waitForStations();
        host.radio(R.id.spinnerRadio).performClick();
        // Position 1 of the list dialog is the second station, "Radio Przeboje".
        shownAlert().getListView().performItemClick(null, 1, 1);

        assertEquals("Radio Przeboje", host.<TextView>radio(R.id.spinnerRadio).getText().toString());
        // The second station streams from /stream/2 on StationServer's port 18090.
        assertEquals("http://127.0.0.1:18090/stream/2", host.service.getChannel().get(PlayerService.CHANNEL_URL));
        // The play button's background changes to selector_pause once the player has started.
        assertTrue(RadioHost.idleUntil(() -> RadioHost.looks(host.radio(R.id.radioControl_play), R.drawable.selector_pause)));
    }

    @Test
    public void ownStationIsAdded() {
        host = new RadioHost();
        host.waitForStations();
        addStation("Moje radio", "http://127.0.0.1:18090/stream/2");
        assertEquals("Dodano kanał", ShadowToast.getTextOfLatestToast());
        // The own station is appended after the two featured ones.
        assertEquals(Arrays.asList("Radio Klasyka", "Radio Przeboje", "Moje radio"), RadioHost.titles(RChApplication.getInstance().getChannels()));
    }

    @Test
    public void emptyOrShortStationUrlIsStoredNowhere() {
        host = new RadioHost();
        host.waitForStations();
        // An empty url is rejected with the same toast as the short one below.
        addStation("Puste", "");
        assertEquals("Nieporawny kanał", ShadowToast.getTextOfLatestToast());
        addStation("Krótki", "http://a.pl");
        assertEquals("Nieporawny kanał", ShadowToast.getTextOfLatestToast());
        // Both rejected stations left the list at the two featured stations.
        assertEquals(2, RChApplication.getInstance().getChannels().size());
    }

    @Test
    public void removedOwnStationIsGoneAndFeaturedStay() {
        host = new RadioHost();
        host.waitForStations();
        RChApplication core = RChApplication.getInstance();
        core.addCustomChannel("Moje radio", "http://127.0.0.1:18090/stream/2");
        // removeCustomChannel returns the list that remains after removal.
        assertEquals(Arrays.asList("Radio Klasyka", "Radio Przeboje"), RadioHost.titles(core.removeCustomChannel("Moje radio", "http://127.0.0.1:18090/stream/2")));
        // a featured station is not an own one
        assertEquals(2, core.removeCustomChannel("Radio Klasyka", "http://127.0.0.1:18090/stream/1").size());
    }

    /**
     * Entry which of the sleep-timer dialog is tapped. Idling afterwards lets the toast and the
     * panel's selected state update before callers check them.
     */
    private void chooseSleepTimer(int which) {
        host.radio(R.id.panel_drzemka).performClick();
        shownAlert().getListView().performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sleepTimerStopsPlaybackWhenItRunsOut() {
        host = new RadioHost();
        host.play();
        // Entry 1 is the 15-minute timer, as the toast shows.
        chooseSleepTimer(1);
        assertEquals("Drzemka za 15 minut", ShadowToast.getTextOfLatestToast());
        assertTrue(host.radio(R.id.panel_drzemka).isSelected());

        // Moves the app clock by exactly the timer's 15 minutes, so its delayed stop becomes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        // Stopping the player can take further looper steps after the timer fires.
        assertTrue(RadioHost.idleUntil(() -> !host.service.isPlaying()));
        assertFalse(host.radio(R.id.panel_drzemka).isSelected());
    }

    @Test
    public void sleepTimerFirstEntryCancelsIt() {
        host = new RadioHost();
        host.play();
        chooseSleepTimer(1);
        // Entry 0 cancels the 15-minute timer set just before.
        chooseSleepTimer(0);
        assertEquals("Drzemka zatrzymana", ShadowToast.getTextOfLatestToast());
        assertFalse(host.radio(R.id.panel_drzemka).isSelected());

        // Twenty minutes is past the cancelled timer's 15, so playback still running shows nothing
        // fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        assertTrue(host.service.isPlaying());
    }

    private TimePickerDialog openAlarmClock() {
        // The alarm clock is opened only after the station list and the service's station are
        // ready.
        host.waitForStations();
        host.radio(R.id.panel_budzik).performClick();
        // The cast takes the latest dialog to be the time picker that the panel opened.
        return (TimePickerDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void alarmClockPlaysLastStationAtTheTimeSet() {
        host = new RadioHost();
        TimePickerDialog alarmClock = openAlarmClock();
        alarmClock.updateTime(7, 30);
        alarmClock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.radio(R.id.panel_budzik).isSelected());

        // peekNextScheduledAlarm gives the earliest alarm scheduled on the shadow AlarmManager.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) host.activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        Calendar ringsAt = Calendar.getInstance();
        ringsAt.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(7, ringsAt.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, ringsAt.get(Calendar.MINUTE));
        // The trigger lies in the future: the next 7:30, which may be tomorrow.
        assertTrue(ringsAt.after(Calendar.getInstance()));

        // Android starts the service with the alarm's intent when it rings.
        Intent ring = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(PlayerService.class.getName(), ring.getComponent().getClassName());
        // Hands the alarm's saved intent to the service directly, with start id 1, as Android
        // would when it rings.
        host.service.onStartCommand(ring, 0, 1);
        assertTrue(RadioHost.idleUntil(() -> RadioHost.looks(host.radio(R.id.radioControl_play), R.drawable.selector_pause)));
        // No station was chosen, so the alarm plays the first one, "Radio Klasyka".
        assertEquals("Radio Klasyka", host.service.getChannel().get(PlayerService.CHANNEL_TITLE));
    }

    @Test
    public void alarmClockSwitchedOff() {
        host = new RadioHost();
        TimePickerDialog alarmClock = openAlarmClock();
        // Sets an alarm at the picker's default time, so the neutral button below has one to
        // switch off.
        alarmClock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        alarmClock = openAlarmClock();
        alarmClock.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf((AlarmManager) host.activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        // Switching off removes the "minutes" key from the "alarm" preferences as well as the
        // scheduled alarm.
        assertFalse(host.activity.getSharedPreferences("alarm", Context.MODE_PRIVATE).contains("minutes"));
        assertFalse(host.radio(R.id.panel_budzik).isSelected());
    }

    @Test
    public void volumeBarSetsMusicVolume() {
        host = new RadioHost();
        SeekBar volume = host.radio(R.id.volume);
        // Calls the listener directly, as if the user dragged the bar to 3, since fromUser is
        // true.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 3, true);
        // The listener writes the progress straight into STREAM_MUSIC's volume.
        assertEquals(3, ((AudioManager) host.activity.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void firstRunShowsTutorialThenAnnouncementOnce() {
        host = new RadioHost();
        FragmentManager fragments = host.activity.getSupportFragmentManager();
        // The tutorial is shown as a DialogFragment on the first launch.
        DialogFragment tutorial = (DialogFragment) fragments.findFragmentByTag("DialogFragmentTutorial");
        assertTrue(tutorial.getDialog().isShowing());
        ((android.view.ViewGroup) tutorial.getDialog().findViewById(android.R.id.content)).getChildAt(0).performClick();
        // Tapping the tutorial's content opens an alert. Its positive button leads on to the
        // announcement dialog.
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        InfoFragmenttDialog announcement = (InfoFragmenttDialog) fragments.findFragmentByTag("InfoFragmenttDialog");
        assertEquals("Ogłoszenie", ((TextView) announcement.getDialog().findViewById(R.id.infos_title)).getText().toString());
        assertEquals("http://announcements.example/ap/og.html ", shadowOf((android.webkit.WebView) announcement.getDialog().findViewById(R.id.infos_wv)).getLastLoadedUrl());

        // A second launch in the same test sees the first run recorded, so neither the tutorial
        // nor the announcement is shown again.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("DialogFragmentTutorial"));
        assertNull(again.getSupportFragmentManager().findFragmentByTag("InfoFragmenttDialog"));
    }

    @Test
    public void infoDialogShowsHtmlMessageUnderTitle() {
        host = new RadioHost();
        Bundle args = new Bundle();
        // Message-type dialogs take a title and an HTML message from the arguments Bundle.
        args.putInt(InfoFragmenttDialog.DIALOGTYPE, InfoFragmenttDialog.DIALOG_TYPE_MESSAGE);
        args.putString(InfoFragmenttDialog.DIALOGTITLE, "O aplikacji");
        args.putString(InfoFragmenttDialog.DIALOGMESSAGE, "<p>Wersja 1.9.1: 100% więcej stacji, #nowości</p>");
        InfoFragmenttDialog info = new InfoFragmenttDialog();
        info.setArguments(args);
        info.show(host.activity.getSupportFragmentManager(), "info");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("O aplikacji", ((TextView) info.getDialog().findViewById(R.id.infos_title)).getText().toString());
        // The message's HTML, with its % and # characters, reaches the WebView unchanged through
        // loadDataWithBaseURL.
        assertEquals("<p>Wersja 1.9.1: 100% więcej stacji, #nowości</p>", shadowOf((android.webkit.WebView) info.getDialog().findViewById(R.id.infos_wv)).getLastLoadDataWithBaseURL().data);
    }
}
