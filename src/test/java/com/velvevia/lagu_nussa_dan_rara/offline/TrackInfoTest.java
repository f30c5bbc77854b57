/*
 * Drives the start screen's "Track info" context item against playlists written to the app's
 * saved-playlist file before launch. Tracks point at bundled assets, at loopback HttpServer
 * instances started per test, or at a ShoutcastServer. The retriever shadow matches media by its
 * first 64 bytes: setUp installs a transform that reads those bytes from the descriptor the app
 * passes, and tag registers a title under the same key taken from the raw asset bytes. Each test
 * opens the info dialog through askTrackInfo or trackInfo and reads its fields with text. tearDown
 * restores tmpdir, closes the activity and stops every server the test started.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velvevia.lagu_nussa_dan_rara.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Track info from the context menu of the running screen: bundled, web and live stream tracks,
 * the stream status page's errors, cancelling the lookup, and the dialog across a rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The asset folder that holds the bundled tracks; asset() and the live-stream test both read
     * files under it.
     */
    private static final String ASSETS = "Audioplayer_1594093708_c08eec4237/";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every server started by serve is kept here so that tearDown can stop it, even when an
     * assertion fails midway.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * The host's value, read before setUp changes it, so that tearDown can put it back for later
     * tests in the same JVM.
     */
    private final String tmpDir = System.getProperty("java.io.tmpdir");
    private AppHost host;
    /**
     * Stays null when a test never launches the screen, which is why tearDown checks it before
     * closing.
     */
    private ActivityController<Audioplayer_1594093708_c08eec4237> controller;

    @Before
    public void setUp() {
        this.host = new AppHost();
        // Android points java.io.tmpdir at the app's cache folder; Robolectric leaves the host's
        System.setProperty("java.io.tmpdir", this.app.getCacheDir().getPath());
        // The retriever's shadow knows media by the first bytes of what the app hands it
        DataSource.setFileDescriptorTransform((fd, offset) -> key(fd, offset));
    }

    @After
    public void tearDown() {
        System.setProperty("java.io.tmpdir", this.tmpDir);
        if (this.controller != null) {
            this.controller.close();
        }
        // A delay of 0 stops each server at once, without waiting for open exchanges to finish.
        this.servers.forEach(server -> server.stop(0));
    }

    /**
     * Turns the app's descriptor into the retriever shadow's lookup key. The key comes from the 64
     * bytes read at the given offset, so a file handed over at offset 0 gets the same key as tag
     * computes from the whole asset.
     */
    private static String key(FileDescriptor fd, long offset) {
        ByteBuffer head = ByteBuffer.allocate(64);
        try {
            // A positional read; closing the stream would close the app's descriptor
            new FileInputStream(fd).getChannel().read(head, offset);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The buffer starts zero-filled and Arrays.copyOf pads with zeros, so a file shorter than
        // 64 bytes gives the same key by either path.
        return key(head.array());
    }

    private static String key(byte[] media) {
        // ISO-8859-1 maps each byte to exactly one char, so two different 64-byte heads never
        // share a key.
        return new String(Arrays.copyOf(media, 64), StandardCharsets.ISO_8859_1);
    }

    /**
     * Registers a title for media whose first 64 bytes match these bytes; any media not tagged
     * this way has no embedded title for the app to show.
     */
    private static void tag(byte[] media, String title) {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(key(media)),
                MediaMetadataRetriever.METADATA_KEY_TITLE, title);
    }

    private byte[] asset(String name) throws IOException {
        try (InputStream in = this.app.getAssets().open(ASSETS + name)) {
            return in.readAllBytes();
        }
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /**
     * Binding to port 0 lets the system pick a free port, which is returned so a test can build
     * its URLs from it.
     */
    private int serve(Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                // HttpHandler.handle may only throw IOException, so a latch wait or any other
                // failure in a test handler is wrapped.
                throw new IOException(e);
            } finally {
                // Closing in finally ends the exchange whether or not the handler answered, so the
                // app's request never hangs on a failed handler.
                exchange.close();
            }
        });
        server.start();
        this.servers.add(server);
        return server.getAddress().getPort();
    }

    // A loopback port that nothing listens on
    private static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket is closed when this returns, so the port is free and a connection to it
            // is refused.
            return socket.getLocalPort();
        }
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        // The body length is sent up front, so the response has a fixed size rather than a chunked
        // one.
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    // Launches the screen, on a saved playlist of the given items (uri, title, description, type)
    // when there are any, and waits for its rows
    private Audioplayer_1594093708_c08eec4237 launch(String... items) throws Exception {
        if (items.length > 0) {
            JSONArray array = new JSONArray();
            // Items come in groups of four strings; for example, eight strings make two playlist
            // entries, and a count that is not a multiple of four makes items[i + 3] go out of
            // bounds.
            for (int i = 0; i < items.length; i += 4) {
                array.put(new JSONObject().put("uri", items[i]).put("title", items[i + 1])
                        .put("description", items[i + 2]).put("type", items[i + 3]));
            }
            // The same file name that TrackListTest reads as the saved playlist; a fresh timestamp
            // and the AUTOMATIC creation type describe a recent save.
            Files.writeString(this.app.getFileStreamPath(
                    "Audioplayer_1594093708_c08eec4237_playlist.json").toPath(),
                    new JSONObject().put("id", "saved").put("timestamp", System.currentTimeMillis())
                            .put("shuffleMode", "SEQUENTIAL").put("repeatMode", "OFF")
                            .put("creationType", "AUTOMATIC").put("items", array).toString());
        }
        this.controller = Robolectric.buildActivity(Audioplayer_1594093708_c08eec4237.class).setup();
        var a = this.controller.get();
        // Without items, the screen shows its three default tracks.
        int rows = (items.length > 0) ? items.length / 4 : 3;
        // waitFor ends once the rows are laid out; settle then lets the remaining queued work
        // finish before the test opens menus.
        this.host.waitFor(() -> ((RecyclerView) a.findViewById(R.id.recycler)).getChildCount() == rows);
        this.host.settle();
        return a;
    }

    // Long-presses the row and picks "Track info" from its context menu; gives the progress dialog
    private static Dialog askTrackInfo(Audioplayer_1594093708_c08eec4237 a, int row) {
        ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // The long press opens the context menu as an AlertDialog, which becomes the latest
        // dialog.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by their text. If none reads "Track info", nothing is clicked and
            // the ProgressDialog check below fails.
            if ("Track info".equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, i);
            }
        }
        Dialog progress = ShadowDialog.getLatestDialog();
        // The lookup runs in the background behind this dialog; tests that cancel it need this
        // exact object.
        assertSame(ProgressDialog.class, progress.getClass());
        return progress;
    }

    // Asks for the row's info and waits for the info dialog to replace the progress dialog
    private Dialog trackInfo(Audioplayer_1594093708_c08eec4237 a, int row) {
        Dialog progress = askTrackInfo(a, row);
        // Waits for a dialog that has the info layout and is on screen; the progress dialog alone
        // never satisfies this.
        this.host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
        this.host.settle();
        // The info dialog replaces the progress dialog rather than opening on top of it.
        assertFalse(progress.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as null, so assertNull on a field means the dialog left that part
        // out.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    private void dismiss(Dialog dialog) {
        // Going back closes the dialog the same way a user would; settle lets the closing finish
        // before the next lookup.
        dialog.onBackPressed();
        this.host.settle();
    }

    @Test
    public void bundledTrackShowsItsEmbeddedTitleAndDescription() throws Exception {
        // Only nussa_pagi.wav gets an embedded title, so row 0 shows tags and row 1 falls back.
        tag(this.asset("nussa_pagi.wav"), "Selamat Pagi");
        var a = this.launch();
        Dialog info = this.trackInfo(a, 0);
        // The item title and the embedded title are joined by a blank line, which is "\n\n"
        // between them.
        assertEquals("Nussa Pagi\n\nSelamat Pagi", text(info, R.id.title_text));
        assertEquals("A morning song", text(info, R.id.description_text));

        // Untagged: the item's own title
        this.dismiss(info);
        // Row 1's asset was never tagged, so only its playlist title shows and the stream status
        // stays hidden.
        info = this.trackInfo(a, 1);
        assertEquals("Rara Bermain", text(info, R.id.title_text));
        assertEquals("A song for playing", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void webTrackIsFetchedForItsTagsOrFallsBackToItsOwnText() throws Exception {
        byte[] media = this.asset("lagu_tidur.wav");
        tag(media, "Tidur Nyenyak");
        // Serves the tagged bytes, so the app's download matches the key registered by tag.
        int port = this.serve(exchange -> answer(exchange, 200, media));
        // The second item points at a refused port, so its lookup fails and the dialog shows the
        // item's own text.
        var a = this.launch("http://127.0.0.1:" + port + "/tidur.wav", "Web Lagu", "From the web",
                "AUDIO", "http://127.0.0.1:" + closedPort() + "/gone.wav", "Gone", "Not there", "AUDIO");
        Dialog info = this.trackInfo(a, 0);
        assertEquals("Web Lagu\n\nTidur Nyenyak", text(info, R.id.title_text));
        assertEquals("From the web", text(info, R.id.description_text));
        // The downloaded copy is gone
        assertEquals(0, this.app.getCacheDir().list().length);

        this.dismiss(info);
        info = this.trackInfo(a, 1);
        assertEquals("Gone", text(info, R.id.title_text));
        assertEquals("Not there", text(info, R.id.description_text));
    }

    @Test
    public void liveStreamShowsTheStatusOfItsServer() throws Exception {
        // The 128 and 5 reappear below as the reported bitrate and maximum listeners, and the last
        // argument is the song title the page gives.
        ShoutcastServer server = new ShoutcastServer(0,
                new File("src/main/assets/" + ASSETS + "nussa_pagi.wav"), 128, 5, "Lagu Malam, Live");
        int port = server.start();
        List<HttpURLConnection> listeners = new ArrayList<>();
        try {
            // Two listeners connect before the lookup so that the status page has counts to
            // report.
            for (int i = 0; i < 2; i++) {
                HttpURLConnection listener =
                        (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
                // Reading one byte makes sure the server has accepted the listener before the next
                // one connects.
                listener.getInputStream().read();
                listeners.add(listener);
            }
            var a = this.launch("http://127.0.0.1:" + port + "/;stream", "Radio Nussa", "Live",
                    "LIVE_STREAM");
            Dialog info = this.trackInfo(a, 0);
            assertEquals("Radio Nussa\n\nLagu Malam, Live", text(info, R.id.title_text));
            // Both listeners come from the same loopback address, hence two listeners but one
            // unique, with a peak of 2.
            assertEquals("Online\nListeners: 2 (1 unique)\nPeak listeners: 2\n"
                    + "Maximum listeners: 5\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
        } finally {
            listeners.forEach(HttpURLConnection::disconnect);
            server.stop();
        }
    }

    @Test
    public void aStatusPageThatCannotBeReadGivesTheItemsOwnText() throws Exception {
        String[] page = new String[1];
        // page[0] is read on every request, so the loop can change the answer between lookups; a
        // null page gives a 404.
        int port = this.serve(exchange -> answer(exchange, (page[0] != null) ? 200 : 404,
                ("<html><body>" + page[0] + "</body></html>").getBytes(StandardCharsets.ISO_8859_1)));
        var a = this.launch("http://127.0.0.1:" + port + "/;stream", "Radio Nussa", "Live",
                "LIVE_STREAM");
        // The cases are text with no fields, a list of five fields, a list with the non-number
        // "up" in its second field, and a 404.
        for (String body : new String[] {"Server is full", "3,1,4,10,2",
                "3,up,4,10,2,128,Song", null}) {
            page[0] = body;
            Dialog info = this.trackInfo(a, 0);
            // The body is used as the assertion message, so a failure names the case; for the 404
            // case the message is null.
            assertEquals(body, "Radio Nussa", text(info, R.id.title_text));
            assertNull(body, text(info, R.id.shoutcast_text));
            this.dismiss(info);
        }
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        // asked shows that the download has reached the server; release holds the response back
        // until the dialog has been cancelled.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        byte[] media = this.asset("lagu_tidur.wav");
        int port = this.serve(exchange -> {
            asked.countDown();
            // The wait is capped at 10 seconds, so the server thread always ends even if the test
            // fails before counting down.
            release.await(10, TimeUnit.SECONDS);
            answer(exchange, 200, media);
        });
        var a = this.launch("http://127.0.0.1:" + port + "/slow.wav", "Slow", "Takes long", "AUDIO");
        Dialog progress = askTrackInfo(a, 0);
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        progress.onBackPressed();
        // The response is let go only after the cancel, so the app receives data for a lookup that
        // has already been cancelled.
        release.countDown();
        // An empty cache folder shows that the partly downloaded copy was removed after the
        // cancel.
        this.host.waitFor(() -> this.app.getCacheDir().list().length == 0);
        this.host.settle();
        // No info dialog ever replaced the progress dialog once it was cancelled.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void theInfoDialogAndItsScrollSurviveARotation() throws Exception {
        // Eighty lines make the text tall enough for the scroll view to move 300 pixels.
        String description = "A long text\n".repeat(80);
        // A refused port makes the dialog fall back to the item's own title and description.
        var a = this.launch("http://127.0.0.1:" + closedPort() + "/none.wav", "Long", description, "AUDIO");
        Dialog info = this.trackInfo(a, 0);
        ((ScrollView) info.findViewById(R.id.scrollview)).scrollTo(0, 300);
        assertEquals(300, info.findViewById(R.id.scrollview).getScrollY());

        // recreate destroys the activity and builds a new one from its saved state, as a rotation
        // does.
        this.controller.recreate();
        this.host.settle();
        Dialog restored = ShadowDialog.getLatestDialog();
        // A different instance that is still showing proves the dialog was rebuilt from saved
        // state, not kept on screen.
        assertNotSame(info, restored);
        assertTrue(restored.isShowing());
        assertEquals("Long", text(restored, R.id.title_text));
        assertEquals(description, text(restored, R.id.description_text));
        // The scroll position is restored along with the dialog's contents.
        assertEquals(300, restored.findViewById(R.id.scrollview).getScrollY());
    }
}
