/*
 * Callbacks reporting the start, the resulting list of channel maps, or the failure of a channel
 * download.
 */
package pl.belsanor.radio.listeners;

import java.util.List;
import java.util.Map;

public interface ChannelListener {

    void startDownloading();

    void onSuccessDownloadChannels(List<Map<String, String>> channelsList);

    void onFailDownloadChannels();

}
