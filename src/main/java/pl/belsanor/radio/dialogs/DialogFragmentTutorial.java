/*
 * Builds a Dialog in the R.style.Dialog theme around one TextView made in code, stretched to fill
 * the window. The text's click listener is whatever was passed to setOnTouchListener, so closing
 * the hint is up to that listener. That listener must be set before the dialog is created, because
 * it is attached there.
 */
package pl.belsanor.radio.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import pl.belsanor.radio.R;

/**
 * Full-screen hint on how the radio card is used; a tap anywhere is handed to the listener.
 */
public class DialogFragmentTutorial extends DialogFragment {

    private View.OnClickListener onTouchListener;

    public void setOnTouchListener(View.OnClickListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // setPadding takes pixels, while setTextSize(float) takes scaled pixels.
        TextView hint = new TextView(getActivity());
        hint.setPadding(48, 48, 48, 48);
        hint.setTextSize(18);
        hint.setText("Dotknij nazwy stacji, aby wybrać inną, a przycisku, aby ją włączyć lub wyłączyć.\n\n"
                + "Nagrywaj zapisuje słuchaną audycję, Drzemka wyłącza radio po wybranym czasie, "
                + "a Budzik włącza ostatnią stację o ustawionej godzinie.\n\n"
                + "Przesuń ekran w bok, aby przeczytać wiadomości.\n\nDotknij, aby zamknąć.");
        hint.setOnClickListener(onTouchListener);
        Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        dialog.setContentView(hint);
        // Called after setContentView so the window covers the whole screen instead of wrapping
        // the text.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }
}
