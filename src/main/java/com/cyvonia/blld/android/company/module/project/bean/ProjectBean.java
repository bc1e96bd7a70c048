/*
 * Holds one project's detail as ProjectDetailTask fills it and ProjectDetailFragment shows it.
 */
package com.cyvonia.blld.android.company.module.project.bean;

import com.cyvonia.blld.android.company.file.bean.FileBean;
import com.cyvonia.blld.android.company.module.login.bean.UserBean;
import com.cyvonia.blld.android.company.module.message.bean.SimpleData;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 文件描述：项目详情
 */
public class ProjectBean implements Serializable {

    public String id;
    public String booknumber;
    public String companyname;
    public String companyaddress;
    public String projectname;
    /**
     * These are millisecond timestamps passed to new Date(...). ProjectDetailTask stores -1 when a
     * key is missing, and the fragment treats any value <= 0 as unset.
     */
    public long starttime, endtime, receptiontime, warranty;
    public ArrayList<SimpleData> prodlines;
    public ArrayList<UserBean> supervisors;
    public ArrayList<FileBean> documents;
}
