/*
 * Stand-in for the app's content servers, run on this machine: a podcast feed, downloadable
 * audio files, and a live SHOUTcast-style stream with its /7.html status page. It is not part of
 * the app; the tracks arrays point at it (http://localhost:8089).
 *
 *   java stubs/mediahost/MediaHost.java [port]
 *
 * GET /podcast/feed.xml   an RSS feed whose episodes are files of this host
 * GET /audio/NAME.mp3     an audio file of silence tagged with NAME as its title
 * GET /audio/slow.mp3     a 6 MiB audio file sent slowly, to cancel mid-way
 * GET /portal/ANY         a web page, as a captive portal answers any request
 * GET /live               the live stream, silence at its bitrate
 * GET /7.html             the stream's status: listeners, peak, max, unique, bitrate, song
 */
package mediahost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaHost {
    static final int MAX_LISTENERS = 100;
    static final int BITRATE = 128;
    static final String[] SONGS = {"Ilyas - Morning Light", "Ilyas - Monica", "Ilyas - Long Road Home"};
    static final long SONG_MILLIS = 30_000L;
    static final long LIVE_LIMIT_MILLIS = 10 * 60_000L;
    // A silent MPEG-1 Layer III frame: 128 kbps, 44.1 kHz, mono; 38 of them last a second.
    static final byte[] FRAME = new byte[417];

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0xC0;
    }

    private final HttpServer server;
    private final long startMillis = System.currentTimeMillis();
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

    public MediaHost(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/podcast/feed.xml", this::feed);
        server.createContext("/audio/", this::audio);
        server.createContext("/portal/", exchange -> send(exchange, "text/html",
                "<html><body>Sign in to use this network</body></html>".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/live", this::live);
        server.createContext("/7.html", this::status);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new MediaHost(port).start();
        System.out.println("media host on http://localhost:" + port);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    // The song on air now, by the time the host has been up.
    public String currentSong() {
        return SONGS[(int) ((System.currentTimeMillis() - startMillis) / SONG_MILLIS % SONGS.length)];
    }

    private void feed(HttpExchange exchange) throws IOException {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>")
                .append("<title>Ilyas Podcast</title><description>Songs and talk, every week.</description>")
                .append("<link>").append(base).append("/podcast/</link><itunes:author>Ilyas</itunes:author>")
                .append("<image><url>").append(base).append("/podcast/cover.png</url><title>Ilyas Podcast</title></image>");
        for (int episode = 1; episode <= 2; episode++) {
            rss.append("<item><title>Episode ").append(episode).append("</title>")
                    .append("<description>Episode ").append(episode).append(" of the podcast.</description>")
                    .append("<enclosure url=\"").append(base).append("/audio/episode").append(episode)
                    .append(".mp3\" type=\"audio/mpeg\"/></item>");
        }
        rss.append("</channel></rss>");
        send(exchange, "application/rss+xml", rss.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void audio(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/audio/".length()).replaceAll("\\.mp3$", "");
        if ("slow".equals(name)) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            int total = 6 << 20;
            exchange.sendResponseHeaders(200, total);
            try (OutputStream out = exchange.getResponseBody()) {
                byte[] chunk = new byte[64 << 10];
                for (int sent = 0; sent < total; sent += chunk.length) {
                    out.write(chunk);
                    out.flush();
                    pause(20);
                }
            } catch (IOException e) {
                // the client went away
            }
            return;
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        byte[] title = name.getBytes(StandardCharsets.ISO_8859_1);
        // An ID3v2.3 tag with one frame, the title
        int frameSize = title.length + 1;
        file.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) (frameSize + 10)});
        file.write(new byte[]{'T', 'I', 'T', '2', 0, 0, 0, (byte) frameSize, 0, 0, 0});
        file.write(title);
        for (int i = 0; i < 38; i++) {
            file.write(FRAME);
        }
        send(exchange, "audio/mpeg", file.toByteArray());
    }

    private void live(HttpExchange exchange) throws IOException {
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        // Answers with a plain HTTP 200 and only an icy-br header. A SHOUTcast server answers with
        // an ICY 200 OK status line, and sends icy-metaint with song titles inside the stream when
        // the client asks for them.
        exchange.sendResponseHeaders(200, 0);
        // Each listener is cut off after LIVE_LIMIT_MILLIS, whereas a real stream runs until the
        // client leaves.
        long end = System.currentTimeMillis() + LIVE_LIMIT_MILLIS;
        try (OutputStream out = exchange.getResponseBody()) {
            while (System.currentTimeMillis() < end) {
                for (int i = 0; i < 38; i++) {
                    out.write(FRAME);
                }
                out.flush();
                pause(1000);
            }
        } catch (IOException e) {
            // the listener went away
        } finally {
            listeners.decrementAndGet();
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        // The second field, the stream status, is always 1 here; SHOUTcast reports 0 there while
        // no source is connected.
        String body = listeners.get() + ",1," + peakListeners.get() + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + BITRATE + "," + currentSong();
        send(exchange, "text/html", ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
