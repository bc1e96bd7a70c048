package com.cyvonia.blld.android.company.utils;

import com.cyvonia.blld.android.company.module.chat.bean.ChatBean;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hands message lists to broadcast receivers: the sender stores a list under a key and puts only
 * the key in the intent. Every receiver of the broadcast may read it, so reading does not remove
 * it; clear() drops all (logout).
 */
public class ChatBeanCache {
    private static ChatBeanCache instance;
    private final HashMap<String, ArrayList<ChatBean>> cache = new HashMap<>();

    public static synchronized ChatBeanCache getInstance() {
        if (instance == null) {
            instance = new ChatBeanCache();
        }
        return instance;
    }

    public synchronized void addCache(String key, ArrayList<ChatBean> list) {
        cache.put(key, list);
    }

    public synchronized ArrayList<ChatBean> getCache(String key) {
        return key == null ? null : cache.get(key);
    }

    public synchronized void clear() {
        cache.clear();
    }
}
