/*
 * Maps a seek bar directly onto the music stream volume: each user-made change sets the volume at
 * once, and the final position is applied again when the touch ends, so the stream ends at the
 * bar's last value.
 */
package pl.belsanor.radio.listeners;

import android.media.AudioManager;
import android.util.Log;
import android.widget.SeekBar;

public class VolumeListener implements SeekBar.OnSeekBarChangeListener {

	private final AudioManager audioVolume;

	public VolumeListener(AudioManager audioVolume) {
		this.audioVolume = audioVolume;
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			// The progress value is used as the volume index itself, so the bar's maximum must
			// match the stream's maximum index; flag 0 shows no system volume UI.
			audioVolume.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			Log.d("volume", "progress " + progress);
			Log.d("volume", "audioVolume " + audioVolume.getStreamVolume(AudioManager.STREAM_MUSIC));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Logs the current method's name, taken from the stack trace of a fresh exception.
		Log.d("xxx", new Exception().getStackTrace()[0].getMethodName());
		seekBar.invalidate();

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		Log.d("xxx", new Exception().getStackTrace()[0].getMethodName());
		audioVolume.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), 0);
		seekBar.invalidate();
	}

}
