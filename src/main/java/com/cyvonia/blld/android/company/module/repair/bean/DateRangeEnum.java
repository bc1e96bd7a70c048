/*
 * Fixes six date-range filter options, each pairing a display label with a type code from 0 to 5
 * in declaration order.
 */
package com.cyvonia.blld.android.company.module.repair.bean;

public enum DateRangeEnum {
    All("全部", 0),
    OneMonth("一个月内", 1),
    OneToThreeMonth("一个月至三个月", 2),
    ThreeToSixMonth("三个月至六个月", 3),
    SixToTwelveMonth("六个月至一年",4),
    OneYearAbove("一年以上", 5);

    public String name;
    public int type;
    DateRangeEnum(String name, int type){
        this.name = name;
        this.type = type;
    }
}
