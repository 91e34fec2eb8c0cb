package com.torvalin.dangdutkoplocampursari;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTCAST server: the /7.html page on the stream URL's own
 * host and port, whose body is one line "current,status,peak,max,unique,bitrate,title" (the title
 * may hold commas). An unreachable server or an unreadable page gives TrackMetadata.empty().
 */
class RemoteTrackInfoTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MS = 5000;
    private static final int MAX_BYTES = 16384;

    RemoteTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        HttpURLConnection conn = null;
        try {
            URL stream = new URL(urls[0]);
            // Same protocol, host and port as the stream, with its path and query dropped.
            // getPort() is -1 when the URL names no port, which keeps the protocol's default port.
            conn = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // SHOUTCAST v1 answers /7.html only to browsers; others get the stream.
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackMetadata.empty();
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                // Stops once MAX_BYTES is reached (up to one buffer past it), at the end of the
                // body, or on cancel. A cancelled read still parses whatever had arrived.
                for (int n; body.size() < MAX_BYTES && !isCancelled() && (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
            }
            return parse(body.toString("UTF-8"));
        } catch (Exception e) {
            return TrackMetadata.empty();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** The status line of a 7.html page, or TrackMetadata.empty() when it does not read as one. */
    static TrackMetadata parse(String html) {
        // Tags are stripped first, so "<body>1,1,5,32,3,128,Song, Live</body>" gives seven fields
        // with the title "Song, Live". The limit of 7 keeps the title's own commas.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Six numbers with no title still count, and the title is then "".
        if (fields.length < 6) {
            return TrackMetadata.empty();
        }
        try {
            int[] numbers = new int[6];
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
            // current, status, peak, max, unique, bitrate -> status, current, unique, peak, max, bitrate
            return new TrackMetadata(numbers[1], numbers[0], numbers[4], numbers[2], numbers[3],
                    numbers[5], fields.length > 6 ? fields[6].trim() : "");
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
    }
}
