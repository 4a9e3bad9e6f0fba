package com.example.sslvpn_android_sdk;

/**
 * What every resource of the gateway has: an id, a name and a description.
 */
public class Res_Base {
	private int id;
	private String name;
	private String descript;

	public Res_Base()
	{
	}

	public Res_Base(int id, String name, String desc)
	{
		this.id = id;
		this.name = name;
		this.descript = desc;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescript(String descript) {
		this.descript = descript;
	}
}
