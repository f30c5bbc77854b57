package com.velvevia.lagu_nussa_dan_rara.offline;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for a Shoutcast (v1) server, which can't run here. It streams an audio file, over and
 * over at its bitrate, to each listener, up to its maximum; counts the current listeners, their
 * peak and the unique addresses among them; and answers /7.html to a browser with those counts,
 * its bitrate and the song title it was started with. Like a real v1 server, it sends the stream
 * for any other request, /7.html asked by a non-browser included.
 *
 * <p>Start it on a loopback port with (after a build):
 * {@code java -cp target/classes com.velvevia.lagu_nussa_dan_rara.offline.ShoutcastServer
 * PORT AUDIO_FILE BITRATE_KBPS MAX_LISTENERS "SONG TITLE"}</p>
 */
public final class ShoutcastServer implements HttpHandler {
    private final byte[] audio;
    private final String contentType;
    private final int bitrate;
    private final int maxListeners;
    private final String songTitle;
    private final HttpServer server;
    private final ExecutorService executor;

    // Guarded by this
    private final Map<String, Integer> listenersByAddress = new HashMap<>();
    private int currentListeners;
    private int peakListeners;

    /**
     * Binds the server to a port of the loopback address (0 picks a free one).
     */
    public ShoutcastServer(int port, File audioFile, int bitrate, int maxListeners,
                           String songTitle) throws IOException {
        this.audio = Files.readAllBytes(audioFile.toPath());
        String type = URLConnection.guessContentTypeFromName(audioFile.getName());
        this.contentType = (type != null) ? type : "audio/mpeg";
        this.bitrate = bitrate;
        this.maxListeners = maxListeners;
        this.songTitle = songTitle;
        this.server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", this);
        // Each listener holds a thread for as long as it listens; daemons end with the caller
        this.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "shoutcast");
            thread.setDaemon(true);
            return thread;
        });
        this.server.setExecutor(this.executor);
    }

    /**
     * Starts serving.
     *
     * @return The port it listens on.
     */
    public int start() {
        this.server.start();
        return this.server.getAddress().getPort();
    }

    /**
     * Stops serving and cuts off the listeners.
     */
    public void stop() {
        this.server.stop(0);
        this.executor.shutdownNow();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String agent = exchange.getRequestHeaders().getFirst("User-Agent");
        if ("/7.html".equals(exchange.getRequestURI().getPath())
                && (agent != null) && agent.contains("Mozilla")) {
            this.sendStatus(exchange);
        } else {
            this.stream(exchange);
        }
    }

    /**
     * Answers the v1 status page: "current listeners,stream status,peak listeners,max listeners,
     * unique listeners,bitrate,song title". The stream is up while the server runs, since the
     * file is its source.
     */
    private void sendStatus(HttpExchange exchange) throws IOException {
        String status;
        synchronized (this) {
            status = this.currentListeners + ",1," + this.peakListeners + "," + this.maxListeners
                    + "," + this.listenersByAddress.size() + "," + this.bitrate + ","
                    + this.songTitle.replace("&", "&amp;").replace("<", "&lt;")
                            .replace(">", "&gt;");
        }
        byte[] body = ("<html><body>" + status + "</body></html>")
                .getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Streams the file in a loop, a tenth of a second of it at a time, until the listener leaves.
     */
    private void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (this.currentListeners >= this.maxListeners) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            this.currentListeners++;
            this.peakListeners = Math.max(this.peakListeners, this.currentListeners);
            this.listenersByAddress.merge(address, 1, Integer::sum);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", this.contentType);
            // Only icy-br is set, and any Icy-MetaData header in the request is ignored, so no
            // song title ever goes out inside the stream. A real Shoutcast v1 server answers that
            // header with icy-metaint and puts the title into the audio at that interval.
            exchange.getResponseHeaders().set("icy-br", String.valueOf(this.bitrate));
            // A length of 0 makes HttpServer send the body with chunked transfer encoding under an
            // HTTP status line when the request is HTTP/1.1. A real Shoutcast v1 server instead
            // answers with an ICY 200 OK line and raw, unchunked bytes.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int chunk = Math.max(1, this.bitrate * 1000 / 8 / 10);
            int position = 0;
            while (true) {
                int count = Math.min(chunk, this.audio.length - position);
                out.write(this.audio, position, count);
                out.flush();
                position = (position + count) % this.audio.length;
                Thread.sleep(100L);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left, or the server is stopping
        } finally {
            synchronized (this) {
                this.currentListeners--;
                this.listenersByAddress.computeIfPresent(address,
                        (key, count) -> (count > 1) ? count - 1 : null);
            }
            exchange.close();
        }
    }

    /**
     * Runs the server until the process ends.
     *
     * @param args PORT AUDIO_FILE BITRATE_KBPS MAX_LISTENERS SONG_TITLE
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 5) {
            System.err.println("Usage: ShoutcastServer PORT AUDIO_FILE BITRATE_KBPS MAX_LISTENERS"
                    + " SONG_TITLE");
            System.exit(2);
        }
        ShoutcastServer server = new ShoutcastServer(Integer.parseInt(args[0]), new File(args[1]),
                Integer.parseInt(args[2]), Integer.parseInt(args[3]), args[4]);
        int port = server.start();
        System.out.println("Shoutcast stand-in: stream at http://127.0.0.1:" + port
                + "/, status at http://127.0.0.1:" + port + "/7.html");
        // The server's dispatcher runs on; daemon listener threads alone would not keep it alive
    }
}
