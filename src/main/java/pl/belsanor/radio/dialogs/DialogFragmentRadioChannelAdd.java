/*
 * Collects a station name and stream URL in an AlertDialog inflated from dialog_channel_add.
 * "Zapisz" hands the two EditText views themselves to AddChannelListener.onSave, and "Anuluj"
 * calls onCancel. Nothing is read or checked here. The listener must be set before a button is
 * tapped.
 */
package pl.belsanor.radio.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import pl.belsanor.radio.R;
import pl.belsanor.radio.listeners.AddChannelListener;

/**
 * Form for an own station: its name and stream URL; the listener checks and stores them.
 */
public class DialogFragmentRadioChannelAdd extends DialogFragment {

    private AddChannelListener addChannelListener;

    public void setAddChannelListener(AddChannelListener addChannelListener) {
        this.addChannelListener = addChannelListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because AlertDialog.setView supplies the container.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_channel_add, null);
        // Both fields are final so the button listener can capture these exact views of this
        // dialog.
        final EditText nameEditText = (EditText) view.findViewById(R.id.channel_name);
        final EditText urlEditText = (EditText) view.findViewById(R.id.channel_url);
        return new AlertDialog.Builder(getActivity())
                .setTitle("Dodaj stację")
                .setView(view)
                .setPositiveButton("Zapisz", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passing the views rather than their text lets the listener read the text
                        // as it stands at the moment of the tap.
                        addChannelListener.onSave(dialog, which, nameEditText, urlEditText);
                    }
                })
                .setNegativeButton("Anuluj", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addChannelListener.onCancel(dialog, which);
                    }
                })
                .create();
    }
}
