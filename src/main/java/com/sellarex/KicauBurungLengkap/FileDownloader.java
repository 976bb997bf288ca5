/*
 * An IntentService works its queue on one worker thread, so downloads run one at a time, while
 * cancel requests are recorded on the main thread in onStartCommand before they are queued.
 * onHandleIntent checks for a cancel and an existing target, then has copy stream the HTTP body
 * into a .part file that is renamed into place only when the copy ends without a cancel. Every
 * outcome goes out as a local broadcast built by result, so listeners get the request's extras
 * back with each event. Cancels are matched by url and timestamp through the shared cancelTimes
 * map.
 */
package com.sellarex.KicauBurungLengkap;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after the other, for
 * {@link AudioCacheService}. It sends ACCEPT_HEADER as the Accept header and refuses an answer of
 * one of the UNACCEPTABLE_MIME_TYPES (a web page instead of the audio file). It broadcasts
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE), each echoing FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and
 * AUTOPLAY_INTENT. The CANCEL action stops the downloads of FROM_URI started before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    /**
     * Compared with equals in both onStartCommand and onHandleIntent, so senders must use this
     * exact string.
     */
    private static final String ACTION_CANCEL = "com.sellarex.KicauBurungLengkap.FileDownloader.action.CANCEL";
    /** Progress is broadcast at most this often, since each one updates a notification. */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** url → TIMESTAMP of its latest cancel request; written on the main thread. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy downloading: the running
        // download reads cancelTimes between two reads from the network.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI");
            if (uri != null) {
                // A missing TIMESTAMP defaults to now, cancelling every request for this url
                // stamped up to this moment; a later cancel for the same url replaces the stored
                // time.
                cancelTimes.put(uri, intent.getLongExtra("com.sellarex.KicauBurungLengkap.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent is still queued, but onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents reach the queue too, but all their work was done in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI");
        File target = new File(intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.TO_PATH"));
        // Checked before any network work, so a request cancelled while still queued sends
        // CANCELLED without connecting.
        if (isCancelled(intent)) {
            send(result("CANCELLED", intent));
            return;
        }
        // Without OVERWRITE an existing file is kept and taken as downloaded: the transfer writes
        // a .part file and renames it only when complete, so an existing file is whole.
        if (target.exists() && !intent.getBooleanExtra("com.sellarex.KicauBurungLengkap.extra.OVERWRITE", false)) {
            send(result("DOWNLOADED", intent));
            return;
        }
        // Sent before connecting, so listeners see DOWNLOADING even for a request that then ends
        // in ERROR.
        send(result("DOWNLOADING", intent));
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division keeps only 2xx: 200 and 206 give 2, while 304 gives 3 and 404 gives
            // 4, both reported as ERROR with the status line and url.
            if (code / 100 != 2) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
                return;
            }
            String type = connection.getContentType();
            // Parameters are cut off and the case folded with a fixed locale, so "Text/HTML;
            // charset=UTF-8" becomes "text/html" and matches only a list entry written in lower
            // case; a missing type becomes the empty string.
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = intent.getStringArrayListExtra("com.sellarex.KicauBurungLengkap.extra.UNACCEPTABLE_MIME_TYPES");
            // Without the list any content type is let through.
            if (refused != null && refused.contains(mimeType)) {
                sendError(intent, "Unacceptable content type " + mimeType + ": " + uri);
                return;
            }
            if (copy(intent, connection, part)) {
                if (!part.renameTo(target)) {
                    // Caught below, which deletes the part file and reports ERROR with this
                    // message.
                    throw new IOException("Unable to write " + target);
                }
                send(result("DOWNLOADED", intent));
            } else {
                part.delete();
                send(result("CANCELLED", intent));
            }
        } catch (IOException e) {
            part.delete();
            // Some IOExceptions carry no message; toString then still names the exception class.
            sendError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                // Runs on the early returns for a bad status or a refused type as well.
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the answer's body into part, broadcasting the progress. False when cancelled.
     */
    private boolean copy(Intent request, HttpURLConnection connection, File part) throws IOException {
        // getContentLength is -1 when the server sends no length, so the clamp makes TOTAL_BYTES 0
        // then rather than negative.
        long total = Math.max(0, connection.getContentLength());
        long done = 0;
        // Starting at 0 makes the first chunk always broadcast, since now minus 0 exceeds the
        // interval.
        long lastProgressTime = 0;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(part);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                // Checked once per chunk, so a cancel takes effect within one read of up to 8192
                // bytes, and the chunk just read is not written.
                if (isCancelled(request)) {
                    return false;
                }
                out.write(buffer, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                // With a 500 ms spacing, chunks arriving at t, t+300 and t+650 broadcast at t,
                // skip t+300 and broadcast at t+650; the final byte count may go unsent, and
                // DOWNLOADED follows instead.
                if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                    lastProgressTime = now;
                    Intent progress = result("PROGRESS", request);
                    progress.putExtra("com.sellarex.KicauBurungLengkap.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.sellarex.KicauBurungLengkap.extra.TOTAL_BYTES", total);
                    send(progress);
                }
            }
        } finally {
            // Closing in finally also covers the cancel return and IOExceptions, so the part file
            // is closed before onHandleIntent deletes or renames it.
            out.close();
            in.close();
        }
        return true;
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI"));
        // A missing TIMESTAMP counts as 0, so any recorded cancel stops such a request; otherwise
        // a cancel stored at 1000 stops requests stamped 900 or 1000 but not 1100.
        return cancelTime != null && cancelTime >= request.getLongExtra("com.sellarex.KicauBurungLengkap.extra.TIMESTAMP", 0);
    }

    /**
     * A broadcast of the given FileDownloader event that echoes the request's extras the service
     * reads back.
     */
    private static Intent result(String event, Intent request) {
        // The action is the broadcast prefix plus the event, such as ...broadcast.DOWNLOADED, and
        // receivers filter on these exact strings.
        Intent broadcast = new Intent("com.sellarex.KicauBurungLengkap.FileDownloader.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI", request.getStringExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI"));
        broadcast.putExtra("com.sellarex.KicauBurungLengkap.extra.TO_PATH", request.getStringExtra("com.sellarex.KicauBurungLengkap.extra.TO_PATH"));
        broadcast.putExtra("com.sellarex.KicauBurungLengkap.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.sellarex.KicauBurungLengkap.extra.AUDIO_CACHE_FILENAME"));
        // An absent AUTOPLAY is echoed as false.
        broadcast.putExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY", request.getBooleanExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY", false));
        broadcast.putExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY_INTENT"));
        return broadcast;
    }

    private void sendError(Intent request, String message) {
        Intent error = result("ERROR", request);
        error.putExtra("com.sellarex.KicauBurungLengkap.extra.ERROR_MESSAGE", message);
        send(error);
    }

    private void send(Intent broadcast) {
        // LocalBroadcastManager delivers these broadcasts only inside the app's own process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
