package ru.rallerel.gelios.tracker.core.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * TCP client of the tracking server. connect() opens the socket on its own thread and reports to
 * the listener from there: onConnected, each line read, then onDisconnected at the end of the stream
 * or after close(), or onError on a failure.
 */
public class Connection {

    public interface OnStreamListener {
        void onConnected();

        void onDisconnected();

        void onError(Throwable throwable);

        void onReadMessage(String message);
    }

    private static final int CONNECT_TIMEOUT = 15_000; //ms.

    private final String host;
    private final int port;
    private final OnStreamListener listener;
    private volatile Socket socket;
    private volatile boolean closed;

    public Connection(String host, int port, OnStreamListener listener) {
        this.host = host;
        this.port = port;
        this.listener = listener;
    }

    public void connect() {
        closed = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket s = new Socket();
                try {
                    socket = s;
                    s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
                    if (closed) {
                        close(s);
                        return;
                    }
                    listener.onConnected();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        listener.onReadMessage(line);
                    }
                    close(s);
                    listener.onDisconnected();
                } catch (Exception e) {
                    boolean wasOpen = s.isConnected();
                    close(s);
                    if (closed && wasOpen) listener.onDisconnected();
                    else listener.onError(e);
                }
            }
        }, "connection " + host + ":" + port).start();
    }

    public boolean isConnected() {
        Socket s = socket;
        return !closed && s != null && s.isConnected() && !s.isClosed();
    }

    public void write(String packet) {
        writeStringAndBytes(packet, new byte[0]);
    }

    /**
     * Writes the packet and the bytes after it as one piece, so writers on other threads can't come
     * between them. A failed write closes the socket, which ends the session.
     */
    public void writeStringAndBytes(String packet, byte[] bytes) {
        Socket s = socket;
        if (s == null) return;
        try {
            synchronized (this) {
                OutputStream out = s.getOutputStream();
                out.write(packet.getBytes(StandardCharsets.UTF_8));
                out.write(bytes);
                out.flush();
            }
        } catch (IOException e) {
            close(s);
        }
    }

    public void close() {
        closed = true;
        Socket s = socket;
        if (s != null) close(s);
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
