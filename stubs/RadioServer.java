/*
 * Stand-in radio server (SHOUTcast v1 style) for manual tries of the app's "stream" item; it
 * stands for a real internet radio station, which is not part of this project.
 * Run: java stubs/RadioServer.java 8000
 *   /          an endless placeholder tone (WAV, 8 kHz 16-bit mono), counted as a listener
 *   /file.wav  a short placeholder WAV file
 *   /7.html    the v1 status page, from the server's own listener counts:
 *              currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class RadioServer {
    static final int RATE = 8000;
    static final int BITRATE_KBPS = RATE * 16 / 1000;
    static final int MAX_LISTENERS = 32;
    static final String SONG_TITLE = "Placeholder tone, 440 Hz";

    /** Open streams per client address. */
    static final Map<String, Integer> listeners = new ConcurrentHashMap<>();
    static int current, peak;

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", RadioServer::handle);
        server.start();
        System.out.println("Stand-in radio on http://127.0.0.1:" + args[0] + "/");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                String body;
                synchronized (RadioServer.class) {
                    // The stream status is always 1 here, while a SHOUTcast v1 server reports 0 on
                    // its status page when no source is connected.
                    body = current + ",1," + peak + "," + MAX_LISTENERS + "," + listeners.size() + ","
                            + BITRATE_KBPS + "," + SONG_TITLE;
                }
                send(exchange, "text/html", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/file.wav")) {
                byte[] pcm = tone(660, 3);
                send(exchange, "audio/wav", wav(pcm.length, pcm));
            } else if (path.equals("/")) {
                stream(exchange);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    static void send(HttpExchange exchange, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, data.length);
        exchange.getResponseBody().write(data);
    }

    /** Sends one second of tone per second until the client goes away, counting it meanwhile. */
    static void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (RadioServer.class) {
            listeners.merge(address, 1, Integer::sum);
            peak = Math.max(peak, ++current);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", "Stand-in radio");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wav(Integer.MAX_VALUE - 36, new byte[0]));
            byte[] second = tone(440, 1);
            while (true) {
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            synchronized (RadioServer.class) {
                listeners.computeIfPresent(address, (k, n) -> n > 1 ? n - 1 : null);
                current--;
            }
        }
    }

    /** 16-bit mono PCM of a sine tone: the first half of each second sounds, the rest is quiet. */
    static byte[] tone(int hertz, int seconds) {
        ByteBuffer pcm = ByteBuffer.allocate(RATE * seconds * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < RATE * seconds; i++) {
            boolean on = i % RATE < RATE / 2;
            pcm.putShort((short) (on ? 8000 * Math.sin(2 * Math.PI * hertz * i / RATE) : 0));
        }
        return pcm.array();
    }

    /** A WAV header announcing dataLength bytes of 8 kHz 16-bit mono PCM, followed by pcm. */
    static byte[] wav(int dataLength, byte[] pcm) {
        ByteBuffer h = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength);
        h.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
        h.putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
        h.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength).put(pcm);
        return h.array();
    }
}
