/*
 * Runs a foreground service that plays one internet radio channel through ExoPlayer, records the
 * same stream to external storage, stops itself after a chosen delay, and halts playback on phone
 * calls. Clients bind through PlayerBinder, choose a channel with setChannel (also stored in
 * preferences so an alarm intent can replay it after the service is recreated), call startPlay or
 * stopPlay, and register a RadioFeedbackListener to be told of state changes. ExoPlayer state
 * callbacks drive the playing flag, the buffering flag and the notification text. The transfer
 * listener captures the stream's content type, which startRecording needs to pick a file
 * extension. Recording runs its own HTTP download on an AsyncTask until the recording flag is
 * cleared or an hour passes.
 */
package pl.belsanor.radio.utils;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import pl.belsanor.radio.R;
import pl.belsanor.radio.RChApplication;
import pl.belsanor.radio.listeners.RadioFeedbackListener;

public class PlayerService extends IntentService {

    private static final String TAG = PlayerService.class.getName();
    /**
     * Keys used both in channel maps and in the ALARM_CHANNEL preferences file.
     */
    public static final String CHANNEL_TITLE = "title";
    public static final String CHANNEL_URL = "url";

    /**
     * Boolean intent extra that makes onStartCommand restart playback of the stored channel.
     */
    public static final String ALARM = "ALARM";

    /**
     * Name of the preferences file that holds the last chosen channel.
     */
    public static final String ALARM_CHANNEL = "ALARM_CHANNEL";

    private Map<String, String> channel;
    /**
     * Content type of the current stream, set by transferListener. It is null until the first
     * transfer starts and is reset by startPlay and stopPlay; startRecording refuses to run while
     * it is null.
     */
    private String contenTypeForSaveFileExtension;
    private File savingPath;
    private String outputSource;
    /**
     * Bound clients reach this service instance through this binder.
     */
    private PlayerBinder binder = new PlayerBinder();
    /**
     * Set true as soon as startPlay begins and again on STATE_READY. It is cleared by the
     * idle-state callback, by player errors, or by stopPlay when no player exists.
     */
    private boolean isPlaying;

    /**
     * URL of the channel that last reached the ready state; setChannel does not change it.
     */
    private String runningChannelUrl;
    private RadioFeedbackListener radioFeedbackListener;
    /**
     * True while a delayed stop posted by turnOff is pending.
     */
    private boolean isDzrzemkaRunning = false;
    /**
     * Created in onCreate on the service's main thread; it runs the delayed stop and the alarm
     * restart poll.
     */
    private Handler handler;
    /**
     * Last non-empty ICY stream title, used in recording file names.
     */
    private String channelMetadata;
    private boolean isBuffering = false;
    private boolean isRecording = false;

    public boolean isDzrzemkaRunning() {
        return isDzrzemkaRunning;
    }

    public boolean isBuffering() {
        return isBuffering;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public void setRecording(boolean recording) {
        isRecording = recording;
    }

    public String getChannelMetadata() {
        return channelMetadata;
    }

    /**
     * Application object that supplies the shared notification builder and manager.
     */
    private RChApplication core;
    private SimpleExoPlayer exoPlayer;
    private MyPhoneStateListener PhoneListener;

    public PlayerService() {
        super("PlayerService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();

        core = (RChApplication) getApplication();

        // Registers for call-state changes so playback stops on ringing or off-hook.
        PhoneListener = new MyPhoneStateListener();
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        telephonyManager.listen(PhoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Restores the last stored channel so an alarm intent can play it without a client calling
        // setChannel.
        loadLastChannel();
        // Notification id 1 is the same id that playerStarted updates and onDestroy cancels.
        startForeground(1, core.mBuilder.build());
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy called");
        // Releasing the player frees its resources; the null assignment lets any later startPlay
        // build a new one.
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(PhoneListener, PhoneStateListener.LISTEN_NONE);
        // Drops any pending delayed stop or alarm poll so they cannot run after destruction.
        handler.removeCallbacksAndMessages(null);

        // Errors while cancelling the notification are swallowed so that super.onDestroy still
        // runs.
        try {
            if (core != null && core.mNotificationManager != null)
                core.mNotificationManager.cancel(1);
        } catch (Exception e) {
            // ignore
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Runs on the IntentService worker thread for each queued start intent and only re-asserts
        // the foreground notification.
        startForeground(1, core.mBuilder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips the alarm check but is still passed to the superclass, which queues
        // it for onHandleIntent.
        if (intent != null)
            startComand(intent);

        return super.onStartCommand(intent, flags, startId);
    }

    private void startComand(Intent intent) {
        // Only an alarm intent with a known channel acts. Playback is stopped, then
        // startIfNotRunning is posted after 100 ms to wait until the player reports it has stopped
        // before starting again.
        if (intent.getBooleanExtra(ALARM, false) && channel != null) {
            stopPlay();
            handler = new Handler();
            handler.postDelayed(startIfNotRunning, 100);
        }
    }

    private void loadLastChannel() {
        Log.d(TAG, "loadLastChannel()");
        SharedPreferences channelData = getSharedPreferences(ALARM_CHANNEL, MODE_PRIVATE);
        // Both keys must exist. Otherwise channel keeps its current value, which is null on a
        // first run.
        if (channelData.contains(CHANNEL_TITLE) && channelData.contains(CHANNEL_URL)) {
            Map<String, String> loadedChannel = new HashMap<>();
            loadedChannel.put(CHANNEL_TITLE, channelData.getString(CHANNEL_TITLE, null));
            loadedChannel.put(CHANNEL_URL, channelData.getString(CHANNEL_URL, null));
            this.channel = loadedChannel;
            Log.d(TAG, loadedChannel.toString());
        }
    }

    private void storeLastCnannel(Map<String, String> channel) {

        SharedPreferences channelData = getSharedPreferences(ALARM_CHANNEL, MODE_PRIVATE);

        SharedPreferences.Editor storingEditor = channelData.edit().
                putString(CHANNEL_TITLE, channel.get(CHANNEL_TITLE)).
                putString(CHANNEL_URL, channel.get(CHANNEL_URL));
        // commit writes synchronously, so the channel is saved before setChannel returns.
        storingEditor.commit();
    }

    /**
     * Requires channel to be set and to hold a URL. The player is built once and reused; an
     * existing one is stopped before the new source is prepared.
     */
    public synchronized void startPlay() {
        Log.d(TAG, "service startPlay");

        String url = this.channel.get(CHANNEL_URL);
        // Cleared so that recording waits for the headers of the new stream rather than using the
        // previous one's type.
        contenTypeForSaveFileExtension = null;

        Log.d(TAG, "service url: " + url);

        if (exoPlayer != null) {
            exoPlayer.stop();
        } else {
            exoPlayer = new SimpleExoPlayer.Builder(this).build();
            exoPlayer.addListener(playerEventListener);
        }

        // Each call builds a fresh progressive source whose data source reports to
        // transferListener, which is how the content type reaches this service.
        ProgressiveMediaSource audioSource = new ProgressiveMediaSource
                .Factory(
                new DefaultDataSourceFactory(this.getApplicationContext(),
                        Util.getUserAgent(this.getApplicationContext(), this.getString(R.string.app_name)),
                        transferListener
                )
        )
                .createMediaSource(Uri.parse(url));


        // The flag is set before the player is ready, so startIfNotRunning and
        // setRadioFeedbackListener treat a buffering stream as playing.
        setPlaying(true);
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.prepare(audioSource);
        exoPlayer.addMetadataOutput(
                new MetadataOutput() {
                    @Override
                    public void onMetadata(@NonNull Metadata metadata) {
                        // ICY title entries are forwarded to the listener even when empty, but are
                        // kept in channelMetadata only when non-empty, so recording names get no
                        // title part for an empty one.
                        for (int i = 0; i < metadata.length(); i++) {
                            Metadata.Entry entry = metadata.get(i);

                            if (entry instanceof IcyInfo) {
                                Log.d("METADATA", "onMetadata: IcyInfo " + entry);
                                IcyInfo icyEntry = (IcyInfo) entry;
                                String title = icyEntry.title;

                                if (radioFeedbackListener != null) {
                                    radioFeedbackListener.setMetadata(title);
                                }
                                channelMetadata = TextUtils.isEmpty(title) ? null : title;
                            }
                        }
                    }
        }
        );
    }

    /**
     * Stops the player without touching recording or the content type, unlike stopPlay. isPlaying
     * is cleared later by the idle-state callback.
     */
    public void playerStop() {
        if (exoPlayer != null){
            exoPlayer.stop();
        }
    }

    /**
     * Clearing isRecording ends the recording loop at its next check. When a player exists,
     * isPlaying is left to the STATE_IDLE callback; without a player it is cleared here.
     */
    public synchronized void stopPlay() {
        contenTypeForSaveFileExtension = null;
        isRecording = false;
        if (exoPlayer != null) {
            Log.d(TAG, "sevice stopPlay");
            exoPlayer.stop();

        } else {
            Log.d(TAG, "sevice stopPlay NULL");
            setPlaying(false);
        }
    }

    /**
     * Called on STATE_READY. It marks the service as playing, remembers the playing URL and puts
     * the channel title into the foreground notification.
     */
    public void playerStarted() {
        Log.d(TAG, "player started");
        setPlaying(true);
        runningChannelUrl = channel.get(CHANNEL_URL);
        if (radioFeedbackListener != null) {
            radioFeedbackListener.playerStarted();
        }
        core.mBuilder.setContentText(channel.get(CHANNEL_TITLE));
        core.mNotificationManager.notify(1, core.mBuilder.build());
    }

    /**
     * The state argument is only logged; the event listener always passes 0. channelMetadata is
     * cleared only when a listener is registered.
     */
    public void playerStopped(int state) {
        Log.d(TAG, "player stopped: " + state);
        setPlaying(false);
        if (radioFeedbackListener != null) {
            radioFeedbackListener.playerStopped();
            radioFeedbackListener.setMetadata(null);
            channelMetadata = null;
        }
    }

    public RadioFeedbackListener getRadioFeedbackListener() {
        return radioFeedbackListener;
    }

    /**
     * Replays the current state to a newly attached listener: playerStarted if playing, then both
     * indicator flags. A null listener just stops further callbacks.
     */
    public void setRadioFeedbackListener(RadioFeedbackListener radioFeedbackListener) {
        this.radioFeedbackListener = radioFeedbackListener;

        if (radioFeedbackListener != null) {
            Log.d(TAG, "setRadioFeedbackListener not NULL");

            if (isPlaying()) {
                radioFeedbackListener.playerStarted();
            }

            radioFeedbackListener.lightDrzemka(isDzrzemkaRunning());
            radioFeedbackListener.lightNagrywanie(isRecording());
        } else {
            Log.d(TAG, "setRadioFeedbackListener is NULL");
        }
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public String getRunningChannelUrl() {
        return runningChannelUrl;
    }

    public Map<String, String> getChannel() {
        return channel;
    }

    /**
     * Does not restart playback. The new channel takes effect on the next startPlay and is
     * persisted for alarm starts.
     */
    public void setChannel(Map<String, String> channel) {
        Log.d(TAG, "service setchannel " + channel);
        this.channel = channel;
        storeLastCnannel(channel);
    }

    /**
     * Delayed stop posted by turnOff. It stops playback and recording, clears the pending flag and
     * turns the listener's indicator off.
     */
    Runnable finalizer = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "drzemka initialized");
            stopPlay();
            isDzrzemkaRunning = false;
            if (radioFeedbackListener != null) {
                radioFeedbackListener.lightDrzemka(isDzrzemkaRunning);
            }
        }
    };

    /**
     * Polls every 100 ms until isPlaying is false, then starts the current channel. Because
     * stopPlay on an existing player leaves isPlaying to the idle callback, this loop waits for
     * that callback.
     */
    private Runnable startIfNotRunning = new Runnable() {
        @Override
        public void run() {
            if (!isPlaying()) {
                startPlay();
            } else {
                handler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Example: 30 minutes gives 1000 * 60 * 30 = 1,800,000 ms. Each call posts another finalizer
     * without removing earlier ones.
     */
    public void turnOff(int minutes) {
        long drzemkaPeriodTime = 1000 * 60 * minutes;
        Log.d(TAG, "going to sleep in ms: " + drzemkaPeriodTime);
        handler.postDelayed(finalizer, drzemkaPeriodTime);
        isDzrzemkaRunning = true;
    }

    /**
     * removeCallbacks drops every pending finalizer on the current handler. A listener must be
     * registered, because it is called without a check.
     */
    public void cancelTrunOff() {
        Log.d(TAG, "going to sleep cancelled");
        handler.removeCallbacks(finalizer);
        radioFeedbackListener.lightDrzemka(false);
        isDzrzemkaRunning = false;
    }

    private class MyPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing or an active call stops both playback and recording; a return to idle does
            // not restart anything.
            if (state == TelephonyManager.CALL_STATE_RINGING
                    || state == TelephonyManager.CALL_STATE_OFFHOOK) {

                stopPlay();
                if (radioFeedbackListener != null) {
                    radioFeedbackListener.setMetadata(null);
                    channelMetadata = null;
                }
            }
        }
    }

    /**
     * Clients cast the returned IBinder and call getService to reach this instance directly.
     */
    public class PlayerBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    /**
     * Output stream of the current recording. startRecording opens it and the background task
     * closes it.
     */
    private FileOutputStream fileOutputStream;

    /**
     * Copies the channel's stream to a file on external storage. If the current stream's content
     * type is not known yet, it shows a toast and returns without recording.
     */
    public void startRecording(final Map<String, String> currentChannel) {

        if (contenTypeForSaveFileExtension == null) {
            Toast.makeText(core, "Proszę odczekać chwilę, nagrywanie jeszcze nie gotowe", Toast.LENGTH_LONG).show();
            Log.e(TAG, "contentype is null, don't know what filetype to use while saving");
            return;
        }

        // Start time for the one-hour limit checked in the copy loop.
        final long startTime = System.currentTimeMillis();

        // Non-letters in the channel title and the stream title become dots; the channel must have
        // a title. Example: title "Radio 1" with no metadata gives "rc_audycja_Radio.." + "." + ""
        // + ".", that is rc_audycja_Radio.... followed by the current milliseconds.
        final String nazwa_nagrania = "rc_audycja_" + currentChannel.get(CHANNEL_TITLE).replaceAll("[^A-Za-z]", ".") + "." + (channelMetadata != null ? channelMetadata : "").replaceAll("[^A-Za-z]", ".") + "." + System.currentTimeMillis();
        Log.d(TAG, "recording file: " + nazwa_nagrania);

        // When external storage gives no directory, the else branch shows a toast and nothing is
        // recorded.
        savingPath = Environment.getExternalStorageDirectory();
        if (savingPath != null) {

            outputSource = savingPath.getAbsolutePath() + File.separator + nazwa_nagrania;
            fileOutputStream = null;

            // The extension follows the captured content type: audio/aacp gives .aac, audio/mpeg
            // gives .mp3, and anything else gives .nieznany_format.
            if (contenTypeForSaveFileExtension.equals("audio/aacp")) {
                Log.d(TAG, "recording file extension: " + "audio/aacp".toUpperCase());
                try {
                    outputSource = outputSource + ".aac";
                    fileOutputStream = new FileOutputStream(outputSource);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else if (contenTypeForSaveFileExtension.equals("audio/mpeg")) {
                Log.d(TAG, "recording file extension: " + "audio/mpeg".toUpperCase());
                try {
                    outputSource = outputSource + ".mp3";
                    fileOutputStream = new FileOutputStream(outputSource);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                Log.d(TAG, "recording file extension: " + ".nieznany_format".toUpperCase());
                try {
                    outputSource = outputSource + ".nieznany_format";
                    fileOutputStream = new FileOutputStream(outputSource);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // If opening the file failed in any branch, the stream stays null and recording does
            // not start.
            if (fileOutputStream == null) {
                Toast.makeText(core, "Nie udało się utworzyć pliku nagrania", Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(core, "Rozpoczęto nagrywanie stacji " + currentChannel.get(CHANNEL_TITLE), Toast.LENGTH_SHORT).show();

            // The recording indicator is lit before the download begins.
            if (radioFeedbackListener != null) {
                radioFeedbackListener.lightNagrywanie(true);
            }

            // The background task opens its own HTTP connection to the channel URL with OkHttp,
            // separate from the ExoPlayer connection, so the file receives the raw stream bytes.
            new AsyncTask<Void, Void, Boolean>() {
                public String titleCh;
                public String urlCh;

                public InputStream inputStream;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // onPreExecute runs synchronously inside execute, so isRecording is already
                    // true before the loop first checks it.
                    titleCh = currentChannel.get(CHANNEL_TITLE);
                    urlCh = currentChannel.get(CHANNEL_URL);
                    isRecording = true;
                }

                @Override
                protected Boolean doInBackground(Void... voids) {
                    // 1000 * 60 * 60 = 3,600,000 ms, one hour.
                    final int maxRecordingLengthTime = (1000 * 60) * 60;
                    boolean success = true;
                    URL url;
                    try {

                        url = new URL(urlCh);
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder()
                                .url(url)
                                .build();

                        Response response = client.newCall(request).execute();
                        inputStream = response.body().byteStream();
                        int data;
                        Log.d(TAG, "recording full filename: " + outputSource);
                        // Copies one byte at a time until end of stream, until stopPlay or
                        // setRecording(false) clears isRecording, or until the hour passes. The
                        // read blocks, so a cleared flag is seen only after the next byte arrives.
                        while ((data = inputStream.read()) != -1 && isRecording) {
                            fileOutputStream.write(data);
                            // abs keeps the elapsed time non-negative if the clock moves
                            // backwards.
                            long timeLeght = Math.abs(System.currentTimeMillis() - startTime);
                            if (timeLeght >= maxRecordingLengthTime) {
                                Log.d(TAG, "recording time length is max - stopping recording");
                                Log.d(TAG, "recording time :" + timeLeght);
                                Log.d(TAG, "recording time max : + maxRecordingLengthTime");
                                // Reaching the limit counts as success. A stop through the flag
                                // does too, since only an IOException sets success to false.
                                success = true;
                                break;
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        success = false;
                    } finally {
                        // Clears the flag and closes both streams on every outcome, including the
                        // limit break and an IOException.
                        isRecording = false;
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            if (fileOutputStream != null) {
                                fileOutputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return success;
                }


                @Override
                protected void onPostExecute(Boolean result) {
                    if (radioFeedbackListener != null) {
                        Log.d(TAG, "recording postFinish");
                        Log.d(TAG, "recording status success: " + result);
                        if (result) {
                            radioFeedbackListener.stoppedRecording(currentChannel, outputSource);
                        } else {
                            radioFeedbackListener.stoppedRecordingNotSupportedDevice();
                        }
                    } else {
                        Log.e(TAG, "recordingListener is null: " + radioFeedbackListener);
                    }
                    if (radioFeedbackListener != null) {
                        radioFeedbackListener.setMetadata(null);
                        channelMetadata = null;
                    } else {
                        Log.e(TAG, "radioFeedbackListener is null: " + radioFeedbackListener);
                    }
                }
            }.execute();
        } else {
            Toast.makeText(core, "Do nagrywania stacji wymagana jest karta pamięci", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps ExoPlayer states onto the service: IDLE, reached after stop, reports stopped; BUFFERING
     * sets the buffering flag; READY reports started; ENDED changes nothing.
     */
    private Player.EventListener playerEventListener = new Player.EventListener() {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

            switch (playbackState) {
                case Player.STATE_IDLE:
                    Log.d(TAG, "onPlayerStateChanged STATE_IDLE");
                    playerStopped(0);
                    break;
                case Player.STATE_BUFFERING:
                    Log.d(TAG, "onPlayerStateChanged STATE_BUFFERING");
                    isBuffering = true;
                    break;
                case Player.STATE_READY:
                    Log.d(TAG, "onPlayerStateChanged STATE_READY to start");
                    isBuffering = false;
                    // READY also fires after any later rebuffering, so playerStarted and the
                    // notification update can run several times for one stream.
                    playerStarted();
                    break;
                case Player.STATE_ENDED:
                    Log.d(TAG, "onPlayerStateChanged STATE_ENDED");
                    break;
            }

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Log.d(TAG, "player exception");
            setPlaying(false);
            if (radioFeedbackListener != null) {
                radioFeedbackListener.playerException(error);
            }
            error.printStackTrace();
        }

    };

    /**
     * Takes the first content-type response header each time a transfer starts. A transfer with no
     * headers or no such header leaves the previous value in place.
     */
    private TransferListener transferListener = new TransferListenerAdapter() {

        @Override
        public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            if (source.getResponseHeaders() != null) {
                List<String> contentTypeOptions = source.getResponseHeaders().get("content-type");
                if (contentTypeOptions != null && contentTypeOptions.size() > 0) {
                    contenTypeForSaveFileExtension = contentTypeOptions.get(0);
                }
            }
        }

    };
}
