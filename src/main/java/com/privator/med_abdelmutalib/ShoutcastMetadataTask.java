package com.privator.med_abdelmutalib;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status of a live stream's SHOUTcast server from its /7.html page, whose body is
 * "current,status,peak,max,unique,bitrate,song": the current listeners, 1 or 0 for online or
 * offline, the peak and maximum listeners, the unique listeners, the bitrate and the song title.
 *
 * execute(streamUrl). The listener is called on the UI thread: on a failure first with onError,
 * then with TrackInfo2.empty(); a cancelled task calls it not at all.
 */
public class ShoutcastMetadataTask extends CancellableTask<TrackInfo2> {
    // Error codes passed to onError. The screens remember a stream that gave -1 or -3, as its
    // server has no status to give; -2 may pass, so such a stream is asked again next time.
    static final int ERROR_NO_STATUS_PAGE = -1;
    static final int ERROR_UNREACHABLE = -2;
    static final int ERROR_UNREADABLE_PAGE = -3;

    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * The reluctant group stops at the first closing tag; DOTALL lets the body span lines.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public interface DownloadListener {
        void onTrackInfo(TrackInfo2 trackInfo);

        /**
         * @param url       the stream url the task was given
         * @param errorCode one of -1 (no status page), -2 (server unreachable), -3 (page unreadable)
         */
        void onError(String url, int errorCode);
    }

    private final DownloadListener listener;
    private String url;
    /**
     * Written by doInBackground and read by onPostExecute; only meaningful when the result is
     * null.
     */
    private int errorCode;

    public ShoutcastMetadataTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(Object... params) {
        url = (String) params[0];
        HttpURLConnection connection = null;
        try {
            // The status page sits at the root of the server that sends the stream.
            URL streamUrl = new URL(url);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers send the status page to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any non-200 answer, e.g. a 404, counts as no status page, the same as a bad url.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NO_STATUS_PAGE;
                return null;
            }
            TrackInfo2 info = parse(read(connection));
            // A page was served but does not hold the seven values.
            if (info == null)
                errorCode = ERROR_UNREADABLE_PAGE;
            return info;
        } catch (MalformedURLException e) {
            errorCode = ERROR_NO_STATUS_PAGE;
            return null;
        } catch (IOException e) {
            errorCode = ERROR_UNREACHABLE;
            return null;
        } finally {
            // The connection is dropped on every path, failures included.
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        if (info == null) {
            listener.onError(url, errorCode);
            // The listener always gets a TrackInfo2, never null: after onError comes an empty one.
            info = TrackInfo2.empty();
        }
        listener.onTrackInfo(info);
    }

    private static String read(HttpURLConnection connection) throws IOException {
        StringBuilder page = new StringBuilder();
        // Decoded as UTF-8 whatever charset the server names.
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try {
            char[] buffer = new char[1024];
            int count;
            while ((count = reader.read(buffer)) != -1)
                page.append(buffer, 0, count);
        } finally {
            reader.close();
        }
        return page.toString();
    }

    /**
     * Returns null when the page does not hold the seven values.
     */
    static TrackInfo2 parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find())
            return null;
        // The song title comes last and may itself hold commas.
        String[] values = body.group(1).split(",", 7);
        // With the limit, "1,1,5,100,3,128,A, B" gives seven values ending in "A, B"; a body with
        // fewer fields is rejected.
        if (values.length < 7)
            return null;
        try {
            // A non-number or an out-of-range number in the first six fields throws
            // NumberFormatException and so gives null.
            return new TrackInfo2(
                    Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[5].trim()),
                    values[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
