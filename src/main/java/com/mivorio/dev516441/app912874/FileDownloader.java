/*
 * Background download service: each queued request intent names a source URI and a target path,
 * and the worker thread fetches it into a file while reporting progress as local broadcasts.
 * onStartCommand runs on the main thread, matches CANCEL intents against the URI and timestamp of
 * the download in progress, and raises volatile cancelled flags on the service and on the current
 * ProgressListener, which the worker reads. onHandleIntent resolves the target in downloadFile,
 * which holds a Wi-Fi lock and calls download to open and filter the connection before HttpUtils
 * streams it. Outcomes are announced as DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED
 * broadcasts that echo the request's extras.
 */
package com.mivorio.dev516441.app912874;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Set in onCreate and used by every send method, so no broadcast can be sent before the
     * service is created.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Replaced for each download; onStartCommand and onDestroy set its flag from the main thread
     * while the worker reads it, hence volatile.
     */
    volatile ProgressListener listener;

    /**
     * URI and timestamp of the download being handled, read on the main thread by onStartCommand
     * to decide whether a cancel applies.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raising both flags lets an active transfer stop at its next progress callback when the
        // service is torn down.
        cancelled = true;

        if (listener != null) {
            listener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A cancel was handled in onStartCommand and is queued here only to keep the start ids
        // in order.
        if ("com.mivorio.dev516441.app912874.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Cleared for each request so a cancel aimed at an earlier download does not stop this
        // one.
        cancelled = false;
        fromUri = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev516441.app912874.extra.TIMESTAMP", 0L);

        String toPath = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev516441.app912874.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the extra an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev516441.app912874.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            // fromUri may be null here, and the broadcast carries it as is.
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // An IllegalArgumentException from downloadFile is not caught here and leaves this method
        // without a broadcast.
        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Cancellation is checked before the result, so a file returned after a cancelled transfer
        // is reported as CANCELLED rather than DOWNLOADED; a null result needs no broadcast
        // because downloadFile already sent ERROR.
        if (cancelled) {
            sendCancelledBroadcast(fromUri, intent);
        } else if (downloadedFile != null) {
            sendDownloadedBroadcast(fromUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev516441.app912874.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev516441.app912874.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev516441.app912874.extra.TIMESTAMP", 0L);
                // A zero timestamp on either side always matches; otherwise the cancel must be as
                // new as the running request, e.g. a running request stamped 1000 is cancelled by
                // 1000 or 1200 but not by 900.
                boolean matchesTimestamp = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URI cancels whatever is running, an empty string never matches, and any
                // other value must equal the current URI, which is null when nothing has started.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && matchesTimestamp)) {
                    this.cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    // Reports the running download's URI, not the one in the cancel, while echoing
                    // the cancel intent's extras.
                    sendCancelledBroadcast(this.fromUri, intent);
                }
            }
        }

        // The superclass queues every intent, including cancels, which is why onHandleIntent skips
        // the CANCEL action.
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader,
                              final Collection<String> unacceptableMimeTypes, final boolean overwrite,
                              final Intent originalIntent) {
        // If the URI or the file location are null, we cannot download anything
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);

        // If the file location is a directory, try to guess the filename from the URI and obtain a File from it
        if (toFile.isDirectory()) {
            // With no content disposition or MIME type the name comes from the URI alone,
            // typically its last path segment.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            toFile = new File(toFile, filename);
        }

        // The file already exists
        if (!overwrite && toFile.exists()) {
            // An existing file short-circuits the network, so onHandleIntent reports DOWNLOADED
            // with no DOWNLOADING or PROGRESS broadcast.
            return toFile;
        }

        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees the lock
                // however the download ends.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged; the download continues without the lock.
                    e.printStackTrace();
                }
            }

            String toPathReal = toFile.getAbsolutePath();

            sendDownloadingBroadcast(fromUri, toPathReal, originalIntent);

            // A fresh listener per download starts with its cancelled flag cleared, and gets its
            // own copy of the request intent for progress broadcasts.
            listener = new ProgressListener(fromUri, new Intent(originalIntent));

            download(fromUri, acceptHeader, unacceptableMimeTypes, toFile, listener);

            // Returned even when the listener stopped the transfer or no connection was opened;
            // onHandleIntent tells the cancelled case apart through the flag.
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
        } finally {
            // Runs on every exit path, including unchecked exceptions, so the lock is never left
            // held.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void download(final String spec, final String acceptHeader,
                          final Collection<String> unacceptableContentTypes, final File outputFile,
                          final HttpUtils.TransferListener listener) throws IOException {
        if (spec == null) {
            throw new IllegalArgumentException("spec cannot be null");
        }

        final HttpURLConnection connection = HttpUtils.openConnection(spec, acceptHeader, null, 30000, 60000);
        // When no connection is returned nothing is written and no exception is raised, so the
        // caller treats it as a finished download.
        if (connection != null) {
            if (unacceptableContentTypes != null) {
                if (HttpUtils.hasUnacceptableType(connection, unacceptableContentTypes)) {
                    connection.disconnect();
                    // Thrown as an IOException subclass so downloadFile's catch turns it into an
                    // ERROR broadcast carrying this message.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
            }

            HttpUtils.download(connection, outputFile, listener);
        }
    }

    /**
     * Progress callback for one transfer; onProgress returns its cancelled flag to
     * HttpUtils.download.
     */
    final class ProgressListener implements HttpUtils.TransferListener {
        private String fromUri;
        private Intent originalIntent;

        /**
         * Zero until setTotalBytes is called, so earlier progress broadcasts report a total of 0
         * and the chunk size falls back to its minimum.
         */
        private long totalBytes;

        volatile boolean cancelled;

        ProgressListener(final String fromUri, final Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(final long bytesTransferred) {
            // Once cancelled, no further PROGRESS broadcasts are sent.
            if (!cancelled) {
                sendProgressBroadcast(fromUri, bytesTransferred, totalBytes, originalIntent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getChunkSize() {
            // 5% of the total size, but at least 2 MiB
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }
    }

    private void sendProgressBroadcast(final String fromUri, final long progress, final long totalBytes, final Intent intent) {
        String action = "com.mivorio.dev516441.app912874.FileDownloader.broadcast.PROGRESS";

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            // Request extras are copied first so the keys put below override any same-named extras
            // from the caller.
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev516441.app912874.extra.PROGRESS_BYTES", progress);
        broadcastIntent.putExtra("com.mivorio.dev516441.app912874.extra.TOTAL_BYTES", totalBytes);

        // Local broadcasts reach only receivers registered in this app's process.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendDownloadingBroadcast(final String fromUri, final String toPath, final Intent intent) {
        String action = "com.mivorio.dev516441.app912874.FileDownloader.broadcast.DOWNLOADING";

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev516441.app912874.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendDownloadedBroadcast(final String fromUri, final String toPath, final Intent intent) {
        String action = "com.mivorio.dev516441.app912874.FileDownloader.broadcast.DOWNLOADED";

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev516441.app912874.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(final String fromUri, final String errorMessage, final Intent intent) {
        String action = "com.mivorio.dev516441.app912874.FileDownloader.broadcast.ERROR";

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev516441.app912874.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendCancelledBroadcast(final String fromUri, final Intent intent) {
        String action = "com.mivorio.dev516441.app912874.FileDownloader.broadcast.CANCELLED";

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra("com.mivorio.dev516441.app912874.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
