/*
 * Stand-in for the tracking server (the real one can't be had here). It speaks the packet form of
 * core/network/Protocol on 127.0.0.1 and answers from what it reads: a login with a device id gets 1,
 * each position its time and 1, a black box the time of its first position and the number read, a
 * message its time and 1, each photo part its index and 1 and the whole photo (saved as a JPEG) its id
 * and 1, a ping its time. It prints every packet it reads; each line typed on its standard input goes
 * to the connected tracker as a server message.
 *
 * Run: java stubs/TrackerServer.java [port]   (default 20209; photos go to ./tracker-photos)
 */

package stubs;

import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class TrackerServer {

    private final ServerSocket serverSocket;
    private final PrintStream out;
    private final File photoDir;
    private volatile OutputStream client;

    public TrackerServer(int port, PrintStream out, File photoDir) throws IOException {
        this.serverSocket = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        this.out = out;
        this.photoDir = photoDir;
    }

    public static void main(String[] args) throws Exception {
        TrackerServer server = new TrackerServer(args.length > 0 ? Integer.parseInt(args[0]) : 20209, System.out, new File("tracker-photos"));
        server.start();
        System.out.println("listening on 127.0.0.1:" + server.getPort() + "; type a line to send it to the tracker");
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = stdin.readLine()) != null; ) server.sendMessage(line);
        Thread.sleep(Long.MAX_VALUE); // no more input: go on serving
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void start() {
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread session = new Thread(() -> serve(socket), "tracker session");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "tracker server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    /** Sends a server message M with the current time to the connected tracker. */
    public void sendMessage(String text) throws IOException {
        long time = System.currentTimeMillis() / 1000;
        if (client == null) {
            print("no tracker connected");
            return;
        }
        send(client, "#M#" + time + ";" + text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r"));
        print("sent message " + time + ": " + text);
    }

    private void serve(Socket socket) {
        Map<Long, ByteArrayOutputStream> photos = new HashMap<>();
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream os = s.getOutputStream()) {
            client = os;
            print("tracker connected from " + s.getRemoteSocketAddress());
            for (String line; (line = readLine(in)) != null; ) {
                int end = line.indexOf('#', 1);
                if (!line.startsWith("#") || end < 0) {
                    print("unreadable: " + line);
                    continue;
                }
                String body = line.substring(end + 1);
                String[] f = body.split(";", -1);
                switch (line.substring(1, end)) {
                    case "L": {
                        String id = body.contains(";") ? body.substring(0, body.lastIndexOf(';')) : body;
                        print("login: device " + id);
                        send(os, "#AL#" + System.currentTimeMillis() / 1000 + ";" + (id.isEmpty() ? 0 : 1));
                        break;
                    }
                    case "D": {
                        String position = position(body);
                        print("position: " + (position == null ? "unreadable " + body : position));
                        send(os, "#AD#" + number(f[0]) + ";" + (position == null ? 0 : 1));
                        break;
                    }
                    case "B": {
                        String[] parts = body.split("\\|");
                        int count = 0;
                        for (int i = 1; i < parts.length; i++) {
                            String position = position(parts[i]);
                            if (position != null) count++;
                            print("black box position: " + (position == null ? "unreadable " + parts[i] : position));
                        }
                        print("black box " + parts[0] + ": " + count + " positions");
                        send(os, "#AB#" + number(parts[0]) + ";" + count);
                        break;
                    }
                    case "M":
                        print("message " + f[0] + ": " + unescape(body.substring(body.indexOf(';') + 1)));
                        send(os, "#AM#" + number(f[0]) + ";1");
                        break;
                    case "I": {
                        int length = Integer.parseInt(f[0]);
                        int index = Integer.parseInt(f[1]);
                        long last = Long.parseLong(f[2]);
                        long id = Long.parseLong(f[3]);
                        byte[] part = in.readNBytes(length);
                        photos.computeIfAbsent(id, k -> new ByteArrayOutputStream()).write(part);
                        print("photo " + id + " part " + index + " of " + last + ": " + part.length + " bytes");
                        send(os, "#AI#" + id + ";" + index + ";1");
                        if (index == last) {
                            byte[] photo = photos.remove(id).toByteArray();
                            photoDir.mkdirs();
                            File file = new File(photoDir, "photo_" + id + ".jpg");
                            try (FileOutputStream fos = new FileOutputStream(file)) {
                                fos.write(photo);
                            }
                            print("photo " + id + " \"" + unescape(body.split(";", 5)[4]) + "\": " + photo.length + " bytes saved to " + file.getPath());
                            send(os, "#AI#" + id + ";1");
                        }
                        break;
                    }
                    case "P":
                        print("ping " + f[0]);
                        send(os, "#AP#" + number(f[0]));
                        break;
                    case "AM":
                        print("tracker acknowledged message " + f[0] + ": " + (f.length > 1 ? f[1] : ""));
                        break;
                    default:
                        print("unreadable: " + line);
                }
            }
        } catch (IOException | RuntimeException e) {
            print("session error: " + e);
        }
        print("tracker disconnected");
    }

    /** A readable line for the fields "time;lat;lon;speed;course;alt;sos", or null. */
    private static String position(String fields) {
        String[] f = fields.split(";");
        try {
            if (f.length != 7) return null;
            return "time " + Long.parseLong(f[0]) + " lat " + Double.parseDouble(f[1]) + " lon " + Double.parseDouble(f[2])
                    + " speed " + Double.parseDouble(f[3]) + " course " + Double.parseDouble(f[4])
                    + " alt " + Double.parseDouble(f[5]) + ("1".equals(f[6]) ? " SOS" : "");
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static long number(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String unescape(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char n = text.charAt(++i);
                sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Reads bytes up to a line feed, so that raw photo bytes after a header stay in the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static void send(OutputStream os, String packet) throws IOException {
        synchronized (os) {
            os.write((packet + "\r\n").getBytes(StandardCharsets.UTF_8));
            os.flush();
        }
    }

    private void print(String line) {
        synchronized (out) {
            out.println(line);
        }
    }
}
