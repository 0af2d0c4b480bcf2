/*
 * Fetches the station list on a background thread and reports to a ChannelListener on the UI
 * thread. startDownloading is called first, then onSuccessDownloadChannels with the list or
 * onFailDownloadChannels. A null result from doInBackground is the only failure signal, so every
 * error path must return null.
 */
package pl.belsanor.radio.asynctasks;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import pl.belsanor.radio.R;
import pl.belsanor.radio.RChApplication;
import pl.belsanor.radio.listeners.ChannelListener;

/**
 * Downloads the featured station list, a JSON array of {"title", "url"} objects, from the
 * station's server named by R.string.channels_url.
 */
public class AsyncDownloadChannels extends AsyncTask<Void, Void, List<Map<String, String>>> {

    private static final String TAG = "AsyncDownloadChannels";
    private final ChannelListener channelListener;
    /**
     * Resolved when the task is constructed, so RChApplication.getInstance() must already be
     * available at that point.
     */
    private final String channelsUrl;

    public AsyncDownloadChannels(ChannelListener channelListener) {
        this.channelListener = channelListener;
        this.channelsUrl = RChApplication.getInstance().getString(R.string.channels_url);
    }

    @Override
    protected void onPreExecute() {
        channelListener.startDownloading();
    }

    /**
     * Returns one map per station with the keys "title" and "url", or null when the download or
     * its reading fails.
     */
    @Override
    protected List<Map<String, String>> doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(channelsUrl).openConnection();
            // Any status other than 200 counts as a failure, redirect codes included.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "response " + connection.getResponseCode());
                return null;
            }
            // The "\\A" delimiter makes Scanner return the whole body as a single token. An empty
            // body makes next() throw NoSuchElementException, which the catch below turns into a
            // failure.
            JSONArray array = new JSONArray(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
            List<Map<String, String>> channels = new ArrayList<>();
            // getString throws when a key is missing, so one malformed station fails the whole
            // download instead of being skipped. An empty array yields an empty list, which still
            // counts as a success.
            for (int i = 0; i < array.length(); i++) {
                JSONObject station = array.getJSONObject(i);
                Map<String, String> channel = new HashMap<>(2);
                channel.put("title", station.getString("title"));
                channel.put("url", station.getString("url"));
                channels.add(channel);
            }
            return channels;
        } catch (Exception e) {
            Log.e(TAG, "download channels failed", e);
            return null;
        } finally {
            // Runs on every path, including the early return for a bad status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(List<Map<String, String>> channels) {
        // null means failure; any list, even an empty one, means success.
        if (channels == null) {
            channelListener.onFailDownloadChannels();
        } else {
            channelListener.onSuccessDownloadChannels(channels);
        }
    }
}
