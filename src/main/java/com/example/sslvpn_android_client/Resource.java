/*
 * Holds one entry of the VPN resource list, either a shortcut, web or IP resource, as plain fields
 * that the fragment fills from JSON and its list adapter reads back. Most members are plain
 * accessors. The three port setters differ: each takes a JSON object with "Number" and a "Range"
 * array of {Min, Max} objects and flattens the first Number ranges into one comma-separated
 * string. When Number is 0 the field becomes "", and the list adapter reads an empty string as "no
 * restriction for this kind".
 */
package com.example.sslvpn_android_client;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Resource {

    private String name;
    private String host;
    private String href;
    private int    imageId;//资源图标ID
    private int    maskLen;
    private  int   hide;
    private String type;
    private String tcpPort;
    private String udpPort;
    private String protocolPort;

    public int getMaskLen() {
        return maskLen;
    }

    public void setMaskLen(int maskLen) {
        this.maskLen = maskLen;
    }

    public int getHide() {
        return hide;
    }

    public void setHide(int hide) {
        this.hide = hide;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTcpPort() {
        return tcpPort;
    }

    /**
     * Example: Number 2 with Range [{Min:80,Max:80},{Min:1000,Max:2000}] builds the list [80-80,
     * 1000-2000], whose toString has its brackets cut off to leave "80-80, 1000-2000".
     */
    public void setTcpPort(JSONObject TcpArray) throws JSONException {

        int number = TcpArray.getInt("Number");
        // "Range" is read before Number is checked, so a missing Range throws JSONException even
        // when Number is 0.
        JSONArray portRange = TcpArray.getJSONArray("Range");

        if(number == 0){
            tcpPort = "";
        }
        else{
            List<String> portsR = new ArrayList<>();
            // Number, not the array length, bounds the loop; if Number is larger than Range,
            // getJSONObject throws JSONException.
            for(int i = 0;i < number; i++) {
                portsR.add(portRange.getJSONObject(i).getInt("Min") + "-" + portRange.getJSONObject(i).getInt("Max"));

            }
            String s = portsR.toString();
            tcpPort = s.substring(s.indexOf('[')+1,s.indexOf(']'));//去掉列表两端的方括号
        }
    }

    public String getUdpPort() {
        return udpPort;
    }

    /**
     * Same format and rules as setTcpPort, stored in udpPort.
     */
    public void setUdpPort(JSONObject UdpArray) throws JSONException {
        int number = UdpArray.getInt("Number");
        JSONArray portRange = UdpArray.getJSONArray("Range");

        if(number == 0){
            udpPort = "";
        }
        else{
            List<String> portsR = new ArrayList<>();
            for(int i = 0;i < number; i++) {
                portsR.add(portRange.getJSONObject(i).getInt("Min") + "-" + portRange.getJSONObject(i).getInt("Max"));
            }
            String s = portsR.toString();
            udpPort = s.substring(s.indexOf('[')+1,s.indexOf(']'));//去掉列表两端的方括号
        }
    }

    public String getProtocolPort() {
        return protocolPort;
    }

    /**
     * Same format and rules as setTcpPort, stored in protocolPort.
     */
    public void setProtocolPort(JSONObject ProtocolArray) throws JSONException {
        int number = ProtocolArray.getInt("Number");
        JSONArray portRange = ProtocolArray.getJSONArray("Range");

        if(number == 0){
            protocolPort = "";
        }
        else{
            List<String> portsR = new ArrayList<>();
            for(int i = 0;i < number; i++) {
                portsR.add(portRange.getJSONObject(i).getInt("Min") + "-" + portRange.getJSONObject(i).getInt("Max"));

            }
            String s = portsR.toString();
            protocolPort = s.substring(s.indexOf('[')+1,s.indexOf(']'));//去掉列表两端的方括号
        }
    }
}
