/*
 * Connection that accepts TCP clients on PORT on every local address, one at a time.
 */
package lib.visual.chart.connection;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * WIFI: 在所有网卡的固定 TCP 端口上监听
 */
public class WifiConnection extends Connection {

    public static final int PORT = 8899;

    @Override
    protected Closeable listen() throws IOException {
        ServerSocket server = new ServerSocket();
        // Address reuse must be set before bind to take effect; it lets the port be bound again
        // while an earlier socket on it is still closing.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(PORT));
        return server;
    }

    @Override
    protected Client accept(Closeable server) throws IOException {
        Socket socket = ((ServerSocket) server).accept();
        return new Client(socket, socket.getInputStream(), socket.getOutputStream());
    }
}
