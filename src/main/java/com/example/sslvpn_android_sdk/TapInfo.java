/*
 * Holds five long values (net, mask, gateway, main DNS and spare DNS), set together by the
 * constructor or one at a time. The getters and setters drop the v prefix of the field names.
 */
package com.example.sslvpn_android_sdk;

public class TapInfo {
	private long vNet;
	private long vMask;
	private long vGW;
	private long vMainDNS;
	private long vSpareDNS;
	
	public TapInfo() {
		
	}
	
	/**
	 * Arguments map in order: n to net, m to mask, g to gateway, mdns to main DNS, sdns to spare
	 * DNS.
	 */
	public TapInfo(long n, long m, long g, long mdns, long sdns) {
		this.vNet = n;
		this.vMask = m;
		this.vGW = g;
		this.vMainDNS = mdns;
		this.vSpareDNS = sdns;
	}
	
	public long getMainDNS() {
		return vMainDNS;
	}

	public void setMainDNS(long vMainDNS) {
		this.vMainDNS = vMainDNS;
	}

	public long getSpareDNS() {
		return vSpareDNS;
	}

	public void setSpareDNS(long vSpareDNS) {
		this.vSpareDNS = vSpareDNS;
	}

	public long getNet() {
		return vNet;
	}
	public void setNet(long vNet) {
		this.vNet = vNet;
	}
	public long getMask() {
		return vMask;
	}
	public void setMask(long vMask) {
		this.vMask = vMask;
	}
	public long getGW() {
		return vGW;
	}
	public void setGW(long gW) {
		vGW = gW;
	}
	
}
