/*
 * Offers the sleep periods as an AlertDialog list. A tap hands the entry's index to the listener
 * set beforehand, which decides what each entry does. This class does not interpret the choice.
 */
package pl.belsanor.radio.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import pl.belsanor.radio.R;

/**
 * Sleep timer periods from R.array.radiodrzemka_text; the first entry cancels the timer.
 */
public class DialogFragmentRadioDrzemka extends DialogFragment {

    private DialogInterface.OnClickListener onRadioDrzemkaClickListener;

    public void setOnRadioDrzemkaClickListener(DialogInterface.OnClickListener onRadioDrzemkaClickListener) {
        this.onRadioDrzemkaClickListener = onRadioDrzemkaClickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Drzemka")
                .setItems(R.array.radiodrzemka_text, onRadioDrzemkaClickListener)
                .create();
    }
}
