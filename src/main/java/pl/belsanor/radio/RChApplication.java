/*
 * Serves as the process-wide Application: on creation it stores itself in a static instance, sets
 * up preferences, the image loader and an ongoing notification builder whose tap opens
 * MainActivity. Other code reaches it through getInstance to check and request runtime
 * permissions, load images, start and bind the player service, and read or change stored channels
 * and news. Those data calls share one RChDataBase, which is created lazily on first use and then
 * kept. updateNews downloads an RSS feed, parses it and swaps that feed's stored rows inside one
 * transaction.
 */
package pl.belsanor.radio;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pl.belsanor.radio.activities.MainActivity;
import pl.belsanor.radio.fragments.CardRadioFragment;
import pl.belsanor.radio.models.News;
import pl.belsanor.radio.utils.PlayerService;
import pl.belsanor.radio.utils.RChDataBase;
import pl.belsanor.radio.utils.RssParser;
import pl.belsanor.radio.utils.ShareBase;

public class RChApplication extends Application {

	private static final String LOG_TAG = "RChApplication";
    /**
     * Derived from the application id, so it resolves to "pl.belsanor.radio.PLAY"; the same id is
     * returned by createNotificationChannel and handed to the builder.
     */
    public final static String NOTIFICATION_CHANNEL_ID = BuildConfig.APPLICATION_ID + ".PLAY";
	/**
	 * Built in onCreate and used by loadImage, so images loaded before onCreate would get no stub,
	 * empty or error drawables.
	 */
	private DisplayImageOptions options;
	//Intent which occurs when the user click's the notification in the NotificationBar.
	private Intent resultIntent;
	private PendingIntent resultPendingIntent;
	//TaskStackBuilder takes care of the back-stack.
	private TaskStackBuilder stackBuilder;
	/**
	 * Built once in onCreate as an ongoing notification with the app name as title and
	 * MainActivity as its tap target.
	 */
	public NotificationCompat.Builder mBuilder;
	public static ShareBase shared;
	public NotificationManager mNotificationManager;
	private RChDataBase dataBase;
	/**
	 * Set in onCreate; getInstance, hasPermission and anything else using it see null before that
	 * point.
	 */
	private static RChApplication instance;

	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Converts an RSS pubDate such as "Fri, 06 Dec 2013 04:00:15 +0000" into "Fri 06 Dec 2013
	 * 04:00". The input is parsed with English names and its offset or zone name; the output uses
	 * the default locale and time zone. On parse failure the input string is returned unchanged.
	 */
	public static String parseDateToddMMyyyy(String time) {
		String inputPattern = "E',' dd MMM yyyy HH':'mm':'ss Z";
		String outputPattern = "E dd MMM yyyy HH:mm";
		SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern,
				Locale.ENGLISH);
		SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);

		Date date = null;
		String str = null;

		try {
			date = inputFormat.parse(time);
			str = outputFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
			str = time;
		}
		return str;
	}

	/**
	 * Plain JVM entry point that prints the RSS date conversion for a sample pubDate without
	 * needing an Android context.
	 */
	public static void main(String[] args) {
		System.out.println(parseDateToddMMyyyy("Fri, 06 Dec 2013 04:00:15 +0000"));
	}

	public static RChApplication getInstance() {
		return instance;
	}

	public static boolean hasPermission(String permission) {
		// Uses the static instance as the context, so this needs onCreate to have run first.
		return ContextCompat.checkSelfPermission(instance, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static void requestPermissionsFragment(Activity activity, Fragment fragment, String permission, int requestPermission) {
		// When the system says a rationale should be shown, the request is delayed behind an
		// explanatory dialog; otherwise it goes straight to the fragment, so the result reaches
		// that fragment's permission callback.
		if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
			showRequestPermissionRationaleFragment(activity, fragment, permission, requestPermission);
		} else {
			fragment.requestPermissions(new String[]{permission}, requestPermission);
		}
	}

	/**
	 * This code promts user with explaining dialog about selected permission, and if they push ok - requests that permission
	 * @param activity
	 * @param fragment
	 * @param permission
	 * @param requestPermission
	 */
	private static void showRequestPermissionRationaleFragment(Activity activity, final Fragment fragment, final String permission, final int requestPermission) {

		String message = "";

		// Only the recording request has a message; any other code shows a dialog with an empty
		// message.
		switch (requestPermission) {
			case CardRadioFragment.REQUEST_PERMISSION_WRITE_START_RECORDING:
				message = "Aby móc nagrywać, wymagane jest pozwolenie na zapis danych w pamięci telefonu. Za chwilę zostaniesz o to poproszony";
				break;
		}

		// The request is sent only from the Ok button; if the dialog is dismissed any other way,
		// nothing is requested.
		new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				fragment.requestPermissions(new String[]{permission}, requestPermission);
			}
		}).create().show();
	}



	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		//Initializing Shared Preferences.
		shared = new ShareBase(this);

		//Initializing of the universal imageloader.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(20)).build();
		ImageLoaderConfiguration config = ImageLoaderConfiguration
				.createDefault(this);
		ImageLoader.getInstance().init(config);

		//Initializing the notification builder.
		String channel;
		// Notification channels exist only from Android O; on older versions the empty id passed
		// to NotificationCompat is ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			channel = createNotificationChannel();
		}
		else {
			channel = "";
		}

		mBuilder = new NotificationCompat.Builder(this, channel)
				.setSmallIcon(R.drawable.ic_stat_radio)
				.setContentTitle(getString(R.string.app_name))
				.setOngoing(true)
				.setContentText("Aplikacja uruchomiona");

		// The category setter is only called on Lollipop and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
		}

		//Run activity on notify.
		resultIntent = new Intent(this, MainActivity.class);
		stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addNextIntent(resultIntent);
		// The stack built from MainActivity gives a proper back stack; FLAG_UPDATE_CURRENT with
		// request code 0 reuses one PendingIntent and refreshes its extras.
		resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel() {
		CharSequence name = getString(R.string.app_name);
		// Low importance posts without sound, and public lockscreen visibility shows the full
		// content on a locked screen.
		int importance = NotificationManager.IMPORTANCE_LOW;
		NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.

        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(channel);
        }

        return NOTIFICATION_CHANNEL_ID;
    }

	/**
	 * Lazily creates the shared RChDataBase, as every data method below does, then returns the
	 * stored news rows for the given feed url.
	 */
	public Cursor getNews(String url) {
		if (dataBase == null)
			dataBase = new RChDataBase(this);
		return dataBase.getNews(url);
	}
	public News getNews(int id) {
		if (dataBase == null)
			dataBase = new RChDataBase(this);
		return dataBase.getNews(id);
	}

	/**
	 * Returns null on success, or a localized error string: a wrong server response for a non-200
	 * status, an I/O error for network or stream failures, or an update error when writing to the
	 * database fails.
	 */
	public String updateNews(String urlString) {

		if (dataBase == null)
			dataBase = new RChDataBase(this);
		HttpURLConnection connection = null;
		BufferedInputStream in = null;
		List<ContentValues> news = null;
		String error = null;
		try {
			URL url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestProperty("Accept", "text/xml,application/xml");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				error = getString(R.string.error_wrong_serwer_response);
			} else {
				in = new BufferedInputStream(connection.getInputStream());
				// Parsing happens before the transaction starts, so a feed that fails to download
				// or parse leaves the stored news untouched.
				news = RssParser.parse(in);
				SQLiteDatabase database = null;
				try {
					database = dataBase.getWritableDatabase();
					database.beginTransaction();
					// Replace all stored news of this feed with the freshly parsed ones
					database.delete("news",
							"url_id = ?",
							new String[] { urlString });
					// Every parsed row is tagged with the feed url so that the delete above and
					// getNews(url) can find rows of this feed only.
					for (ContentValues n : news) {
						n.put("url_id", urlString);
						database.replace("news", null, n);
					}
					// Without this call, endTransaction in the finally block rolls back, restoring
					// the rows deleted above.
					database.setTransactionSuccessful();
				} catch (Exception ex) {
					error = getString(R.string.error_update);
					ex.printStackTrace();
				} finally {
					if (database != null)
						database.endTransaction();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			error = getString(R.string.error_io_exception);
		} finally {

			// Closing failures are ignored so that they cannot replace the error already chosen
			// above.
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
					/* Do nothing */}
			if (connection != null)
				connection.disconnect();
		}
		return error;
	}



	/**
	 * Formats a date as day/month/year, for example 6 December 2013 becomes "06/12/2013", using
	 * the default time zone.
	 */
	public String parseDateToddMMyyyy(Date time) {

		String inputPattern = "dd/MM/yyyy";
		SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);

		String str = inputFormat.format(time);

		return str;
	}

	public boolean loadImage(String image, ImageView imageView) {

		// Loading runs asynchronously in the image loader, so the return value is always true and
		// tells nothing about whether the image arrived.
		imageLoader.displayImage(image, imageView, options);
		return true;
	}

	public void bindService(ServiceConnection connection) {
		Intent serviceIntent = new Intent(this, PlayerService.class);
		// Starting the service before binding keeps it running after every client unbinds, which
		// binding alone with BIND_AUTO_CREATE would not do.
		startService(serviceIntent);
		bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onTerminate() {
		Log.d(LOG_TAG, "onTerminate, will cancel notification");
		super.onTerminate();
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Removes the notification posted under id 1.
		notificationManager.cancel(1);
	}


	public List<Map<String, String>> addChannels(List<Map<String, String>> defaultChennles) {
		if (dataBase == null)
			dataBase = new RChDataBase(this);
		// Passes the default channel maps to the database and returns the list it produces.
		return dataBase.addChannels(defaultChennles);
	}



	public List<Map<String, String>> addCustomChannel(String name, String url) {
		if (dataBase == null)
			dataBase = new RChDataBase(this);
		return dataBase.addCustomChannel(name, url);
	}
	public List<Map<String, String>> removeCustomChannel(String name, String url) {
		if (dataBase == null)
			dataBase = new RChDataBase(this);
		dataBase.removeCustomChannel(name, url);
		// After removal, the full channel list is read again so that callers receive the current
		// state rather than the removed entry.
		return dataBase.getChannels(null);
	}


	public List<Map<String, String>> getChannels() {
		if (dataBase == null)
			dataBase = new RChDataBase(this);
		return dataBase.getChannels(null);
	}


}
