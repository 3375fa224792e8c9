package com.cynelor.laguamysearch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast stream's status page, 7.html on the stream's host and port, into a
 * ShoutcastInfo. The outcome goes to a Listener: the details, or the stream's URL with an error
 * code (ERROR_BAD_PAGE, ERROR_NETWORK or ERROR_HTTP_STATUS).
 */
final class TrackInfoFetcher {

    interface Listener {
        void onTrackInfo(ShoutcastInfo details);

        void onError(String streamUrl, int errorCode);
    }

    /** The status page was served but is not a status line. */
    static final int ERROR_BAD_PAGE = -1;
    /** The server could not be reached or the connection broke. */
    static final int ERROR_NETWORK = -2;
    /** The server answered with an HTTP error status. */
    static final int ERROR_HTTP_STATUS = -3;

    private final String streamUrl;
    private ShoutcastInfo info;
    private int errorCode;

    TrackInfoFetcher(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    /** Blocks while the page loads, so it runs on a worker thread. */
    TrackInfoFetcher fetch() {
        HttpURLConnection connection = null;
        try {
            URL statusUrl = new URL(new URL(streamUrl), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // The server sends its status page only to browsers; anyone else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return this;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            in.close();
            info = ShoutcastInfo.parse(page.toString("UTF-8"));
            if (info == null) {
                errorCode = ERROR_BAD_PAGE;
            }
        } catch (IOException e) {
            errorCode = ERROR_NETWORK;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return this;
    }

    void deliver(Listener listener) {
        if (info != null) {
            listener.onTrackInfo(info);
        } else {
            listener.onError(streamUrl, errorCode);
        }
    }
}
