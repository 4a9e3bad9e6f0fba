/*
 * Holds one IP resource: a name, net, mask and hide values as longs, and three lists of min/max
 * ranges for TCP, UDP and protocol. Each JSON setter reads a "Number" count and a "Range" array of
 * objects with "Min" and "Max", stores the count through its int setter, then rebuilds its list.
 * With a count of zero or less, the TCP list ends empty but the UDP and protocol lists end null.
 * Parse errors are caught and printed, so a failure can leave the count set and the list old or
 * partly filled.
 */
package com.example.sslvpn_android_sdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Res_IP {
	private String name;
	private long net;
	private long mask;
	private long hide;
	private int tcp_range_num;
	private List <port_min_max> tcp_port_range;
	private int udp_range_num;
	private List <port_min_max> udp_port_range;
	private int protocol_range_num;
	private List <port_min_max> protocol_port_range;
	
	public Res_IP()
	{
	}
	
	public Res_IP(long n, long m, long h, String name)
	{
		this.net = n;
		this.mask = m;
		this.hide = h;
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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
	public long getHide() {
		return hide;
	}
	public void setHide(long hide) {
		this.hide = hide;
	}
	
	public int getTcp_range_num() {
		return tcp_range_num;
	}

	public void setTcp_range_num(int tcp_range_num) {
		this.tcp_range_num = tcp_range_num;
	}

	public List<port_min_max> getTcp_port_range() {
		return tcp_port_range;
	}

	/**
	 * The count only decides whether the array is read at all; when it is positive, every array
	 * entry is added, so "Number" 1 with three entries gives three ranges.
	 */
	public void setTcp_port_range(JSONObject tcp_port_range) {
		try
    	{
			setTcp_range_num(tcp_port_range.getInt("Number"));
			
    		JSONArray tcp_port_range_ranges = tcp_port_range.getJSONArray("Range");
    		
    		port_min_max tcp_port;
    		int l = this.tcp_range_num;
    		JSONObject t;
    		// The list is replaced before the loop, so if an entry lacks "Min" or "Max" the list
    		// keeps only the entries read before it.
    		this.tcp_port_range = new ArrayList<port_min_max>();
    		
    		if (l > 0)
    		{
	    		for (int j = 0; j < tcp_port_range_ranges.length(); j++)
	    		{
	    			t = tcp_port_range_ranges.getJSONObject(j);
	    			
	    			tcp_port = new port_min_max();
	    			tcp_port.setMin(t.getInt("Min"));
	    			tcp_port.setMax(t.getInt("Max"));
	    			this.tcp_port_range.add(tcp_port);
	    		}
    		}
    	}
		catch (Exception e)
    	{
    		e.printStackTrace();
    	}
	}

	public List<port_min_max> getUdp_port_range() {
		return udp_port_range;
	}

	public void setUdp_port_range(JSONObject udp_port_range) {
		try
    	{
			setUdp_range_num(udp_port_range.getInt("Number"));
			
    		JSONArray udp_port_range_ranges = udp_port_range.getJSONArray("Range");
    		
    		port_min_max udp_port;
    		int l = this.udp_range_num;
    		JSONObject t;
    		// Callers must check for null here, because a count of zero or less replaces the new
    		// empty list with null, unlike the TCP setter.
    		this.udp_port_range = new ArrayList<port_min_max>();
    		
    		if (l > 0)
    		{
	    		for (int j = 0; j < udp_port_range_ranges.length(); j++)
	    		{
	    			t = udp_port_range_ranges.getJSONObject(j);
	    			
	    			udp_port = new port_min_max();
	    			udp_port.setMin(t.getInt("Min"));
	    			udp_port.setMax(t.getInt("Max"));
	    			this.udp_port_range.add(udp_port);
	    		}
    		}
    		else
    			this.udp_port_range = null;
    	}
		catch (Exception e)
    	{
    		e.printStackTrace();
    	}
	}

	public int getUdp_range_num() {
		return udp_range_num;
	}

	public void setUdp_range_num(int udp_range_num) {
		this.udp_range_num = udp_range_num;
	}

	public List<port_min_max> getProtocol_port_range() {
		return protocol_port_range;
	}

	public void setProtocol_port_range(JSONObject protocol_port_range) {
		try
    	{
			setProtocol_range_num(protocol_port_range.getInt("Number"));
			
    		JSONArray protocol_port_range_ranges = protocol_port_range.getJSONArray("Range");
    		
    		port_min_max protocol_port;
    		int l = this.protocol_range_num;
    		JSONObject t;
    		// Same handling as the UDP setter: a count of zero or less leaves this list null.
    		this.protocol_port_range = new ArrayList<port_min_max>();
    		
    		if (l > 0)
    		{
	    		for (int j = 0; j < protocol_port_range_ranges.length(); j++)
	    		{
	    			t = protocol_port_range_ranges.getJSONObject(j);
	    			
	    			protocol_port = new port_min_max();
	    			protocol_port.setMin(t.getInt("Min"));
	    			protocol_port.setMax(t.getInt("Max"));
	    			this.protocol_port_range.add(protocol_port);
	    		}
    		}
    		else
    			this.protocol_port_range = null;
    	}
		catch (Exception e)
    	{
    		e.printStackTrace();
    	}
	}

	public int getProtocol_range_num() {
		return protocol_range_num;
	}

	public void setProtocol_range_num(int protocol_range_num) {
		this.protocol_range_num = protocol_range_num;
	}

	/**
	 * As a non-static inner class, each instance is tied to an enclosing Res_IP, which is why the
	 * setters create it with a plain new inside this object.
	 */
	public class port_min_max
	{
		int min;
		int max;
		
		public int getMin() {
			return min;
		}
		public void setMin(int min) {
			this.min = min;
		}
		public int getMax() {
			return max;
		}
		public void setMax(int max) {
			this.max = max;
		}
	}
}
