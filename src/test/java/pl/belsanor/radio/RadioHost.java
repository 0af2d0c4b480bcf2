package pl.belsanor.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import pl.belsanor.radio.activities.MainActivity;
import pl.belsanor.radio.utils.PlayerService;
/**
 * The host's part that Android does for the app under Robolectric: the device's
 * MP3 decoder, PlayerService bound as Android binds it, and MainActivity launched. The station
 * stand-in is started by the caller.
 */
public class RadioHost {

    public final PlayerService service;
    public final MainActivity activity;
    public final ActivityController<MainActivity> controller;

    public RadioHost() {
        // Without this entry the codec list offers no decoder for audio/mpeg, and the player could
        // not play the MP3 stream.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.android.mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2))
                        .build())
                .build());
        Application application = RuntimeEnvironment.getApplication();
        // Robolectric does not bind services by itself. Binding PlayerService hands out this
        // instance's binder, so the test and the app share one service.
        service = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, PlayerService.class), service.onBind(null));
        // The activity is built only after the binding is registered, so any bind it makes gets
        // this service.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Lets the main looper run, 100 ms of the app's time a step, until the condition holds or
     * about 60 s of the app's time have passed.
     */
    public static boolean idleUntil(BooleanSupplier condition) {
        // 600 steps of 100 ms make 60 s of the app's time. The real 10 ms sleep lets network and
        // player threads advance between steps. An interrupt ends the wait early, and the result
        // is the condition's last value.
        for (int step = 0; step < 600 && !condition.getAsBoolean(); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        return condition.getAsBoolean();
    }

    /**
     * The view of the card at that page; news cards are created once the pager comes near them.
     */
    public View card(int position) {
        activity.<androidx.viewpager.widget.ViewPager>findViewById(R.id.pager).setCurrentItem(position);
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag(position)) != null);
        return activity.getSupportFragmentManager().findFragmentByTag(tag(position)).getView();
    }

    private static String tag(int position) {
        return "android:switcher:" + R.id.pager + ":" + position;
    }

    /**
     * A view of the radio card, which the pager creates with the activity.
     */
    public <T extends View> T radio(int id) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag(0)).getView().findViewById(id);
    }

    /**
     * Waits until the station list has arrived and the service has its station.
     */
    public void waitForStations() {
        idleUntil(() -> service.getChannel() != null && radio(R.id.spinnerRadio).isEnabled());
    }

    public static boolean looks(View view, int drawable) {
        // Compares the resource the view's background was created from.
        return shadowOf(view.getBackground()).getCreatedFromResId() == drawable;
    }

    /**
     * Taps play on the first station and waits until the player is READY.
     */
    public void play() {
        waitForStations();
        View play = radio(R.id.radioControl_play);
        play.performClick();
        idleUntil(() -> looks(play, R.drawable.selector_pause));
    }

    public static List<String> titles(List<Map<String, String>> channels) {
        List<String> titles = new ArrayList<>();
        for (Map<String, String> channel : channels) {
            titles.add(channel.get("title"));
        }
        return titles;
    }

    public void stopPlaying() {
        service.setRecording(false);
        service.stopPlay();
        // The service may take some steps to report that it stopped.
        idleUntil(() -> !service.isPlaying());
    }
}
