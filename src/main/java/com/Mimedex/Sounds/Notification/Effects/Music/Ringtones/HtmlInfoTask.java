package com.Mimedex.Sounds.Notification.Effects.Music.Ringtones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page, /7.html on the stream's host and
 * port, into a TrackMetadata. Any failure (bad URL, HTTP error, unexpected body) hands back null,
 * which the screen takes as a bad URL.
 */
public class HtmlInfoTask extends InfoLoader<String> {
    private static final int TIMEOUT_MILLIS = 5000;
    private static final int MAX_BODY_BYTES = 8192;

    public HtmlInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... params) {
        HttpURLConnection connection = null;

        try {
            URL streamUrl = new URL(params[0]);
            // A port of -1 (none in the stream's URL) keeps the scheme's default port.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                    streamUrl.getPort(), "/7.html");

            connection = (HttpURLConnection) statusUrl.openConnection();
            // Status pages tend to answer only browsers; other clients get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            InputStream in = connection.getInputStream();
            try {
                return parse(readAll(in));
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Parses a status page body such as
     * {@code <html><body>12,1,40,100,33,128,Artist - Song</body></html>}: with the tags stripped,
     * the fields are current listeners, stream status (1 online), peak listeners, maximum
     * listeners, unique listeners, bitrate and the song title. The title may itself hold commas,
     * so it is everything after the sixth comma. Returns null when the body does not fit.
     */
    static TrackMetadata parse(String html) {
        if (html == null) {
            return null;
        }

        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);

        if (fields.length < 7) {
            return null;
        }

        try {
            TrackMetadata metadata = new TrackMetadata(fields[6].trim());
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            // The maximum is the server's listener limit, so it fills both.
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.listenerLimit = metadata.maxListeners;
            // fields[4] (unique listeners) is not shown.
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A status page is one short line. A longer body is not one (a server that answers with the
     * stream itself would never end), so reading stops there and null is returned.
     */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;

        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            if (out.size() > MAX_BODY_BYTES) {
                return null;
            }
        }
        return out.toString("UTF-8");
    }
}
