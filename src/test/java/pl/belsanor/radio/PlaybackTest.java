/*
 * Tests playback through the radio card and PlayerService, which RadioHost exposes as
 * host.service. Covered are the play/stop toggle and its notification, the stream title, recording
 * behind the storage permission, stopping on a phone call, teardown of the service, and the
 * notification's tap. Each test starts StationServer and a fresh RadioHost, and playback is
 * stopped after it.
 */
package pl.belsanor.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import pl.belsanor.radio.activities.MainActivity;
import stubs.StationServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private RadioHost host;

    @Before
    public void start() throws Exception {
        StationServer.start();
        host = new RadioHost();
    }

    @After
    public void stopPlaying() {
        host.stopPlaying();
    }

    @Test
    public void playTapPlaysStationAndSecondTapStops() {
        host.play();
        View play = host.radio(R.id.radioControl_play);
        // While playing, the play button shows the pause drawable.
        assertTrue(RadioHost.looks(play, R.drawable.selector_pause));
        // The ongoing notification uses id 1, and its text is the station's name.
        Notification ongoing = shadowOf((NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Radio Klasyka", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A second tap on the same button stops playback. The drawable swap is awaited because it
        // follows asynchronously.
        play.performClick();
        assertTrue(RadioHost.idleUntil(() -> RadioHost.looks(play, R.drawable.selector_play)));
        assertFalse(host.service.isPlaying());
    }

    @Test
    public void nowPlayingShowsStreamTitle() {
        host.play();
        TextView nowPlaying = host.radio(R.id.channelMetadata);
        assertTrue(RadioHost.idleUntil(() -> "Fryderyk Chopin - Nokturn Es-dur op. 9 nr 2".contentEquals(nowPlaying.getText())));
    }

    @Test
    public void recordingAsksForStorageThenCopiesStreamIntoMp3File() throws Exception {
        host.play();
        View record = host.radio(R.id.panel_nagrywaj);
        // Without the permission, the first tap only requests it, and recording does not start.
        record.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertFalse(host.service.isRecording());

        // The permission is granted and the answer is then delivered by hand. Recording starts
        // from that callback, as the selected state right after shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(record.isSelected());
        // Waits until the first file in external storage grows past 4 * 417 bytes, which shows
        // that stream data is being written.
        assertTrue(RadioHost.idleUntil(() -> Environment.getExternalStorageDirectory().listFiles()[0].length() > 4 * 417));
        record.performClick();
        assertFalse(record.isSelected());
        // The toast text is the prefix followed by the file's path, which the next line cuts out.
        assertTrue(RadioHost.idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Zapisano w ")));

        File recording = new File(ShadowToast.getTextOfLatestToast().substring("Zapisano w ".length()));
        assertTrue(recording.getName().endsWith(".mp3"));
        byte[] bytes = Files.readAllBytes(recording.toPath());
        assertTrue(bytes.length > 417);
        // The file's first four bytes must equal the expected sequence.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64}, Arrays.copyOf(bytes, 4));
    }

    @Test
    public void recordingIntoStorageThatTakesNoFileSaysSo() throws Exception {
        // createTempFile returns a regular file, so the storage root is not a directory and no
        // recording file can be created under it.
        ShadowEnvironment.setExternalStorageDirectory(File.createTempFile("karta", null).toPath());
        // Granted beforehand, so the tap goes straight to creating the file instead of asking for
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.play();
        View record = host.radio(R.id.panel_nagrywaj);
        record.performClick();
        assertEquals("Nie udało się utworzyć pliku nagrania", ShadowToast.getTextOfLatestToast());
        // After the failure, the record button is left unselected.
        assertFalse(record.isSelected());
    }

    @Test
    public void storageAnswerAfterRecreationBeforeRebindRecordsNothing() {
        host.play();
        host.radio(R.id.panel_nagrywaj).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Android hands the answer to the recreated activity before it resumes and binds again.
        Bundle state = new Bundle();
        // The old activity saves its state and is fully torn down.
        host.controller.saveInstanceState(state).pause().stop().destroy();
        // The new activity is created, started and restored, but never resumed, so it has not
        // bound to the service.
        MainActivity recreated = Robolectric.buildActivity(MainActivity.class).create(state).start().restoreInstanceState(state).get();
        recreated.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The answer reaches an activity with no service yet, so the still-running service must
        // not start recording.
        assertFalse(host.service.isRecording());
    }

    @Test
    public void recordingIsRefusedWhileNothingPlays() {
        // Waits for the stations without playing.
        host.waitForStations();
        host.radio(R.id.panel_nagrywaj).performClick();
        assertEquals("Aby móc nagrywać, musisz włączyć odtwarzanie audycji", ShadowToast.getTextOfLatestToast());
        assertFalse(host.service.isRecording());
    }

    @Test
    public void phoneCallStopsPlaybackAndClearsTitle() {
        host.play();
        TextView nowPlaying = host.radio(R.id.channelMetadata);
        // Waits for a title first so that clearing it is observable. This wait is not asserted.
        RadioHost.idleUntil(() -> nowPlaying.length() > 0);

        // Rings through the shadow of the service's own TelephonyManager.
        shadowOf((TelephonyManager) host.service.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(RadioHost.idleUntil(() -> !host.service.isPlaying() && nowPlaying.length() == 0));
    }

    @Test
    public void destroyedServiceNoLongerHearsThePhone() {
        host.play();
        TextView nowPlaying = host.radio(R.id.channelMetadata);
        RadioHost.idleUntil(() -> nowPlaying.length() > 0);

        // onDestroy is called directly while the stream is still playing.
        host.service.onDestroy();
        shadowOf((TelephonyManager) host.service.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Runs pending main-thread work, so any reaction to the ring would have happened by now.
        shadowOf(Looper.getMainLooper()).idle();
        // The title is unchanged, showing that no listener reacted after destruction.
        assertEquals("Fryderyk Chopin - Nokturn Es-dur op. 9 nr 2", nowPlaying.getText().toString());
    }

    @Test
    public void notificationTapOpensMainActivity() throws Exception {
        // The service already has a foreground notification without anything being played first.
        PendingIntent tap = shadowOf(host.service).getLastForegroundNotification().contentIntent;
        tap.send();
        // Sending the intent records the started activity, which must be MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
