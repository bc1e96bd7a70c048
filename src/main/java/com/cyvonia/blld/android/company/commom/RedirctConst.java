/*
 * Short provider codes, notification types numbered 1 to 7 and the keys carried with a
 * notification. It is a class rather than an interface, but callers inline its public static final
 * fields just the same.
 */
package com.cyvonia.blld.android.company.commom;

public class RedirctConst {

    public static final String XIAOMI = "mi";
    public static final String HUAWEI = "hw";
    public static final String JPUSH = "jg";
    public static final String OPPO = "oppo";
    public static final String VIVO = "vivo";
    public static final String MEIZU = "mz";
    public static final String BAIDU = "bd";

    public static final int REMIND_MESSAGE = 1;
    public static final int SYSTEM_MESSAGE = 2;
    public static final int CUSTOMER_ADD_REPAIR = 3;
    public static final int CUSTOMER_ADD_PURCHASE = 4;
    public static final int COMPANY_REPAIR_FEEDBACK = 5;
    public static final int COMPANY_PURCHASE_FEEDBACK = 6;
    public static final int CHAT_MESSAGE = 7;
    /**
     * These repeat JsonConst.ID, JsonConst.TYPE and JsonConst.INTNET_NOTIFICATION by value.
     */
    public static final String ID = "id";
    public static final String NOTIFICATION_TYPE = "type";
    public static final String INTNET_NOTIFICATION = "notification";

}
