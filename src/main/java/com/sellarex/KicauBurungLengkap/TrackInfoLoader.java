package com.sellarex.KicauBurungLengkap;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups that the screens start from their waiting dialog. A screen holds
 * the running lookup under this type, whatever its kind, so that it can {@code cancel(true)} it
 * when the dialog is cancelled or the screen goes away; a cancelled lookup calls nothing back.
 * Results reach the listeners on the main thread.
 *
 * @param <P> what is looked up: a stream or file url, or a bundled file's descriptor
 * @param <R> what is found
 */
public abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {
}
