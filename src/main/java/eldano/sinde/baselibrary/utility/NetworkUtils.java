package eldano.sinde.baselibrary.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * The phone's network state and the Wi-Fi it is joined to.
 */
public class NetworkUtils {

    /**
     * "Wi-Fi", "Mobile", or "None" when no network is connected.
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return "None";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "Wi-Fi" : "Mobile";
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        return "Wi-Fi".equals(getNetworkType(context));
    }

    /**
     * The SSID of the joined Wi-Fi without its quotes; "<unknown ssid>" when it cannot be read.
     */
    public static String getSsid(Context context) {
        String ssid = wifiInfo(context).getSSID();
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * The MAC of the joined access point, or null when not joined.
     */
    public static String getBssid(Context context) {
        return wifiInfo(context).getBSSID();
    }

    /**
     * The MAC of the gateway from the ARP table, else the access point's (getBssid).
     */
    public static String getRouterMac(Context context) {
        int gateway = wifiManager(context).getDhcpInfo().gateway;
        String ip = (gateway & 0xFF) + "." + ((gateway >> 8) & 0xFF) + "." + ((gateway >> 16) & 0xFF) + "." + ((gateway >> 24) & 0xFF);
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] columns = line.trim().split("\\s+");
                if (gateway != 0 && columns.length > 3 && columns[0].equals(ip) && !"00:00:00:00:00:00".equals(columns[3])) {
                    return columns[3];
                }
            }
        } catch (IOException e) {
            LogUtil.debug(NetworkUtils.class, "arp table unreadable: " + e.getMessage());
        }
        return getBssid(context);
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    private static WifiManager wifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private static WifiInfo wifiInfo(Context context) {
        return wifiManager(context).getConnectionInfo();
    }
}
