package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

/**
 * Static helpers for byte and hex conversion, station downloads, the local caches and the local
 * network state.
 */
public class ScreenUtils {

    public static int toUnsignedInt(byte b) {
        // For example, (byte) 0xF0 gives 240, not -16.
        return b & 0xff;
    }

    /**
     * Lower-case hex without separators; a 4-byte uid gives the loco key, e.g. "00004006".
     */
    public static String bytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The mask turns -1 into "ff" rather than a sign-extended value.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Hex text to bytes; an odd length is read with a leading 0, so "4006" and "406" give two bytes.
     */
    public static byte[] hexToBytes(String hex) {
        // A character that isn't hex makes parseInt throw NumberFormatException.
        if (hex.length() % 2 != 0) hex = "0" + hex;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // For example, "0406" gives {0x04, 0x06}.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Big-endian value of all bytes. */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        // Only the last four bytes count; earlier ones are shifted out. {0x00, 0x00, 0x40, 0x06}
        // gives 16390.
        for (byte b : bytes) value = (value << 8) | (b & 0xff);
        return value;
    }

    /** Big-endian value of all bytes. */
    public static long bytesToLong(byte[] bytes) {
        long value = 0;
        // Only the last eight bytes count.
        for (byte b : bytes) value = (value << 8) | (b & 0xff);
        return value;
    }

    /** The four bytes of value, big-endian. */
    public static byte[] parseBytes(int value) {
        // For example, 16390 gives {0x00, 0x00, 0x40, 0x06}.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * The text of an asset, read as ISO-8859-1 like the station's files; null if it cannot be read.
     */
    public static String readAsset(Context context, String name) {
        try {
            return readText(context.getAssets().open(name));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The text at url, read as ISO-8859-1; null on any failure.
     */
    public static String downloadText(String url) {
        try {
            return readText(open(url).getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Like downloadText, but "" on failure. */
    public static String fetchUrl(String url) {
        String text = downloadText(url);
        // Callers can't tell a failure from an empty text.
        return text == null ? "" : text;
    }

    /** The picture at url; null on any failure. */
    public static Bitmap downloadBitmap(String url) {
        try {
            InputStream in = open(url).getInputStream();
            // decodeStream returns null for data that isn't a picture, so such a response also
            // gives null.
            Bitmap b = BitmapFactory.decodeStream(in);
            in.close();
            return b;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Deletes every downloaded file: the app's files (config files, pictures, pages) and cache. */
    public static void clearCache(Context context) {
        deleteContents(context.getFilesDir());
        deleteContents(context.getCacheDir());
    }

    public static boolean databaseExists(Context context, String name) {
        return context.getDatabasePath(name).exists();
    }

    /**
     * Drops the cached loco and function pictures (their folders stay), so they are fetched again
     * from the station; the following sync fetches the config files again.
     */
    public static void reloadCs2Data(Context context) {
        // The folders themselves stay.
        deleteContents(new File(context.getFilesDir(), "icons"));
        deleteContents(new File(context.getFilesDir(), "fcticons"));
    }

    /** The wifi address as text, e.g. "192.168.1.20"; "" if there is none. */
    public static String getLocalIp(Context context) {
        try {
            return getLocalInetAddress(context).getHostAddress();
        } catch (IOException e) {
            return "";
        }
    }

    public static InetAddress getLocalInetAddress(Context context) throws IOException {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The address is read low byte first: 0x1401A8C0 gives 192.168.1.20.
        int ip = wm.getConnectionInfo().getIpAddress();
        // The address comes low byte first.
        return InetAddress.getByAddress(new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // getNetworkInfo returns null on a device without wifi.
        return info != null && info.isConnected();
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Connect waits 5 s and read waits 10 s. A timeout throws SocketTimeoutException, an
        // IOException, so callers return null.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        return conn;
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        in.close();
        // ISO-8859-1 maps each byte to one char, so no byte is lost or rejected.
        return out.toString("ISO-8859-1");
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null when dir doesn't exist or isn't a folder.
        if (files == null) return;
        for (File f : files) {
            // The contents go first because a non-empty folder can't be deleted. A failed delete
            // is ignored.
            if (f.isDirectory()) deleteContents(f);
            f.delete();
        }
    }
}
