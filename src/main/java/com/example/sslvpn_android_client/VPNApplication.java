/*
 * Sets up log and crash file locations when the process starts. The base directory is the SD card
 * path, or "." when no card is available, followed by DPConnect. Under it, log/sslvpn.log is
 * handed to LogTool and crash/crash.log to CrashHandler. The three buffers are filled in onCreate
 * and read through their getters. MultiDex is installed in attachBaseContext, before onCreate
 * runs.
 */
package com.example.sslvpn_android_client;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.example.sslvpn_android_sdk.LogTool;

import java.io.File;

import net.callatec.sslvpn.Utils.CrashHandler;
import net.callatec.sslvpn.util.FileUtil;

public class VPNApplication extends Application {

    private StringBuffer appLogFileDir = new StringBuffer();
	private StringBuffer appLogFilePath = new StringBuffer();
	private StringBuffer appCrashLogPath = new StringBuffer();
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(base);
    }

	public void onCreate() {
		super.onCreate();

		if (FileUtil.isSDCardAvailable()) {
			appLogFileDir.append(FileUtil.getSDCardPath());
		} else {
			appLogFileDir.append(".");
		}
		appLogFileDir.append(File.separator).append("DPConnect").append(File.separator);
		// If the SD path were /sdcard, this directory would be /sdcard/DPConnect/log/.
		appLogFilePath.append(appLogFileDir.toString()).append("log").append(File.separator);
		FileUtil.createDir(appLogFilePath.toString());
		LogTool.setLogFilePath(appLogFilePath.toString(),"sslvpn.log");
		// LogTool receives the directory and file name separately, and only then is the buffer
		// extended to the full file path for its getter.
		appLogFilePath.append("sslvpn.log");

		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		appCrashLogPath.append(appLogFileDir.toString()).append("crash").append(File.separator);
		FileUtil.createDir(appCrashLogPath.toString());
		crashHandler.setCrashFilePath(appCrashLogPath.toString(),"crash.log");
		appCrashLogPath.append("crash.log");
	}

	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * Each getter returns the live buffer, so appending to it changes the stored path.
	 */
	public StringBuffer getAppLogFileDir() {
		return appLogFileDir;
	}

	public StringBuffer getAppLogFilePath() {
		return appLogFilePath;
	}

	public StringBuffer getAppCrashLogPath() {
		return appCrashLogPath;
	}
}
