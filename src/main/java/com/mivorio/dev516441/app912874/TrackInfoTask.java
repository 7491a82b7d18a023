package com.mivorio.dev516441.app912874;

import android.os.AsyncTask;

/**
 * Base type of the track-info lookups that a screen holds in one field while its progress dialog
 * is up. The lookup runs in the background; the result reaches the callback in onPostExecute, on
 * the main thread, and never after cancel(true).
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
