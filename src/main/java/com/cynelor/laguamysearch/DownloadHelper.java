/*
 * Fetches a URL into a local file with HttpURLConnection, rejecting error statuses and listed
 * content types before reading the body. The caller's ProgressListener sizes the buffer, learns
 * the expected length, and can cancel after each chunk.
 */
package com.cynelor.laguamysearch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

public class DownloadHelper {

    public interface ProgressListener {
        /**
         * Returns true when the download is cancelled.
         */
        boolean onProgress(long bytes);

        void setTotalBytes(long totalBytes);

        int getBufferSize();
    }

    /**
     * HTTP GET into toFile. An HTTP error status or a Content-Type in unacceptableMimeTypes is an
     * IOException. The body is read in getBufferSize() chunks with onProgress after each; when
     * onProgress answers cancelled, the download stops. A download that does not finish leaves no
     * file behind.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code >= 400)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim()))
                throw new IOException("Unacceptable content type: " + contentType);
            // getContentLength gives -1 when the server sends no length, so the listener must
            // accept -1.
            listener.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[listener.getBufferSize()];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            boolean finished = false;
            try {
                long total = 0;
                int length;
                do {
                    length = 0;
                    int read;
                    // Each pass fills the buffer unless the stream ends, so only the last chunk is
                    // short: a 4096-byte buffer splits 10000 bytes into 4096, 4096 and 1808. A
                    // body that is an exact multiple ends with an empty chunk, reported with an
                    // unchanged total.
                    while (length < buffer.length && (read = in.read(buffer, length, buffer.length - length)) >= 0)
                        length += read;
                    out.write(buffer, 0, length);
                    total += length;
                    if (listener.onProgress(total))
                        return;
                } while (length == buffer.length);
                finished = true;
            } finally {
                out.close();
                in.close();
                if (!finished)
                    toFile.delete();
            }
        } finally {
            // Runs even when the status or content-type check throws before any stream is opened.
            connection.disconnect();
        }
    }
}
