/*
 * Static helpers for display size, window brightness, the app version and Wi-Fi state. They also
 * handle the byte encoding of controller messages, in which each int travels as four big-endian
 * bytes after a one-byte command.
 */
package lib.visual.chart;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class CommonUtil {

    private CommonUtil() {
    }

    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics reports the full display size, including the areas the system bars cover.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    public static int dpToPx(Context context, int dp) {
        // For example, 10 dp at density 2.0 becomes 20 px after rounding.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * @param value 0..255
     */
    public static void setBrightness(Activity activity, int value) {
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        // Maps 0..255 onto 0..1: 51 gives 0.2 and 255 gives 1.0.
        attrs.screenBrightness = value / 255f;
        activity.getWindow().setAttributes(attrs);
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // Returns an empty string when the package lookup fails, so callers never get null
            // from this path.
            return "";
        }
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Returns false when there is no active network, when it is not connected, or when it is
        // not Wi-Fi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static int readCommandType(byte command) {
        // The mask reads the byte as unsigned, so (byte) 0x85 gives 133 rather than -123.
        return command & 0xFF;
    }

    /** 4 字节, 高位在前 */
    public static int bytesToInt(byte[] bytes) {
        // Reads only the first four bytes, so {0,0,0,7} gives 7; an array shorter than four bytes
        // throws BufferUnderflowException.
        return ByteBuffer.wrap(bytes).getInt();
    }

    public static byte[] intToBytes(int value) {
        // Inverse of bytesToInt: 7 becomes {0,0,0,7}.
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static byte[] concat(byte[] first, byte[] second) {
        // copyOf pads the new tail with zeros, which the arraycopy then overwrites with the bytes
        // of second.
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Negative bytes print as their unsigned value, so (byte) -1 prints as "FF". The
            // trailing space is trimmed, so {0x08, 0x01} becomes "08 01".
            hex.append(String.format("%02X ", b));
        }
        return hex.toString().trim();
    }
}
