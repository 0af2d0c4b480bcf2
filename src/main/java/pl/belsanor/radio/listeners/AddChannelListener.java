/*
 * Callbacks for a dialog that either saves a channel from its name and URL fields or is cancelled.
 */
package pl.belsanor.radio.listeners;

import android.content.DialogInterface;
import android.widget.EditText;

public interface AddChannelListener {

    void onSave(DialogInterface dialog, int which, EditText channelNameEditText, EditText channelUrlEditText);

    void onCancel(DialogInterface dialog, int which);
}
