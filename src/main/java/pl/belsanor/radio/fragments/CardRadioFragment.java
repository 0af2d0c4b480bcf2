/*
 * Drives one radio card: it lets the user pick, start and stop a channel, set the volume, see
 * stream metadata, and use the recording, Drzemka and Budzik panels. It binds to PlayerService
 * through RChApplication and registers as the service's RadioFeedbackListener, so player events
 * come back as callbacks that repaint the views. The channel list comes from the application's
 * cache or from AsyncDownloadChannels, and both the download callbacks and the service connection
 * end in initSpinnerRadio, so whichever arrives last fills in the channel label. Views are built
 * in onCreateView, and the lifecycle methods and the service callbacks assume they exist.
 * Switching channels stops the player and polls with startIfNotRunning until the old stream is
 * gone, then starts the new one.
 */
package pl.belsanor.radio.fragments;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.belsanor.radio.R;
import pl.belsanor.radio.RChApplication;
import pl.belsanor.radio.activities.MainActivity;
import pl.belsanor.radio.asynctasks.AsyncDownloadChannels;
import pl.belsanor.radio.dialogs.DialogFragmentFirstRun;
import pl.belsanor.radio.dialogs.DialogFragmentRadioBudzik;
import pl.belsanor.radio.dialogs.DialogFragmentRadioChannelAdd;
import pl.belsanor.radio.dialogs.DialogFragmentRadioChannels;
import pl.belsanor.radio.dialogs.DialogFragmentRadioDrzemka;
import pl.belsanor.radio.dialogs.DialogFragmentTutorial;
import pl.belsanor.radio.listeners.AddChannelListener;
import pl.belsanor.radio.listeners.ChannelListener;
import pl.belsanor.radio.listeners.FirstRunListener;
import pl.belsanor.radio.listeners.RadioFeedbackListener;
import pl.belsanor.radio.listeners.VolumeListener;
import pl.belsanor.radio.utils.PlayerService;

/**
 * Implements ChannelListener for channel download results, OnClickListener for the card's buttons,
 * RadioFeedbackListener for player events and ServiceConnection for binding to the player.
 */
public class CardRadioFragment extends Fragment implements ChannelListener, View.OnClickListener,
        RadioFeedbackListener, ServiceConnection {

    /**
     * Key under which newInstance stores the card position in the fragment arguments.
     */
    private static final String ARG_POSITION = "position";

    private SeekBar volumeBar;
    private TextView spinnerRadio;
    private AudioManager audioVolume;
    private TextView channelMetadata;
    private ImageButton radioControl_play;
    private FrameLayout panelNagrywaj;
    private FrameLayout panelDrzemka;
    private FrameLayout panelBudzik;
    /**
     * Each dialog is built once per view by the prepare methods called from onCreateView, and the
     * same object is shown again on each click.
     */
    private DialogFragmentRadioChannels dfc;
    private DialogFragmentRadioChannelAdd dac;
    private DialogFragmentRadioBudzik dfb;
    private DialogFragmentRadioDrzemka dfd;
    private DialogFragmentTutorial dft;
    private DialogFragmentFirstRun dfr;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so every use of it has
     * to be guarded or has to happen after binding.
     */
    private PlayerService service;
    /**
     * Holds whatever list RChApplication returns from addChannels or addCustomChannel, so the
     * fragment and the application refer to the same list.
     */
    private List<Map<String, String>> channels;
    /**
     * Starts true so that the first creation always downloads, even when the application already
     * caches channels. It is cleared after a successful download and saved in the instance state,
     * so a recreated fragment reuses the cache instead.
     */
    private boolean forceDownloadChannels = true;
    /**
     * Built in onCreateView, registered in onResume and unregistered in onPause, so the Budzik
     * panel only follows preference changes while the card is visible.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener alarmListener;
    private RChApplication core;

    /**
     * Request code sent with the storage permission request and matched again in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_PERMISSION_WRITE_START_RECORDING = 1000;

    /**
     * Puts the position in the arguments Bundle rather than in a constructor, because the fragment
     * manager recreates fragments through the no-argument constructor.
     */
    public static CardRadioFragment newInstance(int position) {
        CardRadioFragment f = new CardRadioFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object owns the channel cache and the binding to PlayerService, so it is
        // cast once here and kept for the fragment's lifetime.
        core = (RChApplication) getActivity().getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Example: on a first launch with ten cached channels, forceDownloadChannels is still
        // true, so they are downloaded anyway. After a rotation that follows a successful
        // download, the saved flag is false and the cache is non-empty, so only initSpinnerRadio
        // runs.
        channels = core.getChannels();
        if (savedInstanceState != null) {
            // Defaults to true when the key is missing from the saved state.
            forceDownloadChannels = savedInstanceState.getBoolean("reloadChannels", true);
        }
        if (channels == null || channels.size() == 0 || forceDownloadChannels) {
            new AsyncDownloadChannels(this).execute();
        } else {
            initSpinnerRadio();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("reloadChannels", forceDownloadChannels);
    }

    private String TAG = this.getClass().getName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "CREATE VIEW RADIO");
        Context context = inflater.getContext();
        // The view is inflated without attaching it, because the fragment manager adds the
        // returned root to the container itself.
        FrameLayout rootView = (FrameLayout) inflater.inflate(R.layout.card_radio_fragment, container, false);

        volumeBar = (SeekBar) rootView.findViewById(R.id.volume);
        audioVolume = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The bar's maximum equals the music stream's maximum, so one step of progress is one
        // volume step, and VolumeListener applies changes to the same AudioManager.
        volumeBar.setMax(audioVolume.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setProgress(audioVolume.getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setOnSeekBarChangeListener(new VolumeListener(audioVolume));

        spinnerRadio = (TextView) rootView.findViewById(R.id.spinnerRadio);
        spinnerRadio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no channels loaded, a tap retries the download instead of opening the
                // picker. With channels loaded, the current list is handed to dfc before it is
                // shown, so channels added since the last show appear.
                if (channels == null || channels.size() == 0) {
                    new AsyncDownloadChannels(CardRadioFragment.this).execute();
                } else {
                    dfc.setChannels(channels);
                    AppCompatActivity activity = (AppCompatActivity) getActivity();
                    dfc.show(activity.getSupportFragmentManager(), "DialogFragmentRadioChan");
                }
            }
        });

        TextView addNewChannel = (TextView) rootView.findViewById(R.id.addNewChannel);
        addNewChannel.setOnClickListener(this);

        channelMetadata = (TextView) rootView.findViewById(R.id.channelMetadata);

        radioControl_play = (ImageButton) rootView.findViewById(R.id.radioControl_play);
        radioControl_play.setOnClickListener(this);

        panelNagrywaj = (FrameLayout) rootView.findViewById(R.id.panel_nagrywaj);
        panelNagrywaj.setOnClickListener(this);
        panelDrzemka = (FrameLayout) rootView.findViewById(R.id.panel_drzemka);
        panelDrzemka.setOnClickListener(this);

        // The Drzemka dialog is prepared before the Budzik panel is looked up. Its click handler
        // only runs later, once the dialog is shown.
        prepareDrzemkaDialog();

        panelBudzik = (FrameLayout) rootView.findViewById(R.id.panel_budzik);
        panelBudzik.setOnClickListener(this);

        // Reads the activity's preferences and its 24-hour setting, so it needs the fragment
        // attached, which holds during onCreateView.
        prepareBudzikDialog();

        alarmListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only checks whether the "minutes" key exists, not its value, so any stored alarm
                // lights the panel and removing the key clears it.
                panelBudzik.setSelected(sharedPreferences.contains("minutes"));
            }
        };

        prepareAddChannelDialog();
        prepareTutorialDialog();
        prepareFirstRunDialog();
        prepareChannelDialog();

        return rootView;
    }

    /**
     * Assigned in the instance initializer near the end of the class and posted by the channel
     * picker after a stop.
     */
    private Runnable startIfNotRunning;

    /**
     * Does nothing until both the service and the list exist, and it also does nothing on an empty
     * list, leaving the label unchanged. If the service has no channel yet, the first list entry
     * becomes the service's channel, so play has something to start.
     */
    private void initSpinnerRadio() {
        if (service != null && channels != null) {
            if (channels.size() > 0) {
                Map<String, String> channel = service.getChannel();
                if (channel == null) {
                    channel = channels.get(0);
                    service.setChannel(channel);
                }
                spinnerRadio.setText(channel.get("title"));
                spinnerRadio.setEnabled(true);
            }
        }
    }

    @Override
    public void startDownloading() {
        Log.d(TAG, "startDownloading()");
        // The label is disabled during the download so that a tap cannot start a second download.
        spinnerRadio.setText("Pobieranie stacji...");
        spinnerRadio.setEnabled(false);
    }

    @Override
    public void onSuccessDownloadChannels(List<Map<String, String>> channels) {
        Log.d(TAG, "onSuccessDownloadChannels()");
        // Keeping the list that core returns, rather than the argument, keeps this fragment's list
        // the same as the application's cached one.
        this.channels = core.addChannels(channels); // save channels to App singleton
        forceDownloadChannels = false;
        initSpinnerRadio();
    }

    @Override
    public void onFailDownloadChannels() {
        Log.d(TAG, "onFailDownloadChannels()");
        // The label is re-enabled so that the user can tap it. When no channels are loaded, the
        // click handler treats that tap as a new download.
        spinnerRadio.setText("Nie udało się pobrać stacji. Ponowić?");
        spinnerRadio.setEnabled(true);
    }

    /*
     * ON FIRST RUN
     * */
    private void prepareFirstRunDialog() {
        // Allocate First RUN dialog
        dfr = new DialogFragmentFirstRun();
        // The negative button only closes the dialog. The positive one asks MainActivity to open
        // an announcement page and then closes it.
        dfr.setFirstRunListener(new FirstRunListener() {
            @Override
            public void onNegativeButton(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

            @Override
            public void onPositiveButton(DialogInterface dialog, int which) {
                // show ad
                ((MainActivity) getActivity()).showUrl("Ogłoszenie", "http://announcements.example/ap/og.html ");
                dialog.dismiss();
            }
        });
    }

    private void prepareTutorialDialog() {
        // Allocate demo dialog
        dft = new DialogFragmentTutorial();
        // Tapping the tutorial closes it and, while the FIRSTRUN flag is still set, opens the
        // first-run dialog and clears the flag, so that dialog follows the tutorial only once.
        dft.setOnTouchListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dft.dismiss();
                if (RChApplication.shared.getFIRSTRUN()) {
                    dfr.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "DialogFragmentTutorial");
                    RChApplication.shared.setFIRSTRUN(false);
                }
            }
        });
    }

    private void prepareChannelDialog() {
        // Allocate radio channel dialog
        dfc = new DialogFragmentRadioChannels();
        // Builds a new two-entry channel map from the dialog's title and URL at the tapped index,
        // rather than reusing an entry from the list.
        dfc.setOnRadioChannelClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clears the old station's metadata so it is not shown against the new title.
                channelMetadata.setText(null);

                Map<String, String> channel = new HashMap<>(2);
                channel.put("title", dfc.getChannelTitle(which));
                channel.put("url", dfc.getChannelUrl(which));
                spinnerRadio.setText(channel.get("title"));

                dialog.dismiss();

                // When the service is not bound, only the label changes and the choice is not
                // stored anywhere.
                if (service != null) {
                    service.setChannel(channel); // save configuration
                    service.stopPlay(); // stop running player - and disable button

                    // The controls stay disabled until playerStarted, playerStopped or
                    // playerException re-enables them.
                    radioControl_play.setEnabled(false);
                    spinnerRadio.setEnabled(false);

                    // start new player when old player terminated.
                    handler.postDelayed(startIfNotRunning, 100l);
                    // The reset runs before the posted runnable, because that runnable executes
                    // later on the handler's thread, so each channel switch starts counting from
                    // zero.
                    startIfNotRunningCounter = 0;
                }
            }
        });
    }

    private void prepareAddChannelDialog() {
        dac = new DialogFragmentRadioChannelAdd();
        dac.setAddChannelListener(new AddChannelListener() {
            @Override
            public void onSave(DialogInterface dialog, int which, EditText tytulStacjiEditText, EditText urlEditText) {
                String tytul = tytulStacjiEditText.getText().toString();
                String url = urlEditText.getText().toString();

                if (!TextUtils.isEmpty(url) && url.length() > 11) {
                    // The returned list replaces the fragment's list, so the next picker opening
                    // shows the new channel.
                    channels = core.addCustomChannel(tytul, url);
                    Toast.makeText(getActivity(), "Dodano kanał", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Nieporawny kanał", Toast.LENGTH_SHORT).show();
                }

                dialog.dismiss();
            }

            @Override
            public void onCancel(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    private void prepareDrzemkaDialog() {
        // sleep timer dialog
        dfd = new DialogFragmentRadioDrzemka();
        // The tapped index selects matching entries in two parallel resource arrays, one with
        // minute counts and one with labels. Example: index 2 passes minutes[2] to turnOff and
        // shows label[2] in the toast, and a missing integer reads as 0.
        dfd.setOnRadioDrzemkaClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Resources res = getResources();
                TypedArray minutes = res.obtainTypedArray(R.array.radiodrzemka_decimals);
                TypedArray label = res.obtainTypedArray(R.array.radiodrzemka_text);
                // the first entry cancels the sleep timer
                if (which != 0) {
                    lightDrzemka(true);
                    service.turnOff(minutes.getInt(which, 0));
                    Toast.makeText(getActivity(), "Drzemka za " + label.getString(which), Toast.LENGTH_SHORT).show();
                } else {
                    lightDrzemka(false);
                    service.cancelTrunOff();
                    Toast.makeText(getActivity(), "Drzemka zatrzymana", Toast.LENGTH_SHORT).show();
                }
                // Both TypedArrays are recycled on every path after their values are read.
                minutes.recycle();
                label.recycle();
                dialog.dismiss();
            }
        });

    }

    private void prepareBudzikDialog() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Saved hour and minute values come from the default preferences. When absent, the current
        // time is used, so at 07:45 with nothing saved the dialog opens at 7:45.
        int defaultHour = preferences.getInt("hour", Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        int defaultMinutes = preferences.getInt("minutes", Calendar.getInstance().get(Calendar.MINUTE));

        // Whether the picker uses 24-hour time follows the device's system setting.
        dfb = new DialogFragmentRadioBudzik(getActivity(), defaultHour, defaultMinutes, DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The tutorial is shown on the first resume while FIRSTRUNDEMO is set, and the flag is
        // cleared right away so it never shows twice.
        if (RChApplication.shared.getFIRSTRUNDEMO()) {
            dft.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "DialogFragmentTutorial");
            RChApplication.shared.setFIRSTRUNDEMO(false);
        }

        // The stream volume may have changed outside this card while it was paused, so the bar is
        // resynced.
        if (audioVolume != null && volumeBar != null) {
            volumeBar.setProgress(audioVolume.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
        // When already bound, the card takes back the feedback listener, which another card may
        // hold, and repaints from the service's state. Otherwise it binds, and onServiceConnected
        // does the same repaint later.
        if (service != null) {
            Log.d(TAG, "service is not NULL");
            service.setRadioFeedbackListener(this);
            channelMetadata.setText(service.getChannelMetadata());
            lightNagrywanie(service.isRecording());
            lightDrzemka(service.isDzrzemkaRunning());
            initSpinnerRadio();
            if (service.isPlaying()) {
                playerStarted();
            }
        } else {
            Log.d(TAG, "service is NULL - binding");
            core.bindService(this);
        }

        // Sets the Budzik panel from the "alarm" preferences file, then registers for changes,
        // ignoring any exception from the registration.
        SharedPreferences getSharedPreferences = getActivity().getSharedPreferences("alarm", Context.MODE_PRIVATE);
        panelBudzik.setSelected(getSharedPreferences.contains("minutes"));
        try {
            getSharedPreferences.registerOnSharedPreferenceChangeListener(alarmListener);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // This mirrors the registration in onResume, and any exception is ignored here too.
            getActivity().getSharedPreferences("alarm", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(alarmListener);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (service != null) {
            // Another card may have registered in the meantime; only this one's registration ends.
            if (service.getRadioFeedbackListener() == this)
                service.setRadioFeedbackListener(null);
            // Unbinding only happens when a service was connected. The field itself is not cleared
            // here.
            core.unbindService(this);
        }
    }

    @Override
    public void onClick(View view) {
        // Every button, including add-channel and Budzik, is ignored until the service is bound.
        if (service == null) {
            return;
        }
        int id = view.getId();
        // Read once before the switch, and null means no channel has been chosen yet.
        Map<String, String> channel = service.getChannel();
        switch (id) {
            case R.id.panel_drzemka:
                dfd.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "DialogFragmentRadioDrze");
                break;
            case R.id.panel_nagrywaj:
                // Recording toggles off at once. Turning it on requires both playback and storage
                // permission, and without permission the request is made and recording starts from
                // onRequestPermissionsResult.
                if (channel != null) {
                    if (service.isRecording()) {
                        service.setRecording(false);
                        lightNagrywanie(false);
                    } else {
                        if (!service.isPlaying()) {
                            Toast.makeText(getActivity(), "Aby móc nagrywać, musisz włączyć odtwarzanie audycji", Toast.LENGTH_LONG).show();
                            Log.e(TAG, "recording failed - not playing");
                        } else {
                            if (!RChApplication.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // request storage permission
                                RChApplication.requestPermissionsFragment(getActivity(), this, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_PERMISSION_WRITE_START_RECORDING);

                            } else { // already have permission
                                service.startRecording(channel);
                            }
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), "Brak konkretnego kanału", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.panel_budzik:
                dfb.show();
                break;
            case R.id.radioControl_play:
                if (channel != null) {
                    if (service != null) {
                        // The button is disabled before starting or stopping and only re-enabled
                        // by a player callback, which prevents a second tap while the player
                        // changes state.
                        if (!service.isPlaying()) {
                            view.setEnabled(false);
                            service.startPlay();
                        } else {
                            view.setEnabled(false);
                            service.stopPlay();
                        }
                    }
                } else {
                    // With no channel selected, the button can only stop a player that is still
                    // running.
                    if (service != null && service.isPlaying()) {
                        service.stopPlay();
                    }
                }
                break;
            case R.id.addNewChannel:
                dac.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "DialogFragmentRadioChan");
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_START_RECORDING:
                // The permission is checked again rather than trusting grantResults, and the
                // channel is read from the service again because it may have changed while the
                // prompt was open; a fragment that is not bound (yet) records nothing.
                if (RChApplication.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (service != null)
                        service.startRecording(service.getChannel());
                } else {
                    Toast.makeText(getActivity(), "Nagrywanie nie jest możliwe ze względu na brak zgody na zapis w pamięci telefonu.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /*
     * Service connection to control sound
     * */
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        Log.d(TAG, "Binded service in fragmentRadio");
        // The cast relies on the service's binder being a PlayerService.PlayerBinder.
        PlayerService.PlayerBinder playerBinder = (PlayerService.PlayerBinder) binder;

        service = playerBinder.getService();
        // Registering here makes this card the receiver of player callbacks. The steps that follow
        // repeat the refresh onResume does for a card that is already bound.
        service.setRadioFeedbackListener(this);

        Log.d(TAG, "onServiceConnected Fragment ID " + this);
        channelMetadata.setText(service.getChannelMetadata());
        lightNagrywanie(service.isRecording());
        lightDrzemka(service.isDzrzemkaRunning());
        initSpinnerRadio();
        if (service.isPlaying()) {
            playerStarted();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d(TAG, "!NOT! Binded service in fragmentRadio");
        // Clearing the field makes onClick ignore taps until the service is bound again.
        service = null;
    }

    @Override
    public void playerStarted() {
        // Player callbacks may arrive on another thread, so view changes are posted to handler,
        // which runs them on the Looper of the thread that constructed the fragment.
        handler.post(new Runnable() {
            @Override
            public void run() {
                radioControl_play.setEnabled(true);
                spinnerRadio.setEnabled(true);
                radioControl_play.setBackgroundResource(R.drawable.selector_pause);
            }
        });
    }

    /**
     * Created during construction, so it is bound to that thread's Looper, and it is shared by the
     * callbacks and by startIfNotRunning.
     */
    private Handler handler = new Handler();

    @Override
    public void playerStopped() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                radioControl_play.setEnabled(true);
                spinnerRadio.setEnabled(true);
                radioControl_play.setBackgroundResource(R.drawable.selector_play);
            }
        });
    }

    @Override
    public void playerException(Throwable error) {
        // Resets the controls to the play state just like playerStopped, and also shows a
        // connection error toast.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The connection error toast is shown also when touching the views fails.
                try {
                    radioControl_play.setEnabled(true);
                    spinnerRadio.setEnabled(true);
                    radioControl_play.setBackgroundResource(R.drawable.selector_play);
                    Toast.makeText(getActivity(), "Nie udało się połączyć z kanałem", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Nie udało się połączyć z kanałem", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void lightDrzemka(boolean light) {
        panelDrzemka.setSelected(light);
        Log.d(TAG, "lightDrzemka " + light);
    }

    @Override
    public void lightNagrywanie(boolean light) {
        panelNagrywaj.setSelected(light);
        Log.d(TAG, "lightNagrywanie " + light + " " +this);
    }

    @Override
    public void setMetadata(final String metaString) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                channelMetadata.setText(metaString);
            }
        });
    }

    /**
     * Counts 100 ms re-checks while the old player is still buffering, and it is reset by each
     * channel switch.
     */
    private int startIfNotRunningCounter = 0;

    {
        // Re-posts itself every 100 ms while the player reports both playing and buffering. Once
        // the counter passes 25, it stops the player and marks it not playing, so the next run
        // starts the new channel. Traced, that start comes on the 27th run, about 2.7 s after the
        // switch.
        startIfNotRunning = new Runnable() {
            @Override
            public void run() {
                if (service.isPlaying() && service.isBuffering()) {
                    handler.postDelayed(this, 100l);
                    startIfNotRunningCounter++;
                    Log.d(TAG, "startIfNotRunningCounter " + startIfNotRunningCounter);
                    if (startIfNotRunningCounter > 25) {
                        service.playerStop();
                        startIfNotRunningCounter = 0;
                        service.setPlaying(false);
                    }
                } else {
                    // Reached once the old stream is idle or no longer buffering, it starts the
                    // channel that the picker stored with setChannel, with the controls disabled
                    // until a player callback arrives.
                    Log.d(TAG, "click channel");
                    Log.d(TAG, "click play");
                    radioControl_play.setEnabled(false);
                    spinnerRadio.setEnabled(false);
                    service.startPlay();
                }
            }
        };
    }

    @Override
    public void stoppedRecording(final Map<String, String> channel, final String filePath) {
        lightNagrywanie(false);
        Toast.makeText(getActivity(), "Zatrzymano nagrywanie stacji " + channel.get("title"), Toast.LENGTH_SHORT).show();
        Toast.makeText(getActivity(), "Zapisano w " + filePath, Toast.LENGTH_LONG).show();
    }

    @Override
    public void stoppedRecordingNotSupportedDevice() {
        lightNagrywanie(false);
    }
}
