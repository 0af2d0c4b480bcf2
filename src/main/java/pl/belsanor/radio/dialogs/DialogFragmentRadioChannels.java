/*
 * Lists the station titles in an AlertDialog. A tap hands the tapped position to the listener.
 * getChannelTitle and getChannelUrl turn that position back into a station from the same list.
 * setChannels must be called before the dialog is created, because onCreateDialog reads the list's
 * size.
 */
package pl.belsanor.radio.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.List;
import java.util.Map;

/**
 * List of the stations' titles; a tap is handed to the listener with the station's position.
 */
public class DialogFragmentRadioChannels extends DialogFragment {

    private List<Map<String, String>> channels;
    private DialogInterface.OnClickListener onRadioChannelClickListener;

    public void setChannels(List<Map<String, String>> channels) {
        this.channels = channels;
    }

    public void setOnRadioChannelClickListener(DialogInterface.OnClickListener onRadioChannelClickListener) {
        this.onRadioChannelClickListener = onRadioChannelClickListener;
    }

    /**
     * which is an index into channels. An index out of range throws, and a map without the key
     * returns null.
     */
    public String getChannelTitle(int which) {
        return channels.get(which).get("title");
    }

    public String getChannelUrl(int which) {
        return channels.get(which).get("url");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built in list order, so dialog item i is channels.get(i).
        String[] titles = new String[channels.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getChannelTitle(i);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle("Wybierz stację")
                .setItems(titles, onRadioChannelClickListener)
                .create();
    }
}
