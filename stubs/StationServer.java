/*
 * Stand-in for the station's server, which these machines can't reach. On 127.0.0.1 at the port
 * that res/values/settings.xml names, it serves the station list and the news feeds (files under
 * stubs/www) and each station's endless MP3 stream, with ICY now-playing titles when asked for.
 * Header names are lower case, as the app and ExoPlayer look them up.
 * Start it from the project's root: java stubs/StationServer.java
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class StationServer {

    public static final int PORT = 18090;
    private static final Path WWW = Paths.get("stubs", "www").toAbsolutePath();
    /** What each station plays, by the path of its stream. */
    private static final Map<String, String> PLAYS = Map.of(
            "/stream/1", "Fryderyk Chopin - Nokturn Es-dur op. 9 nr 2",
            "/stream/2", "Czeslaw Niemen - Dziwny jest ten swiat");
    private static final int META_INT = 16000;
    /** Frames sent at once when a listener connects (about 3 s), as radio servers do. */
    private static final int BURST_FRAMES = 120;

    private static ServerSocket server;
    private static Thread acceptor;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("StationServer on http://127.0.0.1:" + PORT + "/");
        Thread.currentThread().join();
    }

    /**
     * Starts listening unless this or another process already does.
     */
    public static synchronized void start() throws IOException {
        if (server != null && !server.isClosed()) {
            return;
        }
        try {
            server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        } catch (BindException e) {
            return;
        }
        final ServerSocket listening = server;
        acceptor = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket socket = listening.accept();
                    // The JDK closes a socket blocked in accept() only once accept() returns.
                    if (listening.isClosed()) {
                        socket.close();
                        break;
                    }
                    Thread connection = new Thread(() -> serve(socket));
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Stops listening, so that the app sees the server unreachable.
     */
    public static synchronized void stop() throws IOException, InterruptedException {
        if (server != null) {
            server.close();
            acceptor.join();
        }
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            boolean icy = false;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                icy |= line.replace(" ", "").equalsIgnoreCase("icy-metadata:1");
            }
            String path = requestLine == null ? "/" : requestLine.split(" ")[1];
            OutputStream out = s.getOutputStream();
            Path file = WWW.resolve(path.substring(1)).normalize();
            if (PLAYS.containsKey(path)) {
                stream(out, PLAYS.get(path), icy);
            } else if (file.startsWith(WWW) && Files.isRegularFile(file)) {
                send(out, "200 OK", contentType(file.toString()), Files.readAllBytes(file));
            } else {
                send(out, "404 Not Found", "text/plain; charset=utf-8", "Nie ma takiej strony".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) {
            return "application/json; charset=utf-8";
        }
        return name.endsWith(".png") ? "image/png" : "application/rss+xml; charset=utf-8";
    }

    private static void send(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\ncontent-type: " + type + "\r\ncontent-length: " + body.length
                + "\r\nconnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /**
     * MPEG-1 Layer III frames of 417 bytes (128 kbps, 44.1 kHz, silent), about 38 a second, with
     * a StreamTitle block after every META_INT bytes of audio when the listener asked for ICY.
     */
    private static void stream(OutputStream out, String title, boolean icy) throws IOException, InterruptedException {
        out.write(("HTTP/1.0 200 OK\r\ncontent-type: audio/mpeg\r\n" + (icy ? "icy-metaint: " + META_INT + "\r\n" : "")
                + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x64;
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        byte[] meta = new byte[1 + (text.length + 15) / 16 * 16];
        meta[0] = (byte) ((text.length + 15) / 16);
        System.arraycopy(text, 0, meta, 1, text.length);

        int audioSinceMeta = 0;
        for (int frames = 1; ; frames++) {
            for (int offset = 0; offset < frame.length; ) {
                int n = Math.min(frame.length - offset, META_INT - audioSinceMeta);
                out.write(frame, offset, n);
                offset += n;
                audioSinceMeta += n;
                if (audioSinceMeta == META_INT) {
                    if (icy) {
                        out.write(meta);
                    }
                    audioSinceMeta = 0;
                }
            }
            out.flush();
            if (frames > BURST_FRAMES) {
                Thread.sleep(26);
            }
        }
    }
}
