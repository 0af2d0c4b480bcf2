/*
 * Receives the positive or negative button choice of a first-run dialog.
 */
package pl.belsanor.radio.listeners;

import android.content.DialogInterface;

public interface FirstRunListener {

    void onPositiveButton(DialogInterface dialog, int which);

    void onNegativeButton(DialogInterface dialog, int which);
}
