/*
 * Gathers local network facts for reports (first IPv4 address, carrier name and MCC+MNC, Wi-Fi
 * SSID and BSSID, connection type, and the Wi-Fi gateway's MAC from the kernel ARP table) through
 * one shared instance. Every lookup that needs a system service goes through context(), so
 * telephony, Wi-Fi and network-type results fall back to "" whenever no activity is registered.
 * Failures are logged through Log.o().out1 or caught, and the methods fall back to "" instead of
 * passing exceptions to callers.
 */
package com.miraro.chatbot.utils;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.miraro.chatbot.view.ChatServiceActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 本机网络信息（网速探测上报用）；Context 取自 ChatServiceActivity.getActivity()，没有时各项为 ""
 */
public class DeviceLocalInfoService {

	/**
	 * Created when the class loads, so getInstance needs no locking or null check.
	 */
	private static final DeviceLocalInfoService instance = new DeviceLocalInfoService();

	private DeviceLocalInfoService() {
	}

	public static DeviceLocalInfoService getInstance() {
		return instance;
	}

	private Context context() {
		Activity activity = ChatServiceActivity.getActivity();
		// Uses the application context of the registered activity; callers treat a null result as
		// "no data".
		return activity == null ? null : activity.getApplicationContext();
	}

	/**
	 * 本机第一个非回环 IPv4 地址
	 */
	public String getIP() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Interfaces are taken in the order NetworkInterface reports them, so with Wi-Fi
				// and mobile both up the first interface listed decides the address.
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			Log.o().out1("getIP failed: " + e);
		}
		return "";
	}

	/**
	 * 出口地址；不访问外部服务，所以是本机地址
	 */
	public String getNetIp() {
		return getIP();
	}

	public String getCarrier() {
		TelephonyManager tm = telephony();
		return tm == null ? "" : tm.getNetworkOperatorName();
	}

	/**
	 * MCC+MNC
	 */
	public String getCarrierCode() {
		TelephonyManager tm = telephony();
		return tm == null ? "" : tm.getNetworkOperator();
	}

	/**
	 * 当前 wifi 名称（SSID）
	 */
	public String getWifi() {
		WifiInfo info = wifiInfo();
		String ssid = info == null ? null : info.getSSID();
		// Android reports SSIDs wrapped in double quotes, so "\"HomeNet\"" becomes "HomeNet";
		// every quote is removed, including any inside the name.
		return ssid == null ? "" : ssid.replace("\"", "");
	}

	/**
	 * 当前 wifi 接入点的 BSSID
	 */
	public String getWifiCode() {
		WifiInfo info = wifiInfo();
		String bssid = info == null ? null : info.getBSSID();
		return bssid == null ? "" : bssid;
	}

	public String getNetworkType() {
		Context context = context();
		try {
			// DeviceUtils.getNetworkType throws SecurityException without the network-state
			// permission; catching it here turns that into "".
			return context == null ? "" : DeviceUtils.getNetworkType(context);
		} catch (SecurityException e) {
			return "";
		}
	}

	/**
	 * wifi 网关的 MAC（查 ARP 表；不可读时为 ""）
	 */
	@SuppressWarnings("deprecation")
	public String getWifiGatewayMac() {
		try {
			WifiManager wm = wifiManager();
			// A null DhcpInfo throws here and ends in the catch below; 0 means no gateway is
			// known, for example when Wi-Fi is not connected.
			int gateway = wm == null ? 0 : wm.getDhcpInfo().gateway;
			if (gateway == 0) {
				return "";
			}
			String ip = (gateway & 0xff) + "." + (gateway >> 8 & 0xff) + "." + (gateway >> 16 & 0xff) + "." + (gateway >> 24 & 0xff);
			BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Rows of /proc/net/arp are IP address, HW type, flags, HW address, mask and
					// device, so cols[3] is the MAC; the header row never matches a dotted
					// address.
					String[] cols = line.trim().split("\\s+");
					if (cols.length > 3 && cols[0].equals(ip)) {
						return cols[3];
					}
				}
			} finally {
				// Runs on both the early return of a match and the end of the file.
				reader.close();
			}
		} catch (Exception e) {
			Log.o().out1("getWifiGatewayMac failed: " + e);
		}
		return "";
	}

	private TelephonyManager telephony() {
		Context context = context();
		return context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private WifiManager wifiManager() {
		Context context = context();
		return context == null ? null : (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	@SuppressWarnings("deprecation")
	private WifiInfo wifiInfo() {
		// Any exception from the Wi-Fi service is logged and treated as "no connection info", so
		// getWifi and getWifiCode return "".
		try {
			WifiManager wm = wifiManager();
			return wm == null ? null : wm.getConnectionInfo();
		} catch (Exception e) {
			Log.o().out1("wifiInfo failed: " + e);
			return null;
		}
	}
}
