/*
 * Starts StationServer and a RadioHost, then waits until the radio card has a channel and an
 * enabled station label. It prints the station, the now-playing text, any dialog still showing,
 * and each news card's title and rows. It asserts nothing. The results of idleUntil are ignored,
 * so it prints whatever is on screen when waiting stops.
 */
package pl.belsanor.radio;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.StationServer;

/**
 * The app's start in its host here, Robolectric (README): the station stand-in, the host's part,
 * MainActivity launched; then it prints what the screen shows. Not part of the tests; run it with
 * mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StationServer.start();
        RadioHost host = new RadioHost();
        TextView station = host.radio(R.id.spinnerRadio);
        // Both conditions must hold: the service has picked a channel and the station label
        // accepts taps.
        RadioHost.idleUntil(() -> host.service.getChannel() != null && station.isEnabled());
        System.out.println("Stacja: " + station.getText());
        System.out.println("Teraz gra: " + host.<TextView>radio(R.id.channelMetadata).getText());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dialog that has already been closed, so only one still
        // showing is printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Okno: " + texts(dialog.getWindow().getDecorView()));
        }
        // Starts at 1 to skip the radio card. The count comes from the pager's adapter, one page
        // per feed plus the radio card.
        for (int position = 1; position < host.activity.<androidx.viewpager.widget.ViewPager>findViewById(R.id.pager).getAdapter().getCount(); position++) {
            View card = host.card(position);
            ListView list = card.findViewById(R.id.news_list);
            // Waits until the card has rows and is on screen before reading them.
            RadioHost.idleUntil(() -> list.getCount() > 0 && list.isShown());
            System.out.println("Karta: " + texts(card.findViewById(R.id.news_list_title)));
            for (int row = 0; row < list.getCount(); row++) {
                // Passing a null convertView inflates a fresh row, so rows scrolled out of view
                // are printed too.
                System.out.println("  " + texts(list.getAdapter().getView(row, null, list)));
            }
        }
    }

    /**
     * Walks the views depth-first. A TextView gives its text, any other leaf gives "", and
     * non-empty child texts are joined with " | ". For example, a row with texts "A", "" and "B"
     * gives "A | B".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) {
                texts.append(texts.length() > 0 ? " | " : "").append(text);
            }
        }
        return texts.toString();
    }
}
