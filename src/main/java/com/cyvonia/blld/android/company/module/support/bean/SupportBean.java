/*
 * Serializable record of one support item, so it can travel in Bundles and Intent extras. The list
 * task fills id, title, name, time, company and project; the detail task fills every other field
 * plus name, time, company and project, but not id or title.
 */
package com.cyvonia.blld.android.company.module.support.bean;

import com.cyvonia.blld.android.company.file.bean.FileBean;
import com.cyvonia.blld.android.company.picture.bean.PicInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class SupportBean implements Serializable{

    public String id;

    /**
     * Filled from the "billid" field of the detail response.
     */
    public String recordId;//帐务联络单id

    public int type;//帐务联络单类型

    public String booknumber;//帐套号

    public String code;//单据号

    public String name;//创建人

    public String time;//创建时间

    public String company;//客户名

    public String project;//项目名

    public String title;//标题

    public ArrayList<FileBean> documents;//文件

    public ArrayList<PicInfo> recordmedia;//帐务联络单图片

    public ArrayList<PicInfo> media;//单据图片

    public String summary;//描述
}
