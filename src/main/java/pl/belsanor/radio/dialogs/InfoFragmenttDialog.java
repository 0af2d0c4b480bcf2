/*
 * Shows a full-screen dialog whose content comes from the fragment arguments. DIALOGTYPE decides
 * whether DIALOGMESSAGE is a page address to load or an HTML string to render, and DIALOGTITLE
 * fills the heading. Both kinds use the same layout. Each shows a progress view until the WebView
 * reports the page finished, and closes on a tap of the left arrow.
 */
package pl.belsanor.radio.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import pl.belsanor.radio.R;

public class InfoFragmenttDialog extends AppCompatDialogFragment {
    /**
     * Values for the DIALOGTYPE argument; any other value makes onCreateDialog return null.
     */
    final public static int DIALOG_TYPE_URL = 1;
    final public static int DIALOG_TYPE_MESSAGE = 2;
    /**
     * Keys read in onCreateDialog; callers put them into the arguments bundle before the dialog is
     * shown.
     */
    final public static String DIALOGMESSAGE = "MESSAGE";
    final public static String DIALOGTITLE = "TITLE";
    final public static String DIALOGTYPE = "dialogtype";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Arguments must have been set, or this call fails on null; a bundle without DIALOGTYPE
        // yields 0, which falls to the default branch.
        switch (args.getInt(DIALOGTYPE)) {
            case DIALOG_TYPE_URL: {
                final Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
                dialog.setContentView(R.layout.informations_layout);
                // The window size is set after setContentView so the dialog fills the screen in
                // both directions instead of wrapping its content.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ((TextView) dialog.findViewById(R.id.infos_title)).setText(args.getString(DIALOGTITLE));
                final WebView webView = (WebView) dialog.findViewById(R.id.infos_wv);
                // Passing true clears the disk cache as well as memory, so the content is fetched
                // again rather than served from an earlier load.
                webView.clearCache(true);
                final View progress = dialog.findViewById(R.id.infos_progress);
                progress.setVisibility(View.VISIBLE);
                // The progress view, made visible just above, is hidden only when onPageFinished
                // fires.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView web, String url) {
                        progress.setVisibility(View.INVISIBLE);
                        super.onPageFinished(web, url);
                    }
                });
                // In this branch DIALOGMESSAGE is the address of the page to load.
                webView.loadUrl(args.getString(DIALOGMESSAGE));
                ((ImageView) dialog.findViewById(R.id.arrowLeft)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                return dialog;
            }
            // Same setup as the URL branch; only the way the content is loaded differs.
            case DIALOG_TYPE_MESSAGE: {
                final Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
                dialog.setContentView(R.layout.informations_layout);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ((TextView) dialog.findViewById(R.id.infos_title)).setText(args.getString(DIALOGTITLE));
                final WebView webView = (WebView) dialog.findViewById(R.id.infos_wv);
                webView.clearCache(true);
                final View progress = dialog.findViewById(R.id.infos_progress);
                progress.setVisibility(View.VISIBLE);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView web, String url) {
                        progress.setVisibility(View.INVISIBLE);
                        super.onPageFinished(web, url);
                    }
                });
                // In this branch DIALOGMESSAGE holds the HTML body itself, rendered without a base
                // URL; loaded as a plain string, so '#', '%' and Polish letters stay as they are.
                webView.loadDataWithBaseURL(null, args.getString(DIALOGMESSAGE), "text/html", "UTF-8", null);
                ((ImageView) dialog.findViewById(R.id.arrowLeft)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                return dialog;
            }
            default:
                // Any unknown type, including a missing one read as 0, produces no dialog.
                return null;
        }
    }
}
