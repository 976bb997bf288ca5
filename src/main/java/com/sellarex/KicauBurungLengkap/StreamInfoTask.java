/*
 * Fetches a stream server's status page in the background, parses its seven fields into a
 * TrackMetadata and reports to the listener on the main thread. doInBackground records the url,
 * and on failure an error code, in fields that onPostExecute reads afterwards. A null result means
 * failure; the listener then gets onError followed by the empty marker through onLoaded.
 */
package com.sellarex.KicauBurungLengkap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up the status of a live stream from its server's SHOUTcast status page, {@code /7.html}
 * at the stream's scheme, host and port. The page's body is one comma-separated line: current
 * listeners, stream status (1 online, 0 offline), peak listeners, max listeners, unique listeners,
 * bitrate, and the title on air, which may itself hold commas.
 */
public class StreamInfoTask extends TrackInfoLoader<String, TrackMetadata> {

    /**
     * Receives the outcome on the main thread. {@link #onLoaded} always comes, with
     * {@link TrackMetadata#empty()} when there is no status; a failure calls {@link #onError}
     * before it.
     */
    public interface FetchListener {

        void onLoaded(TrackMetadata metadata);

        /**
         * @param url  the stream's url, as given to {@code execute}
         * @param code -1 when no usable page could be had, -3 when the page is not of the form
         */
        void onError(String url, int code);
    }

    /**
     * Used when the connection fails or the server answers with anything other than 200.
     */
    static final int NO_PAGE = -1;
    /**
     * Used when a page arrives but parse rejects it.
     */
    static final int NOT_A_STATUS_PAGE = -3;

    private final FetchListener listener;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the background writes
     * visible to onPostExecute on the main thread.
     */
    private String url;
    private int errorCode;

    public StreamInfoTask(FetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        // Only the first url is looked up.
        url = urls[0];
        String page;
        try {
            page = fetchStatusPage(url);
        } catch (IOException e) {
            page = null;
        }
        if (page == null) {
            errorCode = NO_PAGE;
            return null;
        }
        TrackMetadata metadata = parse(page);
        if (metadata == null) {
            errorCode = NOT_A_STATUS_PAGE;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            listener.onError(url, errorCode);
            metadata = TrackMetadata.empty();
        }
        listener.onLoaded(metadata);
    }

    /** The body of the stream server's status page, or null when it answers other than 200 OK. */
    private static String fetchStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // Only the path is replaced: a stream at port 8000 with path /stream yields /7.html on the
        // same host and port. A url without a port gives -1, which keeps the scheme's default
        // port.
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // A SHOUTcast server answers a client that does not call itself a browser with the audio
        // stream instead of the page.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            // getResponseCode performs the request; a 404, for instance, returns null here and is
            // reported as NO_PAGE.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                // The whole body is buffered before decoding, so a multi-byte character split
                // across two reads stays whole.
                return body.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The status the page's text gives, or null when it is not of the status page's form. */
    private static TrackMetadata parse(String page) {
        // Tags are stripped first and the text is then split into at most seven parts.
        // "<body>5,1,9,100,4,128,Murai Pagi</body>" gives 5, 1, 9, 100, 4, 128 and "Murai Pagi",
        // and any commas after the sixth stay in the title.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // A body with fewer than six commas, such as an HTML error page, is not a status page.
        if (fields.length < 7) {
            return null;
        }
        try {
            // The field order matches the constructor's parameters. A field such as "1.5", or an
            // empty one, makes parseInt throw, so the page counts as not a status page.
            return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
