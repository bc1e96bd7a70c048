package com.cyvonia.blld.android.company.module.main.bean;

/**
 * One cell of the service-centre grid: function code, label and icon resource.
 */
public class FucBean {

    private int tag;
    private String name;
    private int iconID;

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIconID() {
        return iconID;
    }

    public void setIconID(int iconID) {
        this.iconID = iconID;
    }
}
