/*
 * Handles one request per intent: it copies the track into the public folder for the sound type,
 * registers the copy with MediaStore and sets it as the system default for that type. setAsSound
 * does all the work and throws on any failure. onHandleIntent turns a normal return into the
 * success broadcast and any caught exception into the error broadcast, so exactly one local
 * broadcast follows each request. On Android 10 and later the bytes go through MediaStore's own
 * stream; before that they are written as a plain file whose path is registered afterwards.
 */
package com.sellarex.KicauBurungLengkap;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The screens start it with
 * the extras AUDIO_ITEM (the AudioItem), AUDIO_FOLDER (the playlist's asset folder) and
 * RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM). The track is
 * copied into the shared storage folder for that sound type, registered with MediaStore and made
 * the default; RINGTONE_SET is broadcast on success, ERROR when any step fails (nothing is set
 * then). An IntentService, so one request at a time runs off the main thread.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as the success action and is switched to ERROR only in the catch, so the
        // broadcast below always goes out.
        String action = "com.sellarex.KicauBurungLengkap.SetRingtoneService.RINGTONE_SET";
        try {
            AudioItem item = intent.getParcelableExtra("com.sellarex.KicauBurungLengkap.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("com.sellarex.KicauBurungLengkap.SetRingtoneService.AUDIO_FOLDER");
            // A missing type yields -1, which setAsSound rejects with IllegalArgumentException
            // before it opens anything.
            int type = intent.getIntExtra("com.sellarex.KicauBurungLengkap.SetRingtoneService.RINGTONE_TYPE", -1);
            setAsSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to set the sound", e);
            action = "com.sellarex.KicauBurungLengkap.SetRingtoneService.ERROR";
        }
        Intent result = new Intent(action);
        // An IntentFilter matches only if it lists every category of the intent, so receivers of
        // these results must declare CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track out, registers the copy with MediaStore and makes it the default sound of
     * the type. A missing source fails before anything is written; a copy or registration that
     * fails half-way is removed again, so no partial file or entry is left.
     */
    private void setAsSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flagColumn;
        // Maps the type to its public folder and its MediaStore flag column; for example,
        // TYPE_ALARM gives the Alarms folder and IS_ALARM.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flagColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flagColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flagColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        String fileName = Uri.parse(item.url).getLastPathSegment();
        if (TextUtils.isEmpty(fileName)) {
            throw new IOException("No file name in " + item.url);
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
            MimeTypeMap.getFileExtensionFromUrl(fileName));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? fileName : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(flagColumn, true);

        // Opened outside the try, so a failed open leaves nothing to close; from here on the
        // finally closes it on every path.
        InputStream in = openTrack(item, folder);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 MediaStore places the file itself, from a folder and a name;
                // a given DATA path is refused.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The entry exists before any bytes are written and the copy then writes into it;
                // a null result means MediaStore created nothing.
                uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + fileName);
                }
                try {
                    // copy closes the output stream. A null stream from openOutputStream fails
                    // inside copy as a NullPointerException, and this catch handles that too by
                    // deleting the entry.
                    copy(in, resolver.openOutputStream(uri));
                } catch (IOException | RuntimeException e) {
                    resolver.delete(uri, null, null);
                    throw e;
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result is ignored because false also means the folder already exists; a
                // folder that cannot be made makes the FileOutputStream below throw.
                dir.mkdirs();
                // A file of the same name already in the folder is overwritten, since
                // FileOutputStream truncates it.
                File file = new File(dir, fileName);
                String path = file.getAbsolutePath();
                try {
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, path);
                    Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
                    // The same track set again would otherwise leave a second entry for the file.
                    resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
                    uri = resolver.insert(contentUri, values);
                    if (uri == null) {
                        throw new IOException("MediaStore refused " + path);
                    }
                } catch (IOException | RuntimeException e) {
                    // Removes the copied file when the copy, the delete or the insert fails; the
                    // exception then goes on to onHandleIntent.
                    file.delete();
                    throw e;
                }
            }
        } finally {
            in.close();
        }
        // Reached only when both the file and its entry exist. Writing the default goes through
        // the system settings and needs write-settings access, so a SecurityException here ends as
        // ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * Opens the track's bytes: a bundled track from the assets, under the playlist's folder when
     * it has one, any other from its URL.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "Audio198792/playlist_1" and url "kenari_1.wav" this opens
            // "Audio198792/playlist_1/kenari_1.wav"; a null or empty folder opens the url as an
            // asset path by itself.
            return getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
        }
        // A url that is not well formed throws MalformedURLException, which is an IOException, so
        // it also becomes an ERROR broadcast.
        return new URL(item.url).openStream();
    }

    /**
     * Closes only the output; the caller owns the input and closes it in its own finally.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
