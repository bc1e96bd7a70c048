/*
 * Builds the list of feature entries, adding one FucBean for each feature whose static BLApp flag
 * is set. The fixed order is repair, purchase, chat, service, message and password reset.
 */
package com.cyvonia.blld.android.company.module.main.utils;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.ConstantField;
import com.cyvonia.blld.android.company.module.main.bean.FucBean;

import java.util.ArrayList;

public class FucUtil {
	    /**
	     * The order of the checks is the display order. If no flag is set, the result is an empty
	     * list rather than null.
	     */
	    public static ArrayList<FucBean> getFucs(){
	    	ArrayList<FucBean> fucs = new ArrayList<FucBean>();
			if(BLApp.isRepair){
				fucs.add(initFunction(ConstantField.REPAIR, "报修记录", R.drawable.repair));
			}
			if(BLApp.isPurchase) {
				fucs.add(initFunction(ConstantField.PURCHASE, "申购意向记录", R.drawable.purchase));
			}
			
			if(BLApp.isChat) {
				fucs.add(initFunction(ConstantField.CHAT, "客户消息", R.drawable.chat));
			}
			
			if(BLApp.isService) {
				fucs.add(initFunction(ConstantField.SERVICE, "售后服务记录", R.drawable.service));
			}
			if(BLApp.isMessage){
				fucs.add(initFunction(ConstantField.MESSAGE, "系统消息", R.drawable.message));
			}
			if(BLApp.isResetPwd){
				fucs.add(initFunction(ConstantField.RESETPWD, "客户密码重置", R.drawable.resetpwd));
			}
			return fucs;
		}
	    
	    /**
	     * Copies the tag, display name and drawable resource id (used as the icon) into a new
	     * bean.
	     */
	    public static FucBean initFunction(int tag,String fucName,int fucID){
			FucBean fuc=new FucBean();
			fuc.setTag(tag);
			fuc.setName(fucName);
			fuc.setIconID(fucID);
			return fuc;
		}
}
