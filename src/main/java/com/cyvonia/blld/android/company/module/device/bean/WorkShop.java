/*
 * Holds an id and a name plus a mutable select flag; serializable.
 */
package com.cyvonia.blld.android.company.module.device.bean;

import java.io.Serializable;

public class WorkShop implements Serializable {
    public String id;
    public String name;
    public boolean select;
}
