package com.example.sslvpn_android_sdk;

/**
 * The gateway's answer to /virtualRequest/user_attr: type 0 when a phone number is bound, the
 * number, and the seconds to wait before another SMS code may be requested.
 */
public class TelephoneNumber {
	private int type;
	private String telephoneNumber;
	private int retryTime;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTelephoneNumber() {
		return telephoneNumber;
	}

	public void setTelephoneNumber(String telephoneNumber) {
		this.telephoneNumber = telephoneNumber;
	}

	public int getRetryTime() {
		return retryTime;
	}

	public void setRetryTime(int retryTime) {
		this.retryTime = retryTime;
	}
}
