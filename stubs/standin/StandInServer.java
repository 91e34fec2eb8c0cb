/*
 * Stand-in server for the outside world this app talks to: it serves the remote audio files and a
 * SHOUTCAST-style live stream with its /7.html status page, on localhost. It is not app code; runs
 * and tests start it (JDK com.sun.net.httpserver only).
 *
 *   GET /files/<name>  the file root/<name> (404 if missing)
 *   GET /stream        root/stream.wav in an endless loop, sent slowly; a listener while open
 *   GET /7.html        CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE computed from its own state
 *
 * Settings (system properties): standin.port (18080), standin.root (stubs/standin/media),
 * standin.max (32), standin.bitrate (128).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {
    static final String STREAM_FILE = "stream.wav";

    private final HttpServer server;
    private final ExecutorService executor;
    private final File root;
    private final int max = Integer.getInteger("standin.max", 32);
    private final int bitrate = Integer.getInteger("standin.bitrate", 128);
    /** Stream connections open now, the most at once since the start, distinct client addresses. */
    private int current;
    private int peak;
    private final Set<String> unique = ConcurrentHashMap.newKeySet();

    private StandInServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/files/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serveFile(ex);
            }
        });
        server.createContext("/stream", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serveStream(ex);
            }
        });
        server.createContext("/7.html", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String line;
                synchronized (StandInServer.this) {
                    // STATUS is fixed at 1 and the title is always the stream file's name, whereas
                    // a SHOUTCAST server reports 0 when no source is connected and gives the title
                    // of the song now playing.
                    line = current + ",1," + peak + "," + max + "," + unique.size() + ","
                            + bitrate + "," + STREAM_FILE;
                }
                send(ex, 200, "text/html", ("<html><body>" + line + "</body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    public static StandInServer start(int port, File root) throws IOException {
        StandInServer s = new StandInServer(port, root);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        File root = new File(System.getProperty("standin.root", "stubs/standin/media"));
        StandInServer s = start(Integer.getInteger("standin.port", 18080), root);
        System.out.println("StandInServer on http://localhost:" + s.port() + "/ serving " + root);
    }

    private void serveFile(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        File f = new File(root, name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, contentType(name), Files.readAllBytes(f.toPath()));
    }

    private void serveStream(HttpExchange ex) throws IOException {
        File f = new File(root, STREAM_FILE);
        if (!f.isFile()) {
            send(ex, 404, "text/plain", "no stream".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = Files.readAllBytes(f.toPath());
        synchronized (this) {
            current++;
            peak = Math.max(peak, current);
            unique.add(ex.getRemoteAddress().getAddress().getHostAddress());
        }
        int chunk = Math.max(1, bitrate * 1000 / 8 / 10); // about the bitrate, a chunk every 100 ms
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.getResponseHeaders().set("icy-name", STREAM_FILE);
        ex.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        try (OutputStream out = ex.getResponseBody()) {
            ex.sendResponseHeaders(200, 0);
            for (int pos = 0; !Thread.currentThread().isInterrupted(); ) {
                int n = Math.min(chunk, data.length - pos);
                out.write(data, pos, n);
                out.flush();
                pos = (pos + n) % data.length;
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stops
        } finally {
            synchronized (this) {
                current--;
            }
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".wav") ? "audio/wav" : n.endsWith(".mp3") ? "audio/mpeg"
                : n.endsWith(".html") ? "text/html" : "application/octet-stream";
    }
}
