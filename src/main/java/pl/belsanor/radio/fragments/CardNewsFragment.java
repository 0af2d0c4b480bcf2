/*
 * Shows a news card that flips between a waiting view, a news list and one opened item. Once the
 * activity exists, a cursor loader fills the list from the application's stored news for the given
 * address. In parallel, a background task asks the application to update news from that address,
 * and on success it restarts the loader. Tapping a row opens that item and shows the back button;
 * the back button or onBackPressed returns to the list. The flipper, the back button's visibility
 * and loader id 1 are shared by these paths.
 */
package pl.belsanor.radio.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import pl.belsanor.radio.R;
import pl.belsanor.radio.RChApplication;
import pl.belsanor.radio.models.News;

/**
 * Must be created through newInstance, since onCreate reads the address, title and subtitle from
 * the arguments.
 */
public class CardNewsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String LOG_TAG = CardNewsFragment.class.getSimpleName();
	/**
	 * Set in onAttach, which runs before onCreate, so onCreate can take the application from it.
	 */
	private Activity activity;
    private static final String TAG = "CardNewsFragment";
    private ViewFlipper switcher;
    private String newsDispatcherUrl;
    /**
     * Cursor column positions the view binder compares against: image at 4, date at 3 and title at
     * 2.
     */
    protected static final int INDEX_IMAGE = 4;
    protected static final int INDEX_DATE = 3;
    protected static final int INDEX_TITLE = 2;
	private SimpleCursorAdapter adapter;
    private ListView listView;
    private View backButton;
    private RChApplication application;
    private String title;
    private String subtitle;
    /**
     * The content task of the last opened item, kept so a later tap can cancel it.
     */
    private AsyncTask<String, Void, CharSequence> contentTask;
    private static final String ARG_URL = "url";
    private static final String ARG_TITLE = "title";
    private static final String ARG_SUBTITLE = "subtitle";

    public static CardNewsFragment newInstance(String title, String subtitle, String url) {
        CardNewsFragment fragment = new CardNewsFragment();

        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_SUBTITLE, subtitle);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Moves both ends inward past whitespace and returns what lies between; for "\n Hi \n" with 0
     * and 6 it gives "Hi", and all-whitespace input gives an empty sequence. Because subSequence
     * is used, a Spanned input keeps its styling.
     */
    public static CharSequence trim(CharSequence s, int start, int end) {
        while (start < end && Character.isWhitespace(s.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(s.charAt(end - 1))) {
            end--;
        }
        return s.subSequence(start, end);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fails if the fragment was made without arguments; newInstance always sets them.
        newsDispatcherUrl = getArguments().getString(ARG_URL);
        title = getArguments().getString(ARG_TITLE);
        subtitle = getArguments().getString(ARG_SUBTITLE);
        application = (RChApplication) activity.getApplication();
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container plays no part in the root's layout
        // parameters here.
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.card_news, null);
        switcher = (ViewFlipper) ll.findViewById(R.id.flipper);
        ((TextView) ll.findViewById(R.id.news_list_title)).setText(title);
        ((TextView) ll.findViewById(R.id.news_list_subtitle)).setText(subtitle);
        backButton = ll.findViewById(R.id.news_list_back);
        backButton.setOnClickListener(this);
        listView = (ListView) ll.findViewById(R.id.news_list);
        listView.setOnItemClickListener(this);
        // The wait view comes first; onLoadFinished later switches to the list.
        switchTo(R.id.flipper_wait);
        return ll;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // Each source column is paired by position with a target view: title, pubDate,
        // enclosure_url and description go to item 0, item 1, the image and item 2.
        String[] from = new String[] { "title", "pubDate", "enclosure_url", "description" };

        int[] to = new int[] { R.id.menu_news_item_0, R.id.menu_news_item_1, R.id.menu_news_item_image,
                R.id.menu_news_item_2, };

        // Starts without a cursor; onLoadFinished supplies one.
        adapter = new SimpleCursorAdapter(activity, R.layout.news_item, null, from, to,
                SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(final View view, Cursor cursor, int columnIndex) {
                // Image column: a null URL or an .mp3 enclosure hides the view; otherwise it is
                // visible if loadImage returns true, and invisible but still taking space if it
                // returns false.
                if (columnIndex == INDEX_IMAGE) {
                    String url = cursor.getString(columnIndex);
                    if (url == null || url.endsWith(".mp3")) {
                        view.setVisibility(View.GONE);
                    } else {
                        if (application.loadImage(url, ((ImageView) view))) {
                            view.setVisibility(View.VISIBLE);
                        } else {
                            view.setVisibility(View.INVISIBLE);
                        }
                    }
                    return true;
                } else if (columnIndex == INDEX_DATE) {
                    String dateString = cursor.getString(columnIndex);
                    String dayString = RChApplication.parseDateToddMMyyyy(dateString);
                    ((TextView) view).setText(dayString);
                    return true;
                } else if (columnIndex == INDEX_TITLE) {
                    ((TextView) view).setText(Html.fromHtml(cursor.getString(columnIndex)).toString());
                    return true;

                }
                ((TextView) view).setText(Html.fromHtml(cursor.getString(columnIndex)).toString());
                // Returning true tells the adapter the view is bound, so its default binding is
                // skipped; title and the remaining columns show the plain text of their HTML.
                return true;
            }
        });

        listView.setAdapter(adapter);

        // Loader id 1 is used here and in the restart after an update; forceLoad starts the first
        // query at once.
        getLoaderManager().initLoader(1, null, this).forceLoad();
        startUpdate();
	}

    private void startUpdate() {
        // Runs on AsyncTask's default serial executor; doInBackground gets the address passed to
        // execute.
        new AsyncTask<String, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                switchTo(R.id.flipper_wait);
            }

            @Override
            protected String doInBackground(String... params) {
                // A null result from updateNews counts as success; anything else is shown to the
                // user as a message.
                return application.updateNews(params[0]);
            }

            @Override
            protected void onPostExecute(String result) {
                // The fragment may be detached by the time the update ends, and getActivity and
                // getLoaderManager need it attached.
                if (CardNewsFragment.this.isAdded()) {
                    if (result != null) {
                        Toast.makeText(getActivity().getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                    } else {
                        // Restarting reloads the cursor so the list shows the newly stored news.
                        getLoaderManager().restartLoader(1, null, CardNewsFragment.this).forceLoad();
                    }
                }
            }
        }.execute(newsDispatcherUrl);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        // Back button: returns to the list and hides itself again, which also marks that no item
        // is open.
        case R.id.news_list_back:
            switchTo(R.id.news_list);
            v.setVisibility(View.INVISIBLE);
            break;
        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Shows the content page; a visible back button marks an item as open for onLoadFinished
        // and onBackPressed.
        switchTo(R.id.flipper_empty);
        backButton.setVisibility(View.VISIBLE);
        // The id is the row's _id column as CursorAdapter supplies it, cast to int for the lookup.
        News currentNews = application.getNews((int) id);
        ((TextView) switcher.findViewById(R.id.news_footer)).setText(Html.fromHtml("<a href=\"" + currentNews.getLink() + "\">" + getString(R.string.news_more) + "</a>"));
        ((TextView) switcher.findViewById(R.id.news_footer)).setMovementMethod(LinkMovementMethod.getInstance());
        ((ScrollView) switcher.getCurrentView()).scrollTo(0, 0);
        Spanned title = Html.fromHtml(currentNews.getTitle());
        final TextView contentMessage = (TextView) switcher.findViewById(R.id.content_message);
        String content = currentNews.getContent();
        // Items without full content fall back to their description.
        if (content == null) {
            content = currentNews.getDescription();
        }
        // ig fetches inline images while the HTML is parsed, so the parsing runs off the UI thread;
        // a news item opened before it ends takes its place.
        if (contentTask != null)
            contentTask.cancel(true);
        contentMessage.setText(null);
        // Runs on the thread pool so it does not wait behind the update task on the serial
        // executor.
        contentTask = new AsyncTask<String, Void, CharSequence>() {

            @Override
            protected CharSequence doInBackground(String... params) {
                Spanned message = Html.fromHtml(params[0], ig, null);
                return trim(message, 0, message.length());
            }

            @Override
            protected void onPostExecute(CharSequence trimmedMessage) {
                // A cancelled task does not reach this method, so an older item cannot overwrite
                // the text of a newer one.
                contentMessage.setText(trimmedMessage);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, content);
        String newsPubDate = RChApplication.parseDateToddMMyyyy(currentNews.getPub_date());
        ((TextView) switcher.findViewById(R.id.content_title)).setText(title);
        Log.d(LOG_TAG, currentNews.getDescription());
        ((TextView) switcher.findViewById(R.id.news_pub_date)).setText(newsPubDate);
        String logoURL = currentNews.getEnclosure_url();
        ImageView logoResizable = (ImageView) switcher.findViewById(R.id.logo_resizable);
        // The large image appears only for an enclosure whose MIME type starts with image; any
        // other enclosure hides it.
        if (logoURL != null && currentNews.getEnclosure_mime_type().startsWith("image")) {
            logoResizable.setVisibility(View.VISIBLE);
            application.loadImage(logoURL, logoResizable);
        } else {
            logoResizable.setVisibility(View.GONE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Called for the first load and for each restartLoader with id 1; the loader queries by
        // the same address used for updates.
        return new CardLoader(getActivity(), application, newsDispatcherUrl);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor hands back the previous cursor without closing it, so it is closed here.
        Cursor old = adapter.swapCursor(data);
        if (old != null)
            old.close();
        // An open news item stays in front; the back button leads to the list.
        if (backButton.getVisibility() == View.VISIBLE)
            return;
        if (data.getCount() == 0) {
            switchTo(R.id.news_list);
        } else {
            switchTo(R.id.news_list);
        }
    }

    /**
     * Moves the flipper one step to the child with the given id. This relies on the three children
     * being in cyclic order news_list, flipper_empty, flipper_wait. For example, going from
     * flipper_wait to flipper_empty is one step back, and going from flipper_wait to the list is
     * one step forward. Asking for the view already shown does nothing.
     */
    private void switchTo(int child) {
        if (switcher.getCurrentView().getId() == child) {
            return;
        }
        switch (child) {
        case R.id.flipper_empty:
            if (switcher.getCurrentView().getId() == R.id.news_list) {
                switcher.showNext();
            } else {
                switcher.showPrevious();
            }

            break;
        case R.id.flipper_wait:
            if (switcher.getCurrentView().getId() == R.id.flipper_empty) {
                switcher.showNext();
            } else {
                switcher.showPrevious();
            }
            break;

        // Any other id, in practice news_list, is reached forward from flipper_wait and backward
        // from flipper_empty.
        default:
            if (switcher.getCurrentView().getId() == R.id.flipper_wait) {
                switcher.showNext();
            } else {
                switcher.showPrevious();
            }
            break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the reference without closing the cursor, which the loader manages at reset.
		adapter.swapCursor(null);
    }

	/**
	 * Turns each img source met while parsing item content into a drawable, or into null to leave
	 * that image out.
	 */
	private Html.ImageGetter ig = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			// This lifts StrictMode for the calling thread, a background one here, so the image
			// download below is allowed to run on it.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);

			try (InputStream stream = new URL(source).openStream()) {
				Drawable drawable = Drawable.createFromStream(stream, "src name");
				// Data that is no picture gives no image.
				if (!(drawable instanceof BitmapDrawable))
					return null;
				// Bounds at the intrinsic size give the image its drawn size within the text.
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

				// Widens the picture by 8 dp on the right and keeps its height.
				Bitmap outputBitmap = addWhiteBorder(bitmap, getDp(8), getDp(0));

				// Built with the application's resources so the drawable takes the display
				// density.
				Drawable newDrawable = new BitmapDrawable(application.getResources(), outputBitmap);
				newDrawable.setBounds(0, 0, newDrawable.getIntrinsicWidth(), newDrawable.getIntrinsicHeight());
				return newDrawable;
			} catch (IOException e) {
				// A failed read yields no image for this source instead of ending the whole parse.
				Log.v("IOException", e.getMessage());
				return null;
			}
		}

        // Converts to pixels by the system scaled density, truncating: 8 at a scaled density of
        // 2.75 gives 22.
        private int getDp(int i) {
            return (int) (i * Resources.getSystem().getDisplayMetrics().scaledDensity);
        }

        // Makes a bitmap larger by the given width and height and draws the source at its
        // top-left, so the extra area lies on the right and bottom and stays transparent.
        private Bitmap addWhiteBorder(Bitmap bmp, int borderWidth, int borderHeight) {
			Bitmap outputBitmap = Bitmap.createBitmap(bmp.getWidth() + borderWidth, bmp.getHeight() + borderHeight, bmp.getConfig());
			Canvas canvas = new Canvas(outputBitmap);
			canvas.drawColor(Color.TRANSPARENT);
			canvas.drawBitmap(bmp,0,0,null);
			return outputBitmap;
        }
	};

	/**
	 * Loads the news cursor for one address off the UI thread and loads again when that cursor
	 * reports a change.
	 */
	private static class CardLoader extends AsyncTaskLoader<Cursor> {

		private static final String LOG_TAG = CardNewsFragment.class.getSimpleName() + "$"
				+ CardLoader.class.getSimpleName();
        private String filter;
        private final RChApplication application;
        final ForceLoadContentObserver mObserver;

		public CardLoader(Context context, RChApplication application, String filter) {
			super(context);
            this.application = application;
            this.filter = filter;
            // One observer per loader, registered on each cursor it returns; a change notification
            // triggers a new load.
            mObserver = new ForceLoadContentObserver();
		}

		@Override
		public Cursor loadInBackground() {
            Log.d(LOG_TAG, "" + filter);
            // filter is the news address handed over by the fragment.
            Cursor c = application.getNews(filter);
            c.registerContentObserver(mObserver);
			return c;
		}

		/**
		 * Closes the cursor of a cancelled load.
		 */
		@Override
		public void onCanceled(Cursor cursor) {
			super.onCanceled(cursor);
			if (cursor != null)
				cursor.close();
		}

		@Override
		public void onContentChanged() {
			super.onContentChanged();
		}

	}

    /**
     * Returns true when an item was open and the card went back to the list, and false when back
     * was not consumed; backButton is null until the view exists.
     */
    public boolean onBackPressed() {
        if (backButton != null && backButton.getVisibility() == View.VISIBLE) {
            switchTo(R.id.news_list);
            backButton.setVisibility(View.INVISIBLE);
            return true;
        }
        return false;
    }
}
