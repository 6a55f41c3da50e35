/*
 * Runs a single-client server on its own thread. It listens once, then accepts, reads and closes
 * clients one after another until it is closed. Incoming packets go to the SocketReadListener on
 * that server thread, while state changes are posted to the main looper for the
 * ConnectionListener. Outgoing packets are queued on one writer thread and go to whichever client
 * is current, so client is the state the threads share. Once closed, the object cannot be started
 * again, because closed is never reset.
 */
package lib.visual.chart.connection;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.visual.chart.Packet;

/**
 * 平板上的服务端, 一次接受一个手机端. 子类打开监听的 socket 并等待手机端连上;
 * 这里读手机端的消息, 写发给它的消息, 并通知监听者. 两个方向的格式相同: 一个字节的长度, 再跟那么多字节
 */
public abstract class Connection {

    private static final String TAG = Connection.class.getSimpleName();

    /** 连上的手机端 */
    protected static final class Client {
        final Closeable socket;
        final InputStream input;
        final OutputStream output;

        protected Client(Closeable socket, InputStream input, OutputStream output) {
            this.socket = socket;
            this.input = input;
            this.output = output;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** UI 线程不能做网络读写, 发送都在这个线程 */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    /** 监听的 socket */
    public volatile Closeable server;
    /**
     * Set by the server thread while a client is attached and read by the writer thread; null
     * means sends are dropped.
     */
    private volatile Client client;
    private volatile boolean closed;
    private Thread serverThread;

    protected abstract Closeable listen() throws IOException;

    /** 等待下一个手机端 */
    protected abstract Client accept(Closeable server) throws IOException;

    /**
     * Ignored after close, or while a server thread is still alive, so repeated calls never start
     * a second listening loop.
     */
    public synchronized void connect(SocketReadListener reader, ConnectionListener listener) {
        if (closed || (serverThread != null && serverThread.isAlive())) {
            return;
        }
        serverThread = new Thread(() -> serve(reader, listener), getClass().getSimpleName());
        serverThread.start();
    }

    private void serve(SocketReadListener reader, ConnectionListener listener) {
        try {
            server = listen();
            mainHandler.post(listener::onServerListening);
            // Clients are served strictly one at a time: the next accept starts only after the
            // previous client's stream has ended.
            while (!closed) {
                client = accept(server);
                mainHandler.post(listener::onConnected);
                readPackets(client.input, reader);
                closeQuietly(client.socket);
                client = null;
                if (!closed) {
                    // onDisconnected is skipped when the loop ends because of close.
                    // reader.onClose is called either way, and it runs on this thread, not the
                    // main one.
                    mainHandler.post(listener::onDisconnected);
                }
                reader.onClose();
            }
        } catch (IOException ex) {
            Log.w(TAG, "server stopped: " + ex.getMessage());
        } finally {
            closeQuietly(server);
        }
    }

    private void readPackets(InputStream input, SocketReadListener reader) {
        DataInputStream in = new DataInputStream(input);
        try {
            int length;
            // read() returns the length byte as 0..255, or -1 at end of stream. For example, bytes
            // 1, 5 deliver the packet {5}, and a zero length delivers an empty array. readFully
            // waits across several reads for the rest of a split packet; if the stream ends first,
            // it throws EOFException and reading stops.
            while ((length = in.read()) != -1) {
                byte[] packet = new byte[length];
                in.readFully(packet);
                reader.onRead(packet);
            }
        } catch (IOException ex) {
            Log.i(TAG, "controller stream ended: " + ex.getMessage());
        }
    }

    /** 没有手机端连着时丢弃 */
    public void send(Packet packet) {
        if (closed) {
            return;
        }
        // Sends keep their order because a single thread runs them all. The client is read when
        // the task runs, not when it is queued.
        writer.execute(() -> {
            Client current = client;
            if (current == null) {
                return;
            }
            try {
                current.output.write(packet.toBytes());
                current.output.flush();
            } catch (IOException ex) {
                Log.w(TAG, "send failed: " + ex.getMessage());
            }
        });
    }

    public synchronized void close() {
        // closed is set first so that the serve loop, woken by the socket closes below, stops
        // instead of accepting another client.
        closed = true;
        writer.shutdown();
        Client current = client;
        if (current != null) {
            closeQuietly(current.socket);
        }
        closeQuietly(server);
        if (serverThread != null) {
            serverThread.interrupt();
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ex) {
            Log.w(TAG, "close failed: " + ex.getMessage());
        }
    }
}
