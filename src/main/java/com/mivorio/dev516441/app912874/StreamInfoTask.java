/*
 * Runs in the background: resolves 7.html against the stream URL, downloads up to 8 KB of it and
 * parses it with ShoutcastInfo.parse. A network failure or a page without a status line yields
 * null, which onPostExecute turns into onError with the stream URL; otherwise the parsed status
 * goes to onStreamInfo, on the main thread.
 */
package com.mivorio.dev516441.app912874;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches a live stream's SHOUTcast status page, 7.html beside the stream's URL. */
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    private final StreamInfoCallback callback;
    /**
     * Set in doInBackground so onPostExecute can name the stream in onError.
     */
    private String uri;

    public StreamInfoTask(StreamInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        uri = uris[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "7.html").openConnection();
            // A SHOUTcast v1 server answers 7.html only to a browser; to others it streams.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                InputStream in = connection.getInputStream();
                byte[] page = new byte[8192];
                int length = 0;
                // Stops when the buffer is full or the stream ends, so a longer page is cut at
                // 8192 bytes.
                for (int n; length < page.length && (n = in.read(page, length, page.length - length)) > 0; )
                    length += n;
                return ShoutcastInfo.parse(new String(page, 0, length, "UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null)
            callback.onError(uri);
        else
            callback.onStreamInfo(info);
    }
}
