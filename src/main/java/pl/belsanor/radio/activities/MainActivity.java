/*
 * Shows the app's cards in a swipeable pager. Page 0 is always a CardRadioFragment. Each later
 * page is a CardNewsFragment built from the same index of three parallel string arrays. The
 * activity also opens an info dialog for a URL when asked. It sends the back key to the visible
 * news card before the default handling runs.
 */
package pl.belsanor.radio.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import pl.belsanor.radio.R;
import pl.belsanor.radio.dialogs.InfoFragmenttDialog;
import pl.belsanor.radio.fragments.CardNewsFragment;
import pl.belsanor.radio.fragments.CardRadioFragment;

/**
 * The app's cards as pages: the radio card first, then one news card per feed named in
 * res/values/settings.xml.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Kept as a field because onBackPressed needs the page that is currently showing.
     */
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The three arrays are read in parallel: index i of each one describes page i + 1. The
        // page count comes from the URL array alone, so the title and subtitle arrays must be at
        // least that long.
        final String[] newsTitles = getResources().getStringArray(R.array.news_titles);
        final String[] newsSubtitles = getResources().getStringArray(R.array.news_subtitles);
        final String[] newsUrls = getResources().getStringArray(R.array.news_urls);

        pager = (ViewPager) findViewById(R.id.pager);
        // With this behaviour, only the fragment of the visible page is resumed, and the pages
        // beside it stay started.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return CardRadioFragment.newInstance(0);
                }
                // Positions shift by one because page 0 is the radio card. For example, position 2
                // reads index 1 of each array.
                return CardNewsFragment.newInstance(newsTitles[position - 1], newsSubtitles[position - 1], newsUrls[position - 1]);
            }

            @Override
            public int getCount() {
                // For example, two feed URLs give three pages.
                return newsUrls.length + 1;
            }
        });
    }

    /**
     * Builds the argument bundle that InfoFragmenttDialog reads, marked as the URL type, with the
     * URL as its message.
     */
    public void showUrl(String title, String url) {
        Bundle args = new Bundle();
        args.putInt(InfoFragmenttDialog.DIALOGTYPE, InfoFragmenttDialog.DIALOG_TYPE_URL);
        args.putString(InfoFragmenttDialog.DIALOGTITLE, title);
        args.putString(InfoFragmenttDialog.DIALOGMESSAGE, url);
        InfoFragmenttDialog dialog = new InfoFragmenttDialog();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "InfoFragmenttDialog");
    }

    /**
     * A news card showing one item goes back to its list first.
     */
    @Override
    public void onBackPressed() {
        // FragmentPagerAdapter tags each page's fragment with the pager's id and the position.
        Fragment card = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem());
        // The default back handling runs when no fragment is found (card is null, so instanceof
        // fails), when the radio page is showing, or when the news card returns false because it
        // has nothing to undo.
        if (!(card instanceof CardNewsFragment) || !((CardNewsFragment) card).onBackPressed()) {
            super.onBackPressed();
        }
    }
}
