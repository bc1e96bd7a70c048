/*
 * Serializable holder for a menu bar entry: normal and pressed image ids, a title and an activity
 * name.
 */
package com.cyvonia.blld.android.company.module.main.bean;

import java.io.Serializable;

public class MenuBarItem implements Serializable {

    public int normalImgId;
    public int pressImgId;
    public String title;
    public String activityName;

}
