/*
 * Callbacks through which the player service reports playback start, stop and errors, recording
 * outcomes, two indicator states and the current stream title.
 */
package pl.belsanor.radio.listeners;

import java.util.Map;

public interface RadioFeedbackListener {

    void playerException(Throwable e);

    void stoppedRecordingNotSupportedDevice();

    void stoppedRecording(Map<String, String> channel, String filePath);

    void lightNagrywanie(boolean isRecordingEnable);

    void lightDrzemka(boolean isDrzemkaEnable);

    void playerStopped();

    void playerStarted();

    void setMetadata(String metadata);
}
