/*
 * Drives MainActivity as a remote controller would, over a real loopback TCP socket or over
 * Robolectric's shadow Bluetooth socket, and checks both the pad's replies and its on-screen
 * state. Messages are built with the same Packet framing and big-endian ints that the pad reads.
 * Every wait idles the main looper, so the callbacks the connection posts there can run. The
 * activities and sockets a test opens are tracked and torn down afterwards, sockets first.
 */
package com.elsania.visualchart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsania.visualchart.standalone.R;

import lib.visual.chart.ChartConfig;
import lib.visual.chart.CommonUtil;
import lib.visual.chart.Packet;
import lib.visual.chart.connection.WifiConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The test is the phone controller, on a real connection to the pad. */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {

    /**
     * Every activity started here is destroyed in stop(); a test that destroys one itself removes
     * it from this list first.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();
    private final List<Socket> controllers = new ArrayList<>();

    @After
    public void stop() throws IOException {
        for (Socket socket : controllers) {
            socket.close();
        }
        for (ActivityController<MainActivity> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    private MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        return controller.get();
    }

    /**
     * Polls for up to 5 seconds. Each pass idles the main looper first, because Connection posts
     * its listener callbacks there and the pad's reaction to them runs on that thread.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A command with its int arguments, as the pad reads it. */
    private static byte[] data(int command, int... ints) {
        // For example, data(0x02, 7) gives {2, 0, 0, 0, 7}: the command byte, then each int as
        // four big-endian bytes.
        byte[] data = {(byte) command};
        for (int value : ints) {
            data = CommonUtil.concat(data, CommonUtil.intToBytes(value));
        }
        return data;
    }

    private static byte[] packet(int command, int... ints) {
        // Adds the length byte, so packet(0x02, 7) gives {5, 2, 0, 0, 0, 7}.
        return new Packet(data(command, ints)).toBytes();
    }

    private static byte[] config(int pattern, int startRow, int endRow, int distance, int visualType) {
        // Command 0x04 is followed by four ints and then visualType as a single byte, which makes
        // a body of 1 + 16 + 1 = 18 bytes.
        byte[] data = data(0x04, pattern, startRow, endRow, distance);
        return new Packet(CommonUtil.concat(data, new byte[]{(byte) visualType})).toBytes();
    }

    /** The pad's next packet, without its length byte, while the pad's main thread keeps turning. */
    private static byte[] receive(InputStream in) throws Exception {
        // Waiting on available() keeps the main looper turning while the pad prepares its reply; a
        // blocking read here would stall that thread.
        waitFor(() -> {
            try {
                return in.available() > 0;
            } catch (IOException ex) {
                throw new AssertionError(ex);
            }
        });
        // The length byte, read as 0..255, sizes the body that readFully then fills; on a TCP
        // socket, the 5-second timeout bounds this read.
        byte[] data = new byte[in.read()];
        new DataInputStream(in).readFully(data);
        // Idling again lets work the pad posted along with the reply finish before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return data;
    }

    private Socket startOnWifi(MainActivity activity) throws Exception {
        // Mode 0 is Wi-Fi; the click switches to it only when another mode is active.
        if (activity.connectMode != 0) {
            activity.findViewById(R.id.bt_change_connect).performClick();
        }
        // Waits until the address line has been filled in before connecting to the port.
        waitFor(() -> !text(activity, R.id.tv_ip).isEmpty());
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), WifiConnection.PORT);
        // Bounds every later blocking read on this socket to 5 seconds.
        socket.setSoTimeout(5000);
        controllers.add(socket);
        // Returns only once the pad shows its connected status.
        waitFor(() -> text(activity, R.id.tv_connect_status).equals("已连接"));
        return socket;
    }

    private static int pointerTop(MainActivity activity) {
        // Reads the pointer's vertical position from its layout margin, which is set directly and
        // so needs no layout pass.
        return ((RelativeLayout.LayoutParams) activity.pointView.getLayoutParams()).topMargin;
    }

    @Test
    public void wifiModeServesControllersOneAfterAnotherAndIsKept() throws Exception {
        MainActivity activity = start();
        Socket first = startOnWifi(activity);
        // No Wi-Fi network is faked yet, so the address line shows the no-network text even though
        // the server accepts on loopback.
        assertEquals("无网络连接", text(activity, R.id.tv_ip));

        first.close();
        // After the first controller leaves, the same server must accept a second one.
        waitFor(() -> text(activity, R.id.tv_connect_status).equals("已断开"));
        Socket next = startOnWifi(activity);
        // Command 0x05 is answered with 0x02 and row 0.
        next.getOutputStream().write(packet(0x05));
        assertArrayEquals(data(0x02, 0), receive(next.getInputStream()));

        // The first activity is destroyed and dropped from started so that stop() does not destroy
        // it twice. A Wi-Fi network with the loopback address is then faked before the next start.
        started.remove(0).pause().stop().destroy();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        MainActivity again = start();
        // The Wi-Fi mode chosen earlier is still set on the new activity.
        assertEquals(0, again.connectMode);
        startOnWifi(again);
        // With the fake Wi-Fi network, the address line shows the loopback address.
        assertEquals("网络:127.0.0.1", text(again, R.id.tv_ip));
    }

    @Test
    public void bluetoothModeIsEnabledListensAndReadsTheController() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        MainActivity activity = start();
        assertTrue(adapter.isEnabled());

        // the system tells the app that Bluetooth came on
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        waitFor(() -> text(activity, R.id.tv_ip).equals("蓝牙:" + adapter.getName()));
        // The shadow server socket hands back a connected socket as if the given device had
        // connected. Its input feeder is what the pad reads, and its output sink is what the pad
        // writes.
        BluetoothSocket socket = shadowOf((BluetoothServerSocket) activity.connection.server)
                .deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
        waitFor(() -> text(activity, R.id.tv_connect_status).equals("已连接"));

        OutputStream toPad = shadowOf(socket).getInputStreamFeeder();
        toPad.write(packet(0x05));
        toPad.flush();
        assertArrayEquals(data(0x02, 0), receive(shadowOf(socket).getOutputStreamSink()));
    }

    @Test
    public void configRebuildsTheChartAndIsKept() throws Exception {
        MainActivity activity = start();
        Socket socket = startOnWifi(activity);

        // Sends pattern 1, start 2, end 1, distance 1 and visualType 1. The pad replies with 0x02
        // and row 7, ends at row 11, and switches to the short-distance rows and the C optotype.
        socket.getOutputStream().write(config(1, 2, 1, 1, 1));
        assertArrayEquals(data(0x02, 7), receive(socket.getInputStream()));
        assertEquals(7, activity.currentRow);
        assertEquals(11, activity.endRow);
        assertEquals("2.5米", activity.distanceText.getText().toString());
        // ChartRow has no equals, so this holds only when the activity holds the very same row
        // instances that ChartConfig built.
        assertEquals(ChartConfig.shortDistanceRows, activity.rows);
        assertEquals(R.drawable.visual_icon_c, shadowOf(firstIcon(activity).getDrawable()).getCreatedFromResId());

        // The settings must survive into a new activity.
        started.remove(0).pause().stop().destroy();
        MainActivity again = start();
        assertEquals(1, again.pattern);
        assertEquals(1, again.visualType);
        assertEquals("2.5米", again.distanceText.getText().toString());
    }

    @Test
    public void theEyeTestOverTheWireReportsRowsResultAndOtherOptions() throws Exception {
        MainActivity activity = start();
        Socket socket = startOnWifi(activity);
        OutputStream out = socket.getOutputStream();
        InputStream in = socket.getInputStream();

        // Answering the first optotype right moves the test to row 1, which is reported as 0x02
        // with 1.
        out.write(packet(0x00, activity.needTestValues.get(0)));
        assertArrayEquals(data(0x02, 1), receive(in));
        // Value 4 is sent as the answer three times, and each reply reports row 0. The third reply
        // is preceded by the one-byte packet 0x06.
        out.write(packet(0x00, 4));
        assertArrayEquals(data(0x02, 0), receive(in));
        out.write(packet(0x00, 4));
        assertArrayEquals(data(0x02, 0), receive(in));
        out.write(packet(0x00, 4));
        assertArrayEquals(new byte[]{0x06}, receive(in));
        assertArrayEquals(data(0x02, 0), receive(in));
        // A right answer after that brings 0x03 with 0.
        out.write(packet(0x00, activity.needTestValues.get(0)));
        assertArrayEquals(data(0x03, 0), receive(in));
    }

    @Test
    public void singleStepMovesThePointerAndSendsTheRowsDirections() throws Exception {
        MainActivity activity = start();
        Socket socket = startOnWifi(activity);
        OutputStream out = socket.getOutputStream();
        InputStream in = socket.getInputStream();

        // Pattern 2 from start 0 sets row 5. A 0x08 packet follows, carrying the column, 1, and
        // the row's first four directions.
        out.write(config(2, 0, 0, 0, 0));
        assertArrayEquals(data(0x02, 5), receive(in));
        byte[] directions = new byte[4];
        for (int i = 0; i < 4; i++) {
            directions[i] = activity.rowDirections.get(5).get(i).byteValue();
        }
        assertArrayEquals(CommonUtil.concat(new byte[]{0x08, 1}, directions), receive(in));
        // Answer value 2 moves to column 2 and value 6 moves back to column 1; each move resends
        // the 0x08 packet with the same directions.
        out.write(packet(0x00, 2));
        assertArrayEquals(CommonUtil.concat(new byte[]{0x08, 2}, directions), receive(in));
        out.write(packet(0x00, 6));
        assertArrayEquals(CommonUtil.concat(new byte[]{0x08, 1}, directions), receive(in));
        assertEquals(1, activity.currentCol);
    }

    @Test
    public void setRowJumpsAndRestartGoesBackToTheFirstRow() throws Exception {
        MainActivity activity = start();
        Socket socket = startOnWifi(activity);
        int firstRowTop = pointerTop(activity);

        // Command 0x01 with 6 sets the row directly. There is no reply, so the test waits for the
        // pointer to reach that row's offset plus 10.
        socket.getOutputStream().write(packet(0x01, 6));
        waitFor(() -> pointerTop(activity) == activity.rowOffsets.get(6) + 10);
        assertEquals(6, activity.currentRow);
        // Restart puts the pointer back where it stood before the jump.
        socket.getOutputStream().write(packet(0x05));
        assertArrayEquals(data(0x02, 0), receive(socket.getInputStream()));
        assertEquals(firstRowTop, pointerTop(activity));
    }

    /**
     * Landscape, so the first row view holds the optotypes of the current row.
     */
    @Test
    @Config(qualifiers = "land")
    public void padWidthSetsTheOptotypesPixelSize() throws Exception {
        MainActivity activity = start();
        Socket socket = startOnWifi(activity);
        int width = activity.displayMetrics.widthPixels;

        // A pad width of half the screen's pixel width gives a first optotype 145 px wide, and 0
        // afterwards gives 406 px. Only the arrival of each reply is awaited, not its content.
        socket.getOutputStream().write(packet(0x07, width / 2));
        receive(socket.getInputStream());
        assertEquals(145, firstIcon(activity).getLayoutParams().width);
        socket.getOutputStream().write(packet(0x07, 0));
        receive(socket.getInputStream());
        assertEquals(406, firstIcon(activity).getLayoutParams().width);
    }

    private static ImageView firstIcon(MainActivity activity) {
        // Walks from the first row view to its ll_row container, then to the first cell, then to
        // that cell's first child, the optotype image.
        return (ImageView) ((RelativeLayout) ((LinearLayout) activity.rootLayout.getChildAt(0)
                .findViewById(R.id.ll_row)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void packetsAreFramedByTheirLengthAcrossReads() throws Exception {
        MainActivity activity = start();
        Socket socket = startOnWifi(activity);
        OutputStream out = socket.getOutputStream();
        // setRow is {5, 1, 0, 0, 0, 3}, six bytes in all.
        byte[] setRow = packet(0x01, 3);

        // a too short answer is left, a restart in the same write is still read, a split packet is joined
        out.write(CommonUtil.concat(CommonUtil.concat(new byte[]{2, 0x00, 1}, packet(0x05)),
                Arrays.copyOf(setRow, 3)));
        out.flush();
        // {2, 0x00, 1} is a complete two-byte packet whose answer lacks its int, so only the
        // restart gets a reply. The first three bytes of setRow then wait in readFully.
        assertArrayEquals(data(0x02, 0), receive(socket.getInputStream()));
        // The pause lets the first write be read on its own before the rest of setRow arrives.
        Thread.sleep(50);
        out.write(Arrays.copyOfRange(setRow, 3, setRow.length));
        // The joined packet moves the pointer to row 3.
        waitFor(() -> pointerTop(activity) == activity.rowOffsets.get(3) + 10);
    }
}
