/*
 * Holds one update record: version name and numeric code, download URL, English and Chinese
 * descriptions, and a nested WebMain with host and URL. Each field is set and read through plain
 * accessors. The exception is the String version setter, which parses the text and keeps the
 * previous code if parsing fails.
 */
package com.example.sslvpn_android_client;

import android.util.Log;

import com.example.sslvpn_android_sdk.LogTool;

public class Update {
	private static final String TAG = "Update";

	private String VersionName = "";
	private int VersionCode = 0;
	private String URL = "";
	private String Describe = "";
	/**
	 * Unlike the other strings, this one starts null rather than empty, and toString does not
	 * include it.
	 */
	private String Describe_zh;
	private WebMain webMain = new WebMain();
	
	public String getVersionName() {
		return VersionName;
	}
	public void setVersionName(String versionName) {
		this.VersionName = versionName;
	}
	public int getVersionCode() {
		return VersionCode;
	}
	public void setVersionCode(String versionCode) {
					// On bad input such as "12a", VersionCode keeps its previous value (0 for a
					// new object) and only a log line is written.
					try {
						VersionCode = Integer.parseInt(versionCode);
					} catch (NumberFormatException e) {
						LogTool.Log(Log.INFO, TAG, "VersionCode Error");
					}
	}
	public void setVersionCode(int versionCode) {
		this.VersionCode = versionCode;
	}
	public String getURL() {
		return URL;
	}
	public void setURL(String URL) {
		this.URL = URL;
	}
	public String getDescribe() {
		return Describe;
	}
	public void setDescribe(String describe) {
		Describe = describe;
	}
	public String getDescribe_zh() {
		return Describe_zh;
	}
	public void setDescribe_zh(String describe) {
		Describe_zh = describe;
	}
	public WebMain getWebMain() {
		return webMain;
	}
	public void setWebMain(WebMain webMain) {
		this.webMain = webMain;
	}
	
	@Override
	public String toString() {
		return "Update [VersionName=" + VersionName + ", VersionCode="
				+ VersionCode + ", URL=" + URL + ", Describe=" + Describe
				+ ", webMain=" + webMain + "]";
	}

	/**
	 * A non-static inner class, so each WebMain belongs to an Update instance. One is created with
	 * every Update, and both of its fields start empty.
	 */
	class WebMain{
		private String Host = "";
		private String URL = "";
		public WebMain() {
		}
		public String getHost() {
			return Host;
		}
		public void setHost(String host) {
			Host = host;
		}
		public String getURL() {
			return URL;
		}
		public void setURL(String URL) {
			this.URL = URL;
		}
		@Override
		public String toString() {
			return "WebMain [Host=" + Host + ", URL=" + URL + "]";
		}
	}
}
