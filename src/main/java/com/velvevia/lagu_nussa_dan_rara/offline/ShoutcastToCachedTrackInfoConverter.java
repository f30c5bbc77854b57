/*
 * Fetches the status page from the root of a live stream's server on a background task and turns
 * it into a TrackMetadata for the completion listener. doInBackground builds the page's address,
 * reads at most about 8 KB of the body and hands the text to parse. parse strips the HTML, splits
 * off the six numeric fields and keeps the rest as the song title. Every failure (a non-200
 * answer, an I/O error, too few fields, a field that is not a number) yields null instead of
 * throwing.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import android.net.Uri;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Asks a live stream's Shoutcast server for its v1 status page, /7.html, and turns it into
 * track metadata. The page's body is "current listeners,stream status,peak listeners,max
 * listeners,unique listeners,bitrate,song title".
 */
public class ShoutcastToCachedTrackInfoConverter extends MetadataLoadTask<String> {
    // Shoutcast v1 answers /7.html only to browsers; to others it sends the stream
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android)";

    public ShoutcastToCachedTrackInfoConverter(final ICompletionListener listener) {
        super(listener);
    }

    /**
     * @param params The stream's URL; the status page lives at the root of its server.
     * @return The stream's status, or null when the server can't be asked or its answer is not
     *         a status page.
     */
    @Override
    protected TrackMetadata doInBackground(final String... params) {
        Uri stream = Uri.parse(params[0]);
        String url = stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html";
        try {
            HttpURLConnection connection = openConnection(url);
            try {
                // Must be set before getResponseCode, which sends the request.
                connection.setRequestProperty("User-Agent", USER_AGENT);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    int count;
                    // A server that streams audio here instead would never end; a status page
                    // is short
                    while (((count = in.read(buffer)) != -1) && (body.size() < 8192)) {
                        body.write(buffer, 0, count);
                    }
                }
                // ISO-8859-1 maps every byte to one character, so decoding never fails even when a
                // read was cut short in the middle of a multi-byte character.
                return parse(body.toString("ISO-8859-1"));
            } finally {
                // Runs on every return path, including the non-200 one and the IOException one.
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Parses a /7.html page: its text, HTML tags and entities resolved, holds seven
     * comma-separated fields; the song title, last, may itself hold commas.
     *
     * @return The metadata, or null when the page is not a status page.
     */
    private static TrackMetadata parse(final String html) {
        // The limit of 7 leaves any further commas inside the title: "5,1,10,100,7,128,Song, Part
        // 2" gives fields[6] = "Song, Part 2".
        String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
        // An error page or any other non-status text has fewer commas, so this rejects it before
        // any number is parsed.
        if (fields.length < 7) {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata(fields[6].trim());
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return metadata;
    }
}
