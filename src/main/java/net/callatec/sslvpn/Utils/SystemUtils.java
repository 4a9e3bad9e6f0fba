/*
 * Detects whether the device sets the KEY_EMUI_VERSION_CODE system property, reads its value, and
 * opens system settings screens by explicit package and class name. The property is read by
 * reflection on the hidden android.os.SystemProperties.get method. getOSType picks EMUI or OTHER,
 * getOsVersion reads the version string only for EMUI, and getHuaweiEmuiVersion turns that string
 * into a major number. The string constants are package and activity names to pass to the two
 * launch methods.
 */
package net.callatec.sslvpn.Utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class SystemUtils {
	public static final String KEY_APPLICATION_DETAILS_SETTINGS = "com.android.settings.applications.InstalledAppDetails";
	public static final String KEY_SETTINGS = "com.android.settings";
	public static final String KEY_HUAWEI_SYSTEMMANAGER = "com.huawei.systemmanager";
	public static final String KEY_PROTECT_CODE = "com.huawei.systemmanager.optimize.process.ProtectActivity";
	public static final String KEY_STARTUP_APP_CONTROL_CODE_8 = "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity";
	public static final String KEY_STARTUP_APP_CONTROL_CODE_9 = "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity";
	private static final String KEY_EMUI_VERSION_CODE = "ro.build.version.emui";
	public static final int EMUI = 0;
	public static final int OTHER = 1;
	
	public static int getOSType() {

		return isHuawei() ? EMUI : OTHER;
	}

	private static boolean isHuawei() {
		try {

			Class<?> cls = Class.forName("android.os.SystemProperties");
			// An empty property value means OTHER; any reflection failure is printed and also
			// gives false.
			return !cls.getDeclaredMethod("get", String.class).invoke(cls, KEY_EMUI_VERSION_CODE).equals("");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static String getOsVersion(int osType) {
		try {
			// Any osType other than EMUI, or a reflection failure, returns null.
			if (osType == EMUI) {
				Class<?> cls = Class.forName("android.os.SystemProperties");
				return (String) cls.getDeclaredMethod("get", String.class).invoke(cls, KEY_EMUI_VERSION_CODE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads digits up to the first dot, skipping other characters: "EmotionUI_8.0.0" gives 8, and
	 * an empty string gives 0.
	 */
	public static int getHuaweiEmuiVersion(String str) {
		int result = 0;
		for (int i = 0; i < str.length(); i++) {
			char temp = str.charAt(i);
			if (temp == '.') {
				break;
			}
			if (temp < '0' || temp > '9') {
				continue;
			}
			result *= 10;
			result += temp - 48;
		}
		return result;
	}

	/**
	 * Errors such as a missing activity are caught and printed, so the call fails silently.
	 */
	public static void goSystemSetting(Context context, String packgeName, String className) {
		try {
			Intent intent = new Intent();
			// FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setComponent(new ComponentName(packgeName, className));
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Unlike goSystemSetting, nothing is caught here, so a missing activity throws to the caller.
	 */
	public static void goAppDetailsSetting(Context context, String packgeName, String className, String appId) {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setComponent(new ComponentName(packgeName, className));
		// The package: URI names the app whose details the screen shows.
		intent.setData(Uri.parse("package:" + appId));
		context.startActivity(intent);
	}
}
