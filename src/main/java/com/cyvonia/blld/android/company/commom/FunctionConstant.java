/*
 * String function codes plus two ints; SHOW_PIC repeats the 100 of ConstantField.SHOW_PIC, and
 * CHAT_FLAG is 1.
 */
package com.cyvonia.blld.android.company.commom;

/**
 * 功能 Constant
 */
public interface FunctionConstant {
    String REPAIR = "repair";

    String PURCHASE = "purchase";
    String
            CHAT = "chat";
    String SERVICE = "service";
    String PROJECTDEVICE = "projectdevice";


    int
            SHOW_PIC = 100,
            CHAT_FLAG = 1;
    /**
     * 团队管理(图片)
     */
    String AVATAR                = "avatar";
}
