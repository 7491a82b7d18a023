package com.mivorio.dev516441.app912874;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP downloads: opens a connection and copies its body into a file, telling a TransferListener
 * the progress.
 */
public final class HttpUtils {
    public interface TransferListener {
        /** Returns true when the transfer is to stop. */
        boolean onProgress(long bytesTransferred);

        void setTotalBytes(long totalBytes);

        int getChunkSize();
    }

    private HttpUtils() {
    }

    /**
     * Connects to spec and throws unless it answers 2xx. userAgent may be null. The timeouts are
     * in milliseconds.
     */
    static HttpURLConnection openConnection(String spec, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        URLConnection urlConnection = new URL(spec).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + spec);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        int code = connection.getResponseCode();
        if (code / 100 != 2) {
            connection.disconnect();
            throw new FileNotFoundException(spec + ": HTTP " + code);
        }
        return connection;
    }

    /** Whether the response's media type, without parameters, is one of types (lower case). */
    static boolean hasUnacceptableType(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        return type != null && types.contains(type.split(";")[0].trim().toLowerCase(Locale.US));
    }

    /**
     * Copies the body into a temporary file beside out and renames it to out when it is whole,
     * so a stopped or failed transfer leaves no file at out. The listener hears the progress at
     * the start, after each chunk and at the end; when it asks to stop, nothing is kept. Returns
     * the bytes copied.
     */
    static long download(HttpURLConnection connection, File out, TransferListener listener) throws IOException {
        File part = new File(out.getPath() + ".part");
        long done = 0;
        try (InputStream in = connection.getInputStream(); OutputStream os = new FileOutputStream(part)) {
            listener.setTotalBytes(connection.getContentLengthLong());
            boolean stop = listener.onProgress(0);
            long next = listener.getChunkSize();
            byte[] buffer = new byte[8192];
            for (int n; !stop && (n = in.read(buffer)) > 0; ) {
                os.write(buffer, 0, n);
                done += n;
                if (done >= next) {
                    stop = listener.onProgress(done);
                    next = done + listener.getChunkSize();
                }
            }
            if (!stop && !listener.onProgress(done)) {
                os.close();
                if (part.renameTo(out)) {
                    return done;
                }
                throw new IOException("Unable to write " + out);
            }
        } finally {
            connection.disconnect();
            part.delete();
        }
        return done;
    }
}
