/*
 * Streams an HTTP GET response into a file. The status and content type are checked first, then
 * bytes are copied in 8 KiB reads. An optional callback hears the total size, gets progress at its
 * chosen spacing and may stop the copy. The output file is removed on any exit other than a
 * finished copy.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a file over HTTP into a local file, reporting progress as it goes.
 */
public final class FileFetcher {

    public interface TransferCallback {
        void setTotalBytes(long bytes);

        // Returns true to stop the transfer.
        boolean onProgress(long progressBytes);

        // How many bytes arrive between progress reports.
        int getBufferSize();
    }

    private FileFetcher() {
    }

    /**
     * GETs fromUri with the given Accept header into toFile. A response whose type is listed as
     * unacceptable, or an HTTP error, throws IOException. A failed or cancelled transfer leaves no
     * file.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, TransferCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // The request goes out here, so the Accept header must already be set.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            // Parameters are cut off, so "audio/mpeg; charset=x" is compared as "audio/mpeg".
            String mimeType = type != null ? type.split(";")[0].trim() : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            // This is -1 when the server gives no length. The transferred == total check then
            // never fires, and only the spacing triggers reports.
            long total = connection.getContentLengthLong();
            if (callback != null) {
                callback.setTotalBytes(total);
            }
            File parent = toFile.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                long transferred = 0;
                long reported = 0;
                int reportEvery = callback != null ? callback.getBufferSize() : Integer.MAX_VALUE;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    transferred += n;
                    // With a spacing of 65536 and full 8192-byte reads, reports come at 65536,
                    // 131072 and so on. One more comes when the count reaches the total.
                    if (callback != null && (transferred - reported >= reportEvery || transferred == total)) {
                        reported = transferred;
                        if (callback.onProgress(transferred)) {
                            // A stop returns normally, with no exception. complete stays false, so
                            // the finally block removes the partial file.
                            return;
                        }
                    }
                }
                complete = true;
            } finally {
                if (!complete) {
                    // Try-with-resources closes the streams before this finally runs, so the file
                    // is shut when deleted. This also runs when a read or write throws.
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
