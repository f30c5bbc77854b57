/*
 * Runs as an IntentService. Requests queue up, and onHandleIntent takes them one at a time on a
 * single worker thread, while onStartCommand runs on the main thread. The two threads share only
 * cancelTimes, which is why it is a ConcurrentHashMap. A request goes from onHandleIntent into
 * download, which streams into a .part file beside the target. Every event is built by result and
 * sent by send as a local broadcast that only this app's receivers get. A finished copy is
 * reported as DOWNLOADED, a cancel as CANCELLED and an IOException as ERROR.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.velvevia.lagu_nussa_dan_rara.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a web file (FROM_URI) to a local path (TO_PATH), one request at a time, and tells
 * AudioCacheService locally how it goes: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or
 * ERROR. Each broadcast echoes the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and
 * AUTOPLAY_INTENT, so the receiver knows which cache file and which playback it belongs to. It
 * refuses an existing TO_PATH unless OVERWRITE is set, an address that is not http(s), an HTTP
 * error and a Content-Type listed in UNACCEPTABLE_MIME_TYPES (a web page instead of audio).
 */
public class FileDownloader extends IntentService
{
    private static final String EXTRA = "com.example.lagu_nussa_dan_rara.offline.extra.";
    private static final String BROADCAST = "com.example.lagu_nussa_dan_rara.offline.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.example.lagu_nussa_dan_rara.offline.FileDownloader.action.CANCEL";

    /**
     * The time of the latest CANCEL for each URI; a download requested no later than that is
     * dropped, while a later request for the URI goes ahead.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * A CANCEL is recorded here, on arrival, because in the queue it would wait behind the very
     * download it stops; that download sees it at its next block of data. It still goes through
     * the queue, so that the service stops only after its last request.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null)
            {
                // Without a TIMESTAMP the cancel takes its arrival time, so it stops every request
                // for the URI stamped up to now.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // Already recorded in onStartCommand, so this turn of the queue does nothing.
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // A request without TIMESTAMP counts as sent at 0, so any cancel ever recorded for its URI
        // drops it.
        long requested = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // TO_PATH is required: new File throws NullPointerException on a null path, before any
        // broadcast goes out.
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // The data goes to a file beside the target, which is renamed only once it is whole
        File part = new File(target.getPath() + ".part");
        // Stays false on cancel, refusal or failure, which lets the finally block remove the
        // partial file in all those cases.
        boolean downloaded = false;
        try
        {
            // A request cancelled while still queued is reported CANCELLED without connecting or
            // sending DOWNLOADING.
            downloaded = !isCancelled(fromUri, requested) && download(intent, fromUri, requested, target, part);
            send(result(intent, downloaded ? "DOWNLOADED" : "CANCELLED"));
        } catch (IOException e)
        {
            // A request that was cancelled meanwhile is reported CANCELLED even when it failed,
            // because the caller no longer wants the file.
            if (isCancelled(fromUri, requested))
            {
                send(result(intent, "CANCELLED"));
            } else
            {
                Intent error = result(intent, "ERROR");
                // Some IOExceptions have no message; toString then gives at least the exception's
                // class name.
                String reason = e.getMessage() != null ? e.getMessage() : e.toString();
                error.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.download_failed, fromUri, reason));
                send(error);
            }
        } finally
        {
            if (!downloaded)
            {
                part.delete();
            }
        }
    }

    /**
     * Fetches the file into part and renames it to target. Returns false when a CANCEL stopped it;
     * a refusal or failure is an IOException whose message gives the reason.
     */
    private boolean download(final Intent intent, final String fromUri, final long requested, final File target, final File part) throws IOException
    {
        // Checked first, so an existing file is refused before any network use.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false))
        {
            throw new IOException(getString(R.string.download_file_exists, target.getPath()));
        }
        URL url = new URL(fromUri);
        // Only the scheme is tested here; new URL above already throws MalformedURLException, an
        // IOException, for text that is not a URL, and that also becomes an ERROR.
        if (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol()))
        {
            throw new IOException(getString(R.string.download_not_web));
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try
        {
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Sent before getResponseCode, which is where the connection is really made, so the
            // receiver hears of the start even when the connect then fails.
            send(result(intent, "DOWNLOADING"));

            int status = connection.getResponseCode();
            // Any 2xx passes; other codes become an ERROR whose message carries the code and the
            // reason phrase.
            if (status < 200 || status > 299)
            {
                throw new IOException(getString(R.string.download_bad_status, status, connection.getResponseMessage()));
            }
            // A server that cannot find a file often answers with a web page and status 200
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null)
            {
                // Parameters are dropped and case is folded before the lookup: "Text/HTML;
                // charset=UTF-8" becomes "text/html", so list entries must be lower-case bare
                // types.
                type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(type))
                {
                    throw new IOException(getString(R.string.download_bad_type, type));
                }
            }

            // Gives -1 when the server sends no length; that switches progress to 256 KB steps and
            // skips the completeness check below.
            long total = connection.getContentLengthLong();
            long done = 0;
            // Creates the directory on first use; if that fails, the FileOutputStream below throws
            // and the request ends as ERROR.
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
            {
                byte[] buffer = new byte[16384];
                // Progress goes out with the first data and then at each further hundredth (or
                // 256 KB when the length is unknown), so the notification is not flooded.
                long step = total > 0 ? Math.max(total / 100, 1) : 256 * 1024;
                // Starting at 0 makes the first block always report, since done is never negative.
                long nextReport = 0;
                int count;
                while ((count = in.read(buffer)) >= 0)
                {
                    // Checked before writing, so a cancelled block is never written and the .part
                    // file is left for onHandleIntent's finally block to delete.
                    if (isCancelled(fromUri, requested))
                    {
                        return false;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    if (done >= nextReport)
                    {
                        Intent progress = result(intent, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        send(progress);
                        // Measured from done, not from the previous mark, so reports stay at least
                        // one step apart however large each read is.
                        nextReport = done + step;
                    }
                }
            }
            // A stream that ends short of the announced length is an error, so the .part file is
            // deleted, never renamed.
            if (total >= 0 && done < total)
            {
                throw new IOException(getString(R.string.download_incomplete, done, total));
            }
            // renameTo reports failure only by returning false, so that is turned into an
            // IOException to reach the ERROR path.
            if (!part.renameTo(target))
            {
                throw new IOException(getString(R.string.download_not_saved, target.getPath()));
            }
            return true;
        } finally
        {
            connection.disconnect();
        }
    }

    private boolean isCancelled(final String fromUri, final long requested)
    {
        // Trace: a cancel stamped 1500 stops requests stamped 1000 or 1500 but not one stamped
        // 2000; a null URI is never cancelled.
        Long cancelled = fromUri != null ? cancelTimes.get(fromUri) : null;
        return cancelled != null && cancelled >= requested;
    }

    /**
     * A broadcast of the given event that carries the request's echoed extras.
     */
    private static Intent result(final Intent request, final String event)
    {
        Intent result = new Intent(BROADCAST + event);
        // Because the intent carries this category, a receiver's IntentFilter must list
        // CATEGORY_DEFAULT too, or it will not match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        result.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        result.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        result.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // Passed on without looking inside; a request without it echoes null.
        Parcelable autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        result.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        return result;
    }

    private void send(final Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
