/*
 * Holds a group's display name and an icon resource id, which starts as R.mipmap.right.
 */
package com.example.sslvpn_android_client;

public class ResourceGroup {
    private String name;

    private int Image;


    public ResourceGroup(String name){
        this.name = name;
        this.Image = R.mipmap.right;
    }

    public String getName(){
        return name;
    }

    public void setResourceGroupName(String name){
        this.name = name;
    }

    public int getImage() {
        return Image;
    }

    public void setImage(int image) {
        Image = image;
    }


}
