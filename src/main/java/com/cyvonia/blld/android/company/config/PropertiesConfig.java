/*
 * Keeps app settings as key-value pairs in a properties file inside the app's private files
 * directory. loadConfig returns an empty set when the file is missing or unreadable. saveProperty
 * reloads the whole file, changes one key and rewrites it, all under one lock. Because the lock is
 * static, instances made per call still serialise against each other.
 */
package com.cyvonia.blld.android.company.config;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * 应用配置，保存在 files 目录下的 properties 文件
 */
public class PropertiesConfig {
    private static final String FILE_NAME = "config.properties";
    /**
     * Static so that the many short-lived instances share it.
     */
    private static final Object LOCK = new Object();

    public Properties loadConfig(Context context) {
        Properties props = new Properties();
        synchronized (LOCK) {
            File file = new File(context.getFilesDir(), FILE_NAME);
            if (file.exists()) {
                try {
                    InputStream in = new FileInputStream(file);
                    try {
                        props.load(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return props;
    }

    public void saveProperty(Context context, String key, String value) {
        synchronized (LOCK) {
            // Java locks are reentrant, so the nested loadConfig call takes LOCK again without
            // blocking; holding it across read and write stops two saves from losing each other's
            // key.
            Properties props = loadConfig(context);
            // Properties rejects null values, so null is stored as an empty string.
            props.setProperty(key, value == null ? "" : value);
            try {
                // FileOutputStream truncates the file, so every save rewrites all keys.
                OutputStream out = new FileOutputStream(new File(context.getFilesDir(), FILE_NAME));
                try {
                    props.store(out, null);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
