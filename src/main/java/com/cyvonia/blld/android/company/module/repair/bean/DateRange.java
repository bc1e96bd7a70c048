/*
 * Holds one selectable date-range filter option: a display name, an integer type code, and whether
 * it is selected.
 */
package com.cyvonia.blld.android.company.module.repair.bean;

import java.io.Serializable;

public class DateRange implements Serializable {

    public String name;
    public int type;
    public boolean isSelected;

    public DateRange(String name, int type, boolean isSelected) {
        this.name = name;
        this.type = type;
        this.isSelected = isSelected;
    }
}
