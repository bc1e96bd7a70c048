/*
 * Handles unread-count badges. Counts live in BLApp's map, keyed by badge codes that are separate
 * from function codes, so function codes are translated before lookup. initRedDotMap builds a
 * zeroed map and setBadgeParam formats one TextView from it. getDot and prodLineTabBadgeViewCount
 * read and total the counts, treating a missing map or key as 0.
 */
package com.cyvonia.blld.android.company.module.main.utils;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.cyvonia.blld.android.company.BLApp;
import com.cyvonia.blld.android.company.R;
import com.cyvonia.blld.android.company.commom.ConstantField;

import java.util.HashMap;

public class RedDotUtil {
	
	/**
	 * Shown in place of the number once a count reaches 100.
	 */
	public static final String DOT_MORE = "···";

	public static HashMap<Integer, Integer> initRedDotMap(){
		HashMap<Integer, Integer> redDots = new HashMap<Integer, Integer>();
		redDots.put(ConstantField.REDDOT_REPAIR, 0);
		redDots.put(ConstantField.REDDOT_PURCHASE, 0);
		redDots.put(ConstantField.REDDOT_MESSAGE, 0);
		redDots.put(ConstantField.REDDOT_CHAT, 0);
		return redDots;
	}

	/**
	 * Only repair, purchase, message and chat have badges. Any other code gives -1, which is not a
	 * key in a map built by initRedDotMap.
	 */
	public static int convertFucCode2RedDotCode(int fucCode) {
		int redDotCode = -1;
		switch (fucCode) {
		case ConstantField.REPAIR: redDotCode = ConstantField.REDDOT_REPAIR; break;
		case ConstantField.PURCHASE: redDotCode = ConstantField.REDDOT_PURCHASE; break;
		case ConstantField.MESSAGE: redDotCode = ConstantField.REDDOT_MESSAGE; break;
		case ConstantField.CHAT: redDotCode = ConstantField.REDDOT_CHAT; break;
		}
		return redDotCode;
	}

	public static void initBadgeParam(TextView badge, float textSize) {
		badge.setBackgroundResource(R.drawable.tab_dot);
		badge.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		badge.setTextSize(textSize);
	}
	
	public static void setBadgeParam(TextView badgeView, int fucCode){
		int redDotKey = convertFucCode2RedDotCode(fucCode);
		int count = 0;
		// Checks for null before unboxing, because unboxing a missing value would throw
		// NullPointerException.
		if (BLApp.getInstance().getRedDotMap() != null && BLApp.getInstance().getRedDotMap().get(redDotKey) != null)
			count = BLApp.getInstance().getRedDotMap().get(redDotKey);
		if (count > 0) {
			// For example, 7 shows "7" at size 10, 42 shows "42" at size 8, and 150 shows the dots
			// at size 8.
			if (count < 10) {
				badgeView.setText(String.valueOf(count));
				badgeView.setTextSize(10);
			}else if (count < 100) {
				badgeView.setTextSize(8);
				badgeView.setText(String.valueOf(count));
			} else {
				badgeView.setTextSize(8);
				badgeView.setText(DOT_MORE);
			}
			badgeView.setVisibility(View.VISIBLE);
		} else {
			// A zero or negative count hides the badge entirely.
			badgeView.setVisibility(View.GONE);
		}
	}
	
	public static void clearLocalRedDot(){
	}
	
	public static int getDot(int dotType){
		if(BLApp.getInstance().getRedDotMap()!=null && BLApp.getInstance().getRedDotMap().get(dotType)!=null)
		return BLApp.getInstance().getRedDotMap().get(dotType);
		else
		return 0;
	}
	
	/**
	 * Total for a tab badge across the four badge types. Service and password reset have no badge
	 * code, so they add nothing.
	 */
	public static int prodLineTabBadgeViewCount(){
		int count = 0;
		count+=getDot(ConstantField.REDDOT_REPAIR);
		count+=getDot(ConstantField.REDDOT_PURCHASE);
		count+=getDot(ConstantField.REDDOT_MESSAGE);
		count+=getDot(ConstantField.REDDOT_CHAT);//IM进线
		return count;
    }
}
