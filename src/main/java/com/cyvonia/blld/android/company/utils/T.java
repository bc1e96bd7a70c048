package com.cyvonia.blld.android.company.utils;

import android.content.Context;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class T {
	private static Toast toast = null;
	private static final int CHAR_SHOW_TIME = 200;	// 每个字符显示时长：ms
	private static final int CHAR_SHOW_SHORT = 10;															// 短消息英文字符数
	private static final int MESSAGE_SHOW_SHORTEST = 2000;											// 短消息最短显示时长：ms
	private static final int MESSAGE_SHOW_LONGEST = 5000;												// 长消息最长显示时长：ms
	private static Timer timer;

	public static void show(Context context, final CharSequence text) {
		if (StringUtil.isEmpty(text.toString())) return;
		// Cancelling the previous repeat timer and toast keeps only one timed cycle running.
		if (timer != null) timer.cancel();
		if (toast != null) toast.cancel();
		toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		showByMsgLength(toast, getShowTime(text.toString()));
	}


	/**
	 * 根据字符串长度获取显示的时长
	 *
	 * @param text
	 * @return
	 */
	private static int getShowTime(String text) {
		// Text of up to 10 chars shows for 2000 ms. Longer text gets 200 ms per char, capped at
		// 5000, so 11 chars give 2200 ms and 30 chars give 5000.
		int showMill = MESSAGE_SHOW_SHORTEST;
		if (text.toString().length() > CHAR_SHOW_SHORT) {	// 字符太长
			showMill = text.toString().length() * CHAR_SHOW_TIME;	// 为每个字符分配一定的显示时间：ms
		}
		if (showMill > MESSAGE_SHOW_LONGEST) {	// 时间大于最大显示时间 修改为：最长显示时间
			showMill = MESSAGE_SHOW_LONGEST;
		}
		return showMill;
	}


	/**
	 * 根据字符串长度显示Toast
	 *
	 * @param toast
	 * @param showMill
	 */
	private static void showByMsgLength(final Toast toast, int showMill) {
		// Integer division, so 2500 ms logs as 2.
		CAMLog.i("toast", "showMill=" + showMill / 1000);

		// 定时任务，一直弹出
		final Timer showTimer = new Timer();
		timer = showTimer;
		// The toast is re-shown every 3000 ms from time 0 until the cancel task fires. Errors are
		// swallowed so the timer keeps running.
		showTimer.schedule(new TimerTask() {
			public void run() {
				try {
					if (toast != null) {
						toast.show();
						CAMLog.i("toast", "-show----");
					}
				} catch (Throwable e) {
				}
			}
		}, 0, 3000);

		// 定时任务，showMill时间后cancel
		showTimer.schedule(new TimerTask() {
			public void run() {
				try {
					if (toast != null)
						toast.cancel();
					if (showTimer != null)
						showTimer.cancel();
				} catch (Throwable e) {
					e.printStackTrace();
				}

			}
		}, showMill);
	}

	/**
	 * Show the view or text notification for a short period of time. This time
	 * could be user-definable. This is the default.
	 *
	 * @param context application Context
	 * @param text content to display
	 */
	public static void showShort(Context context, CharSequence text) {
		show(context, text);
	}

	/**
	 * Show the view or text notification for a short period of time. This time
	 * could be user-definable. This is the default.
	 *
	 * @param context application Context
	 * @param textId content to display
	 */
	public static void showShort(Context context, int textId) {
		// Reuses the shared toast, so context and duration apply only when it is first created. A
		// running show() cycle is not cancelled and keeps re-showing the new text.
		if (toast == null) {
			toast = Toast.makeText(context, textId, Toast.LENGTH_SHORT);
		} else {
			toast.setText(textId);
		}

		toast.show();
	}

	/**
	 * Show the view or text notification for a long period of time. This time
	 * could be user-definable. This is the default.
	 *
	 * @param context application Context
	 * @param text content to display
	 */
	public static void showLong(Context context, CharSequence text) {
		show(context, text);
	}

	/**
	 * Show the view or text notification for a long period of time. This time
	 * could be user-definable. This is the default.
	 *
	 * @param context application Context
	 * @param textId content to display
	 */
	public static void showLong(Context context, int textId) {
		if (toast == null) {
			toast = Toast.makeText(context, textId, Toast.LENGTH_LONG);
		} else {
			toast.setText(textId);
		}
		toast.show();
	}

	public static void show(Context context, CharSequence text, int duration) {
		if (toast == null) {
			toast = Toast.makeText(context, text, duration);
		} else {
			toast.setText(text);
		}
		toast.show();
	}

	public static void show(Context context, int resId, int duration) {
		if (toast == null) {
			toast = Toast.makeText(context, resId, duration);
		} else {
			toast.setText(resId);
		}
		toast.show();
	}

	public static void hideToast() {
		if (toast != null) {
			toast.cancel();
		}
		if (timer != null) {
			timer.cancel();
		}
	}
}
