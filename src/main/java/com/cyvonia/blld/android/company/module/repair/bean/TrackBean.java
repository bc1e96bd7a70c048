/*
 * Holds one progress entry of a repair order: title, content and time text.
 */
package com.cyvonia.blld.android.company.module.repair.bean;

import java.io.Serializable;

public class TrackBean implements Serializable {
    public String title;
    public String content;
    public String time;

}
