/*
 * A serializable record for one attachment, holding its names, server id, local path, size and
 * transfer state behind getters and setters. The public fields carry business details shown
 * alongside it. Being Serializable lets it travel in Intents and Bundles; serialising it also
 * serialises each DeviceInfo in devices.
 */
package com.cyvonia.blld.android.company.file.bean;

import com.cyvonia.blld.android.company.module.device.bean.DeviceInfo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 文件（附件）信息；Status 取 ConstantField 中的上传/下载状态
 */
public class FileBean implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialised copies readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String oriName;
    private String ossid;// 服务端文件id
    private String path;
    private String url;
    private long size;
    private int status;
    private int progress;
    private String runnableId;
    private String recordId;
    private String fileMD5;
    /**
     * Starts false; read through isAdd() and written with setAdd.
     */
    private boolean isAdd;

    /**
     * Public and set directly, separate from the getter and setter fields above.
     */
    public String title;
    public ArrayList<DeviceInfo> devices;
    public String customer;
    public String billNum;

    public FileBean() {
    }

    /**
     * Every other field keeps its default: null strings, zero numbers and isAdd false.
     */
    public FileBean(String name, long size) {
        this.name = name;
        this.size = size;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getOriName() { return oriName; }
    public void setOriName(String oriName) { this.oriName = oriName; }
    public String getOssid() { return ossid; }
    public void setOssid(String ossid) { this.ossid = ossid; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getUrl() { return url; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
    public String getRunnableId() { return runnableId; }
    public void setRunnableId(String runnableId) { this.runnableId = runnableId; }
    public String getRecordId() { return recordId; }
    public void setRecordId(String recordId) { this.recordId = recordId; }
    public void setFileMD5(String fileMD5) { this.fileMD5 = fileMD5; }
    public boolean isAdd() { return isAdd; }
    public void setAdd(boolean isAdd) { this.isAdd = isAdd; }
}
