/*
 * Asks the user once, with two buttons. Each button forwards the DialogInterface and the button id
 * to the FirstRunListener, which decides what follows. The listener is a plain field that is not
 * saved with the fragment, so it must be set on the instance before a button is tapped.
 */
package pl.belsanor.radio.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import pl.belsanor.radio.listeners.FirstRunListener;

/**
 * Welcome shown once after the tutorial; the positive button leads to the announcement page.
 */
public class DialogFragmentFirstRun extends DialogFragment {

    private FirstRunListener firstRunListener;

    public void setFirstRunListener(FirstRunListener firstRunListener) {
        this.firstRunListener = firstRunListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built in code with fixed Polish texts, not from string resources.
        return new AlertDialog.Builder(getActivity())
                .setTitle("Witaj")
                .setMessage("Dziękujemy za zainstalowanie aplikacji. Czy chcesz przeczytać ogłoszenie?")
                .setPositiveButton("Czytaj", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        firstRunListener.onPositiveButton(dialog, which);
                    }
                })
                .setNegativeButton("Nie teraz", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        firstRunListener.onNegativeButton(dialog, which);
                    }
                })
                .create();
    }
}
