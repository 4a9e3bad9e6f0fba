package com.example.sslvpn_android_sdk;

/**
 * Web resource: the gateway's address (url), the page's path on it (href) and its protocol.
 */
public class Res_Web extends Res_Base {
	private String url;
	private String href;
	private String protocol;

	public void setUrl(String url) {
		this.url = url;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
}
