/*
 * Adds a shortcut string and net, mask and hide long values to the id, name and description kept
 * by Res_Base. The values come either from the seven-argument constructor or from the individual
 * setters, and the no-argument constructor leaves this class's fields null and zero.
 */
package com.example.sslvpn_android_sdk;

public class Res_ShortCut extends Res_Base {
	private String shortcut;
	private long net;
	private long mask;
	private long hide;
	
	public Res_ShortCut()
	{
		
	}
	
	public Res_ShortCut(int id, String name, String desc, String shortcut, long net, long mask, long hide)
	{
		// id, name and desc go to the Res_Base constructor; only the last four arguments are
		// stored here.
		super(id, name, desc);
		this.shortcut = shortcut;
		this.net = net;
		this.mask = mask;
		this.hide = hide;
	}
	
	public long getNet() {
		return net;
	}
	public void setNet(long net) {
		this.net = net;
	}
	public long getMask() {
		return mask;
	}
	public void setMask(long mask) {
		this.mask = mask;
	}
	public String getShortcut() {
		return shortcut;
	}
	public void setShortcut(String shortcut) {
		this.shortcut = shortcut;
	}
	public long getHide() {
		return hide;
	}
	public void setHide(long hide) {
		this.hide = hide;
	}
}
