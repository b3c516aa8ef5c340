/*
 * Static helpers that turn Android system data into short report strings: battery level and
 * charging state from a battery broadcast intent, and the active connection's kind from
 * ConnectivityManager. They keep no state; the battery methods fall back to "" or "Unknown", and
 * the network method to "NONE" or the platform's own type or subtype name.
 */
package com.miraro.chatbot.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

/**
 * 设备信息（电量、充电状态、网络类型）
 */
public class DeviceUtils {

	/**
	 * @param batteryIntent ACTION_BATTERY_CHANGED 粘性广播，可为 null
	 * @return 如 "85%"，未知时 ""
	 */
	public static String getBatteryLevel(Intent batteryIntent) {
		if (batteryIntent == null) {
			return "";
		}
		// -1 marks a missing extra so it is rejected below instead of producing a negative
		// percentage.
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		if (level < 0 || scale <= 0) {
			return "";
		}
		// Integer division truncates: level 57 on scale 60 gives 5700/60 = 95, so "95%"; level 1
		// on scale 3 gives "33%".
		return (level * 100 / scale) + "%";
	}

	public static String getBatteryStatus(Intent batteryIntent) {
		if (batteryIntent == null) {
			return "";
		}
		// A missing status (-1) and any status not listed, such as BATTERY_STATUS_UNKNOWN, fall to
		// "Unknown".
		switch (batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
			case BatteryManager.BATTERY_STATUS_CHARGING:
				return "Charging";
			case BatteryManager.BATTERY_STATUS_DISCHARGING:
				return "Discharging";
			case BatteryManager.BATTERY_STATUS_FULL:
				return "Full";
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				return "Not charging";
			default:
				return "Unknown";
		}
	}

	/**
	 * "WIFI"、"2G"、"3G"、"4G"、"5G"、其他类型名，无网络时 "NONE"；
	 * 没有 ACCESS_NETWORK_STATE 权限时抛 SecurityException
	 */
	@SuppressWarnings("deprecation")
	public static String getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A network that exists but is still connecting is reported as "NONE", the same as no
		// network.
		if (info == null || !info.isConnected()) {
			return "NONE";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "WIFI";
		}
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			// Types other than Wi-Fi and mobile, such as Ethernet, return the platform's type name
			// unchanged.
			return info.getTypeName();
		}
		// Mobile subtypes are grouped by generation; IWLAN (calls over Wi-Fi) is counted with LTE
		// as "4G".
		switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_GSM:
				return "2G";
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
				return "3G";
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_IWLAN:
				return "4G";
			case TelephonyManager.NETWORK_TYPE_NR:
				return "5G";
			default:
				// Subtypes not listed, including NETWORK_TYPE_UNKNOWN, return NetworkInfo's own
				// subtype name.
				return info.getSubtypeName();
		}
	}
}
