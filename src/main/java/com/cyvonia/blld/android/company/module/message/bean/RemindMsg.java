/*
 * Holds one reminder message; it is Serializable so lists of it can be passed inside a Bundle.
 */
package com.cyvonia.blld.android.company.module.message.bean;

import java.io.Serializable;

public class RemindMsg implements Serializable {
    public String id;
    public boolean isread;
    public long createtime;
    public String content;
    public String project;//项目
    public String device;//设备名字
    public String location; //部位
    public String deviceid;

}
