package com.cyvonia.blld.android.company.module.login.util;

import android.content.Context;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.config.PropertiesConfig;
import com.cyvonia.blld.android.company.utils.StringUtil;

import java.util.ArrayList;

/**
 * Function switches. Bit n of the config turns on the function whose code is n in ConstantField
 * (SCAN 0, DEVICELIST 1, MESSAGE 2, MYPROJECT 3, REPAIR 4, PURCHASE 5, CHAT 6, SERVICE 7,
 * RESETPWD 8, REPAIREDIT 9, PURCHASEEDIT 10).
 */
public class FunctionConfigUtil implements ConstantField {

    public static void funcConfig(long config) {
        BLApp.isScanQR = isOn(config, SCAN);
        BLApp.isDeviceList = isOn(config, DEVICELIST);
        BLApp.isMessage = isOn(config, MESSAGE);
        BLApp.isMyProject = isOn(config, MYPROJECT);
        BLApp.isRepair = isOn(config, REPAIR);
        BLApp.isPurchase = isOn(config, PURCHASE);
        BLApp.isChat = isOn(config, CHAT);
        BLApp.isService = isOn(config, SERVICE);
        BLApp.isResetPwd = isOn(config, RESETPWD);
        BLApp.isRepairEdit = isOn(config, REPAIREDIT);
        BLApp.isPurchaseEdit = isOn(config, PURCHASEEDIT);
    }

    private static boolean isOn(long config, int code) {
        return (config & (1L << code)) != 0;
    }

    public static void setConfig(Context context, long config) {
        new PropertiesConfig().saveProperty(context, FUNCTION, String.valueOf(config));
    }

    /**
     * Applies the saved config; with none saved the switches keep their values.
     */
    public static void restoreConfig(Context context) {
        String config = new PropertiesConfig().loadConfig(context).getProperty(FUNCTION);
        if (StringUtil.isNotEmpty(config)) {
            funcConfig(Long.parseLong(config));
        }
    }

    /**
     * Red-dot codes of the functions that are on.
     */
    public static ArrayList<Integer> getRedDotFuncs() {
        ArrayList<Integer> funcs = new ArrayList<Integer>();
        if (BLApp.isRepair) funcs.add(REDDOT_REPAIR);
        if (BLApp.isPurchase) funcs.add(REDDOT_PURCHASE);
        if (BLApp.isMessage) funcs.add(REDDOT_MESSAGE);
        if (BLApp.isChat) funcs.add(REDDOT_CHAT);
        return funcs;
    }
}
