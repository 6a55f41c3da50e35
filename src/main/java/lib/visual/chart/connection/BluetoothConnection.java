/*
 * Connection that listens for RFCOMM clients on the default Bluetooth adapter, under the serial
 * port service UUID with the service name VisualChart.
 */
package lib.visual.chart.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;

/**
 * 蓝牙: 在串口服务的 UUID 上监听 RFCOMM
 */
public class BluetoothConnection extends Connection {

    public static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @Override
    protected Closeable listen() throws IOException {
        return BluetoothAdapter.getDefaultAdapter()
                .listenUsingRfcommWithServiceRecord("VisualChart", SERIAL_PORT_UUID);
    }

    @Override
    protected Client accept(Closeable server) throws IOException {
        // Blocks until a device connects. When Connection.close closes the server socket, this
        // throws IOException, which ends the serve loop.
        BluetoothSocket socket = ((BluetoothServerSocket) server).accept();
        return new Client(socket, socket.getInputStream(), socket.getOutputStream());
    }
}
