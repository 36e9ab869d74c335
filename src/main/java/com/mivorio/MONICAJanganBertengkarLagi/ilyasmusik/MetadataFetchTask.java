/*
 * Asks a stream's host for its /7.html status page, parses the seven comma-separated values into a
 * StreamMetadata and hands the result to a listener. The background step records why it failed in
 * errorHtml and errorCode, and onPostExecute reads them afterwards. Both must therefore be set
 * before a null result is returned. On failure the listener gets onError and then still gets
 * onMetadataReceived, with empty metadata.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from the /7.html page of its host. The page's body is
 * "current listeners,stream status,peak,max,unique listeners,bitrate,song title".
 */
public class MetadataFetchTask extends TrackInfoTask<String, StreamMetadata> {

    public interface Listener {
        void onMetadataReceived(StreamMetadata info);

        // html is the text the host returned, or null when none came.
        void onError(String html, int statusCode);
    }

    // The host answered, but not with a status page.
    static final int ERROR_NOT_STATUS_PAGE = -1;
    // Nothing could be read from the host.
    static final int ERROR_NO_ANSWER = -2;
    // A status page whose values are not numbers.
    static final int ERROR_BAD_VALUES = -3;

    private final Listener listener;
    /**
     * Set only when a page arrived but did not parse; it stays null for HTTP errors and failed
     * reads.
     */
    private String errorHtml;
    private int errorCode;

    public MetadataFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            // Keeps the protocol, host and port of the stream URL and replaces its path. A URL
            // without a port gives -1, which selects the protocol's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            try {
                // Such servers send the status page to browsers only.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // This is the HTTP status itself, which is positive, so it never clashes with
                    // the negative ERROR_ codes.
                    errorCode = code;
                    return null;
                }
                String html = read(connection.getInputStream());
                return parse(html);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ERROR_NO_ANSWER;
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // Decoding waits until the whole stream is read, so a multi-byte character split
            // across reads still decodes correctly.
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private StreamMetadata parse(String html) {
        // Drops everything up to <body> and everything from </body> on. A page without these tags
        // comes back unchanged, which the next check treats as not a status page.
        String body = html.replaceAll("(?s).*<body>|</body>.*", "").trim();
        // The limit of 7 keeps commas inside the song title. For example, "3,1,10,100,5,128,Artist
        // - Song, Live" gives a last value of "Artist - Song, Live".
        String[] values = body.split(",", 7);
        if (body.equals(html.trim()) || values.length < 7) {
            errorHtml = html;
            errorCode = ERROR_NOT_STATUS_PAGE;
            return null;
        }
        try {
            StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.online = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
            metadata.songTitle = values[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            errorHtml = html;
            errorCode = ERROR_BAD_VALUES;
            return null;
        }
    }

    // Without a status the dialog still opens, with the empty metadata.
    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata == null) {
            listener.onError(errorHtml, errorCode);
            metadata = StreamMetadata.empty();
        }
        listener.onMetadataReceived(metadata);
    }
}
