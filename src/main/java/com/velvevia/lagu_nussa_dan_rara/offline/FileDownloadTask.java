/*
 * Fetches the track at params[0] through openConnection and copies the body into a fresh temporary
 * file. It then passes the whole file to readTags, and the result goes on to onPostExecute. The
 * finally block deletes the temporary copy on every path: success, HTTP refusal, IOException or
 * cancellation. Because of that, no copies build up in the cache folder.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads a web track to a temporary file in the app's cache folder, reads its embedded tags
 * and deletes the copy.
 */
public class FileDownloadTask extends MetadataLoadTask<String> {
    public FileDownloadTask(final ICompletionListener listener) {
        super(listener);
    }

    /**
     * @param params The track's URL.
     * @return The track's metadata, or null when the download fails or the file has no title.
     */
    @Override
    protected TrackMetadata doInBackground(final String... params) {
        File file = null;
        try {
            // Android points java.io.tmpdir at the app's cache folder
            file = File.createTempFile("track", null);
            HttpURLConnection connection = openConnection(params[0]);
            try {
                // Only 200 is accepted; any other status, other 2xx codes included, gives null and
                // so onFailed.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Cancellation is seen between 8 KB blocks, so a cancelled task stops at
                        // most one read after it.
                        if (this.isCancelled()) {
                            return null;
                        }
                        out.write(buffer, 0, count);
                    }
                }
            } finally {
                connection.disconnect();
            }
            // The descriptor stays open only inside this try, which is enough because readTags is
            // done with it before returning.
            try (FileInputStream in = new FileInputStream(file)) {
                return readTags(in.getFD(), 0, file.length());
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }
}
